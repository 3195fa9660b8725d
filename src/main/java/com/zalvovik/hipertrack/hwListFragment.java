/*
 * Fetches the requests of one service type in the background and shows their descriptions as a
 * plain list; a tap opens the request form for that row. GetRequestTasks takes its codes from the
 * fragment arguments, and its callback parses the JSON array into rowItems while building a
 * matching list of descriptions for an ArrayAdapter. The click handler depends on rowItems and the
 * adapter rows sharing positions. It reads the current address from the login_data preferences at
 * the moment of the tap.
 */
package com.zalvovik.hipertrack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.zalvovik.hipertrack.tasks.GetRequestTasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the requests of the service type in its arguments (service_type_code, action,
 * filter_value). A tapped request opens SubmitRequestActivity at the address stored in login_data.
 */
public class hwListFragment extends ListFragment {

    /**
     * Kept in the same order as the adapter's descriptions, so one list position indexes both.
     */
    private final List<RequestItemGeneral> rowItems = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no arguments an empty Bundle is used, so each getString below yields null and the
        // task is built with null codes rather than the fragment failing.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        // The callback runs on the main thread once the fetch ends, so the list fills after the
        // view already exists.
        new GetRequestTasks(getActivity(), args.getString("service_type_code"), args.getString("action"),
                args.getString("filter_value"), new GetRequestTasks.FragmentCallback() {
            @Override
            public void onTaskDone(String restResponse) {
                List<String> descriptions = new ArrayList<>();
                // Cleared before refilling so a repeated callback does not append to the old rows.
                rowItems.clear();
                // A malformed element or a missing key ends the loop, and the rows parsed before
                // it stay. Each row and its description are added together, so the two lists still
                // match: if element 2 lacks task_footer_text, elements 0 and 1 are shown.
                try {
                    JSONArray tasks = new JSONArray(restResponse);
                    for (int i = 0; i < tasks.length(); i++) {
                        JSONObject task = tasks.getJSONObject(i);
                        rowItems.add(new RequestItemGeneral(task.getString("task_id"), task.getString("task_code"),
                                task.getString("task_desc"), task.getString("iusr_information_only"),
                                task.getString("task_footer_text")));
                        descriptions.add(task.getString("task_desc"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The response can arrive after the fragment is detached; getActivity() is then
                // null and the list is left as it was.
                if (getActivity() != null) {
                    setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, descriptions));
                }
            }
        }).execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked position maps straight into rowItems.
        RequestItemGeneral task = rowItems.get(position);
        SharedPreferences loginData = getActivity().getSharedPreferences("login_data", Context.MODE_PRIVATE);

        Intent intent = new Intent(getActivity(), SubmitRequestActivity.class);
        intent.putExtra("task_id", task.getTaskID());
        intent.putExtra("task_code", task.getTaskCode());
        intent.putExtra("task_desc", task.getTaskDesc());
        // The address fields are read from login_data as they stand at tap time; a missing key is
        // sent as a null extra.
        intent.putExtra("currentpremise", loginData.getString("global_address", null));
        intent.putExtra("currentcity", loginData.getString("request_city", null));
        intent.putExtra("currentlat", loginData.getString("request_latitude", null));
        intent.putExtra("currentlng", loginData.getString("request_longitude", null));
        startActivity(intent);
    }
}
