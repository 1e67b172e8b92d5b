/*
 * Shows a building's gallery as a ViewFlipper that keeps only the pages around currentPage, with
 * page numbering from PageNumberFragment and a row of audio buttons that play through the static
 * Setting.mediaPlayer. onCreateView picks a layout by device height and calls init. init loads the
 * gallery and audio rows through DBUtils, fills the flipper, tags the buttons with audio ids and
 * starts the first track. Swipes post r_next or r_previous to a Handler; each one moves the
 * displayed child, loads one neighbour page, drops the far one and updates the caption and
 * AppSetting.SELECTED_IMAGE_PAGE. onCompletion moves on to the next track, and onDestroyView and
 * onDetach release the player and the views.
 */
package hk.gov.jalvizo.itemActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.activity.MyDialogFragment_2;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.dataset.GalleryData;
import hk.gov.jalvizo.service.BackgroundSoundService;
import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;

public class itemGalleryFragment extends PageNumberFragment implements
		View.OnTouchListener, MediaPlayer.OnCompletionListener {

	private TextView tvGalleryDesc;
	private ImageView tvGalleryline;

	/**
	 * Zero-based index into objList; the page number shown is currentPage + 1.
	 */
	private int currentPage = 0;
	/**
	 * A touch whose down and up x positions are at most this many pixels apart counts as a tap,
	 * not a swipe.
	 */
	private final int btnOffset = 30;
	private int totalPage=0 ;

	private ViewFlipper imageVF;
	private ArrayList<GalleryData> objList = null;
	private ArrayList<Integer> ImgIDs= null;
    private ArrayList<Integer> AudioList=null;
	boolean loaded = false;
    private ImageButton btnGallery0,btnGallery1,btnGallery2,btnGallery3,btnGallery4;
    /**
     * Selected audio button as set by RefreshAudioButton: -1 is btnGallery0, 0 to 3 are
     * btnGallery1 to btnGallery4, and -2 means none.
     */
    private int currentPlayingAudio=-2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        int Rid;

        // The first threshold the height fits picks the layout. For example, 800 picks the 480_800
        // layout, and 1920 falls through to item_gallery_tab.
        if (Setting.deviceHeight<=320)
            Rid = R.layout.item_gallery_tab_240_320;
        else
        if (Setting.deviceHeight<=480)
            Rid = R.layout.item_gallery_tab_320_480;
        else
        if (Setting.deviceHeight<=800)
            Rid = R.layout.item_gallery_tab_480_800;
        else
        if (Setting.deviceHeight<=1280)
            Rid = R.layout.item_gallery_tab_720_1280;
        else{
            Rid = R.layout.item_gallery_tab;
        }

        // Inflate the layout for this fragment
        View view = localInflater.inflate(Rid, container, false);

        AppSetting.MAIN_CONTEXT = contextThemeWrapper;

		Setting.sendGAEvent("project",
				"navigation", "gallery",
				881L);

		init(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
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
		
		// Stops BackgroundSoundService each time the gallery resumes, so only this fragment's
		// player is left running.
		Intent svc = new Intent(getActivity(), BackgroundSoundService.class);
		getActivity().stopService(svc);

		try {
			Setting.log("Setting SELECTED_IMAGE_PAGE: " + AppSetting.SELECTED_IMAGE_PAGE);
			// Refreshes the caption for currentPage. If objList is null or has no item at
			// currentPage, the exception is printed and the caption is left as it was.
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

        try{
            // The player is paused, not released, so it stays in Setting.mediaPlayer at its
            // position; onResume does not restart it.
            if (Setting.mediaPlayer != null) {
                if (Setting.mediaPlayer.isPlaying()) {
                    Setting.mediaPlayer.pause();
                }
            }
        }catch (Exception e){}
	}
	public void ClearAll(){
        try{
            if (Setting.mediaPlayer != null) {
                if (Setting.mediaPlayer.isPlaying()) {
                    Setting.mediaPlayer.stop();
                }
                Setting.mediaPlayer.release();
                Setting.mediaPlayer = null;
            }
        }catch (Exception e){
            //do nothing
        }
		
		if (imageVF != null){
			for (int i = 0; i < imageVF.getChildCount(); i++) {
				recycleIV(i);
			}
		}
		// removeAllPager comes from PageNumberFragment and clears the page-number controls that
		// initialPageNumber set up.
		removeAllPager();
		System.gc();
	}


	private void init(View v) {
		Log.d("Debug", "Init this");
		tvGalleryline = (ImageView) v.findViewById(R.id.imageButton_galleryline);
		btnGallery0 = (ImageButton)v.findViewById(R.id.imageButton_gallery0);
		btnGallery1 = (ImageButton)v.findViewById(R.id.imageButton_gallery1);
		btnGallery2 = (ImageButton)v.findViewById(R.id.imageButton_gallery2);
		btnGallery3 = (ImageButton)v.findViewById(R.id.imageButton_gallery3);
		btnGallery4 = (ImageButton)v.findViewById(R.id.imageButton_gallery4);


		tvGalleryDesc = (TextView) v.findViewById(R.id.textView_gallery_content);
		imageVF = (ViewFlipper) v.findViewById(R.id.image_vf);
		// Removes any children left over from an earlier view, so the flipper holds only the pages
		// added below.
		if (imageVF != null)
			imageVF.removeAllViews();

		objList = DBUtils.DB_GetGalleryData(Setting.mSelectedBuildingData
				.getBuildingID());
		totalPage = objList.size();Log.d("Gallary","Page :"+totalPage);

		ImgIDs= new ArrayList<Integer>();
		for (GalleryData gData : objList) {
			ImgIDs.add(gData.getImageID());
			Log.d("DB_g","ImageID :"+gData.getImageID());
		}

		// With currentPage 0 the flipper holds pages [0,1] and shows child 0; otherwise it holds
		// [p-1,p,p+1] and shows child 1. For example, with currentPage 3 and totalPage 4, pages 2
		// and 3 go to children 0 and 1, page 4 is not loaded because 4 < 4 is false, and child 1
		// is shown.
		if (totalPage > 0) {
			initialPageNumber(v, totalPage, currentPage +1);
			if (currentPage == 0) {
				initFlipperPage(0, 0); // Load current page
				if (totalPage > 1)
					initFlipperPage(1, 1); // MAX load 2 pages
				
				imageVF.setDisplayedChild(0);
			} else {
				if (currentPage-1 >= 0) {
					initFlipperPage(currentPage-1, 0); // Load previous page
				}
				initFlipperPage(currentPage, 1); // Load current page

				if (currentPage + 1 < totalPage)
					initFlipperPage(currentPage+1, 2); // Load next page
				
				imageVF.setDisplayedChild(1);
			}
			setPage(currentPage + 1);
		}

		imageVF.setOnTouchListener(this);
		imageVF.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Setting.log("View Photo");
			}
		});
		AudioList=DBUtils.DB_GetAudio(Setting.mSelectedBuildingData.getBuildingID());
		Setting.log("AudioList:"+AudioList.toString());

        // All five audio buttons start hidden; the branches below show only as many as there are
        // tracks.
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

        // Track-to-button mapping: one track uses btnGallery0; two use btnGallery1 and
        // btnGallery4; three use btnGallery1, btnGallery2 and btnGallery4; four use btnGallery1 to
        // btnGallery4. A fifth or later track gets a null button and is skipped, and a negative id
        // leaves its button hidden.
        if (AudioList.size() == 1){
            btnGallery0.setVisibility(View.VISIBLE);
            btnGallery0.setTag(AudioList.get(0));
            btnGallery0.setImageResource(R.drawable.galleryaudiodot2x);
        }else{
            for (int i=0; i < AudioList.size(); i++) {
                ImageButton btn = getBtnGallery(i);
                if (AudioList.size() == 2 && i + 1 == 2)
                    btn = getBtnGallery(3);
                if (AudioList.size() == 3 && i + 1 == 3)
                    btn = getBtnGallery(3);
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

        // The first track starts at once. Its selection id is -1 when there is a single track and
        // 0 (btnGallery1) otherwise, which matches the button it was assigned to above.
        if (AudioList != null){
            switch (AudioList.size()){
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
    private void PlayAudio(String id){
        if (id==null) return;
        if (id.length() == 0) return;
        // The audio id string is resolved to a file path through DBUtils.GetImageFile.
        String path = DBUtils.GetImageFile(getActivity(), id);
        Setting.log("PlayAudio Path:"+path);
        initMediaPlayer(path);
    }
    private void initMediaPlayer(String PATH_TO_FILE){
        try{
            // The previous player is stopped and released first, so Setting.mediaPlayer only ever
            // holds one live instance.
            if (Setting.mediaPlayer!=null) {
                if (Setting.mediaPlayer.isPlaying())
                    Setting.mediaPlayer.stop();
                Setting.mediaPlayer.release();
            }
            Setting.mediaPlayer = new MediaPlayer();
            // A value containing "/" is used as a full path; anything else is resolved with
            // Setting.getLocalPath.
            String s=(PATH_TO_FILE.contains("/") ? PATH_TO_FILE : Setting.getLocalPath(PATH_TO_FILE));
            Setting.mediaPlayer.setDataSource(s);
            Setting.mediaPlayer.setOnCompletionListener(this);
            // prepare() is synchronous. If it or setDataSource throws, the error is logged,
            // playback does not start, and Setting.mediaPlayer keeps the new unprepared instance.
            Setting.mediaPlayer.prepare();
            Setting.mediaPlayer.start();
        }catch (Exception ex){
            Setting.log("initMediaPlayer error:"+ex.getMessage());
        }
    }
    /**
     * Every button is reset to the background dot, then at most one is marked selected. A
     * selectedID outside -1 to 3, such as -2, leaves all five unselected.
     */
    private void RefreshAudioButton(int selectedID){
        this.currentPlayingAudio = selectedID;
        btnGallery0.setImageResource(R.drawable.galleryaudiodotbackground2x);
        btnGallery1.setImageResource(R.drawable.galleryaudiodotbackground2x);
        btnGallery2.setImageResource(R.drawable.galleryaudiodotbackground2x);
        btnGallery3.setImageResource(R.drawable.galleryaudiodotbackground2x);
        btnGallery4.setImageResource(R.drawable.galleryaudiodotbackground2x);
        if (selectedID==-1) btnGallery0.setImageResource(R.drawable.galleryaudiodotselected2x);
        else
        if (selectedID==0) btnGallery1.setImageResource(R.drawable.galleryaudiodotselected2x);
        else
        if (selectedID==1) btnGallery2.setImageResource(R.drawable.galleryaudiodotselected2x);
        else
        if (selectedID==2) btnGallery3.setImageResource(R.drawable.galleryaudiodotselected2x);
        else
        if (selectedID==3) btnGallery4.setImageResource(R.drawable.galleryaudiodotselected2x);


    }
    private ImageButton getBtnGallery(int i){
        return (i==0? btnGallery1 : (i==1? btnGallery2 : (i==2? btnGallery3 : (i==3?btnGallery4 : null))));
    }

	/**
	 * page indexes objList, and position is the flipper child index where the image is inserted,
	 * so it must be between 0 and the current child count.
	 */
	private void initFlipperPage(int page , int position){
    	Log.d("ivFP", "Current Page:"+ page);
		GalleryData item = objList.get(page);
		Log.d("ivFP", "ImageID:"+ item.getImageID());
		addIvToFlipperByImageID(item.getImageID(), position);
    }
	
    private void addIvToFlipperByImageID(int imageID, int position) {
    	ImageView iv = new ImageView(getActivity());
    	iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The bitmap comes from Setting.GetImage; the second argument is passed through unchanged.
        Bitmap bmp = Setting.GetImage(imageID,1);

        iv.setImageBitmap(bmp);
        
        imageVF.addView(iv, position,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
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


	private float fromPosition = 0;

	/**
	 * OnTouchListener Method
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try{
			// The x position at ACTION_DOWN is compared with the one at ACTION_UP. For example,
			// down at 200 and up at 100 differ by 100, which is more than btnOffset, and since
			// from > to the gallery goes to the next page. Returning true consumes every event.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					fromPosition = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					float toPosition = event.getX();
					if (Math.abs(fromPosition - toPosition) <= btnOffset) {
						Setting.log("Setting SELECTED_IMAGE_PAGE: " + AppSetting.SELECTED_IMAGE_PAGE);
						// A tap records the displayed child index, then passes the current page's
						// image to ShowDialog_ViewImage.
						AppSetting.SELECTED_IMAGE_PAGE = imageVF.getDisplayedChild();
						if (objList.size() > 0){
							GalleryData item = objList.get(currentPage);
							int imgID = item.getImageID();
							ShowDialog_ViewImage(imgID,currentPage);
						}
						break;
					}
					if (fromPosition > toPosition) {
						shownext();
					} else if (fromPosition < toPosition) {
						showprevious();
					}
					break;
			}
		}catch (Exception err){

		}
		return true;
	}

	private String setString(int pageno) {
		GalleryData item = objList.get(pageno);
		
		tvGalleryDesc.setText(item.getContent());
		return item.getContent();
	}

	private Handler flipper_Handler = new Handler();
	private Runnable r_next = new Runnable() {
		@Override
		public void run() {
			// Worked case with totalPage 5 going from page 1 to 2: the flipper holds pages [0,1,2]
			// showing child 1. It shows child 2, page 3 is appended, and child 0 (page 0) is
			// recycled, leaving [1,2,3]. From page 0 it shows child 1, and nothing is recycled
			// because the window [0,1,2] is still needed.
			if (currentPage < totalPage-1){
				
				if (currentPage == 0) {
					imageVF.setDisplayedChild(1);
				} else {
					imageVF.setDisplayedChild(2);
				}
				
				currentPage += 1;
				if (currentPage < totalPage-1) {
					initFlipperPage(currentPage+1, imageVF.getChildCount()); // Load next page
				}
				
				if (currentPage != 1) {
					recycleIV(0);
				}

				setPage(currentPage+1);
				String ret = setString(currentPage);
				imageVF.setContentDescription(ret);
				
				// This is read after the recycle, so it reflects the child index once the first
				// child has been removed.
				AppSetting.SELECTED_IMAGE_PAGE = imageVF.getDisplayedChild();// update page
				
				imageVF.destroyDrawingCache();

				System.gc();
			}
		}
	};

	@Override
	protected void shownext() {
		// Posted with a 100 ms delay rather than run inline; onActivityResult calls the runnable
		// directly instead.
		flipper_Handler.postDelayed(r_next, 100);
	}

	private Runnable r_previous = new Runnable() {
		@Override
		public void run() {
			// Worked case with totalPage 5 at page 4, where the flipper holds [3,4]: it shows
			// child 0 (page 3), currentPage becomes 3, and page 2 is inserted at index 0, giving
			// [2,3,4]. Since 3 equals totalPage-2, no child is removed.
			if (currentPage > 0){
				imageVF.setDisplayedChild(0);
				currentPage -= 1;
				if (currentPage > 0) {
					initFlipperPage(currentPage-1, 0); // Load previous page
				}

				if (currentPage != totalPage-2){
					recycleIV(imageVF.getChildCount() - 1); // recycleIV
				}
				setPage(currentPage+1);
				
				String ret = setString(currentPage);
				imageVF.setContentDescription(ret);

				AppSetting.SELECTED_IMAGE_PAGE = imageVF.getDisplayedChild();// update page
				
				imageVF.destroyDrawingCache();

				System.gc();
			}
		}
	};

	@Override
	protected void showprevious() {
		flipper_Handler.postDelayed(r_previous, 100);
	}

	private View.OnClickListener myListener = new View.OnClickListener() {
		public void onClick(View v) {
			try{
				// Each button selects its own id and plays the track id stored in its tag. A
				// button with no tag throws inside the try, and the click is ignored.
				if (v.getId() == R.id.imageButton_gallery0){
					RefreshAudioButton(-1);
					PlayAudio(btnGallery0.getTag().toString());
				}
				else
				if (v.getId() == R.id.imageButton_gallery1){
                    RefreshAudioButton(0);
					PlayAudio(btnGallery1.getTag().toString());
				}
				else
				if (v.getId() == R.id.imageButton_gallery2){
                    RefreshAudioButton(1);
					PlayAudio(btnGallery2.getTag().toString());
				}
				else
				if (v.getId() == R.id.imageButton_gallery3){
                    RefreshAudioButton(2);
					PlayAudio(btnGallery3.getTag().toString());
				}
				else
				if (v.getId() == R.id.imageButton_gallery4){
                    RefreshAudioButton(3);
					PlayAudio(btnGallery4.getTag().toString());
				}
				else
				if (v.getId() == R.id.imageButton_left){
					showprevious();
				}
				else
				if (v.getId() == R.id.imageButton_right){
					shownext();
				}
			}catch (Exception e){
				
			}
		}
	};
	
	/**
	 * Logs the tapped image and clears the image view flag.
	 * 
	 * @param imageID
	 */
	public void ShowDialog_ViewImage(int imageID, int currentPage) {
		Setting.log("imageID:" + imageID);
		
		Setting.isViewImage = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code FRAG_GALLERY returns the chosen page index under KEY_CP and falls back to
		// 0. For any other request, or a result without data, data is not read. The flipper holds
		// only the pages around currentPage, so it steps to the chosen page one page at a time.
		if (requestCode == AppSetting.FRAG_GALLERY && data != null){
			int cp = data.getIntExtra(MyDialogFragment_2.KEY_CP, 0);
			while (cp > currentPage && currentPage < totalPage-1) r_next.run();
			while (cp < currentPage && currentPage > 0) r_previous.run();
		}
		// Runs for every request code, so the page indicator is resynced even when no page was
		// chosen.
		setPage(currentPage+1);
	}
	/**
	 * The argument is a flipper child index, not a gallery page. Any drawing-cache bitmap is
	 * recycled before the view is removed, and an index with no child does nothing.
	 */
	private void recycleIV(int page) {
		

		ImageView iv = (ImageView) imageVF.getChildAt(page);
		if (iv != null) {

			Bitmap bm = iv.getDrawingCache();
			if (bm != null)
				bm.recycle();

			imageVF.removeViewAt(page);
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {

        // Worked case with three tracks: when track 0 ends, next is 1 and 2 != 3, so button id 1
        // is selected and track 1 plays. When track 1 ends, next is 2 and 2+1 == 3, so id 3
        // (btnGallery4) is selected and track 2 plays. When that ends, case 3 only clears
        // btnGallery4's dot.
        if (AudioList.size() == 1) currentPlayingAudio = -1;

        if (AudioList != null){
            switch (currentPlayingAudio){
                case -1:
                    btnGallery0.setImageResource(R.drawable.galleryaudiodotbackground2x);
                    break;
                case 3:
                    btnGallery4.setImageResource(R.drawable.galleryaudiodotbackground2x);
                    break;
                default:
                    // Last track finished: stop instead of reading past the list
                    if (currentPlayingAudio + 1 >= AudioList.size()) {
                        RefreshAudioButton(-2);
                        break;
                    }
                    int next = currentPlayingAudio + 1;
                    // The last of two or three tracks sits on btnGallery4 (id 3)
                    RefreshAudioButton(next + 1 == AudioList.size() ? 3 : next);
                    PlayAudio(AudioList.get(next).toString());
                    break;
            }
        }

	}
}
