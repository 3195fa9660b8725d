/*
 * Opening screen for picking a request: it fills its container with a service-type fragment when
 * no service type is known, and otherwise with a request-list fragment for that type. A plain
 * launch resets the CALLER and address values and may take the service type from the extras. A
 * text/plain ACTION_SEND from another app instead marks CALLER as EXTERNAL_APP, and setSessions
 * copies the sender's member, user and job values into membership_data and login_data before
 * choosing the fragment. The menu's logout empties both preference files and returns to
 * LoginActivity.
 */
package com.zalvovik.hipertrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvovik.hipertrack.login.LoginActivity;

public class RequestActivity extends AppCompatActivity {

	private CharSequence mTitle;
	ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
        actionBar = getSupportActionBar();
		
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		// Only a shared plain-text intent runs setSessions; a share of any other type closes the
		// activity at once.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				SharedPreferences prefs = getSharedPreferences("login_data",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Records in login_data that the launch came from another app; a plain launch
				// resets this value to empty below.
				editor.putString("CALLER", "EXTERNAL_APP");
				editor.commit();

				setSessions(intent);
			
			} else {
				finish();
			}
		} else {
			SharedPreferences prefs = getSharedPreferences("login_data",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("CALLER", "");
			editor.putString("address", "");
			editor.commit();
			FragmentManager fragmentManager = getSupportFragmentManager();
			SharedPreferences loginData = getSharedPreferences(
					"login_data", Context.MODE_PRIVATE);
			String sServiceTypeCode = loginData.getString("service_type_code", null);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Any extras at all replace the stored code. If service_type_code is absent, null
				// is written, and putString with null removes the key.
				sServiceTypeCode = extras.getString("service_type_code");
				
				SharedPreferences prefslogin = getSharedPreferences("login_data",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editorlogin = prefslogin.edit();
				editorlogin.putString("service_type_code", sServiceTypeCode);
				editorlogin.commit();
			}

			// Only an empty string selects the service-type fragment here. A null code goes to the
			// list fragment with a null service_type_code.
			if ("".equals(sServiceTypeCode)) {
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setTitle("Select a Service Type");					
				}
				
				hwServiceTypeFragment fragment = new hwServiceTypeFragment();
				fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
			} else {
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setTitle("Select a Request");
				}
				
				Bundle args = new Bundle();
				args.putString("service_type_code", sServiceTypeCode);
				args.putString("action", action);

				hwListFragment fragment = new hwListFragment();
				fragment.setArguments(args);
				fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
			}

		}
	}
	
	/**
	 * Copies the sending app's extras into preferences, then reads the service type back from
	 * login_data to choose the fragment. Without extras nothing happens and the container stays
	 * empty.
	 */
	private void setSessions(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String jobcode = "";
			String rowid = "";
			String moduleCode = "";
			String user_code = "";
			String asset_code = "";
			String action = "";
			String filter_value = "";
			String global_address = "";
			
			String memberKey = extras.getString("member_key");			
			user_code = extras.getString("user_code");						
			String member_url_photo = extras.getString("member_url_photo");
			String member_url_web_services = extras.getString("member_url_web_services");
			String servicetype = extras.getString("servicetype");
			jobcode = extras.getString("jobcode");
			String recsource = extras.getString("recsource");
			rowid = extras.getString("wosoid");
			moduleCode = extras.getString("module");
			asset_code = extras.getString("asset_code");
			action = extras.getString("action");
			filter_value = extras.getString("filter_value");
			global_address = extras.getString("address");
			String trip_id = extras.getString("trip_id");
			String request_city = extras.getString("request_city");
			String request_latitude = extras.getString("request_latitude");
			String request_longitude = extras.getString("request_longitude");
			
			// Member key and URLs go to membership_data; the key is also written to login_data
			// below.
			SharedPreferences prefslogin = getSharedPreferences("membership_data",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editorlogin = prefslogin.edit();
			editorlogin.putString("member_url_web_services", member_url_web_services);
			editorlogin.putString("memberKey", memberKey);
			editorlogin.putString("member_url_photo", member_url_photo);
			editorlogin.commit();
			
			SharedPreferences prefs = getSharedPreferences("login_data",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("memberKey", memberKey);
			editor.putString("userCode", user_code);
			editor.putString("service_type_code", servicetype);
			editor.putString("job_code", jobcode);
			editor.putString("rec_source", recsource);
			editor.putString("job_id", rowid);
			editor.putString("module_code", moduleCode);
			editor.putString("asset_code", asset_code);
			editor.putString("action", action);
			editor.putString("filter_value", filter_value);
			editor.putString("global_address", global_address);
			editor.putString("request_city", request_city);
			editor.putString("request_latitude", request_latitude);
			editor.putString("request_longitude", request_longitude);
			// commit writes synchronously, so the read-back below already sees the servicetype
			// stored here.
			editor.commit();
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			SharedPreferences loginData = getSharedPreferences(
					"login_data", Context.MODE_PRIVATE);
			String sServiceTypeCode = loginData.getString("service_type_code", null);

			// Unlike the plain-launch path in onCreate, a null service type here also leads to the
			// service-type fragment.
			if ("".equals(sServiceTypeCode) || sServiceTypeCode == null) {
				hwServiceTypeFragment fragment = new hwServiceTypeFragment();
				fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();				
			} else {
 				Bundle args = new Bundle();
				args.putString("service_type_code", sServiceTypeCode);
				// The list fragment also receives the shared action and filter value.
				args.putString("action", action);
				args.putString("filter_value", filter_value);

				hwListFragment fragment = new hwListFragment();
				fragment.setArguments(args);				
				fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
			}
		}
	}

	/**
	 * Asks before logging out. Yes dismisses the dialog, runs logoutIntent and then shows a short
	 * toast; No only dismisses.
	 */
	public void alertLogout() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Logout");
		alertDialog.setMessage("Are you sure you want to logout?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						logoutIntent();
						Toast.makeText(RequestActivity.this, "Logged out",
								Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = alertDialog.create();
		alert.show();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the given intent for a result with request code 100; onActivityResult here just
	 * forwards to the superclass.
	 */
	public void startcommentactivity(Intent i) {
		startActivityForResult(i, 100);
	}

	private void logoutIntent() {
		SharedPreferences prefs = getSharedPreferences("login_data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.remove("memberKey");
		editor.remove("member_key");
		editor.remove("memberID");
		editor.remove("employeeID");
		editor.remove("userCode");
		editor.remove("user_code");
		editor.remove("userName");
		editor.remove("loginValid");
		editor.remove("CALLER");
		editor.remove("job_code");
		editor.remove("rec_source");
		editor.remove("job_id");
		editor.remove("module_code");
		editor.remove("asset_code");
		editor.remove("action");
		editor.remove("filter_value");

		// On commit, clear() empties the whole file before the removals apply, so every key is
		// gone, including ones not removed by name.
		editor.clear();
		editor.commit();

		
		SharedPreferences prefsmembership = getSharedPreferences("membership_data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editormembership = prefsmembership.edit();
		editormembership.remove("member_url");
		editormembership.remove("member_url_inspections");
		editormembership.remove("member_url_executive");
		editormembership.remove("member_url_web_services");
		editormembership.remove("userName");
		editormembership.remove("membershipValid");
		// Likewise empties all of membership_data, not only the listed keys.
		editormembership.clear();
		editormembership.commit();
		
		
		Intent i = new Intent(this, LoginActivity.class);
		
		// CLEAR_TOP closes any activities above an existing LoginActivity in the task, and
		// finish() drops this screen so back cannot return to it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RequestActivity.this.startActivity(i);
		finish();
		
		
	}

	/**
	 * Maps sections 1 to 6 to title strings, though not in resource order: 4 takes section 5's
	 * title, 5 takes section 6's and 6 takes section 4's. Any other number leaves mTitle
	 * unchanged.
	 */
	public void onSectionAttached(int number) {
		// Picks the title for the attached section
		switch (number) {
		case 1:
			mTitle = getString(R.string.title_section1);
			break;
		case 2:
			mTitle = getString(R.string.title_section2);
			break;
		case 3:
			mTitle = getString(R.string.title_section3);
			break;
		case 4:
			mTitle = getString(R.string.title_section5);
			break;
		case 5:
			mTitle = getString(R.string.title_section6);
			break;
		case 6:
			mTitle = getString(R.string.title_section4);
			break;
		}
	}

	public void restoreActionBar() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			// Inflates the main menu, whose logout item onOptionsItemSelected handles.
			getMenuInflater().inflate(R.menu.main, menu);
			return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.logout:
			alertLogout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Returns a new instance of this fragment for the given section number.
		 */
		public static PlaceholderFragment newInstance(int sectionNumber) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			fragment.setArguments(args);
			return fragment;
		}

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_tasks,
					container, false);

			return rootView;
		}

		/**
		 * The host must be a RequestActivity, and the fragment must be built through newInstance,
		 * since the no-argument constructor leaves the arguments null.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			((RequestActivity) activity).onSectionAttached(getArguments()
					.getInt(ARG_SECTION_NUMBER));
		}
	}

/**
 * Runs setSessions again for a shared text intent only when no fragment occupies the container, so
 * resuming never replaces a fragment that is already shown.
 */
@Override
public void onResume(){

	super.onResume();
	
	Intent intent = getIntent();
	String action = intent.getAction();
	String type = intent.getType();
	if (Intent.ACTION_SEND.equals(action) && type != null) {
		if ("text/plain".equals(type) && getSupportFragmentManager().findFragmentById(R.id.container) == null) {
			setSessions(intent);
		
		
		}
		
	}


}

}
