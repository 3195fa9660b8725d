/*
 * Tests SubmitRequestActivity against the in-process server: a filled form is submitted, its
 * fields arrive as a stored request, and the confirmation's Done returns to RequestActivity. Other
 * tests cover a missing address, a refused task code and an unreachable server. They also cover a
 * gallery photo that is shown and uploaded with the request, upload and file errors, and a camera
 * capture through the file provider. Each form opens with a DEMO session and fixed task extras,
 * and helpers fill it, answer the photo picker with a real JPEG and check the thumbnail.
 */
package com.zalvovik.hipertrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SubmitRequestTest extends AppTestBase {

    /**
     * Only the task code and the address vary; a null address makes the form open with the
     * not-found alert.
     */
    private static SubmitRequestActivity openForm(String taskCode, String address) {
        loginAsDemo();
        Intent intent = new Intent(app(), SubmitRequestActivity.class).putExtra("task_id", "31")
                .putExtra("task_code", taskCode).putExtra("task_desc", "Pothole in the road")
                .putExtra("currentpremise", address).putExtra("currentcity", "Springfield")
                .putExtra("currentlat", "40.22").putExtra("currentlng", "-74.76");
        return Robolectric.buildActivity(SubmitRequestActivity.class, intent).setup().get();
    }

    /**
     * Fills every field, including a non-ASCII comment, and presses submit; idle() lets the submit
     * and any photo upload finish.
     */
    private static void fillAndSubmit(SubmitRequestActivity form) {
        ((EditText) form.findViewById(R.id.txtFullName)).setText("Ann Reed");
        ((EditText) form.findViewById(R.id.txtEmail)).setText("ann@example.org");
        ((EditText) form.findViewById(R.id.txtPhoneNo)).setText("555-0100");
        ((EditText) form.findViewById(R.id.txtComments)).setText("Deep hole by the curb, ≈30 cm");
        form.findViewById(R.id.buttonUploadImage).performClick();
        idle();
    }

    private static void clickDone() {
        // The confirmation and error dialogs both put Done on the negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static void jpeg(OutputStream out) throws Exception {
        // A blank 64 by 48 image; assertThumbnailShown checks the width 64 to tell that this
        // picture is the one shown.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static File answerPicker(SubmitRequestActivity form) throws Exception {
        // Takes the picker intent the form started for result and answers it with a file URI of a
        // JPEG written to the cache directory.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app().getCacheDir(), "pothole.jpg");
        jpeg(new FileOutputStream(photo));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        return photo;
    }

    private static void assertThumbnailShown(SubmitRequestActivity form) {
        ImageView thumbnail = form.findViewById(R.id.largeThumbnailView);
        assertEquals(64, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void submitReachesTheServerAndDoneReturnsToRequests() throws Exception {
        SubmitRequestActivity form = openForm("POTHOLE", "12 Main St");
        assertEquals("Pothole in the road", ((TextView) form.findViewById(R.id.txtTaskDesc)).getText().toString());
        fillAndSubmit(form);

        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirmation", shadowOf(confirmation).getTitle());
        String message = shadowOf(confirmation).getMessage().toString();
        // Strips every non-digit to get the id: "Thank you. Your request #57 has been received."
        // gives "57". The next line rebuilds the whole message, so stray digits elsewhere would
        // fail it.
        String recId = message.replaceAll("\\D", "");
        assertEquals("Thank you. Your request #" + recId + " has been received.", message);
        // server.requests maps each request id to the JSON body the form posted.
        JSONObject stored = server.requests.get(recId);
        assertEquals("DEMO-7F3A", stored.getString("member_key"));
        assertEquals("JSMITH", stored.getString("user_code"));
        assertEquals("12 Main St", stored.getString("Address"));
        assertEquals("Springfield", stored.getString("Locality"));
        assertEquals("40.22", stored.getString("Latitude"));
        assertEquals("Ann Reed", stored.getString("full_name"));
        assertEquals("ann@example.org", stored.getString("email"));
        assertEquals("555-0100", stored.getString("phone_no"));
        assertEquals("Deep hole by the curb, ≈30 cm", stored.getString("comments"));

        // Done after a successful submit starts RequestActivity and finishes the form.
        clickDone();
        assertEquals(RequestActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());
    }

    @Test
    public void noAddressOrARefusalShowsTheMessage() {
        // With no address, the form opens with the alert and has no txtAddress view.
        SubmitRequestActivity noAddress = openForm("POTHOLE", null);
        assertEquals("Address was not found. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(noAddress.findViewById(R.id.txtAddress));

        // The server refuses an unknown task code; Done then finishes the form without starting
        // RequestActivity.
        SubmitRequestActivity form = openForm("NO-SUCH-TASK", "12 Main St");
        fillAndSubmit(form);
        assertEquals("Unknown request type.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDone();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(form.isFinishing());

        SubmitRequestActivity offline = openForm("POTHOLE", "12 Main St");
        // Changed after the form opened, so the submit itself reads the unreachable URL and shows
        // the network error title.
        app().getSharedPreferences("membership_data", 0).edit().putString("member_url_web_services", "http://127.0.0.1:9/").commit();
        fillAndSubmit(offline);
        assertEquals(app().getString(R.string.errorTitleNetwork), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void pickedPhotoShowsAndIsUploadedWithTheRequest() throws Exception {
        SubmitRequestActivity form = openForm("POTHOLE", "12 Main St");
        form.findViewById(R.id.buttonGallery).performClick();
        // Without storage permission the gallery button asks with request code 34. The grant is
        // then simulated by calling onRequestPermissionsResult directly, after which the picker
        // starts.
        assertEquals(34, shadowOf(form).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.onRequestPermissionsResult(34, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        File photo = answerPicker(form);
        assertThumbnailShown(form);
        // Share stays disabled until an upload succeeds.
        assertFalse(form.findViewById(R.id.buttonShare).isEnabled());

        fillAndSubmit(form);
        String recId = null;
        // Finds the stored request by its comment text, since this test does not read the
        // confirmation message.
        for (String id : server.requests.keySet()) {
            if ("Deep hole by the curb, ≈30 cm".equals(server.requests.get(id).getString("comments"))) {
                recId = id;
            }
        }
        // Photos are stored under recId/file name, and their bytes must equal the picked file's.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.photos.get(recId + "/pothole.jpg"));
        assertEquals(app().getString(R.string.image_success), ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.buttonSave).isEnabled());

        form.findViewById(R.id.buttonShare).performClick();
        // Share starts a chooser. The wrapped intent's text is the photo's URL, server.url() +
        // "photos/" + recId + "/pothole.jpg".
        Intent share = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(server.url() + "photos/" + recId + "/pothole.jpg", share.getStringExtra(Intent.EXTRA_TEXT));

        // Save ends the form with RESULT_OK.
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
    }

    @Test
    public void unreachablePhotoServiceOrUnreadablePhotoShowsItsError() throws Exception {
        SubmitRequestActivity form = openForm("POTHOLE", "12 Main St");
        // Only the photo URL is made unreachable; the submit then shows the network error title,
        // and share stays disabled.
        app().getSharedPreferences("membership_data", 0).edit().putString("member_url_photo", "http://127.0.0.1:9/").commit();
        // Granted before the tap, so the gallery button goes straight to the picker.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.buttonGallery).performClick();
        answerPicker(form);

        fillAndSubmit(form);
        assertEquals(app().getString(R.string.errorTitleNetwork), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(form.findViewById(R.id.buttonShare).isEnabled());

        form = openForm("POTHOLE", "12 Main St");
        // The permission granted earlier in this test still holds, so the picker starts at once.
        form.findViewById(R.id.buttonGallery).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // A content URI under the app's file-provider authority with no file written behind it;
        // submitting it shows the file-not-found error title.
        Uri noFilePath = Uri.parse("content://com.zalvovik.hipertrack.profileimage.fileprovider/images/shared.jpg");
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(noFilePath));
        idle();
        fillAndSubmit(form);
        assertEquals(app().getString(R.string.errorTitleFileNotFound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void takenPhotoIsWrittenThroughTheFileProvider() throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE with the default category, so the capture
        // intent can be resolved.
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(camera, capturing);
        SubmitRequestActivity form = openForm("POTHOLE", "12 Main St");
        form.findViewById(R.id.buttonTakePic).performClick();
        // Without camera permission, the first tap asks with request code 123.
        assertEquals(123, shadowOf(form).getLastRequestedPermission().requestCode);
        // Clears whatever that first tap started, so the next read returns the capture intent from
        // the second tap.
        shadowOf(form).getNextStartedActivityForResult();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.buttonTakePic).performClick();

        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        // The form passes an EXTRA_OUTPUT URI from its file provider. The test writes the JPEG
        // through it as a camera app would, then returns RESULT_OK with no data.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalvovik.hipertrack.profileimage.fileprovider", output.getAuthority());
        jpeg(app().getContentResolver().openOutputStream(output));
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        assertThumbnailShown(form);
    }
}
