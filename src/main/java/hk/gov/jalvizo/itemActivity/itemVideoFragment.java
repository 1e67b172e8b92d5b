package hk.gov.jalvizo.itemActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.myClass.DownloadImageTask;
import hk.gov.jalvizo.service.BackgroundSoundService;
import hk.gov.jalvizo.setting.Setting;
import hk.gov.jalvizo.youtube.OpenYouTubePlayerActivity;

public class itemVideoFragment extends Fragment {
	private ImageButton btn_play;
	private ImageView btnVideoLogo;

	// YouTube Link ID
	private String linkID = "";
	private DownloadImageTask task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);
		inflater = inflater.cloneInContext(context);

		View view = inflater.inflate(R.layout.item_video_tab, container, false);
		AppSetting.MAIN_CONTEXT = context;
		init(view);
		return view;
	}

	private void init(View v) {
		btn_play = (ImageButton) v.findViewById(R.id.imageButton_play_movie);
		btnVideoLogo = (ImageView) v.findViewById(R.id.imageView_video_logo);

		// Requires Setting.mSelectedBuildingData to be non-null.
		linkID = DBUtils.DB_GetFieldData(Setting.mSelectedBuildingData.getBuildingID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.BuildingInfo.ordinal(), 2);

		Setting.log("video youtube linkID:" + linkID);
		if (linkID.length() == 0) {
			btnVideoLogo.setImageBitmap(null);
			btnVideoLogo.setBackgroundColor(Color.BLACK);
			btn_play.setVisibility(View.INVISIBLE);
		} else {
			String url = "http://img.youtube.com/vi/" + linkID + "/mqdefault.jpg";
			Setting.log("video url:" + url);

			btn_play.setVisibility(View.VISIBLE);
			btnVideoLogo.setTag(url);
			task = new DownloadImageTask();
			task.execute(btnVideoLogo);
		}

		btn_play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The event is still sent when PlayVideo skips the launch because the player
				// activity is already running.
				if (Setting.isRunningVideo == false && linkID.length() > 0) {
					PlayVideo(linkID);
					Setting.sendGAEvent("project", "navigation", "video", 880L);
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Recycle allocated bitmap
		clearLocalData();
		System.gc();
	}

	/**
	 * This function is for clearing out all local data recycle variables.
	 * Especially drawing class. (Android empirical issue)
	 */
	private void clearLocalData() {
		// Cancelling before recycling the view keeps the task from setting a thumbnail on it.
		if (task != null)
			task.cancel(true); // the thumbnail is not set on a view that has gone
		Setting.recycleIV(btnVideoLogo);
	}

	private void PlayVideo(String videoID) {
		// The class-name check prevents stacking a second player. Music is stopped and
		// isRunningVideo set before startActivity, so further taps are ignored.
		if (!Setting.isRunningActivity(getActivity(), "hk.gov.jalvizo.youtube.OpenYouTubePlayerActivity")) {
			Intent svc = new Intent(getActivity(), BackgroundSoundService.class);
			// stop background sound
			getActivity().stopService(svc);

			Setting.isRunningVideo = true;
			Intent videoIntent = new Intent(null, Uri.parse("ytv://" + videoID), getActivity(), OpenYouTubePlayerActivity.class);
			startActivity(videoIntent);
		}
	}
}
