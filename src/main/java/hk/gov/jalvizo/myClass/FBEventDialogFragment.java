/*
 * A dialog for building a Facebook event invitation: it shows the selected building's image and
 * title, and collects a description, a start time and a list of invited friends before handing
 * them to the owning itemBaseFragment. The time comes back from DateTimePickerDialogFragment
 * through setEventDate, and the friends come from PickFriendsActivity through the application's
 * selected users, read in displaySelectedFriends. Post runs postDataValidate, and only when it
 * passes calls CreateEvent on the owner. Setting.FACEBOOK_ACTION is shared with onDismiss, which
 * uses it to decide whether to close the owner's progress dialog.
 */
package hk.gov.jalvizo.myClass;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.activity.PickFriendsActivity;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.dataset.GalleryData;
import hk.gov.jalvizo.itemActivity.itemBaseFragment;
import hk.gov.jalvizo.setting.Setting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class FBEventDialogFragment extends DialogFragment {
	private String selectedTime = null, eventDesc = null;
	private ArrayList<String> UserIDs = new ArrayList<String>();
	private Button btnInviteTime, btnShowFDList;
	private EditText etEventDetail;
	private ImageView ivEventIcon;
	private itemBaseFragment iB_Frag;
	private static FBEventDialogFragment f = null;
	private static final int PICK_FRIENDS_ACTIVITY= 555;
	
	/**
	 * For the framework, which makes the dialog again when its activity is recreated; onCreate then
	 * takes the owner back from the target fragment.
	 */
	public FBEventDialogFragment() {
	}

	public FBEventDialogFragment(itemBaseFragment iB_Frag) {
		this.iB_Frag = iB_Frag;
		// The owner is also stored as target fragment, which the framework keeps, so onCreate can
		// read it back after a recreation.
		setTargetFragment(iB_Frag, 0);
	}

	public static FBEventDialogFragment newInstance(itemBaseFragment iB_Frag) {
		f = new FBEventDialogFragment(iB_Frag);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwrites the field from the target fragment, so both constructors end with the same
		// owner.
		iB_Frag = (itemBaseFragment) getTargetFragment();
		int style = DialogFragment.STYLE_NO_TITLE, theme = R.style.Theme_SherlockCustom;
		setStyle(style, theme);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		selectedTime = null;
		// The icon is only set once init has run, so a dialog dismissed before its view was made
		// skips the recycle.
		if (ivEventIcon != null)
			Setting.recycleIV(ivEventIcon);
		// Post sets the action to 4 before dismissing, so the owner's progress dialog is left open
		// while the event is created; Cancel sets 0, so it is closed.
		if (Setting.FACEBOOK_ACTION != 4 )
			iB_Frag.progDialogDismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fb_invite_layout , container, false);
		init(v);
		return v;
	}

	private void init( View v) {
		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		Button btnPost = (Button) v.findViewById(R.id.btnPost);
		btnInviteTime = (Button) v.findViewById(R.id.btnInviteTime);
		btnShowFDList = (Button) v.findViewById(R.id.btnShowFDList);
		etEventDetail = (EditText) v.findViewById(R.id.etEventDetail);
		TextView tvEventTitle = (TextView) v.findViewById(R.id.tvEventTitle);
		GalleryData Gdata = DBUtils.DB_GetGalleryData_One( Setting.mSelectedBuildingData.getBuildingID() );
		ivEventIcon = (ImageView) v.findViewById(R.id.ivEventIcon);
		Bitmap bmp =  Setting.GetImage( Gdata.getImageID(), 4);
		ivEventIcon.setImageBitmap(bmp);
		// The title prefers the localized building name from the database field and falls back to
		// the stored name when that field comes back empty.
		if (Setting.mSelectedBuildingData != null ) {
			String ret = DBUtils.DB_GetFieldData( Setting.mSelectedBuildingData.getBuildingID(), 
					Setting.getUSER_LOCALE(), Setting.enumDBModuleID.BuildingInfo.ordinal(), 1);

			if ( ret.length() > 0)
				tvEventTitle.setText( ret );
			else
				tvEventTitle.setText( Setting.mSelectedBuildingData.getName() );
		}

		// All four buttons share one listener that switches on the view id.
		btnPost.setOnClickListener(myOnClickListener);
		btnCancel.setOnClickListener(myOnClickListener);
		btnInviteTime.setOnClickListener(myOnClickListener);
		btnShowFDList.setOnClickListener(myOnClickListener);
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnCancel:
				// Cancel clears the shared event date and resets the action to 0 before
				// dismissing, so onDismiss closes the owner's progress dialog.
				Setting.FBEventDate = null;
				Setting.FACEBOOK_ACTION = 0;
				dismiss();
				break;
				
			case R.id.btnPost:
				if (postDataValidate()) {
					Setting.FACEBOOK_ACTION = 4 ;
					dismiss();
					iB_Frag.CreateEvent(eventDesc, selectedTime, UserIDs);
				}
				break;
				
			case R.id.btnInviteTime:
				// getFBEvent_DF supplies this fragment, since inside the anonymous listener "this"
				// is the listener itself.
				DialogFragment dateTimeDialog = new DateTimePickerDialogFragment(
						getFBEvent_DF());
				dateTimeDialog.show(getFragmentManager(), "DateTimePicker");
				break;
				
			case R.id.btnShowFDList:
				ArchiTourApplication application = (ArchiTourApplication) getActivity().getApplication();
				// The application's selection is cleared before the picker opens, so the result
				// read afterwards holds only what was picked this time.
				application.setSelectedUsers(null);
				Intent intent = new Intent(getActivity(),PickFriendsActivity.class);
				PickFriendsActivity.populateParameters(intent, null, true, true);
			    startActivityForResult(intent, PICK_FRIENDS_ACTIVITY);
				break;
			}
		}
	};
	
	
	
	@SuppressLint("SimpleDateFormat")
	public void  setEventDate(Date date) {
		final String FBDateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
		final String DisplayDateFormat =  "yyyy-MM-dd hh:mm a";
		btnInviteTime.setText( new SimpleDateFormat(DisplayDateFormat).format(date) );
		// The display text is 12-hour with AM/PM, while selectedTime keeps a 24-hour form with
		// seconds and a numeric zone offset such as +0800; postDataValidate checks only that it is
		// non-empty.
		selectedTime = new SimpleDateFormat(FBDateFormat).format(date);
	}
	
	private FBEventDialogFragment getFBEvent_DF() {
		return this;
	}

	@Override
    public void onStart() {
        super.onStart();
        // Refreshes the friend button from the application's selection each time the dialog
        // starts; the -1 is not read.
        displaySelectedFriends(-1);
    }
    
	@Override
	public void onActivityResult( int requestCode,int resultCode, Intent data) {
        switch (requestCode) {

        case PICK_FRIENDS_ACTIVITY:
            displaySelectedFriends(resultCode);
            break;
        default:
            // Any other request code is forwarded to the active Facebook session so its login or
            // permission flow can finish.
            Session.getActiveSession().onActivityResult(getActivity(),requestCode, resultCode, data);
            break;
        }
    }
	    
	private void displaySelectedFriends(int resultCode)
	{
		String results = "";
		// UserIDs is rebuilt from the selection on every call, so the IDs sent with Post match the
		// names shown.
		UserIDs.clear();

		ArchiTourApplication application = (ArchiTourApplication) getActivity().getApplication();
		Collection<GraphUser> selection = application.getSelectedUsers();
		if (selection != null && selection.size() > 0) {
			ArrayList<String> names = new ArrayList<String>();
			for (GraphUser user : selection) {
				names.add(user.getName());
				UserIDs.add(user.getId());
			}
			// With two names, say Ann and Bob, the text is "Ann and Bob"; with four names it is
			// "Ann and 3 others".
			if ( names.size() < 3)
				results = TextUtils.join(" and ", names);
			else
				results = names.get(0) + " and " + (names.size() - 1) + " others";
		} else {
			results = getActivity().getResources().getString(R.string.fb_invitefd_null);
		}
		btnShowFDList.setText(results);
	}
	
	private boolean postDataValidate() {
		boolean ret = false;
		// Also stores the description in eventDesc, which Post passes on to CreateEvent.
		eventDesc = etEventDetail.getText().toString();
		// The description is checked first, so with both missing only the missing-detail message
		// is shown.
		if (eventDesc != null && !eventDesc.equals("")) {
			if (selectedTime != null && !selectedTime.equals("")) {
				ret = true;
			} else {
				iB_Frag.FB_Result_Dialog_init(getActivity().getLayoutInflater(),
						getActivity().getResources().getString(R.string.fb_event_missing_time));						
			}
		} else {
			iB_Frag.FB_Result_Dialog_init(getActivity().getLayoutInflater(),
					getActivity().getResources().getString(R.string.fb_event_missing_detail));
		}
		return ret;
	}
}
