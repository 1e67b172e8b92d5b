/*
 * Shows the current building's detail fields as pairs of text views inside a LinearLayout: a name
 * followed by ":" on top, with the value below it. onCreateView inflates the layout with a
 * font-themed inflater, stores that themed context in AppSetting.MAIN_CONTEXT, and calls
 * init(View). init(View) finds the container and loads the records through Setting.loadData.
 * init() then adds the views, and onDestroyView empties both the record list and the container.
 */
package hk.gov.jalvizo.itemActivity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.dataset.FieldData;
import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;

public class itemDetailFragment extends Fragment {
    private ArrayList<FieldData> objData;
    private LinearLayout layoutContent;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wrapping the activity in AppSetting.CURRENT_FONT_Theme and cloning the inflater makes
        // the inflated layout pick up that theme's attributes instead of the activity's own.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        // Inflate the layout for this fragment
        View view = localInflater.inflate(R.layout.item_detail_tab, container, false);
        Setting.sendGAEvent("project", "navigation", "data", 883L);

        // The themed context goes into shared static state and replaces whatever another fragment
        // stored there earlier.
        AppSetting.MAIN_CONTEXT = contextThemeWrapper;
        init(view);
		return view;
	}
	private void init(View v) {
        layoutContent = (LinearLayout)v.findViewById(R.id.linearlayout_detail);
        // objData is replaced each time a view is created, and init() reads it next, so this load
        // must come before that call.
        objData = Setting.loadData(Setting.enumDBModuleID.BuildingDetails.ordinal(), "");
      	init();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearLocalData();
		System.gc();
	}
	private void clearLocalData(){
		if (objData!= null)
			objData.clear();
		// This runs whether or not objData is null, so layoutContent must already have been set by
		// init(View).
		layoutContent.removeAllViewsInLayout();
	}
	private void init() {
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// A record is skipped if its name or value is null or empty; each remaining record adds
		// two views. For example, three records, one of them with a blank name, give four views.
		for (int i = 0; i < objData.size(); i++) {
			FieldData item = objData.get(i);
			if (item.getValue() == null || item.getName() == null || item.getValue().length() <=0 || item.getName().length() <= 0)
				continue;
			//title
			TextView tv = new TextView(getActivity());
			// One LayoutParams instance is shared by every view this loop creates.
			tv.setLayoutParams(lparams); 
			tv.setText( item.getName() + ":");
			tv.setTextSize(Setting.GetFontSize(Setting.enumContentType.Title));
			tv.setPadding(0, 10, 0, 10);
			// The colour is taken from the selected frame data, when there is one.
			if (Setting.mSelectedFrameData!=null)
				tv.setTextColor(Color.parseColor("#"+Setting.mSelectedFrameData.getThemeColor()));
			//content
			TextView tv2 = new TextView(getActivity());
			tv2.setLayoutParams(lparams);
			tv2.setText(item.getValue());
			tv2.setTextSize(Setting.GetFontSize(Setting.enumContentType.Body));
			tv2.setPadding(0, 0, 0, 20);
			tv2.setTextColor(Color.WHITE);
			
			layoutContent.addView(tv);
			layoutContent.addView(tv2);
		}
		
	}
	
}
