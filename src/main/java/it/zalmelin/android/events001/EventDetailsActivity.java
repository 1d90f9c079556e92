package it.zalmelin.android.events001;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import it.zalmelin.android.events001.api.EAPIEvents;
import it.zalmelin.android.events001.tracking.EAPITracking;

/**
 * Displays EAPIEvents.lastSelectedEvent, which the launching screen must set first. Nothing is
 * read from the Intent, so a screen restored without a selected event closes.
 */
public class EventDetailsActivity extends AppCompatActivity {

    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (EAPIEvents.lastSelectedEvent == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_event_details);

        webview = (WebView) findViewById(R.id.webview);

        loadHTML();
        EAPITracking.didSee(EAPIEvents.lastSelectedEvent);
    }

    public void loadHTML() {
        String html = EAPIEvents.lastSelectedEvent.htmlStringForEventDetails(this);
        // The encoding is set on both the settings and the load call so non-ASCII event text
        // renders correctly. loadDataWithBaseURL takes the page as it is, so a '#' or '%' in it
        // does not cut or garble the page as it would in a data URL.
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        webview.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
    }

    public void closeTapped(View v) {
        finish();
    }

    public void shareTapped(View v) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text));
        i.putExtra(Intent.EXTRA_TEXT, EAPIEvents.lastSelectedEvent.getFacebookURL());
        startActivity(Intent.createChooser(i, getString(R.string.share_title)));

        EAPITracking.didShare(EAPIEvents.lastSelectedEvent);
    }

    public void facebookTapped(View v) {
        Uri webpage = Uri.parse(EAPIEvents.lastSelectedEvent.getFacebookURL());
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        try {
            startActivity(intent);

            // Tracking happens only after startActivity returns, so a failed launch is not
            // counted.
            EAPITracking.didFacebook(EAPIEvents.lastSelectedEvent);
        }catch (Exception e ) {

        }
    }

}
