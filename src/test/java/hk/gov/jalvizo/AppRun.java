package hk.gov.jalvizo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import hk.gov.jalvizo.activity.MainFragment;
import hk.gov.jalvizo.activity.MainFragmentActivity;
import hk.gov.jalvizo.activity.SplashScreenFragment;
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
		// A 16 ms frame gives about 60 frames a second of looper time.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// Mounted storage makes Setting.getAssetDirectory choose external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Static state outlives earlier tests in the same JVM, so it is reset to the splash.
		AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_SLASH;
		Setting.isNewsUpdate = false;
		ReflectionHelpers.setStaticField(MainFragment.class, "UpdateDialog", null); // a dialog of an earlier test's window
		// setup takes the activity through create, start, resume and visible.
		AppRun run = new AppRun(Robolectric.buildActivity(MainFragmentActivity.class).setup());
		run.idle();
		return run;
	}

	/** The activity made again from its saved state, as after a configuration change (a turn of the device). */
	public AppRun recreate() {
		Bundle state = new Bundle();
		// The state is saved as the system would save it before destroying the activity; the new
		// activity is built from that Bundle.
		controller.pause().saveInstanceState(state).stop().destroy();
		AppRun run = new AppRun(Robolectric.buildActivity(MainFragmentActivity.class).setup(state));
		run.idle();
		return run;
	}

	/** Launches and lets the splash hand over to the next screen. */
	public static AppRun launchPastSplash() {
		AppRun run = launch();
		// the screen that replaces the splash, once its transaction has run and made its view (its id is set before)
		run.waitFor(() -> {
			Fragment next = run.shown();
			return next != null && !(next instanceof SplashScreenFragment) && next.getView() != null;
		}, 20000);
		return run;
	}

	/** Past the disclaimer to a main screen that takes taps (the daily server check already done today). */
	public static AppRun launchToMainScreen() {
		// Today's date as the last day asked skips the update question.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE).edit()
				.putString("LATEST_ASK_UPDATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
		AppRun run = launchPastSplash();
		run.click(R.id.btn_disclaimer_ok);
		run.waitFor(() -> !Setting.LandingAnimationDislpayFlag, 20000); // the logo animation's end enables taps
		return run;
	}

	/** Clicks a view of a screen just opened (its transaction may wait for the next frame). */
	public void clickShown(int id) {
		waitFor(() -> view(id) != null, 20000);
		click(id);
	}

	public void waitForMainButtons() {
		waitFor(() -> view(R.id.btn_Settings) != null && view(R.id.btn_Settings).hasOnClickListeners(), 20000);
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (and its delayed messages) while background threads work. */
	public void waitFor(BooleanSupplier done, long timeoutMillis) {
		waitFor(done, timeoutMillis, 100);
	}

	/** As waitFor, with the clock moving stepMillis at a time. */
	public void waitFor(BooleanSupplier done, long timeoutMillis, long stepMillis) {
		// Real time bounds the wait; the looper's clock jumps stepMillis each round regardless.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			try {
				// The real sleep gives background threads time to post their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs anything the final step posted before returning.
		idle();
	}

	/** The fragment in the screen's container. */
	public Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Draws frames as a device would: pagers scroll (and report their page) and fragment slides
	 * end (so a screen or tab shown before can go or be shown again) only as the window is drawn
	 * at the frame time.
	 */
	public void drawUntil(BooleanSupplier done) {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out, as createBitmap rejects a zero width or height.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		waitFor(() -> {
			// Views take the frame time from AttachInfo.mDrawingTime. Setting it to the looper
			// clock makes animations advance by the idled time.
			ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			root.draw(canvas);
			return done.getAsBoolean();
		}, 5000);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	public void click(int id) {
		View v = view(id);
		// Throws NullPointerException if the view isn't there yet; use clickShown for a screen
		// just opened.
		v.performClick();
		idle();
	}
}
