package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import hk.gov.jalvizo.activity.MainFragment;
import hk.gov.jalvizo.activity.MainFragmentActivity;
import hk.gov.jalvizo.activity.UserSettingFragment;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.dataset.NewsData;
import hk.gov.jalvizo.setting.Setting;

/** Content update and recovery, the news refresh and push against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
	/**
	 * The update time the content server reports. Only a successful update with data stores it as
	 * APP_UPDATE_TIME.
	 */
	private static final String SERVER_UT = "2015-03-02 09:30:00";

	@Before
	public void setUp() {
		// The lists cleared below are static and keep the previous test's frames, update rows and
		// updated image ids.
		Stubs.contentServer();
		AppSetting.CURRENT_FONT_Theme = R.style.Theme_Medium;
		Setting.mArrayFrameData.clear();
		Setting.uh_array.clear();
		DBUtils.mUpdated_ImageID.clear();
	}

	@Test
	public void dailyUpdateFromMainScreenDownloadsImagesWritesTablesAndShowsNewTheme() {
		AppRun run = toMainScreen();
		press(dialogSaying(run, R.string.str_update), DialogInterface.BUTTON_POSITIVE);
		dialogSaying(run, R.string.UpdateSucceed);

		// Downloaded images are stored under the local path with the .ebuildj extension.
		for (String f : new String[] { "t2_en", "menu2", "b101_g1", "b102_header" }) {
			assertTrue(f, new File(Setting.getLocalPath(f + ".ebuildj")).exists());
		}
		// Audio is stored with .ebuildm.
		assertTrue(new File(Setting.getLocalPath("a101.ebuildm")).exists());
		assertEquals("Harbour Heritage", DBUtils.DB_GetTheme("2").getName());
		assertEquals("Harbour Heritage", DBUtils.DB_GetFieldData(2, 1, 0, 1));
		assertEquals(2, DBUtils.DB_GetGalleryData(101).size());
		assertNotNull(DBUtils.DB_GetNews(1, 102));
		assertTrue(DBUtils.DB_GetDisclaimer(1).startsWith("The information in this application"));
		assertEquals(SERVER_UT, prefs(run).getString("APP_UPDATE_TIME", ""));
		// Theme 2's button is tagged only once the grid redraws with the new theme. Theme 1 keeps
		// tag 1.
		run.waitFor(() -> Integer.valueOf(2).equals(run.view(R.id.imageButton_theme2).getTag()), 5000);
		assertEquals(1, run.view(R.id.imageButton_theme1).getTag());
	}

	@Test
	public void updateFromSettingsWritesDataThenAnswersNoUpdateWhenNothingIsNewer() {
		AppRun run = toMainScreen();
		press(dialogSaying(run, R.string.str_update), DialogInterface.BUTTON_NEGATIVE);
		// The main screen's buttons respond only after the landing animation ends.
		run.waitFor(() -> !Setting.LandingAnimationDislpayFlag, 10000);
		run.click(R.id.btn_Settings);
		assertEquals(AppSetting.FRAG_SETTING, AppSetting.CURRENT_FRAGMENT_ID);

		run.clickShown(R.id.btn_update);
		press(dialogSaying(run, R.string.str_update), DialogInterface.BUTTON_POSITIVE);
		dialogSaying(run, R.string.UpdateSucceed);
		assertEquals(SERVER_UT, prefs(run).getString("APP_UPDATE_TIME", ""));
		assertTrue(((TextView) run.view(R.id.textView_last)).getText().toString().contains(SERVER_UT));
		assertNotNull(DBUtils.DB_GetTheme("2"));
		assertTrue(new File(Setting.getLocalPath("b102_g2.ebuildj")).exists());

		// Nothing is newer than the stored time now. The answer is no_update, the time stays and
		// the progress closes.
		run.clickShown(R.id.btn_update);
		dialogSaying(run, R.string.no_update);
		assertEquals(SERVER_UT, prefs(run).getString("APP_UPDATE_TIME", ""));
		assertFalse(MainFragmentActivity.progDialog.isShowing());
	}

	/** Settings: a zero count ends the update; failed image downloads lead on to the data, whose zero count keeps the update time; a turn drops a pending request. */
	@Test
	public void settingsUpdateEndsOnZeroCountsAndAfterFailedImageDownloads() {
		AppRun run = AppRun.launchToMainScreen();
		run.click(R.id.btn_Settings);
		// A server that answers every request with a zero count.
		String zero = Stubs.replying("{\"count\":0}") + "/update";
		Setting.APP_UPDATE_URL = zero;
		run.clickShown(R.id.btn_update);
		dialogSaying(run, R.string.no_update);
		assertFalse(MainFragmentActivity.progDialog.isShowing());

		// The update URL must take the working host before the host is closed, so the update list
		// still comes and only the images fail.
		Setting.APP_UPDATE_URL = Setting.APP_HOST_URL + "/update";
		Setting.APP_HOST_URL = "http://127.0.0.1:1"; // the images' host, closed here
		run.clickShown(R.id.btn_update);
		press(dialogSaying(run, R.string.str_update), DialogInterface.BUTTON_POSITIVE);
		// This switch happens after confirming, when the image requests already go to the closed
		// host. The data request that follows gets the zero count.
		Setting.APP_UPDATE_URL = zero; // for the data request
		dialogSaying(run, R.string.UpdateSucceed);
		assertFalse(MainFragmentActivity.progDialog.isShowing());
		// A zero count on the data leaves the update time unwritten.
		assertFalse(prefs(run).contains("APP_UPDATE_TIME"));

		// the device turns before the tapped update's request goes out
		run.clickShown(R.id.btn_update);
		MainFragmentActivity turned = run.recreate().activity;
		// One second lets the dropped request's time pass. The new activity must still show
		// Settings.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNotNull(turned.findViewById(R.id.btn_update));
	}

	/** Settings: a pause leaves the update prompt uncovered; leaving after a failed update lets the screen dim; a removed image folder is made again. */
	@Test
	public void settingsUpdatePromptSurvivesPauseLeavingReleasesWakeLockAndImageFolderIsRemade() {
		AppRun run = AppRun.launchToMainScreen();
		run.click(R.id.btn_Settings);
		// Only the image list's host is closed, so confirming leads to noConn.
		Setting.APP_IMAGE_URL = "http://127.0.0.1:1/image";
		run.clickShown(R.id.btn_update);
		AlertDialog prompt = dialogSaying(run, R.string.str_update);
		// A pause and resume while the prompt shows must not open the progress over it.
		run.controller.pause().resume();
		assertFalse(MainFragmentActivity.progDialog.isShowing());
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		dialogSaying(run, R.string.noConn);
		// The wake lock is still held after the failure, until the screen is left.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// the screen leaves as its slide-out animation ends, drawn frame by frame
		run.drawUntil(() -> run.activity.getSupportFragmentManager().findFragmentByTag(UserSettingFragment.class.getName()) == null);
		assertFalse(lock.isHeld());

		// This is restored before the next update, which must succeed.
		Setting.APP_IMAGE_URL = Setting.APP_HOST_URL + "/image";
		run.waitForMainButtons();
		run.click(R.id.btn_Settings);
		// This waits until Settings has fully replaced the main fragment before touching the
		// folder.
		run.drawUntil(() -> run.activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()) == null);
		File folder = Setting.getAssetDirectory(run.activity, "image");
		Setting.DeleteFileOrDirectory(folder);
		// delete() returns true only for an empty directory it removed, so this proves the folder
		// is gone.
		assertTrue(folder.delete());
		run.clickShown(R.id.btn_update);
		press(dialogSaying(run, R.string.str_update), DialogInterface.BUTTON_POSITIVE);
		dialogSaying(run, R.string.UpdateSucceed);
		assertTrue(new File(folder, "b102_g2.ebuildj").exists());
	}

	/** Image files whose host cannot be reached each end as a failure, so the batch ends and the data update follows. */
	@Test
	public void unreachableImageFilesEndTheirBatchAndTheUpdateCompletes() {
		AppRun run = toMainScreen();
		Setting.APP_HOST_URL = "http://127.0.0.1:1"; // the files' host only; the update and image lists still come
		press(dialogSaying(run, R.string.str_update), DialogInterface.BUTTON_POSITIVE);
		dialogSaying(run, R.string.UpdateSucceed);
		assertFalse(MainFragmentActivity.progDialog.isShowing());
		// The title image failed, yet the theme's data was still written.
		assertFalse(new File(Setting.getLocalPath("t2_en.ebuildj")).exists());
		assertEquals("Harbour Heritage", DBUtils.DB_GetTheme("2").getName());
	}

	/** A pause and resume while the daily check is out takes the wake lock again; cancelling the update lets it go. */
	@Test
	public void cancelledUpdateReleasesTheWakeLockTakenAgainOnResume() {
		AppRun run = AppRun.launchPastSplash();
		run.click(R.id.btn_disclaimer_ok);
		run.waitFor(() -> run.view(R.id.btn_News) != null, 5000);
		// The pause and resume come while the daily check is out, so the resume takes a new lock.
		run.controller.pause().resume();
		AlertDialog prompt = dialogSaying(run, R.string.str_update);
		press(prompt, DialogInterface.BUTTON_NEGATIVE);
		run.waitFor(() -> !prompt.isShowing(), 5000);
		// This is the lock taken on resume.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void unreachableServerGivesNoConnectionAndKeepsUpdateTime() {
		AppRun run = AppRun.launchPastSplash();
		// the same server address setting, pointed at a closed port
		Setting.APP_UPDATE_URL = "http://127.0.0.1:18099/update";
		run.click(R.id.btn_disclaimer_ok);
		dialogSaying(run, R.string.noConn);
		assertFalse(MainFragmentActivity.progDialog.isShowing());
		assertFalse(prefs(run).contains("APP_UPDATE_TIME"));
		assertFalse(prefs(run).contains("LATEST_ASK_UPDATE"));
	}

	/** A start that restores a missing image file, then downloads a confirmed update, writes the update. */
	@Test
	public void missingImageFileIsRestoredAndTheSameStartsUpdateWritesTables() {
		AppRun run = AppRun.launchPastSplash();
		File title = new File(Setting.getLocalPath("t1_en.ebuildj"));
		// delete() is false for a missing file, so the file is known to have existed.
		assertTrue(title.delete());
		run.click(R.id.btn_disclaimer_ok);
		// the clock moves in small steps, so the restore ends before the grid's second refresh draws it
		run.waitFor(() -> run.view(R.id.imageButton_theme1) != null
				&& Integer.valueOf(1).equals(run.view(R.id.imageButton_theme1).getTag()), 30000, 10);
		assertTrue(title.exists());
		assertEquals(title.getPath(), DBUtils.GetImageFile(run.activity, "1")); // the restored path is kept in its image row
		press(dialogSaying(run, R.string.str_update), DialogInterface.BUTTON_POSITIVE);
		dialogSaying(run, R.string.UpdateSucceed);
		assertEquals("Harbour Heritage", DBUtils.DB_GetTheme("2").getName());
		assertEquals(SERVER_UT, prefs(run).getString("APP_UPDATE_TIME", ""));
		assertEquals(0, DBUtils.isRecoverFiles());
	}

	/** A start that finds the image folder itself removed makes it again and restores the files into it. */
	@Test
	public void removedImageFolderIsMadeAgainAndItsFilesRestored() {
		AppRun run = AppRun.launchPastSplash();
		File title = new File(Setting.getLocalPath("t1_en.ebuildj"));
		Setting.DeleteFileOrDirectory(title.getParentFile());
		assertTrue(title.getParentFile().delete());
		run.click(R.id.btn_disclaimer_ok);
		run.waitFor(title::exists, 30000);
	}

	/** Push: the first start's registration reaches the app server; a pushed message flags the news, which News then refreshes. */
	@Test
	public void firstStartRegistersPushIdAndPushedMessageRefreshesNews() {
		List<String> server = Stubs.contentServer();
		AppRun run = toMainScreen();
		press(dialogSaying(run, R.string.str_update), DialogInterface.BUTTON_NEGATIVE);
		String regId = GCMRegistrar.getRegistrationId(run.activity);
		// Registration gives a non-empty id at once. Reaching the app server needs the service
		// intents run below.
		assertTrue(regId.length() > 0);
		runStartedGcmServices(run);
		assertTrue(GCMRegistrar.isRegisteredOnServer(run.activity));
		run.waitFor(() -> server.contains("registered " + regId), 5000); // the server's output is read on another thread

		// the device hands a pushed message to the app's service
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(run.activity, GCMIntentService.class.getName());
		// The intent names the service class, as the device's delivery does.
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		run.waitFor(() -> Setting.isNewsUpdate, 5000);
		run.waitFor(() -> !Setting.LandingAnimationDislpayFlag, 10000);
		run.click(R.id.btn_News);
		assertEquals(AppSetting.FRAG_NEWS, AppSetting.CURRENT_FRAGMENT_ID);
		run.waitFor(() -> run.view(R.id.newsList) != null && titles(run.view(R.id.newsList)).contains("Weekend guided tours"), 20000);
		assertTrue(titles(run.view(R.id.newsList)).contains("Harbour Heritage theme added"));
		// Opening News after the refresh clears the flag.
		assertFalse(Setting.isNewsUpdate);
	}

	/** Runs the GCMIntentService intents that the app started, as the device would (Robolectric only records them). */
	private static void runStartedGcmServices(AppRun run) {
		Intent started;
		// This drains every recorded start; intents for other services are skipped.
		while ((started = shadowOf(run.activity.getApplication()).getNextStartedService()) != null) {
			if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
				Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
			}
		}
	}

	/** A first start whose registration never reached the server (its service intent is not run): the next start posts the id. */
	@Test
	public void secondLaunchRegistersPushIdWithServerAndThirdFindsItRegistered() {
		List<String> server = Stubs.contentServer();
		AppRun first = AppRun.launchPastSplash();
		String regId = GCMRegistrar.getRegistrationId(first.activity);
		assertTrue(regId.length() > 0);
		// The first start's service intent is never run, so the server has not been told.
		assertFalse(GCMRegistrar.isRegisteredOnServer(first.activity));
		// The first activity is destroyed before the second launch starts.
		first.controller.pause().stop().destroy();

		AppRun second = AppRun.launchPastSplash();
		second.waitFor(() -> GCMRegistrar.isRegisteredOnServer(second.activity), 10000);
		second.waitFor(() -> server.contains("registered " + regId), 10000);
		second.controller.pause().stop().destroy();

		AppRun third = AppRun.launchPastSplash();
		assertEquals(regId, GCMRegistrar.getRegistrationId(third.activity));
		// Exactly one registration line: the third start finds the id registered and posts
		// nothing.
		assertEquals(1, server.stream().filter(("registered " + regId)::equals).count());
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// A list with no adapter yet gives no titles.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((NewsData) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** First launch, then OK on the disclaimer opens the main screen; waits for its grid. */
	private static AppRun toMainScreen() {
		AppRun run = AppRun.launchPastSplash();
		run.click(R.id.btn_disclaimer_ok);
		// the grid's second setGridUI would restart an update confirmed before it
		run.waitFor(() -> run.view(R.id.imageButton_theme1) != null && Integer.valueOf(1).equals(run.view(R.id.imageButton_theme1).getTag()), 20000);
		return run;
	}

	/** Waits for the latest alert dialog to show the given message. */
	private static AlertDialog dialogSaying(AppRun run, int message) {
		String text = run.activity.getString(message);
		run.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// getMessage() is a CharSequence and may be null; String.valueOf makes it comparable.
			return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 120000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
	}

	private static android.content.SharedPreferences prefs(AppRun run) {
		return run.activity.getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE);
	}
}
