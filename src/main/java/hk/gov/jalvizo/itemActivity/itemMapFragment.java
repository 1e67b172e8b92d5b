/*
 * Shows the selected building on a Google Map inside an embedded MapView, with a toggle between
 * satellite and normal map types whose choice is kept in Setting.isMapStatellite. Each lifecycle
 * call is forwarded to the MapView, as a MapView hosted outside a MapFragment requires. On every
 * resume, setUpMapIfNeeded fetches the GoogleMap and, when it is new, centres the camera on the
 * building and adds one marker with the building's name and address. PopupAdapter draws that
 * marker's info window.
 */
package hk.gov.jalvizo.itemActivity;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import hk.gov.jalvizo.R;
import hk.gov.jalvizo.appSetting.AppSetting;
import hk.gov.jalvizo.database.DBUtils;
import hk.gov.jalvizo.setting.Setting;

public class itemMapFragment extends itemBaseFragment implements GoogleMap.OnInfoWindowClickListener  {

	private MapView mMapView;
	private GoogleMap mMap;
		
	/**
	 * Fallback camera centre, replaced in setUpMap by the selected building's coordinates.
	 */
	private LatLng LocPos = new LatLng(22.396427154541016, 114.1094970703125);
 	float defalutZoomLv = 14.0f;
 	private View view;
 	private LayoutInflater localInflater;
 	
	public itemMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The MAIN_CONTEXT is renewed by a new context if font theme is changed
		Context contextThemeWrapper_main = new ContextThemeWrapper(getActivity(),
				AppSetting.CURRENT_FONT_Theme);
		
		// Kept so PopupAdapter inflates its popup with the same font theme as the fragment.
		localInflater = inflater.cloneInContext(contextThemeWrapper_main);
			
	    view = localInflater.inflate(R.layout.item_map_2, container,false);		 
				
		dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		
		Setting.sendGAEvent("project", "navigation", "map", 884L);

		AppSetting.MAIN_CONTEXT = contextThemeWrapper_main; // update to MAIN_CONTEXT
					
		mMapView = (MapView)view.findViewById(R.id.mMapView);
		// The MapView must receive onCreate with the saved state before any other MapView call.
		mMapView.onCreate(savedInstanceState);
		
		try {

			// Makes the camera and bitmap factories usable before setUpMap. When Play services are
			// missing the error is swallowed, and the map stays null in setUpMapIfNeeded.
			MapsInitializer.initialize(getActivity());

		} catch (GooglePlayServicesNotAvailableException e) {
		}
			
		init(view);
		
		return  view;
		
	}
	
	private void init(View v) {
		 final ToggleButton btnMapMode = (ToggleButton) v.findViewById(R.id.MapNS_ONOFF);	   
	     // The toggle starts from the stored choice so it matches the map type set in setUpMap.
	     btnMapMode.setChecked(Setting.isMapStatellite);
	     btnMapMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
	     	   @Override
	     	   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 	     		   
	     		   MapModeSwitch(isChecked);	     		   
	     	   } 
	     }); 
	}
	
	private void MapModeSwitch(boolean isOn) {
		// The choice is stored even while the map is null, so setUpMap applies it once the map
		// exists.
		Setting.isMapStatellite = isOn;
		if (mMap!= null) {
			if (isOn) {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			} else {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}
	}
	
    private void setUpMapIfNeeded(View view) {
        // Set the map up again when it is missing or has been replaced.
        if (mMap == null || !mMap.equals(mMapView.getMap())) {
        	mMap = mMapView.getMap();
        	// getMap gives null while the map can't be had (no Play services); the next resume tries again
        	if (mMap != null)
            	setUpMap();
        }
    }

    private void setUpMap() {
		Setting.log("Map Resetted");
		MapModeSwitch(Setting.isMapStatellite);
		
		if( Setting.mSelectedBuildingData != null) { 			
			double lat = Setting.mSelectedBuildingData.getLatitude();
			double lng = Setting.mSelectedBuildingData.getLongitude();
			LocPos = new LatLng(lat, lng);
		}
		
		// The camera is centred on LocPos at zoom level 14.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LocPos, defalutZoomLv));
		// Turns on the map's own my-location layer.
		mMap.setMyLocationEnabled(true); 
		
		// Field 1 of the BuildingInfo module becomes the marker title, and field 2 of
		// BuildingDetails becomes its snippet, both in the user's locale.
		String ret = DBUtils.DB_GetFieldData(Setting.mSelectedBuildingData.getBuildingID(),
				                             Setting.getUSER_LOCALE(),
						                     Setting.enumDBModuleID.BuildingInfo.ordinal(),
				                             1);
		
		String address = DBUtils.DB_GetFieldData(Setting.mSelectedBuildingData.getBuildingID(),
				                                 Setting.getUSER_LOCALE(),
				                                 Setting.enumDBModuleID.BuildingDetails.ordinal(),
				                                 2);
		
		// An anchor of (0, 1) puts the icon's bottom-left corner on the building's position.
		mMap.addMarker(new MarkerOptions()
        .position(LocPos)
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map))
        .anchor(0.0f, 1.0f)
        .title(ret)
        .snippet(address ));
        
		
		// Setting a custom info window adapter for the google map
        mMap.setInfoWindowAdapter(new PopupAdapter(localInflater));  
        
        mMap.setOnInfoWindowClickListener(this);
        
       
	}

    private void clearLocalData() {
    	mMapView.removeAllViewsInLayout(); 
    	mMap = null; 
    	
    }
    
    /* Life cycle hooks */
    @Override
    public void onResume() {
            super.onResume(); 
        Setting.log("MapView onResume");
        // The MapView is resumed before setUpMapIfNeeded asks it for the map.
        mMapView.onResume();
        setUpMapIfNeeded(view);
    }
    

    @Override
    public void onPause() {

		// The MapView is paused before the fragment's own onPause runs.
		mMapView.onPause();
		Setting.log("MapView onPause");
        super.onPause();

    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
        

    }
    
   @Override
   public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       // The MapView saves its own state into the same bundle that onCreateView later passes back
       // to it.
       mMapView.onSaveInstanceState(outState);
   }

	@Override
	public void onInfoWindowClick(Marker marker) {
		
	}
		   
		  /**
		   * Returning null from getInfoWindow keeps the default window frame and fills it with
		   * getInfoContents. That method inflates a fresh map_popup each time and copies in the
		   * marker's title and snippet.
		   */
		  private class PopupAdapter implements GoogleMap.InfoWindowAdapter {
			    private LayoutInflater inflater = null;
			 
			    PopupAdapter(LayoutInflater inflater) {
			        this.inflater = inflater;
			    }
			 
			    @Override
			    public View getInfoWindow(Marker marker) {
			        return null;
			    }
			 
			    @Override
			    public View getInfoContents(Marker marker) {			    	
			        // Getting view from the layout file map_popup
			        View popup = inflater.inflate(R.layout.map_popup, null);
			        
			        // Getting reference to the TextView to set the title
			        TextView tv = (TextView) popup.findViewById(R.id.title);
			        tv.setText(marker.getTitle());

			        tv = (TextView) popup.findViewById(R.id.snippet);
			        tv.setText(marker.getSnippet());
						 
			        return popup;
			    }
			 
		}
	
}
