/*
 * Shows update posts in a swipe-to-refresh list. onCreateView reads preferences, builds the cipher
 * and adds two placeholders to the shared feeds list before attaching a FeedAdapter tagged
 * "updates". It then calls loadUpdates, which POSTs the decrypted roll value and replaces the list
 * only when the reply status is "ok". Load failures are shown as a Snackbar on feeds_layout. After
 * each parsed reply, scheduleItemRefresh clears every item's loading flag one second later.
 * onRefresh repeats the load when a connection is available.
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

public class UpdatesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Handed to the adapter by reference; the response handler changes it in place and then calls
     * notifyDataSetChanged.
     */
    private List<FeedItem> feeds;
    private FeedAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created on the first load and reused by later refreshes; onDestroy stops it.
     */
    private RequestQueue queue;
    RecyclerView recyclerView;

    private byte[] iv;
    /**
     * Decrypts the "rln" preference value that getParams sends as "roll".
     */
    private Encryption cipher;

    /**
     * Anchor view for the failure Snackbars shown from the Volley callbacks.
     */
    private RelativeLayout feedsLayout;
    private static final String TAG = "n";
    SharedPreferences preferences;
    private static String[] COUNT_SUFFIXES = new String[]{"", "k", "m", "b", "t"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read first so getParams can reach it once loadUpdates queues a request.
        preferences=getActivity().getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);
        View layout = inflater.inflate(R.layout.recycler_feeds, container, false);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refresh_feeds);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerview);
        feedsLayout = (RelativeLayout) layout.findViewById(R.id.feeds_layout);
        iv=new byte[16];
        cipher=Encryption.getDefault("<cipher-secret>","<cipher-secret>",iv);

        feeds = new ArrayList<>();

        // These two dummy rows stay on screen until a reply with status "ok" clears the list.
        addPlaceholderFeeds();
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        LayoutInflater.from(getActivity()).inflate(R.layout.post_people_liked, null);
        adapter = new FeedAdapter(getContext(), feeds, "updates");
        recyclerView.setAdapter(adapter);
        loadUpdates();
        refreshLayout.setOnRefreshListener(this);
        return layout;
    }

    private void loadUpdates() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://feeds.example/v3/app/auth/actions/updates.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject mainObject = new JSONObject(response);
                    System.out.println("updates_response:" + response);
                    // Unlike the placements screen, the list is cleared only inside this branch,
                    // so a reply with another status keeps the current items.
                    if (mainObject.getString("status").equalsIgnoreCase("ok")) {
                        JSONArray responseArray = mainObject.getJSONArray("response");
                        feeds.clear();
                        for (int i = 0; i < responseArray.length(); i++) {
                            JSONObject jsonObject = responseArray.getJSONObject(i);
                            String likes = jsonObject.getString("LIKES COUNT");
                            String comments = jsonObject.getString("COMMENTS COUNT");
                            String views = jsonObject.getString("VIEWS COUNT");
                            String liked = jsonObject.getString("like");
                            // Any case of "true" becomes "true" and everything else "false"; for
                            // example "True" gives "true" and "0" gives "false".
                            if (liked.equalsIgnoreCase("true")) {
                                liked = "true";
                            } else {
                                liked = "false";
                            }
                            // Any missing key makes getString throw, so the catch block runs with
                            // only the rows parsed before it in the list.
                            feeds.add(new FeedItem(jsonObject.getString("ID"), jsonObject.getString("TITLE"), jsonObject.getString("IMAGE"), jsonObject.getString("TIME"), liked, likes, comments, views, jsonObject.getString("PROFILE_NAME"), jsonObject.getString("image"), jsonObject.getString("PROFILE_TYPE"), jsonObject.getString("PROFILE_TYPE_IMG"), "updates"));
                        }
                    }
                    // Runs for every parsed reply, including one whose status is not "ok", so the
                    // loading flags are always scheduled to clear.
                    adapter.notifyDataSetChanged();
                    scheduleItemRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("UP Exception",e.getMessage());
                    adapter.notifyDataSetChanged();
                    // isAdded is checked because the callback can arrive after the fragment has
                    // left its activity, when feedsLayout is no longer shown.
                    if (isAdded()) Snackbar.make(feedsLayout, "Could not load updates", Snackbar.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) Snackbar.make(feedsLayout, "Could not load updates", Snackbar.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // When nothing is stored, the lookup default here is the string "null", which is
                // then passed to decryptOrNull.
                params.put("roll",cipher.decryptOrNull(preferences.getString("rln","null")));
                return params;
            }
        };

        if (queue == null) queue = Volley.newRequestQueue(getActivity());
        queue.add(stringRequest);

    }

    @Override
    public void onRefresh() {
        // Only reloads with a connection; the spinner is stopped right away in either branch
        // rather than when the reply arrives.
        if (isNetworkAvailable()) {
            loadUpdates();
            scheduleItemRefresh();
        } else {
            Snackbar snackbar = Snackbar.make((RelativeLayout) getView().findViewById(R.id.feeds_layout), "Please connect to internet", Snackbar.LENGTH_LONG);
            snackbar.show();
        }

        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so pending requests are not executed after destruction.
        if (queue != null) queue.stop();
    }

    private boolean isNetworkAvailable() {
        boolean isNetwork = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Exceptions raised while checking, including one from a null network info, are caught
            // and treated as offline.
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

        if (isNetworkAvailable()) {
            // The runnable runs on the UI thread after 1000 ms and touches feeds on the same
            // thread as the Volley listener.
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
        // Adds two fixed-text rows so the list has visible content before the first reply.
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
                    "USER",
                    "URL",
                    "TYPE",
                    "URL", "type");

            feeds.add(item);
        }
    }
}
