package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hk.gov.jalvizo.activity.MainFragmentActivity;
import hk.gov.jalvizo.activity.NewsDetailDialogFragment;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.setting.Setting;

/** The news detail dialog, the update result dialogs and the Settings login button, each through the app; the news screen's odd replies and turns. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Before
	public void reset() {
		// The font theme is static; each test starts with the medium theme.
		AppSetting.CURRENT_FONT_Theme = R.style.Theme_Medium;
	}

	/** A news item longer than APP_NewsMaxSize is cut in the list and a tap opens its detail dialog; a short one opens none. */
	@Test
	public void longNewsItemOpensDetailDialogShortOneNone() throws Exception {
		AppRun run = toMainScreen();
		int lid = Setting.getUSER_LOCALE();
		// A new char array is filled with '\0', so the replace gives APP_NewsMaxSize + 20 'n'
		// characters.
		String content = new String(new char[Setting.APP_NewsMaxSize + 20]).replace('\0', 'n');
		String date = "2015-03-02 09:30:00";
		String older = "2015-03-01 09:30:00";
		DBUtils.DataToDB(run.activity, Setting.enumTable.News.ordinal(), "news", new JSONArray()
				.put(new JSONArray().put(901).put(lid).put("Tours").put(content).put(1).put(date))
				.put(new JSONArray().put(902).put(lid).put("Open").put("Short").put(1).put(older)), "");
		// Field keys are locale times 1000 plus 401 or 402; locale 1 gives 1401 and 1402. They
		// carry the same title and content as the news rows.
		DBUtils.DataToDB(run.activity, Setting.enumTable.FieldData.ordinal(), "field_data", new JSONArray()
				.put(new JSONArray().put(901).put(lid * 1000 + 401).put("Tours").put(date))
				.put(new JSONArray().put(901).put(lid * 1000 + 402).put(content).put(date))
				.put(new JSONArray().put(902).put(lid * 1000 + 401).put("Open").put(older))
				.put(new JSONArray().put(902).put(lid * 1000 + 402).put("Short").put(older)), "");

		run.click(R.id.btn_News);
		assertEquals(AppSetting.FRAG_NEWS, AppSetting.CURRENT_FRAGMENT_ID);
		run.waitFor(() -> run.view(R.id.newsList) != null && ((ListView) run.view(R.id.newsList)).getChildCount() > 1, 5000);
		ListView list = run.view(R.id.newsList);
		TextView cut = (TextView) list.getChildAt(0).findViewById(R.id.tvNewsContent);
		// The list keeps the first APP_NewsMaxSize characters and adds "...".
		assertEquals(content.substring(0, Setting.APP_NewsMaxSize) + "...", cut.getText().toString());

		list.getChildAt(1).performClick();
		// The wait gives a dialog time to appear; none may come for the short item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(null, MainFragmentActivity.fragmentManager.findFragmentByTag("dialog"));
		list.getChildAt(0).performClick();
		// the commit waits behind the next frame's layout, which comes when the clock moves
		run.waitFor(() -> MainFragmentActivity.fragmentManager.findFragmentByTag("dialog") != null, 3000);
		Fragment dialog = MainFragmentActivity.fragmentManager.findFragmentByTag("dialog");
		assertTrue(dialog instanceof NewsDetailDialogFragment);
		assertTrue(((NewsDetailDialogFragment) dialog).getDialog().isShowing());
		TextView full = (TextView) dialog.getView().findViewById(R.id.tvNewsContent);
		assertEquals(content, full.getText().toString());

		// the device turns: the dialog comes back with the new activity, and its close button closes it
		run.recreate();
		// MainFragmentActivity.fragmentManager is static. It is read after the turn, so it belongs
		// to the new activity.
		Fragment again = MainFragmentActivity.fragmentManager.findFragmentByTag("dialog");
		again.getView().findViewById(R.id.button_frame_close).performClick();
		run.waitFor(() -> MainFragmentActivity.fragmentManager.findFragmentByTag("dialog") == null, 3000);
	}

	/**
	 * With the content server unreachable, the main screen's daily check and the flagged news
	 * refresh each show the no-connection dialog.
	 */
	@Test
	public void unreachableServerShowsNoConnectionDialog() {
		AppRun run = toMainScreen();
		String noConn = run.activity.getString(R.string.noConn);
		// offline() ran before OK, so the daily check fails.
		run.waitFor(() -> showing(noConn), 5000);
		AlertDialog mainDialog = ShadowAlertDialog.getLatestAlertDialog();

		// The flag makes opening News refresh the news.
		Setting.isNewsUpdate = true;
		run.click(R.id.btn_News);
		// The dialog must be a new one, so the main screen's dialog does not count.
		run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != mainDialog && showing(noConn), 5000);
	}

	/**
	 * A news reply that is not a JSON object, or is empty, shows the update error and
	 * closes the progress; a turn of the device before the refresh's request leaves quietly.
	 */
	@Test
	public void newsReplyThatIsNoJsonShowsUpdateErrorAndATurnDropsThePendingRefresh() {
		AppRun run = toMainScreen();
		run.waitFor(() -> showing(run.activity.getString(R.string.noConn)), 5000);
		String updateErr = run.activity.getString(R.string.UpdateErr);
		// A reply that is not JSON.
		Setting.APP_NEWS_URL = Stubs.replying("not found") + "/news";
		Setting.isNewsUpdate = true;
		run.click(R.id.btn_News);
		run.waitFor(() -> showing(updateErr), 5000);
		assertFalse(MainFragmentActivity.progDialog.isShowing());

		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		Setting.APP_NEWS_URL = Stubs.replying("") + "/news";
		Setting.isNewsUpdate = true;
		// With the flag set, the resume itself starts the refresh.
		run.controller.pause().resume();
		run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && showing(updateErr), 5000);
		assertFalse(MainFragmentActivity.progDialog.isShowing());

		Setting.isNewsUpdate = true;
		run.controller.pause().resume();
		// The turn comes right after the resume, before the refresh's request goes out.
		MainFragmentActivity turned = run.recreate().activity;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNotNull(turned.findViewById(R.id.newsList));
	}

	private static boolean showing(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	/** The Settings login button with no Facebook session starts the SDK's login screen. */
	@Test
	public void settingsLoginButtonStartsFacebookLogin() {
		com.facebook.Settings.setFacebookDomain("fbstub.test:18443");
		Session s = Session.getActiveSession();
		// An earlier session would skip the login screen; it is closed and cleared first.
		if (s != null) {
			s.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		AppRun run = toMainScreen();
		run.click(R.id.btn_Settings);
		assertEquals(AppSetting.FRAG_SETTING, AppSetting.CURRENT_FRAGMENT_ID);

		run.waitFor(() -> run.view(R.id.login_button) != null, 5000);
		run.click(R.id.login_button);
		// The started activity is only recorded, not launched.
		Intent started = shadowOf(run.activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("com.facebook.LoginActivity", started.getComponent().getClassName());
	}

	private static AppRun toMainScreen() {
		AppRun run = AppRun.launchPastSplash();
		offline();
		run.click(R.id.btn_disclaimer_ok);
		run.waitFor(() -> run.view(R.id.imageButton_theme1) != null
				&& Integer.valueOf(1).equals(run.view(R.id.imageButton_theme1).getTag()), 10000);
		// view animations advance only while drawn: step the logo's landing animation to its end,
		// whose listener enables the main screen's buttons
		Animation landing = run.view(R.id.imageView_logo2).getAnimation();
		long now = AnimationUtils.currentAnimationTimeMillis();
		// The first call starts the animation at now. The second, one duration later, ends it and
		// fires its end listener.
		landing.getTransformation(now, new Transformation());
		landing.getTransformation(now + landing.computeDurationHint(), new Transformation());
		run.idle();
		assertFalse(Setting.LandingAnimationDislpayFlag);
		return run;
	}

	/** Port 1 is closed here (and no test may bind it), so every server request fails at once. */
	private static void offline() {
		// The URLs below are built from the host, so the host is set first.
		Setting.APP_HOST_URL = "http://127.0.0.1:1";
		Setting.APP_UPDATE_URL = Setting.APP_HOST_URL + "/update";
		Setting.APP_IMAGE_URL = Setting.APP_HOST_URL + "/image";
		Setting.APP_NEWS_URL = Setting.APP_HOST_URL + "/news";
	}
}
