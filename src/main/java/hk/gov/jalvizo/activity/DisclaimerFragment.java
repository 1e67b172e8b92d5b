/*
 * Shows the app disclaimer, choosing one of two layouts by how many times the user has confirmed
 * it, a count kept in private shared preferences. onCreateView reads the count, inflates under the
 * current font theme and calls init, which wires the optional font button and the OK button and
 * fills the text through SetContent. Pressing OK raises the stored count while it is below 2, then
 * switches the hosting activity to the main fragment.
 */
package hk.gov.jalvizo.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.setting.Setting;

public class DisclaimerFragment extends Fragment{


	private MainFragmentActivity act;    
	private Button btnDone;
	/**
	 * Confirmations so far, read from preference key first_launch1 and defaulting to 0; values
	 * below 2 select the full first-run layout with the font button.
	 */
	private int first_launch;
	protected SharedPreferences sp;
	protected SharedPreferences.Editor editor;
	private LinearLayout layoutContent;
	private TextView tv;
	private TextView tv2;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		this.sp = this.getActivity().getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE);
		this.first_launch = this.sp.getInt("first_launch1", 0);  
		View view;
		if(first_launch < 2){
			 view = localInflater.inflate(R.layout.disclaimer_layout, container, false);
		}else{
			view = localInflater.inflate(R.layout.item_disclaimer_layout, container, false);
		}
		// The cast requires a MainFragmentActivity host; the OK handler uses act to switch
		// fragments.
		act = (MainFragmentActivity) this.getActivity();
		init(view);  
		

		return view;  
	}

	public void onDestoryView ()
	{
		super.onDestroyView();
	}


	private void init(View v)
	{	    
		ImageButton btnFont;
	
		
		if(first_launch < 2){
			btnFont = (ImageButton) v.findViewById(R.id.imageButton_fontsize);
			
			LinearLayout lay = (LinearLayout) v.findViewById(R.id.disclaimer_title);
			
			tv = (TextView) lay.findViewById(R.id.textView_title);
			// Cycles the global font theme Medium to Large to Small; any theme other than Large or
			// Medium, Small included, becomes Medium.
			btnFont.setOnClickListener(new ImageButton.OnClickListener() {		
				@Override
				public void onClick(View v) 
				{			
					if (AppSetting.CURRENT_FONT_Theme == R.style.Theme_Large) 
					{
						AppSetting.CURRENT_FONT_Theme = R.style.Theme_Small;
					} 
					else if (AppSetting.CURRENT_FONT_Theme== R.style.Theme_Medium) 
					{
						AppSetting.CURRENT_FONT_Theme = R.style.Theme_Large;
					} 
					else 
					{
						AppSetting.CURRENT_FONT_Theme = R.style.Theme_Medium;
					}

					// Resizes the shown title and body in place; tv2 is set by SetContent, which
					// init runs before any click can arrive.
					tv.setTextSize(Setting.GetFontSize(Setting.enumContentType.Title));
					tv2.setTextSize(Setting.GetFontSize(Setting.enumContentType.Body));

				}
			});
		}
		btnDone = (Button) v.findViewById(R.id.btn_disclaimer_ok);			
		btnDone.setOnClickListener(myOnClickListener);
		layoutContent = (LinearLayout) v.findViewById(R.id.linearlayout_detail2);
		// Database text for the user's locale wins; an empty result falls back to the bundled
		// string resource.
		String s = DBUtils.DB_GetDisclaimer(Setting.getUSER_LOCALE());
		if(s.length()>0){
			SetContent(v, getString(R.string.app_disclaimer), DBUtils.DB_GetDisclaimer(Setting.getUSER_LOCALE()));
		}else{
			SetContent(v, getString(R.string.app_disclaimer), getString(R.string.app_disclaimer_content));
		}

	}
	private View.OnClickListener myOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{       
	       switch (v.getId()) {
            case R.id.btn_disclaimer_ok: {
            	 MainFragmentActivity.list.clear();
            	 // Stored 0 becomes 1, then 2 on the next confirm, after which the shorter layout
            	 // is shown and the count stops changing.
            	 if(first_launch < 2){
	                 first_launch = first_launch + 1;
            		 editor = sp.edit();
	                 editor.putInt("first_launch1", first_launch);
	                 editor.commit();
            	}
                 // The target id is set before FragmentControl is called, so that call sees
                 // FRAG_MAIN.
                 AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_MAIN;
                 act.FragmentControl();
                 break;
            }
         }
	
	     
		    
		}

	};
	private void SetContent(View v, String title, String content)
	{

		// Clearing first keeps repeated calls from stacking several text views.
		layoutContent.removeAllViews();
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


		tv2 = new TextView(v.getContext());
		String txt = DBUtils.DB_GetDisclaimer(Setting.getUSER_LOCALE());
		// The content argument is used only when the database text is empty; both branches style
		// the view alike, white with 30 px bottom padding.
		if(txt.length()>0){
			Setting.log("Disclaimer DB text size:" + txt.length());
			tv2.setLayoutParams(lparams);
			tv2.setText(txt);
			tv2.setTextSize(Setting.GetFontSize(Setting.enumContentType.Body)); 
			tv2.setPadding(0, 0, 0, 30);
			tv2.setTextColor(Color.WHITE);
		}else{
			Setting.log("Disclaimer default resources size:" + content.length());
			tv2.setLayoutParams(lparams);
			tv2.setText(content);
			tv2.setTextSize(Setting.GetFontSize(Setting.enumContentType.Body)); 
			tv2.setPadding(0, 0, 0, 30);
			tv2.setTextColor(Color.WHITE);
		}

		layoutContent.addView(tv2);
	}

}
