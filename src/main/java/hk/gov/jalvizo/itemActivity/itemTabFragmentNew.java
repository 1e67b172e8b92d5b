/*
 * Builds a five-tab building profile screen from the building held in the shared Setting state: it
 * fills a banner, creates one Tab per icon that pairs an ImageView with a child fragment, and
 * shows the tab whose index is in AppSetting.CURRENT_ITEM_TAB inside the tabcontent frame. Until
 * the first icon tap, the icons pulse in a chained alpha-animation loop. A tap goes through
 * myOnClickListener to onIconClicked, which swaps the icon states and the title, then calls
 * TabFragmentControl to replace the child fragment with a slide that follows tab order. On
 * creation it also restores or opens a Facebook session, and on detach it releases the shared
 * media player.
 */
package hk.gov.jalvizo.itemActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.activity.MainFragmentActivity;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.service.BackgroundSoundService;
import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;

public class itemTabFragmentNew extends itemBaseFragment {
	private MainFragmentActivity act;
	private View view;

	/**
	 * Parallel arrays indexed by tab ID 0 to 4, which must keep the order of the TabID constants,
	 * because init uses the loop index both as the array slot and as the ID passed to
	 * getFragmentFromID.
	 */
	private int[] iconRids = new int[] { R.drawable.btn_tab_movie, R.drawable.btn_tab_gallery, R.drawable.btn_tab_description, R.drawable.btn_tab_projectdata, R.drawable.btn_tab_map };
	private int[] ivIDs = new int[] { R.id.videoIcon, R.id.galleryIcon, R.id.descIcon, R.id.detailIcon, R.id.mapIcon };
	private int[] fragTitle = new int[] { R.string.app_video_tour, R.string.app_gallery, R.string.app_project_desc, R.string.app_project_data, R.string.app_map };
	private ImageView[] iconIVs = new ImageView[ivIDs.length];

	private static final int TabIDVideo = 0;
	private static final int TabIDGallery = 1;
	private static final int TabIDDesc = 2;
	private static final int TabIDDetail = 3;
	private static final int TabIDMap = 4;

	/**
	 * A null preTab means no child fragment has been added yet, so TabFragmentControl adds instead
	 * of replacing and skips the slide animation.
	 */
	private Tab preTab = null;
	private Tab currentTab = null;
	private int currentTabID;
	private ArrayList<Tab> tab_list = new ArrayList<Tab>();

	private FrameLayout tabContainer;
	private TextView tvTitle;
	private ImageView tvLine1;

	private TextView tvBanner;
	private ImageView ivBanner;
	
	//tween-anim
	private AlphaAnimation keepDim=new AlphaAnimation(0.20f, 0.20f);
	/**
	 * Each setTweenAnimation call replaces this field, but every icon's ring of listeners keeps
	 * the instance that was passed in when it was built.
	 */
	AlphaAnimation keepDim_1;
	/**
	 * 1 keeps the icon pulse loop running; the click listener sets it to 0 and nothing here sets
	 * it back.
	 */
	private int ani_flag = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views inflated through this wrapper pick up the current font theme.
		Context context = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);
		LayoutInflater localInflater = inflater.cloneInContext(context);
		
		// Send a back key press to this fragment
		this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		if (Setting.mSelectedBuildingData != null) {
			// Field 15 of the BuildingInfo module is stored as the building's Facebook ID before
			// any view is built.
			String FB_Building_id = DBUtils.DB_GetFieldData(Setting.mSelectedBuildingData.getBuildingID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.BuildingInfo.ordinal(), 15);
			Setting.mSelectedBuildingData.setFacebookBuildingID(FB_Building_id);
		}
		view = localInflater.inflate(R.layout.item_main_new, container, false);
		
		tvBanner=(TextView)view.findViewById(R.id.textView_banner);
		ivBanner=(ImageView)view.findViewById(R.id.imageView_banner);

		// Add for facebook updates
		act = (MainFragmentActivity) getActivity();
		Session session = Session.getActiveSession();

		// With no active session, one is restored from the saved state or else created, then made
		// active; it is opened for reading only when a cached token was loaded.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
			}
		}

		AppSetting.MAIN_CONTEXT = context;

		Log.d("Oncreated", "oncreate");

		// init receives the original inflater rather than the themed clone, and the Facebook
		// button's dialog is built with it.
		init(inflater, view);
		return view;
	}

	private void init(final LayoutInflater inflater, View v) {
		tabContainer = (FrameLayout) v.findViewById(R.id.tabcontent);
		tvTitle = (TextView) v.findViewById(R.id.textview_title);
		tvLine1 = (ImageView) v.findViewById(R.id.imageView_line1);

		Log.d("check", "init Tab");
		initFBPostData();

		Button btnBuildingFB = (Button) v.findViewById(R.id.btnBuildingFB);

		btnBuildingFB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FB_Dialog_init(inflater);
			}
		});

		// Without a selected building no tabs are created and currentTab stays null.
		if (Setting.mSelectedBuildingData != null) {
			if (Setting.mSelectedFrameData != null) {
				// getThemeColor must be a hex colour without the leading '#', otherwise parseColor
				// throws IllegalArgumentException.
				tvTitle.setTextColor(Color.parseColor("#" + Setting.mSelectedFrameData.getThemeColor()));
				tvLine1.setBackgroundColor(Color.parseColor("#" + Setting.mSelectedFrameData.getThemeColor()));
			}

		 	// Field 1 is the banner text; an empty result falls back to the building name.
		 	String ret = DBUtils.DB_GetFieldData(Setting.mSelectedBuildingData.getBuildingID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.BuildingInfo.ordinal(), 1);
			if (ret.length() > 0) {
				tvBanner.setText(ret);
			} else {
				tvBanner.setText(Setting.mSelectedBuildingData.getName());
			}

			//set ivBanner image
			Bitmap bmp= Setting.GetImage(Setting.mSelectedBuildingData.getHeaderID(),0);
			if(bmp!=null) ivBanner.setImageBitmap(bmp);

			//TabControl
			for (int i = 0; i < ivIDs.length; i++) {
				// Each icon's tag holds its Tab, so the single shared click listener can tell
				// which tab was tapped; all five child fragments are created up front.
				iconIVs[i] = (ImageView) v.findViewById(ivIDs[i]);

				String title = getActivity().getString(fragTitle[i]);

				Tab tab = new Tab(i, getFragmentFromID(i), title, iconRids[i], iconIVs[i]);
				iconIVs[i].setTag(tab); // IV tag is Tab object
				tab_list.add(tab);

				//animationSet
				if(ani_flag==1){
					// fp 0, total 5 and 1900 ms per step stagger each icon's pulse by its
					// position.
					setTweenAnimation(iconIVs[i],i,0,5,1900);			
				}else{
					iconIVs[i].clearAnimation();
				}
			}

			// Activate the current Tab
			currentTab = (Tab) iconIVs[AppSetting.CURRENT_ITEM_TAB].getTag();
			tvTitle.setText(getActivity().getString(fragTitle[AppSetting.CURRENT_ITEM_TAB]));
			// Here preTab is still null, so TabFragmentControl adds the fragment without
			// animation; setting preTab afterwards makes later switches replace.
			currentTab.IconClicked();
			TabFragmentControl();
			preTab = currentTab;
		}
	}

	//tween-animation set
	private void setTweenAnimation(ImageView image,final int position,int fp,int total,int duration){
		keepDim_1=new AlphaAnimation(0.20f, 0.20f);
		keepDim_1.setDuration((position-fp)*duration);
		keepDim_1.setFillAfter(true);
		final AlphaAnimation fade_in_1=new AlphaAnimation(0.20f, 1.0f);
		fade_in_1.setDuration(duration);
		fade_in_1.setFillAfter(true);
		final AlphaAnimation fade_out_1=new AlphaAnimation(1.0f, 0.20f);
		fade_out_1.setDuration(duration);
		fade_out_1.setFillAfter(true);
		
		final AlphaAnimation keepDim_2=new AlphaAnimation(0.20f, 0.20f);
		keepDim_2.setDuration((total-position)*duration);
		keepDim_2.setFillAfter(true);
		final AlphaAnimation fade_in_2=new AlphaAnimation(0.20f, 1.0f);
		fade_in_2.setDuration(duration);
		fade_in_2.setFillAfter(true);
		final AlphaAnimation fade_out_2=new AlphaAnimation(1.0f, 0.20f);
		fade_out_2.setDuration(duration);
		fade_out_2.setFillAfter(true);
		
		// These six listeners form a ring in which each end starts the next; setFillAfter keeps
		// the end alpha between steps.
		animationTrans(image, keepDim_1, fade_in_1, position);
		animationTrans(image, fade_in_1, fade_out_1, position);
		animationTrans(image, fade_out_1, keepDim_2, position);
		animationTrans(image, keepDim_2, fade_in_2, position);
		animationTrans(image, fade_in_2, fade_out_2, position);
		animationTrans(image, fade_out_2, keepDim_1, position);
		
		image.startAnimation(keepDim_1);
	}
	
	/**
	 * The next animation starts only while ani_flag is 1, so setting the flag to 0 stops the ring
	 * at the next end; a position outside 0 to 4 clears the animation instead.
	 */
	private void animationTrans(final ImageView image,Animation fromAnim,final Animation toAnim,final int position){
		fromAnim.setAnimationListener(new Animation.AnimationListener() {
		    @Override
		    public void onAnimationStart(Animation animation) {}
		    @Override  
		    public void onAnimationEnd(Animation animation) {
		    	if(ani_flag==1){
		    		if(position>=0&&position<5){
		    			Log.d("AnimSET:", "debug");
		    			image.clearAnimation();
		    			image.startAnimation(toAnim);
		    		}else{
		    			image.clearAnimation();
		    		}
		    	}
		    }
		    @Override
		    public void onAnimationRepeat(Animation animation) {}
		});
	}
	
	/**
	 * Detach the fragment i.e. closure of building profile, clear its image
	 * resources for memory release
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Recycle allocated bitmap
		clearLocalData();
		System.gc();
	}

	/**
	 * This function is for clearing out all local data recycle variables.
	 * Especially drawing class. (Android empirical)
	 */
	private void clearLocalData() {
		// The shared media player is stopped, released and nulled so no other code uses a released
		// player; exceptions from stop or release are swallowed.
		tvTitle = null;
		Setting.recycleIV(tvLine1);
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
	}

	/**
	 * Returns null for IDs outside 0 to 4, and a Tab holding null would throw NullPointerException
	 * in getFragmentName.
	 */
	private Fragment getFragmentFromID(int ID) {
		Fragment fragment = null;

		switch (ID) {
		case TabIDVideo:
			fragment = new itemVideoFragment();
			break;

		case TabIDGallery:
			fragment = new itemGalleryFragment_2();
			break;

		case TabIDDesc:
			fragment = new itemDescFragment();
			break;

		case TabIDDetail:
			fragment = new itemDetailFragment();
			break;

		case TabIDMap:
			fragment = new itemMapFragment();
			break;
		}

		return fragment;
	}

	private void TabFragmentControl() {
		FragmentManager fm = act.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (preTab != null) {
			// Moving to a higher ID slides in from the right, e.g. 1 to 3 uses slide_in_right and
			// slide_out_left; equal IDs get no custom animation.
			if (currentTab.getID() > preTab.getID()) {
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			} else if (currentTab.getID() < preTab.getID()) {
				ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		}

		if (preTab == null) {
			// The tag is the fragment's simple class name, and each Tab reuses its single fragment
			// instance on every switch.
			ft.add(R.id.tabcontent, currentTab.getFragment(), currentTab.getFragmentName());
		} else {
			ft.replace(R.id.tabcontent, currentTab.getFragment(), currentTab.getFragmentName());
		}

		// Every tab except the gallery starts background music when the setting is "Y".
		if (currentTab.getID() != TabIDGallery && Setting.APP_BG_MUSIC.equals("Y")) {
			// This runs on every switch to a non-gallery tab; starting a service that is already
			// running only delivers another start command.
			Intent svc = new Intent(getActivity(), BackgroundSoundService.class);
			getActivity().startService(svc);
		}

		ft.commit();
	}

	private void onIconClicked() {
		if (currentTab != preTab) {
			// The ID is stored before IconReseted runs, so the old icon no longer counts as
			// current and gets the tint. preTab is non-null here because init has set it.
			AppSetting.CURRENT_ITEM_TAB = currentTab.getID();

			preTab.IconReseted();
			currentTab.IconClicked();
			tvTitle.setText(currentTab.getTitle());
			TabFragmentControl();
			preTab = currentTab;
		}
	}

	/**
	 * Holds one tab's ID, child fragment, title, icon resource and icon view; the constructor
	 * draws the icon in its inactive state and attaches the shared click listener.
	 */
	private class Tab {
		private int ID;
		private Fragment Frag;
		private String Title;
		private int IconRid;
		private ImageView IconIv;

		public Tab(int ID, Fragment Frag, String Title, int IconRid, ImageView IconIv) {
			this.ID = ID; // the Tab ID
			this.Frag = Frag;
			this.Title = Title;
			this.IconRid = IconRid;
			this.IconIv = IconIv;

			IconReseted();
			this.IconIv.setOnClickListener(myOnClickListener);
		}

		public int getID() {
			return ID;
		}

		public Fragment getFragment() {
			return Frag;
		}

		public String getTitle() {
			return Title;
		}

		public String getFragmentName() {
			return Frag.getClass().getSimpleName();
		}

		public int getIconRid() {
			return IconRid;
		}

		public ImageView getIconIv() {
			return IconIv;
		}

		public void IconClicked() {
			Log.d("debug", "outside");
			if (IconIv != null) {
				Log.d("debug", "inside");
				IconIv.setImageResource(IconRid);
				Drawable bitmapOrg = getResources().getDrawable(IconRid);
				IconIv.setImageDrawable(bitmapOrg);
				// Selected and not clickable, so tapping the active icon does nothing.
				IconIv.setSelected(true);
				IconIv.invalidate(); // Determines if the IconIv needs to be
										// repainted
				IconIv.setClickable(false);
			}
		}

		public void IconReseted() {
			if (IconIv != null) {
				IconIv.setImageResource(IconRid);
				Drawable bitmapOrg = getResources().getDrawable(IconRid);
				IconIv.setImageDrawable(bitmapOrg);
				IconIv.setSelected(false);
				// Only inactive icons get the theme-colour multiply tint, when a theme is picked.
				// The active icon keeps its original colours.
				if (ID != AppSetting.CURRENT_ITEM_TAB && Setting.mSelectedFrameData != null) {
					// mutate() makes the tint apply only to this drawable and not to others loaded
					// from the same resource.
					bitmapOrg.mutate().setColorFilter(Color.parseColor("#" + Setting.mSelectedFrameData.getThemeColor()), PorterDuff.Mode.MULTIPLY);
				}
				IconIv.invalidate();
				IconIv.setClickable(true);
			}
		}
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// stop the icon animation loop
			ani_flag = 0;
			
			// The Tab comes from the tag set in init; afterwards all icon animations are cleared,
			// and with ani_flag already 0 no successor starts.
			currentTab = (Tab) v.getTag();
			onIconClicked();
			
			for(int i = 0; i < ivIDs.length; i++)
				iconIVs[i].clearAnimation();
		}
	};

}
