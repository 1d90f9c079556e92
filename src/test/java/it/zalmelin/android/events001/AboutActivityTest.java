/*
 * Robolectric test that builds AboutActivity and drives its web view. It checks the loaded HTML,
 * then hands URLs straight to the WebViewClient to see which start the share chooser, which open
 * the like page and which start nothing, and finally closes the screen.
 */
package it.zalmelin.android.events001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void theAboutPageSharesOpensTheLikePageIgnoresOtherLinksAndCloses() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The page is loaded as inline data with a base URL, so its HTML is read from the shadow's
        // last such load.
        String html = shadowOf(activity.webview).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Su di noi</h1>"));
        assertTrue(html.contains("background: #ff0080;"));
        WebViewClient client = shadowOf(activity.webview).getWebViewClient();

        // Returning true means the web view does not load the fake share host; instead a chooser
        // wrapping an intent whose EXTRA_TEXT holds the message is started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "http://share.the.app/"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Guarda che bella app!"));

        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "http://like.the.app/"));
        assertEquals("https://social.example/toniteteam/", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities on, starting an intent that no app resolves fails, yet the like
        // link must still report itself handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "http://like.the.app/"));

        // Any other URL is swallowed as well and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://www.example.org/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.closeTapped(null);
        assertTrue(activity.isFinishing());
    }
}
