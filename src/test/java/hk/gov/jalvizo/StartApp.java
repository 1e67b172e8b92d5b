package hk.gov.jalvizo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;

import hk.gov.jalvizo.appSetting.AppSetting;

/**
 * The start command (README): runs the app under Robolectric with the content server stand-in,
 * through splash, disclaimer and main screen, saving a PNG of each screen in target/screens/.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		Stubs.contentServer();
		// Real draw traversals: ViewRootImpl keeps the drawing clock that view animations read
		// (AttachInfo.mDrawingTime) at the looper's time, so the fragments' slides and the logo's
		// landing run to their end through their own listeners (FragmentManager then drops the old
		// fragment's view). Without it the clock stays 0, and Robolectric's own animation stepper
		// clears a finished slide but leaves the old view drawn on top of the new one.
		ShadowView.setUseRealDrawTraversals(true);
		AppRun run = AppRun.launch();
		screenshot(run, "1-splash");
		run.waitFor(() -> run.view(R.id.btn_disclaimer_ok) != null, 20000);
		screenshot(run, "2-disclaimer");
		run.click(R.id.btn_disclaimer_ok);
		run.waitFor(() -> run.view(R.id.imageButton_theme1) != null && run.view(R.id.imageButton_theme1).getTag() instanceof Integer, 10000);
		screenshot(run, "3-main");
		// The content server answers the main screen's daily count with the "update available"
		// prompt, a dialog window of its own (not in the activity's picture): cancel it.
		String ask = run.activity.getString(R.string.str_update);
		run.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ask.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.idle();
		System.out.println("update prompt: \"" + ask + "\" cancelled");
	}

	/** Draws the window 400 ms apart (animations advance as they are drawn) and saves the last picture. */
	private static void screenshot(AppRun run, String name) throws IOException {
		View root = run.activity.getWindow().getDecorView();
		Bitmap bitmap = null;
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
			bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + new File(dir, name + ".png").getAbsolutePath());
	}
}
