/*
 * Builds the about-us screen. onCreateView inflates the about-us layout through an inflater cloned
 * with the current global font theme, reports an "aboutus" selection event with value 500 through
 * Setting.sendGAEvent, and passes the view to init before returning it. init has an empty body, so
 * the layout is shown exactly as inflated.
 */
package hk.gov.jalvizo.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.setting.Setting;

public class AboutUsFragment extends Fragment
{
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	 {
		 ContextThemeWrapper aboutusSubLayoutContextWrapper = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);
		 LayoutInflater localInflater = inflater.cloneInContext(aboutusSubLayoutContextWrapper);
		 View view = localInflater.inflate(R.layout.aboutus_layout, container, false);
		 Setting.sendGAEvent("aboutus", "selection", "aboutus", 500L);
		 init(view);  
		 return view;  
	 }
	 
    public void onDestoryView ()
    {
    	super.onDestroyView();
    }
    
    private void init(View v)
    {
	        
    }
}
