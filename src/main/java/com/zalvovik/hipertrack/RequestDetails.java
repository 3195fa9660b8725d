/*
 * Displays one locate ticket's details. onCreate inflates the layout, wires the camera icon and
 * shows the reassign icon only when the stored assign_access flag is true. It then reads the
 * ticket and work order numbers from the launching intent and, when a ticket number is present,
 * starts a GetRequestDetails task. That task's callback parses the JSON response and appends a
 * description block to the details section. Leaving by Back or by the Up arrow always finishes
 * with result code 5, so the calling activity sees the same result either way.
 */
package com.zalvovik.hipertrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvovik.hipertrack.tasks.GetRequestDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDetails extends AppCompatActivity {
    /**
     * Platform line separator, e.g. "\n" on Android, shared by every instance through the static
     * field.
     */
    public static String newline = System.getProperty("line.separator");
    private ImageView ivIconCamera, ivIconHold, ivIconReassign;
    private ProgressDialog progressDialog;
    private TextView txtPickUpAddress, txtDestAddress, txtEstimatedFare, txtCarType;
    private Button btnCancelRequest, btnSubmitRequest;
    private LinearLayout llButtonContainer, llDriverDetails, llWaitingConfirmation, llConfirmRequest;
    private Dialog dialog;
    /**
     * lWOID holds the work_order_number extra; the camera listener reads it when tapped, not when
     * the listener is built, so it is already filled in by then.
     */
    private String return_code, sAction, global_service_area_id, lWOID, ticket_number;
    private RelativeLayout relativeLayoutDetails;

    ArrayList<String> stringAdditionalServiceAreaArrayList, stringStatusGroupArrayList, stringMarkerStatusArrayList;
    private ArrayList<String> stringCrewArrayList;

    boolean blnAdditionalServicesStillExist = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow behaves the same as onBackPressed below, so the caller gets one result no
        // matter how the user leaves.
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                Intent intent = new Intent(RequestDetails.this, RequestActivity.class);
                // The intent is handed back to the caller as result data, not started, so naming
                // RequestActivity in it only labels that data.
                setResult(5, intent);
                finish();
                return true;
            }
            default:
                // Any other menu item goes to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, RequestActivity.class);
        setResult(5, intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.request_details);

        //ActionBar - Display Title
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(0xFF886B25));
        ab.setDisplayShowTitleEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        relativeLayoutDetails = findViewById(R.id.details_section);
        ivIconCamera = findViewById(R.id.iconCamera);
        ivIconHold = findViewById(R.id.iconHold);
        ivIconReassign = findViewById(R.id.iconReassign);

        // Hidden by default; the preference check below decides whether it is shown.
        ivIconReassign.setVisibility(View.GONE);


        // Needs ivIconCamera already assigned above, or the listener setup would throw a
        // NullPointerException.
        setUpUI();

        //Check if Member has access to assign work
        SharedPreferences prefs = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String assign_access = prefs.getString("assign_access", "");
        // Upper-casing makes the check case-insensitive, so "true", "True" and "TRUE" all show the
        // icon; a missing key gives "" and keeps it hidden.
        if("TRUE".equals(assign_access.toUpperCase())){
            ivIconReassign.setVisibility(View.VISIBLE);
        } else {
            ivIconReassign.setVisibility(View.GONE);
        }

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            ticket_number = bundle.getString("ticket_number");
            lWOID = bundle.getString("work_order_number");
            sAction = bundle.getString("action");
            // A null or empty ticket number leads to the error dialog and no request; lWOID and
            // sAction are read anyway and may be null.
            if(!(ticket_number == null) && !"".equals(ticket_number)) {
                ab.setTitle("#"+ticket_number);
                // The request runs asynchronously, so the details appear later, when the task's
                // callback fires.
                getLocateDetails(ticket_number);
            } else {
                alertNotification("Error", "This locate ticket does not exist. Please contact support.");
            }

        } else {
            // No extras at all is reported with the same message as a missing ticket number.
            alertNotification("Error", "This locate ticket does not exist. Please contact support.");
        }

    }

    /**
     * Starts the details request for one ticket and, from its callback, adds whatever description
     * text the first returned row carries to relativeLayoutDetails.
     */
    private void getLocateDetails(final String ticket_number) {

        GetRequestDetails getRequestDetails = new GetRequestDetails(RequestDetails.this, ticket_number, new GetRequestDetails.FragmentCallback() {

            @Override
            public void onTaskDone(String responseDetails) {

                try {
                    SharedPreferences dataSettings = getSharedPreferences("login_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = dataSettings.edit();

                    //Wrap the response array so it can be read as a JSON object
                    JSONArray jsonArray = new JSONObject("{'MemberData':" + responseDetails + "}").getJSONArray("MemberData");

                    // An empty array adds no views and leaves the details section unchanged.
                    if (jsonArray.length() > 0) {

                        // getString throws JSONException when any of these keys is missing, which
                        // skips the whole row, including description3 below.
                        String return_code_label = jsonArray.getJSONObject(0).getString("return_code_label");
                        String return_code = jsonArray.getJSONObject(0).getString("return_code");
                        String job_code = jsonArray.getJSONObject(0).getString("job_code");
                        String return_description_label = jsonArray.getJSONObject(0).getString("return_description_label");
                        String return_description = jsonArray.getJSONObject(0).getString("return_description");

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Stacks the description lines vertically; it is added to the screen even
                        // if it ends up with no children.
                        LinearLayout layoutDescription = new LinearLayout(getBaseContext());
                        layoutDescription.setOrientation(LinearLayout.VERTICAL);

                        String return_description3_label = jsonArray.getJSONObject(0).getString("return_description3_label");
                        String return_description3 = jsonArray.getJSONObject(0).getString("return_description3");
                        // The label is joined to the value with no separator, so label "Notes: "
                        // with value "Gate locked" shows "Notes: Gate locked"; an empty value adds
                        // no line.
                        if (return_description3 != null && !"".equals(return_description3)) {
                            TextView txtDescription3 = new TextView(RequestDetails.this);
                            txtDescription3.setText(return_description3_label + return_description3);
                            txtDescription3.setTextColor(Color.GRAY);
                            layoutDescription.addView(txtDescription3);
                        }

                        // Each callback run appends another block rather than replacing an earlier
                        // one.
                        relativeLayoutDetails.addView(layoutDescription);
                    }

                } catch (JSONException e) {
                    // Parse failures are only logged; the screen stays without details and the
                    // user is not told.
                    e.printStackTrace();
                }
            }
        });

        getRequestDetails.execute();


    }

    /*
    *	Function :       alertNotification
    *	Parameters :     String - notification, displays alert popup to the user
    */
    private void alertNotification(String title, String s) {

        // Shows a one-button alert; the OK listener does nothing beyond the dialog closing, and
        // the activity stays open behind it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(s);
        // Not cancelable, so Back or an outside touch cannot dismiss it; only OK does.
        builder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        //create the dialog and show it
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Attaches the camera icon handler; it must be called after the icon views are found in
     * onCreate.
     */
    private void setUpUI() {

        //Launch photo upload app
        ivIconCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preferences are read on each tap, so the handler uses the values stored at
                    // that moment.
                    SharedPreferences loginPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
                    String userCode = loginPreferences.getString("userCode", null);
                    String memberKey = loginPreferences.getString("memberKey", null);
                    String memberID = loginPreferences.getString("memberID", null);
                    String employeeID = loginPreferences.getString("employeeID", null);
                    String userName = loginPreferences.getString("userName", null);
                    //Dynamic Variables
                    SharedPreferences dataPreferences = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                    String member_url_web_services = dataPreferences.getString("member_url_web_services", null);
                    String member_url_photo = dataPreferences.getString("member_url_photo", null);
                    // Both the ticket number and the call reference sent to the upload app are the
                    // work order number, not the ticket_number extra.
                    String TicketNumber = lWOID;
                    String CallRef = lWOID;
                    String TicketType = "SO";
                    String instaBugSecretKey = "SO";
                    // Hands the stored key, user code, the two stored URLs and the ticket values
                    // to Utils.startUploadApp, targeting the photo app package named here.
                    new Utils().startUploadApp(RequestDetails.this,
                            "com.zalvovik.cam",
                            memberKey,
                            userCode,
                            member_url_photo,
                            member_url_web_services,
                            TicketType,
                            TicketNumber,
                            CallRef,
                            instaBugSecretKey);
                }
        });

    }
}
