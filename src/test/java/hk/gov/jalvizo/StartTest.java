package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.setting.Setting;

/** The first launch copies the bundled data and shows the full disclaimer until its OK; later launches go straight to the main screen. */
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

	/**
	 * The splash's activity goes (a rotation, say) before its copy task has run: the copy still
	 * ends and nothing fails. Home while the switch to the disclaimer waits holds the switch until
	 * the app is back.
	 */
	@Test
	public void splashLeftBeforeCopyOrSwitchEndsCopiesAndSwitchesOnceBack() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		AppRun first = AppRun.launch();
		first.controller.pause().stop().destroy();
		runQueued(tasks);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(1, first.activity.getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE).getInt("first_launch1", 0));
		assertTrue(new File(Setting.getLocalPath("t1_en.ebuildj")).exists());

		AppRun second = AppRun.launch();
		runQueued(tasks);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the switch is now 3 s away
		second.controller.pause().stop().saveInstanceState(new Bundle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(AppSetting.FRAG_SLASH, AppSetting.CURRENT_FRAGMENT_ID);
		second.controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(AppSetting.FRAG_DISCLAIMER, AppSetting.CURRENT_FRAGMENT_ID);
	}

	/** Runs the AsyncTasks queued so far on this thread. */
	private static void runQueued(List<Runnable> tasks) {
		List<Runnable> queued = new ArrayList<Runnable>(tasks);
		tasks.clear();
		queued.forEach(Runnable::run);
	}
}
