/*
 * Tests the settings, privacy and About Us screens and the background music service, launching the
 * app under Robolectric and reading its shared preferences. The first test moves through the
 * screens, switches language and toggles music, and checks the stored preference values and which
 * service starts or stops. The second test turns music on before launch, then builds the service
 * by hand from the recorded start intent, so the looping player and its release on pause can be
 * seen. Services the app starts for push registration are skipped when the next started service is
 * read.
 */
package hk.gov.jalvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import hk.gov.jalvizo.activity.AboutUsFragment;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.service.BackgroundSoundService;
import hk.gov.jalvizo.setting.Setting;

/** Settings, Privacy, About Us and the background music service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Stored under APP_UPDATE_TIME before launch and expected back on the settings screen.
	 */
	private static final String UPDATED = "2015-07-17 10:20:30";

	@Before
	public void pauseFrames() {
	}

	@Test
	public void privacyReturnsAndSettingsStoreLanguageAndMusicOpenAboutUsShowLastUpdate() {
		// Written before launch so the settings screen reads it when it is built.
		prefs().edit().putString("APP_UPDATE_TIME", UPDATED).commit();
		AppRun run = AppRun.launchToMainScreen();
		assertNull(startedService()); // music is off by default: nothing started on resume

		run.click(R.id.btn_Privacy);
		assertEquals(AppSetting.FRAG_PRIVACY, AppSetting.CURRENT_FRAGMENT_ID);
		run.clickShown(R.id.btn_privacy_ok);
		assertEquals(AppSetting.FRAG_MAIN, AppSetting.CURRENT_FRAGMENT_ID);
		run.waitForMainButtons();
		run.click(R.id.btn_Settings);
		assertEquals(AppSetting.FRAG_SETTING, AppSetting.CURRENT_FRAGMENT_ID);
		// The label and the stored time are split by a newline.
		assertEquals("Last update\n" + UPDATED, text(run, R.id.textView_last));

		run.clickShown(R.id.imageButton_Lang2);
		// Lang2 stores zh/CN, Lang1 zh/HK and Lang3 en with an empty country, and each relabels
		// the open screen at once.
		assertLanguage("zh", "CN");
		assertEquals("设置", text(run, R.id.textView_title));
		assertEquals("最后更新\n" + UPDATED, text(run, R.id.textView_last));
		run.click(R.id.imageButton_Lang1);
		assertLanguage("zh", "HK");
		assertEquals("設定", text(run, R.id.textView_title));
		run.click(R.id.imageButton_Lang3);
		assertLanguage("en", "");
		assertEquals("Settings", text(run, R.id.textView_title));

		// Ticking music starts the service and stores "Y"; unticking stops it and stores "N".
		run.click(R.id.checkedText_music);
		assertTrue(((CheckedTextView) run.view(R.id.checkedText_music)).isChecked());
		assertEquals(BackgroundSoundService.class.getName(), startedService());
		assertEquals("Y", prefs().getString("APP_BG_MUSIC", null));
		run.click(R.id.checkedText_music);
		assertFalse(((CheckedTextView) run.view(R.id.checkedText_music)).isChecked());
		assertEquals(BackgroundSoundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals("N", prefs().getString("APP_BG_MUSIC", null));

		run.click(R.id.btnAboutUs);
		assertEquals(AppSetting.FRAG_ABOUTUS, AppSetting.CURRENT_FRAGMENT_ID);
		// paused frames: the pending traversal holds the transaction until the clock moves on
		run.waitFor(() -> {
			Fragment aboutUs = run.activity.getSupportFragmentManager().findFragmentByTag(AboutUsFragment.class.getName());
			return aboutUs != null && aboutUs.isResumed();
		}, 20000);
	}

	@Test
	public void musicServicePlaysLoopingWhileActivityInFrontAndStopsOnPause() {
		// the shadow MediaPlayer plays only sources it knows: register the raw resource as media
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.bg_music),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects each MediaPlayer created, so the player made by the service can be inspected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Music turned on before launch, so resuming the activity starts the service.
		prefs().edit().putString("APP_BG_MUSIC", "Y").commit();

		AppRun run = AppRun.launch();
		Intent started = nextStartedService();
		assertEquals(BackgroundSoundService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start, so the service is created and given start id 1 from
		// the recorded intent.
		ServiceController<BackgroundSoundService> service = Robolectric.buildService(BackgroundSoundService.class, started).create().startCommand(0, 1);
		// One player exists, and it plays on a loop.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());

		// Pausing the activity stops the service; destroying it leaves its player in the END
		// state.
		run.controller.pause();
		assertEquals(BackgroundSoundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	private static void assertLanguage(String locale, String country) {
		// Language and country are stored under two separate preference keys.
		assertEquals(locale, prefs().getString("USER_LOCALE", null));
		assertEquals(country, prefs().getString("USER_LOCATE_COUNTRY", null));
	}

	private static String startedService() {
		Intent intent = nextStartedService();
		// Null when no service was started since the last read.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** The next service the app started, passing over the push registration's GCMIntentService. */
	private static Intent nextStartedService() {
		Intent intent;
		do {
			intent = shadowOf(app()).getNextStartedService();
		} while (intent != null && GCMIntentService.class.getName().equals(intent.getComponent().getClassName()));
		return intent;
	}

	private static String text(AppRun run, int id) {
		return ((TextView) run.view(id)).getText().toString();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		// The same preference file the app reads and writes, so values set here are seen by the
		// app and its writes can be checked.
		return app().getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE);
	}
}
