/*
 * Shows one of several bundled HTML pages in a WebView, chosen by a long code passed in the intent
 * extra, and sets a matching window title. If the extra is missing, the code defaults to 0 and the
 * main help page is shown. Any code that is not listed stops with an assertion failure.
 */
package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import junit.framework.Assert;

@SuppressLint("DefaultLocale")
public class WebViewActivity extends Activity {
    /**
     * Intent extra key whose long value picks the page, using the constants below.
     */
    public static final String Is_Web_View_Intent_String = "Is_Web_View_Intent_String";
    public static final long Web_View_Help_long_Value = 0;
    public static final long Web_View_About_long_Value = 1;
    public static final long Web_View_FirstTimeRunning_long_Value = 2;
    public static final long Web_View_All_Playlists_long_Value = 3;
    public static final long Web_View_One_Playlist_long_Value = 4;
    public static final long Web_View_Spotify_Help_long_Value = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout);

		WebView webView = findViewById(R.id.web_view);

        // The default value of 0 matches the help page.
        long webViewPage = getIntent().getLongExtra(Is_Web_View_Intent_String, 0);
		if (webViewPage == Web_View_Help_long_Value) {
		    setTitle("Help");
			webView.loadUrl("file:///android_asset/AudioPlayerLiteHelp.htm");
        }
		else if (webViewPage == Web_View_About_long_Value) {
            setTitle("About");

            webView.loadUrl("file:///android_asset/About.htm");
		}
		else if (webViewPage == Web_View_FirstTimeRunning_long_Value) {
            setTitle("Important");

            webView.loadUrl("file:///android_asset/FirstTimeLite.htm");
		}
		else if (webViewPage == Web_View_All_Playlists_long_Value) {
            setTitle("Help");

            webView.loadUrl("file:///android_asset/AllPlaylistsHelp.htm");
		}
		else if (webViewPage == Web_View_One_Playlist_long_Value) {
            setTitle("Help");

            webView.loadUrl("file:///android_asset/OnePlaylistHelp.htm");
		}
        else if (webViewPage == Web_View_Spotify_Help_long_Value) {
            setTitle("Help");

            webView.loadUrl("file:///android_asset/SpotifyHelp.htm");
        }
		else
		{
			// A page code outside the known values is treated as a programming error.
			Assert.fail();
		}
        
	}
}
