/*
 * Lists the active buildings of the theme held in Setting.mSelectedFrameData, ordered by Seq. The
 * header is coloured and titled from that theme, and its logo is shown. Tapping a row stores the
 * choice in AppSetting and Setting, sends an analytics event and calls the activity's
 * FragmentControl to open the item screen. BuildingAdapter's row animations stop while scrolling
 * and on pause. They restart over the visible range when scrolling stops and, on resume, after the
 * list has been laid out.
 */
package hk.gov.jalvizo.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.adapter.BuildingAdapter;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.database.MySQLiteOpenHelper;
import hk.gov.jalvizo.dataset.BuildingData;
import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;

public class ProjectFragment extends Fragment {
	
	private ListView lv;
	private BuildingAdapter mBuildingAdapter;
	private ArrayList<BuildingData> mBuildingList = new ArrayList<BuildingData>();
	private MainFragmentActivity act;
	private View view;

	private AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View row, int position,
				long rowId) {
			// All selection state is written before FragmentControl runs: image page 0, the row
			// index, the item fragment id and the chosen BuildingData.
			AppSetting.SELECTED_IMAGE_PAGE = 0;
			AppSetting.SELECTED_ITEM = position;
			AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_ITEM;
			
			int id = mBuildingList.get(position).getBuildingID();
			Setting.mSelectedBuildingData = mBuildingList.get(position);
			// Send GA Tracking Event.
			String BuildingName = DBUtils.DB_GetFieldData(Setting.mSelectedBuildingData.getBuildingID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.BuildingInfo.ordinal(), 1 );
			Setting.sendGAEvent("projectlist", "selection", BuildingName, id); 

			Setting.log("Setting BuildingID:" + id);
			Setting.log("Setting SELECTED_ITEM:" + AppSetting.SELECTED_ITEM);
			act.FragmentControl();

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Default Selected theme
		Context context = new ContextThemeWrapper(getActivity(),
				AppSetting.CURRENT_FONT_Theme);

		LayoutInflater localInflater = inflater.cloneInContext(context);

		// The layout is chosen by screen height: 320 or less uses the small layout, 321 to 1279
		// the default and 1280 or more the large one. For example, 800 selects project_layout.
		if (Setting.deviceHeight <= 320) {
			view = localInflater.inflate(R.layout.project_layout_240_320,
					container, false);
		} else {
			if (Setting.deviceHeight < 1280) {
				view = localInflater.inflate(R.layout.project_layout,
						container, false);
			} else {
				view = localInflater.inflate(R.layout.project_layout_720_1280,
						container, false);
			}

		}
		act =  ((MainFragmentActivity)getActivity());
		
		init(view);

		return view;
	}
	
	public void onDetach() 
	{
		// Frees the bitmaps held by the adapter and drops the list's child views once the fragment
		// leaves its activity.
		super.onDetach();
		
		myOnItemClickListener = null;
		mBuildingAdapter.clearBmp();
		lv.removeAllViewsInLayout();
	}
	
	public void onDestoryView() {
		super.onDestroyView();
	}
	
	/**
	 * Selects buildings with Status 1 and the given ThemeID, in ascending Seq. Each row fills a
	 * BuildingData from its first eight columns.
	 */
	private void loadData(int themeID) {
		try {

			int version = 2;
			MySQLiteOpenHelper db = new MySQLiteOpenHelper(Setting.mContext,
					"eBuildingDB.sqlite", null, version, null, null, null);
			// SELECT
			final StringBuilder table = new StringBuilder("building");
			String where = "Status = 1";
			String order = "Seq Asc";
			String[] column = new String[] { "BuildingID", "Name", "ThemeID","ListImageID", "HeaderID", "Latitude",
					"Longitude", "Seq", "ModifyDate" };

			where = where + " AND ThemeID = " + Integer.toString(themeID);

			Cursor c = db.select(table.toString(), column, where,
					null, null, null, order);
			mBuildingList.clear();

			// Loop Cursor
			if (c.getCount() > 0) {
				Setting.log("Building count:" + c.getCount());
				while (c.moveToNext()) {
					mBuildingList.add(new BuildingData(c.getInt(0), c
							.getString(1), c.getInt(2), c.getInt(3), c.getInt(4),	c
									.getDouble(5), c.getDouble(6), c.getInt(7)));
				}
			}

			// Close Cursor
			c.close();
			// Close SQLiteOpenHelper
			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init(View v) {
		
		// The item-tab index is reset to 0 each time this list is built.
		AppSetting.CURRENT_ITEM_TAB = 0;

		ImageView ivBar = (ImageView) v
				.findViewById(R.id.imageView_bar);
		ImageView ivLine = (ImageView) v
				.findViewById(R.id.imageView_line);
		TextView tvTitle = (TextView) v.findViewById(R.id.textView_title);
		ImageView ivLogo = (ImageView) v
				.findViewById(R.id.imageView_project_logo);

		Setting.log("ProjectFragment init");
		// Without a selected theme, the header keeps its layout defaults, no query runs and the
		// list stays empty.
		if (Setting.mSelectedFrameData != null) {
			Setting.log("getThemeColor:"
					+ Setting.mSelectedFrameData.getThemeColor());
			// The stored colour has no leading '#', so "FF8800" becomes "#FF8800". A malformed
			// value makes Color.parseColor throw IllegalArgumentException.
			ivBar.setBackgroundColor(Color.parseColor("#"
					+ Setting.mSelectedFrameData.getThemeColor()));
			ivLine.setBackgroundColor(Color.parseColor("#"
					+ Setting.mSelectedFrameData.getThemeColor()));
			
			// Loading theme title in DB
			String ret = DBUtils.DB_GetFieldData(Setting.mSelectedFrameData.getThemeID(), Setting.getUSER_LOCALE(), Setting.enumDBModuleID.ProjectName.ordinal(), 1 );
			// An empty field-data title falls back to the theme's own name.
			if(ret.length() > 0){
				// Set Theme Title  
				tvTitle.setText(ret);
			}else{
				// Set Theme Title 
				tvTitle.setText(Setting.mSelectedFrameData.getName());
			}
			
			int imgID = Setting.mSelectedFrameData.getMenuImageID();
			// If GetImage returns null, the logo keeps whatever the layout set.
			Bitmap bmp = Setting.GetImage(imgID, 0);
			if(bmp != null)
			{
				ivLogo.setImageBitmap(bmp);
			}
			
			loadData(Setting.mSelectedFrameData.getThemeID());
		}

		lv = (ListView) v.findViewById(R.id.itemList);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		mBuildingAdapter = new BuildingAdapter(Setting.mContext,
				Setting.USER_LOCALE, mBuildingList);
		lv.setAdapter(mBuildingAdapter);
		lv.setOnItemClickListener(myOnItemClickListener);
		lv.setScrollbarFadingEnabled(false);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			// fp holds the first visible position from the latest scroll. lp holds the visible
			// count and is only logged.
			int fp=0; 
			int lp=0;
			
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	        {	        	
	        	//stop running item animations
	        	    fp =firstVisibleItem;
	        	    lp =visibleItemCount;
	        	    // Every scroll callback stops all animations, so they never run while the list
	        	    // moves.
	        	    mBuildingAdapter.stopAllAnim();
	        }
             
             public void onScrollStateChanged(AbsListView view, int scrollState)
             {
	            		// Animations restart only once scrolling ends, from the first to the last
	            		// visible position.
	            		if (scrollState == SCROLL_STATE_IDLE)
	            		{
	        	            Log.d("The first pos:", "first pos :" + fp);
	        	            Log.d("The  Lst pos:", "Last pos:" + lv.getLastVisiblePosition());
	                    	Log.d("debug", "visible item :" + lp);
	        	            updateAdapterDCP(fp,lv.getLastVisiblePosition());	              	            
	            		}
	             }

          });
        
	}


      
     @Override
     public void onResume()
     {
    	 super.onResume();

    	 // Posting waits until the list has been laid out, because visible positions only reflect
    	 // laid-out rows after that.
    	 lv.post(new Runnable() {
	       		@Override
	       		public void run() {

		        	 Log.d("List Display view", "fp:" + lv.getFirstVisiblePosition() + ",lp:" + lv.getLastVisiblePosition());
		        	 // The same range as the scroll listener: first to last visible position.
		        	 updateAdapterDCP(lv.getFirstVisiblePosition(), lv.getLastVisiblePosition());
				}
	       	 	});

     }


     @Override
     public void onPause()
     {
    	   super.onPause();  
    	   
    	   // Stopping animations on pause pairs with the restart in onResume.
    	   mBuildingAdapter.stopAllAnim(); //stop running item animations
     }
    
     /**
      * Stops everything, then starts animations from fp to lp. For example, fp 2 and lp 6 animate
      * positions 2 through 6.
      */
     private void updateAdapterDCP(int fp, int lp)
     {
    	     mBuildingAdapter.stopAllAnim(); //stop running item animations
    	     mBuildingAdapter.setAnime(fp, lp);   	     
     }
}
