/*
 * Drives the home screen. It draws up to eight theme buttons from the local SQLite theme table,
 * plays a landing logo animation, and sends taps to other fragments through the host activity. It
 * also runs a data update that is offered when the stored last-asked date differs from today. The
 * update is a chain of steps tracked in currentAction: a count request, a user prompt, an
 * image-list request, sequential image downloads saved by DownloadTask, and a full data request
 * written to the database by DBUpdateTask. Each step starts through a delayed Handler message and
 * reports back through HttpConnection handler callbacks on the main thread; the wake lock, the
 * activity's progress dialog and static Setting fields are shared across steps.
 */
package hk.gov.jalvizo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.database.MySQLiteOpenHelper;
import hk.gov.jalvizo.dataset.FrameData;
import hk.gov.jalvizo.http.ConnectionManager;
import hk.gov.jalvizo.http.HttpConnection;
import hk.gov.jalvizo.myClass.TempImage;
import hk.gov.jalvizo.setting.Setting;
import hk.gov.jalvizo.setting.UrlHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Apart from the background bodies of DownloadTask and DBUpdateTask, all methods here run on the
 * main thread. The update step is kept in currentAction across pause and resume, because setGridUI
 * restarts the current step from it.
 */
public class MainFragment extends Fragment {
	/**
	 * Eight grid buttons in btnTheme order, with theme5 left out. Index i holds the button for Seq
	 * i+1: Seq 1–4 map to theme1–4 and Seq 5–8 map to theme6–9. theme5 is the centre image that
	 * the logo lands on.
	 */
	private int[] imageBtnID = { R.id.imageButton_theme1,R.id.imageButton_theme2,R.id.imageButton_theme3,
			R.id.imageButton_theme4,R.id.imageButton_theme6,R.id.imageButton_theme7,
			R.id.imageButton_theme8,R.id.imageButton_theme9};

	/**
	 * Soft-referenced bitmap cache keyed by image ID and passed to Setting.softBmp; init builds a
	 * new, empty map each time it runs.
	 */
	private HashMap<Integer, SoftReference<Bitmap>> bm_list;
	private ArrayList<ImageButton> btnTheme;
	private ImageView coverview, imgLogo;
	protected SharedPreferences.Editor editor;
	private MainFragmentActivity act;
	private String mobile_Date;
	protected SharedPreferences sp;
	/**
	 * The step the update run is on. Server callbacks move it forward, and setGridUI reads it to
	 * resume a step after a pause.
	 */
	private Setting.UpdateAction currentAction;
	private LogoDisplayHandler logohandler = new LogoDisplayHandler();
	private PowerManager.WakeLock wl;
	private File jsonPath;
	/**
	 * FileSuccess and FileFail count finished downloads in the current batch and are compared with
	 * the batch size in checkUpdateListFlag; both are reset when a batch starts and when it ends.
	 * TotalFail keeps counting across batches and is zeroed only when a batch has no files.
	 */
	private int FileSuccess = 0, FileFail = 0, TotalFail = 0;
	/**
	 * False from onPause until the next setGridUI; checkUpdateListFlag sends the next queued
	 * download only while it is true.
	 */
	private boolean isResumed;
	/**
	 * Static, so a prompt created by one instance can be seen and dismissed by another instance's
	 * onPause.
	 */
	private static Dialog UpdateDialog;
	/**
	 * Alpha out of 255 used for the dim button backgrounds and for the logo background after a
	 * theme3 tap; 20 is about 8 percent opaque.
	 */
	private int alphaValue = 20 ; 


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating through a clone of the inflater bound to this themed context makes every view
		// in the layout pick up AppSetting.CURRENT_FONT_Theme.
		Context context = new ContextThemeWrapper(getActivity(),
				AppSetting.CURRENT_FONT_Theme);
		LayoutInflater localInflater = inflater.cloneInContext(context);

		jsonPath = Setting.getCacheDirectory(getActivity(), "HTTP_Request_JSON");
		ContextWrapper cw = new ContextWrapper(getActivity());
		// jsonPath ends up as the app-private HTTP_Request_JSON directory. HTTP responses are
		// written here as the sanitised URL plus .json, the handlers read them back, and the whole
		// directory is deleted when a run finishes.
		jsonPath = cw.getDir("HTTP_Request_JSON", Context.MODE_PRIVATE);
		if (!jsonPath.exists()) {
			try {
				jsonPath.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.v("Create File", e1.getMessage());
			}
			jsonPath.mkdir();
		}
		sp = getActivity().getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE);
		editor = sp.edit();

		final View view;
		// The layout is chosen by height in pixels. A height of 800 gets main, 1280 or more gets
		// main_720_1280, and 320 or less gets main_240_320.
		if (Setting.deviceHeight <= 320)// For 240*320 & 270*360 Devices
		{
			view = localInflater.inflate(R.layout.main_240_320, container, false);
		} else if (Setting.deviceHeight < 1280)// For 480*800 Devices
		{
			view = localInflater.inflate(R.layout.main, container, false);
		} else// For 720*1280 & 1080*1920 &1067*1829 &1200*1920 ...
		{
			view = localInflater.inflate(R.layout.main_720_1280, container, false);
		}

		act = (MainFragmentActivity) getActivity();

		// Clears the stored category and item selection to 0 each time the home view is created.
		AppSetting.SELECTED_CAT = 0;
		AppSetting.SELECTED_ITEM = 0;
		PowerManager pm = (PowerManager) this.getActivity().getSystemService(
				Context.POWER_SERVICE);
		// The wake lock is acquired only while an update step is running. It is released on
		// cancel, when there is nothing to update, or when the data update task finishes. It is
		// not reference counted, since setGridUI runs from onResume and again from the logo
		// handler and may acquire it twice for the one release.
		this.wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		this.wl.setReferenceCounted(false);
		// initial item information
		DBUtils.DumpTable(getActivity(), "theme", new String[] { "ThemeID",
				"Name", "ThemeColor", "Seq" });

		// Loaded into static Setting fields so that ServerHandler can send APP_UPDATE_TIME as the
		// ut parameter and the date check below can read LATEST_ASK_UPDATE.
		Setting.APP_UPDATE_TIME = sp.getString("APP_UPDATE_TIME",
				Setting.DEFAULT_LAST_UPDATE_DATE);
		Setting.LATEST_ASK_UPDATE = sp.getString("LATEST_ASK_UPDATE",
				"2012-01-01");
		// Dates are compared as yyyy-MM-dd strings. If today differs from the last date the user
		// was asked, the run starts at POST_GET_COUNT, so the check happens once per date unless a
		// run ends before the date is saved.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		mobile_Date = df.format(new Date());
		if (!mobile_Date.equals(Setting.LATEST_ASK_UPDATE)) {
			this.currentAction = Setting.UpdateAction.POST_GET_COUNT;
		} else {
			this.currentAction = Setting.UpdateAction.DO_NOTHING;
		}

		act.getSupportActionBar().show();

		// Build the grid UI after a short delay
		final View rootView = view;
		// The delay lets layout finish before init, which reads the centre button's screen
		// position to aim the logo animation.
		view.postDelayed(new Runnable() {

			@Override
			public void run() {
				init(rootView);
			}

		}, 500);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the listener field and the button backgrounds so the detached views no longer
		// reference them.
		myOnClickListener = null;
		if (btnTheme != null) {
			for (int i = 0; i < btnTheme.size(); i++) {
				btnTheme.get(i).setBackgroundDrawable(null);
			}
		}

		// Resets the update flag and closes the progress dialog, which belongs to the activity and
		// would otherwise stay on screen.
		Setting.isCheckUpdate = false;
		if (MainFragmentActivity.progDialog.isShowing()) {
			MainFragmentActivity.progDialog.dismiss();
		}
		// Drops any queued image requests that had not been sent yet.
		Setting.uh_array.clear();
		System.gc();
	}

	public void onDestoryView() {
		super.onDestroyView();
		Setting.log("onDestoryView");
	}

	/**
	 * Runs once per view, 500 ms after creation. It puts every theme button into an empty,
	 * untagged, dim state. A button gets a tag, image and animation only when GetDB_Project finds
	 * a theme for it, and the click handler treats an empty tag as no theme.
	 */
	private void init(View v) {
		Setting.log("MainFragment init");

		AppSetting.CURRENT_ITEM_TAB = 0;
		bm_list = new HashMap<Integer, SoftReference<Bitmap>>();

		btnTheme = new ArrayList<ImageButton>();
		for (int i = 0; i < imageBtnID.length; i++) {
			btnTheme.add((ImageButton) v.findViewById(imageBtnID[i]));
		}

		coverview = (ImageView) v.findViewById(R.id.coverview);
		imgLogo = (ImageView) v.findViewById(R.id.imageView_logo2);

		Button btnNews = (Button) v.findViewById(R.id.btn_News);
		Button btnSetting = (Button) v.findViewById(R.id.btn_Settings);
		Button btnPrivacy = (Button) v.findViewById(R.id.btn_Privacy);
		Button btnDisclaimer = (Button) v.findViewById(R.id.btn_Disclaimer);
		btnNews.setOnClickListener(myOnClickListener);
		btnSetting.setOnClickListener(myOnClickListener);
		btnPrivacy.setOnClickListener(myOnClickListener);
		btnDisclaimer.setOnClickListener(myOnClickListener);

		// While this flag is set, the cover hides the grid, theme5 is hidden and clicks are
		// ignored. The flag and the cover are cleared when the logo animation ends.
		if (Setting.LandingAnimationDislpayFlag) {
			coverview.setVisibility(View.VISIBLE);
			imgLogo.getBackground().setAlpha(255);
			ImageView btnCenter = (ImageView) v.findViewById(R.id.imageButton_theme5);
			btnCenter.setVisibility(View.INVISIBLE);
			int pos[] = new int[2];
			btnCenter.getLocationOnScreen(pos);
			// Moves the logo to the centre button's screen position, 7 percent lower, at 55
			// percent size over 800 ms. For a centre button at (300, 600) the target is (300,
			// 642).
			replaceAnim(imgLogo, pos[0], Math.round(pos[1] * 1.07f), 0.55f, 0.55f, 800);
		} else {
			coverview.setVisibility(View.GONE);
			ImageView btnCenter = (ImageView) v.findViewById(R.id.imageButton_theme5);
			btnCenter.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < btnTheme.size(); i++) {
			btnTheme.get(i).setTag("");
			btnTheme.get(i).setImageBitmap(null);
			btnTheme.get(i).setBackgroundColor(Color.WHITE);
			btnTheme.get(i).getBackground().setAlpha(alphaValue);
			btnTheme.get(i).setVisibility(View.VISIBLE);
			btnTheme.get(i).setOnClickListener(myOnClickListener);
		}

		// After a font size change the grid is rebuilt at once. Otherwise setGridUI waits 800 ms,
		// the length of the logo animation.
		if (!Setting.isChnageFontSize) {
			logohandler.sleep(800);
		} else {
			logohandler.sleep(0);
		}

	}

	/**
	 * Plays scale, move and fade together in one AnimationSet, and fillAfter keeps the logo at its
	 * end state. The scale pivots on the view's top-left corner. The move is the target minus the
	 * view's current screen position, so a logo at (100, 200) moving to (300, 642) shifts by (200,
	 * 442).
	 */
	public void replaceAnim(ImageView view, int xTo, int yTo, float xScale, float yScale, int duration) {

		AnimationSet replaceAnimation = new AnimationSet(false);
		replaceAnimation.setFillAfter(true);

		// Scale the logo down
		ScaleAnimation scale = new ScaleAnimation(1f, xScale, 1f, yScale);
		scale.setDuration(duration);

		// Translate from position on screen to position in grid
		int pos[] = new int[2];
		view.getLocationOnScreen(pos);
		Log.d(" xTo - view.getLeft()", xTo + "," + pos[0]);
		Log.d(" xTo - view.getLeft()", yTo + "," + pos[1]);
		TranslateAnimation trans = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, xTo - pos[0],
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, yTo - pos[1]);
		trans.setDuration(duration);

		// Fade out
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0.6f);
		fadeOut.setDuration(duration);
		// Add animations to set
		replaceAnimation.addAnimation(scale);
		replaceAnimation.addAnimation(trans);
		replaceAnimation.addAnimation(fadeOut);

		// Setup animation listener to end listener
		replaceAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The end of the animation is what re-enables clicks in myOnClickListener and
				// removes the cover.
				Setting.LandingAnimationDislpayFlag = false;
				coverview.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});

		view.startAnimation(replaceAnimation);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Marks the fragment paused and clears the download queue, so checkUpdateListFlag sends
		// nothing more. currentAction is kept, and on the next resume setGridUI restarts the
		// current step; for example, DOWN_IMAGE restarts the image list request.
		isResumed = false;
		if (MainFragment.UpdateDialog != null) {
			if (MainFragment.UpdateDialog.isShowing()) {
				MainFragment.UpdateDialog.dismiss();
			}
		}
		if (MainFragmentActivity.progDialog != null) {
			if (MainFragmentActivity.progDialog.isShowing()) {
				MainFragmentActivity.progDialog.dismiss();
			}
		}
		if (Setting.uh_array != null) {
			Setting.uh_array.clear();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setGridUI();
	}

	/**
	 * Redraws the grid from the database. With a network it then continues the update run from
	 * currentAction: UPDATE_READY shows the prompt again, the count and image steps resend their
	 * request, the two final steps only show the wait message, and DO_NOTHING releases the wake
	 * lock. Without a network, the run and the lock stay as they are.
	 */
	private void setGridUI() {
		Setting.log("[MainFragment] onResume");
		this.GetDB_Project();
		this.isResumed = true;
		if (isNetworkAvailable()) {
			if (currentAction == Setting.UpdateAction.UPDATE_READY) {
				if (!MainFragment.UpdateDialog.isShowing()) {
					ShowDialog_UpdateAvailable_Message(getActivity());
				}
			} else if (currentAction != Setting.UpdateAction.DO_NOTHING) {
				this.wl.acquire();
				if (currentAction == Setting.UpdateAction.POST_GET_COUNT
						|| currentAction == Setting.UpdateAction.GET_COUNT) {
					MainFragmentActivity.progDialog.setMessage(getResources().getString(R.string.ConnToServer));
					// Changes GET_COUNT to POST_GET_COUNT so that a later resume takes this same
					// branch.
					currentAction = Setting.UpdateAction.POST_GET_COUNT;
					UpdateDB(Setting.enumWebAction.CountAll);
				} else if (currentAction == Setting.UpdateAction.POST_IMAGE_COUNT
						|| currentAction == Setting.UpdateAction.IMAGE_COUNT
						|| currentAction == Setting.UpdateAction.DOWN_IMAGE) {
					MainFragmentActivity.progDialog.setMessage(getResources().getString(R.string.download));
					// Any image step, including a download batch cut short by a pause, restarts
					// from the image list request, so the queue is rebuilt from the server's
					// answer.
					currentAction = Setting.UpdateAction.POST_IMAGE_COUNT;
					UpdateDB(Setting.enumWebAction.UpdateImage);
				} else if (currentAction == Setting.UpdateAction.POST_UPDATE_INFO
						|| currentAction == Setting.UpdateAction.WRITTING_DB) {
					// A request or DBUpdateTask is already in flight for these steps, so nothing
					// is resent; only the message changes.
					MainFragmentActivity.progDialog.setMessage(getResources().getString(R.string.wait));
				}
				if (!MainFragmentActivity.progDialog.isShowing()) {
					MainFragmentActivity.progDialog.show();
				}
			} else {
				if (this.wl.isHeld()) {
					this.wl.release();
				}
			}

			// Check Image which do not finished download completely (Recovery)
			int count = DBUtils.isRecoverFiles();
			// A positive count from DBUtils.isRecoverFiles starts a recovery batch for the IDs in
			// mUpdated_ImageID_Recover, whatever currentAction is. isRecoveryMode makes
			// checkUpdateListFlag end that batch without moving on to UpdateInfo.
			if (count > 0) {
				Setting.isRecoveryMode = true;
				Setting.singleTaskRunning = true;
				Setting.log("Recover Image downloadHandler: " + DBUtils.GetID(DBUtils.mUpdated_ImageID_Recover));
				MainFragmentActivity.progDialog.setMessage(getResources().getString(R.string.wait));
				if (!MainFragmentActivity.progDialog.isShowing()) {
					MainFragmentActivity.progDialog.show();
				}
				new downloadHandler(DBUtils.GetID(DBUtils.mUpdated_ImageID_Recover), true).sleep(500);
			}

		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Rebuilds Setting.mArrayFrameData from active theme rows (Status=1) in Seq order and
	 * refreshes the button for each row. If the query returns no rows, the previous list is kept.
	 * Any exception is printed and swallowed.
	 */
	private void GetDB_Project() {
		try {
			MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext, "eBuildingDB.sqlite", null, 2, null, null,
					null);
			String where = "Status=1";

			String strTable = "theme";
			String[] strColumns = new String[] { "ThemeID", "Name", "TitleImageID", "MenuImageID", "ThemeColor",
					"BackgroundID", "Seq" };
			String[] strWhereArgs = null;
			String strGroupBy = null;
			String strHaving = null;
			String strOrderBy = "Seq ASC";

			Cursor c = db.select(strTable, strColumns, where, strWhereArgs, strGroupBy, strHaving, strOrderBy);
			Log.d("tester", "number of theme:" + c.getCount());
			if (c.getCount() > 0) {
				Setting.mArrayFrameData.clear();
				while (c.moveToNext()) {
					FrameData frame = new FrameData(c.getInt(0), c.getString(1),
							c.getInt(2), c.getInt(3), c.getString(4),
							c.getInt(5), c.getInt(6));
					Log.d("Tester", "ThemeID:" + c.getString(0) + "Name:" + c.getString(1) + "TID:" + c.getString(2)
							+ "MID" + c.getString(3) + "TC:" + c.getString(4) + "BID:" + c.getString(5) + "SEQ:"
							+ c.getString(6));
					Setting.mArrayFrameData.add(frame);
					Setting.log("SEQ:" + c.getInt(6) + ", Name:" + c.getString(1));
					// Seq must be 1 to 8 because RefreshUI_Title indexes btnTheme with seq - 1;
					// Seq 9 would be index 8, past the last button. Rows outside this range stay
					// in the list but get no button.
					if (c.getInt(6) < 1 || c.getInt(6) > 8) {

					} else {
						RefreshUI_Title(c.getInt(0), c.getInt(6), c.getInt(2), c.getString(1), imageBtnID.length);
					}
				}
			}
			c.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The button gets its theme ID tag, image and flashing animation only when the cached bitmap
	 * exists and is not recycled. Otherwise it keeps the empty tag from init, and taps on it do
	 * nothing.
	 */
	private void RefreshUI_TitleUnit(int themeID, ImageButton btn, Integer imageID, int i, int total) {
		Bitmap bmp = Setting.softBmp(bm_list, imageID, 0);

		if (bmp != null && !bmp.isRecycled()) {
			btn.setTag(themeID);
			btn.setImageBitmap(bmp);
			setTweenAnimation(btn, i, total, 1200);
		}
		btn.invalidate();
	}

	/**
	 * Builds a six-step loop: dim for position × duration, fade in, fade out, dim for (total −
	 * position) × duration, fade in, fade out, then back to the first dim. Each loop lasts (total
	 * + 4) × duration whatever the position, so the buttons stay offset by one duration each. With
	 * position 2, total 8 and 1200 ms: 2400 dim, 1200 in, 1200 out, 7200 dim, 1200 in, 1200 out,
	 * 14400 ms per loop.
	 */
	private void setTweenAnimation(ImageButton btn, int position, int total, int duration) {

		AlphaAnimation keepDim_1 = new AlphaAnimation(0.2f, 0.2f);
		keepDim_1.setDuration(position * duration);

		AlphaAnimation fade_in_1 = new AlphaAnimation(0.2f, 1.0f);
		fade_in_1.setDuration(duration);
		fade_in_1.setFillAfter(true);

		AlphaAnimation fade_out_1 = new AlphaAnimation(1.0f, 0.2f);
		fade_out_1.setDuration(duration);
		fade_out_1.setFillAfter(true);

		AlphaAnimation keepDim_2 = new AlphaAnimation(0.2f, 0.2f);
		keepDim_2.setDuration((total - position) * duration);

		AlphaAnimation fade_in_2 = new AlphaAnimation(0.2f, 1.0f);
		fade_in_2.setDuration(duration);
		fade_in_2.setFillAfter(true);

		AlphaAnimation fade_out_2 = new AlphaAnimation(1.0f, 0.2f);
		fade_out_2.setDuration(duration);
		fade_out_2.setFillAfter(true);

		animationTrans(btn, keepDim_1, fade_in_1);
		animationTrans(btn, fade_in_1, fade_out_1);
		animationTrans(btn, fade_out_1, keepDim_2);
		animationTrans(btn, keepDim_2, fade_in_2);
		animationTrans(btn, fade_in_2, fade_out_2);
		animationTrans(btn, fade_out_2, keepDim_1);

		btn.startAnimation(keepDim_1);
	}

	/**
	 * Links two steps: when fromAnim ends, toAnim starts on the same button. setAnimationListener
	 * replaces any earlier listener, so each animation has one successor, and the link back to
	 * keepDim_1 repeats the loop until the button's animation is replaced.
	 */
	private void animationTrans(final ImageButton btn, Animation fromAnim, final Animation toAnim) {
		// Setup animation listener to end listener
		fromAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d("anim continous", toAnim.toString());
				btn.startAnimation(toAnim);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});
	}

	/**
	 * The index is the theme's Seq minus 1; see imageBtnID.
	 */
	private ImageButton GetThemeButton(int idx) {
		return btnTheme.get(idx);
	}

	/**
	 * Looks up the theme's localised title and title image ID under the ProjectName module in the
	 * user's locale; the last argument picks which one (1 or 2). Setting.GetInt turns the image ID
	 * into the cache key. An empty localised title falls back to the theme table's Name, which
	 * becomes the button's content description.
	 */
	private void RefreshUI_Title(int themeID, int seq, int imageID, String DefaultName, int total) {
		int i = seq - 1;

		// get title version
		String ret = DBUtils.DB_GetFieldData(themeID, Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(), 1);

		// get image version
		String imgID = DBUtils.DB_GetFieldData(themeID, Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(),
				2);
		int id = Setting.GetInt(imgID);
		RefreshUI_TitleUnit(themeID, GetThemeButton(i), id, i, total);
		if (ret.length() == 0) {
			ret = DefaultName;
		}

		Setting.setContentDescription(GetThemeButton(i), ret);
		GetThemeButton(i).setVisibility(View.VISIBLE);
	}

	/*
	 * Use for check update action
	 */
	private void UpdateDB(Setting.enumWebAction action) {
		Setting.log("UpdateDB");
		if (isNetworkAvailable()) {
			// Schedules the request 500 ms later through a new ServerHandler. With no network
			// nothing is scheduled, and currentAction stays at the step the caller just set.
			new ServerHandler(action).sleep(500);
		}
	}

	/**
	 * Turns a comma-separated ID list into a download batch. It reads matching Status = 1 rows,
	 * queues one request for each row whose Photo file is missing, then calls checkUpdateListFlag.
	 * That call either ends the batch at once when nothing is queued or sends the first request.
	 * An empty ID string returns without changing currentAction or the progress dialog.
	 */
	private void downloadImage(String imageID, Boolean isRecoverImage) {
		if (imageID.length() != 0) {
			boolean useExternal = true;
			File subdir = null;

			if (useExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File directory = Environment.getExternalStorageDirectory();
				String subFolder = "image";

				subdir = new File(directory, "eBuilding/" + subFolder);
			} else {
				ContextWrapper cw = new ContextWrapper(getActivity());
				subdir = cw.getDir("image", Context.MODE_PRIVATE);
			}

			if (!subdir.exists()) {
				// Made as a folder first: with its parent present, createNewFile would otherwise
				// leave a plain file at this path and every image write into it would fail.
				subdir.mkdirs();
				try {
					subdir.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				subdir.mkdirs();
			}

			MySQLiteOpenHelper db = new MySQLiteOpenHelper(getActivity(), "eBuildingDB.sqlite", null, 2, null, null,
					null);
			String table = "imagetemp";
			String table2 = "image";
			String[] column = new String[] { "ImageID", "URL", "Photo" };
			String[] column2 = new String[] { "ImageID", "Photo" };
			StringBuffer where = new StringBuffer();
			where.append("Status = 1");
			where.append(" AND ");
			// IDs may arrive single-quoted. Each is trimmed, stripped of one pair of quotes and
			// bound as a ? argument. For "'12', '15'" the clause is Status = 1 AND ImageID IN
			// (?,?) with the arguments 12 and 15.
			String[] ids = imageID.split(",");
			String[] whereArgs = new String[ids.length];
			where.append("ImageID IN (");
			for (int i = 0; i < ids.length; i++) {
				if (i > 0) {
					where.append(",");
				}
				where.append("?");
				String token = ids[i].trim();
				if (token.length() >= 2 && token.startsWith("'") && token.endsWith("'")) {
					token = token.substring(1, token.length() - 1);
				}
				whereArgs[i] = token;
			}
			where.append(")");

			Log.d("isRecoverImage", isRecoverImage + "");

			Cursor c = null;
			// Recovery reads from the image table, and normal updates read from imagetemp. Both
			// queries request URL, but the recovery table is queried with the same columns. The
			// saved path goes back to the table the row was read from.
			if (isRecoverImage) {
				c = db.select(table2, column, where.toString(), whereArgs, null, null, null);
			} else {
				c = db.select(table, column, where.toString(), whereArgs, null, null, null);
			}
			ArrayList<TempImage> TempImg_list = new ArrayList<TempImage>();

			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					Log.d("Download image", c.getString(2));
					File f = new File(c.getString(2));
					// A row whose Photo path already exists is skipped, so a restarted batch
					// fetches only the files still missing. The local file name is guessed from
					// the URL before spaces become %20; only the request URL is escaped.
					if (!f.exists()) {
						String temp = DBUtils.changeExtensionToEbuild(c.getString(2));
						Setting.log("[Without / Temp Path]" + temp);
						String URL = Setting.APP_HOST_URL + "/" + "upload" + "/" + c.getString(1);

						StringBuffer filepath = new StringBuffer();
						filepath.append(subdir.getAbsolutePath());
						filepath.append("/");
						filepath.append(URLUtil.guessFileName(URL, null, null));
						URL = URL.replace(" ", "%20");
						TempImg_list.add(new TempImage(c.getString(0), filepath.toString(), URL));
					} else {
						Setting.log("[With / Temp Path]" + c.getString(2));
					}
				}
			}

			c.close();
			db.close();

			if (TempImg_list.size() > 0) {
				// Each downloadFromUrl call only registers a handler in Setting.uh_array; nothing
				// is sent until checkUpdateListFlag.
				for (int i = 0; i < TempImg_list.size(); i++) {
					Log.d("Temp Image Size", "Temp Image size:" + TempImg_list.size());
					downloadFromUrl(getActivity().getApplicationContext(), isRecoverImage ? table2 : table, TempImg_list.get(i).getID(),
							"ImageID = ?", column2, TempImg_list.get(i).getURL(), TempImg_list.get(i).getFilePath(),
							TempImg_list.size());
				}
			} else {
				// No update file
				TotalFail = 0;
				MainFragmentActivity.progDialog.dismiss();
			}
			// Set before checkUpdateListFlag because that call may move the run on to
			// POST_UPDATE_INFO or DO_NOTHING; setting it afterwards would undo that.
			currentAction = Setting.UpdateAction.DOWN_IMAGE;
			checkUpdateListFlag(TempImg_list.size(), isRecoverImage);
		}
	}

	/**
	 * Asks whether to download the update. Confirm moves to the image step. Cancel ends the run
	 * for today: it saves today's date as LATEST_ASK_UPDATE, releases the wake lock and clears the
	 * temporary image table. The dialog is kept in the static UpdateDialog so onPause and
	 * setGridUI can see it, and errors while building or showing it are ignored.
	 */
	public void ShowDialog_UpdateAvailable_Message(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("").setMessage(R.string.str_update)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentAction = Setting.UpdateAction.POST_IMAGE_COUNT;
							UpdateDB(Setting.enumWebAction.UpdateImage);
							MainFragmentActivity.progDialog.setMessage(Setting.mContext.getString(R.string.download));
							if (!MainFragmentActivity.progDialog.isShowing()) {
								MainFragmentActivity.progDialog.show();
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (wl.isHeld()) {
								wl.release();
							}
							currentAction = Setting.UpdateAction.DO_NOTHING;
							Setting.LATEST_ASK_UPDATE = mobile_Date;
							editor.putString("LATEST_ASK_UPDATE", Setting.LATEST_ASK_UPDATE);
							editor.commit();
							if (MainFragmentActivity.progDialog.isShowing()) {
								MainFragmentActivity.progDialog.dismiss();
							}
							DBUtils.ClearImageTemp();

						}
					});

			UpdateDialog = builder.create();
			if (!UpdateDialog.isShowing()) {
				UpdateDialog.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * To post request to server to get the count of projects and status
	 * 
	 * @param URLpath
	 *            URL
	 * @param pairs
	 *            HTTPPostRequest
	 * @param inVal
	 *            Target Action
	 */
	private void PostToServer(final Setting.enumWebAction action, final String URLpath,
			final List<NameValuePair> pairs, final int inVal, final int port) {
		Setting.log(URLpath);
		Setting.log(pairs.toString());
		// The response body is stored in jsonPath under this name and read back in the DID_SUCCEED
		// branch. The name depends only on the URL, so requests to the same URL use the same file.
		final String fname = Setting.UrlRemoveSpChar(URLpath) + ".json";
		Setting.log(fname);
		// Runs on the main thread, so the step changes below can touch views and currentAction
		// directly. A network error closes the progress dialog and shows the no-connection
		// message, leaving currentAction as it was.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_START:
					Setting.log("HTTP Thread Starting connection...");
					break;
				case HttpConnection.DID_ERROR:
					((Exception) message.obj).printStackTrace();
					MainFragmentActivity.progDialog.dismiss();
					errorDialog(2);
					break;
				case HttpConnection.DID_SUCCEED:
					byte[] bytearray = Setting.ExtractJsonStream(MainFragment.this.jsonPath, fname);
					String result = "";
					if (bytearray != null) {
						try {

							result = new String(bytearray, "UTF8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					// An empty body makes the parse throw, and a body that is not a JSON object
					// makes the cast throw; the outer catches report both as an update error.
					try {
						JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
						Setting.log("HTTP size:" + result.length());

						try {
							if (action == Setting.enumWebAction.CountAll) {
								// CountAll reads eight sections by fixed position in result:
								// building, building_image, field, field_data, image, news, theme,
								// disclaimer, each with its own count. The update is offered when
								// the counts sum above zero; counts 3, 0, 1, 5, 2, 0, 0, 0 give a
								// total of 11. A top-level count of 0 or less changes nothing
								// here.
								if (Integer.parseInt(json.getString("count")) > 0) {
									Setting.APP_DownloadAllCount = 0; // initialize
									JSONObject json2 = json.getJSONArray("result").getJSONObject(0)
											.getJSONObject("building");
									json2.getInt("count");
									String ut = json2.getString("ut");

									json2 = json.getJSONArray("result").getJSONObject(0).getJSONObject("building");
									int NoofBuilding = json2.getInt("count");
									json2 = json.getJSONArray("result").getJSONObject(1)
											.getJSONObject("building_image");
									int NoofBuildingImage = json2.getInt("count");
									json2 = json.getJSONArray("result").getJSONObject(2).getJSONObject("field");
									int NoofField = json2.getInt("count");
									json2 = json.getJSONArray("result").getJSONObject(3)
											.getJSONObject("field_data");
									int NoofFieldData = json2.getInt("count");
									json2 = json.getJSONArray("result").getJSONObject(4).getJSONObject("image");
									int NoofImage = json2.getInt("count");
									json2 = json.getJSONArray("result").getJSONObject(5).getJSONObject("news");
									int NoofNews = json2.getInt("count");
									json2 = json.getJSONArray("result").getJSONObject(6).getJSONObject("theme");
									int NoofTheme = json2.getInt("count");
									json2 = json.getJSONArray("result").getJSONObject(7).getJSONObject("disclaimer");
									int NoofDisclaimer = json2.getInt("count");

									int total = NoofBuilding + NoofBuildingImage + NoofField + NoofFieldData
											+ NoofImage + NoofNews + NoofTheme + NoofDisclaimer;
									Setting.log("[CountAll] count:" + total);

									Setting.APP_DownloadAllCount = total;
									if (total > 0) {
										currentAction = Setting.UpdateAction.UPDATE_READY;
										MainFragmentActivity.progDialog.dismiss();
										ShowDialog_UpdateAvailable_Message(getActivity());
									} else {
										if (MainFragmentActivity.progDialog.isShowing()) {
											MainFragmentActivity.progDialog.dismiss();
										}
										// With nothing to update, the run closes here. Temporary
										// images and saved responses are removed, the lock is
										// released, and today's date and the building section's ut
										// are saved, so the next request sends this ut.
										DBUtils.ClearImageTemp();
										Setting.DeleteFileOrDirectory(jsonPath);

										if (wl.isHeld()) {
											wl.release();
										}
										currentAction = Setting.UpdateAction.DO_NOTHING;
										Setting.isCheckUpdate = false;
										Setting.LATEST_ASK_UPDATE = mobile_Date;
										editor.putString("LATEST_ASK_UPDATE", Setting.LATEST_ASK_UPDATE);
										editor.putString("APP_UPDATE_TIME", ut);
										editor.commit();
									}
								}
							} else if (action == Setting.enumWebAction.UpdateImage) {
								// UpdateImage stores the image list in imagetemp through DataToDB,
								// then starts a download batch after 500 ms with the IDs from
								// DBUtils.GetID(DBUtils.mUpdated_ImageID). With no images the run
								// goes straight to UpdateInfo.
								currentAction = Setting.UpdateAction.IMAGE_COUNT;

								Setting.APP_DownloadImageCount = 0;
								JSONObject json2 = json.getJSONObject("image");
								int NoofImage = json2.getInt("count");
								json2.getString("ut");
								Setting.APP_DownloadImageCount = NoofImage;
								Setting.log("[CountImage] count:" + NoofImage);
								if (NoofImage > 0) {
									JSONArray jRecord = json2.getJSONArray("result");
									DBUtils.DataToDB(getActivity(), Setting.enumTable.ImageTemp.ordinal(), "imagetemp",
											jRecord, "");
								}

								if (NoofImage > 0) {
									Setting.singleTaskRunning = true;
									Setting.log("Image downloadHandler: " + DBUtils.GetID(DBUtils.mUpdated_ImageID));
									new downloadHandler(DBUtils.GetID(DBUtils.mUpdated_ImageID), false).sleep(500);
								} else {
									// Goes to next item
									currentAction = Setting.UpdateAction.POST_UPDATE_INFO;
									UpdateDB(Setting.enumWebAction.UpdateInfo);
								}

							} else if (action == Setting.enumWebAction.UpdateInfo) {
								// The final data is written off the main thread by DBUpdateTask,
								// which also finishes the run.
								currentAction = Setting.UpdateAction.WRITTING_DB;
								new DBUpdateTask(json).execute();
							} else {
								// A response for any other action is read for its Description and
								// reported as an update error.
								json.getString("Description");
								MainFragmentActivity.progDialog.dismiss();
								errorDialog(1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							MainFragmentActivity.progDialog.dismiss();
							errorDialog(1);
						} catch (Exception e) {
							e.printStackTrace();
							MainFragmentActivity.progDialog.dismiss();
							errorDialog(1);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						MainFragmentActivity.progDialog.dismiss();
						errorDialog(1);
					} catch (Exception e) {
						e.printStackTrace();
						MainFragmentActivity.progDialog.dismiss();
						errorDialog(1);
					}
				}
			}
		};

		if (isNetworkAvailable()) {
			if (URLpath.startsWith("http://")) {
				HttpConnection mPost = new HttpConnection(handler, act);
				mPost.post(URLpath, MainFragment.this.jsonPath, fname, pairs, inVal, Setting.connection_user,
						Setting.connection_pwd);
			} else if (URLpath.startsWith("https://")) {

				HttpConnection mPost = new HttpConnection(handler, act);

				mPost.httpspost(URLpath, MainFragment.this.jsonPath, fname, pairs, inVal, port, Setting.connection_user,
						Setting.connection_pwd, Setting.isAuSign);
			}
		}
	}

	/**
	 * Reports whether an active network exists; it does not check that the network is connected.
	 * It returns false when the fragment is detached, which stops UpdateDB and the download queue
	 * from sending.
	 */
	private boolean isNetworkAvailable() {
		if (getActivity() != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			Setting.log("isNetworkAvailable");
			return activeNetworkInfo != null;
		} else {
			return false;
		}

	}

	/**
	 * Code 0 means success, 1 means update error, and 2 means no connection.
	 */
	private void errorDialog(int errCode) {
		try {
			// getResources throws when the fragment is not attached, and the catch then drops the
			// dialog. An unknown code shows the title with no message. The confirm button only
			// closes the dialog.
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(getActivity());
			MyAlertDialog.setTitle(getResources().getString(R.string.app_name));
			switch (errCode) {
			case 0:
				MyAlertDialog.setMessage(getResources().getString(R.string.UpdateSucceed));
				break;
			case 1:
				MyAlertDialog.setMessage(getResources().getString(R.string.UpdateErr));
				break;
			case 2:
				MyAlertDialog.setMessage(getResources().getString(R.string.noConn));
				break;
			}

			MyAlertDialog.setNegativeButton(getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			MyAlertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Registers a handler for one image URL in Setting.uh_array. The request itself is started
	 * later by checkUpdateListFlag. A failure counts toward FileFail and, like a finished
	 * DownloadTask, lets checkUpdateListFlag end the batch or send the next request. A success
	 * hands the saved bytes to DownloadTask.
	 */
	public void downloadFromUrl(final Context mContext, final String table, final String id, final String where,
			final String[] column, final String DownloadUrl, final String fpath, final int count) {

		// The response bytes are stored in jsonPath under this name and then read back into memory
		// for DownloadTask.
		final String fname = Setting.UrlRemoveSpChar(DownloadUrl) + ".json";
		Setting.log(fname);
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case HttpConnection.DID_START:
					Setting.log("http Thread - Starting connection...");
					Setting.log("Start Download ->" + DownloadUrl);
					break;
				case HttpConnection.DID_ERROR:
					Exception e = (Exception) message.obj;
					e.printStackTrace();
					// A failure still counts as a finished file, so the batch can reach its size
					// and end; checkUpdateListFlag then sends the next queued request.
					MainFragment.this.FileFail++;
					MainFragment.this.TotalFail++;
					checkUpdateListFlag(count, Setting.isRecoveryMode);
					break;
				case HttpConnection.DID_SUCCEED:
					new DownloadTask(mContext, table, id, where, column, DownloadUrl, fpath, count,
							Setting.ExtractJsonStream(MainFragment.this.jsonPath, fname)).execute();

					break;

				}
			}
		};
		// Queued, not sent. checkUpdateListFlag takes entries from index 0, so downloads go one at
		// a time in row order.
		Setting.uh_array.add(new UrlHandler(handler, DownloadUrl));
	}

	/**
	 * Deletes the local files of image rows that have a Photo path but whose Status is not 1, and
	 * clears Photo on each row whose file existed. Rows whose file is already gone keep their
	 * path. An error on one row is ignored and the loop goes on.
	 */
	private void deleteImage() {
		MySQLiteOpenHelper db = new MySQLiteOpenHelper(getActivity(), "eBuildingDB.sqlite", null, 2, null, null, null);
		String table = "image";
		String[] column = new String[] { "ImageID", "Photo" };
		String[] column_u = new String[] { "Photo" };
		StringBuffer where = new StringBuffer();
		where.append(" Photo <> ''");
		where.append(" AND ");
		where.append("Status <> 1");
		String[] nullValue = new String[] {""};

		Cursor c = db.select(table, column, where.toString(), null, null, null, null);
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				String path = c.getString(1);
				try {
					File file = new File(path);
					if (file.exists()) {
						file.delete();
						
						db.update(table, column_u, nullValue, "ImageID = ?", new String[]{c.getString(0)});
					}

				} catch (Exception e) {

				}
			}
		}
		c.close();
		db.close();
	}

	/**
	 * Called once when a batch is built and once after each file finishes. When successes plus
	 * failures reach the batch size the batch ends; otherwise it sends the first queued request
	 * and removes it from the queue. With 3 files, 2 ≠ 3 after the second finishes, so the third
	 * is sent; after the third, 3 == 3 and the batch ends.
	 */
	private void checkUpdateListFlag(int download_count, boolean isRecoveryMode) {
		Setting.log("File Download - download count:" + download_count + ",FileSuccess:" + FileSuccess + ",FileFail:"
				+ FileFail);
		if ((FileSuccess + FileFail) == download_count) {
			ConnectionManager.getInstance().clearQueue();
			Setting.log("Download Image - End Time" + new Date());
			// Ending a batch clears the HTTP queue and removes the files of inactive image rows.
			deleteImage();
			if (isRecoveryMode) {
				Setting.isRecoveryMode = false;
				MainFragmentActivity.progDialog.dismiss();
				currentAction = Setting.UpdateAction.DO_NOTHING;
			} else {
				// singleTaskRunning and recovery mode are cleared only when every file succeeded.
				// After any failure they stay set, and the run still moves on to UpdateInfo.
				if (download_count == FileSuccess) {
					Setting.isRecoveryMode = false;
					Setting.singleTaskRunning = false;
				}
				MainFragmentActivity.progDialog.setMessage(getResources().getString(R.string.download) + "\n"
						+ getResources().getString(R.string.wait));
				currentAction = Setting.UpdateAction.POST_UPDATE_INFO;
				UpdateDB(Setting.enumWebAction.UpdateInfo);
			}
			FileSuccess = 0;
			FileFail = 0;
		} else {
			// Nothing is sent while paused or without a network. Without a network the entry stays
			// queued; a pause has already emptied the queue, and the next setGridUI restarts the
			// image step.
			if (Setting.uh_array.size() > 0 && this.isResumed) {
				String fname = Setting.UrlRemoveSpChar(Setting.uh_array.get(0).getUrl()) + ".json";
				Setting.log(fname);
				if (isNetworkAvailable()) {
					if (Setting.uh_array.get(0).getUrl().startsWith("http://")) {
						HttpConnection mPost = new HttpConnection(Setting.uh_array.get(0).getHandler(), act);
						mPost.post(Setting.uh_array.get(0).getUrl(), MainFragment.this.jsonPath, fname, null, 0,
								Setting.connection_user, Setting.connection_pwd);
					} else if (Setting.uh_array.get(0).getUrl().startsWith("https://")) {
						HttpConnection mPost = new HttpConnection(Setting.uh_array.get(0).getHandler(), act);
						mPost.httpspost(Setting.uh_array.get(0).getUrl(), MainFragment.this.jsonPath, fname, null, 0,
								443, Setting.connection_user, Setting.connection_pwd, Setting.isAuSign);
					}
					Setting.uh_array.remove(0);
				}
			}
			
		}
	}

	/**
	 * Saves one downloaded body to its final path off the main thread, then records that path in
	 * the database on the main thread. fpath is rewritten by DBUtils.changeExtensionToEbuild, and
	 * the rewritten path is the one saved and stored. Whatever the outcome, onPostExecute calls
	 * checkUpdateListFlag so the batch moves on.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Integer> {
		private Context mContext;
		private String table;
		private String id;
		private String where;
		private String[] column;
		private String DownloadUrl;
		private String fpath;
		private int count;
		private byte[] response;

		public DownloadTask(Context mContext, String table, String id, String where, String[] column,
				String DownloadUrl, String fpath, int count, byte[] response) {
			this.mContext = mContext;
			this.table = table;
			this.id = id;
			this.where = where;
			this.column = column;
			this.DownloadUrl = DownloadUrl;
			this.fpath = DBUtils.changeExtensionToEbuild(fpath);
			this.count = count;
			this.response = response;

			Log.d("fpath", fpath);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {

				if (result == 0) {
					MySQLiteOpenHelper db = new MySQLiteOpenHelper(mContext, "eBuildingDB.sqlite", null, 2, null, null,
							null);
					String[] values = new String[] { id, fpath };
					Setting.log("DB Modify File Path : " + fpath);
					// Writes ImageID and the new Photo path into the row matched by ImageID = ?
					// with this ID.
					db.update(table, column, values, where, new String[] { id });
					db.close();
					// Shows the successes so far over the batch size, for example 4 / 10.
					MainFragmentActivity.progDialog.setMessage(
							getResources().getString(R.string.download) + "\n" + FileSuccess + " / " + count);
					MainFragmentActivity.progDialog.setMax(count);
				}
				checkUpdateListFlag(count, Setting.isRecoveryMode);
			} catch (Exception e) {
				Setting.log("onPostExecute");
				e.printStackTrace();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				File cacheDirectory = Setting.getCacheDirectory(mContext, "images");
				if (!cacheDirectory.exists()) {
					cacheDirectory.mkdirs();
					// prevent media from scanning folder
					new File(cacheDirectory, ".nomedia").createNewFile();
				}
				// The extension is whatever follows the last dot of the rewritten path; for
				// /x/a.b.png it is png.
				String[] filenameArray = fpath.split("\\.");
				String extension = filenameArray[filenameArray.length - 1];
				// The body goes first to a temp file in the images cache, named by the current
				// time, so the final path is written only by the resize or copy step below.
				File tempFilePath = new File(cacheDirectory, System.currentTimeMillis() + "." + extension);
				if (tempFilePath.exists()) {
					tempFilePath.delete();
				}

				FileOutputStream fos = new FileOutputStream(tempFilePath);
				fos.write(this.response);
				response = null;
				fos.flush();
				fos.close();

				Setting.log("getFreeMemorySizeKB:" + Setting.getFreeMemorySizeKB());
				Setting.log("memSize:" + Setting.memSize(Setting.getLocalPath("")));
				// Extensions containing EBUILDJ in any letter case go through Setting.resizePhoto,
				// which is given fpath as the output with the "medium" option. All other
				// extensions are copied byte for byte. A null result from resizePhoto is only
				// logged, and the task still counts a success.
				if (extension.toUpperCase().contains("EBUILDJ")) {
					File file = Setting.resizePhoto(mContext,tempFilePath.getAbsolutePath(), extension, "medium", fpath);
					if(file == null)
					{
						Setting.log("Stop all image download");
					}
				} else {
					FileInputStream fis = new FileInputStream(tempFilePath.getAbsolutePath());
					FileOutputStream fos1 = new FileOutputStream(fpath);
					Setting.copy(fis, fos1);
					fis.close();
					fos1.close();
				}
				System.gc();
				// Incremented on the background thread. checkUpdateListFlag reads the counters in
				// onPostExecute, after this method returns.
				FileSuccess++;
				return 0;
			} catch (FileNotFoundException e) {
				Setting.log("doInBackground Error");
				e.printStackTrace();
				FileFail++;
				TotalFail++;
				return 1;
			} catch (IOException e) {
				Setting.log("doInBackground Error");
				e.printStackTrace();
				FileFail++;
				TotalFail++;
				return 1;
			} catch (Exception e) {
				Setting.log("doInBackground Error");
				e.printStackTrace();
				FileFail++;
				TotalFail++;
				return 1;
			}

		}

	}

	/**
	 * Writes the full update response into eight local tables, in the same fixed order as the
	 * CountAll check, and finishes the run on the main thread. ut is overwritten by each section,
	 * so the saved update time is the disclaimer section's. Any parse or write error returns 1,
	 * and by then any earlier sections have already been passed to DataToDB.
	 */
	private class DBUpdateTask extends AsyncTask<Void, Void, Integer> {
		private String ut;
		private JSONObject json;

		public DBUpdateTask(JSONObject json) {
			this.json = json;
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try {
				int NoofTable = Integer.parseInt(json.getString("count"));

				if (NoofTable > 0) {
					JSONObject json2 = json.getJSONArray("result").getJSONObject(0).getJSONObject("building");
					int NoofBuilding = json2.getInt("count");
					this.ut = json2.getString("ut");
					if (NoofBuilding > 0) {
						JSONArray jRecord = json2.getJSONArray("result");
						DBUtils.DataToDB(getActivity(), Setting.enumTable.Building.ordinal(), "building", jRecord, "");
					}

					json2 = json.getJSONArray("result").getJSONObject(1).getJSONObject("building_image");
					int NoofBuildingImage = json2.getInt("count");
					this.ut = json2.getString("ut");
					if (NoofBuildingImage > 0) {
						JSONArray jRecord = json2.getJSONArray("result");
						DBUtils.DataToDB(getActivity(), Setting.enumTable.BuildingImage.ordinal(), "building_image",
								jRecord, "");
					}

					json2 = json.getJSONArray("result").getJSONObject(2).getJSONObject("field");
					int NoofField = json2.getInt("count");
					this.ut = json2.getString("ut");
					if (NoofField > 0) {
						JSONArray jRecord = json2.getJSONArray("result");
						DBUtils.DataToDB(getActivity(), Setting.enumTable.Field.ordinal(), "field", jRecord, "");
					}

					json2 = json.getJSONArray("result").getJSONObject(3).getJSONObject("field_data");
					int NoofFieldData = json2.getInt("count");
					this.ut = json2.getString("ut");
					if (NoofFieldData > 0) {
						JSONArray jRecord = json2.getJSONArray("result");
						DBUtils.DataToDB(getActivity(), Setting.enumTable.FieldData.ordinal(), "field_data", jRecord,
								"");
					}

					json2 = json.getJSONArray("result").getJSONObject(4).getJSONObject("image");
					int NoofImage = json2.getInt("count");
					this.ut = json2.getString("ut");
					if (NoofImage > 0) {
						JSONArray jRecord = json2.getJSONArray("result");
						DBUtils.DataToDB(getActivity(), Setting.enumTable.Image.ordinal(), "image", jRecord, "");
					}

					json2 = json.getJSONArray("result").getJSONObject(5).getJSONObject("news");
					int NoofNews = json2.getInt("count");
					this.ut = json2.getString("ut");
					if (NoofNews > 0) {
						JSONArray jRecord = json2.getJSONArray("result");
						DBUtils.DataToDB(getActivity(), Setting.enumTable.News.ordinal(), "news", jRecord, "");
					}

					json2 = json.getJSONArray("result").getJSONObject(6).getJSONObject("theme");
					int NoofTheme = json2.getInt("count");
					this.ut = json2.getString("ut");
					if (NoofTheme > 0) {
						JSONArray jRecord = json2.getJSONArray("result");
						DBUtils.DataToDB(getActivity(), Setting.enumTable.Theme.ordinal(), "theme", jRecord, "");
					}

					json2 = json.getJSONArray("result").getJSONObject(7).getJSONObject("disclaimer");
					int NoofDisclaimer = json2.getInt("count");
					this.ut = json2.getString("ut");
					if (NoofDisclaimer > 0) {
						JSONArray jRecord = json2.getJSONArray("result");
						DBUtils.DataToDB(getActivity(), Setting.enumTable.Disclaimer.ordinal(), "disclaimer", jRecord,
								"");
					}
				}
			} catch (Exception e) {
				return 1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (MainFragmentActivity.progDialog.isShowing()) {
				MainFragmentActivity.progDialog.dismiss();
			}
			if (wl.isHeld()) {
				wl.release();
			}
			currentAction = Setting.UpdateAction.DO_NOTHING;
			Setting.isNewsUpdate = false;
			Setting.isCheckUpdate = false;

			GetDB_Project();

			Setting.DeleteFileOrDirectory(jsonPath);

			if (result == 0) {
				Setting.LATEST_ASK_UPDATE = mobile_Date;
				editor.putString("LATEST_ASK_UPDATE", Setting.LATEST_ASK_UPDATE);
				editor.putString("APP_UPDATE_TIME", this.ut);
				editor.commit();
				Setting.log("Setting APP_UPDATE_TIME:" + this.ut);
				errorDialog(0);
			} else {
				errorDialog(1);
			}
		}

	};

	/**
	 * Clicks are ignored while the landing animation runs. Each theme button checks the tag of its
	 * own btnTheme slot (theme6 is slot 4, theme9 is slot 7); an empty tag returns without
	 * navigating. Otherwise the tagged theme ID selects the theme, its localised name is looked up
	 * and sent with the analytics event, and act.FragmentControl switches fragment.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!Setting.LandingAnimationDislpayFlag) {
				String themeName;
				switch (v.getId()) {
				case R.id.btn_News:
					AppSetting.CURRENT_ITEM_TAB = 0;
					AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_NEWS;
					break;
				case R.id.btn_Settings:
					AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_SETTING;
					break;
				case R.id.imageButton_theme2:
					if (GetThemeButton(1).getTag().toString().length() > 0) {
						AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
						AppSetting.SELECTED_THEMEID = v.getTag().toString();
						Setting.mSelectedFrameData = DBUtils.DB_GetTheme(AppSetting.SELECTED_THEMEID);
						themeName = DBUtils.DB_GetFieldData(Setting.mSelectedFrameData.getThemeID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(),1);
						Setting.sendGAEvent("theme", "selection",  themeName, Integer.parseInt(AppSetting.SELECTED_THEMEID));
					} else {
						return;
					}
					break;
				case R.id.imageButton_theme3:
					// Dims the logo background on every theme3 tap. This happens before the tag
					// check, so it runs even when the slot is empty.
					imgLogo.getBackground().setAlpha(alphaValue);
					if (GetThemeButton(2).getTag().toString().length() > 0) {
						AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
						AppSetting.SELECTED_THEMEID = v.getTag().toString();
						Setting.mSelectedFrameData = DBUtils.DB_GetTheme(AppSetting.SELECTED_THEMEID);
						themeName = DBUtils.DB_GetFieldData(Setting.mSelectedFrameData.getThemeID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(),1);
						Setting.sendGAEvent("theme", "selection",  themeName, Integer.parseInt(AppSetting.SELECTED_THEMEID));
					} else {
						return;
					}
					break;
				case R.id.imageButton_theme6:
					if (GetThemeButton(4).getTag().toString().length() > 0) {
						AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
						AppSetting.SELECTED_THEMEID = v.getTag().toString();
						Setting.mSelectedFrameData = DBUtils.DB_GetTheme(AppSetting.SELECTED_THEMEID);
						themeName = DBUtils.DB_GetFieldData(Setting.mSelectedFrameData.getThemeID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(),1);
						Setting.sendGAEvent("theme", "selection",  themeName, Integer.parseInt(AppSetting.SELECTED_THEMEID));
					} else {
						return;
					}
					break;
				case R.id.imageButton_theme4:
					if (GetThemeButton(3).getTag().toString().length() > 0) {
						AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
						AppSetting.SELECTED_THEMEID = v.getTag().toString();
						Setting.mSelectedFrameData = DBUtils.DB_GetTheme(AppSetting.SELECTED_THEMEID);
						themeName = DBUtils.DB_GetFieldData(Setting.mSelectedFrameData.getThemeID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(),1);
						Setting.sendGAEvent("theme", "selection",  themeName, Integer.parseInt(AppSetting.SELECTED_THEMEID));
					} else {
						return;
					}
					break;
				case R.id.imageButton_theme8:
					if (GetThemeButton(6).getTag().toString().length() > 0) {
						AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
						AppSetting.SELECTED_THEMEID = v.getTag().toString();
						Setting.mSelectedFrameData = DBUtils.DB_GetTheme(AppSetting.SELECTED_THEMEID);
						themeName = DBUtils.DB_GetFieldData(Setting.mSelectedFrameData.getThemeID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(),1);
						Setting.sendGAEvent("theme", "selection",  themeName, Integer.parseInt(AppSetting.SELECTED_THEMEID));
					} else {
						return;
					}
					break;
				case R.id.imageButton_theme7:
					if (GetThemeButton(5).getTag().toString().length() > 0) {
						AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
						AppSetting.SELECTED_THEMEID = v.getTag().toString();
						Setting.mSelectedFrameData = DBUtils.DB_GetTheme(AppSetting.SELECTED_THEMEID);
						themeName = DBUtils.DB_GetFieldData(Setting.mSelectedFrameData.getThemeID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(),1);
						Setting.sendGAEvent("theme", "selection",  themeName, Integer.parseInt(AppSetting.SELECTED_THEMEID));
					} else {
						return;
					}
					break;
				case R.id.imageButton_theme1:
					if (GetThemeButton(0).getTag().toString().length() > 0) {
						AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
						AppSetting.SELECTED_THEMEID = v.getTag().toString();
						Setting.mSelectedFrameData = DBUtils.DB_GetTheme(AppSetting.SELECTED_THEMEID);
						themeName = DBUtils.DB_GetFieldData(Setting.mSelectedFrameData.getThemeID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(),1);
						Setting.sendGAEvent("theme", "selection",  themeName, Integer.parseInt(AppSetting.SELECTED_THEMEID));
					} else {
						return;
					}
					break;
				case R.id.imageButton_theme9:
					if (GetThemeButton(7).getTag().toString().length() > 0) {
						AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
						AppSetting.SELECTED_THEMEID = v.getTag().toString();
						Setting.mSelectedFrameData = DBUtils.DB_GetTheme(AppSetting.SELECTED_THEMEID);
						themeName = DBUtils.DB_GetFieldData(Setting.mSelectedFrameData.getThemeID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(),1);
						Setting.sendGAEvent("theme", "selection",  themeName, Integer.parseInt(AppSetting.SELECTED_THEMEID));
					} else {
						return;
					}
					break;
				case R.id.btn_Privacy:
					AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PRIVACY;
					break;
				case R.id.btn_Disclaimer:
					AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_DISCLAIMER;
					break;
				default:
					break;
				}
				Setting.log("SELECTED_THEMEID:" + AppSetting.SELECTED_THEMEID);
				// Cleared so that the next init waits 800 ms before building the grid.
				Setting.isChnageFontSize = false;
				act.FragmentControl();
				
			}
		}

	};

	/**
	 * Carries one web action to PostToServer after a delay. CountAll and UpdateInfo post to
	 * APP_UPDATE_URL and UpdateImage posts to APP_IMAGE_URL, each with the saved update time as
	 * ut; UpdateInfo first empties the temporary image table. removeMessages in sleep clears only
	 * this instance's pending message, and UpdateDB makes a new instance for each call.
	 */
	private class ServerHandler extends Handler {
		private Setting.enumWebAction action;

		public ServerHandler(Setting.enumWebAction action) {
			Setting.log("Action:" + action.toString());
			this.action = action;

		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 12) {
				if (action == Setting.enumWebAction.UpdateInfo || action == Setting.enumWebAction.CountAll) {
					// Clear temporary image records
					if (action == Setting.enumWebAction.UpdateInfo) {
						DBUtils.ClearImageTemp();
					}
					List<NameValuePair> pairs1 = new ArrayList<NameValuePair>();
					pairs1.add(new BasicNameValuePair("ut", String.valueOf(Setting.APP_UPDATE_TIME)));
					DBUtils.mUpdated_ImageID.clear();
					PostToServer(action, Setting.APP_UPDATE_URL, pairs1, 0, 443);
				} else if (action == Setting.enumWebAction.UpdateImage) {
					List<NameValuePair> pairs2 = new ArrayList<NameValuePair>();
					pairs2.add(new BasicNameValuePair("ut", String.valueOf(Setting.APP_UPDATE_TIME)));
					PostToServer(action, Setting.APP_IMAGE_URL, pairs2, 0, 443);
				}

			}
		}

		public void sleep(long delayMillis) {
			this.removeMessages(12);
			sendMessageDelayed(obtainMessage(12), delayMillis);
		}
	};

	/**
	 * Starts a download batch after a delay. The counters are reset first so that
	 * checkUpdateListFlag compares against this batch only.
	 */
	private class downloadHandler extends Handler {
		String imageID = "";
		Boolean isRecoverImage = true;

		public downloadHandler(String imageID, Boolean isRecoverImage) {
			Setting.log("downloadHandler ImageID: " + imageID);
			this.imageID = imageID;
			this.isRecoverImage = isRecoverImage;
		}

		public void handleMessage(Message msg) {
			if (msg.what == 10) {
				FileFail = 0;
				FileSuccess = 0;
				downloadImage(this.imageID, this.isRecoverImage);
			}
		}

		public void sleep(long delayMillis) {
			this.removeMessages(10);
			sendMessageDelayed(obtainMessage(10), delayMillis);
		}
	};

	/**
	 * Runs setGridUI after the delay given to sleep. This fragment uses a single instance, so a
	 * new sleep replaces any pending message 11.
	 */
	private class LogoDisplayHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 11) {
				setGridUI();
			}
		}

		public void sleep(long delayMillis) {
			this.removeMessages(11);
			sendMessageDelayed(obtainMessage(11), delayMillis);
		}
	};

}
