/*
 * Shows placement posts in a swipe-to-refresh list. onCreateView fills the shared feeds list with
 * two placeholder items, attaches a FeedAdapter tagged "placements" and starts loadPlacements.
 * loadPlacements POSTs the decrypted roll value stored under "rln" and rebuilds the list from the
 * JSON reply. After a successful load, scheduleItemRefresh clears each item's loading flag one
 * second later. Pulling down calls onRefresh, which reloads only when a connection is present and
 * otherwise shows a Snackbar.
 */
package com.renraren.saiesh.geethanjali;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import se.simbio.encryption.Encryption;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacementsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared by reference with the adapter, so any change made after the adapter is attached must
     * be followed by notifyDataSetChanged to reach the screen.
     */
    private List<FeedItem> feeds;
    private FeedAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created on the first load and reused by later refreshes; onDestroy stops it.
     */
    private RequestQueue queue;
    /**
     * Decrypts the roll number kept in preferences under "rln" so it can be sent as the "roll"
     * POST field.
     */
    private Encryption cipher;
    byte[] iv;
    RecyclerView recyclerView;
    SharedPreferences preferences;
    private static final String TAG="m";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.recycler_feeds, container, false);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refresh_feeds);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerview);
        feeds = new ArrayList<>();

        // The cipher has to exist before loadPlacements queues a request, because getParams reads
        // it when Volley builds the request body.
        iv=new byte[16];
        cipher=Encryption.getDefault("<cipher-secret>","<cipher-secret>",iv);

        // The two dummy items are visible until the first reply arrives; the reply handler clears
        // the list whatever the reply's status.
        addPlaceholderFeeds();

        // Must be assigned before loadPlacements, since getParams reads the "rln" entry from these
        // preferences.
        preferences=getActivity().getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FeedAdapter(getContext(), feeds, "placements");
        recyclerView.setAdapter(adapter);
        loadPlacements(0);
        refreshLayout.setOnRefreshListener(this);

        return layout;
    }


    @Override
    public void onRefresh() {
        // A request is started only with a connection; the spinner is stopped at once in both
        // branches rather than when the reply arrives.
        if (isNetworkAvailable()) {
            loadPlacements(0);
            scheduleItemRefresh();
        } else {
            RelativeLayout loadLayout=(RelativeLayout)getView().findViewById(R.id.feeds_layout);
            Snackbar snackbar = Snackbar.make(loadLayout, "Please connect to internet", Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatchers, so queued requests do not run after the
        // fragment is destroyed.
        if (queue != null) queue.stop();
    }

    private void loadPlacements(final int position) {
        // fetch placement posts from the server
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://feeds.example/v3/app/auth/actions/placements.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("PlacementResponse", response);
                try {
                    JSONObject mainObject = new JSONObject(response);
                    // Clearing happens before the status check, so a reply whose status is not
                    // "ok" leaves an empty list with the placeholders gone.
                    feeds.clear();
                    adapter.notifyDataSetChanged();
                    if (mainObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray responseArray = mainObject.getJSONArray("response");
                        for (int i = 0; i < responseArray.length(); i++) {

                            JSONObject jsonObject = responseArray.getJSONObject(i);
                            // Normalises the flag to exactly "true" or "false": "TRUE" becomes
                            // "true", while "1" or "yes" becomes "false".
                            String liked = jsonObject.getString("like").equalsIgnoreCase("true") ? "true" : "false";

                            // A missing key makes getString throw, which jumps to the catch block
                            // with the items added so far still in the list.
                            FeedItem item = new FeedItem(
                                    jsonObject.getString("ID"),
                                    jsonObject.getString("TITLE"),
                                    jsonObject.getString("IMAGE"),
                                    jsonObject.getString("POSTED AT"),
                                    liked,
                                    jsonObject.getString("LIKES COUNT"),
                                    jsonObject.getString("COMMENTS COUNT"),
                                    jsonObject.getString("VIEWS COUNT"),
                                    jsonObject.getString("PROFILE_NAME"),
                                    jsonObject.getString("image"),
                                    jsonObject.getString("PROFILE_TYPE"),
                                    jsonObject.getString("PROFILE_TYPE_IMG"),
                                    "placements");
                            feeds.add(item);

                        }
                        adapter.notifyDataSetChanged();
                        scheduleItemRefresh();
                    }

                } catch (Exception e) {
                    // The exception text is shown in a Toast; getActivity is checked because the
                    // reply can arrive after the fragment has been detached.
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                    if (getActivity() != null) Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() != null) Toast.makeText(getActivity(), "Could not load placements", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // With no stored entry the lookup default is null; the decrypted value is sent as
                // the form field "roll".
                params.put("roll", cipher.decryptOrNull(preferences.getString("rln", null)));
                return params;
            }
        };

        if (queue == null) queue = Volley.newRequestQueue(getActivity());
        queue.add(stringRequest);


    }

    private boolean isNetworkAvailable() {
        boolean isNetwork = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Any exception raised during the check, including one from a null network info, is
            // caught and reported as offline.
            if (connectivityManager != null && info.isConnected()) {
                isNetwork = true;
            }
        } catch (Exception e) {
            isNetwork = false;
        }
        return isNetwork;
    }

    // clears the loading state of every item shortly after the data arrives
    private void scheduleItemRefresh() {

        // When offline nothing is scheduled, so the items keep their current loading state.
        if (isNetworkAvailable()) {
            // Posting through the view runs the loop on the UI thread after 1000 ms, the same
            // thread that runs the Volley listener that fills feeds.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < feeds.size(); i++) {
                        feeds.get(i).setLoading(false);
                    }
                    adapter.notifyDataSetChanged();
                }
            }, 1000);
        }
    }

    private void addPlaceholderFeeds() {
        // Adds two items with fixed text values, so the list shows rows before any data is loaded.
        for (int i = 0; i < 2; i++) {
            FeedItem item = new FeedItem(
                    "ID",
                    "TITLE",
                    "URL",
                    "TIME",
                    "FAV",
                    "100",
                    "100",
                    "100",
                    "USER","URL","TYPE",
                    "URL","TYPE");

            feeds.add(item);
        }
    }


}
