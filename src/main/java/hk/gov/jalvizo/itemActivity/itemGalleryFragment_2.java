/*
 * Shows a building's gallery as a swipeable image pager with a dot indicator, a description line
 * and left/right arrows, plus up to five audio dots that play the building's clips through the
 * shared Setting.mediaPlayer. onCreateView picks a layout by screen height and calls init. init
 * loads the gallery rows and audio ids from DBUtils, builds the pager, places the audio dots and
 * starts the first clip. Page changes update currentPage, the description and the arrows, and a
 * short tap opens MyDialogFragment_2, whose result moves the pager back through onActivityResult.
 * When a clip ends, onCompletion chains to the next one, and view teardown or detach releases the
 * player.
 */
package hk.gov.jalvizo.itemActivity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.activity.MainFragmentActivity;
import hk.gov.jalvizo.activity.MyDialogFragment_2;
import hk.gov.jalvizo.adapter.CirclePageIndicator;
import hk.gov.jalvizo.adapter.ViewPagerAdapter;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.dataset.GalleryData;
import hk.gov.jalvizo.service.BackgroundSoundService;
import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;

public class itemGalleryFragment_2 extends Fragment implements View.OnTouchListener,
		MediaPlayer.OnCompletionListener {

	private ViewPagerAdapter vpAdapter;
	private ViewPager viewpager;
	/**
	 * Number of gallery rows; it bounds the arrows, the page callbacks and updateLRButton.
	 */
	private int totalPage = 0;
	/**
	 * Index into objList and ImagePaths of the shown page, set by scrolling and by the dialog
	 * result.
	 */
	private int currentPage = 0;
	private CirclePageIndicator mIndicator;

	/**
	 * Largest horizontal travel, in pixels, between down and up that still counts as a tap: down
	 * at 100 and up at 125 gives 25, a tap; up at 140 gives 40, a swipe.
	 */
	private final int btnOffset = 30; //detect moving action
	private ArrayList<GalleryData> objList = null;
	private ArrayList<Integer> ImgIDs = null;
	/**
	 * Paths in the same order as objList, shared by the pager adapter and the full-screen dialog.
	 */
	private ArrayList<String> ImagePaths = null;
	/**
	 * Audio ids for the building; each shown dot keeps one as its tag for PlayAudio to resolve.
	 */
	private ArrayList<Integer> AudioList = null;
	boolean loaded = false;

	private TextView tvGalleryDesc;
	private ImageButton btnGallery0, btnGallery1, btnGallery2, btnGallery3,
			btnGallery4, previous_btn, next_btn;
	private ImageView tvGalleryline;
	/**
	 * Selection id as RefreshAudioButton takes it: -1 is btnGallery0, 0 to 3 are btnGallery1 to
	 * btnGallery4, and -2 means nothing has been selected yet.
	 */
	private int currentPlayingAudio = -2;

	public itemGalleryFragment_2() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The MAIN_CONTEXT is renewed by a new context if font theme is changed
		Context contextThemeWrapper_main = new ContextThemeWrapper(
				getActivity(), AppSetting.CURRENT_FONT_Theme);

		LayoutInflater localInflater = inflater
				.cloneInContext(contextThemeWrapper_main);

		View view;
		int Rid;
		// Thresholds are checked smallest first, so a height of 600 passes 320 and 480 and takes
		// the 480_800 layout, while anything above 1280 takes the default one.
		if (Setting.deviceHeight <= 320) {
			Rid = R.layout.item_gallery_tab_240_320;
		} else if (Setting.deviceHeight <= 480) {
			Rid = R.layout.item_gallery_tab_320_480;
		} else if (Setting.deviceHeight <= 800) {
			Rid = R.layout.item_gallery_tab_480_800;
		} else if (Setting.deviceHeight <= 1280) {
			Rid = R.layout.item_gallery_tab_720_1280;
		} else {
			Rid = R.layout.item_gallery_tab;
		}
		view = localInflater.inflate(Rid, container, false);
		// Later code that reads AppSetting.MAIN_CONTEXT then gets the current font theme.
		AppSetting.MAIN_CONTEXT = contextThemeWrapper_main; // update to
															// MAIN_CONTEXT

		Setting.sendGAEvent("project", "navigation", "gallery", 881L);
		// init runs the database loads and starts the first clip before the view is returned.
		init(view);

		return view;
	}
	@Override
	public void onDestroyView() {
	super.onDestroyView();
	// clearLocalData nulls Setting.mediaPlayer, so when onDetach runs after this there is no
	// player left to release.
	clearLocalData();
	System.gc();
	}
	@Override
	public void onDetach() {
	super.onDetach();
	clearLocalData();
	System.gc();
	}
	@Override
	public void onResume() {
		Setting.log("[itemGalleryActivity] onResume");
		super.onResume();

		//Cancel background music
		Intent svc = new Intent(getActivity(), BackgroundSoundService.class);

		// Background music is stopped so it does not play over the gallery clips.
		getActivity().stopService(svc);

		//Always update gallery description when activity resumed
		try {
			Setting.log("Setting SELECTED_IMAGE_PAGE: "+AppSetting.SELECTED_IMAGE_PAGE);
			// On an empty or unloaded gallery, get throws and the catch below leaves the
			// description as it is.
			GalleryData item = objList.get(currentPage);
			tvGalleryDesc.setText(item.getContent());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		Setting.log("[itemGalleryActivity] onPause");
		super.onPause();
		try {
			//Pause audio when this page is paused
			if (Setting.mediaPlayer != null) {
				if (Setting.mediaPlayer.isPlaying()) {
					// The player is only paused and kept; nothing here restarts it on resume.
					Setting.mediaPlayer.pause();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Stops and releases the shared player and nulls it, swallowing any error; when reached from
	 * clearLocalData, the player is normally already null.
	 */
	public void ClearAll() {
		try {
			if (Setting.mediaPlayer != null) {
				if (Setting.mediaPlayer.isPlaying()) {
					Setting.mediaPlayer.stop();
				}
				Setting.mediaPlayer.release();
				Setting.mediaPlayer = null;
			}
		} catch (Exception e) {
		}

		System.gc();

	}

	private void init(View v) {
		Log.d("Debug", "inti itemGallery_2");

		tvGalleryline = (ImageView) v.findViewById(R.id.imageButton_galleryline);
		btnGallery0 = (ImageButton) v.findViewById(R.id.imageButton_gallery0);
		btnGallery1 = (ImageButton) v.findViewById(R.id.imageButton_gallery1);
		btnGallery2 = (ImageButton) v.findViewById(R.id.imageButton_gallery2);
		btnGallery3 = (ImageButton) v.findViewById(R.id.imageButton_gallery3);
		btnGallery4 = (ImageButton) v.findViewById(R.id.imageButton_gallery4);
		tvGalleryDesc = (TextView) v.findViewById(R.id.textView_gallery_content);
		viewpager = (ViewPager) v.findViewById(R.id.image_vp);
		mIndicator = (CirclePageIndicator) v.findViewById(R.id.pager);
		mIndicator.setCentered(true);
		mIndicator.setFillColor(getResources().getColor(R.color.white));
		mIndicator.setPageColor(getResources().getColor(R.color.gray));
		mIndicator.setStrokeColor(getResources().getColor(R.color.transparent));

		// Needs Setting.mSelectedBuildingData to be set before the view is created.
		objList = DBUtils.DB_GetGalleryData(Setting.mSelectedBuildingData.getBuildingID());
		totalPage = objList.size();
		Log.d("Debug", "totalPage:" + totalPage);
		ImgIDs = new ArrayList<Integer>();
		for (GalleryData gData : objList) {
			ImgIDs.add(gData.getImageID());
			Log.d("image", "-----------");
			Log.d("image", "ImgIDs :" + gData.getImageID());
			Log.d("image", "BuildsIDs :" + gData.getBuildingID());
			Log.d("image", "LID :" + gData.getLID());
		}

		// Paths come back in ImgIDs order, so page n shows objList row n.
		ImagePaths = DBUtils.GetImageFilePaths(getActivity(), ImgIDs);
		ArrayList<String> ImagePaths2 = new ArrayList<String>(10);
		int i;
		for (i=0; i<10; i++) {
			ImagePaths2.add("1355160118_ImageIDC14 overall view 2.jpg");
		}
		vpAdapter = new ViewPagerAdapter(getActivity(), ImagePaths);
		viewpager.setAdapter(vpAdapter);
		// Page events come in through the indicator, which is tied to the pager on the next line.
		mIndicator.setOnPageChangeListener(myOnPageChangeListener);
		mIndicator.setViewPager(viewpager);
		mIndicator.setSnap(true);
		
		AudioList = DBUtils.DB_GetAudio(Setting.mSelectedBuildingData
				.getBuildingID());
		Setting.log("AudioList:"+ AudioList.toString());
		

		// All five dots start hidden, and only those with a clip are shown below.
		btnGallery0.setVisibility(View.INVISIBLE);
		getBtnGallery(0).setVisibility(View.INVISIBLE);
		getBtnGallery(1).setVisibility(View.INVISIBLE);
		getBtnGallery(2).setVisibility(View.INVISIBLE);
		getBtnGallery(3).setVisibility(View.INVISIBLE);

		if (AudioList.size() == 0) {
			tvGalleryline.setVisibility(View.INVISIBLE);
		} else {
			tvGalleryline.setVisibility(View.VISIBLE);
				
		}
		
		previous_btn = (ImageButton) v.findViewById(R.id.imageButton_left);
		previous_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentPage > 0) {
					viewpager.setCurrentItem(currentPage - 1, true);
				}

			}
		});

		next_btn = (ImageButton) v.findViewById(R.id.imageButton_right);
		next_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currentPage < (totalPage - 1)) {
					viewpager.setCurrentItem(currentPage + 1, true);
				}

			}
		});

		viewpager.setOnTouchListener(this);

		updateLRButton(currentPage);

		// A single clip uses the separate btnGallery0 with its own image instead of the row of
		// four.
		if (AudioList.size() == 1) {
			btnGallery0.setVisibility(View.VISIBLE);
			btnGallery0.setTag(AudioList.get(0));
			btnGallery0.setImageResource(R.drawable.galleryaudiodot2x);
		} else {

			// Clip i goes to dot i+1, except that the last of two or three clips moves to
			// btnGallery4. With three clips, ids go to btnGallery1, btnGallery2 and btnGallery4. A
			// fifth clip gets a null button and is skipped, and a negative id leaves its dot
			// hidden.
			for (i = 0; i < AudioList.size(); i++) {
				
				ImageButton btn = getBtnGallery(i);
				if (AudioList.size() == 2 && i+1 == 2) {
					btn = getBtnGallery(3);
				}
				if (AudioList.size() == 3 && i+1 == 3) {
					btn = getBtnGallery(3);
				}
				if (btn != null) {
					if (AudioList.get(i) >= 0) {
						btn.setVisibility(View.VISIBLE);
						btn.setTag(AudioList.get(i));
					}
				}

			}
		}
		
		btnGallery0.setOnClickListener(myListener);
		btnGallery1.setOnClickListener(myListener);
		btnGallery2.setOnClickListener(myListener);
		btnGallery3.setOnClickListener(myListener);
		btnGallery4.setOnClickListener(myListener);
			
		
		// Autoplay: one clip highlights btnGallery0 (-1), and more clips highlight btnGallery1
		// (0); either way the first id plays.
		if (AudioList != null) {

			switch (AudioList.size()) {
			case 0:
				break;
			case 1:
				RefreshAudioButton(-1);
				PlayAudio(AudioList.get(0).toString());
				break;
			default:
				RefreshAudioButton(0);
				PlayAudio(AudioList.get(0).toString());
				break;
			}

		}
		
		
		
	}
	
	/**
	 * Each dot highlights itself and plays the id in its tag; a dot with no tag throws on
	 * getTag(), and the catch swallows it.
	 */
	private android.view.View.OnClickListener myListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			
			try {
				if (v.getId() == R.id.imageButton_gallery0) {
					RefreshAudioButton(-1);
					PlayAudio(btnGallery0.getTag().toString());
				} else if (v.getId() == R.id.imageButton_gallery1) {
					RefreshAudioButton(0);
					PlayAudio(btnGallery1.getTag().toString());	
				} else if (v.getId() == R.id.imageButton_gallery2) {
					RefreshAudioButton(1);
					PlayAudio(btnGallery2.getTag().toString());	
				} else if (v.getId() == R.id.imageButton_gallery3) {
					RefreshAudioButton(2);
					PlayAudio(btnGallery3.getTag().toString());
				} else if (v.getId() == R.id.imageButton_gallery4) {
					RefreshAudioButton(3);
					PlayAudio(btnGallery4.getTag().toString());	
				} else if (v.getId() == R.id.imageButton_left) {
				}
			} catch(Exception ex) {
			}
		}

		
	};

	/**
	 * Null or empty ids are ignored; otherwise the id is resolved to a file path by DBUtils.
	 */
	private void PlayAudio(String id) {
		if (id != null && id.length() != 0){
			String path = DBUtils.GetImageFile(getActivity(), id);
			Setting.log("PlayAudio Path:" + path);
			initMediaPlayer(path);
		}		
	}

	/**
	 * Releasing the old player first keeps one clip playing at a time. Bare names without '/' are
	 * resolved through Setting.getLocalPath. prepare blocks until the file is ready, and any
	 * failure is only logged, leaving the new, unstarted player in Setting.mediaPlayer.
	 */
	private void initMediaPlayer(String PATH_TO_FILE) {

		try {
			
			if (Setting.mediaPlayer != null) {
				if (Setting.mediaPlayer.isPlaying())
					Setting.mediaPlayer.stop();
				Setting.mediaPlayer.release();					
				
			}
			
			Setting.mediaPlayer = new MediaPlayer();
						
			if(!PATH_TO_FILE.contains("/")) {				
				PATH_TO_FILE = Setting.getLocalPath(PATH_TO_FILE);
			}
			
			Setting.mediaPlayer.setDataSource(PATH_TO_FILE);
			Setting.mediaPlayer.setOnCompletionListener(this);
			Setting.mediaPlayer.prepare();
			Setting.mediaPlayer.start();
		} catch (Exception ex) {
			Setting.log("initMediaPlayer error:" + ex.getMessage());
		}
	}

	/**
	 * Resets all five dots, then highlights the one for selectedID and records it for
	 * onCompletion; ids outside -1 to 3 leave every dot unhighlighted.
	 */
	private void RefreshAudioButton(int selectedID) {

		currentPlayingAudio = selectedID;
		btnGallery0.setImageResource(R.drawable.galleryaudiodotbackground2x);
		btnGallery1.setImageResource(R.drawable.galleryaudiodotbackground2x);
		btnGallery2.setImageResource(R.drawable.galleryaudiodotbackground2x);
		btnGallery3.setImageResource(R.drawable.galleryaudiodotbackground2x);
		btnGallery4.setImageResource(R.drawable.galleryaudiodotbackground2x);
		if (selectedID == -1) {
			btnGallery0.setImageResource(R.drawable.galleryaudiodotselected2x);

		} else if (selectedID == 0) {
			btnGallery1.setImageResource(R.drawable.galleryaudiodotselected2x);

		} else if (selectedID == 1) {
			btnGallery2.setImageResource(R.drawable.galleryaudiodotselected2x);

		} else if (selectedID == 2) {
			btnGallery3.setImageResource(R.drawable.galleryaudiodotselected2x);

		} else if (selectedID == 3) {
			btnGallery4.setImageResource(R.drawable.galleryaudiodotselected2x);

		}
	}

	/**
	 * Maps slot 0 to 3 onto btnGallery1 to btnGallery4 and returns null otherwise, so btnGallery0
	 * is never returned.
	 */
	private ImageButton getBtnGallery(int i) {
		if (i == 0) {
			return btnGallery1;
		} else if (i == 1) {
			return btnGallery2;
		} else if (i == 2) {
			return btnGallery3;
		} else if (i == 3) {
			return btnGallery4;
		}
		return null;

	}
	
	private void clearLocalData() {
		if (Setting.mediaPlayer != null) {
			if (Setting.mediaPlayer.isPlaying())
				Setting.mediaPlayer.stop();
			Setting.mediaPlayer.release();
			Setting.mediaPlayer = null;
		}
		
		ClearAll();
	}
	/**
	 * X position of the last ACTION_DOWN, compared on ACTION_UP.
	 */
	private float fromPosition = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Get the action that was done on this touch event
		boolean consumed=false;
		try {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
		// store the X value when the user's finger was pressed down
				fromPosition = event.getX();
				break;
				}
		case MotionEvent.ACTION_UP: {
		// Get the X value when the user released his/her finger
				float toPosition = event.getX();
				
				// a short movement counts as a tap that opens the image viewer
				if (Math.abs(fromPosition - toPosition) <= btnOffset) {
					Setting.log("Setting SELECTED_IMAGE_PAGE: "+ AppSetting.SELECTED_IMAGE_PAGE);

					if (objList.size() > 0) {

					GalleryData item = objList.get(currentPage);

					item.getImageID();

					ShowDialog_ViewImage(currentPage);

				}
				
					// Only taps are consumed, so down events and swipes still reach the pager and
					// it keeps scrolling.
					consumed = true;
				}
				break;
				} 
		default:
			break;
		}
		
		}
		
		catch (Exception e) {
			e.printStackTrace();
			}
		return consumed;
	}
	

	private ViewPager.OnPageChangeListener myOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
				// Set during scrolling rather than on selection, so currentPage follows the page
				// under the finger while a drag is still going on.
				currentPage = position;
				if (position < totalPage) {
					String ret = setString(currentPage);
					viewpager.setContentDescription(ret);
					updateLRButton(currentPage);
				}
			}
		@Override
		public void onPageSelected(int position) {
		}
	};

	/**
	 * Shows the row's text under the pager and returns it for use as the pager's content
	 * description.
	 */
	private String setString(int pageno) {

		GalleryData item = objList.get(pageno);
		tvGalleryDesc.setText(item.getContent());
		return item.getContent();

	}
	public void ShowDialog_ViewImage(int currentPage) {
		Setting.isViewImage = false;
		try {

			MyDialogFragment_2 newFragment = MyDialogFragment_2.newInstance(
					ImagePaths, currentPage);

			// The target fragment and FRAG_GALLERY code send the dialog's chosen page back to
			// onActivityResult.
			newFragment.setTargetFragment(this, AppSetting.FRAG_GALLERY);

			MainFragmentActivity.ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			newFragment.show(MainFragmentActivity.ft, "dialog");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// check for the results
		if (requestCode == AppSetting.FRAG_GALLERY && data != null) {
			// A missing KEY_CP extra gives 0, the first page; the pager jumps without animation.
			currentPage = data.getIntExtra(MyDialogFragment_2.KEY_CP, 0);
			viewpager.setCurrentItem(currentPage);
		}
	}
	

	@Override
	public void onCompletion(MediaPlayer mp) {

		// With one clip the dot is btnGallery0, so the id is forced to -1 before the switch.
		if (AudioList.size() == 1) {
			currentPlayingAudio = -1;
		}

		if (AudioList != null) {

			// Chains clips. With three clips: id 0 ends, so next is 1 and btnGallery2 plays
			// AudioList[1]; id 1 ends, next is 2, the last, so id 3 (btnGallery4) plays
			// AudioList[2]; id 3 ends, and case 3 only clears its highlight.
			switch (currentPlayingAudio) {
			case -1:
				btnGallery0.setImageResource(R.drawable.galleryaudiodotbackground2x);
				break;
			case 3:
				btnGallery4.setImageResource(R.drawable.galleryaudiodotbackground2x);
				break;
			default:
				// advance to the next audio only while one is left
				if (currentPlayingAudio + 1 < AudioList.size()) {
					int next = currentPlayingAudio + 1;
					// the last of two or three tracks sits on dot 4 (id 3)
					RefreshAudioButton(next + 1 == AudioList.size() ? 3 : next);
					PlayAudio(AudioList.get(next).toString());
				}
				break;
			}

		}
		
	}

	/**
	 * With one page, page 0 is also the last, so both arrows hide; with zero pages the first
	 * branch hides both too. Only the last-page branch uses GONE for the next arrow.
	 */
	private void updateLRButton(int page) {
		if (page == 0) {
			previous_btn.setVisibility(View.INVISIBLE);
			if (page != totalPage - 1 && totalPage != 0)
				next_btn.setVisibility(View.VISIBLE);
			else
				next_btn.setVisibility(View.INVISIBLE);
		} else if (page == totalPage - 1) {
			next_btn.setVisibility(View.GONE);
			previous_btn.setVisibility(View.VISIBLE);
		} else {
			next_btn.setVisibility(View.VISIBLE);
			previous_btn.setVisibility(View.VISIBLE);
		}

	}
}
