package hk.gov.jalvizo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import hk.gov.jalvizo.activity.MainFragmentActivity;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.setting.Setting;

/** Test helper: launches the app as a device would and drives its main looper. */
public class AppRun {
	public final ActivityController<MainFragmentActivity> controller;
	public final MainFragmentActivity activity;

	private AppRun(ActivityController<MainFragmentActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	/** A fresh process start: static screen state back to the splash, storage mounted. */
	public static AppRun launch() {
		// the main screen's and the tabs' endless blink animations would otherwise keep the looper
		// busy at one clock time; frames now come only as the clock moves
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppSetting.CURRENT_FRAGMENT_ID = 0;
		Setting.isNewsUpdate = false;
		AppRun run = new AppRun(Robolectric.buildActivity(MainFragmentActivity.class).setup());
		run.idle();
		return run;
	}

	/** Launches and lets the splash hand over to the next screen. */
	public static AppRun launchPastSplash() {
		AppRun run = launch();
		run.waitFor(() -> AppSetting.CURRENT_FRAGMENT_ID != 0, 20000);
		return run;
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (and its delayed messages) while background threads work. */
	public void waitFor(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	public void click(int id) {
		View v = view(id);
		v.performClick();
		idle();
	}
}
