/*
 * Walks the first screens of a freshly launched app under Robolectric: the disclaimer, the main
 * screen's theme grid and buttons, and a theme's project list. Each test launches past the splash,
 * adds rows with rows() as the content update would, then moves on with toMain() and clicks, and
 * checks the shown text and the static AppSetting and Setting state. The before method marks
 * today's update check as already done and clears the selected theme and building, so no test
 * starts from another's selection or contacts the server.
 */
package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.setting.Setting;

/** Disclaimer, main screen, project list. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Quoted timestamp used as the JSON value of each row's date column.
	 */
	static final String D = "\"2015-01-01 00:00:00\"";

	@Before
	public void setUp() {
		// the daily update check has already run today: no server traffic
		RuntimeEnvironment.getApplication().getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE).edit()
				.putString("LATEST_ASK_UPDATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
		// These statics keep their values across tests in one JVM, so they are cleared.
		AppSetting.SELECTED_THEMEID = null;
		Setting.mSelectedFrameData = null;
		Setting.mSelectedBuildingData = null;
	}

	/** Writes rows as the content update does. */
	static void rows(AppRun run, Setting.enumTable table, String name, String json) throws JSONException {
		DBUtils.DataToDB(run.activity, table.ordinal(), name, new JSONArray(json), "");
	}

	/** Disclaimer OK, then waits for the theme grid and the end of the logo's landing. */
	static void toMain(AppRun run) {
		run.click(R.id.btn_disclaimer_ok);
		// The theme button's tag becomes an Integer only once themes are bound; the landing flag
		// going false marks the end of the logo animation.
		run.waitFor(() -> run.view(R.id.imageButton_theme1) != null
				&& run.view(R.id.imageButton_theme1).getTag() instanceof Integer
				&& !Setting.LandingAnimationDislpayFlag, 10000);
	}

	@Test
	public void disclaimerTextFromDatabaseForLanguageElseBundledAndOkOpensMain() throws JSONException {
		AppRun run = AppRun.launchPastSplash();
		// The first screen after the splash is the disclaimer.
		assertEquals(AppSetting.FRAG_DISCLAIMER, AppSetting.CURRENT_FRAGMENT_ID);
		// With no disclaimer rows in the database, the bundled string is shown.
		assertEquals(run.activity.getString(R.string.app_disclaimer_content), disclaimer(run));

		toMain(run);
		assertEquals(AppSetting.FRAG_MAIN, AppSetting.CURRENT_FRAGMENT_ID);
		rows(run, Setting.enumTable.Disclaimer, "disclaimer",
				"[[1,2,\"風險自負\",1," + D + "],[1,1,\"Use at your own risk.\",1," + D + "]]");
		run.click(R.id.btn_Disclaimer);
		assertEquals(AppSetting.FRAG_DISCLAIMER, AppSetting.CURRENT_FRAGMENT_ID);
		assertEquals("Use at your own risk.", disclaimer(run));
	}

	private static String disclaimer(AppRun run) {
		LinearLayout content = run.view(R.id.linearlayout_detail2);
		// The disclaimer text is the first child of the detail layout.
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	@Test
	public void themeButtonsFollowSeqAndMainButtonsOpenTheirScreens() throws JSONException {
		AppRun run = AppRun.launchPastSplash();
		// three themes, at Seq 1, 6 and 7 (Seq 6 and 7 are grid positions past the number of themes)
		rows(run, Setting.enumTable.Theme, "theme", "[[2,\"Harbour\",1,4,\"1565C0\",5,1,1," + D + "," + D + "],"
				+ "[1,\"Heritage Buildings\",1,4,\"B71C1C\",5,6,1," + D + "," + D + "],"
				+ "[3,\"Chapel\",1,4,\"2E7D32\",5,7,1," + D + "," + D + "]]");
		rows(run, Setting.enumTable.FieldData, "field_data", "[[2,1001,\"Harbour Heritage\"," + D + "],[2,1002,\"1\"," + D + "],"
				+ "[3,1001,\"Stone Chapel\"," + D + "],[3,1002,\"1\"," + D + "]]");
		toMain(run);
		// The button's tag holds the ThemeID, and its content description comes from field_data
		// FID 1001 of that theme.
		assertEquals(2, run.view(R.id.imageButton_theme1).getTag());
		assertEquals("Harbour Heritage", run.view(R.id.imageButton_theme1).getContentDescription());
		// A grid position with no theme gets an empty string tag.
		assertEquals("", run.view(R.id.imageButton_theme2).getTag());
		// the sixth and seventh buttons (the grid's centre cell has no theme button)
		assertEquals(1, run.view(R.id.imageButton_theme7).getTag());
		assertEquals("Heritage Buildings", run.view(R.id.imageButton_theme7).getContentDescription());
		assertEquals(3, run.view(R.id.imageButton_theme8).getTag());
		assertEquals("Stone Chapel", run.view(R.id.imageButton_theme8).getContentDescription());

		run.click(R.id.imageButton_theme1);
		assertEquals(AppSetting.FRAG_PROJECT, AppSetting.CURRENT_FRAGMENT_ID);
		assertEquals("2", AppSetting.SELECTED_THEMEID);
		// The project screen's title is the theme's FID 1001 text, not the theme's Name column.
		assertEquals("Harbour Heritage", ((TextView) run.view(R.id.textView_title)).getText().toString());

		// Each pair is a main-screen button id and the fragment id it must open; the back key
		// returns to main between presses.
		int[][] buttons = { { R.id.btn_News, AppSetting.FRAG_NEWS }, { R.id.btn_Settings, AppSetting.FRAG_SETTING }, { R.id.btn_Privacy, AppSetting.FRAG_PRIVACY }, { R.id.btn_Disclaimer, AppSetting.FRAG_DISCLAIMER } };
		for (int[] b : buttons) {
			back(run);
			run.click(b[0]);
			assertEquals(b[1], AppSetting.CURRENT_FRAGMENT_ID);
		}
	}

	/** The back key to the main screen, then waits for its buttons to be wired. */
	private static void back(AppRun run) {
		run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(AppSetting.FRAG_MAIN, AppSetting.CURRENT_FRAGMENT_ID);
		// The main fragment wires its buttons after it is shown, so the click waits up to 5 s for
		// a listener.
		run.waitFor(() -> run.view(R.id.btn_News) != null && shadowOf((View) run.view(R.id.btn_News)).getOnClickListener() != null, 5000);
	}

	@Test
	public void projectListShowsBuildingsInSeqOrderWithLocalizedTitlesAndRowOpensTabs() throws JSONException {
		AppRun run = AppRun.launchPastSplash();
		// building 5 of theme 1 at Seq 0, ahead of building 1; its English title only in field_data; no list image (99)
		rows(run, Setting.enumTable.Building, "building", "[[5,\"b5\",1,99,7,22.28,114.16,0,1," + D + "]]");
		rows(run, Setting.enumTable.FieldData, "field_data", "[[5,1101,\"Clock Tower\"," + D + "]]");
		toMain(run);
		run.click(R.id.imageButton_theme1);
		assertEquals(AppSetting.FRAG_PROJECT, AppSetting.CURRENT_FRAGMENT_ID);
		ListView list = run.view(R.id.itemList);
		// Exactly two rows: the added building 5 and the bundled building 1.
		run.waitFor(() -> list.getChildCount() == 2, 5000);
		// Each row reads as its Seq number then its title, so building 5 at Seq 0 comes first.
		assertEquals("0 Clock Tower", row(list, 0));
		assertEquals("1 Former Harbour Magistracy", row(list, 1));
		// the visible rows blink: the one with a list image, past the one without
		assertNotNull(list.getChildAt(1).findViewById(R.id.imageview_building_logo).getAnimation());

		// Row 1 is building 1, the one with a list image.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		run.idle();
		assertEquals(AppSetting.FRAG_ITEM, AppSetting.CURRENT_FRAGMENT_ID);
		assertEquals(1, Setting.mSelectedBuildingData.getBuildingID());
		assertEquals("Former Harbour Magistracy", ((TextView) run.view(R.id.textView_banner)).getText().toString());
	}

	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.tvItemNumber)).getText() + " "
				+ ((TextView) list.getChildAt(i).findViewById(R.id.textView_desc)).getText();
	}
}
