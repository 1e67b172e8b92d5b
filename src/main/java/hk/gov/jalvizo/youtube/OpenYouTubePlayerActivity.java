/*
 * Plays a YouTube video in a full-window WebView that loads the embed page with autoplay. Closing
 * the activity clears Setting.isRunningVideo.
 */
package hk.gov.jalvizo.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import hk.gov.jalvizo.setting.Setting;

/**
 * Plays the YouTube video named by the "ytv://<id>" data URI in the embedded player page.
 */
public class OpenYouTubePlayerActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoId = getIntent().getData().getEncodedSchemeSpecificPart().substring(2);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Allows autoplay to start without a tap.
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.setWebChromeClient(new WebChromeClient());
		setContentView(webView);
		webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		Setting.isRunningVideo = false;
		super.onDestroy();
	}
}
