/*
 * Hosts a WebView that opens the URL passed in the "URL" argument, with a progress bar and
 * pull-to-refresh. onCreate reads the URL before onCreateView loads it. The chrome client then
 * keeps the field pointing at the page currently shown, so a refresh reloads that page. Links
 * whose host contains "com" open inside the view; other links are handed to an external app.
 * Releasing the back key steps back in the page history through a Handler message.
 */
package com.renraren.saiesh.geethanjali;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.MalformedURLException;
import java.net.URL;

public class WebFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Starts as the argument URL and is overwritten by each progress callback, so it holds the
     * page currently shown for onRefresh.
     */
    private String url;
    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    // navigates back on the main thread when the back key is released
    private Handler handler=new Handler()
    {
        @Override
        public void handleMessage (Message msg){
            // Only message code 1, sent by the key listener, triggers navigation.
            if(msg.what==1)
            {
            goBack();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.web_fragment, container, false);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        webView = (WebView) layout.findViewById(R.id.webView);
        refreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.webview_refresh);
        refreshLayout.setOnRefreshListener(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Relies on onCreate having already set url from the arguments.
        webView.loadUrl(url);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, pages may load plain HTTP resources inside secure pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey (View v,int keyCode, KeyEvent event){
                // The event is consumed only on key release when history exists; otherwise false
                // lets the activity handle back as usual.
                if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP && webView.canGoBack())
                {
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                url=view.getUrl();
                // Reaching 100 hides the bar and stops the pull-to-refresh spinner that onRefresh
                // started.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean isSelfHost=false;
                try {
                    URL baseUrl= new URL(url);
                    // A substring test on the host: any host containing the letters com, anywhere
                    // in the name, stays in the view, while a host without them opens externally.
                    isSelfHost=baseUrl.getHost().contains("com");
                }catch (MalformedURLException e)
                {
                    // A URL that cannot be parsed is treated as external and passed to the intent.
                    isSelfHost = false;
                }

                if(isSelfHost){
                    // Returning the default result lets the WebView load the link itself.
                    return super.shouldOverrideUrlLoading(webView, url);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no installed app opens this link; stay on the page
                }
                // Returning true stops the WebView from loading the link, whether or not an app
                // accepted the intent.
                return true;
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        return layout;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("URL");
        }
    }

    private void goBack()
    {
        webView.goBack();
    }

    @Override
    public void onRefresh() {
        webView.loadUrl(url);
    }
}
