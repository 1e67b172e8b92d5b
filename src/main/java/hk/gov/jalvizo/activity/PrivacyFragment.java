/*
 * Shows the privacy screen, inflated under the current font theme, and sends an analytics event
 * each time its view is created. The OK button clears MainFragmentActivity.list, sets the current
 * fragment id to the main screen and asks the activity to switch fragments.
 */
package hk.gov.jalvizo.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.setting.Setting;

public class PrivacyFragment extends Fragment {
	private MainFragmentActivity act;
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_privacy_ok:
				MainFragmentActivity.list.clear();
				// FragmentControl reads CURRENT_FRAGMENT_ID, so the id has to be set before the
				// call.
				AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_MAIN;
	            act.FragmentControl();
				break;
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		
		//Default Selected theme
		Context context = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);

		LayoutInflater localInflater = inflater.cloneInContext(context);
		
		View view = localInflater.inflate(R.layout.privacy_layout, container, false);	
		
		// Send GA Tracking Event. 
		Setting.sendGAEvent("privacy", "selection", "privacy", 500L);
		
		// act has to be set before init wires the button, because the listener calls
		// act.FragmentControl.
		act =  ((MainFragmentActivity)getActivity());
		
		init(view);
		
		return view;
	}

	public void onDestoryView() {	
		super.onDestroyView();		
	}

	private void init(View v) {
		Button btnDone = (Button) v.findViewById(R.id.btn_privacy_ok);
		btnDone.setOnClickListener(myOnClickListener);
	}
}
