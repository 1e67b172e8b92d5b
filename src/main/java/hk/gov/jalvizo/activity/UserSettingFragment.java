/*
 * Runs a settings screen with language choice, a background-music switch, a social login button
 * and a manual data update from the server. The update is a chain of steps whose position is kept
 * in currentAction: a count request, a confirmation prompt, an image-list request, image downloads
 * sent one at a time from Setting.uh_array, and a final data request that DBUpdateTask writes to
 * the database. Each request is started by a delayed ServerHandler or downloadHandler message and
 * posted through HttpConnection. Its response lands as a file in jsonPath and is read back when
 * the request's Handler receives DID_SUCCEED. The wake lock, the shared progress dialog and static
 * flags such as isCheckUpdate span all steps and are reset when the flow ends, is cancelled or the
 * fragment detaches. onPause drops queued downloads, and onResume resends the step that
 * currentAction names.
 */
package hk.gov.jalvizo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.database.MySQLiteOpenHelper;
import hk.gov.jalvizo.http.ConnectionManager;
import hk.gov.jalvizo.http.HttpConnection;
import hk.gov.jalvizo.myClass.SessionStatusCallback;
import hk.gov.jalvizo.myClass.TempImage;
import hk.gov.jalvizo.service.BackgroundSoundService;
import hk.gov.jalvizo.setting.Setting;
import hk.gov.jalvizo.setting.UrlHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static hk.gov.jalvizo.activity.MainFragmentActivity.progDialog;
import static hk.gov.jalvizo.database.DBUtils.DataToDB;
import static hk.gov.jalvizo.database.DBUtils.GetID;
import static hk.gov.jalvizo.database.DBUtils.mUpdated_ImageID;
import static hk.gov.jalvizo.setting.Setting.*;

/**
 * Fragment for the settings page; it also owns the whole update flow and the login session
 * callbacks.
 */
public class UserSettingFragment extends Fragment {
    
    /**
     * Permissions the open session must hold; "publish_actions" appears twice, which does not
     * change the subset test in isSubsetOf because each entry is checked on its own.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "create_event", 
                                                                   "publish_checkins", "read_friendlists","publish_actions");
    /**
     * Forwards pause, resume, activity results and saved state to the session library; created in
     * onCreate with statusCallback.
     */
    private UiLifecycleHelper uiHelper;

    private ImageView btnLangZh, btnLangCn, btnLangEn;
    private CheckedTextView checkedText_music;
    private Button btnUpdate, btnAboutUs;
    private static TextView tv_last;
    private View view = null;
    private MainFragmentActivity act;
    /**
     * Per-batch download counters, shared by the main-thread handlers and
     * DownloadTask.doInBackground; checkUpdateListFlag compares their sum with the batch size, and
     * both are reset to 0 when a batch ends or starts.
     */
    private int FileSuccess = 0;
    private int FileFail = 0;
    /**
     * Directory where HttpConnection stores each response file and ExtractJsonStream reads it
     * back; the whole directory is deleted when the flow ends.
     */
    private File jsonPath;
    /**
     * Screen-dim wake lock held while an update runs; every end, cancel or detach path releases it
     * only if it is held.
     */
    private PowerManager.WakeLock wl;

    /**
     * Incremented with every FileFail increment, and reset to 0 only when downloadImage finds no
     * image to fetch.
     */
    private int TotalFail = 0;
    /**
     * Current step of the update flow; onResume reads it to decide which request to resend after a
     * pause.
     */
    private UpdateAction currentAction = UpdateAction.DO_NOTHING;
    
    /**
     * Has the same text as the key that onSaveInstanceState writes.
     */
    protected static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    protected SharedPreferences sp;
    protected SharedPreferences.Editor editor;
    protected boolean pendingPublishReauthorization = false;
    boolean enableButtons = false;
    private boolean isResumed       = false;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // statusCallback is a field initializer, so it already exists when onCreate runs and hands
        // it to the helper.
        uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
    }
    
    
    public void onStart() {
        super.onStart();
        
        // The session is only used if one is active, so the callback is tied to the start/stop
        // window of the fragment.
        if(Session.getActiveSession() != null)
        {
        Session.getActiveSession().addCallback(statusCallback);
        }
    }
    

    public void onStop() {
        super.onStop();
        
        if(Session.getActiveSession() != null)
        {
        Session.getActiveSession().removeCallback(statusCallback);
        }
    }
    
    /**
     * Passes an activity result to the active session first and then to the lifecycle helper, so a
     * login or permission dialog that returns here reaches both.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Session.getActiveSession() != null)
        {
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
        }
        
        if (uiHelper != null) {
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
        
    }

    /**
     * Once a session is open, compares its granted permissions with PERMISSIONS and asks for
     * publish permissions when any is missing; sessions that are closed or still opening are
     * ignored.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback()
    {
        @Override
        public void onSessionStateChange(Session session, SessionState state,
                Exception exception) {
            if(session != null && session.isOpened())
            {
                /* make require write permission*/
                List<String> permissions = session.getPermissions();
                    if (!isSubsetOf(PERMISSIONS, permissions)) 
                        askForWritePremission(session);
            }
        }
        
    };    
    
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a copy of the inflater wrapped in the current font theme makes the
        // settings views take that theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), AppSetting.CURRENT_FONT_Theme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        
        // The second assignment replaces the first, so the app-private directory from getDir is
        // the one used for responses.
        this.jsonPath = Setting.getCacheDirectory(getActivity(), "HTTP_Request_JSON");
        this.jsonPath = new ContextWrapper(this.getActivity()).getDir("HTTP_Request_JSON",Context.MODE_PRIVATE);
        
        // Only runs when that directory is missing; mkdir then creates it.
        if (!this.jsonPath.exists()) {
            try {
                this.jsonPath.createNewFile();
             } catch (IOException e) {
                e.printStackTrace();
                Log.v("Create File", e.getMessage());
             }
             this.jsonPath.mkdir();
        }
        
        wl = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        view = localInflater.inflate(R.layout.setting, container, false);
        act = (MainFragmentActivity) getActivity();
        
		sp = getActivity().getSharedPreferences(AppSetting.SharePerfenceName, Context.MODE_PRIVATE);
	    editor = sp.edit();

	    // The last stored update time is loaded before init, because init shows it under the
	    // update button and requests send it as "ut".
	    Setting.APP_UPDATE_TIME = sp.getString("APP_UPDATE_TIME", Setting.DEFAULT_LAST_UPDATE_DATE);

        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        // Session setup runs only when no session is active: restore from saved state, else create
        // a new one, then make it active.
        Session session = Session.getActiveSession(); 
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
            } 
            if (session == null) {
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
            // A token loaded from cache lets the session open for reading without showing a login
            // screen.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }

        init(view);
        return view;
	}
	
	public void  onDetach() {
	    super.onDetach();
	    // Clears the update-check flag so no step is treated as running after the fragment is
	    // gone.
	    Setting.isCheckUpdate = false;
	    if(MainFragmentActivity.progDialog.isShowing())
            MainFragmentActivity.progDialog.dismiss();
	    // Leaving the fragment drops any queued downloads and lets the screen dim again.
	    Setting.uh_array.clear();
	    if(wl.isHeld())
	        wl.release();
	    System.gc();

	}
	
	public void onPause() {
	    super.onPause();
	    // The callback is removed here as well as in onStop, so state changes while paused do not
	    // trigger a permission request.
	    uiHelper.onPause();
	    Session.getActiveSession().removeCallback(statusCallback);
	    // While false, checkUpdateListFlag sends no further download.
	    isResumed = false;
	    if(MainFragmentActivity.progDialog != null && MainFragmentActivity.progDialog.isShowing())
            MainFragmentActivity.progDialog.dismiss();
        // Pausing drops queued download requests; onResume restarts the image step from its count
        // request, so nothing already queued is reused.
        if(Setting.uh_array != null)
            Setting.uh_array.clear();
	}
	
	public void onResume() {
	    super.onResume();
	    uiHelper.onResume();
	    isResumed = true;
        // Without an active network nothing is resent and the wake lock is left as it is.
        if(isNetworkAvailable())
        {
            if(currentAction != UpdateAction.DO_NOTHING)
            {
                if(!wl.isHeld())
                    wl.acquire();
                // Any count-phase state resends the count request; an image-phase state, including
                // a download in progress, resends the image-list request, because the queue was
                // cleared on pause. Example: paused at DOWN_IMAGE, resumed, becomes
                // POST_IMAGE_COUNT and requests the image list again after 500 ms.
                if(currentAction == UpdateAction.POST_GET_COUNT ||
                   currentAction == UpdateAction.GET_COUNT)
                {
                    progDialog.setMessage(getResources().getString(R.string.ConnToServer));
                    currentAction = UpdateAction.POST_GET_COUNT;
                    new ServerHandler(enumWebAction.CountAll).sleep(500);
                }
                else if(currentAction == UpdateAction.POST_IMAGE_COUNT ||
                        currentAction == UpdateAction.IMAGE_COUNT ||
                        currentAction == UpdateAction.DOWN_IMAGE)
                {
                    progDialog.setMessage(getResources().getString(R.string.download));
                    currentAction = UpdateAction.POST_IMAGE_COUNT;
                    new ServerHandler(enumWebAction.UpdateImage).sleep(500);
                }
                
                else if(currentAction == UpdateAction.POST_UPDATE_INFO ||
                        currentAction == UpdateAction.WRITTING_DB)
                {
                    // The final data request or database write is not resent; only the progress
                    // text changes.
                    progDialog.setMessage(getResources().getString(R.string.wait));
                }
                
                // The update prompt stays open through a pause, so no progress covers it.
                if(!progDialog.isShowing() && currentAction != UpdateAction.UPDATE_READY)
                    progDialog.show();
            }
            else {
                // No update is in progress, so the screen may dim again.
                if(wl.isHeld())
                    wl.release();
            }
        }

	}
	
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	    Session session = Session.getActiveSession();
	    Session.saveSession(session, outState);
	    // Saving this flag lets a restored fragment know a publish-permission request was
	    // outstanding.
	    outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);
	}
	
	/**
	 * Returns false at the first subset entry that the superset lacks; an empty subset returns
	 * true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	           if (!superset.contains(string) ) {
	             return false;
	         }}
	     return true;
	}

	private void askForWritePremission(Session session)
	{
	    // Marks the request before sending it so the flag is set when the permission dialog opens.
	    pendingPublishReauthorization = true;
	    Session.NewPermissionsRequest newPermissionsRequest 
	     = new Session.NewPermissionsRequest(this, PERMISSIONS);
	    session.requestNewPublishPermissions(newPermissionsRequest);
	}
	
    private void onClickLogin() {
        Session session = Session.getActiveSession();
        // Any cached token is cleared first, so login always asks again. If the session is left
        // neither opened nor closed it is opened for reading in place; otherwise a new active
        // session is opened with the login UI allowed.
        session.closeAndClearTokenInformation();
        if (!session.isOpened() && !session.isClosed()) 
            session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
        else 
            Session.openActiveSession(getActivity(), this, true, statusCallback);
       
    }

    private void onClickLogout() {
        Session session = Session.getActiveSession();
        // Logout only acts on a session that is not already closed; closing it also clears the
        // cached token.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            
        } 
    }
    
    public void onDestoryView(){
		super.onDestroyView();
        myOnClickListener = null;
    }
	
	/**
	 * Looks up the views, attaches the one shared click listener to all of them and sets their
	 * state from the static settings.
	 */
	private void init(View v){
	    this.btnAboutUs = (Button) v.findViewById(R.id.btnAboutUs);
	    
	    final TextView tv_version = (TextView) v.findViewById(R.id.textView_version);
	    this.btnLangZh = (ImageView) v.findViewById(R.id.imageButton_Lang1);
	    this.btnLangCn = (ImageView) v.findViewById(R.id.imageButton_Lang2);
	    this.btnLangEn = (ImageView) v.findViewById(R.id.imageButton_Lang3);
	    
	    this.checkedText_music = (CheckedTextView) v.findViewById(R.id.checkedText_music);
	    this.btnUpdate = (Button) v.findViewById(R.id.btn_update);

	    tv_last = (TextView) v.findViewById(R.id.textView_last);
	    
        btnAboutUs.setOnClickListener(myOnClickListener);
	    btnLangZh.setOnClickListener(myOnClickListener);
	    btnLangCn.setOnClickListener(myOnClickListener);
	    btnLangEn.setOnClickListener(myOnClickListener);
	    checkedText_music.setOnClickListener(myOnClickListener);
	    btnUpdate.setOnClickListener(myOnClickListener);
	    v.findViewById(R.id.login_button).setOnClickListener(myOnClickListener);
	    // Gives the music switch an accessibility description from the message table.
	    checkedText_music.setContentDescription(getMessageString(mContext,enumMsg.OnOff.ordinal()));
	    // The language dot and the switch artwork both follow USER_LOCATE_COUNTRY, not
	    // USER_LOCALE.
	    RefreshLangButton(USER_LOCATE_COUNTRY);
	    setOnOffButton(USER_LOCATE_COUNTRY);
	    
	    // Any stored value other than "N" shows the music as on.
	    if(APP_BG_MUSIC.equals("N"))
	        checkedText_music.setChecked(false);
	    else
	        checkedText_music.setChecked(true);
	    
	    tv_last.setText(R.string.app_last_update);
        // The label is the localized caption followed by a newline and the stored update time.
        tv_last.setText(tv_last.getText()+"\n"+APP_UPDATE_TIME);

	    tv_version.setText("1.13 Build 20150717");

	}
	
	/**
	 * One listener for every control on the page, dispatched by view id.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener(){
        public void onClick(View v){
            switch (v.getId()){
            // Each language button sets a locale/country pair (zh/HK, zh/CN, or en with an empty
            // country), updates the dot, stores both values, applies the locale and then re-reads
            // the labels so the page changes language at once.
            case R.id.imageButton_Lang1:
                USER_LOCALE = "zh";
                USER_LOCATE_COUNTRY = "HK";
                RefreshLangButton(USER_LOCATE_COUNTRY);
                Setting.setPref(mContext, "USER_LOCALE", USER_LOCALE);
                Setting.setPref(mContext, "USER_LOCATE_COUNTRY", USER_LOCATE_COUNTRY);
                Setting.setLocale(mContext, USER_LOCALE, USER_LOCATE_COUNTRY);
                RefreshUI(view);
                sendGAEvent("setting", "selection", getlangStr(USER_LOCALE), 777L);
                break;
            case R.id.imageButton_Lang2:
                USER_LOCALE = "zh";
                USER_LOCATE_COUNTRY = "CN";
                RefreshLangButton(USER_LOCATE_COUNTRY);
                Setting.setPref(mContext, "USER_LOCALE", USER_LOCALE);
                Setting.setPref(mContext, "USER_LOCATE_COUNTRY", USER_LOCATE_COUNTRY);
                Setting.setLocale(mContext, USER_LOCALE, USER_LOCATE_COUNTRY);
                RefreshUI(view);
                sendGAEvent("setting", "selection", getlangStr(USER_LOCALE), 777L);
                break;
            case R.id.imageButton_Lang3:
                USER_LOCALE = "en";
                USER_LOCATE_COUNTRY = "";
                RefreshLangButton(USER_LOCATE_COUNTRY);
                Setting.setPref(mContext, "USER_LOCALE", USER_LOCALE);
                Setting.setPref(mContext, "USER_LOCATE_COUNTRY", USER_LOCATE_COUNTRY);
                Setting.setLocale(mContext, USER_LOCALE, USER_LOCATE_COUNTRY);
                RefreshUI(view);
                sendGAEvent("setting", "selection", getlangStr(USER_LOCALE), 777L);
                break;
            case R.id.checkedText_music:
            	try{
            		// A CheckedTextView does not toggle itself on click, so the state is flipped
            		// here and the service is started or stopped to match.
            		checkedText_music.setChecked(!checkedText_music.isChecked());
            		final Intent svc;
		            if( checkedText_music.isChecked()){
		            	APP_BG_MUSIC ="Y";
				    	svc = new Intent(mContext, BackgroundSoundService.class);
				    	mContext.startService(svc);
				    }else{
				    	APP_BG_MUSIC ="N";
				    	svc = new Intent(mContext, BackgroundSoundService.class);
				    	mContext.stopService(svc);
				    }
            		// The new "Y" or "N" is stored so init shows the same state next time.
            		Setting.setPref(mContext, "APP_BG_MUSIC", APP_BG_MUSIC);
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            	break;
            case R.id.btn_update:
                // Starts the update flow with the count request; the reply decides whether the
                // confirmation prompt appears.
                currentAction = UpdateAction.GET_COUNT;
                UpdateDB(enumWebAction.CountAll, R.string.ConnToServer);
                break;
            case R.id.btnAboutUs:
              // Switches the activity to the About page through its fragment control.
              AppSetting.CURRENT_FRAGMENT_ID=AppSetting.FRAG_ABOUTUS;
              act.FragmentControl();
              break;
              
            case R.id.login_button:
                Session session = Session.getActiveSession();
                // The one login button acts as a toggle: an open session logs out, any other state
                // starts a login.
                if (session.isOpened()) {
                    onClickLogout();
                } else {
                    onClickLogin();
                }
                break;
              
            }
        }
    };
	
	/**
	 * Re-reads the label strings after a locale change; does nothing when the view has not been
	 * inflated.
	 */
	private void RefreshUI(View v){
	    if(v !=null){
                setOnOffButton(USER_LOCATE_COUNTRY);
    	        final TextView tv_title     =(TextView) v.findViewById(R.id.textView_title);
    	        final TextView tv_language  =(TextView) v.findViewById(R.id.textView_language);
    	        final TextView tv_music     =(TextView) v.findViewById(R.id.textView_music);
                final TextView tv_version   =(TextView) v.findViewById(R.id.TextView_version);
                final TextView tv_last      =(TextView) v.findViewById(R.id.textView_last);

                tv_title.setText(R.string.app_Settings);
    	        tv_language.setText(R.string.app_language);
    	        tv_music.setText(R.string.app_music);
                tv_version.setText(R.string.app_version);
                tv_last.setText(R.string.app_last_update);
                tv_last.setText(tv_last.getText()+"\n"+APP_UPDATE_TIME);
                btnUpdate.setText(R.string.app_update);
    	        btnAboutUs.setText(R.string.app_aboutus);
	    }
	}
	
	/**
	 * All three dots are reset to the plain image first, so exactly one shows as selected. TW or
	 * HK selects the first button, CN the second, and any other value, including the empty country
	 * of English, the third.
	 */
	private void RefreshLangButton(String lang){
        
        btnLangZh.setImageResource(R.drawable.galleryaudiodotbackground2x);
        btnLangCn.setImageResource(R.drawable.galleryaudiodotbackground2x);
        btnLangEn.setImageResource(R.drawable.galleryaudiodotbackground2x);
        
        if(lang.equals("TW") || lang.equals("HK"))
            btnLangZh.setImageResource(R.drawable.languagesliderdot);
        else if(lang.equals("CN"))
            btnLangCn.setImageResource(R.drawable.languagesliderdot);
        else
            btnLangEn.setImageResource(R.drawable.languagesliderdot);

    }
	
	/**
	 * Same country test as RefreshLangButton, choosing the switch artwork in the matching
	 * language.
	 */
	private void setOnOffButton(String lang){
        if(lang.equals("TW") || lang.equals("HK"))
        	checkedText_music.setBackgroundResource(R.drawable.switchbox_onoff_cht);
        else if(lang.equals("CN"))
        	checkedText_music.setBackgroundResource(R.drawable.switchbox_onoff_cn);
        else
        	checkedText_music.setBackgroundResource(R.drawable.switchbox_onoff_en);
	}
    /**
     * Closes the progress dialog in all cases; an empty time keeps the previous stored value and
     * label.
     */
    private void RefreshLastUT(String  ut){
        progDialog.dismiss();
        if(ut.length()>0){
            // The time is written to the preferences and to Setting.APP_UPDATE_TIME, so the next
            // request sends it as "ut".
            editor.putString("APP_UPDATE_TIME", ut);
            editor.commit();
            log("Setting APP_UPDATE_TIME:"+ut);
            Setting.APP_UPDATE_TIME = ut;
        
            tv_last.setText(R.string.app_last_update);
            tv_last.setText(tv_last.getText()+"\n"+APP_UPDATE_TIME);
        }
    }
    
	
	/**
	 * Maps a country value to the label sent with the analytics event: TW or HK to traditional, CN
	 * to simplified, anything else to english.
	 */
	private String getlangStr(String lang){
        String langStr="";
        if(lang.equals("TW") || lang.equals("HK"))
        	langStr="traditional";
        else if(lang.equals("CN"))
        	langStr="simplified";
        else
        	langStr="english";
        return langStr;
	}	
	/**
	 * Shows the update text with a confirm button whose handler does nothing and a cancel button,
	 * so either one only closes the dialog.
	 */
	public static void ShowDialog_Message(Context context){
        new AlertDialog.Builder(context)
        .setTitle("")
        .setMessage(R.string.str_update)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                
            }})
        .setNegativeButton(R.string.cancel, null)
        .show();  
	
    }
	
	private void SetDialogMessage(final String msg)
	{
	    Thread thdloadrawData = new Thread(  
	            new Runnable() {  
	                public void run() {  
	                    try {  
	                        Thread.sleep(2000);
	                          
	                    } catch (InterruptedException e) {  
	                        e.printStackTrace();  
	                    }  
	                }  
	            });  
	    thdloadrawData.start();  
	
	}

	/**
	 * Sets isCheckUpdate and, if a network is present, shows the shared progress dialog and
	 * schedules the request for the given action 500 ms later; with no network it shows the
	 * no-connection dialog and schedules nothing.
	 */
	private void UpdateDB(final enumWebAction action, final int DisplayStr) {
    	log("UpdateDB");
    	isCheckUpdate = true;
    	if(isNetworkAvailable()) {
    		MainFragmentActivity.progDialog.setMessage(getResources().getString(DisplayStr));
    		
    		if(!MainFragmentActivity.progDialog.isShowing())
    		    MainFragmentActivity.progDialog.show();
    		
    		// Going through a delayed message lets the dialog appear before the request is built.
    		new ServerHandler(action).sleep(500);
    		
    	} else {
    		errorDialog(2);
    	}
    }
    
    /**
     * Takes a comma-separated list of image ids, finds their rows in imagetemp, and queues a
     * download for each image whose file is not yet on disk.
     */
    private void downloadImage(String imageID) {
        
        // An empty id list returns at once: nothing is queued and checkUpdateListFlag is not
        // reached.
        if(imageID.length() == 0)
        return;

        boolean useExternal = true;

        File subdir;
        // Images go to a folder on external storage when it is mounted; otherwise they go to the
        // app-private "image" directory.
        if(useExternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File directory = Environment.getExternalStorageDirectory();
            String subFolder = "image";
            subdir = new File(directory, "eBuilding/"+subFolder);
        } else {
            ContextWrapper cw = new ContextWrapper(getActivity());
            subdir =cw.getDir("image", Context.MODE_PRIVATE); 
        }
        
        if (!subdir.exists()) {
            subdir.mkdirs();
            try {
                subdir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        MySQLiteOpenHelper db;
        String table, column[], column_u[];
        
        db = new MySQLiteOpenHelper(getActivity(), "eBuildingDB.sqlite", null, 2, null, null, null);
        
        table = "imagetemp";

        column = new String[] {"ImageID", "URL", "Photo"};
        // Columns written back after a download: the id and the new file path.
        column_u = new String[] {"ImageID", "Photo"};
        
        
        // Each id is trimmed and one pair of surrounding quotes removed, and within single quotes
        // a doubled quote becomes one. Example: "'12', 'a''b', \"7\"" becomes 12, a'b and 7, with
        // placeholders "?,?,?" so the values are bound, not spliced into the SQL.
        String[] ids = imageID.split(",");
        StringBuilder placeholders = new StringBuilder();
        for(int i = 0; i < ids.length; i++)
        {
            String id = ids[i].trim();
            if(id.length() >= 2 && id.startsWith("'") && id.endsWith("'"))
                id = id.substring(1, id.length() - 1).replace("''", "'");
            else if(id.length() >= 2 && id.startsWith("\"") && id.endsWith("\""))
                id = id.substring(1, id.length() - 1);
            ids[i] = id;
            if(i > 0)
                placeholders.append(",");
            placeholders.append("?");
        }
        
        StringBuffer where = new StringBuffer();
        where.append("Status = 1");
        where.append(" AND ");
        where.append("ImageID IN (").append(placeholders).append(")");
    
        // Only rows with Status 1 are selected; the cursor columns are 0 id, 1 server path, 2
        // local path.
        Cursor c = db.select(table, column, where.toString(), ids, null, null, null);

        ArrayList<TempImage> TempImg_list = new ArrayList<TempImage>();
        if(c.getCount() > 0)
        {
            while(c.moveToNext()) 
            {
                Log.d("Download image",c.getString(2));
                // An image whose local file already exists is skipped.
                if(!new File(c.getString(2)).exists())
                {
                    
                    String temp = DBUtils.changeExtensionToEbuild(c.getString(2));
                    log("[Without / Temp Path]"+temp);
                    // The download URL is the host, "upload" and the server path. The file name is
                    // guessed before spaces are turned into %20, and spaces are the only
                    // characters encoded.
                    String URL = APP_HOST_URL + "/" + "upload" + "/" + c.getString(1);
                    StringBuffer filepath = new StringBuffer();
                    filepath.append(subdir.getAbsolutePath());
                    filepath.append("/");
                    filepath.append(URLUtil.guessFileName(URL, null, null));
                    URL = URL.replace(" ", "%20");
                    TempImg_list.add(new TempImage(c.getString(0), filepath.toString(), URL));
                    
                }
                else
                    log("[With / Temp Path]"+c.getString(2));
            }
        }
        c.close();
        db.close();

        if(TempImg_list.size() > 0)
        {
            // These calls only add entries to Setting.uh_array; the first request is sent by the
            // checkUpdateListFlag call below.
            for(int i = 0 ; i < TempImg_list.size(); i++)
            {
            	
                downloadFromUrl(getActivity().getApplicationContext(), table, TempImg_list.get(i).getID(), "ImageID = ?", column_u, 
                                TempImg_list.get(i).getURL(), TempImg_list.get(i).getFilePath(), TempImg_list.size());
            }
        }
        else
        {
            // With nothing to fetch, checkUpdateListFlag(0) below finds 0 + 0 == 0 and moves
            // straight to the data request.
            TotalFail = 0;
            MainFragmentActivity.progDialog.dismiss();
        }
        checkUpdateListFlag(TempImg_list.size());
        
    }

    /**
     * Asks whether to download the update that the count request found; confirm runs the image
     * step, cancel ends the flow.
     */
    public void ShowDialog_UpdateAvailable_Message(Context context)
    {
        try{
            new android.app.AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(R.string.str_update)
                    .setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
                        // Confirming holds the wake lock and starts the image request, so the
                        // state is the image one that onResume resends.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            
                            // UpdateDB sets the check flag again as it schedules the request.
                            isCheckUpdate = false;
                            if(!wl.isHeld())
                               wl.acquire();
                            currentAction = UpdateAction.POST_IMAGE_COUNT;
                            UpdateDB(enumWebAction.UpdateImage, R.string.ConnToServer);
                            progDialog.setMessage(mContext.getString(R.string.download));
                            progDialog.show();
                            
                        }})
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel ends the flow: state back to DO_NOTHING, wake lock released,
                            // progress closed, and the temporary image rows cleared.
                            currentAction = UpdateAction.DO_NOTHING;
                            if(wl.isHeld())
                               wl.release();
                            isCheckUpdate = false;
                            if(MainFragmentActivity.progDialog.isShowing())
                               MainFragmentActivity.progDialog.dismiss();
                            DBUtils.ClearImageTemp();
                        }
                    }
                    )
                    .show();  
        } catch(Exception e){
            // If the prompt cannot be shown, the flow ends with the general update-error dialog.
            currentAction = UpdateAction.DO_NOTHING;
            errorDialog(1);
        }
    }
    
    
    /**
     * Posts the form pairs to URLpath and parses the JSON reply according to action, moving the
     * flow to its next step.
     */
    private void PostToServer(final enumWebAction action, final String URLpath, 
                              final List<NameValuePair> pairs, int inVal, int port)
    {
    	log(URLpath);
    	log(pairs.toString());
    	// The cache file name is taken from the URL. HttpConnection writes the response to this
    	// file in jsonPath, and DID_SUCCEED reads it back under the same name.
    	final String fname = UrlRemoveSpChar(URLpath) + ".json";
        log(fname);
        @SuppressLint("HandlerLeak") final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case HttpConnection.DID_START:
                    log("HTTP Thread Starting connection...");
                    break;
                case HttpConnection.DID_SUCCEED:
                    
                    // The reply is read from the cache file. A missing file leaves result empty,
                    // and parsing an empty string throws JSONException, which ends in the
                    // update-error dialog.
                    byte[] bytearray = Setting.ExtractJsonStream(jsonPath, fname);
                    String result = "";
                    
                    if (bytearray != null) 
                    {
                        try {
                            result = new String(bytearray, "UTF8");
                        }catch (UnsupportedEncodingException e) {
                           e.printStackTrace();
                        }
                        
                    }
                    try {
                        // A reply that is not a JSON object fails the cast and lands in the
                        // general Exception catch.
                        JSONObject json = (JSONObject)new JSONTokener(result).nextValue();
                        log("HTTP size:"+result.length());
                        try{
                            if(action == enumWebAction.CountAll)
                            {
                                JSONObject json2 = null;
                                // A "count" that is not an integer throws NumberFormatException,
                                // caught below as an update error.
                                if(Integer.parseInt(json.getString("count")) > 0)
                                {
                                  int NoofBuilding=0,
                                      NoofBuildingImage=0,
                                      NoofField=0,
                                      NoofFieldData=0,
                                      NoofImage=0,
                                      NoofNews=0,
                                      NoofTheme=0,
                                      NoofDisclaimer=0;
                                  
                                  APP_DownloadAllCount=0;
                                  
                                   // Sections are read by fixed position and key: building,
                                   // building_image, field, field_data, image, news, theme,
                                   // disclaimer at indexes 0 to 7. A missing key or changed order
                                   // throws JSONException.
                                   json2 = json.getJSONArray("result").getJSONObject(0).getJSONObject("building");
                                   NoofBuilding = json2.getInt("count");
                                   
                                   json2 = json.getJSONArray("result").getJSONObject(1).getJSONObject("building_image");
                                   NoofBuildingImage = json2.getInt("count");
                                  
                                   json2 = json.getJSONArray("result").getJSONObject(2).getJSONObject("field");
                                   NoofField = json2.getInt("count");
                                   
                                   json2 = json.getJSONArray("result").getJSONObject(3).getJSONObject("field_data");
                                   NoofFieldData = json2.getInt("count");
                                
                                   json2 = json.getJSONArray("result").getJSONObject(4).getJSONObject("image");
                                   NoofImage = json2.getInt("count");
                                   
                                   json2 = json.getJSONArray("result").getJSONObject(5).getJSONObject("news");
                                   NoofNews = json2.getInt("count");
                                   
                                   json2 = json.getJSONArray("result").getJSONObject(6).getJSONObject("theme");
                                   NoofTheme = json2.getInt("count");
                                   
                                   json2 = json.getJSONArray("result").getJSONObject(7).getJSONObject("disclaimer");
                                   NoofDisclaimer = json2.getInt("count");
                                   
                                   // Example: counts 3, 0, 0, 0, 5, 1, 0, 0 give a total of 9, so
                                   // the prompt appears; a total of 0 takes the no-update path.
                                   int total = NoofBuilding + NoofBuildingImage + 
                                               NoofField + NoofFieldData + 
                                               NoofImage +NoofNews + NoofTheme + 
                                               NoofDisclaimer;
                                   log("[CountAll] count:"+total);
                                   APP_DownloadAllCount = total;
                                   // Ask to update 
                                   if(total > 0)
                                   {
                                       // UPDATE_READY tells onResume to resend nothing and not to
                                       // cover the prompt with progress.
                                       currentAction = UpdateAction.UPDATE_READY;
                                       MainFragmentActivity.progDialog.dismiss();
                                       ShowDialog_UpdateAvailable_Message(getActivity());
                                   }
                                   else
                                   {
                                       if(MainFragmentActivity.progDialog.isShowing())
                                         MainFragmentActivity.progDialog.dismiss();
                                       // With nothing to update, the temporary image rows and
                                       // cached replies are removed before the no-update dialog.
                                       DBUtils.ClearImageTemp();
                                       DeleteFileOrDirectory(jsonPath);
                                       if(wl.isHeld())
                                         wl.release();
                                       currentAction = UpdateAction.DO_NOTHING;
                                       isCheckUpdate = false;
                                       errorDialog(3);
                                   }
                                }
                                else
                                {
                                    // A zero count carries no sections: there is nothing to
                                    // update either, and the flow ends.
                                    MainFragmentActivity.progDialog.dismiss();
                                    if(wl.isHeld())
                                      wl.release();
                                    currentAction = UpdateAction.DO_NOTHING;
                                    isCheckUpdate = false;
                                    errorDialog(3);
                                }
                                
                            }
                            else if(action == enumWebAction.UpdateImage)
                            {
                                // Image-list reply: the count is stored in APP_DownloadImageCount,
                                // and the records go into imagetemp when there are any.
                                currentAction = UpdateAction.IMAGE_COUNT;
                                APP_DownloadImageCount = 0;
                                
                                int NoofImage=0; 
                                JSONObject json2 = json.getJSONObject("image");
                                NoofImage = json2.getInt("count");
                                // Reading "ut" makes a reply without it throw JSONException; its
                                // value is not kept.
                                json2.getString("ut");
                                APP_DownloadImageCount = NoofImage;
                                log("[CountImage] count:"+NoofImage);
                                
                                if(NoofImage > 0) {
                                    JSONArray jRecord = json2.getJSONArray("result");
                                    DataToDB(getActivity(), enumTable.ImageTemp.ordinal(), "imagetemp", jRecord, "");
                                }
                                
                                if(NoofImage > 0)
                                {
                                    // Image ids are taken from DBUtils.mUpdated_ImageID right
                                    // after DataToDB; the download starts after a 500 ms delay.
                                    singleTaskRunning = true;
                                    log("Image downloadHandler: " + GetID(mUpdated_ImageID));
                                    new downloadHandler(GetID(mUpdated_ImageID)).sleep(500);
                                }
                                else
                                {
                                    // With no images the flow skips to the final data request.
                                    currentAction = UpdateAction.POST_UPDATE_INFO;
                                    UpdateDB(enumWebAction.UpdateInfo, R.string.download);
                                }
                            }
                            else if(action == enumWebAction.UpdateInfo)
                            {
                                // The data reply is written off the main thread; WRITTING_DB keeps
                                // onResume from resending it.
                                currentAction = UpdateAction.WRITTING_DB;
                                new DBUpdateTask(json).execute();
                            }
                            else
                            {
                                // Any other action reads "Description" and then always reports an
                                // update error.
                                json.getString("Description");
                                MainFragmentActivity.progDialog.dismiss();
                                errorDialog(1);
                            }
                        
                        } catch(JSONException e){
                            e.printStackTrace();
                            
                            MainFragmentActivity.progDialog.dismiss();
                            errorDialog(1);
                        } catch(Exception e){
                            e.printStackTrace();
                            
                            MainFragmentActivity.progDialog.dismiss();
                            errorDialog(1);
                        }
                         
                    }catch(JSONException e){
                        e.printStackTrace();
                        MainFragmentActivity.progDialog.dismiss();
                        errorDialog(1);
                    } catch(Exception e){
                        e.printStackTrace();
                        MainFragmentActivity.progDialog.dismiss();
                        errorDialog(1);
                    }
                     
                    break;
                // A transport failure reports no connection instead of an update error.
                case HttpConnection.DID_ERROR:
                    Exception e = (Exception)message.obj;
                    e.printStackTrace();
                    MainFragmentActivity.progDialog.dismiss();
                    errorDialog(2);
                    break;
                }
            }};
            
            if(isNetworkAvailable()) {
                if(URLpath.startsWith("http://"))
                   new HttpConnection(handler, act).post(URLpath, jsonPath, fname, pairs, inVal, connection_user, connection_pwd);
                else if(URLpath.startsWith("https://"))
                   new HttpConnection(handler, act).httpspost(URLpath, jsonPath, fname, pairs, inVal, port,connection_user, connection_pwd, isAuSign);
            }
            
    }
    
    
    /**
     * Only checks that an active network exists, not that it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        log("isNetworkAvailable");
        return activeNetworkInfo != null;
    }
    
    /**
     * Shows a single-button alert: 0 success, 1 update error, 2 no connection, 3 no update; any
     * other code shows the title with no message. Failures to build or show it are printed and
     * swallowed.
     */
    private void errorDialog(int errCode){
        try{
            AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(getActivity());
            MyAlertDialog.setTitle(getResources().getString(R.string.app_name));
            
            switch(errCode){
            case 0: MyAlertDialog.setMessage(getResources().getString(R.string.UpdateSucceed));   break;
            case 1: MyAlertDialog.setMessage(getResources().getString(R.string.UpdateErr)); break;
            case 2: MyAlertDialog.setMessage(getResources().getString(R.string.noConn)); break;
            case 3: MyAlertDialog.setMessage(getResources().getString(R.string.no_update)); break;
            }
            DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which){
 
                }
            };
            MyAlertDialog.setNegativeButton(getResources().getString(R.string.confirm), OkClick);
            MyAlertDialog.show(); 
        } 
        catch (Exception e){
            e.printStackTrace();
        }
    }    
    /**
     * Builds the Handler for one image download and queues it with its URL; checkUpdateListFlag
     * sends queued requests one at a time.
     */
    public void downloadFromUrl(final Context mContext, final String table, final String id, 
                                final String where, final String[] column, final String DownloadUrl, 
                                final String fpath, final int count ) {
        
        // checkUpdateListFlag builds the same file name from the same URL when it sends the
        // request, so the reply file is found here.
        final String fname = UrlRemoveSpChar(DownloadUrl) + ".json";
        log(fname);
        @SuppressLint("HandlerLeak") final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                case HttpConnection.DID_START:
                    log("http Thread - Starting connection...");
                    log("Start Download ->" + DownloadUrl);
                    break;
                case HttpConnection.DID_SUCCEED:
                    // The downloaded bytes are handed to DownloadTask, which saves the image and
                    // advances the queue from onPostExecute.
                    currentAction = UpdateAction.DOWN_IMAGE;
                    new DownloadTask(mContext, table, id, where, column, DownloadUrl, 
                                     fpath, count, ExtractJsonStream(jsonPath, fname)).execute();
                    break;
                case HttpConnection.DID_ERROR:
                    Exception e = (Exception)message.obj;
                    e.printStackTrace();
                    // A failed request counts toward the batch total, so the completion check in
                    // checkUpdateListFlag can still reach the batch size; the next one is sent.
                    FileFail++;
                    TotalFail++;
                    checkUpdateListFlag(count);
                    break;
                }
            }
        };
        
        uh_array.add(new UrlHandler(handler, DownloadUrl));   
   }
    
    /**
     * Saves one downloaded image and records its path in the database; each task ends by calling
     * checkUpdateListFlag so the next queued download is sent.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Integer>{
        private Context mContext;
        private String table;
        private String id;
        private String where;
        private String column[];
        private String DownloadUrl;
        private String fpath;
        private int count;
        private byte[] response;
        
        
        public DownloadTask(Context mContext, String table, String id, 
                            String where, String[] column, String DownloadUrl, 
                            String fpath, int count, byte[] response)
        {
            this.mContext           = mContext;
            this.table              = table;
            this.id                 = id;
            this.where              = where;
            this.column             = column;
            this.DownloadUrl        = DownloadUrl;
            // The converted target path is used both for writing the file and for the value stored
            // in the database row.
            this.fpath              = DBUtils.changeExtensionToEbuild(fpath);
            this.count              = count;
            this.response           = response;
        }
        
        @Override
        protected void onPreExecute() {
        
        }

        @Override
        protected void onPostExecute(Integer result) {
            
            try{
                // Only a successful save updates the row; the progress shows successes over the
                // batch size.
                if(result == 0)
                {
                    MySQLiteOpenHelper db = new MySQLiteOpenHelper(mContext, "eBuildingDB.sqlite", null, 2, null, null, null);
                    final String values[]={id, fpath};
                    
                    log("DB Modify File Path : " + fpath);
                    // Sets the id and path columns of the row whose ImageID equals id.
                    db.update(table, column, values, where, new String[] {id});
                    db.close();
                    
                    MainFragmentActivity.progDialog.setMessage(getResources().getString(R.string.download)+"\n"+FileSuccess+" / "+count);
                    MainFragmentActivity.progDialog.setMax(count);
                }
                // Runs after success and failure alike, because doInBackground already counted the
                // result and the queue must advance either way.
                checkUpdateListFlag(count);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        @Override
        protected Integer doInBackground(Void... params){
            try{
            	// The images cache folder gets an empty .nomedia file.
            	File cacheDirectory = getCacheDirectory(mContext, "images");
            	if(!cacheDirectory.exists()){
            		cacheDirectory.mkdirs();
            		File noMedia = new File(cacheDirectory,".nomedia");
            		noMedia.createNewFile();
            	}
            	File noMedia = new File(cacheDirectory,".nomedia");
            	noMedia.createNewFile();
            	
                // The extension is the text after the last dot of the target path. Example:
                // "/img/a.b.jpg" splits to a, b, jpg, so the temporary file is named after the
                // current milliseconds plus ".jpg".
                String[] filenameArray = this.fpath.split("\\.");
                Log.d("debug-extension","----------------");
                for(int i=0;i< filenameArray.length;i++)
                	Log.d("debug-extension","["+i+"]"+filenameArray[i]);
            	String extension = filenameArray[filenameArray.length-1];
            	File tempFilePath = new File(cacheDirectory,System.currentTimeMillis()+"."+extension);
            	
            	if(tempFilePath.exists()){
            		tempFilePath.delete();
            	}else if(!tempFilePath.createNewFile()){
            		log("DownloadFile - Failed to create file path");
            		FileFail++;
                    TotalFail++;
            	}
            	// A null response makes write throw NullPointerException, which the last catch
            	// counts as a failure.
            	FileOutputStream fos = new FileOutputStream(tempFilePath);
            	fos.write(this.response); // Write response into file
            	this.response = null;
            	fos.flush();
            	fos.close();
            	
                log("getFreeMemorySizeKB:" + getFreeMemorySizeKB());
                log("memSize:" + memSize(getLocalPath("")));
                // The extension test ignores case; a match goes through resizePhoto, whose null
                // result is turned into an IOException so it counts as a failure.
                if(extension.toUpperCase().contains("EBUILDJ")){
                	File file = resizePhoto(mContext,tempFilePath.getAbsolutePath(),extension,"medium",this.fpath);
                	Log.d("Debug-resize","Resize photo" + tempFilePath.getAbsolutePath());
                    if(file == null){
                    	log("Stop all image download");
                    	throw new IOException("resize failed");
                    }
                }else{
                	// Any other extension is copied byte for byte from the temporary file to the
                	// target path.
                	FileInputStream fis = new FileInputStream(tempFilePath.getAbsolutePath());
	                FileOutputStream fos2 = new FileOutputStream(this.fpath);
	            	copy(fis,fos2);
	            	fis.close();
	            	fos2.close();
                }
                System.gc();
                // Incremented only after the file is fully written; the counter is visible in
                // onPostExecute because AsyncTask runs it after doInBackground returns.
                FileSuccess++;
                return 0;
            
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                FileFail++;
                TotalFail++;
                return 1;
            } catch (IOException e) {
                FileFail++;
                TotalFail++;
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                FileFail++;
                TotalFail++;
                return 1;
            }
        }
    }
    
 
    
    /**
     * Clears image files that no longer belong: for rows with a non-empty path and Status other
     * than 1, the file is deleted and the path column blanked.
     */
    private void deleteImage()
    {
        MySQLiteOpenHelper db = new MySQLiteOpenHelper(getActivity(), "eBuildingDB.sqlite", null, 2, null, null, null);
        String table, column[], column_u[];
        
        table = "image";
        
        column = new String[] {"ImageID", "Photo"};
        column_u = new String[] {"Photo"};
        
        
        StringBuffer where = new StringBuffer();
        where.append(" Photo <> ''");
        where.append(" AND ");
        where.append("Status <> 1");
        
        String nullValue[] ={""};
        
        Cursor c = db.select(table, column, where.toString(), null, null, null, null);
        
        if(c.getCount() > 0)
        {
            while(c.moveToNext()) 
            {
               final String path = c.getString(1);
                try {
                    File file = new File(path);
                    // A row whose file is already missing keeps its path; exceptions for one row
                    // are ignored so the loop goes on.
                    if(file.exists()) {
                        file.delete();
                        db.update(table, column_u, nullValue, "ImageID = ?", new String[] {c.getString(0)});
                    }
                } catch (Exception e) {}
            }
        }
        c.close();
        db.close();
    }
    
    /**
     * Called once when a batch is queued and once after each download ends. When successes plus
     * failures reach the batch size it moves to the final data request; otherwise, while resumed,
     * it sends the first queued download.
     */
    private void checkUpdateListFlag(int download_count)
    {
        log("File Download - download count:"+download_count+",FileSuccess:"+FileSuccess+",FileFail:"+FileFail);
        // Example with three images: the first call sends download 1 (0 + 0 < 3); each later call
        // sends the next; after the third result 3 == 3 and the data request follows.
        if(FileSuccess+FileFail == download_count) {
            ConnectionManager.getInstance().clearQueue();
            log("Download Image - End Time" + new java.util.Date());

            // Old image files are removed only once the whole batch has ended.
            deleteImage();
            
            MainFragmentActivity.progDialog.setMessage(getResources().getString(R.string.download)+"\n"+getResources().getString(R.string.wait));
            currentAction = UpdateAction.POST_UPDATE_INFO;
            UpdateDB(enumWebAction.UpdateInfo, R.string.wait);
            
            // Reset after UpdateDB so a later batch starts from zero.
            FileSuccess = 0;
            FileFail = 0;
        }
        else if(Setting.uh_array.size() > 0 && isResumed) {

            // The request uses the queued entry's own Handler, so its reply reaches the matching
            // downloadFromUrl callback.
            final String fname = UrlRemoveSpChar(Setting.uh_array.get(0).getUrl()) + ".json";
            log(fname);
            if(isNetworkAvailable()) {
                if(Setting.uh_array.get(0).getUrl().startsWith("http://"))
                new HttpConnection(Setting.uh_array.get(0).getHandler(), act)
                .post(Setting.uh_array.get(0).getUrl(), jsonPath, fname, null, 0, connection_user, connection_pwd);
                else if(Setting.uh_array.get(0).getUrl().startsWith("https://"))
                    new HttpConnection(Setting.uh_array.get(0).getHandler(), act)
                    .httpspost(Setting.uh_array.get(0).getUrl(), jsonPath, fname, null, 0, 443, connection_user, connection_pwd, isAuSign);
                    
                // The entry is removed only after its request is sent; with no network it stays
                // queued.
                Setting.uh_array.remove(0);
            }
        }
        
    }
    
    /**
     * Writes the eight sections of the data reply into their tables in the background, then ends
     * the flow on the main thread.
     */
    private class DBUpdateTask extends AsyncTask<Void, Void, Integer> {
        private JSONObject json;
        private String ut = "";
        
        public DBUpdateTask (JSONObject json) {
            this.json = json;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
              // A count of 0 writes nothing and returns success with ut still empty, so the stored
              // update time does not change.
              int NoofTable = Integer.parseInt(json.getString("count"));

                if(NoofTable > 0)
                {
                    /** Building 0 */
                    JSONObject json2 = json.getJSONArray("result").getJSONObject(0).getJSONObject("building");
                    int NoofBuilding = json2.getInt("count");
                    // ut is overwritten by each section, so the value kept is the one from the
                    // last section read, disclaimer.
                    ut = json2.getString("ut");
                    
                    if(NoofBuilding > 0) {
                        JSONArray jRecord = json2.getJSONArray("result");
                        DataToDB(getActivity(), enumTable.Building.ordinal(), "building", jRecord,"");
                    }
                    
                    /** Building_Image 1*/
                    json2 = json.getJSONArray("result").getJSONObject(1).getJSONObject("building_image");
                    int NoofBuildingImage = json2.getInt("count");
                    ut = json2.getString("ut");
                    
                    if(NoofBuildingImage > 0) {
                        JSONArray jRecord = json2.getJSONArray("result");
                        DataToDB(getActivity(), enumTable.BuildingImage.ordinal(), "building_image", jRecord,"");
                    }
                    
                    /** Field 2*/
                    json2   = json.getJSONArray("result").getJSONObject(2).getJSONObject("field");
                    int NoofField = json2.getInt("count");
                    ut = json2.getString("ut");
                    
                    if(NoofField > 0) {
                        JSONArray jRecord = json2.getJSONArray("result");
                        DataToDB(getActivity(), enumTable.Field.ordinal(), "field", jRecord, "");
                    }
                    
                    /** Field_Data 3*/
                    json2 = json.getJSONArray("result").getJSONObject(3).getJSONObject("field_data");
                    int NoofFieldData = json2.getInt("count");
                    ut = json2.getString("ut");
                    
                    if(NoofFieldData > 0) {
                        JSONArray jRecord = json2.getJSONArray("result");
                        DataToDB(getActivity(), enumTable.FieldData.ordinal(), "field_data", jRecord, "");
                    }
                    
                    /** Image 4*/
                    json2 = json.getJSONArray("result").getJSONObject(4).getJSONObject("image");
                    int NoofImage = json2.getInt("count");
                    ut = json2.getString("ut");
                    
                    if(NoofImage > 0) {
                        JSONArray jRecord = json2.getJSONArray("result");
                        DataToDB(getActivity(), enumTable.Image.ordinal(), "image", jRecord, "");
                    }
                    
                    /** News 5*/
                    json2 = json.getJSONArray("result").getJSONObject(5).getJSONObject("news");
                    int NoofNews = json2.getInt("count");
                    ut = json2.getString("ut");
                    
                    if(NoofNews > 0) {
                        JSONArray jRecord = json2.getJSONArray("result");
                        DataToDB(getActivity(), enumTable.News.ordinal(), "news", jRecord, "");
                    }
                    
                    /** Theme 6*/
                    json2 = json.getJSONArray("result").getJSONObject(6).getJSONObject("theme");
                    int NoofTheme = json2.getInt("count");
                    ut = json2.getString("ut");
                    
                    if(NoofTheme > 0) {
                        JSONArray jRecord = json2.getJSONArray("result");
                        DataToDB(getActivity(), enumTable.Theme.ordinal(), "theme", jRecord, "");
                    }
                    
                    /** Disclaimer 7*/
                    json2 = json.getJSONArray("result").getJSONObject(7).getJSONObject("disclaimer");
                    int NoofDisclaimer = json2.getInt("count");
                    ut = json2.getString("ut");
                    
                    if(NoofDisclaimer > 0) {
                        JSONArray jRecord = json2.getJSONArray("result");
                        DataToDB(getActivity(), enumTable.Disclaimer.ordinal(), "disclaimer", jRecord, "");
                    }
                }
          

            } catch(Exception e) {
                // Any failure, including a missing section, stops the remaining writes; earlier
                // sections stay written.
                return 1;
            }
            
            return 0;
        }
        
        protected void onPostExecute(Integer result) {
            
            // Success and failure both close progress, release the wake lock, reset the flags and
            // delete the cached replies.
            if(MainFragmentActivity.progDialog.isShowing())
               MainFragmentActivity.progDialog.dismiss();
            
            if(wl.isHeld())
               wl.release();
            currentAction = UpdateAction.DO_NOTHING;
            isNewsUpdate = false;
            isCheckUpdate = false;
            DeleteFileOrDirectory(jsonPath);
            
            if(result == 0) {
				// On success the day of this check is stored as yyyy-MM-dd, and the new update
				// time is saved and shown.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String mobile_Date = df.format(new java.util.Date());
				LATEST_ASK_UPDATE = mobile_Date;
				editor.putString("LATEST_ASK_UPDATE", LATEST_ASK_UPDATE);
				editor.commit();
				RefreshLastUT(ut);
				errorDialog(0);
            } else {
                errorDialog(1);
            }
        }
    }
    
    /**
     * Delays the sending of one request: each instance carries its action, and message 12 builds
     * the form and posts it.
     */
    private class ServerHandler extends Handler {
        private enumWebAction action;
        
        public ServerHandler(enumWebAction action)
        {
            log("Action:"+action.toString());
            this.action = action;
        }
        
        @Override
        public void handleMessage(Message msg) {
            // A request still pending after the fragment has left its activity is dropped.
            if(getActivity() == null)
                return;
            switch(msg.what)
            {
            case 12:
                if(action == enumWebAction.UpdateInfo || 
                   action == enumWebAction.CountAll)   
                {
                    // Before the final data request the temporary image rows are cleared, since
                    // the download step is over.
                    if(action == enumWebAction.UpdateInfo)
                       DBUtils.ClearImageTemp();
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    // Every request sends the stored update time as "ut", so the server can answer
                    // relative to that time.
                    pairs.add(new BasicNameValuePair("ut", String.valueOf(APP_UPDATE_TIME)));
                    
                    // The id list is emptied before count and data requests, so the next image
                    // reply starts from a fresh list.
                    mUpdated_ImageID.clear();
                    
                    PostToServer(action, Setting.APP_UPDATE_URL, pairs, 0, 443);
                }
                else if(action == enumWebAction.UpdateImage)
                {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new BasicNameValuePair("ut", String.valueOf(APP_UPDATE_TIME)));
                    
                    PostToServer(action, Setting.APP_IMAGE_URL, pairs, 0, 443);
                }
                else if(action == enumWebAction.Disclaimer)
                {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new BasicNameValuePair("ut", String.valueOf(APP_UPDATE_TIME)));
                    
                    PostToServer(action, Setting.APP_DISCLAIMER_URL, pairs, 0, 443);
                }
                break;
            }
        }
                 
        /**
         * Cancels any message 12 still pending on this same instance, then schedules one; separate
         * instances do not cancel each other.
         */
        public void sleep(long delayMillis) 
        {
            this.removeMessages(12);
            sendMessageDelayed(obtainMessage(12), delayMillis);
        }
    }
    

    /**
     * Delays the start of one image batch; message 10 resets the batch counters and runs
     * downloadImage with the stored id list.
     */
    private class downloadHandler extends Handler {
        
        String imageID = "";
        public downloadHandler(String imageID)
        {
            log("downloadHandler ImageID: "+imageID);
            this.imageID = imageID;
        }
        
        @Override
        public void handleMessage(Message msg) {
            if(getActivity() == null)
                return;
            switch(msg.what)
            {
            case 10:
                // Both counters start at zero so checkUpdateListFlag compares only this batch.
                FileFail = FileSuccess = 0;
                downloadImage(imageID);
                break;
            }
        }
                 
        /**
         * Same pattern as ServerHandler.sleep, using message 10.
         */
        public void sleep(long delayMillis) 
        {
            this.removeMessages(10);
            sendMessageDelayed(obtainMessage(10), delayMillis);
        }
    }
}
