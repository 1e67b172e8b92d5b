/*
 * Registers a GCM registration id with the app server. The id is posted as the form field regId to
 * SERVER_URL plus /register, and the call blocks the calling thread until the answer arrives.
 */
package hk.gov.jalvizo.service;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class ServerUtilities {
	public static boolean register(Context context, String regId) {
		try {
			HttpPost post = new HttpPost(CommonUtilities.SERVER_URL + "/register");
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("regId", regId));
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = new DefaultHttpClient().execute(post);
			// Only status 200 marks the device as registered on the server and returns true. Any
			// other status, or any exception, returns false.
			if (response.getStatusLine().getStatusCode() == 200) {
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			}
		} catch (Exception e) {
			Setting.log("register failed: " + e);
		}
		return false;
	}
}
