/*
 * Gathers static network and screenshot helpers, one background request and the endpoint
 * constants. isOnline and convertStreamToString serve callers that talk to the server. Both
 * screenshot methods copy the window's drawing cache to a JPEG and ask the media scanner to index
 * the file. getMemberShipDataSync posts a member key and request as JSON to the MEMBER_DATA path
 * under a caller-supplied base URL, shows a progress dialog while it runs, and leaves the response
 * body in the static authResult. Because that task is a non-static inner class, it must be created
 * through an instance, e.g. getInstance().new getMemberShipDataSync(context).
 */
package com.zalvovik.hipertrack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestClient {

    /**
     * Created eagerly when the class loads; the private constructor stops any other instance being
     * made.
     */
    private static RestClient instance = new RestClient();

    private RestClient() { }

    Context mContext;

    /**
     * Returns false when there is no active network, and true when the active network is connected
     * or still connecting, so a network that is still connecting already counts as online.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() == null) {
            //no connection available
            return false;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo.isConnectedOrConnecting();
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n"
     * and an empty stream gives "". Bytes are decoded with the platform default charset. On a read
     * error the text read so far is returned, and the stream is closed in every case.
     */
    public static String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /*
     *	Function :	takeScreenShot_a
     *	Parameters :	Activity, String - file name without extension
     *	Description :	saves a JPEG screenshot of the activity to the assets media folder
     */
    public static Bitmap takeScreenShot_a(Activity activity, String fileName) {
        // The folder is created under external storage root if absent; the result of mkdirs is not
        // checked, so a failure shows up later as an IOException when the file is written.
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root, "/appname/media/ZalvoVik Assets/");
        if (!myDir.isDirectory()) {
            myDir.mkdirs();
        }
        File file = new File(myDir, fileName + ".jpg");
        String filePath = file.getAbsolutePath();

        // The decor view is the window's top-level view, so the capture covers the whole activity
        // window.
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap cache = view.getDrawingCache();
        // The cache is copied before caching is turned off on the next line, so the returned
        // bitmap stays valid after the cache is released; a null cache yields a null bitmap.
        Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
        view.setDrawingCacheEnabled(false);

        // With no bitmap nothing is written, but the scan below still runs and null is returned.
        if (bitmap != null) {
            try {
                file.createNewFile();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // JPEG quality 90 on the 0–100 scale; try-with-resources closes the stream
                    // even if compress fails.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                }
                // The toast appears only when writing succeeds; IO errors are logged only.
                Toast.makeText(activity, "Screenshot Taken Successfully", Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Asks the media scanner to index the file so gallery apps can see it; the completion
        // listener does nothing.
        MediaScannerConnection.scanFile(activity, new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        return bitmap;
    }

    /*
     *	Function :	takeScreenShot
     *	Parameters :	Activity, String - full path of the output file
     *	Description :	saves a JPEG screenshot of the activity to the given path
     */
    public static Bitmap takeScreenShot(Activity activity, String filePath) {
        // This folder is separate from filePath: the image is written wherever filePath points,
        // and createNewFile needs that path's parent folder to exist already.
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root, "/appname/media/app images/");
        if (!myDir.isDirectory()) {
            myDir.mkdirs();
        }

        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap cache = view.getDrawingCache();
        // Same capture-and-copy step as takeScreenShot_a, for the same reason.
        Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
        view.setDrawingCacheEnabled(false);

        File file = new File(filePath);
        if (bitmap != null) {
            try {
                file.createNewFile();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                }
                Toast.makeText(activity, "Screenshot Taken Successfully", Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Scanned even when no bitmap was written, in which case null is returned.
        MediaScannerConnection.scanFile(activity, new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
        return bitmap;
    }

    /*_______________________________
	 * REST Calls to Server
	 * ______________________________*
	 */

    public static String authResult;

    /**
     * Runs the member data request off the main thread, with a progress dialog shown from start to
     * finish.
     */
    public class getMemberShipDataSync extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

        Context mContext;

        /**
         * The context is used only to show the progress dialog, so it must be one that can host a
         * dialog, such as an activity.
         */
        public getMemberShipDataSync(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate dialog; it is dismissed only in onPostExecute.
            progressDialog = ProgressDialog.show(mContext, "","Fetching Membership Data...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            authResult = "";

            // Params must come in the order key, request, base URL; fewer than three throws
            // ArrayIndexOutOfBoundsException.
            String member_key = params[0];
            String member_request = params[1];
            String member_url_web_services = params[2];

            ArrayList<NameValuePair> nvp = new ArrayList<>();
            nvp.add(new BasicNameValuePair("member_key", member_key));
            nvp.add(new BasicNameValuePair("member_request", member_request));

            // The path has no leading slash, so the base URL must end with "/" to give base +
            // "hwServices/CISService.svc/MemberData".
            String URL = member_url_web_services + MEMBER_DATA;
            HttpClient httpClient = new DefaultHttpClient();

            // A 15000 ms limit on opening the connection; no read timeout is set here.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

            JSONObject jsonObject = new JSONObject();
            try {

                HttpPost httpPost = new HttpPost(URL);

				//Build JSON object
				for (NameValuePair nv : nvp) {
					// Produces a body like {"member_key":"...","member_request":"..."} from the
					// two pairs.
					jsonObject.put(nv.getName(), nv.getValue());
				}
				StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
				httpPost.setEntity(se);

				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");

				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					InputStream instream = entity.getContent();
					// The whole body is read into authResult; a response with no entity falls
					// through and returns "".
					authResult = convertStreamToString(instream);

					Log.i("Read from server", authResult);
					return authResult;
				}
			} catch (JSONException e) {
				// Any failure falls through to the return below, which yields whatever authResult
				// holds, "" unless a body was already read.
				Log.e("ZalvoVik", "JSON parse error: " + e.toString());
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				Log.e("ZalvoVik", "HttpPost error: " + e.toString());
			} finally {
				// Each task makes its own client, and this shuts it down after every request,
				// whether it succeeded or not.
				httpClient.getConnectionManager().shutdown();
			}
			return authResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The result is not passed on from here; it stays available in authResult.
			progressDialog.dismiss();
		}
	}

	/*
	 *	Function :	getInstance
	 *	Parameters :	null
	 *	Description :	returns an instance of the REST API
	 */
	public static RestClient getInstance() {
		return instance;
	}

	// Service Client
	// //////////////////////////////////////////////////////////////////////////////////

	public static final String PREFS_NAME = "zalvovik_prefs";

	/**
	 * Endpoint paths are relative and are joined to a base URL, as MEMBER_DATA is in the task
	 * above.
	 */
	public static final String GET_USER_PROFILE = "hwServices/CISService.svc/UserDefaultValues";

	public static final String UPDATE_WORK_ORDER_DETAIL_A = "hwServices/CISService.svc/UpdateWorkOrderDetail_a";
	public static final String MEMBER_DATA_A = "hwServices/CISService.svc/MemberDataA";

	/**
	 * Distinct request codes (1, 2, 3, 4 across this block) let a result handler tell camera and
	 * gallery results apart.
	 */
	public static final int UPLOAD_FROM_GALLERY = 2;
	public static final int UPLOAD_FROM_CAMERA = 3;
	public static final String TAG = "ZalvoVik";
	public static final String POST_PARTS = "hwServices/CISService.svc/AddPartsToWorkOrder";
	public static final String GET_PARTS = "hwServices/CISService.svc/GetParts";
	public static final String VERIFY_WORK_ACCESS = "hwServices/CISService.svc/VerifyAsset";

	public static final String GET_ASSIGNED_PARTS = "hwServices/CISService.svc/GetAssignedParts";
	public static final String GET_ASSETS = "hwServices/CISService.svc/GetAssets";
	public static final String GET_ASSET_CLASS = "hwServices/CISService.svc/GetAssetClass";
	public static final String GET_NAMEPLATEDATA = "hwServices/CISService.svc/GetNamePlateData";
	public static final String SEARCH_WORK_HISTORY = "hwServices/CISService.svc/SearchWorkHistory";
	public static final String GET_WORK_ORDER_DETAIL = "hwServices/CISService.svc/GetWorkOrderDetail";
	public static final String GET_LOCATE_DETAIL = "hwServices/CISService.svc/GetLocateDetail";
	public static final String SAVE_NAMEPLATEDATA = "hwServices/CISService.svc/SaveNamePlateData";
	public static final String GET_SERVICE_TYPE_TASKS = "hwServices/CISService.svc/GetTaskByServiceType";
	public static final String CHECK_WORK_ORDER_ACCESS = "hwServices/CISService.svc/CheckWorkOrderAccess";
	public static final String UPDATE_LOCATES = "hwServices/CISService.svc/UpdateLocates";
	public static final String UPDATE_WORK_ORDER_DETAIL = "hwServices/CISService.svc/UpdateWorkOrderDetail";
	public static final String GET_IMAGES = "hwServices/CISService.svc/GetImages";
	public static final String SAVE_IMG_FILENAME = "hwServices/CISService.svc/SaveImageFilename";
	public static final String MAP_DATA = "hwServices/CISService.svc/MapData";
	public static final String LOGIN_URL = "hwServices/CISService.svc/LoginDetail";
	public static final String GET_FEATURE_LAYERS = "hwServices/CISService.svc/GetGISLayers";
	public static final String GET_GIS_SETUP = "hwServices/CISService.svc/GetGISSetup";
	public static final String CREATE_SERVICE_REQUEST = "hwServices/CISService.svc/ServiceRequest";
	public static final String MEMBER_DATA = "hwServices/CISService.svc/MemberData";
	public static final String MEMBER_DATA_CSR = "hwServices/CISService.svc/updateCSRMemberData";
	public static final String GET_USER_FEATURE_ACCESS = "hwServices/CISService.svc/GetUserFeatureAccess";
	public static final String CHECK_LOCATE_ADDITIONAL_SERVICES = "hwServices/CISService.svc/CheckLocateAdditionalServices";
	public static final String UPDATE_DEVICE_ID = "hwServices/CISService.svc/UpdateZalvoVikCitizenDeviceID";
	public static final String SAVE_STATUS = "hwServices/CISService.svc/SaveStatusLog";
	public static final String MANUALLY_CLOSE_TICKET = "hwServices/CISService.svc/ManuallyCloseTicket";
	/**
	 * Unlike the relative paths, this constant and MEMBERSHIP_URL and IMAGE_INFO_URL hold complete
	 * URLs.
	 */
	public static final String DOES_TOWNSHIP_EXIST = "http://services.example/HWServices/CISService.svc/DoesTownslistExist";
	/**
	 * Same path as GET_SERVICE_TYPE_TASKS.
	 */
	public static final String HOST_GET_REQUEST_TASKS = "hwServices/CISService.svc/GetTaskByServiceType";
	public static final String HOST_GET_SERVICE_TYPES = "hwServices/CISService.svc/GetServiceTypes";
	public static final String HOST_GET_REQUEST_TASKS_CRM = "hwServices/CISService.svc/GetTaskByServiceTypeCRM";
	public static final String SAVE_SORT_ORDER_LIST = "hwServices/CISService.svc/SaveSortOrderList";
	public static final String REGISTRATION_URL = "hwServices/CISService.svc/RegistrationDetail";
	public static final String MEMBERSHIP_URL = "https://services.example/hwServices/CISService.svc/MobileRegistration";
	public static final String REGISTER_PROPERTYOWNER = "hwServices/CISService.svc/RegisterPropertyOwner";

	public static final String UPLOAD_URL_TEST = "http://10.0.2.2:2793/FileStreamUpload.aspx";
	public static final String UPLOAD_URL = "hwServices/WSUploadForm.aspx";

	public static final String GPSURL = "hwServices/CISService.svc/GPSTracker";

	public static final String OUTPUT_DIR = "hipermage";

	public static final String OUTPUT_FILE = "hipermage";

	/**
	 * Evaluates to "hipermage_processed.jpg".
	 */
	public static final String OUTPUT_FILE_PROCESSED = OUTPUT_FILE
			+ "_processed.jpg";

	public static final int IMAGE_WIDTH = 612, IMAGE_HEIGHT = 612;

	public static final int IMAGE_BORDER = 24;
	public static final String IMAGE_INFO_URL = "http://imagetest.example/hwServices/CISService.svc/FileUploadInfoAndroid";

	/**
	 * Lower than the quality 90 the screenshot helpers pass to compress.
	 */
	public static final int IMAGE_JPEG_COMPRESSION_QUALITY = 75;

	public static final int IMAGE_CORNER_RADIUS = 35;

	public static final int SELECT_FROM_GALLERY = 4;

	public static final int CAMERA_PIC_REQUEST = 1;

}
