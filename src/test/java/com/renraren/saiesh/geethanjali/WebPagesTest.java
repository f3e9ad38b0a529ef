/*
 * Tests for the two web screens: the WebFragment section of MA, reached through MainSectionsTest's
 * launch and pick, and the RLTS activity, which takes its address from the "URL" extra. They drive
 * Robolectric's WebView shadow, including its history, client callbacks and records of loads and
 * reloads. They check which address gets loaded, that a refresh ends with the spinner stopped and
 * the progress bar hidden, and what happens offline.
 */
package com.renraren.saiesh.geethanjali;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends AppTestBase {

    @Test
    public void webSectionRefreshReloadsThePageBeingRead() throws Exception {
        MA main = MainSectionsTest.launch(this, "16R11A0501");
        WebFragment section = (WebFragment) MainSectionsTest.pick(main, R.id.nav_results);
        WebView page = section.getView().findViewById(R.id.webView);
        SwipeRefreshLayout refresh = section.getView().findViewById(R.id.webview_refresh);
        assertEquals("https://campusportal.example/v4/results/ajax/land.php", shadowOf(page).getLastLoadedUrl());

        // The reader has moved on inside the site; the page reports itself loaded.
        String current = "https://campusportal.example/v4/results/ajax/view.php?roll=16R11A0501";
        // The pushed history entry becomes the page's current address, and progress 100 tells the
        // chrome client that loading finished. Refresh must then load that address, not the
        // landing page the section opened with.
        shadowOf(page).pushEntryToHistory(current);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);

        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        // Refreshing is turned on by hand, as a user's pull would, so the later check shows that
        // onRefresh turned it off.
        refresh.setRefreshing(true);
        section.onRefresh();
        shadowOf(getMainLooper()).idle();
        assertEquals(current, shadowOf(page).getLastLoadedUrl());
        assertFalse(refresh.isRefreshing());
        assertEquals(View.INVISIBLE, section.getView().findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void linkThatNoInstalledAppOpensKeepsTheSectionOpen() throws Exception {
        WebFragment section = (WebFragment) MainSectionsTest.pick(MainSectionsTest.launch(this, "16R11A0501"), R.id.nav_results);
        WebView page = section.getView().findViewById(R.id.webView);
        // checkActivities(true) makes starting an intent that no activity handles fail. The client
        // must still return true for a mailto link rather than hand it on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:office@college.example"));
    }

    @Test
    public void resultsScreenShowsTheGivenPageAndReloadsOnRefresh() throws Exception {
        String url = "https://campusportal.example/v4/results/ajax/land.php";
        RLTS screen = Robolectric.buildActivity(RLTS.class,
                new Intent(RuntimeEnvironment.getApplication(), RLTS.class).putExtra("URL", url)).setup().get();
        WebView page = screen.findViewById(R.id.activity_web_webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        screen.onRefresh();
        // A refresh in RLTS must call reload exactly once instead of loading the address again.
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // Offline, the page is not asked for and the screen says why.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a second RLTS must load nothing and show the connection message
        // in its snackbar.
        shadowOf(cm).setActiveNetworkInfo(null);
        RLTS offline = Robolectric.buildActivity(RLTS.class,
                new Intent(RuntimeEnvironment.getApplication(), RLTS.class).putExtra("URL", url)).setup().get();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf((WebView) offline.findViewById(R.id.activity_web_webview)).getLastLoadedUrl());
        assertEquals("Please check your internet connection.",
                ((TextView) offline.findViewById(R.id.snackbar_text)).getText().toString());
    }
}
