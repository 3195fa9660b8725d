/*
 * Collects a service request for a location handed over in the intent extras, posts it as JSON to
 * the member's web service, and can attach a photo taken with the camera or picked from the
 * gallery. onCreate reads the address and coordinates from the extras and the login and membership
 * values from shared preferences, then builds the form and wires its buttons. The upload button
 * runs SendTask. When the server answers with a rec_id and a photo path is set, ImageUploadTask
 * sends the photo under that rec_id. GenerateThumbnailTask decodes the chosen photo off the main
 * thread and shows it through populateFields, and image state is carried across recreation by
 * onSaveInstanceState and the saved bundle read in onCreate.
 */
package com.zalvovik.hipertrack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitRequestActivity extends AppCompatActivity {

    public static final String DATE_FORMAT_NOW = "yyyy/MM/dd";
    public static String usercode;
    public static String[] imageIDs;
    /**
     * Request codes given to startActivityForResult. onActivityResult tells a camera capture from
     * a gallery pick only by these two values, so they must stay distinct.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int ACTIVITY_PICK_IMAGE = 2;
    private static final String TAG = "ZalvoVik";
    public String serviceType;
    public static String defaultModule;
    /**
     * Static, so the value onCreate reads from login_data is shared by every instance.
     * ImageUploadTask sends this field as member_key, while SendTask reads its own copy from
     * preferences.
     */
    public static String memberKey;
    public static String member_url_web_services;

    /**
     * Filled from the login_data and membership_data preferences in onCreate. Being static, they
     * keep the last values read by any instance of this activity.
     */
    static String member_url_executive;
    static String memberID;
    static String employeeID;
    static String userCode;
    static String userName;
    /**
     * Ids passed to showDialog by the date and time image buttons.
     */
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    Context mContext = this;
    String sTaskID;
    private String sTaskDesc;
    /**
     * sModule and sJobID form part of the photo file name in createTempImageFile. After a submit,
     * sJobID holds the rec_id returned by the server, and ImageUploadTask sends it so the photo is
     * filed against that request.
     */
    private String sModule;
    private String sJobID;
    /**
     * codes for places requests
     */
    final int PLACES = 0;
    final int PLACES_DETAILS = 1;
    String sPath;
    ActionBar actionBar;
    String markerID;
    String sRecSource;
    String sJobCode;
    String sTaskFromSpinner;
    /**
     * Holds the FileProvider URI the camera writes into, or the URI a gallery pick returns.
     * onActivityResult checks it for null before it touches tempFile.
     */
    private Uri imageUri;
    String sDashboardMode;
    String sServiceType;
    private String sServiceAction;
    private String sRequestTaskDesc;
    String sURL;

    /**
     * Request code for the prompt in checkPermissionReadStorage. The gallery button asks with the
     * literal 34, which has the same value, and onRequestPermissionsResult matches that value to
     * open the picker.
     */
    private int MY_PERMISSIONS_REQUEST_READ_STORAGE = 34;
    public String sCurrentCity = "";

    String FILENAME_SAN_PU = "XML_SAN_PU";
    File get_FILENAME_SAN_PU;

    public int tapFlag = 0;
    public int intOnLoad = 0;
    public String tempCrews;
    public String tempTasks;
    private Calendar cal;
    private String sNoisePresent;
    private String sFullName;

    private String sPhoneNo;
    private String sEmail;

    private String sComments;
    boolean isGPSEnabled = false;
    boolean blndone = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    String currentaddress;
    String currentpremise;
    String currentstreetnumber;
    String currentneighborhood;
    String currentcity;
    String currentcounty;
    String currentpostalcode;
    String currentstate;
    String currentcountrycode;
    /**
     * Stay null unless onCreate parses both extras. SendTask passes them through String.valueOf,
     * which picks the Object overload for a Double, so a null coordinate is sent as the text null.
     */
    Double currentlat;
    Double currentlng;
    private Button submit_service_request;
    /**
     * Set from cal in onCreate to today's date and the current time. month comes from
     * Calendar.MONTH and is therefore zero-based, so January is 0.
     */
    private int day;
    private int month;
    private int year;
    private int mhour;
    private int mminute;
    private String woid;
    TextView titleUi;
    TextView snippetAddress;
    TextView snippetTask;
    TextView snippetUi;
    TextView snippetCrew;
    TextView snippetCode;
    String service_type;
    String townsList = "";
    /**
     * The photo file, either a new file from createTempImageFile for a capture or the file behind
     * a gallery pick. SendTask's result hands it to uploadFileBase64 once the server returns a
     * rec_id.
     */
    private File tempFile;
    private ImageButton ib;

    private LinearLayout llCrews;
    private boolean mIntentOk;
    /**
     * JPEG bytes produced by GenerateThumbnailTask. They are saved in the instance state and
     * decoded again by populateFields.
     */
    private byte[] mThumbnail;
    private String mFilePath;
    private String mImageURL;
    private String mMimeType;
    private String mUploadDate;
    private TextView mUploadDateTextView;
    private Intent mIntent;
    private ImageView mThumbnailView;
    private TextView mMimeTypeTextView;
    private TextView mFilePathTextView;
    private TextView mImageURLTextView;
    private EditText mTapTextView;
    private Button mGalleryButton;
    private Button mShareButton;
    private Button mConfirmButton;
    private Button mTakePicButton;
    private Button mUploadImageButton;

    private Long mUploadRowId;
    private String mComment;
    private NfcAdapter mNfcAdapter;

    private Exception ex;
    private ProgressDialog progressDialog;

    private TextView txtAddress;
    private TextView txtRequestTypeDesc;
    private TextView txtTaskDesc;

    private ImageView imgtask;
    private EditText txtFullName;
    private EditText txtEmail;
    private EditText txtPhoneNo;
    private EditText txtComments;
    private Spinner spinner_leak_source;
    Button btnclear;
    CheckBox cb_leak_flag;
    RatingBar leakrating;
    TextView lblLeakGrade;
    CheckBox cb_noise_flag;

    private String cbNoiseFlag;

    private String cbFlag;
    /**
     * Whole-number text of the rating bar, written by its change listener.
     */
    private String leakGrade;
    /**
     * Path of the photo to upload. It is set to null after a cancelled capture, and then
     * SendTask's result skips the upload and shows the confirmation dialog instead.
     */
    private String fullImagePath;
    private String globalRetMsg;
    private String globalHttpMsg;
    private TextView mCameraTextView;


    View textEntryView;

    String action;


    String[] SavedFiles;
    private String lRootUrl2;
    private Spinner spinner_crew;
    private String[] cb_leak_source_spinner;


    private String facebook_id;
    private String facebook_email;
    private String facebook_name;
    private String provider;
    String sFinalFileName;
    String mCurrentPhotoPath;

    /**
     * Closes the screen without setting a result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The action bar's up arrow closes the screen the same way as back. Any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded once from the app's assets and applied to the buttons and text fields below.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/CenturyGothic.ttf");
        Bundle b = getIntent().getExtras();
        if (b != null) {
            sTaskID = b.getString("task_id");
            // Read right after task_id, so task_code is the value sTaskID keeps. Bundle.getString
            // gives null when the extra is absent.
            sTaskID = b.getString("task_code");

            sTaskDesc = b.getString("task_desc");
            sModule = "SR";
            currentpremise = b.getString("currentpremise");
            currentcity = b.getString("currentcity");
            currentpostalcode = b.getString("currentpostalcode");
            currentstate = b.getString("currentstate");
            currentcountrycode = b.getString("currentcountrycode");
            String lat = b.getString("currentlat");
            String lng = b.getString("currentlng");

            // A coordinate pair is kept only when lat is present, is not the text null and is not
            // empty, and neither value is "0". For example, lat "41.5" with lng "-87.2" become the
            // doubles 41.5 and -87.2, while lat "0" leaves both fields null.
            if (lat != null && !"null".equals(lat) && !"".equals(lat)) {
                if (!"".equals(lng) && !"0".equals(lat) && !"0".equals(lng)) {
                    currentlat = Double.parseDouble(lat);
                    currentlng = Double.parseDouble(lng);
                }
            }
        }

        // Without an address the form is never built. alertError shows the message, and its Okay
        // button finishes the activity.
        if (currentpremise == null || "".equals(currentpremise)) {
            alertError("Address was not found. Please try again.");
        } else {

            // userCode, memberKey and the other login fields are null when never stored. The
            // facebook_name, facebook_id and facebook_email values default to empty, so the
            // checks below skip them.
            SharedPreferences loginPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            userCode = loginPreferences.getString("userCode", null);
            memberKey = loginPreferences.getString("memberKey", null);
            memberID = loginPreferences.getString("memberID", null);
            employeeID = loginPreferences.getString("employeeID", null);
            userName = loginPreferences.getString("userName", null);

            facebook_name = loginPreferences.getString("facebook_name", "");
            facebook_id = loginPreferences.getString("facebook_id", "");
            facebook_email = loginPreferences.getString("facebook_email", "");

            SharedPreferences urlPreference = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            member_url_executive = urlPreference.getString("member_url_executive", null);

            // Starts empty, and a saved instance state can replace it below.
            mComment = "";

            // Present only when the activity is recreated. It restores the image fields written by
            // onSaveInstanceState.
            if (savedInstanceState != null) {
                Log.d("onCreate", "got saved instance state");
                mImageURL = savedInstanceState.getString("mImageURL");
                mFilePath = savedInstanceState.getString("mFilePath");
                mMimeType = savedInstanceState.getString("mMimeType");
                mUploadRowId = savedInstanceState.getLong("mUploadId");
                // getLong returns 0 when the key was never written, because onSaveInstanceState
                // stores mUploadId only when it is non-null. Here 0 is read back as no row.
                if (mUploadRowId == 0) {
                    mUploadRowId = null;
                }

                mComment = savedInstanceState.getString("mComment");
                mUploadDate = savedInstanceState.getString("mUploadDate");
                mThumbnail = savedInstanceState.getByteArray("mThumbnail");
            }


            mIntent = getIntent();

            if (mUploadRowId == null) {
                Log.d("onCreate", "no mUploadRowId, tring to get it from the intent");
                mIntent.getExtras();
            }



            // The layout has to be set before any findViewById call below, because those calls
            // return null otherwise.
            setContentView(R.layout.request_submit);

            initUI();


            mThumbnailView = findViewById(R.id.largeThumbnailView);
            mMimeTypeTextView = findViewById(R.id.mimeType);
            mFilePathTextView = findViewById(R.id.filePath);
            mUploadDateTextView = findViewById(R.id.uploadDate);
            mImageURLTextView = findViewById(R.id.imageURL);

            mGalleryButton = findViewById(R.id.buttonGallery);
            mShareButton = findViewById(R.id.buttonShare);
            mConfirmButton = findViewById(R.id.buttonSave);
            mTakePicButton = findViewById(R.id.buttonTakePic);

            mUploadImageButton = findViewById(R.id.buttonUploadImage);

            mUploadImageButton.setTypeface(typeface);
            mTakePicButton.setTypeface(typeface);
            mConfirmButton.setTypeface(typeface);
            mGalleryButton.setTypeface(typeface);


            txtAddress = findViewById(R.id.txtAddress);
            txtAddress.setTypeface(typeface);
            txtAddress.setText(currentpremise);

            txtTaskDesc = findViewById(R.id.txtTaskDesc);
            txtTaskDesc.setTypeface(typeface);
            txtTaskDesc.setText(sTaskDesc);


            // Today's date and time are copied into the fields that seed the date and time
            // pickers.
            ib = findViewById(R.id.imageButton1);
            cal = Calendar.getInstance();
            day = cal.get(Calendar.DAY_OF_MONTH);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);

            mhour = cal.get(Calendar.HOUR_OF_DAY);
            mminute = cal.get(Calendar.MINUTE);

            EditText et = findViewById(R.id.editText);
            EditText tp = findViewById(R.id.time);
            LinearLayout llLeakDateInfo = findViewById(R.id.llLeakDateInfo);

            // Each image button opens its dialog by id through the activity's managed showDialog.
            ib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog(DATE_DIALOG_ID);
                }
            });


            ImageButton startTimeButton = findViewById(R.id.timepicker);
            startTimeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog(TIME_DIALOG_ID);
                }
            });


            txtComments = findViewById(R.id.txtComments);
            txtRequestTypeDesc = findViewById(R.id.requesttype);
            txtFullName = findViewById(R.id.txtFullName);
            txtEmail = findViewById(R.id.txtEmail);
            txtPhoneNo = findViewById(R.id.txtPhoneNo);


            spinner_crew = findViewById(R.id.crew_spinner);
            spinner_leak_source =  findViewById(R.id.leak_source_spinner);
            cb_leak_flag = findViewById(R.id.cbLeakFlag);
            lblLeakGrade =  findViewById(R.id.lblleakgrade);
            cb_noise_flag = findViewById(R.id.cbGasNoiseFlag);
            leakrating = findViewById(R.id.ratingBar1);


            txtComments.setTypeface(typeface);
            txtRequestTypeDesc.setTypeface(typeface);
            txtFullName.setTypeface(typeface);
            txtEmail.setTypeface(typeface);
            txtPhoneNo.setTypeface(typeface);

            // The line number is read only when READ_PHONE_STATE is already granted. This activity
            // never asks for that permission, so without the grant the field keeps what the layout
            // gives it.
            if(checkPhoneStatePermissions()){
                String phnNum = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                txtPhoneNo.setText(phnNum);
            }
            // Stored profile values default to empty in onCreate, so the name and email fields are
            // filled only when a value was saved.
            if(!"".equals(facebook_name))
                txtFullName.setText(facebook_name);
            if(!"".equals(facebook_email))
                txtEmail.setText(facebook_email);

            // The leak-specific views are hidden on this form. cbFlag and cbNoiseFlag are still
            // set to "0" below, and SendTask sends leak_flag as a fixed "0".
            spinner_leak_source.setVisibility(View.GONE);
            lblLeakGrade.setVisibility(View.GONE);
            leakrating.setVisibility(View.GONE);
            cb_noise_flag.setVisibility(View.GONE);
            llLeakDateInfo.setVisibility(View.GONE);

            lblLeakGrade.setText("Leak Grade/(1 most hazardous)");
            txtRequestTypeDesc.setText(sTaskFromSpinner);


            // Rounds the star rating to whole-number text. DecimalFormat rounds half to even by
            // default, so 2.5 stars gives "2" and 3.5 gives "4".
            leakrating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                    DecimalFormat myFormatter = new DecimalFormat("#");
                    leakGrade = String.valueOf(myFormatter.format(ratingBar.getRating()));
                }
            });

            cbFlag = "0";
            cbNoiseFlag = "0";
            spinner_crew.setVisibility(View.GONE);
            cb_leak_flag.setVisibility(View.GONE);

            // The buttons start in the empty state before their listeners are attached. The branch
            // below may then enable share and confirm.
            guiEmpty();
            setupGuiElements();


            // A restored row id with any image field still missing, or a restored image URL, shows
            // the saved thumbnail and enables share and confirm. Otherwise a thumbnail is
            // generated from tempFile. On a fresh start tempFile is still null, so
            // generateThumbnail returns at once and the buttons stay as guiEmpty left them.
            if (mUploadRowId != null
                    && (mThumbnail == null || mFilePath == null
                    || mImageURL == null || mComment == null)) {
                populateFields();
                guiDone();
            } else {
                if (mImageURL == null) {
                    generateThumbnail(tempFile);
                    if (mIntentOk) {
                        mFilePathTextView.setText(mFilePath);
                    }
                    guiProcessing();
                } else {
                    Log.d("onCreate", "recovered from saved instance nothing to do");
                    populateFields();
                    guiDone();
                }
            }


        }




    }


    /**
     * Only checks the grant, and never prompts the user.
     */
    private boolean checkPhoneStatePermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_PHONE_STATE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Titles the action bar and shows the up arrow, whose tap onOptionsItemSelected handles.
     */
    private void initUI() {
        invalidateOptionsMenu();
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Enter Request Details");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * mImageURL and mUploadRowId are written only when set, so onCreate reads a missing key back
     * as null or 0. The other fields are written even when they are null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("persistance", "onSaveInstanceState");
        if (mImageURL != null) {
            outState.putString("mImageURL", mImageURL);
        }
        outState.putString("mMimeType", mMimeType);
        outState.putString("mFilePath", mFilePath);
        if (mUploadRowId != null) {
            outState.putLong("mUploadId", mUploadRowId);
        }
        outState.putString("mComment", mComment);
        outState.putByteArray("mThumbnail", mThumbnail);
        outState.putString("mUploadDate", mUploadDate);
    }


    @Override
    protected void onDestroy() {
        Log.d("persistance", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("persistance", "onPause");
        super.onPause();

    }

    /**
     * Stores e in ex and shows an alert whose title and message come from the Error value. error
     * must be non-null, because it is logged with toString before the switch. A non-null e gives
     * yes and no buttons, while a null e gives a single Ok button.
     */
    protected void errorDialogue(Exception e, Error error) {
        ex = e;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        Log.d("errorDialogue", "error: " + error.toString(), e);
        switch (error) {
            case HOST_NOT_FOUND:
                alert.setTitle(R.string.errorTitleHostNotFound);
                alert.setMessage(R.string.errorMessageHostNotFound);
                break;
            case NETWORK:
                alert.setTitle(R.string.errorTitleNetwork);
                alert.setMessage(R.string.errorMessageNetwork);
                break;
            case FILE_NOT_FOUND:
                alert.setTitle(R.string.errorTitleFileNotFound);
                alert.setMessage(R.string.errorMessageFileNotFound);
                break;
            case BAD_URL:
                alert.setTitle(R.string.errorTitleBadURL);
                alert.setMessage(R.string.errorMessageBadURL);
                break;
            case BAD_INTENT:
                alert.setTitle(R.string.errorTitleBadIntent);
                alert.setMessage(R.string.errorMessageBadIntent);
                break;
            default:
                alert.setTitle(R.string.errorTitle);
                alert.setMessage(R.string.errorMessage);
        }

        if (e != null) {
            alert.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }
            );
            alert.setNegativeButton(android.R.string.no, null);
        } else {
            alert.setNeutralButton("Ok", null);
        }
        alert.show();
    }

    /**
     * Opens a chooser for an email app, with the support address, the app name before the subject,
     * and the given text as the body.
     */
    private void sendError(String subject, String string) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL,
                new String[] {
                        getString(R.string.support_email)
                });
        i.putExtra(Intent.EXTRA_CC, "cc@company.example");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + subject);
        i.putExtra(Intent.EXTRA_TEXT, string);
        startActivity(Intent.createChooser(i, getString(R.string.errorSendAction)));
    }

    /**
     * Shows mFilePath and decodes mThumbnail into the large image view. When there are no
     * thumbnail bytes, a stock gallery icon takes its place.
     */
    private void populateFields() {
        mFilePathTextView.setText(mFilePath);
        if (mThumbnail != null) {
            mThumbnailView.setImageBitmap(BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length));
        } else {
            mThumbnailView.setImageResource(android.R.drawable.ic_menu_gallery);
        }
    }

    /**
     * A null file is ignored. Otherwise the image is decoded and compressed on a background
     * thread, and the result arrives in GenerateThumbnailTask.onPostExecute.
     */
    private void generateThumbnail(File file) {
        if (file != null) {
            String filePath = file.getAbsolutePath();
            if (filePath != null) {
                GenerateThumbnailTask task = new GenerateThumbnailTask();
                task.execute(filePath);
            }
        }
    }


    /**
     * Only the gallery button is enabled, because share and confirm need an uploaded image URL.
     */
    private void guiEmpty() {
        mGalleryButton.setEnabled(true);
        mShareButton.setEnabled(false);
        mConfirmButton.setEnabled(false);
    }

    /**
     * Leaves the same button states as guiEmpty while a thumbnail is generated.
     */
    private void guiProcessing() {
        mGalleryButton.setEnabled(true);
        mShareButton.setEnabled(false);
        mConfirmButton.setEnabled(false);
    }

    /**
     * Called once an image URL exists. It enables share and confirm and turns any URL in the image
     * URL view into a tappable link.
     */
    private void guiDone() {
        mGalleryButton.setEnabled(true);
        mShareButton.setEnabled(true);
        mConfirmButton.setEnabled(true);

        Linkify.addLinks(mImageURLTextView, Linkify.ALL);
    }

    private void setupBeam() {
        if (mNfcAdapter != null) {
            String url = mImageURL;
        }
    }

    /**
     * Wires the five buttons. Upload submits the request, gallery and camera check their
     * permission first, share sends mImageURL as text, and confirm returns RESULT_OK to the
     * caller.
     */
    private void setupGuiElements() {

        mUploadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubmitRequest();
            }
        });

        mGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When storage permission is missing, it is requested with code 34 unless the
                // system says a rationale should be shown, in which case this tap does nothing.
                // When the grant arrives, onRequestPermissionsResult opens the picker.
                if (ContextCompat.checkSelfPermission(SubmitRequestActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(SubmitRequestActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(SubmitRequestActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                34);
                    }

                } else {
                    Intent i = new Intent(Intent.ACTION_PICK);

                    i.setType("image/*");
                    startActivityForResult(i, ACTIVITY_PICK_IMAGE);
                }
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                sharingIntent.putExtra(Intent.EXTRA_TEXT, mImageURL);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title)));
            }
        });

        // Returns RESULT_OK to the activity that started this one and closes the form.
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        //----------------------------------------------TAKE PICTURE--------------------------------------
        mTakePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same pattern as the gallery button, using request code 123. A later
                // grant in onRequestPermissionsResult goes on to takePicture.
                if (ContextCompat.checkSelfPermission(SubmitRequestActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(SubmitRequestActivity.this,
                            Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(SubmitRequestActivity.this, new String[]{Manifest.permission.CAMERA},
                                123);
                    }

                } else {
                    takePicture();

                }
            }
        });

    }

    /**
     * Prompts for read access only when it is not granted and no rationale is due. The answer
     * arrives in onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_READ_STORAGE.
     */
    public void checkPermissionReadStorage(Context context, Activity activity) {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_STORAGE);
            }
        }
    }

    /**
     * Picks up where the gallery and camera taps left off. Code 34 opens the picker when granted
     * and shows a toast when denied. Code 123 starts the camera when granted and does nothing when
     * denied. An empty grantResults, as on a cancelled prompt, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 34:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK);

                    i.setType("image/*");
                    startActivityForResult(i, ACTIVITY_PICK_IMAGE);
                } else {
                    Toast.makeText(SubmitRequestActivity.this, "We Need permission Storage", Toast.LENGTH_SHORT).show();

                }
                return;
            }
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePicture();

                }
                return;
            }
        }
    }

    /**
     * Capture variant that saves into a folder under the shared external storage root, creating
     * the folder when needed, and hands the camera a plain file URI built from that path.
     */
    private void takePicture_old() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            setResult(REQUEST_IMAGE_CAPTURE);

            if ("".equals(sModule) || sModule == null)
                sModule = "CM";

            if ("".equals(sJobID) || sJobID == null)
                sJobID = "";

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            sFinalFileName = "IMG_" + sModule + sJobID + "_" + simpleDateFormat.format(new Date()) + ".jpg";

            File folder = new File(Environment.getExternalStorageDirectory() + "/ZalvoVik Assets/");

            if (!folder.isDirectory())
                folder.mkdirs();

            final File file = new File(folder, sFinalFileName);
            fullImagePath = file.getAbsolutePath();
            imageUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            MediaScannerConnection.scanFile(getBaseContext(),
                    new String[]{fullImagePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }

    }

    /**
     * Starts the camera app, which writes the full-size photo into a new app-private file. The
     * result returns to onActivityResult under REQUEST_IMAGE_CAPTURE.
     */
    private void takePicture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            setResult(REQUEST_IMAGE_CAPTURE);

            // createTempImageFile returns null when the file can't be created.
            tempFile = createTempImageFile();

            imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".profileimage.fileprovider", tempFile);
            // A FileProvider URI needs an explicit grant. Every activity that can handle the
            // capture intent gets read and write access, so whichever camera app the user picks
            // can write the photo.
            List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                String packageName = resolvedIntentInfo.activityInfo.packageName;

                grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            MediaScannerConnection.scanFile(getBaseContext(),
                    new String[]{fullImagePath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Builds a name from IMG_, the module, the job id, a yyyyMMdd_HHmmss timestamp and .jpg. With
     * sModule "SR" and no job id, that is IMG_SR_ followed by the timestamp and .jpg, and the file
     * is created in the app's external images folder.
     */
    private File createTempImageFile() {
        // Create an image file name
        File aStorageDir = null;
        File aImageFile = null;
        try {

            // onCreate sets sModule to SR whenever the intent had extras. CM is used only when it
            // didn't.
            if ("".equals(sModule) || sModule == null)
                sModule = "CM";

            // A null job id becomes empty, so the text null never ends up in the file name.
            if ("".equals(sJobID) || sJobID == null)
                sJobID = "";

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            sFinalFileName = "IMG_" + sModule + sJobID + "_" + simpleDateFormat.format(new Date()) + ".jpg";
            fullImagePath = getExternalFilesDir("images") + "/" + sFinalFileName;

            aStorageDir = getExternalFilesDir("images");
            // File.createTempFile inserts generated characters between the prefix and the ".jpg"
            // suffix, so the file on disk is named sFinalFileName, then those characters, then
            // ".jpg". tempFile holds that real path, while fullImagePath above uses sFinalFileName
            // alone until onActivityResult sets it to tempFile's path.
            aImageFile = File.createTempFile(sFinalFileName, ".jpg", aStorageDir);
        } catch (IOException e) {

        }

        // Null when the try block failed, because the IOException is swallowed above.
        return aImageFile;
    }


    /**
     * Reads a single image shared to this activity with ACTION_SEND. A content URI gets its file
     * path from the provider's DATA column, and a file URI supplies its own path. Both set the
     * MIME type from the intent and set mIntentOk. Any other scheme, a missing stream or another
     * action shows the BAD_INTENT dialog.
     */
    private void decodeIntent() {
        Log.d("decodeIntent", "decoding...");
        if (Intent.ACTION_SEND.equals(mIntent.getAction())) {
            Bundle extras = mIntent.getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                String scheme = uri.getScheme();
                Cursor cursor = null;
                mMimeType = null;
                mFilePath = null;
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    mMimeType = mIntent.getType();
                    cursor = getContentResolver().query(uri, null, null, null, null);
                    cursor.moveToFirst();
                    mFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    mIntentOk = true;
                } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    mMimeType = mIntent.getType();
                    mFilePath = uri.getPath();
                    mIntentOk = true;
                } else {
                    Log.d("decodeIntent", "no content scheme, is: " + scheme);
                    errorDialogue(null, Error.BAD_INTENT);
                }
            } else {
                Log.d("decodeIntent", "no EXTRA_STREAM");
                errorDialogue(null, Error.BAD_INTENT);
            }
        } else {
            Log.d("decodeIntent", "no ACTION_SEND");
            errorDialogue(null, Error.BAD_INTENT);
        }
    }

    /**
     * A capture moves tempFile's path into fullImagePath and mCurrentPhotoPath, asks the media
     * scanner to index the file, and builds a thumbnail. A gallery pick does the same from the
     * returned URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a capture the camera writes into imageUri, so data carries no image and the path is
        // tempFile's. A cancelled capture leaves no photo to upload.
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:

                if (resultCode != Activity.RESULT_OK) {
                    fullImagePath = null;
                } else if (imageUri != null) {
                    fullImagePath = tempFile.getAbsolutePath();
                    mCurrentPhotoPath = fullImagePath;
                    galleryAddPic();
                    generateThumbnail(tempFile);

                } else {
                    Toast.makeText(this, "There is an issue with taking photos on this device. Please contact ZalvoVik support.", Toast.LENGTH_LONG).show();
                }

                break;

            case ACTIVITY_PICK_IMAGE:

                if (resultCode == Activity.RESULT_OK) {
                    // Enabled before the URI is checked, so the request can still be submitted
                    // even when the pick gives no URI.
                    mUploadImageButton.setEnabled(true);
                    imageUri = data.getData();

                    if (imageUri != null) {
                        // getRealPathFromURI falls back to the URI's own path when the provider
                        // has no DATA value.
                        tempFile = new File(getRealPathFromURI(imageUri));
                        sFinalFileName = tempFile.getName();
                        fullImagePath = tempFile.getAbsolutePath();
                        mCurrentPhotoPath = fullImagePath;
                        generateThumbnail(tempFile);

                    }else {
                        Toast.makeText(this, "There is an issue with selecting from your gallery on this device. Please contact ZalvoVik support.", Toast.LENGTH_LONG).show();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, getString(R.string.noGalleryToast), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.noGalleryToast), Toast.LENGTH_LONG).show();
                }
                break;

        }

    }

    /**
     * Broadcasts the photo's file URI to the media scanner so the new photo shows up in the device
     * gallery.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);

    }

    /**
     * Returns the DATA column of the first row, or the URI's own path when the resolver gives no
     * cursor or the row no path.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // isAfterLast catches an empty cursor, where moveToFirst found no row. A missing DATA
            // column gives index -1. Both cases fall back to the URI path.
            String path = index < 0 || cursor.isAfterLast() ? null : cursor.getString(index);
            cursor.close();
            return path == null ? contentUri.getPath() : path;
        }
    }

    /**
     * Starts ImageUploadTask on the file's absolute path and returns at once, before the upload
     * finishes. The int returned is what Log.i returns, not an upload status.
     */
    public int uploadFileBase64(File f, String imagePath) {
        new ImageUploadTask().execute(f.getAbsolutePath());
        return Log.i("Data fline_Image ", "Status--> Completed");
    }

    /**
     * Decodes filePath at a power-of-two reduction chosen from its size against the target. Any
     * failure outside the retry loop returns null.
     */
    public static Bitmap resizeBitMapImage(String filePath, int targetWidth, int targetHeight) {
        Bitmap bitMapImage = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first decode reads only outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            double sampleSize = 0;
            // Scaling follows the dimension that differs more from its target. A 4000x3000 image
            // against a 1080x1920 screen differs by 1080 in height and 2920 in width, so the width
            // decides.
            Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math
                    .abs(options.outWidth - targetWidth);
            if (options.outHeight * options.outWidth * 2 >= 1638) {
                // Integer division gives whole ratios. In the example, 4000 / 1080 gives 3.
                sampleSize = scaleByHeight ? options.outHeight / targetHeight
                        : options.outWidth / targetWidth;
                // Rounds down to a power of two, so 3 becomes 2. A ratio of 0, when the image is
                // smaller than the target, gives log(0), which is negative infinity, and then pow
                // gives 0. BitmapFactory treats an inSampleSize of 1 or less as full size.
                sampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
            }
            // Do the actual decoding
            options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[128];
            // Each exception from decodeFile doubles the sample size and tries again. A normal
            // return ends the loop, including a null return for a file that can't be decoded.
            while (true) {

                try {
                    options.inSampleSize = (int) sampleSize;
                    bitMapImage = BitmapFactory.decodeFile(filePath, options);
                    break;
                } catch (Exception ex) {
                    sampleSize = sampleSize * 2;
                }
            }
        } catch (Exception ex) {

        }
        return bitMapImage;
    }



    /**
     * Reads the form fields and starts SendTask. The order of the arguments must match the indexes
     * doInBackground reads, with the task id first and the email last.
     */
    private void SubmitRequest() {

        sFullName = txtFullName.getText().toString();
        sEmail = txtEmail.getText().toString();
        sPhoneNo = txtPhoneNo.getText().toString();
        sComments = txtComments.getText().toString();

        new SendTask(this).execute(sTaskID, currentaddress, sComments, sFullName, sPhoneNo,  sEmail);

    }

    /**
     * The Done button on a request with a rec_id goes back to RequestActivity with CLEAR_TOP,
     * which drops the screens above it. Otherwise it just closes this form. The dialog can't be
     * cancelled, so Done is the only way out.
     */
    public void alertDialogJobSuccess(Context context, String message, String returnString, Boolean done) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmation");
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (done) {
                            Intent intent = new Intent(getApplicationContext(), RequestActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        } else {
                            SubmitRequestActivity.this.finish();
                        }

                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows an error that can't be cancelled, and its Okay button closes the activity.
     */
    public void alertError(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error:");
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SubmitRequestActivity.this.finish();

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts the request on a background thread and, on the main thread, either starts the photo
     * upload or shows the result dialog.
     */
    private class SendTask extends AsyncTask<String, Void, String> {


        ProgressDialog progressDialog;
        JSONObject json;
        Context mContext;

        public SendTask(Context context) {
            mContext = context;
        }

        /**
         * Runs on the main thread before doInBackground. The dialog stays until onPostExecute
         * dismisses it.
         */
        @Override
        protected void onPreExecute() {
            CharSequence message = "Sending Request";
            progressDialog = ProgressDialog.show(mContext, "", message, true);

        }

        @Override
        protected String doInBackground(String... args) {


            String sTaskID = args[0];
            String sAddress = args[1];
            String sComments = args[2];
            String sFullName = args[3];
            String sPhoneNo = args[4];
            String sEmail = args[5];
            String member_url_web_services = "";
            String str = "";


            // The web service base URL and the credentials are read fresh from preferences on each
            // send.
            SharedPreferences membershipPreferences = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            member_url_web_services = membershipPreferences.getString("member_url_web_services", null);
            SharedPreferences loginPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            String memberKey = loginPreferences.getString("memberKey", null);
            String userCode = loginPreferences.getString("userCode", null);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("member_key", memberKey));
            params.add(new BasicNameValuePair("user_code", userCode));

            // The location fields come from the activity's own fields, filled from the intent in
            // onCreate, and not from the task arguments.
            params.add(new BasicNameValuePair("Address", currentpremise));
            params.add(new BasicNameValuePair("Locality", currentcity));
            params.add(new BasicNameValuePair("PostalCode", currentpostalcode));
            params.add(new BasicNameValuePair("StateName", currentstate));
            params.add(new BasicNameValuePair("CountryCode", currentcountrycode));
            params.add(new BasicNameValuePair("Latitude", String.valueOf(currentlat)));
            params.add(new BasicNameValuePair("Longitude", String.valueOf(currentlng)));
            params.add(new BasicNameValuePair("Northernly", ""));
            params.add(new BasicNameValuePair("Easterly", ""));
            params.add(new BasicNameValuePair("TaskID", sTaskID));
            params.add(new BasicNameValuePair("SvcType", service_type));
            params.add(new BasicNameValuePair("SOConditionCode", ""));

            params.add(new BasicNameValuePair("rec_source", "SR"));
            params.add(new BasicNameValuePair("full_name", sFullName));
            params.add(new BasicNameValuePair("phone_no", sPhoneNo));
            params.add(new BasicNameValuePair("email", sEmail));
            params.add(new BasicNameValuePair("comments", sComments));

            params.add(new BasicNameValuePair("leak_flag", "0"));

            try {
                HttpClient httpClient = new DefaultHttpClient();
                // Sets a 15-second connect timeout. No read timeout is set here.
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

                json = new JSONObject();

                HttpPost post = new HttpPost(member_url_web_services + "hwServices/CISService.svc/GPSTracker");

                // Each pair becomes a string property in the JSON body. JSONObject.put with a null
                // value removes the key, so any null field is left out of the body.
                for (NameValuePair param : params) {
                    json.put(param.getName(), param.getValue());
                }
                StringEntity entity = new StringEntity(json.toString(), "UTF-8");
                post.setEntity(entity);

                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                // Blocks this background thread until the server answers or the connection fails.
                HttpResponse response = httpClient.execute(post);

                HttpEntity entityResponse = response.getEntity();
                if (entityResponse != null) {
                    InputStream inputStream = entityResponse.getContent();
                    str = RestClient.convertStreamToString(inputStream);
                }
            } catch (JSONException | IOException e) {
            }

            return str;
        }

        @Override
        protected void onPostExecute(String str) {

            super.onPostExecute(str);
            // Dismissed before parsing so the dialog closes even when the response is not valid
            // JSON. No response at all, as when the server can't be reached, shows the network error.
            progressDialog.dismiss();
            if ("".equals(str)) {
                errorDialogue(null, Error.NETWORK);
                return;
            }

            try {
                // The reply must be JSON with both return_message and rec_id. A missing key
                // throws, and the exception is only printed, so the user sees no dialog after the
                // progress dialog closes.
                JSONObject jsonObj = new JSONObject(str);
                String return_message = jsonObj.getString("return_message");
                String rec_id = jsonObj.getString("rec_id");

                globalRetMsg = return_message;
                globalHttpMsg = str;


                // An empty or missing rec_id counts as no job.
                if (!("".equals(rec_id)) && rec_id != null)
                    sJobID = rec_id;
                else
                    sJobID = "";

                // The upload needs both a rec_id and a photo path. When it runs, it replaces the
                // confirmation dialog, so the user sees only the upload toast or its error dialog.
                if (!("".equals(sJobID)) && (!("".equals(fullImagePath))) && sJobID != null && fullImagePath != null) {
                    uploadFileBase64(tempFile, fullImagePath);
                } else {

                    // With a rec_id, the dialog's Done button returns to RequestActivity. Without
                    // one, it only closes this form.
                    if (!("".equals(rec_id)) && rec_id != null)
                        alertDialogJobSuccess(mContext, "" + return_message, str, true);
                    else
                        alertDialogJobSuccess(mContext, "" + return_message, str, false);
                }


            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

    }

    /**
     * Failure kinds that errorDialogue can show. Each picks its own title and message string
     * resources.
     */
    public enum Error {
        FILE_NOT_FOUND,
        HOST_NOT_FOUND,
        NETWORK,
        BAD_URL,
        BAD_INTENT
    }

    /**
     * Turns the photo at the given path into screen-sized JPEG bytes for mThumbnail. Any failure
     * returns null, which onPostExecute ignores, so the current thumbnail stays.
     */
    private class GenerateThumbnailTask extends AsyncTask<String, Integer, byte[]> {
        private Exception ex;
        private Error error;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected byte[] doInBackground(String... files) {
            try {
                // The screen size in pixels is the target that resizeBitMapImage scales toward.
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Bitmap bitmap = resizeBitMapImage(files[0], metrics.widthPixels, metrics.heightPixels);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // The quality constant comes from RestClient. A null bitmap throws here and ends
                // in the catch below.
                bitmap.compress(Bitmap.CompressFormat.JPEG, RestClient.IMAGE_JPEG_COMPRESSION_QUALITY, jpeg);
                return jpeg.toByteArray();
            } catch (Exception e) {
            }

            return null;
        }

        /**
         * Runs on the main thread. Only a non-null result replaces mThumbnail and refreshes the
         * image view.
         */
        @Override
        protected void onPostExecute(byte[] result) {

            if (ex != null || error != null) {
                errorDialogue(ex, error);
            } else {
                if (result != null) {
                    mThumbnail = result;
                    populateFields();
                }
            }
        }
    }

    /**
     * Sends the photo file once SendTask has a rec_id. On success it stores the returned image URL
     * and enables sharing.
     */
    private class ImageUploadTask extends AsyncTask<String, Integer, URL> {
        private Exception ex;
        private Error error;

        @Override
        protected void onPreExecute() {
        }

        /**
         * Posts the photo, base64-encoded, with the member key and the request's rec_id to the
         * member's photo service, and returns the image URL that the service gives.
         */
        @Override
        protected URL doInBackground(String... files) {
            try {
                File file = new File(files[0]);
                // The whole file is read into memory in one array sized from its length, because
                // it is base64-encoded as a single string.
                byte[] bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                }

                SharedPreferences urlPreference = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                // When no separate photo URL is stored, the upload goes to the web services base
                // URL instead.
                String member_url_photo = urlPreference.getString("member_url_photo", "");
                if ("".equals(member_url_photo)) {
                    member_url_photo = urlPreference.getString("member_url_web_services", null);
                }

                JSONObject json = new JSONObject();
                json.put("member_key", memberKey);
                json.put("rec_id", sJobID);
                json.put("file_name", file.getName());
                json.put("file_data", Base64.encodeToString(bytes, Base64.DEFAULT));

                HttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
                HttpPost post = new HttpPost(member_url_photo + RestClient.UPLOAD_URL);
                post.setEntity(new StringEntity(json.toString(), "UTF-8"));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);

                // The reply must be JSON holding image_url. An empty value returns null, and
                // onPostExecute shows that as the failed-upload toast.
                String image_url = new JSONObject(RestClient.convertStreamToString(response.getEntity().getContent())).getString("image_url");
                return "".equals(image_url) ? null : new URL(image_url);
            } catch (FileNotFoundException e) {
                error = Error.FILE_NOT_FOUND;
            } catch (UnknownHostException e) {
                error = Error.HOST_NOT_FOUND;
            } catch (MalformedURLException e) {
                error = Error.BAD_URL;
            } catch (IOException e) {
                error = Error.NETWORK;
            } catch (JSONException e) {
            }
            return null;
        }

        /**
         * Runs on the main thread. A set error shows errorDialogue. Otherwise a URL is stored and
         * shown with share and confirm enabled, and a null URL only shows the failed-upload toast.
         */
        @Override
        protected void onPostExecute(URL url) {

            if (ex != null || error != null) {
                errorDialogue(ex, error);
            } else {
                if (url != null) {
                    mImageURL = url.toString();
                    populateFields();
                    guiDone();
                    Toast.makeText(mContext, getString(R.string.image_success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, getString(R.string.image_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
