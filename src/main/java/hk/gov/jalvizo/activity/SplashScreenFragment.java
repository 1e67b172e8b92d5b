package hk.gov.jalvizo.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gcm.GCMRegistrar;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.MySQLiteOpenHelper;
import hk.gov.jalvizo.service.CommonUtilities;
import hk.gov.jalvizo.service.ServerUtilities;
import hk.gov.jalvizo.setting.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Splash screen shown at startup. On first launch it copies the bundled images to storage and
 * registers for push messages, then after a 3 second delay hands control to the disclaimer or to
 * the main screen.
 */
public class SplashScreenFragment extends Fragment {

	/**
	 * Set while the first-launch copy runs. The handler ignores its navigation messages while this
	 * is true, so the app never leaves the splash screen mid-copy.
	 */
	private boolean copying = false;

	private final SSHandler handler = new SSHandler();

	protected SharedPreferences sp;
	protected SharedPreferences.Editor editor;

	/**
	 * Read from the "first_launch1" preference. 0 means the assets were never copied. CopyAssets
	 * writes 1 after a full copy, OK on the disclaimer raises it to 2, and values above 1 skip the
	 * disclaimer.
	 */
	private int first_launch = 0;

	private String mDisplay;
	private AsyncTask<Void, Void, Boolean> mRegisterTask;

	/**
	 * The activity as init found it. The copy and the push registration run on a worker thread,
	 * where getActivity() is null once the activity has finished or been recreated.
	 */
	private FragmentActivity act;

	/** The copy task. Once it has finished, onResume starts the screen switch again. */
	private CopyAssetTask CA_Task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = new ContextThemeWrapper(getActivity(),
				AppSetting.CURRENT_FONT_Theme);
		LayoutInflater localInflater = inflater.cloneInContext(context);
		View mView = localInflater.inflate(R.layout.splash_layout, container,
				false);

		Setting.mContext = context;
		((MainFragmentActivity) getActivity()).getSupportActionBar().hide();

		return mView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Runs from onCreate. The copy and the push registration go to a background task so the UI
	 * thread is not blocked.
	 */
	private void init() {

		act = getActivity();
		sp = getActivity().getSharedPreferences(AppSetting.SharePerfenceName,
				Context.MODE_PRIVATE);
		editor = sp.edit();

		first_launch = sp.getInt("first_launch1", 0);

		// init GCM data
		checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
		// The literal is never null, so only SERVER_URL can make this throw.
		checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");

		// Copy Asset
		CA_Task = new CopyAssetTask();
		CA_Task.execute();

	}

	/**
	 * Copies the assets only when first_launch is 0, registers for push messages, then schedules
	 * the screen switch on the UI thread.
	 */
	private class CopyAssetTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// one time only
			if (first_launch == 0) {
				copying = true;
				CreateDirectory("image");
				CopyAssets();
			} else {
				copying = false;
			}

			// register GCM
			initGCM();
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// A splash that is not in front switches no screen now; onResume does it.
			if (isResumed()) {
				SwtichToApp();
			}
		}
	}

	public void onAttach(FragmentActivity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * Runs on the background thread. An empty registration id means the device is not registered
	 * yet. A registered id that the app server has not recorded yet is sent there by a separate
	 * task.
	 */
	private void initGCM() {

		// GCM init
		GCMRegistrar.checkDevice(act);

		GCMRegistrar.checkManifest(act);
		act.registerReceiver(Setting.mHandleMessageReceiver,
				new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
		final String regId = GCMRegistrar.getRegistrationId(act);
		Setting.log("GCMRegistrar:" + regId);
		if (regId.equals("")) {
			GCMRegistrar.register(act, "YOUR_GCM_SENDER_ID");
			String reg_Id = GCMRegistrar.getRegistrationId(act);
			Setting.log("GCMRegistrar:" + reg_Id);
		} else if (GCMRegistrar.isRegisteredOnServer(act)) {
			// mDisplay starts as null, so the text is appended after the word "null".
			mDisplay += act.getString(R.string.already_registered) + "\n";
		} else {
			final Context context = act;
			mRegisterTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return ServerUtilities.register(context, regId);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					mRegisterTask = null;
				}
			};
			mRegisterTask.execute();
		}
	}

	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A pending screen switch must not fire while the activity is away (left, rotated or
		// finished); onResume starts it again.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (CA_Task.getStatus() == AsyncTask.Status.FINISHED) {
			SwtichToApp();
		}
	}

	/**
	 * Navigation messages: what 12 opens fragment 3 or 2, depending on Setting.isNewsUpdate, and
	 * what 13 opens fragment 5. Both are dropped while copying is true.
	 */
	private class SSHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 12
					&& !copying) {

				if(Setting.isNewsUpdate){
					AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_NEWS;
				}else{
					AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_MAIN;
				}
				((MainFragmentActivity) getActivity()).FragmentControl();
			}else if(msg.what == 13
					&& !copying){
					AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_DISCLAIMER;
				((MainFragmentActivity) getActivity()).FragmentControl();
			}
		}

		public void sleep_OpenMainScreen(long delayMillis) {
			// Removes what 2, not 12, so an earlier pending 12 is not cancelled and can navigate
			// twice.
			this.removeMessages(2);
			sendMessageDelayed(obtainMessage(12), delayMillis);
		}
		
		public void sleep_OpenDisclaimer(long delayMillis) {
			this.removeMessages(13);
			sendMessageDelayed(obtainMessage(13), delayMillis);
		}
		
	}

	/**
	 * Creates eBuilding/<subFolder> on external storage when it is mounted. Otherwise it uses a
	 * private app directory. Failures are only printed.
	 */
	private void CreateDirectory(String subFolder) {
		try {
			boolean useExternal = true;
			File f;

			if (useExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File baseDir = Environment.getExternalStorageDirectory();
				f = new File(baseDir, "eBuilding/" + subFolder);
			} else {
				ContextWrapper cw = new ContextWrapper(act);

				f = cw.getDir(subFolder, Context.MODE_PRIVATE);
			}
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies every file under assets/image into the image directory. first_launch1 is set to 1
	 * only when every file copies without an exception. Always clears copying and returns false.
	 */
	private boolean CopyAssets() {

		// Opening and closing the helper presumably creates or upgrades the database file (version
		// 2) before first use.
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(act,
				"eBuildingDB.sqlite", null, 2,
				null, null, null);
		db.close();

		// Copy image
		File subdir = Setting.getAssetDirectory(act,
				"image");
		AssetManager amgr = act.getAssets();
		String[] files = null;

		try {
			files = amgr.list("image");
		} catch (IOException ex) {
			Log.e("tag", ex.getMessage());
		}
		try {
			// files stays null if list() failed. The loop then throws, the catch logs it, and the
			// flag is not written.
			for (String filename : files) {
				InputStream in = amgr.open("image" + "/"
						+ filename);
				File outFile = new File(subdir, filename);
				OutputStream out = new FileOutputStream(outFile);

				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			}

			SharedPreferences settings = act.getSharedPreferences(
					AppSetting.SharePerfenceName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("first_launch1", 1);
			editor.commit();
		} catch (Exception e) {
			Log.e("tag", e.getMessage());

		}

		db.close();
		copying = false;
		return copying;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Neither stream is closed here.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Decides from first_launch as it was read before the copy. The disclaimer (what 13) shows
	 * until its OK has raised the flag to 2.
	 */
	private void SwtichToApp() {

		if (first_launch > 1) {
			handler.sleep_OpenMainScreen(3000L);
		} else {
			handler.sleep_OpenDisclaimer(3000L);
		}

	}
}
