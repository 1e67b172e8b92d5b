package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.setting.Setting;

/** Job 4 (content update and recovery), job 5 (news refresh) and job 12 (push) against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
	private static final String SERVER_UT = "2015-03-02 09:30:00";

	@Before
	public void setUp() {
		Stubs.contentServer();
		// the main screen's endless blink animation would otherwise draw frames without the clock moving
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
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

		for (String f : new String[] { "t2_en", "menu2", "b101_g1", "b102_header" }) {
			assertTrue(f, new File(Setting.getLocalPath(f + ".ebuildj")).exists());
		}
		assertTrue(new File(Setting.getLocalPath("a101.ebuildm")).exists());
		assertEquals("Harbour Heritage", DBUtils.DB_GetTheme("2").getName());
		assertEquals("Harbour Heritage", DBUtils.DB_GetFieldData(2, 1, 0, 1));
		assertEquals(2, DBUtils.DB_GetGalleryData(101).size());
		assertNotNull(DBUtils.DB_GetNews(1, 102));
		assertTrue(DBUtils.DB_GetDisclaimer(1).startsWith("The information in this application"));
		assertEquals(SERVER_UT, prefs(run).getString("APP_UPDATE_TIME", ""));
		run.waitFor(() -> Integer.valueOf(2).equals(run.view(R.id.imageButton_theme2).getTag()), 5000);
		assertEquals(1, run.view(R.id.imageButton_theme1).getTag());
	}

	/** First launch, disclaimer OK, main screen: waits for the grid. */
	private static AppRun toMainScreen() {
		AppRun run = AppRun.launchPastSplash();
		run.click(R.id.btn_disclaimer_ok);
		return run;
	}

	/** Waits for the latest alert dialog to show the given message. */
	private static AlertDialog dialogSaying(AppRun run, int message) {
		String text = run.activity.getString(message);
		run.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 30000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
	}

	private static android.content.SharedPreferences prefs(AppRun run) {
		return run.activity.getSharedPreferences("eBuilding", Context.MODE_PRIVATE);
	}
}
