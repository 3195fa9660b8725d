/*
 * Binds a list of ServiceTypeItemGeneral rows to list_group views and provides dialog flows that
 * call a web service. getView turns each row into either a placeholder message, when the row's ID
 * is empty, or a tappable card. Tapping the card saves the service code to the "login_data"
 * preferences and asks the StartActivityForResultInterface given to setCallback to open
 * RequestActivity. The other members chain AsyncTask work and AlertDialog pickers: a work-order
 * access check posts JSON and then asks for confirmation, and the status pickers load lists
 * through GetMemberData, with each picker's click opening the next one. The dialog, return_code
 * and picker list fields are shared across these steps.
 */
package com.zalvovik.hipertrack;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalvovik.hipertrack.tasks.GetMemberData;
import com.zalvovik.hipertrack.tasks.GetMemberData.FragmentCallback;
import com.zalvovik.hipertrack.tasks.StartActivityForResultInterface;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTypeAdapter extends BaseAdapter {

	public static String newline = System.getProperty("line.separator");
	/**
	 * Callback given to the constructor; TaskCheckWorkOrderAccess passes it on to alertConfirmed.
	 */
	FragmentCallback myCallback;
	/**
	 * Codes behind each picker's rows, rebuilt each time that picker's data arrives; item clicks
	 * index into them by row position.
	 */
	ArrayList<String> stringStatusGroupArrayList;
	ArrayList<String> stringAdditionalServiceAreaArrayList;
	ArrayList<String> stringMarkerStatusArrayList;
	/**
	 * Activity used for inflation, preferences, dialogs and, in alertResults, the support fragment
	 * manager, which is why it must be a FragmentActivity.
	 */
	private FragmentActivity context;
	List<ServiceTypeItemGeneral> rowItem;
	/**
	 * The picker currently on screen. Each picker sets this to null while it builds, then stores
	 * its new dialog, so a row click cancels whichever picker is showing before the next one
	 * opens.
	 */
	private Dialog dialog;
	/**
	 * Set by the additional-services picker to the code of the chosen row.
	 */
	private String global_service_area_id = "";
	/**
	 * Status-group code. The group loop writes each code here, and a group click then overwrites
	 * it with the chosen group's code, which is sent with the status request.
	 */
	private String return_code;
	/**
	 * Receives the RequestActivity launch; stays null until setCallback is called.
	 */
	private StartActivityForResultInterface myInterface;

	/**
	 * Must be called before any service row is clicked, since the row's click handler calls
	 * myInterface without a null check.
	 */
	public void setCallback(StartActivityForResultInterface listener) {
		myInterface = listener;
	}

	/**
	 * Keeps the list by reference, so later changes to it appear once the adapter is told to
	 * refresh.
	 */
	public ServiceTypeAdapter(FragmentActivity context,
			List<ServiceTypeItemGeneral> rowItem, FragmentCallback myCallback) {
		this.context = context;
		this.rowItem = rowItem;
		this.myCallback = myCallback;

	}

	/**
	 * Swaps only the backing list; the caller must still call notifyDataSetChanged for the
	 * ListView to redraw.
	 */
	public void setRowItems(List<ServiceTypeItemGeneral> rowItem) {
		this.rowItem = rowItem;
	}

	@Override
	public int getCount() {
		return rowItem.size();
	}

	@Override
	public Object getItem(int position) {
		return rowItem.get(position);
	}

	/**
	 * The ID is just the position, which is why hasStableIds reports false.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Binds one row. A recycled view keeps whatever visibility and listener the previous row set,
     * so both branches explicitly set every view they rely on. An ID of "" marks the placeholder
     * row: a list holding one such item shows only "No services available at this time.".
     */
    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final String lServiceTypeID;
		final String lServiceTypeCode;

		final String lServiceTypeName;
		final String lServiceTypeDesc;

		// Inflates only when the ListView has no view to recycle; with null as the parent, the
		// layout root's layout parameters are not applied.
		if (convertView == null) {
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.list_group, null);
		}

		ServiceTypeItemGeneral row_pos = rowItem.get(position);

        final TextView title = convertView.findViewById(R.id.title);
		final TextView txt1 = convertView.findViewById(R.id.txt1);
		final TextView txt2 = convertView.findViewById(R.id.txt2);
		final TextView txt3 = convertView.findViewById(R.id.txt3);
		final TextView txt4 = convertView.findViewById(R.id.txt4);
		TextView txt7 = convertView.findViewById(R.id.txt7);
		TextView txt8 = convertView.findViewById(R.id.txt8);
		TextView txt6 = convertView.findViewById(R.id.txt6);
		TextView txt9 = convertView.findViewById(R.id.txt9);
		final LinearLayout llPriority = convertView.findViewById(R.id.llPriority);
		RelativeLayout rlContentContainer = convertView.findViewById(R.id.rlContentContainer);
		final ImageView iconCamera = convertView.findViewById(R.id.iconCamera);
		final ImageView iconBarcode = convertView.findViewById(R.id.iconBarcode);
		final ImageView iconDetails = convertView.findViewById(R.id.iconDetails);
		final ImageView iconHold = convertView.findViewById(R.id.iconHold);
        FrameLayout flMain = convertView.findViewById(R.id.flMain);
		final LinearLayout llActions = convertView.findViewById(R.id.llActions);
		LinearLayout llStatusBar = convertView.findViewById(R.id.llStatusBar);
		TextView txtStatusCode = convertView.findViewById(R.id.txtstatuscode);
		TextView txtStatus = convertView.findViewById(R.id.txtstatus);

		lServiceTypeID = row_pos.getServiceTypeID();
		lServiceTypeCode = row_pos.getServiceTypeCode();
		lServiceTypeName = row_pos.getServiceTypeName();
		lServiceTypeDesc = row_pos.getServiceTypeDesc();

        flMain.setVisibility(View.VISIBLE);

		// "".equals keeps a null ID from throwing; such a row falls into the normal branch.
		if ("".equals(lServiceTypeID)) {
			llActions.setVisibility(View.GONE);
			llStatusBar.setVisibility(View.VISIBLE);
			iconCamera.setVisibility(View.GONE);
			iconDetails.setVisibility(View.GONE);
			iconBarcode.setVisibility(View.GONE);
			txtStatus.setVisibility(View.GONE);
			txtStatusCode.setVisibility(View.VISIBLE);
			txtStatusCode.setText("No services available at this time.");
			title.setText("");
			txt1.setVisibility(View.GONE);
			// Clears any click handler a recycled service row left behind, so the placeholder
			// opens nothing.
			flMain.setOnClickListener(null);
			return convertView;
		} else {
			llPriority.setBackgroundResource(R.color.colorPrimaryDark);
			iconHold.setVisibility(View.GONE);
			llActions.setVisibility(View.GONE);
			llStatusBar.setVisibility(View.GONE);
			iconCamera.setVisibility(View.GONE);
			txtStatus.setVisibility(View.GONE);
			iconBarcode.setVisibility(View.GONE);
			iconDetails.setVisibility(View.GONE);
            // Loads the font from assets each time a service row is bound.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/CenturyGothic.ttf");
			title.setTypeface(font, Typeface.BOLD);
			title.setText(lServiceTypeName);
			flMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// commit writes synchronously, so the service code is saved in "login_data"
					// before RequestActivity is launched.
					SharedPreferences settings = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("service_type_code", lServiceTypeCode);
					editor.commit();
					Intent myNewIntent = new Intent(context, RequestActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("service_type_id", lServiceTypeID);
					bundle.putString("service_type_code", lServiceTypeCode);
					bundle.putString("service_type_desc", lServiceTypeName);
					myNewIntent.putExtras(bundle);
					// Request code 1 identifies this launch in the result handling of whatever
					// implements the interface.
					myInterface.myStartActivityForResult(myNewIntent, 1);
				}
			});
			txt1.setTypeface(font, Typeface.NORMAL);
			// Hides the description for null, empty or the literal text "null". The null-safe
			// "".equals check runs first, so a null description reaches the == null test without
			// throwing.
			if ("".equals(lServiceTypeDesc) || lServiceTypeDesc == null || "null".equals(lServiceTypeDesc)) {
				txt1.setVisibility(View.GONE);
			} else {
				txt1.setText(lServiceTypeDesc);
				txt1.setVisibility(View.VISIBLE);
			}
			// Hides the remaining text lines, which this adapter never fills, so a recycled view
			// shows none of them.
			txt2.setVisibility(View.GONE);
			txt3.setVisibility(View.GONE);
			txt4.setVisibility(View.GONE);
			txtStatusCode.setVisibility(View.GONE);
			txt6.setVisibility(View.GONE);
			txt7.setVisibility(View.GONE);
			txt8.setVisibility(View.GONE);
			txt9.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Shows a non-cancelable alert with a single Cancel button, using the given context instead of
	 * the adapter's activity.
	 */
	public void alertNotification(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows the non-cancelable In-Route confirmation; each of its two buttons just closes the
	 * dialog.
	 */
	public void alertConfirmed(final String title, final String message, String wo_id, FragmentCallback myCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
        builder.setMessage(message).setCancelable(false)
				.setPositiveButton("Confirm Status", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Pressing Okay closes the alert and replaces the content of R.id.container with a new
	 * hwListFragment.
	 */
	public void alertResults(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        FragmentManager manager = context.getSupportFragmentManager();
                        hwListFragment frag = new hwListFragment();
                        manager.beginTransaction().replace(R.id.container, frag).commit();
                    }
                });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Inner (non-static) task, so onPostExecute can call the adapter's alertConfirmed and use its
	 * myCallback. Inside the task, its own context field hides the adapter's context.
	 */
	public class TaskCheckWorkOrderAccess extends AsyncTask<String, Void, String> {
		Context context;
		ProgressDialog progressDialog;
		private String member_key;
		private String module;
		private String module_code;
		private String wo_id;
		private String crew_id;

		public TaskCheckWorkOrderAccess(Context context, String module, String wo_id) {
			this.context = context;
			this.wo_id = wo_id;
			this.module = module;
		}

		@Override
		protected void onPreExecute() {
			// The indeterminate progress dialog stays up until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(context, "", "Checking Access", true);
		}

		@Override
		protected String doInBackground(String... args) {

			member_key = "";
			String employee_id = "";

            // Reads the member key and employee ID from "login_data" and the service base URL from
            // "membership_data"; a missing entry comes back as null.
            final SharedPreferences settings_credentials = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
			member_key = settings_credentials.getString("memberKey", null);
			employee_id = settings_credentials.getString("employeeID", null);

			String response = "";
			String url = "";

            final SharedPreferences settings_data = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
			url = settings_data.getString("member_url_web_services", null);

			ArrayList<NameValuePair> myNameValuePairs = new ArrayList<NameValuePair>();

			myNameValuePairs.add(new BasicNameValuePair("member_key", member_key));
			myNameValuePairs.add(new BasicNameValuePair("module", this.module));
			myNameValuePairs.add(new BasicNameValuePair("wo_id", this.wo_id));
			myNameValuePairs.add(new BasicNameValuePair("employee_id", employee_id));

			HttpClient httpclient = new DefaultHttpClient();

			// Connection timeout of 15000 ms, i.e. 15 seconds.
			HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
			HttpResponse httpResponse;
			JSONObject jo = new JSONObject();

			try {
				HttpPost httppost = new HttpPost(url + "hwServices/CISService.svc/CheckWorkOrderAccess");
				// Copies the pairs into one flat JSON object with the keys member_key, module,
				// wo_id and employee_id, which becomes the request body.
				for (NameValuePair nvp : myNameValuePairs) {
					jo.put(nvp.getName(), nvp.getValue());
				}
				httppost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
				httppost.setHeader("Accept", "application/json");
				httppost.setHeader("Content-type", "application/json");
				httpResponse = httpclient.execute(httppost);
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					InputStream is = httpEntity.getContent();
					response = RestClient.convertStreamToString(is);
				}
			} catch (JSONException ex) {
			} catch (IOException ex) {
			} finally {
				// Shuts the connection manager down on every path, including after an exception.
				httpclient.getConnectionManager().shutdown();
			}
			// Returns "" when the call throws or the response has no entity, and onPostExecute
			// then shows the denial toast.
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			JSONObject jObjectDPS;
			JSONArray checkAccessInfo;
			String temp_return_message = "";
			try {
				// Wraps the raw reply under a key so that a top-level JSON array can be read as a
				// field; org.json accepts the single quotes. Only the first element's
				// return_message is used.
				jObjectDPS = new JSONObject("{'CheckAccessResults':" + result + "}");
				checkAccessInfo = jObjectDPS.getJSONArray("CheckAccessResults");
				JSONObject jCheckAccessItem = checkAccessInfo.getJSONObject(0);

				temp_return_message = jCheckAccessItem.getString("return_message");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// toUpperCase makes the check case-insensitive. A parse failure leaves the message
			// empty and shows the toast. Example: [{"return_message":"Denied"}] shows the toast,
			// while [{"return_message":"success"}] opens the In-Route confirmation.
			if (!temp_return_message.toUpperCase().equals("SUCCESS")) {
				Toast toast = Toast.makeText(context, "You must close another work order or place a work order on hold before getting access to this work order.", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				alertConfirmed("Status", "Confirm you are In-Route?", wo_id, myCallback);
			}
		}
	}

	/**
	 * Loads additional services for a service region and shows them as a picker. Choosing one
	 * stores its code in global_service_area_id, closes the picker and moves on to getStatusGroup
	 * for the same work order.
	 */
	private void getAdditionalServices(final String service_region_id, final String wo_id) {
		GetMemberData taskFillAdditionalServices = new GetMemberData(context, "locate_additional_services", service_region_id, new FragmentCallback() {
            public void onTaskDone(String results) {
				try {
					/***** Get Member Data *****/
					JSONArray jMemberData;
					JSONObject jObjectDPS;
					// Same wrapping as in the access check: the reply array becomes the
					// AdditionalServicesData field.
					results = "{'AdditionalServicesData':" + results + "}";
					jObjectDPS = new JSONObject(results);
					jMemberData = jObjectDPS.getJSONArray("AdditionalServicesData");
					String[] ListMenuItems = new String[jMemberData.length()];
					// Codes run parallel to the displayed names, so row i's code is
					// ListServiceIds[i].
					final String[] ListServiceIds = new String[jMemberData.length()];
					ListView listView = new ListView(context);
					stringAdditionalServiceAreaArrayList = new ArrayList<String>();
					dialog = null;
					for (int i = 0; i < jMemberData.length(); i++) {
						String return_service_id = jMemberData.getJSONObject(i).getString("return_code");
						String return_service_name = jMemberData.getJSONObject(i).getString("return_description");
						stringAdditionalServiceAreaArrayList.add(return_service_name);
						ListMenuItems[i] = return_service_name;
						ListServiceIds[i] = return_service_id;
						// Each pass of the loop installs the same handler, so the one left after
						// the loop serves every row.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
								global_service_area_id = ListServiceIds[i];
								if (dialog != null)
									dialog.cancel();
								getStatusGroup(wo_id);
							}
						});
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Select a Status");
					listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, ListMenuItems));
					builder.setView(listView);
					// Stored in the shared field before it is shown, so the item click can cancel
					// it.
					dialog = builder.create();
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		taskFillAdditionalServices.execute();
	}

	/**
	 * Two pickers in sequence: first the status groups, then the statuses for the chosen group.
	 * Each list is loaded through GetMemberData and shown only when its task reports back.
	 */
	private void getStatusGroup(final String wo_id) {
		GetMemberData taskFillMemberData = new GetMemberData(context, "status_group", "", new FragmentCallback() {
            public void onTaskDone(String results) {
				try {
					/***** Get Member Data *****/
					JSONArray jMemberData;
					JSONObject jObjectDPS;
					results = "{'MemberData':" + results + "}";
					jObjectDPS = new JSONObject(results);
					jMemberData = jObjectDPS.getJSONArray("MemberData");
					String[] ListMenuItems = new String[jMemberData.length()];
					ListView listView = new ListView(context);
					stringStatusGroupArrayList = new ArrayList<String>();
					// The list of codes starts with an empty entry before the returned codes are
					// appended, so row i's code is at i + 1.
					stringStatusGroupArrayList.add("");
					dialog = null;
					for (int i = 0; i < jMemberData.length(); i++) {
						// Because return_code is the shared field, after the loop it holds the
						// last group's code until a row click overwrites it.
						return_code = jMemberData.getJSONObject(i).getString("return_code");
						String return_description = jMemberData.getJSONObject(i).getString("return_description");
						stringStatusGroupArrayList.add(return_code);
						ListMenuItems[i] = return_description;
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
								if (dialog != null)
									dialog.cancel();
								String[] values = stringStatusGroupArrayList.toArray(new String[stringStatusGroupArrayList.size()]);
								// Example: with groups A and B the list is ["", A, B], so tapping
								// row 1 reads index 2 and picks B.
								return_code = values[i + 1];
								// Requests the statuses for the chosen group code; its callback
								// builds the second picker.
								GetMemberData taskFillMemberData = new GetMemberData(context, "status", return_code, new FragmentCallback() {
                                    public void onTaskDone(String results) {
										try {
											/***** Get Member Data *****/
											JSONArray jMemberData;
											JSONObject jObjectDPS;
											results = "{'MemberData':" + results + "}";
											jObjectDPS = new JSONObject(results);
											jMemberData = jObjectDPS.getJSONArray("MemberData");
											String[] ListMenuItems = new String[jMemberData.length()];
											ListView listView = new ListView(context);
											stringMarkerStatusArrayList = new ArrayList<String>();
											// Reset so that the new picker's click handler never
											// cancels the group picker, which is already closed.
											dialog = null;
											for (int i = 0; i < jMemberData.length(); i++) {
												// This local return_code hides the shared field, so
												// loading statuses leaves the chosen group code
												// unchanged.
												String return_code = jMemberData.getJSONObject(i).getString("return_code");
												String return_description = jMemberData.getJSONObject(i).getString("return_description");
												stringMarkerStatusArrayList.add(return_code);
												ListMenuItems[i] = return_description;
												listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
													@Override
													public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
														String[] values = stringMarkerStatusArrayList.toArray(new String[stringMarkerStatusArrayList.size()]);
														String Status = values[i];
														if (dialog != null)
															dialog.cancel();
													}
												});
											}
											AlertDialog.Builder markerBuilder = new AlertDialog.Builder(context);
											markerBuilder.setTitle("Select a Status");
											listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, ListMenuItems));
											markerBuilder.setView(listView);
											dialog = markerBuilder.create();
											dialog.show();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								taskFillMemberData.execute();
							}
						});
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Select a Status Group");
					listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, ListMenuItems));
					builder.setView(listView);
					dialog = builder.create();
					dialog.show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		taskFillMemberData.execute();
	}

	/**
	 * Row IDs are positions, so they change whenever the list does.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}
}
