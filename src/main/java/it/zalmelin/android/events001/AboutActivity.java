/*
 * Shows a static about page in a WebView and turns taps on two of its links into Android intents
 * instead of page loads. onCreate builds the page with html(). A WebViewClient then catches every
 * link: a URL containing the share marker opens a share chooser with fixed text, one containing
 * the like marker opens an external page in another app, and every other URL is swallowed. The
 * markers match the hrefs of the two buttons written in html(), so the two must change together.
 */
package it.zalmelin.android.events001;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AboutActivity extends AppCompatActivity {

    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        webview = (WebView) findViewById(R.id.webview);

        // Every link tap on the page comes through this client, so the WebView itself never
        // navigates away from the about page.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A null URL skips both branches and reaches the final return, so it is consumed
                // without any action.
                if (url != null) {
                    // Matching is by substring, so any URL containing the marker counts; the hrefs
                    // of the share and like buttons in html() are the URLs expected here.
                    if (url.contains("share.the.app")) {

                        // Share
                        String txt = "";
                        // The message is built line by line with newline separators: one greeting
                        // line, then one store link per platform, with no trailing newline.
                        txt += "Guarda che bella app!\n";
                        txt += "iOS - https://apps.example/tonite/ios\n";
                        txt += "Android - https://apps.example/tonite/android";

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, txt);
                        // Wrapping the intent in a chooser makes the system ask which app to share
                        // with each time, with a title from the share_title string resource.
                        startActivity(Intent.createChooser(i, getString(R.string.share_title)));
                    } else if (url.contains("like.the.app")) {
                        // Load like-page
                        Uri webpage = Uri.parse("https://social.example/toniteteam/");
                        // ACTION_VIEW with an https Uri hands the page to an app registered for
                        // web links, outside this WebView.
                        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                        // startActivity throws when no app can handle the intent, and the catch
                        // keeps the tap from crashing the screen.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }

                // Returning true for every URL tells the WebView the load was handled, so neither
                // the marker URLs nor any other link replaces the page.
                return true;
            }
        });

        // The charset is declared in the MIME type and again as the encoding so that the accented
        // Italian text decodes correctly. No base URL is given, so every resource in the page uses
        // an absolute URL. The page is taken as it is, so its '#' colours and '%' widths do not cut
        // it short as they would in a data URL.
        webview.loadDataWithBaseURL(null, this.html(), "text/html; charset=utf-8", "utf-8", null);
    }

    /**
     * Builds the whole page as one string from fixed text, so every call returns the same markup.
     * Styles sit in an inline style block, while fonts and icons come from external stylesheets
     * that load only with network access.
     */
    public String html() {
        String html = "";

        html += "<html>";
        html += "  <head>";
        html += "    <link href='https://fonts.googleapis.com/css?family=Lobster+Two' rel='stylesheet'/>";
        html += "    <link href='https://fonts.googleapis.com/css?family=Open+Sans' rel='stylesheet'/>";
        // The integrity hash makes the browser engine reject the icon stylesheet if the served
        // file does not match it, and crossorigin='anonymous' is needed for that check on a
        // cross-origin resource.
        html += "    <link href='https://maxcdn.bootstrapcdn.com/font-awesome/4.7.0/css/font-awesome.min.css' rel='stylesheet' integrity='sha384-wvfXpqpZZVQGK6TAh5PVlGOfQNHSoD2xbE+QkPxCAFlNEevoEH3Sl0sibVcOQVnN' crossorigin='anonymous'>";
        html += "    <style>";
        html += "      * {";
        html += "        font-family: 'Open Sans', sans-serif;";
        html += "        margin: 0 auto;";
        html += "        word-wrap: break-word;";
        html += "        color: rgba(0, 0, 0, 0.87);";
        html += "      }";
        html += "      h1 {";
        html += "        font-size: 22pt;";
        html += "        font-family: 'Lobster Two', cursive;";
        html += "        margin-left: 20pt;";
        html += "        margin-right: 20pt;";
        html += "        margin-top: 12pt;";
        html += "        margin-bottom: 12pt;";
        html += "      }";
        html += "      h2 {";
        html += "        font-size: 16pt;";
        html += "        font-family: 'Lobster Two', cursive;";
        html += "        margin-left: 20pt;";
        html += "        margin-right: 20pt;";
        html += "        margin-top: 6pt;";
        html += "        margin-bottom: 2pt;";
        html += "      }";
        html += "      div {";
        html += "        font-size: 13pt;";
        html += "        font-weight: regular;";
        html += "        margin-left: 20pt;";
        html += "        margin-right: 20pt;";
        html += "      }";
        html += "      .name {";
        html += "        font-size: 13pt;";
        html += "        font-weight: bold;";
        html += "      }";
        html += "      .title {";
        html += "        font-size: 10pt;";
        html += "        font-weight: bold;";
        html += "      }";
        html += "      .inshort {";
        html += "        font-size: 10pt;";
        html += "        font-weight: light;";
        html += "      }";
        html += "      .shareandlike {";
        html += "        height: 44px;";
        html += "        margin-top: 16px;";
        html += "        margin-bottom: 16px;";
        html += "      }";
        // The share and like cells share size and font here; the rules below then give each its
        // own alignment and colour.
        html += "      .likebutton, .sharebutton {";
        html += "        margin: 0px;";
        html += "        font-size: 11pt;";
        html += "        font-weight: regular;";
        html += "      }";
        html += "      .likebutton {";
        html += "        align: left;";
        html += "        text-align: left;";
        html += "      }";
        html += "      .sharebutton {";
        html += "        align: right;";
        html += "        text-align: right;";
        html += "      }";
        // display: block with a fixed width turns each link into a button of equal size with
        // centred text, and !important keeps that width over other rules.
        html += "      .likebutton a, .sharebutton a {";
        html += "        text-decoration: none;";
        html += "        color: white;";
        html += "        background: #3b5998;";
        html += "        padding: 4px 12px 4px 12px;";
        html += "        display: block;";
        html += "        width: 100px !important;";
        html += "        border-radius: 4px;";
        html += "        -webkit-border-radius: 4px;";
        html += "        align: center;";
        html += "        text-align: center;";
        html += "      }";
        html += "      .likebutton a i, .sharebutton a i {";
        html += "        color: white;";
        html += "      }";
        html += "      .sharebutton a {";
        html += "        background: #ff0080;";
        html += "      }";
        html += "    </style>";
        html += "  </head>";
        html += "  <body>";
        html += "    <h1>Su di noi</h1>";
        html += "    <div style='margin-left: 36px;'>";
        html += "Tonite è l'app che ti permette di scoprire feste ed eventi intorno a te.<br/>";
        html += "L'idea, semplice ed efficace, è quella di recuperare informazioni da vari servizi, fra cui Facebook, e proporle agli utenti con una UX innovativa.<br/>";
        html += "    </div>";
        // A three-cell table lays the buttons side by side: share, an 8% wide empty spacer, then
        // like.
        html += "    <table class='shareandlike'>";
        html += "      <tr>";
        html += "        <td class='sharebutton'>";
        // This href and the like link's href are never loaded; shouldOverrideUrlLoading spots them
        // by substring and acts instead.
        html += "          <a href='http://share.the.app'>";
        html += "            <i class='fa fa-share-alt' aria-hidden='true' color=white></i>";
        html += "            Condividi";
        html += "          </a>";
        html += "        </td>";
        html += "        <td width='8%'></td>";
        html += "        <td class='likebutton'>";
        html += "          <a href='http://like.the.app'>";
        html += "            <i class='fa fa-thumbs-up' aria-hidden='true' color=white></i>";
        html += "            Like";
        html += "          </a>";
        html += "        </td>";
        html += "      </tr>";
        html += "    </table>";
        html += "    <h2>Il Team</h2>";
        html += "    <div style='margin-top: 12px; margin-left: 36px;'>";
        html += "      <span class='gravatar'></span>";
        html += "      <span class='name'>Marco Bianchi &nbsp;&#8212;&nbsp;</span>";
        html += "      <span class='title'>MOBILE GURU</span>";
        html += "    </div>";
        html += "    <div style='margin-left: 36px;'>";
        html += "      <span class='inshort'>Young yet expert Mobile Developer and budding UXer.</span>";
        html += "    </div>";
        html += "    <div style='margin-top: 16px; margin-left: 36px;'>";
        html += "      <span class='gravatar'></span>";
        html += "      <span class='name'>Luca Rossi &nbsp;&#8212;&nbsp;</span>";
        html += "      <span class='title'>MIRACLE WORKER</span>";
        html += "    </div>";
        html += "    <div style='margin-left: 36px;'>";
        html += "      <span class='inshort'>Senior Software Engineer with a broad knowledge and very passionate about IT and modern technologies.</span>";
        html += "    </div>";
        html += "  </body>";
        html += "</html>";

        return html;
    }

    /**
     * Ends the screen and returns to the activity below it; nothing is saved.
     */
    public void closeTapped(View v) {
        finish();
    }
}
