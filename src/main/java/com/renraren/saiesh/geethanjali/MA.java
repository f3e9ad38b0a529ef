/*
 * Acts as the main screen for a signed-in user: a user with an empty preference file is sent to
 * the login screen, and everyone else gets a toolbar, a navigation drawer and a content frame
 * whose fragment is chosen from the drawer. Drawer clicks set the static selection fields.
 * showSelectedFragment then updates the title and the checked item and posts a delayed fragment
 * replace, which createFragment builds from selectedIndex. Some drawer entries open other
 * activities after a short delay instead of swapping fragments. Volley POSTs send the decrypted
 * roll number from preferences, fetching the unread-message count on start and logging the user
 * out on request.
 */
package com.renraren.saiesh.geethanjali;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.renraren.saiesh.geethanjali.auth.LoginActivity;
import com.renraren.saiesh.geethanjali.image.ClickImageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import se.simbio.encryption.Encryption;

public class MA extends AppCompatActivity  {

    // urls to load navigation header background image
    // and profile image
    private static final String urlNavHeaderBg = "https://www.campusportal.example/v3/app/images/navigation/rectangle.jpg";
    private static final String urlProfileImg = "https://www.campusportal.example/v3/app/images/navigation/circle.png";

    // index to identify current nav menu item
    public static int selectedIndex = 0;
    public static int selectedMenuId = R.id.nav_updates;
    public static String currentTag = "updates";
    public static String FACEBOOK_URL = "https://www.facebook.com/CampusPortal/";
    public static String FACEBOOK_PAGE_NAME = "CampusPortal";
    /**
     * ivBytes is the IV array passed to Encryption.getDefault in onCreate. crypto decrypts values
     * kept encrypted in prefs, such as the roll number under "rln" and the bus flag under "bnble".
     */
    byte[] ivBytes;
    Encryption crypto;

    /**
     * Shared by the logout confirmation and the bus notice; each use replaces it with a fresh
     * builder.
     */
    AlertDialog.Builder dialogBuilder;
    SharedPreferences prefs;
    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private View headerView;
    private TextView phoneText, websiteText;
    private ImageView headerBackground, profileImage;
    /**
     * handler runs the delayed fragment swaps. delayHandler runs the delayed activity launches
     * from the drawer, which are held in pendingNavigation so the runnable can remove its own
     * callback.
     */
    private Handler handler, delayHandler;
    private String[] navTitles;
    private boolean shouldRestore = true;
    private Runnable pendingNavigation;

    /**
     * Any entry in the "Geethanjali" preference file counts as a session, whatever its key.
     * performLogout clears the whole file, so this returns false afterwards.
     */
    private boolean isLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        return allEntries.size() > 0;
    }

    /**
     * Switches to placements when the activity was started with the extra
     * "notification_type_intent" equal to "placements", ignoring case. Without the extra,
     * getStringExtra returns null, the call on it throws, and the catch leaves the selection
     * unchanged. Any other value also changes nothing.
     */
    private void handleNotificationIntent() {
        try {
            String notificationIntent = getIntent().getStringExtra("notification_type_intent");
            if (notificationIntent.equalsIgnoreCase("placements")) {
                selectedIndex = 1;
                selectedMenuId = R.id.nav_placements;
                currentTag = "placements";
                showSelectedFragment();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears both header text lines, then loads the two header images from fixed URLs with Glide.
     * The profile image shows a half-size thumbnail first and is cropped by CircleTransform.
     * Tapping the background opens ClickImageDialog for the same URL.
     */
    @SuppressLint("CheckResult")
    private void loadHeaderImages() {

        //Cover Photo of Student
        phoneText.setText("");
        websiteText.setText("");

        // load header background image
        Glide.with(this).load(urlNavHeaderBg)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(headerBackground);

        headerBackground.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new ClickImageDialog (getApplicationContext(), R.layout.activity_load_card_click_image, headerBackground, urlNavHeaderBg, null);
            }
        });

        // Loading profile image - Circular Photo of Student
        Glide.with(this).load(urlProfileImg)
                .transition(DrawableTransitionOptions.withCrossFade())
                .thumbnail(0.5f)
                .apply(RequestOptions.bitmapTransform(new CircleTransform(this)))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .into(profileImage);

        profileImage.setOnClickListener (new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Handle click on image
            }
        });
    }

    /***
     * Shows the fragment that the user
     * selected from navigation menu
     */
    private void showSelectedFragment() {
        // update the main content by replacing fragments
        updateTitle();
        syncNavigationCheckedItem();

        // If the support fragment manager already holds a fragment with currentTag, for example
        // one restored after recreation, only the drawer closes and no transaction is posted.
        if (getSupportFragmentManager().findFragmentByTag(currentTag) != null) {
            drawerLayout.closeDrawers();
            return;
        }

        // The runnable reads selectedIndex and currentTag when it runs, not when it is posted, so
        // a selection changed within the 300 ms is the one built. commitAllowingStateLoss lets the
        // replace go through even if the activity's state was saved in the meantime.
        Runnable pendingRunnable = new Runnable() {
            @Override
            public void run() {
                // update the main content by replacing fragments
                Fragment fragment = createFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.replace(R.id.frame, fragment, currentTag);
                fragmentTransaction.commitAllowingStateLoss();
            }
        };

        // Post the fragment swap with a short delay
        handler.postDelayed(pendingRunnable, 300);

        //Closing drawer on item click
        drawerLayout.closeDrawers();
        // refresh toolbar menu
        invalidateOptionsMenu ();
    }

    /**
     * Maps selectedIndex to a screen. Indices 0 and 1 give native fragments, 2 to 7 give
     * WebFragment instances with a fixed address under the "URL" argument, and any other value
     * falls back to updates. For example, index 3 gives a WebFragment whose arguments hold the
     * results page address.
     */
    private Fragment createFragment() {
        // One Bundle is made per call; only the web cases fill it and attach it.
        Bundle arguments = new Bundle ();
        switch (selectedIndex) {
            case 0:
                // Updates
                return new UpdatesFragment();

            case 1:
                // Placements
                return new PlacementsFragment();

            case 2:
                // Events
                WebFragment eventsWebFragment = new WebFragment();
                arguments.putString("URL", "https://events.campusportal.example");
                eventsWebFragment.setArguments(arguments);
                return eventsWebFragment;

            case 3:
                // Results
                WebFragment resultsWebFragment = new WebFragment();
                arguments.putString("URL", "https://campusportal.example/v4/results/ajax/land.php");
                resultsWebFragment.setArguments(arguments);
                return resultsWebFragment;

            case 4:
                // Attendance
                WebFragment attendanceWebFragment = new WebFragment();
                arguments.putString("URL", "https://portal.attendance.example/");
                attendanceWebFragment.setArguments(arguments);
                return attendanceWebFragment;

            case 5:
                //App Website
                WebFragment appWebsiteFragment = new WebFragment();
                arguments.putString("URL", "https://campusportal.example");
                appWebsiteFragment.setArguments(arguments);
                return appWebsiteFragment;

            case 6:
                // College Website
                WebFragment clgWebFragment = new WebFragment();
                arguments.putString("URL", "http://www.college.example/");
                clgWebFragment.setArguments(arguments);
                return clgWebFragment;

            case 7:
                // About Us
                WebFragment aboutUsWebFragment = new WebFragment();
                arguments.putString("URL", "https://campusportal.example/admins");
                aboutUsWebFragment.setArguments(arguments);
                return aboutUsWebFragment;

            default:
                return new UpdatesFragment();
        }
    }

    /**
     * navTitles needs an entry for every index from 0 to 7 that the drawer can set, or this lookup
     * throws ArrayIndexOutOfBoundsException.
     */
    private void updateTitle() {
        getSupportActionBar().setTitle(navTitles[selectedIndex]);
    }

    private void syncNavigationCheckedItem() {
        // switching fragment will set the current selected
        // item in the NavigationView
        navigationView.setCheckedItem(selectedMenuId);
    }

    /**
     * Registers the drawer click handler and the hamburger toggle. Fragment entries set the
     * selection and then reach showSelectedFragment at the end. Bus tracking, user profile and
     * logout return early: they close the drawer and leave the selection unchanged.
     */
    private void setupNavigationDrawer() {
        navigationView.setNavigationItemSelectedListener (new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

            /*Check to see which item was being clicked and perform appropriate action*/
                switch (menuItem.getItemId()) {

                    case R.id.nav_updates:
                        selectedMenuId = R.id.nav_updates;
                        selectedIndex = 0;
                        currentTag = "updates";
                        break;

                    case R.id.nav_placements:
                        selectedMenuId = R.id.nav_placements;
                        selectedIndex = 1;
                        currentTag = "placements";
                        break;

                    case R.id.nav_events:
                        selectedMenuId = R.id.nav_events;
                        selectedIndex = 2;
                        currentTag = "events";
                        break;

                    case R.id.nav_results:
                        selectedMenuId = R.id.nav_results;
                        selectedIndex = 3;
                        currentTag = "results";
                        break;

                    case R.id.nav_attendance:
                        selectedMenuId = R.id.nav_attendance;
                        selectedIndex = 4;
                        currentTag = "attendance";
                        break;

                    // Bus tracking closes the drawer first and runs its check 300 ms later, after
                    // the drawer has started closing.
                    case R.id.bus_track:
                        drawerLayout.closeDrawers();
                        pendingNavigation = new Runnable() {
                            @Override
                            public void run() {
                                // The stored flag is decrypted, and only a decrypted value of "1"
                                // opens BM; anything else shows the notice dialog.
                                if (crypto.decryptOrNull(prefs.getString("bnble", "0")).equals("1")) {
                                    startActivity(new Intent(MA.this, BM.class));
                                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                } else {
                                    // Lollipop and later get the Material light alert theme; older
                                    // versions use the default dialog theme.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        dialogBuilder = new AlertDialog.Builder (MA.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                                    } else {
                                        dialogBuilder = new AlertDialog.Builder (MA.this);
                                    }

                                    dialogBuilder.setTitle("Bus Track Notice!")
                                            .setMessage("Dear user, we hereby inform you that you are currently disabled with Bus Tracking feature. Please wait till the feature is enabled.")
                                            .setPositiveButton("Okay! I Understand", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Toast.makeText(MA.this, "Thank you for your Cooperation", Toast.LENGTH_SHORT).show();
                                                }
                                            }).create().show();
                                }
                                // Neither branch changes the selection, so the checked item is set
                                // back to the entry for the fragment still on screen.
                                navigationView.setCheckedItem(selectedMenuId);
                                // Remove the callback
                                delayHandler.removeCallbacks(pendingNavigation);
                            }
                        };
                        delayHandler.postDelayed(pendingNavigation, 300);
                        return true;

                    case R.id.nav_app_website:
                        selectedMenuId = R.id.nav_app_website;
                        selectedIndex = 5;
                        currentTag = "appWebsite";
                        break;

                    case R.id.nav_college_website:
                        selectedMenuId = R.id.nav_college_website;
                        selectedIndex = 6;
                        currentTag = "clgWebsite";
                        break;

                    case R.id.nav_about_us:
                        selectedMenuId = R.id.nav_about_us;
                        selectedIndex = 7;
                        currentTag = "aboutus";
                        break;

                    case R.id.nav_logout:
                        // ask for confirmation instead of loading a fragment
                        showLogoutDialog();
                        drawerLayout.closeDrawers();
                        return true;

                    // Opens USP after 200 ms. Like bus tracking, it resets the checked item
                    // because the selection does not change.
                    case R.id.nav_user_profile:
                        drawerLayout.closeDrawers();
                        pendingNavigation = new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent (MA.this, USP.class));
                                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                // Reset the nav menu id
                                navigationView.setCheckedItem(selectedMenuId);
                                // Remove the callback
                                delayHandler.removeCallbacks(pendingNavigation);
                            }
                        };
                        delayHandler.postDelayed(pendingNavigation, 200);
                        return true;

                    default:
                        selectedIndex = 0;
                        selectedMenuId = R.id.nav_updates;
                }

                //Checking if the item is in checked state or not, if not make it in checked state
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                // Whatever the toggle above did, this leaves the clicked item checked before the
                // swap.
                menuItem.setChecked(true);
                showSelectedFragment();
                return true;
            }
        });

        // Open the drawerLayout when the app icon is clicked
        ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(this,
                        drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }
                };

        // Setting the actionbarToggle to drawerLayout
        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // calling sync state is necessary or else your hamburger icon wont show up
        actionBarDrawerToggle.syncState();
    }

    /*
    * Performing the logout process for the user.
    * */
    private void performLogout () {
        // The dialog cannot be cancelled by the user. On an "ok" status it is dismissed, the whole
        // preference file is cleared, the login screen opens and this activity finishes. Any other
        // reply or a failed request dismisses it with a "Logout failed" toast.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Logging out...");
        progress.setCancelable(false);
        progress.show();
        // This local cipher is built with the same arguments as the field set in onCreate. The
        // getParams override below uses it to decrypt the roll number.
        final Encryption crypto = Encryption.getDefault("<cipher-secret>", "<cipher-secret>", new byte[16]);
        String logoutUrl = "https://www.campusportal.example/v3/app/auth/actions/logout.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST, logoutUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response != null) {
                        JSONObject reply = new JSONObject(response);
                        // The reply must be a JSON object with a "status" key. A missing key or a
                        // non-JSON body goes to the catch and shows the failure toast.
                        if (reply.getString("status").equalsIgnoreCase("ok")) {
                            prefs.edit().clear().apply();
                            Toast.makeText(MA.this, "Successfully Logged out", Toast.LENGTH_SHORT).show();
                            progress.dismiss();
                            startActivity(new Intent(MA.this, LoginActivity.class));
                            // finish removes this activity, so pressing back on the login screen
                            // does not return here.
                            finish();
                        } else {
                            progress.dismiss();
                            Toast.makeText(MA.this, "Logout failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progress.dismiss();
                    Toast.makeText(MA.this, "Logout failed", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();
                Toast.makeText(MA.this, "Logout failed", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                // The roll number is stored encrypted under "rln" and decrypted just before the
                // request is sent; if the key is missing, the string "null" is passed to
                // decryptOrNull.
                parameters.put("roll", crypto.decryptOrNull(prefs.getString("rln", "null")));
                return parameters;
            }
        };
        // A new request queue is created for this call instead of sharing one.
        Volley.newRequestQueue(MA.this).add(postRequest);
    }

    /*
    * Asking the server for the unread message count
    * and offering to open the messages
    * */
    private void checkUnreadMessages () {
        // This is the same endpoint Mess.loadMessages uses, but "count" is sent as "true" and only
        // the reply's "count" string is read.
        String messagesUrl = "https://campusportal.example/v3/app/auth/actions/messages.php";
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                messagesUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && !TextUtils.isEmpty(response)) {
                            JSONObject reply = null;
                            try {
                                reply = new JSONObject(response);
                                String countValue = reply.getString("count");
                                // Only a count other than "0" shows anything. For example, a reply
                                // of {"count":"3"} gives an indefinite snackbar reading "You have
                                // got 3 messages", whose action opens Mess. A count of "0", an
                                // empty body or bad JSON shows nothing.
                                if (!countValue.equals("0")) {
                                    Snackbar.make(coordinatorLayout, "You have got " + reply.getString("count") + " messages", Snackbar.LENGTH_INDEFINITE)
                                            .setAction("View Message",
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            startActivity(new Intent(MA.this.getApplicationContext(), Mess.class));
                                                        }
                                                    }).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network errors are ignored, so the check just shows no snackbar.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("roll", crypto.decryptOrNull(prefs.getString("rln", "null")));
                parameters.put("count", "true");
                return parameters;
            }
        };
        Volley.newRequestQueue(MA.this).add(postRequest);
    }

    /*
    * Checking Internet connection before starting the app service
    * */
    public void checkInternetConnection () {
        Context context=getApplication();
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline,
        // the same as a network that is neither connected nor connecting.
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if(info==null || !info.isConnectedOrConnecting()) {
            Snackbar snack = Snackbar.make(coordinatorLayout, "No internet connection!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY",new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry runs the whole check again. Clicking the action dismisses this
                            // snackbar, and a new one appears only if the device is still offline.
                            checkInternetConnection();
                        }
                    });

            snack.setActionTextColor(Color.RED);
            View snackView = snack.getView();
            // snackbar_text is the design library's id for the message TextView inside the
            // snackbar layout; it is looked up here to colour the text yellow.
            TextView snackText = (TextView) snackView.findViewById(R.id.snackbar_text);
            snackText.setTextColor(Color.YELLOW);
            snack.show();
        }
    }

    /*
    * Showing the logout dialog for the user
    * */
    public void showLogoutDialog (){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogBuilder = new AlertDialog.Builder (MA.this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            dialogBuilder = new AlertDialog.Builder (MA.this);
        }

        // Only "Yes" starts the server logout; "Cancel" just closes the dialog.
        dialogBuilder.setTitle("Logout!")
        .setMessage("Do you really want to logout from the app?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        performLogout();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then sends any other screen back to updates. Only on
        // updates does the activity handle back normally.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        if (selectedMenuId != R.id.nav_updates) {
            selectedIndex = 0;
            selectedMenuId = R.id.nav_updates;
            currentTag = "updates";
            showSelectedFragment();
            return;
        }
        super.onBackPressed();
        // After super, BackPressHandler runs only when the framework FragmentManager holds a
        // fragment tagged "CURRENT_TAG".
        if (getFragmentManager ().findFragmentByTag("CURRENT_TAG") != null) {
            BackPressHandler.handle (getApplicationContext());
        }
    }

    /*
    * App Activity Lifecycle Methods
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // With no stored preference, the activity goes straight to LoginActivity and finishes
        // before inflating a layout, so none of the view fields below are set in that case.
        if (isLoggedIn ()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_main);

            // Toolbar
            toolbar = (Toolbar) findViewById (R.id.toolbar);
            setSupportActionBar (toolbar);

            coordinatorLayout = (CoordinatorLayout) findViewById (R.id.coordinatorLayout);

            handler = new Handler ();
            delayHandler = new Handler();
            drawerLayout = (DrawerLayout) findViewById (R.id.drawer_layout);
            navigationView = (NavigationView) findViewById (R.id.nav_view);
            ivBytes = new byte[16];
            // The cipher must exist before checkUnreadMessages and the drawer handlers decrypt
            // preference values.
            crypto = Encryption.getDefault("<cipher-secret>", "<cipher-secret>", ivBytes);

            // Check Internet Connection
            checkInternetConnection ();
            headerView = navigationView.getHeaderView(0);
            phoneText = (TextView) headerView.findViewById (R.id.user_phone_number);
            websiteText = (TextView) headerView.findViewById (R.id.website);
            headerBackground = (ImageView) headerView.findViewById (R.id.img_header_bg);
            profileImage = (ImageView) headerView.findViewById (R.id.img_profile);
            navTitles = getResources ().getStringArray (R.array.nav_item_activity_titles);
            prefs = getSharedPreferences("Geethanjali", Context.MODE_PRIVATE);

        // Call the method that creates header images
            loadHeaderImages();

        // Setup the navigation bar
            setupNavigationDrawer();
            // Sets the default check; showSelectedFragment and handleNotificationIntent below
            // correct it.
            navigationView.setCheckedItem(R.id.nav_updates);

            // On recreation with saved state, no swap is posted here. The fragment manager brings
            // back the saved fragment, and the static selection keeps its values.
            if (savedInstanceState == null) {
                selectedIndex = 0;
                selectedMenuId = R.id.nav_updates;
                currentTag = "updates";
                showSelectedFragment ();
            }

            // This runs after the default swap is posted. With the placements extra, both pending
            // runnables read the updated statics when they fire, so both build the placements
            // screen.
            handleNotificationIntent();
            checkUnreadMessages ();
        } else {
            startActivity (new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /*Inflating the menu based on the position of the item that is selected*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The main menu is inflated only for indices 0 to 3; the web screens from 4 to 7 get an
        // empty toolbar menu.
        if (selectedIndex == 0) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        if (selectedIndex == 1) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        if (selectedIndex == 2) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        if (selectedIndex == 3) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    /*Handling the toolbar menu actions*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //Correspondingly display Dialog
        if (id == R.id.action_logout) {
            showLogoutDialog();
            return true;
        }

        // Messages opens Mess but does not return, so handling continues to the profile check and
        // then to super.
        if (id == R.id.messages) {
            startActivity(new Intent(MA.this, Mess.class));
        }

        if (id == R.id.action_profile) {
            startActivity(new Intent(MA.this, USP.class));
            drawerLayout.closeDrawers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
