/*
 * Shows a list of image paths in a full-screen, title-less pager starting at a given page, and
 * reports the page on screen when the dialog closes. newInstance packs the paths and start page
 * into the arguments, onCreate reads them back, and onCreateView fills the pager after a short
 * delay. The page listener keeps currentPage up to date until onDismiss sends it.
 */
package hk.gov.jalvizo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.adapter.ViewPagerAdapter;
import hk.gov.jalvizo.appSetting.AppSetting;

import java.util.ArrayList;

/**
 * Full-screen image pager. Its page on close is sent to the target fragment through
 * onActivityResult with result code FRAG_GALLERY and the KEY_CP extra.
 */
public class MyDialogFragment_2 extends DialogFragment {

	/**
	 * Only the latest instance made by newInstance is kept; the close button dismisses the
	 * instance whose view it is in.
	 */
	private static MyDialogFragment_2 dialogFragment;
	private ArrayList<String> ImgPaths;
	private int currentPage;
	private ViewPager viewpager;
	public static String KEY_IMG_PATHS = "ImagePaths";
	public static String KEY_CP = "currentPage";
	

	public static MyDialogFragment_2 newInstance(ArrayList<String> array , int currentPage) {

		dialogFragment = new MyDialogFragment_2();
		Bundle args = new Bundle();
		args.putStringArrayList(KEY_IMG_PATHS, array);
		args.putInt(KEY_CP, currentPage);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	// Empty constructor required for DialogFragment
	public MyDialogFragment_2() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // Arguments must come from newInstance; both keys are read here, and a missing KEY_CP reads
	  // as 0.
	  ImgPaths = getArguments().getStringArrayList(KEY_IMG_PATHS);
	  currentPage = getArguments().getInt(KEY_CP);
	  int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
	  setStyle(style, theme);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialog_layout_photo_2, container,	false);
		Button button = (Button) v.findViewById(R.id.button_frame_close);
		
		viewpager = (ViewPager) v.findViewById(R.id.viewpager);	
		// The adapter is attached 200 ms after the view is built, and setCurrentItem follows
		// setAdapter, so the start index refers to loaded pages.
		viewpager.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ViewPagerAdapter adpter = new ViewPagerAdapter(getActivity(), ImgPaths);	
				viewpager.setAdapter(adpter);
				viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
					    @Override
					    public void onPageSelected(int position)
					    {
					    	// Tracks the visible page; if the dialog closes before the delayed
					    	// setup runs, the start page from the arguments is reported instead.
					    	currentPage = position;
					    }

						@Override
						public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {              
			        }

						@Override
						public void onPageScrollStateChanged(int state) {
			        }

				});
				
		        viewpager.setCurrentItem(currentPage);
				
			}
		}, 200);
		
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dismiss();
				

			}
		});

		return v;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Intent intent = new Intent();
		intent.putExtra(KEY_CP, currentPage);
		// A target fragment must be set before the dialog is shown, since the result goes straight
		// to it; FRAG_GALLERY is passed as the result code.
		getTargetFragment().onActivityResult(getTargetRequestCode(), AppSetting.FRAG_GALLERY, intent);
		
	}
	
}
