package hk.gov.jalvizo;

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
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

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
		// the main screen's endless blink animation would otherwise draw frames without the clock moving
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		AppRun run = AppRun.launch();
		screenshot(run, "1-splash");
		run.waitFor(() -> AppSetting.CURRENT_FRAGMENT_ID != AppSetting.FRAG_SLASH, 20000);
		screenshot(run, "2-disclaimer");
		run.click(R.id.btn_disclaimer_ok);
		run.waitFor(() -> run.view(R.id.imageButton_theme1) != null && run.view(R.id.imageButton_theme1).getTag() instanceof Integer, 10000);
		screenshot(run, "3-main");
	}

	private static void screenshot(AppRun run, String name) throws IOException {
		View root = run.activity.getWindow().getDecorView();
		Bitmap bitmap = null;
		// view animations (the fragments' slides) advance only while drawn
		for (int i = 0; i < 3; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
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
