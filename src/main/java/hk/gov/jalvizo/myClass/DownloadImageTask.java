/*
 * Downloads and decodes the image at the URL stored as the given ImageView's tag on a background
 * thread, then shows it in that view on the UI thread.
 */
package hk.gov.jalvizo.myClass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import hk.gov.jalvizo.setting.Setting;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads the image at the URL held in the ImageView's tag and shows it in that view.
 */
public class DownloadImageTask extends AsyncTask<ImageView, Void, Bitmap> {
	private ImageView imageView;

	@Override
	protected Bitmap doInBackground(ImageView... imageViews) {
		imageView = imageViews[0];
		// The tag must hold the URL as a String before execute is called.
		String url = (String) imageView.getTag();
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure is logged and yields null, which leaves the view's current image
			// unchanged.
			Setting.log("DownloadImageTask " + url + ": " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null)
			imageView.setImageBitmap(result);
	}
}
