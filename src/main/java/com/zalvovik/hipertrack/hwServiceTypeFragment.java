/*
 * Fetches the member's service types in the background and shows them through a
 * ServiceTypeAdapter. The GetServiceTypes callback parses the JSON array into
 * ServiceTypeItemGeneral rows; a parse error keeps the rows read so far, and an empty result gets
 * a single placeholder row. The fragment registers itself as the adapter's callback, so activities
 * started from a row go through this fragment.
 */
package com.zalvovik.hipertrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.ListFragment;

import com.zalvovik.hipertrack.tasks.GetServiceTypes;
import com.zalvovik.hipertrack.tasks.StartActivityForResultInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the member's service types through ServiceTypeAdapter. A tapped row starts RequestActivity
 * for that type through this fragment; with no service types the adapter's placeholder row shows.
 */
public class hwServiceTypeFragment extends ListFragment implements StartActivityForResultInterface {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new GetServiceTypes(getActivity(), new GetServiceTypes.FragmentCallback() {
            @Override
            public void onTaskDone(String restResponse) {
                // A fresh list for each response, so a second response replaces the rows instead
                // of extending them.
                List<ServiceTypeItemGeneral> rowItems = new ArrayList<>();
                try {
                    JSONArray serviceTypes = new JSONArray(restResponse);
                    for (int i = 0; i < serviceTypes.length(); i++) {
                        JSONObject serviceType = serviceTypes.getJSONObject(i);
                        rowItems.add(new ServiceTypeItemGeneral(serviceType.getString("service_type_id"),
                                serviceType.getString("service_type_code"),
                                serviceType.getString("service_type_name"),
                                serviceType.getString("service_type_desc")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An item whose id is "" is the adapter's "No services available" row.
                if (rowItems.isEmpty()) {
                    // Also reached when parsing fails on the first element, so an unreadable
                    // response shows the same placeholder as an empty array.
                    rowItems.add(new ServiceTypeItemGeneral("", "", ""));
                }
                ServiceTypeAdapter adapter = new ServiceTypeAdapter(getActivity(), rowItems, null);
                // Gives the adapter this fragment as its StartActivityForResultInterface, so row
                // taps are routed to myStartActivityForResult below.
                adapter.setCallback(hwServiceTypeFragment.this);
                setListAdapter(adapter);
            }
        }).execute();
    }

    @Override
    public void myStartActivityForResult(Intent intent, int requestCode) {
        // Started through the fragment, so the result is delivered back along the fragment's
        // onActivityResult path.
        startActivityForResult(intent, requestCode);
    }
}
