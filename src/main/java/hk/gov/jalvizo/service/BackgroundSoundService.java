/*
 * Plays the bundled background music in a loop for as long as the service runs.
 */
package hk.gov.jalvizo.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import hk.gov.jalvizo.R;

public class BackgroundSoundService extends Service {
	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = MediaPlayer.create(this, R.raw.bg_music);
		if (player != null)
			player.setLooping(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start request does not restart a track that is already playing.
		if (player != null && !player.isPlaying())
			player.start();
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
