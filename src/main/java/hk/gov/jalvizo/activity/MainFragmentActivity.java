/*
 * Hosts every screen of the app in one container, swapping fragments by the integer ID held in
 * AppSetting.CURRENT_FRAGMENT_ID. Callers set that shared ID and then call FragmentControl, which
 * animates the change, records the ID on the static list used as a back stack, and rebuilds the
 * action bar through abInit. FragmentReload instead swaps in a fresh copy of the same screen after
 * a language or font change. On start-up, init reads the display size, stored preferences and
 * system locale into Setting before the first fragment is shown. The options menu switches
 * language and font size, the back and home keys walk the stack or ask to quit, and background
 * music is started in onPostResume and stopped in onPause.
 */
package hk.gov.jalvizo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.MapView;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.itemActivity.itemTabFragmentNew;
import hk.gov.jalvizo.myClass.ImageLoader;
import hk.gov.jalvizo.service.BackgroundSoundService;
import hk.gov.jalvizo.service.CommonUtilities;
import hk.gov.jalvizo.setting.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainFragmentActivity extends SherlockFragmentActivity  {


	public static MapView mMapView;
	public static View	mMapViewContainer;
	/**
	 * Fragment IDs index the fragments array directly, so every ID passed to FragmentControl or
	 * FragmentReload must lie in 0 to FRAGMENT_COUNT - 1 (0..8) or the array access throws.
	 */
	private static final int FRAGMENT_COUNT = 9;

    /**
     * -1 means no fragment has been shown yet; with any ID of 0 or more, the first FragmentControl
     * call therefore takes the slide-from-right animation and skips the remove step.
     */
    private int displayedFrag = -1;
    private Fragment[] fragments = new Fragment[FRAGMENT_COUNT];
    
    private ActionBar ab;
    public static FragmentManager fragmentManager ; 
	public static FragmentTransaction ft;
	public static ProgressDialog progDialog ;
	/**
	 * Back stack of fragment IDs, oldest first; after FragmentControl its last entry is the
	 * displayed fragment, and onKeyDown pops from the end.
	 */
	public static List<Integer> list ;
	
	
	protected SharedPreferences sp;
	protected SharedPreferences.Editor editor;
    TextView mDisplay ;
    private ImageButton toolbar_home;
    private ImageButton toolbar_back;
    private Menu menu;

    
	@Override
	public void onCreate(Bundle savedInstanceState) {

	      super.onCreate(savedInstanceState);
	      // init runs before setContentView, so the display values and locale in Setting are
	      // already set when the layout and first fragment are created.
	      init();
	      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	      checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
	      checkNotNull("YOUR_SENDER_ID", "SENDER_ID");
	      setContentView(R.layout.main_container);
	      fragmentManager = getSupportFragmentManager();
	      
	      Setting.SetupGATracker(this);
	      Setting.AppQuit = false ;
	      AppSetting.CURRENT_ITEM_TAB = 0;
		  Setting.isRunningVideo = false;

	      Setting.LandingAnimationDislpayFlag = true;
	      
		  sp = getSharedPreferences(AppSetting.SharePerfenceName, MODE_PRIVATE);
		  editor = sp.edit();
		  
	      mDisplay = (TextView)findViewById(R.id.textView1);
	      ab = getSupportActionBar();
	      ab.setDisplayShowTitleEnabled(false);
	      ab.setBackgroundDrawable(getResources().getDrawable(R.color.app_bg));
	      ab.setCustomView(null);
	      
		  // The list must exist before FragmentControl, which clears and appends to it.
		  list = new ArrayList<Integer>();
	      // Shows whatever CURRENT_FRAGMENT_ID holds at this point; the news check below runs
	      // afterwards, so FRAG_NEWS only takes effect on the next FragmentControl or
	      // FragmentReload.
	      FragmentControl() ;
		  
  	      if (Setting.isNewsUpdate == true){
  	    	  AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_NEWS ; 
  	      }
  	      
	      
	      // One shared spinner dialog that the user cannot cancel, kept in a static field; this
	      // activity only creates and configures it.
	      progDialog = new ProgressDialog(this);
	      progDialog.setCancelable(false);
	      progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			  
		  
  	      AppSetting.imgLoader=new ImageLoader(MainFragmentActivity.this);
	}

	private void init() {
		
	      Display display = getWindowManager().getDefaultDisplay();
	      Setting.deviceWidth = display.getWidth();
	      Setting.deviceHeight = display.getHeight();
	      
	      Setting.isChnageFontSize = false;
	      Setting.isCheckUpdate = true;
		  Setting.isShowingDialog = false ;
		  Setting.singleTaskRunning = false ;
		  Setting.isRecoveryMode = false;
	     
	      // Maps exact pixel heights to ResolutionFlag 1 to 7; any height not listed, for example
	      // 720, falls back to 3, the same value as 800.
	      if (Setting.deviceHeight==320){
	    	  Setting.ResolutionFlag = 1 ; 
	      }else if(Setting.deviceHeight==480){
	    	  Setting.ResolutionFlag = 2 ; 
	      }else if(Setting.deviceHeight==800){
	    	  Setting.ResolutionFlag = 3 ; 
	      }else if(Setting.deviceHeight==976){
	    	  Setting.ResolutionFlag = 4 ; 
	      }else if(Setting.deviceHeight==1024){
	    	  Setting.ResolutionFlag = 5 ; 
	      }else if(Setting.deviceHeight==1232){
	    	  Setting.ResolutionFlag = 6 ; 
	      }else if(Setting.deviceHeight==1280){
	    	  Setting.ResolutionFlag = 7;
	      }else{
	    	  Setting.ResolutionFlag = 3 ; 
	      }
	      
		  sp = getSharedPreferences(AppSetting.SharePerfenceName, MODE_PRIVATE);
		  editor = sp.edit();
	      
	      Setting.SetConfigData(this);
		  Setting.APP_UPDATE_TIME =  sp.getString("APP_UPDATE_TIME", Setting.DEFAULT_LAST_UPDATE_DATE);
		  // An empty stored string is replaced by the default, just as a missing key would be.
		  if(Setting.APP_UPDATE_TIME.equals("")){
			  Setting.APP_UPDATE_TIME = Setting.DEFAULT_LAST_UPDATE_DATE;
		  }
		  Setting.APP_BG_MUSIC =  sp.getString("APP_BG_MUSIC", "N");
		  AppSetting.CURRENT_FONT_Theme =  sp.getInt("CURRENT_FONT_Theme", R.style.Theme_Medium);
		  Setting.USER_LOCALE =  sp.getString("USER_LOCALE", "HK");
		  
		  String locale_code = getResources().getConfiguration().locale.getLanguage();
		  String country_code = getResources().getConfiguration().locale.getCountry();
		  Setting.log("System locale code:" +locale_code + " country code:"  + country_code);
		  Setting.log("Setting device W,H: " + Setting.deviceWidth + " , " +Setting.deviceHeight);
	      
		  // Reduces the system locale to one of four pairs: zh-CN, zh-TW, zh-HK for any other
		  // Chinese region, and en with an empty country otherwise. For example, fr-FR gives en/""
		  // and zh-SG gives zh/HK.
		  if(locale_code.toUpperCase().contains("ZH") && country_code.toUpperCase().contains("CN")){
			  locale_code = "zh";
			  country_code = "CN";
		  }else if(locale_code.toUpperCase().contains("ZH") && country_code.toUpperCase().contains("TW")){
			  locale_code = "zh";
			  country_code = "TW";
				  
		  }else if(locale_code.toUpperCase().contains("ZH")){
			  locale_code = "zh";
			  country_code = "HK";
		  }else{
			  locale_code = "en";
			  country_code = "";
		  }
	      // Stored choices win, and the derived pair is only the default when nothing is stored;
	      // this replaces the USER_LOCALE value read above, which defaulted to "HK".
	      Setting.USER_LOCALE = sp.getString("USER_LOCALE", locale_code);
	      Setting.USER_LOCATE_COUNTRY = sp.getString("USER_LOCATE_COUNTRY", country_code);
	      
	      // Locale.setDefault uses the derived system pair, not the stored choice; the stored
	      // choice is applied by Setting.setLocale below.
	      Locale locale = new Locale(locale_code, country_code);
	      Locale.setDefault(locale);
	      Configuration config = new Configuration();
	      config.locale = locale;

  		  // The resolved pair is applied and written back, so later launches read it from
  		  // preferences instead of deriving it again.
  		  Setting.setLocale(this, Setting.USER_LOCALE, Setting.USER_LOCATE_COUNTRY);
  		  Setting.setPref(this, "USER_LOCALE", Setting.USER_LOCALE);
  		  Setting.setPref(this, "USER_LOCATE_COUNTRY", Setting.USER_LOCATE_COUNTRY);
	}  

	  
	 @Override
	  public void onDestroy() {
		 	super.onDestroy();
		 	// uh_array may be null if it was never filled, hence the check before clearing.
		 	if (Setting.uh_array!=null){
		 		Setting.uh_array.clear();
		 	}
		 	
		 	Setting.log("[MainFragmentActivity] onDestroy");		 
			// Stops background music when the activity is destroyed; any exception from
			// stopService is ignored, so the tracker below is still closed.
			try{
				Intent svc = new Intent(this, BackgroundSoundService.class);
				stopService(svc);
			}catch(Exception e){}
			
	   		Setting.mGaInstance.closeTracker(Setting.mGaTracker);
	    }
	 
	 
	 @Override
		public void onAttachFragment(Fragment fragment) {
				super.onAttachFragment(fragment);
		}	 

	 @Override
	    protected void onSaveInstanceState(Bundle outState) {
	    	super.onSaveInstanceState(outState);
			// The state is forwarded only when the fragment in the container is the settings screen.
			if (AppSetting.CURRENT_FRAGMENT_ID == AppSetting.FRAG_SETTING){
				FragmentManager fm = getSupportFragmentManager();
				Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
				if(currentFragment instanceof UserSettingFragment){
					((UserSettingFragment) currentFragment).onSaveInstanceState(outState);
				}				
			}
	    }

	 
    /**
     * Resets the two main-screen button labels from resources, so they follow the current locale
     * after a language change; when those buttons are not in the view tree, both lookups return
     * null and nothing is changed.
     */
    private void RefreshMainScreen()  {
    	
    	try{
    	    Setting.log("RefreshMainScreen");
    		Button btnNews = (Button)findViewById(R.id.btn_News);
    		Button btnSetting = (Button)findViewById(R.id.btn_Settings);
			if (btnNews != null && btnSetting != null) {
				btnNews.setText(R.string.app_News);
				btnSetting.setText(R.string.app_Settings);
			}
     	}catch(Exception e){
     		e.printStackTrace();
     	}
    }

	  @Override
	  protected void onResume() {
	    super.onResume();
	   
	  }
	    
	
    @Override
    protected void onPostResume() {
        super.onPostResume();
		Setting.log("[MainFragmentActivity] onResume");		 
		long mem = Setting.getFreeMemorySizeKB();
		Setting.log("getFreeMemorySizeKB:" + mem);
		RefreshMainScreen() ;
	    
		// Music starts only when the stored flag is "Y" in any letter case and the user has not
		// confirmed quitting through the exit dialog; isViewImage is reset whenever the flag is
		// "Y", even when AppQuit is true.
		if (Setting.APP_BG_MUSIC!=null && Setting.APP_BG_MUSIC.toUpperCase().equals("Y")){
		   if (Setting.AppQuit==false){
				Intent svc = new Intent(this, BackgroundSoundService.class);
				startService(svc);
		   }
		   Setting.isViewImage = false;
		}

    }
	
    @Override
    protected void onPause() {
        super.onPause();
		Setting.log("[MainFragmentActivity] onPause");
		// Music stops whenever the activity leaves the foreground; onPostResume starts it again.
		try{
			Intent svc = new Intent(this, BackgroundSoundService.class);
			stopService(svc);
		}catch(Exception e){}
        System.gc(); 
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
        
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		menu.add(AppSetting.MENUITEM_GROUP_LANG, AppSetting.MENUITEM_LANG_ZH, 0, R.string.app_zh).setIcon(R.drawable.btn_zh).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(AppSetting.MENUITEM_GROUP_LANG, AppSetting.MENUITEM_LANG_CN, 0, R.string.app_cn).setIcon(R.drawable.btn_cn).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(AppSetting.MENUITEM_GROUP_LANG, AppSetting.MENUITEM_LANG_EN, 0, R.string.app_en).setIcon(R.drawable.btn_en).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
  	    // The font-size item gets no explicit ID, so onOptionsItemSelected handles it in its
  	    // default branch.
  	    menu.add(R.string.app_fontsize).setIcon(R.drawable.btn_tools_fontsize)
  	    .setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

  	  // Disables the item for the language now in use: TW or HK disables the ZH item, CN disables
  	  // the CN item, and any other country, including "", disables the EN item.
  	  if (Setting.USER_LOCATE_COUNTRY.equals("TW") || Setting.USER_LOCATE_COUNTRY.equals("HK") ){
  		  	menu.findItem(AppSetting.MENUITEM_LANG_ZH).setEnabled(false);
	  	}else{
	  		if (Setting.USER_LOCATE_COUNTRY.equals("CN") ){
	  		  	menu.findItem(AppSetting.MENUITEM_LANG_CN).setEnabled(false);
		  	}else{
		  	  	menu.findItem(AppSetting.MENUITEM_LANG_EN).setEnabled(false);
		  	}
	  	}
  	  // Kept so onOptionsItemSelected can re-enable the other language items.
  	  this.menu = menu;
  	  return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
		Setting.log("onOptionsItemSelected:" + Integer.toString(item.getItemId()));
		
		// Menu taps are ignored while LandingAnimationDislpayFlag is true; onCreate sets it true,
		// so the menu does nothing until it is set false.
		if (Setting.LandingAnimationDislpayFlag ==false){
	        switch(item.getItemId()) {
	            case AppSetting.MENUITEM_LANG_EN: // en
	            	// Each language case enables the other two items and disables the tapped one,
	            	// so exactly one language item stays disabled to mark the current language.
	            	menu.findItem(AppSetting.MENUITEM_LANG_CN).setEnabled(true);
	            	menu.findItem(AppSetting.MENUITEM_LANG_ZH).setEnabled(true);
	            	item.setEnabled(false);
	        		changeLang("en","");
	                break;
	            case AppSetting.MENUITEM_LANG_ZH: // zh
	            	menu.findItem(AppSetting.MENUITEM_LANG_CN).setEnabled(true);
	            	menu.findItem(AppSetting.MENUITEM_LANG_EN).setEnabled(true);
	            	item.setEnabled(false);
	        		changeLang("zh","HK");
	                break;
	            case AppSetting.MENUITEM_LANG_CN: // cn
	            	menu.findItem(AppSetting.MENUITEM_LANG_ZH).setEnabled(true);
	            	menu.findItem(AppSetting.MENUITEM_LANG_EN).setEnabled(true);
	            	item.setEnabled(false);
	        		changeLang("zh","CN");
	                break;
	            // Resets the back stack and returns to the main screen; FragmentControl then puts
	            // FRAG_MAIN back as the only entry.
	            case android.R.id.home:
	                AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_MAIN;
	                list.clear();
	            	FragmentControl() ;
	                break;
	            default:
	            	// Any other item, in practice the font-size item, cycles Medium → Large →
	            	// Small → Medium; any theme that is neither Large nor Medium becomes Medium.
	            	if (AppSetting.CURRENT_FONT_Theme == R.style.Theme_Large){
	            		AppSetting.CURRENT_FONT_Theme = R.style.Theme_Small;
	            	}else if(AppSetting.CURRENT_FONT_Theme == R.style.Theme_Medium) {
	            		AppSetting.CURRENT_FONT_Theme = R.style.Theme_Large;
	            	}else{
	            		AppSetting.CURRENT_FONT_Theme = R.style.Theme_Medium;            		
	            	}
			  		Setting.setPref(Setting.mContext, "CURRENT_FONT_Theme", AppSetting.CURRENT_FONT_Theme);
					Setting.log("Setting CURRENT_FONT_Theme:" + Integer.toString(AppSetting.CURRENT_FONT_Theme));
					Setting.isChnageFontSize = true;
			        // FragmentReload rebuilds the current fragment, so it is created again under
			        // the new theme value.
			        FragmentReload();
	                break;
		        }
		}
        return true;
    }
    
	/**
	 * Persists the chosen language and country, applies them through Setting.setLocale, and
	 * rebuilds the current fragment so its text is reloaded. It also raises isChnageFontSize, the
	 * same flag the font-size change sets.
	 */
	private void changeLang(String Lang, String Location){
		Setting.USER_LOCALE  = Lang;
		Setting.USER_LOCATE_COUNTRY = Location;
		
  		Setting.setPref(Setting.mContext, "USER_LOCALE", Setting.USER_LOCALE);
  		Setting.setPref(Setting.mContext, "USER_LOCATE_COUNTRY", Setting.USER_LOCATE_COUNTRY);
  		Setting.setLocale(Setting.mContext, Setting.USER_LOCALE,Setting.USER_LOCATE_COUNTRY);
		Setting.isChnageFontSize = true;
	    FragmentReload() ;     		

   }
    
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        
		Setting.log("[MainFragmentActivity] keyCode:" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// backbutton pressed
			Setting.log("Key Back: " + list.toString());		

            // With more than one entry, the top is popped and the new top is shown. For example,
            // [MAIN, PROJECT, ITEM] becomes [MAIN, PROJECT], and FragmentControl shows PROJECT
            // without appending it again because it already sits on top. With one entry or none,
            // the exit dialog is shown instead.
            if (list.size() > 1) {

            		list.remove(list.size()-1);
            		Setting.log("Key Back [Removed]: " + list.toString());		
                    
                	AppSetting.CURRENT_FRAGMENT_ID = list.get(list.size()-1);
                	// Returning to main clears the list; FragmentControl then restores it to
                	// [MAIN].
                	if (AppSetting.CURRENT_FRAGMENT_ID == AppSetting.FRAG_MAIN ){
                		list.clear();
            		}
                	FragmentControl() ;
            }else{
            	ShowDialog_Exit(this,1) ;
            }
	    } else if (keyCode == KeyEvent.KEYCODE_HOME) {
	    	ShowDialog_Exit(this,1) ;
	    } else {
	        // Other keys return false, so the system handles them as usual.
	        return false;
	    }
	    return true;
	}
	
    /**
     * index picks an entry of the SendErr string array; every caller here passes 1, so that array
     * needs at least two entries.
     */
    private void ShowDialog_Exit ( Context context , int index){
    	
		String title = (String) context.getResources().getText(R.string.str_warning);
		String[] errMsgArray =  context.getResources().getStringArray(R.array.SendErr);            
		String msg = errMsgArray[index];
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which){
				dialog.dismiss();
				// AppQuit keeps onPostResume from restarting music while the activity closes, and
				// System.exit ends the process after finish.
				Setting.AppQuit =true;
				Intent svc = new Intent(MainFragmentActivity.this, BackgroundSoundService.class);
				stopService(svc);
		    	finish(); 
		    	System.exit(0) ;
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
    
	
    
    /**
     * Swaps in a new instance of the current fragment without animation and without touching the
     * back stack, and stores it in fragments so FragmentControl later removes this instance.
     * executePendingTransactions runs the swap at once instead of later on the main thread.
     */
    public void FragmentReload (){
    	
 		FragmentManager fragmentManager = getSupportFragmentManager(); 

	    FragmentTransaction ft = fragmentManager.beginTransaction();
	    ft.replace(R.id.fragment_container,fragments[AppSetting.CURRENT_FRAGMENT_ID] = changeFrag(AppSetting.CURRENT_FRAGMENT_ID)); 
	    ft.commit();

        fragmentManager.executePendingTransactions();
 	  	
    }
	

    public void FragmentControl (){
    	

 		FragmentManager fragmentManager = getSupportFragmentManager(); 
 		
	    FragmentTransaction ft = fragmentManager.beginTransaction();
	    
	       // Direction follows the numeric order of fragment IDs: a higher ID slides in from the
	       // right, a lower one from the left, and the same ID gets no animation.
	       if (AppSetting.CURRENT_FRAGMENT_ID > displayedFrag) {
	           ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

	        } else if (AppSetting.CURRENT_FRAGMENT_ID < displayedFrag) {
	           ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
	        }
	        

	      	// Going to main always restarts the stack as [MAIN]; leaving the splash screen starts
	      	// it with the new ID alone, so the splash never becomes a back target.
	      	if (AppSetting.CURRENT_FRAGMENT_ID == AppSetting.FRAG_MAIN){
	    		list.clear() ;
	    		list.add(AppSetting.FRAG_MAIN);
	    	}else if(displayedFrag == AppSetting.FRAG_SLASH){
	      		list.clear() ;
            	list.add(AppSetting.CURRENT_FRAGMENT_ID);
	    	}

            // The old fragment is removed by reference.
            if (displayedFrag != -1 && fragments[displayedFrag] != null) {
            	ft.remove(fragments[displayedFrag]).disallowAddToBackStack();
            } 

 	        // A new instance is created in both branches; the null check only chooses add for a
 	        // first visit and replace for later ones.
 	        if (fragments[AppSetting.CURRENT_FRAGMENT_ID] == null) {
 	            fragments[AppSetting.CURRENT_FRAGMENT_ID] = changeFrag(AppSetting.CURRENT_FRAGMENT_ID);
 	            ft.add(R.id.fragment_container, fragments[AppSetting.CURRENT_FRAGMENT_ID], 
 	            		fragments[AppSetting.CURRENT_FRAGMENT_ID].getClass().getName()); 
 	           
 	        } else {
 	            fragments[AppSetting.CURRENT_FRAGMENT_ID] = changeFrag(AppSetting.CURRENT_FRAGMENT_ID);
 	           ft.replace(R.id.fragment_container,fragments[AppSetting.CURRENT_FRAGMENT_ID], 
 	            		fragments[AppSetting.CURRENT_FRAGMENT_ID].getClass().getName()); 

 	        }

 	       
 	        // Recorded before commit, whose transaction runs later, so displayedFrag names the
 	        // target even before the swap takes effect.
 	        displayedFrag = AppSetting.CURRENT_FRAGMENT_ID;
	        
	        ft.commit();
	        
 	      // The ID is appended only if it differs from the top, so showing one screen repeatedly
 	      // does not stack duplicates.
 	      if (list.size() ==0){
 	    	  list.add(displayedFrag);
 	      }else if(list.get(list.size()-1) != displayedFrag){
 	    	 list.add(displayedFrag);
 	      }
 	       
	      // abInit reads CURRENT_FRAGMENT_ID, which equals displayedFrag at this point.
	      abInit() ;

    }
    
	private void abInit(){
		
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// hide all the tab before re-initialize the navigation mode in every page
	    ab.removeAllTabs(); 

		// FRAG_FB_SLASH leaves the bar as the previous screen set it, apart from the navigation
		// mode and the tabs reset above.
		if (AppSetting.CURRENT_FRAGMENT_ID == AppSetting.FRAG_FB_SLASH){
		}else if(AppSetting.CURRENT_FRAGMENT_ID == AppSetting.FRAG_MAIN ){
	        ab.setDisplayShowHomeEnabled(false);
	        ab.setHomeButtonEnabled(false); 
    		ab.setCustomView(null);
    		ab.setDisplayShowCustomEnabled(false);
	    		
    	}else if(AppSetting.CURRENT_FRAGMENT_ID == AppSetting.FRAG_ABOUTUS){
	        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 

	        // setCustomView must come before initTopBar, because the toolbar buttons are looked up
	        // inside that custom layout.
	        ab.setCustomView(R.layout.custom_home_back);
	    	initTopBar(true);
	        toolbar_home.setVisibility(View.GONE);
    	}else{  		
	        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 
	        ab.setCustomView(R.layout.custom_home_back);
	        if (AppSetting.CURRENT_FRAGMENT_ID == AppSetting.FRAG_ITEM){
	    	    initTopBar(true);
	        }else{
	    	    initTopBar(false);
	        }
		}
		
	}


	
	
	private Fragment changeFrag(int FragID){
        Fragment fragment = null;     
		Setting.log("changeFrag:" + AppSetting.CURRENT_FRAGMENT_ID);
        switch (FragID) {
            case AppSetting.FRAG_SLASH: // SplashScreenFragment
            	fragment = new SplashScreenFragment();
                break;            
            case AppSetting.FRAG_SETTING: // UserSettingFragment
                fragment = new UserSettingFragment();
                break;
            case AppSetting.FRAG_MAIN: // MainFragment
                fragment = new MainFragment();
                break;
            case AppSetting.FRAG_NEWS: // NewsListFragment
                fragment = new NewsListFragment();
                break;
            case AppSetting.FRAG_ABOUTUS: // About Us    
                fragment = new AboutUsFragment();
                break;
            case AppSetting.FRAG_DISCLAIMER:	//Disclaimer
                // Building the disclaimer fragment also hides the action bar home icon, whether it
                // is reached through FragmentControl or FragmentReload.
                ab.setDisplayShowHomeEnabled(false);
                fragment = new DisclaimerFragment();
                break;
            case AppSetting.FRAG_PROJECT: // ProjectFragment
                fragment = new ProjectFragment();
                break;
            case AppSetting.FRAG_ITEM: //itemTabFragment
                fragment = new itemTabFragmentNew();
                break;    
            case AppSetting.FRAG_PRIVACY: //Privacy
                fragment = new PrivacyFragment();
                break;                

             // Unknown IDs fall back to a new MainFragment, so every branch returns a new,
             // non-null fragment.
             default:
            	 		fragment = new MainFragment();
                break;
        }

        return fragment;
    }

    /**
     * The home button always goes to the main screen; the back button is shown and wired only when
     * isBack is true.
     */
    private void initTopBar(boolean isBack){
		toolbar_home = (ImageButton)findViewById(R.id.imageButton_toolbar_home);
		toolbar_back = (ImageButton)findViewById(R.id.imageButton_toolbar_back);
		toolbar_home.setContentDescription(getString(R.string.app_home));
		toolbar_back.setContentDescription(getString(R.string.app_back));
		toolbar_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
            	AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_MAIN ;
            	FragmentControl() ;
			}
		});
		
		if (isBack){
			toolbar_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back here jumps to a fixed parent instead of popping: from ITEM it leaves
					// [MAIN, PROJECT] and shows PROJECT, and from ABOUTUS it leaves [MAIN,
					// SETTING] and shows SETTING.
					list.clear();
					list.add(AppSetting.FRAG_MAIN);
        	    	if (AppSetting.CURRENT_FRAGMENT_ID == AppSetting.FRAG_ITEM){
    					list.add(AppSetting.FRAG_PROJECT);
        	    		AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_PROJECT;
        	    	}else if (AppSetting.CURRENT_FRAGMENT_ID == AppSetting.FRAG_ABOUTUS){
    					list.add(AppSetting.FRAG_SETTING);
        	    		AppSetting.CURRENT_FRAGMENT_ID = AppSetting.FRAG_SETTING;
        	    	}
        	    	FragmentControl() ; 
				}
			});
		}else{
			toolbar_back.setEnabled(false);
			toolbar_back.setVisibility(View.GONE);
		}
    }
    
	/**
	 * Throws with the localized error_config message, filled in with the name of the missing
	 * setting.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(
					getString(R.string.error_config, name));
		}
	}
}
