/*
 * Process-wide static state and helpers shared by the screens. It covers server URLs and
 * credentials, locale and font choices, the selected building and frames, analytics, and image,
 * file and memory utilities. SetConfigData fills the URLs and copies the host into
 * CommonUtilities, so it must run before ServerUtilities.register. mContext must be set before the
 * image helpers that build local paths, and SetupGATracker must run before sendGAEvent.
 * mHandleMessageReceiver turns a push broadcast into the isNewsUpdate flag.
 */
package hk.gov.jalvizo.setting;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.dataset.BuildingData;
import hk.gov.jalvizo.dataset.FieldData;
import hk.gov.jalvizo.dataset.FrameData;
import hk.gov.jalvizo.service.CommonUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Setting {
	public enum UpdateAction { DO_NOTHING, POST_GET_COUNT, GET_COUNT, UPDATE_READY, POST_IMAGE_COUNT,
		IMAGE_COUNT, DOWN_IMAGE, POST_UPDATE_INFO, WRITTING_DB }
	public enum enumWebAction { CountAll, UpdateImage, UpdateInfo, UpdateNews, Disclaimer }
	public enum enumTable { Building, BuildingImage, Field, FieldData, Image, News, Theme, ImageTemp, Disclaimer }
	public enum enumDBModuleID { ProjectName, BuildingInfo, BuildingDetails }
	public enum enumContentType { Title, Body }
	/**
	 * getMessageString compares message ids with these ordinals, so OnOff is id 0.
	 */
	public enum enumMsg { OnOff }

	private static final String TAG = "eBuilding";
	private static final String GA_TRACKING_ID = "UA-00000000-1";

	public static final String DEFAULT_LAST_UPDATE_DATE = "2014-01-01 00:00:00";
	public static final int APP_NewsMaxSize = 100;
	public static boolean isNewsStyle = true;

	/**
	 * Must be set before GetImage(int), getLocalPath, or GetImage with a bare file name is used.
	 */
	public static Context mContext;
	public static int deviceWidth, deviceHeight, ResolutionFlag;
	public static Boolean isChnageFontSize = false;
	public static boolean isCheckUpdate, isShowingDialog, singleTaskRunning, isRecoveryMode, AppQuit,
		isRunningVideo, LandingAnimationDislpayFlag, isNewsUpdate, isViewImage, isMapStatellite, isAuSign;

	public static String APP_HOST_URL, APP_UPDATE_URL, APP_IMAGE_URL, APP_NEWS_URL, APP_DISCLAIMER_URL;
	public static String connection_user, connection_pwd;
	public static String APP_UPDATE_TIME, LATEST_ASK_UPDATE, APP_BG_MUSIC;
	public static String USER_LOCALE, USER_LOCATE_COUNTRY;
	public static int APP_DownloadImageCount, APP_DownloadAllCount;
	public static int FACEBOOK_ACTION;
	public static Date FBEventDate;

	public static FrameData mSelectedFrameData;
	public static BuildingData mSelectedBuildingData;
	public static ArrayList<FrameData> mArrayFrameData = new ArrayList<FrameData>();
	public static ArrayList<UrlHandler> uh_array = new ArrayList<UrlHandler>();
	public static MediaPlayer mediaPlayer;
	public static GoogleAnalytics mGaInstance;
	public static Tracker mGaTracker;

	/**
	 * Only raises isNewsUpdate for the screens to act on; it shows nothing itself.
	 */
	public static final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("Push message received");
			isNewsUpdate = true;
		}
	};

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void setPref(Context context, String key, String value) {
		// commit writes synchronously, so the value is saved by the time the method returns.
		context.getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void setPref(Context context, String key, int value) {
		context.getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static void setLocale(Context context, String lang, String country) {
		Locale locale = new Locale(lang, country);
		// Changes the JVM default locale as well, then updates the resources so that later string
		// lookups use the new locale.
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public static int getUSER_LOCALE() {
		// zh with CN gives 3, zh with any other country gives 2, and every other language gives 1.
		// loadData passes this number to the database as the language.
		if ("zh".equals(USER_LOCALE))
			return "CN".equals(USER_LOCATE_COUNTRY) ? 3 : 2;
		return 1;
	}

	public static void SetConfigData(Context context) {
		// Must run before ServerUtilities.register, which reads the host copied into
		// CommonUtilities.
		APP_HOST_URL = context.getString(R.string.server_url);
		APP_UPDATE_URL = APP_HOST_URL + "/update";
		APP_IMAGE_URL = APP_HOST_URL + "/image";
		APP_NEWS_URL = APP_HOST_URL + "/news";
		APP_DISCLAIMER_URL = APP_HOST_URL + "/disclaimer";
		connection_user = context.getString(R.string.http_user);
		connection_pwd = context.getString(R.string.http_password);
		CommonUtilities.SERVER_URL = APP_HOST_URL;
	}

	public static void SetupGATracker(Context context) {
		mGaInstance = GoogleAnalytics.getInstance(context);
		mGaTracker = mGaInstance.getTracker(GA_TRACKING_ID);
	}

	public static void sendGAEvent(String category, String action, String label, long value) {
		mGaTracker.sendEvent(category, action, label, value);
	}

	public static int GetFontSize(enumContentType type) {
		boolean title = type == enumContentType.Title;
		// Title and body sizes are 12 and 10 for Small, 23 and 20 for Large, and 17 and 15 for any
		// other theme.
		if (AppSetting.CURRENT_FONT_Theme == R.style.Theme_Small)
			return title ? 12 : 10;
		if (AppSetting.CURRENT_FONT_Theme == R.style.Theme_Large)
			return title ? 23 : 20;
		return title ? 17 : 15;
	}

	public static Bitmap GetImage(int imageID, int size) {
		return GetImage(DBUtils.GetImageFile(mContext, Integer.toString(imageID)), size);
	}

	public static Bitmap GetImage(String path, int size) {
		if (path == null || path.length() == 0)
			return null;
		// A path without a slash is treated as a file name in the local image folder.
		if (!path.contains("/"))
			path = getLocalPath(path);
		if (!new File(path).exists())
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// size is the decoder's sample factor: 2 halves both width and height, and any value below
		// 1 becomes 1.
		opts.inSampleSize = Math.max(1, size);
		return BitmapFactory.decodeFile(path, opts);
	}

	public static Bitmap softBmp(HashMap<Integer, SoftReference<Bitmap>> cache, int imageID, int size) {
		SoftReference<Bitmap> ref = cache.get(imageID);
		Bitmap bmp = ref == null ? null : ref.get();
		// Decodes again when the soft reference has been cleared or the bitmap recycled. A failed
		// decode is not cached.
		if (bmp == null || bmp.isRecycled()) {
			bmp = GetImage(imageID, size);
			if (bmp != null)
				cache.put(imageID, new SoftReference<Bitmap>(bmp));
		}
		return bmp;
	}

	public static int GetInt(String s) {
		try {
			// Null or non-numeric input gives -1, the same result as the string -1 itself.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static void setContentDescription(View v, String text) {
		v.setContentDescription(text);
	}

	public static void recycleIV(ImageView iv) {
		if (iv != null)
			iv.setImageDrawable(null);
	}

	public static ArrayList<FieldData> loadData(int MID, String seqs) {
		// Needs mSelectedBuildingData to be set; the language argument comes from getUSER_LOCALE.
		return DBUtils.DB_GetFieldData2(mSelectedBuildingData.getBuildingID(), getUSER_LOCALE(), MID, seqs);
	}

	public static File getCacheDirectory(Context context, String name) {
		File dir = new File(context.getCacheDir(), name);
		if (!dir.exists())
			dir.mkdirs();
		return dir;
	}

	public static File getAssetDirectory(Context context, String subFolder) {
		// With external storage mounted, the folder is eBuilding/subFolder on that storage and is
		// not created here. Otherwise it is the app's private directory for subFolder.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return new File(Environment.getExternalStorageDirectory(), "eBuilding/" + subFolder);
		return new ContextWrapper(context).getDir(subFolder, Context.MODE_PRIVATE);
	}

	public static String getLocalPath(String fileName) {
		return getAssetDirectory(mContext, "image").getAbsolutePath() + "/" + fileName;
	}

	public static long getFreeMemorySizeKB() {
		Runtime rt = Runtime.getRuntime();
		// Heap still available, computed as max minus used, where used is total minus free. For
		// example, max 64 MB, total 40 MB and free 10 MB give 34816 KB.
		return (rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / 1024;
	}

	public static long memSize(String path) {
		// Free space on the partition holding path, in KB.
		return new File(path).getFreeSpace() / 1024;
	}

	public static byte[] ExtractJsonStream(File dir, String fname) {
		File f = new File(dir, fname);
		if (!f.exists())
			return null;
		try {
			FileInputStream in = new FileInputStream(f);
			byte[] data = new byte[(int) f.length()];
			int off = 0, n;
			// read can return fewer bytes than asked for, so it loops until the array is full or
			// the stream ends.
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
				off += n;
			in.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String UrlRemoveSpChar(String url) {
		// Every character outside A-Z, a-z and 0-9 becomes an underscore, so a/b.png gives
		// a_b_png.
		return url.replaceAll("[^A-Za-z0-9]", "_");
	}

	public static void DeleteFileOrDirectory(File f) {
		// A directory is emptied recursively but kept itself; a plain file is deleted.
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				DeleteFileOrDirectory(child);
				child.delete();
			}
		} else {
			f.delete();
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		// Copies until the end of the stream and closes neither stream.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	public static File resizePhoto(Context context, String srcPath, String extension, String size, String targetPath) {
		try {
			// The limit for the longest side is 480 for small, 800 for medium and 1280 for any
			// other size.
			int max = "small".equals(size) ? 480 : "medium".equals(size) ? 800 : 1280;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(srcPath, opts);
			opts.inSampleSize = 1;
			// Doubles the sample factor while half of the sampled longest side still reaches the
			// limit. For 4000x3000 with a limit of 800 it stops at 4, decoding 1000x750, which the
			// scale of 0.8 then brings to 800x600.
			while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= max)
				opts.inSampleSize *= 2;
			opts.inJustDecodeBounds = false;
			Bitmap src = BitmapFactory.decodeFile(srcPath, opts);
			float scale = Math.min(1f, (float) max / Math.max(src.getWidth(), src.getHeight()));
			Bitmap bmp = Bitmap.createScaledBitmap(src, Math.round(src.getWidth() * scale),
					Math.round(src.getHeight() * scale), true);
			File out = new File(targetPath);
			FileOutputStream fos = new FileOutputStream(out);
			// Saves as JPEG at quality 90. Any failure logs and returns null.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return out;
		} catch (Exception e) {
			log("resizePhoto failed: " + e);
			return null;
		}
	}

	public static boolean isRunningActivity(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// True when the top activity of any running task has the given class name.
		for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(Integer.MAX_VALUE)) {
			if (task.topActivity != null && className.equals(task.topActivity.getClassName()))
				return true;
		}
		return false;
	}

	public static String getMessageString(Context context, int msgID) {
		// Only the OnOff id has a message; every other id gives an empty string.
		return msgID == enumMsg.OnOff.ordinal() ? context.getString(R.string.app_music) : "";
	}
}
