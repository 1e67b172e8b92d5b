package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.setting.Setting;

/** Job 1: the first launch copies the bundled data and shows the full disclaimer until its OK; later launches go straight to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstLaunchCopiesDataThenDisclaimerUntilOkThenMainScreen() {
		AppRun first = AppRun.launchPastSplash();
		assertEquals(AppSetting.FRAG_DISCLAIMER, AppSetting.CURRENT_FRAGMENT_ID);
		assertTrue(new File(first.activity.getDir("databases", 0), "eBuildingDB.sqlite").exists());
		assertTrue(new File(Setting.getLocalPath("t1_en.ebuildj")).exists());
		assertNotNull(first.view(R.id.imageButton_fontsize));
		first.controller.pause().stop().destroy();

		AppRun run = AppRun.launchPastSplash(); // a restart before OK
		assertEquals(AppSetting.FRAG_DISCLAIMER, AppSetting.CURRENT_FRAGMENT_ID);
		assertNotNull(run.view(R.id.imageButton_fontsize));

		run.click(R.id.btn_disclaimer_ok);
		assertEquals(AppSetting.FRAG_MAIN, AppSetting.CURRENT_FRAGMENT_ID);
		run.waitFor(() -> run.view(R.id.imageButton_theme1) != null
				&& Integer.valueOf(1).equals(run.view(R.id.imageButton_theme1).getTag()), 5000);
		run.controller.pause().stop().destroy();

		AppRun.launchPastSplash();
		assertEquals(AppSetting.FRAG_MAIN, AppSetting.CURRENT_FRAGMENT_ID);
	}
}
