/*
 * Pairs a Handler with a URL. Setting keeps a list of these pairs in uh_array.
 */
package hk.gov.jalvizo.setting;

import android.os.Handler;

public class UrlHandler {
	private Handler handler;
	private String url;

	public UrlHandler(Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	public Handler getHandler() {
		return handler;
	}

	public String getUrl() {
		return url;
	}
}
