/*
 * Shows a web page whose address arrives in the "URL" extra, inside a WebView with
 * swipe-to-refresh. onCreate configures the WebView and its client, then loads the page only if a
 * network is active, and otherwise shows a Snackbar. The client turns the refresh spinner on when
 * a page starts and off when it finishes, and Back steps through the web history before leaving
 * the screen.
 */
package com.renraren.saiesh.geethanjali;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RLTS extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webView;
    private CoordinatorLayout coordinatorLayout;
    private String url;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Called only from onCreate; pull-to-refresh uses reload instead and skips this connectivity
     * check.
     */
    private void loadUrlOrShowError() {
        ConnectivityManager cm = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (isConnected) {
            webView.loadUrl(url);
        } else {
            Snackbar.make(coordinatorLayout, "Please check your internet connection.", Snackbar.LENGTH_LONG).show();
            // Stops the spinner here, because without a page load onPageFinished never clears it.
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner this starts is cleared by onPageFinished in the client set up in onCreate.
        webView.reload();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            // Uses custom enter and exit animations only when leaving the screen, not when moving
            // back within the web history.
            overridePendingTransition(R.anim.open_main, R.anim.close_next);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        webView = findViewById(R.id.activity_web_webview);
        swipeRefresh = findViewById(R.id.swiperefreshweb);
        swipeRefresh.setOnRefreshListener(this);
        coordinatorLayout = findViewById(R.id.webview_container);
        // The caller must supply this extra, since equalsIgnoreCase is called on it directly.
        url = getIntent().getStringExtra("URL");
        // The action-bar title changes only when the URL matches one specific results address,
        // with case ignored.
        if (url.equalsIgnoreCase("https://campusapp.example/v4/results/ajax/land.php")) {
            getSupportActionBar().setTitle("RLTS");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Hand Play Store links to an external app
                if (url.contains("play.google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // The WebView is not stopped, so it keeps loading the page while the external
                    // app opens.
                    startActivity(intent);
                }
                swipeRefresh.setRefreshing(true);
            }
        });


        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        WebSettings webSettings = webView.getSettings();
        //Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        loadUrlOrShowError();
    }
}
