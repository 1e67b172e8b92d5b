/*
 * Robolectric tests that drive the main activity through its action bar menu and its back
 * navigation. The first test selects each language item and checks the stored locale, which items
 * are enabled and the Settings button label. It then cycles the font size through three themes and
 * checks that the screen reloaded by those changes is removed once another screen opens. The
 * second test checks the toolbar buttons' visibility and how home, the back button and the back
 * key trim the screen history list, ending at the exit dialog.
 */
package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import hk.gov.jalvizo.activity.MainFragmentActivity;
import hk.gov.jalvizo.activity.PrivacyFragment;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.setting.Setting;

/** The action bar menu (language, font size), home and back buttons, the back key and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

	/**
	 * Font size starts at medium, so the menu item cycles through Large, Small and then Medium.
	 */
	@Before
	public void reset() {
		AppSetting.CURRENT_FONT_Theme = R.style.Theme_Medium;
	}

	@Test
	public void menuLanguageItemsRelabelAndFontSizeCyclesAndTheReloadedScreenLeavesForTheNext() {
		AppRun run = AppRun.launchToMainScreen();
		MenuBuilder menu = new MenuBuilder(run.activity);
		run.activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(AppSetting.MENUITEM_LANG_EN).isEnabled()); // the test device is English

		// Simplified Chinese stores zh with country CN, disables its own item and enables the
		// other two.
		select(run, menu.findItem(AppSetting.MENUITEM_LANG_CN));
		assertEquals("zh", prefs().getString("USER_LOCALE", null));
		assertEquals("CN", prefs().getString("USER_LOCATE_COUNTRY", null));
		assertFalse(menu.findItem(AppSetting.MENUITEM_LANG_CN).isEnabled());
		assertTrue(menu.findItem(AppSetting.MENUITEM_LANG_EN).isEnabled() && menu.findItem(AppSetting.MENUITEM_LANG_ZH).isEnabled());
		assertEquals("设置", ((Button) run.view(R.id.btn_Settings)).getText().toString());
		select(run, menu.findItem(AppSetting.MENUITEM_LANG_ZH));
		assertEquals("設定", ((Button) run.view(R.id.btn_Settings)).getText().toString());
		select(run, menu.findItem(AppSetting.MENUITEM_LANG_EN));
		// Going back to English stores an empty country.
		assertEquals("", prefs().getString("USER_LOCATE_COUNTRY", null));
		assertEquals("Settings", ((Button) run.view(R.id.btn_Settings)).getText().toString());

		// The fourth menu item cycles the font size. Each choice must be both applied and saved in
		// preferences.
		MenuItem fontSize = menu.getItem(3);
		int[] cycle = { R.style.Theme_Large, R.style.Theme_Small, R.style.Theme_Medium };
		for (int theme : cycle) {
			select(run, fontSize);
			assertEquals(theme, AppSetting.CURRENT_FONT_Theme);
			assertEquals(theme, prefs().getInt("CURRENT_FONT_Theme", 0));
		}

		// The fragment shown after the last reload, which opening Privacy must remove.
		Fragment reloaded = MainFragmentActivity.fragmentManager.findFragmentById(R.id.fragment_container);
		run.waitForMainButtons();
		run.click(R.id.btn_Privacy);
		assertEquals(AppSetting.FRAG_PRIVACY, AppSetting.CURRENT_FRAGMENT_ID);
		run.waitFor(() -> MainFragmentActivity.fragmentManager.findFragmentByTag(PrivacyFragment.class.getName()) != null, 5000);
		assertFalse(reloaded.isAdded());
	}

	@Test
	public void homeAndBackButtonsBackKeyHistoryAndExitDialog() {
		AppRun run = AppRun.launchToMainScreen();
		run.click(R.id.btn_Settings);
		assertEquals(View.GONE, run.view(R.id.imageButton_toolbar_back).getVisibility());
		run.clickShown(R.id.btnAboutUs);
		assertEquals(View.GONE, run.view(R.id.imageButton_toolbar_home).getVisibility());
		run.click(R.id.imageButton_toolbar_back);
		assertEquals(AppSetting.FRAG_SETTING, AppSetting.CURRENT_FRAGMENT_ID);
		// The back button drops the last entry of the history list.
		assertEquals(Arrays.asList(2, 1), MainFragmentActivity.list);
		run.click(R.id.imageButton_toolbar_home);
		assertEquals(AppSetting.FRAG_MAIN, AppSetting.CURRENT_FRAGMENT_ID);
		// Home keeps only the first entry.
		assertEquals(Arrays.asList(2), MainFragmentActivity.list);

		run.waitForMainButtons();
		run.click(R.id.btn_Settings);
		run.clickShown(R.id.btnAboutUs);
		assertEquals(Arrays.asList(2, 1, 4), MainFragmentActivity.list);
		backKey(run);
		assertEquals(AppSetting.FRAG_SETTING, AppSetting.CURRENT_FRAGMENT_ID);
		assertEquals(Arrays.asList(2, 1), MainFragmentActivity.list);
		backKey(run);
		assertEquals(AppSetting.FRAG_MAIN, AppSetting.CURRENT_FRAGMENT_ID);
		assertEquals(Arrays.asList(2), MainFragmentActivity.list);
		// While entries remain to pop, the back key shows no dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		backKey(run); // one entry left: the quit question (its OK calls System.exit, so it stays unpressed)
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		// The exit dialog's message is the second SendErr string.
		assertEquals(run.activity.getResources().getStringArray(R.array.SendErr)[1], shadowOf(exit).getMessage().toString());
		assertEquals(AppSetting.FRAG_MAIN, AppSetting.CURRENT_FRAGMENT_ID);
	}

	/**
	 * Runs the main-looper work the selection posted, so the assertions after it see the result.
	 */
	private static void select(AppRun run, MenuItem item) {
		run.activity.onOptionsItemSelected(item);
		run.idle();
	}

	private static void backKey(AppRun run) {
		// The event goes straight to onKeyDown rather than through view dispatch.
		run.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run.idle();
	}

	/**
	 * The same preference file the app writes through Setting.setPref.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE);
	}
}
