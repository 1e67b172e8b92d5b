/*
 * Runs three Facebook actions from a popup menu: posting a link to the user's feed, creating an
 * event at the selected building and inviting friends to it, and checking in there. A menu click
 * records the chosen action in the static Setting.FACEBOOK_ACTION and shows a progress dialog. It
 * then runs the action at once if the session is open, or starts a login. Once the session opens,
 * statusCallback checks the permissions, requests any that are missing, and otherwise replays the
 * recorded action and resets it to 0. Each action posts asynchronously through the Graph API,
 * shows a result dialog and closes the progress dialog. initFBPostData fills the post fields and
 * must run before any action.
 */
package hk.gov.jalvizo.itemActivity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.myClass.FBEventDialogFragment;
import hk.gov.jalvizo.myClass.SessionStatusCallback;
import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class itemBaseFragment extends Fragment {
	
	/**
	 * This fragment's progress dialog; the publish, event and check-in paths call show() on it
	 * and expect Loading_Dialog_init to have run first.
	 */
	public ProgressDialog loading_dialog;
	
	/**
	 * Every action needs all four permissions, and isSubsetOf checks them against the session's
	 * granted list, so one missing name triggers a request for the whole list.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList(
		    "create_event", "publish_checkins", "read_friendlists", "publish_actions");	
	
	/**
	 * Bundle key under which onSaveInstanceState stores pendingPublishReauthorization.
	 */
	protected static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";	
	protected UiLifecycleHelper uiHelper;
	protected boolean pendingPublishReauthorization = false;
	
	private Dialog fb_dialog;
	private Dialog fb_result_dialog;
	
	/**
	 * Post fields filled by initFBPostData; they stay empty strings until it runs.
	 */
	private String FB_name = "";
	private String FB_link = "";
	private String FB_app_icon = "";
	
	private String FB_place = "";	
	/**
	 * Latitude/longitude object sent by UserCheckIn; it stays null until initFBPostData runs.
	 */
	private JSONObject FB_place_coordinate = null;
	
	private int retryGetPremission = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// statusCallback is set by a field initializer, so it is already assigned when the helper
		// is created here.
		uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);			
	}
	
	protected SessionStatusCallback statusCallback = new SessionStatusCallback() {
		@Override
		public void onSessionStateChange(Session session, SessionState state, Exception exception) {
			// Only an opened session is acted on; other state changes are ignored.
			if (session != null && session.isOpened()) {
				
				List<String> permissions = session.getPermissions();
				// When permissions are missing, a request is made and the code waits for the next
				// state change, which comes back here and takes the else branch once all are
				// granted.
				if (!isSubsetOf(PERMISSIONS, permissions)) {						
					askForWritePremission(session);
					retryGetPremission++;
				} else {
					progDialogDismiss();
					// resume the action chosen before login
					switch (Setting.FACEBOOK_ACTION) {
						// The case values match those set in fbDialogOnClickListener: 1 is the
						// feed post, 2 the event dialog and 3 the check-in, while 0 or any other
						// value does nothing. Resetting to 0 after each case keeps a later state
						// change from replaying the same action.
						case 1:
							publishStory();
							Setting.FACEBOOK_ACTION = 0;
							break;
						case 2:
							DisplayCreateEventDialog();
							Setting.FACEBOOK_ACTION = 0;
							break;
						case 3:
							UserCheckIn();
							Setting.FACEBOOK_ACTION = 0;
							break;
					}					
				}	
			}
		}
	};
	
	
	private View.OnClickListener fbDialogOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Session session = Session.getActiveSession();
			
			// The menu closes on any button press before the chosen action starts.
			if (fb_dialog != null && fb_dialog.isShowing()) {
				fb_dialog.dismiss();
			}
			
			switch (v.getId()) {
				case R.id.btnFBShare:
					Setting.FACEBOOK_ACTION = 1;
					// The progress dialog is created before the action or login begins, because
					// publishStory, CreateEvent and UserCheckIn call show() on loading_dialog
					// without creating it.
					Loading_Dialog_init(getResourceString(R.string.fb_posting));							
					// If the session is not open, login runs instead, and statusCallback later
					// replays the action stored in FACEBOOK_ACTION.
					if (session.isOpened()) {
						publishStory();
					} else {
						onClickLogin();
					}
					break;
				case R.id.btnFBInvite:
					Setting.FACEBOOK_ACTION = 2;
					Loading_Dialog_init(getActivity().getResources().getString(R.string.fb_event_creating));					
					if (session.isOpened()) {						
						DisplayCreateEventDialog();
					} else {
						onClickLogin();
					}
					break;
				case R.id.btnFBCheckIn:
					Setting.FACEBOOK_ACTION = 3;					
					Loading_Dialog_init(getActivity().getResources().getString(R.string.fb_checking_in));					
					if (session.isOpened()) {
						UserCheckIn();
					} else {
						onClickLogin();
					}
					break;
				case R.id.btnFBClose:
					// Closing the menu clears the recorded action so that a later login does not
					// trigger it.
					Setting.FACEBOOK_ACTION = 0;						
					break;
				case R.id.btnFBResultClose:
					fb_result_dialog.dismiss();
					break;
			}			
		}	    	
    };	
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearLocalData();
        System.gc();
    }

    private void clearLocalData() {
    }

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
		Session session = Session.getActiveSession();
		// A login abandoned while the progress dialog was showing leaves no open session, so this
		// non-cancellable dialog is dismissed here.
		if (session == null || !session.isOpened()) {
			progDialogDismiss();
		}
		Setting.setLocale(Setting.mContext, Setting.USER_LOCALE, Setting.USER_LOCATE_COUNTRY);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (Session.getActiveSession() != null) {
			// The callback is attached only between onStart and onStop, so session changes outside
			// that window are not delivered here.
			Session.getActiveSession().addCallback(statusCallback);
		}
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(statusCallback);
		}
	}
	
	private itemBaseFragment getItemBaseFragment() {
		return this;
	}
		
	/**
	 * Builds and shows the action menu; all four buttons share fbDialogOnClickListener, which
	 * dispatches on the view id.
	 */
	@SuppressLint("InflateParams")
	public void FB_Dialog_init(LayoutInflater inflater) {
		fb_dialog = new Dialog(getActivity(), R.style.Theme_Sherlock_Dialog_Custom);
		
	    View fb_dialog_view = inflater.inflate(R.layout.fb_popup_layout, null);	    
	    
	    TextView tv_fbShare = (TextView) fb_dialog_view.findViewById(R.id.btnFBShare);
	    TextView tv_fbInvite = (TextView) fb_dialog_view.findViewById(R.id.btnFBInvite);	    
	    TextView tv_fbCheckIn = (TextView) fb_dialog_view.findViewById(R.id.btnFBCheckIn);
	    TextView tv_fbClose = (TextView) fb_dialog_view.findViewById(R.id.btnFBClose);
	    
	    tv_fbShare.setOnClickListener(fbDialogOnClickListener);
	    tv_fbClose.setOnClickListener(fbDialogOnClickListener);
	    tv_fbInvite.setOnClickListener(fbDialogOnClickListener);
	    tv_fbCheckIn.setOnClickListener(fbDialogOnClickListener);	    
	    	    
	    fb_dialog.setContentView(fb_dialog_view);	    
	    fb_dialog.show();		
	}
	
	/**
	 * Each call builds a new dialog and replaces fb_result_dialog; its close button goes through
	 * the shared listener to the btnFBResultClose case.
	 */
	@SuppressLint("InflateParams")
	public void FB_Result_Dialog_init(LayoutInflater inflater, String resultText) {
		fb_result_dialog = new Dialog(getActivity(), R.style.Theme_Sherlock_Dialog_Custom);
		
	    View dialog_view = inflater.inflate(R.layout.fb_popup_result_layout, null);
	    	    	    
	    TextView tv_fbResult = (TextView) dialog_view.findViewById(R.id.tvFBResult);	    
	    TextView tv_fbClose = (TextView) dialog_view.findViewById(R.id.btnFBResultClose);
	    
	    tv_fbClose.setOnClickListener(fbDialogOnClickListener);
	    tv_fbResult.setText(resultText);
	    
	    fb_result_dialog.setContentView(dialog_view);	    
	    fb_result_dialog.show();	    
	}
	
	/**
	 * Replaces the loading_dialog reference; it cannot be cancelled, so only
	 * progDialogDismiss closes it.
	 */
	public void Loading_Dialog_init(String displayText) {
		loading_dialog = new ProgressDialog(getActivity(), R.style.Theme_Sherlock_Dialog_Custom);
	    loading_dialog.setCancelable(false);
	    loading_dialog.setMessage(displayText);
	    loading_dialog.show();
	}
	
	/**
	 * publishStory, CreateEvent and UserCheckIn read these fields, and UserCheckIn calls toString
	 * on FB_place_coordinate.
	 */
	protected void initFBPostData() {	  
		FB_name = getActivity().getResources().getString(R.string.app_name);
		FB_link = "https://play.google.com/store/apps/details?id=hk.gov.jalvizo";		
		FB_app_icon = "http://media.example/images/icon.png";
				
		if (Setting.mSelectedBuildingData != null)
			FB_place = Setting.mSelectedBuildingData.getFacebookBuildingID();
		// With no building selected, FB_place keeps its previous value, and getLatitude throws
		// into the catch below, which leaves an empty coordinate object.
		FB_place_coordinate = new JSONObject();
		
		try {
			FB_place_coordinate.put("latitude", Setting.mSelectedBuildingData.getLatitude());
			FB_place_coordinate.put("longitude", Setting.mSelectedBuildingData.getLongitude());
		} catch (Exception e) {
			
		}		
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// The session and the pending flag are written into the same bundle.
		Session.saveSession(session, outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passing the result to the session completes a login or permission request started with
		// this fragment, and statusCallback then receives the new state.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
		}
		
		if (uiHelper != null) {
			uiHelper.onActivityResult(requestCode, resultCode, data);	
		}
	
	}
	
	private String getResourceString(int StringID) {
		return getActivity().getResources().getString(StringID);
	}
		
	private void askForWritePremission(Session session) {
		// Every name in PERMISSIONS is requested as a publish permission, and the outcome comes
		// back through onActivityResult and statusCallback.
		pendingPublishReauthorization = true;
		Session.NewPermissionsRequest newPermissionsRequest = new Session
		        .NewPermissionsRequest(this, PERMISSIONS);
		session.requestNewPublishPermissions(newPermissionsRequest);
	}
	
	/**
	 *  Start of Facebook
	 */				
	private void DisplayCreateEventDialog() {
		// The event dialog receives this fragment and is shown with its class's simple name as the
		// tag.
		DialogFragment FB_Event_Dialog = new FBEventDialogFragment(getItemBaseFragment());
	    
	    FB_Event_Dialog.show(getFragmentManager(), FB_Event_Dialog.getClass().getSimpleName());
	}	

	public void progDialogDismiss() {
		// Does nothing when no progress dialog has been created.
		if (loading_dialog != null) {
			loading_dialog.dismiss();
		}
	}
	
	private void publishStory() {
		// Needs Loading_Dialog_init to have run first; when called from statusCallback, this
		// re-shows the dialog that the callback has just dismissed.
		loading_dialog.show(); 
		Session session = Session.getActiveSession();
		if (session != null) {
			List<String> permissions = session.getPermissions();
			
			// Without every permission, nothing is posted now; FACEBOOK_ACTION is still 1, so
			// statusCallback runs publishStory again once the grant arrives.
			if (!isSubsetOf(PERMISSIONS, permissions)) {						
				askForWritePremission(session);
		    } else {		    	
		    	Bundle postParams = new Bundle();
	    		postParams.putString("name", FB_name);
	    		postParams.putString("link", FB_link);
	    		postParams.putString("picture", FB_app_icon);	    		
	    		
	    		Request.Callback callback= new Request.Callback() {
		    	    public void onCompleted(Response response) {	    	    	
		    	        Log.d("facebook-response", response.toString());	    	        
		    	        try {
		    	            GraphObject graphObject = response.getGraphObject();
		    	            if (graphObject != null) {
		    	                JSONObject resultJSON = graphObject.getInnerJSONObject();
		    	                // Reading "id" only checks that it is present; a body without it
		    	                // throws JSONException, which is logged and ends the callback
		    	                // before any result dialog or dismissal.
		    	                resultJSON.getString("id");
		    	            }
		    	        } catch (JSONException e) {
		    	        	Setting.log("FBJSON error "+ e.getMessage());
		    	        	return;
		    	        }
		    	        
		    	        FacebookRequestError error = response.getError();
		    	        
		    	        Log.d("Facebook-error-share", "Error:"+error);
		    	        
		    	        if (error != null) {	    	        	
		    	        	FB_Result_Dialog_init(getActivity().getLayoutInflater(), getResourceString(R.string.fb_fail_share));
		    	        } else {		    	        	
		    	        	FB_Result_Dialog_init(getActivity().getLayoutInflater(), getResourceString(R.string.fb_share_success));
		    	        }
		    	        
		    	        progDialogDismiss();	    	        	
		    	    }
	    	 };
	
	    	 // The request runs as a background task, and the callback above handles its response.
	    	 Request request = new Request(session, "me/feed", postParams, 
	    	 HttpMethod.POST, callback);
	    	 RequestAsyncTask task =  new RequestAsyncTask(request);
	    	 task.execute();
		    }
		}		
	}
	
	public void CreateEvent(String eventDesc, String eventStartTime, final ArrayList<String> UserIDs) {
		// This starts two requests in sequence: the event POST, and then, on success, InviteFriend
		// for the new event id. The progress dialog is closed either by the error branch below or
		// by InviteFriend's callback.
		loading_dialog.show();			
		Session session = Session.getActiveSession();
		
		if (session != null) {
			List<String> permissions = session.getPermissions();
			
			if (!isSubsetOf(PERMISSIONS, permissions)) {							
				askForWritePremission(session);
		    } else {			    	
		    	Bundle postParams = new Bundle();
	    		postParams.putString("name", FB_name);
	    		postParams.putString("description", eventDesc);
    			postParams.putString("privacy_type", "OPEN");
    			postParams.putString("location_id", FB_place);
    			postParams.putString("start_time", eventStartTime);   							
    			
	    		Request.Callback callback= new Request.Callback() {
		    	    public void onCompleted(Response response) {	    	    	
		    	        Log.d("facebook-response", response.toString());	    	        
		    	        String postId = null;	    	        
		    	        try {
		    	            GraphObject graphObject = response.getGraphObject();
		    	            if (graphObject != null) {
		    	                JSONObject resultJSON = graphObject.getInnerJSONObject();
		    	                postId = resultJSON.getString("id");
		    	            }
		    	        } catch (JSONException e) {
		    	        	Setting.log("FBJSON error "+ e.getMessage());
		    	        	return;
		    	        }
		    	        
		    	        FacebookRequestError error = response.getError();	    	        	    	        
		    	        // With no error but no id in the response, neither a result dialog nor the
		    	        // invite request follows.
		    	        if (error != null) {
		    	        	FB_Result_Dialog_init(getActivity().getLayoutInflater(), getResourceString(R.string.fb_fail_create_event));		    	        	
	    	            	progDialogDismiss();
		    	        } else if (postId != null) {
		    	        	InviteFriend(postId, UserIDs);		    	        	
		    	        }
		    	    }
	    	 };
	
	    	 Request request = new Request(session, "/v1.0/me/events", postParams, 
	    	 HttpMethod.POST, callback);
	    	 
	    	 RequestAsyncTask task = new RequestAsyncTask(request);
	    	 task.execute();
		    }		
		}			
	}
	
	/**
	 * eventName receives the event id from CreateEvent, and the request goes to "<id>/invited";
	 * its callback shows the final event result and closes the progress dialog.
	 */
	public void InviteFriend(String eventName, final ArrayList<String> UserIDs) {
		Session session = Session.getActiveSession();
		
		if (session != null) {
			List<String> permissions = session.getPermissions();
			
			if (!isSubsetOf(PERMISSIONS, permissions)) {							
				askForWritePremission(session);
		    } else {			    	
		    	Bundle postParams = new Bundle();
	    		// For example, ["11","22"] becomes "11,22", and an empty list gives an empty
	    		// string.
	    		String IDStr = TextUtils.join(",", UserIDs);	    		
	    		postParams.putString("users", IDStr);
	    		
	    		Request.Callback callback= new Request.Callback() {
		    	    public void onCompleted(Response response) {	    	    	
		    	        Log.d("invite-fd", "Response :" + response);	    	        		   
		    	        FacebookRequestError error = response.getError();
		    	        if (error != null) {
		    	        	FB_Result_Dialog_init(getActivity().getLayoutInflater(), getResourceString(R.string.fb_fail_create_event));		    	        			    	        	
		    	        } else {	    	        	
		    	        	FB_Result_Dialog_init(getActivity().getLayoutInflater(), getResourceString(R.string.fb_create_event_success));	    	        	
		    	        }
		    	        
		    	        progDialogDismiss();
		    	    }
	    	 	};	    	 
	    	 
	    	 String postWhere = eventName + "/" + "invited";
	    	 Log.d("debug", "Path:" + postWhere);
	    	 Request request = new Request(session, postWhere, postParams, 
	    	 HttpMethod.POST, callback);
	    	 
	    	 RequestAsyncTask task =  new RequestAsyncTask(request);
	    	 task.execute();
		    }		
		}		
	}
	
	private void UserCheckIn() {				
		loading_dialog.show();
		
		Session session = Session.getActiveSession();
		if (session != null) {
			Setting.log("----FB Session Not Null-----");			
			List<String> permissions = session.getPermissions();
			
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				askForWritePremission(session);
		    } else {			    	
		    	Bundle postParams = new Bundle();
	    		// Sends the building's Facebook place id and its coordinates as a JSON string,
	    		// such as {"latitude":22.3,"longitude":114.1}, both taken from initFBPostData.
	    		postParams.putString("place", FB_place);	    					
	    		postParams.putString("coordinates", FB_place_coordinate.toString());						
    			
	    		Request.Callback callback= new Request.Callback() {
		    	    @Override
					public void onCompleted(Response response) {	    	    	
		    	        try {
		    	            GraphObject graphObject = response.getGraphObject();
		    	            if (graphObject != null) {
		    	                JSONObject resultJSON = graphObject.getInnerJSONObject();
		    	                resultJSON.getString("id");
		    	            }
		    	        } catch (JSONException e) {
		    	        	Setting.log("FBJSON error "+ e.getMessage());
		    	        	return;
		    	        }
		    	        
		    	        FacebookRequestError error = response.getError();	    	        	    	        
		    	        if (error != null) {
		    	        	FB_Result_Dialog_init(getActivity().getLayoutInflater(), getResourceString(R.string.fb_fail_checkin));		    	        	
	    	            } else {		    	        	
	    	            	FB_Result_Dialog_init(getActivity().getLayoutInflater(), getResourceString(R.string.fb_check_success));
	    	            }
	    	            
	    	            progDialogDismiss();		    	        				  		
		    	    }
	    	 };
	
	    	 Request request = new Request(session, "me/checkins", postParams, 
	    	 HttpMethod.POST, callback);
	    	 RequestAsyncTask task = new RequestAsyncTask(request);
	    	 task.execute();		    
		    }		
		}
	}
	
	private void onClickLogin() {
	    Session session = Session.getActiveSession();
	    // Any cached token is cleared first, so the user goes through login again.
	    session.closeAndClearTokenInformation();

	    // A session that is neither opened nor closed is opened for read in place; otherwise a new
	    // active session is opened with the login UI allowed. Both paths report to statusCallback.
	    if (!session.isOpened() && !session.isClosed()) {
	        session.openForRead(new Session.OpenRequest(this)
	            .setCallback(statusCallback));
	    } else {
	        Session.openActiveSession(getActivity(), this, true, statusCallback);
	    }
	}
	
	protected boolean dispatchKeyEvent(KeyEvent event) {
		// A Back key-down returns false without being forwarded, while every other event,
		// including Back key-up, goes to the activity.
		if ( event.getAction()==KeyEvent.ACTION_DOWN )
		{
			if ( event.getKeyCode()==KeyEvent.KEYCODE_BACK)
				return false;
		}
		return super.getActivity().dispatchKeyEvent(event);
	}		
	
	/**
	 * Returns true when every element of subset is in superset, and an empty subset gives true.
	 * For example, granted ["create_event","publish_actions"] fails against PERMISSIONS at
	 * "publish_checkins".
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}		
}
