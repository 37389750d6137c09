/*
 * Shows a map and a text readout and logs GPS fixes between the Start and Stop buttons. Start
 * clears the markers, resets the counters, starts the notification service and asks for GPS
 * updates. Each fix updates the text, fills the writer's speed, altitude and accuracy fields,
 * writes a placemark and adds a map marker, then increments iCount. The Stop button, a double BACK
 * press and onDestroy all call stopAllService, which finishes the KML file if any fix was written
 * and ends the updates and the service. iCount is shared state: 0 tells GenerateKML to start a new
 * file.
 */
package com.pelrimex.travellogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class TravelLogger_MainActivity extends Activity {
	static final String tag = "TravelLogger";
	TextView txtLocationResult, txtAddress, timeInfo, txtInfo, txtResult;    
	LocationManager lm;
    GoogleMap googleMap ;
	CameraPosition cameraPosition;	   
	GenerateKML kml_writer;
    StringBuilder sb;
    
    Geocoder geoCoder;
    
    Button bt_Start,bt_Stop;

    int latitude,longitude;
	/**
	 * noOfFixes only feeds the readout and is reset in stopAllService. iCount numbers placemarks
	 * and markers and is reset on Start and after the file is closed.
	 */
	int noOfFixes = 0;
   	
    private boolean bIsCollect  = false;
    private Location myLocation = null;
    
    double latPoint = 0;
    double lngPoint = 0;
    int iCount = 0;
    /**
     * Set by the first BACK press and cleared by message 0 from m_hHandler two seconds later.
     */
    private boolean m_bBackPressed = false;
    private Handler m_hHandler;
    
    /**
     * Request code given to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private boolean mServicesAvailable = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        // Keeps the screen on while this activity is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_travel_logger__main);
        
        txtLocationResult = findViewById(R.id.locationResultView);
        bt_Start  = findViewById(R.id.start); 
        bt_Stop   = findViewById(R.id.stop); 
      
        // Returns false when Play services are missing; the map is then never set up and the
        // marker code does nothing.
        mServicesAvailable = checkPlayServices();
        
        if(mServicesAvailable)
        {
	        try {
	        	 initializeMap();	        	                
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        cameraPosition = new CameraPosition.Builder().target(new LatLng(37.255352, 127.079772)).zoom(16).build(); 
	        if (googleMap != null)
	        	googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        
        bt_Stop.setEnabled(false);
        // Uses the application context, which the writer keeps for its toasts.
        kml_writer = new GenerateKML(getApplicationContext());
        
        m_hHandler =new Handler() {
        	public void handleMessage(Message msg) {
        		if (msg.what == 0)
        		{
        			m_bBackPressed = false;
        		}
        	}
        };
        
        /*시작 버튼 누를 시*/
        View.OnClickListener startListener = new View.OnClickListener() {
    
			@Override
			public void onClick(View v) {        				 
				Log.d(tag,"Start!!!");
				bIsCollect = true;
				bt_Stop.setEnabled(true);
				bt_Start.setEnabled(false);
				MarkerClean();
				// Reset before updates are requested, so the first new fix has count 0 and starts
				// a new file and a fresh distance.
				iCount = 0;
				kml_writer.dTotal_distance = 0;
				
				/*알림 서비스 시작*/
	    		startService(new Intent(getApplicationContext(), showNotificationService.class));
	    		
				/*위치정보 수집 시작 : 최소 100ms 간격, 이동 거리 제한 없이 Callback Event 발생*/
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, (float)0.0, locationListener);
			}
		};
		
		/*종료 버튼 누를 시 */
		View.OnClickListener stopListener = new View.OnClickListener() {
    
			@Override
			public void onClick(View v) {
				Log.d(tag,"Stop!!! "+bIsCollect);
				bt_Stop.setEnabled(false);
				bt_Start.setEnabled(true);		
				/*export 된 kml 파일을 kmz로 변환*/
				try
				{
					// Closes the file and removes the listener; any exception is only printed, so
					// the buttons are already switched back.
					stopAllService();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			} 
		};
		// Assigned after the listeners are built, but they only read lm when clicked, which
		// happens after onCreate returns.
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                
        bt_Start.setOnClickListener(startListener); 
        bt_Stop.setOnClickListener(stopListener); 
        
        geoCoder = new Geocoder(this, Locale.KOREAN);
    }
    
    @Override
    protected void onDestroy() {
    	// Ends a running session as Stop does, so no listener or notification outlives the screen.
    	try
    	{
    		stopAllService();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	super.onDestroy();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.travel_logger__main, menu);
		return true;
	}
 
	/**
	 * The first BACK press shows a toast and arms m_bBackPressed. A second press within 2 seconds stops
	 * logging and finishes the activity.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
    	super.onKeyDown(KeyCode, event);
    	boolean return_value = false;
    	// Only BACK is handled; any other key, or any other action, returns false.
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    	    switch (KeyCode) {
    	    case KeyEvent.KEYCODE_BACK:
    	 
    	    	if (!m_bBackPressed) { //m_bBackPressed 값이 false이면 무조건 실행!
    	    		Toast.makeText(getApplicationContext(), "Please click BACK again to exit!!", Toast.LENGTH_SHORT).show();
    	    		m_bBackPressed=true;
    	    		// Message 0 clears m_bBackPressed, so the second press counts only within 2000
    	    		// ms.
    	    		m_hHandler.sendEmptyMessageDelayed(0, 2000);//2초후에 hendler 메세지 전달
    	    	} else { //2초이전에 backkey를 다시 눌렀을때 실행.
    	    		Log.d(tag,"Back key twice!!");
    	    		try
    				{
    					stopAllService();
    				}
    				catch(Exception e)
    				{
    					e.printStackTrace();
    				}
    				finish();
    	    		// Returning true marks the key as consumed.
    	    		return_value=true;
    	    	}
    	    	break;
    	    }
    	}
    	return return_value; 
    	} 

    /**
     * Callbacks arrive on the main thread's looper because updates are requested from the main
     * thread, so they may touch views and the writer directly.
     */
    private LocationListener locationListener
    = new LocationListener() {
    
    	@Override
		public void onLocationChanged(Location location) {
    		Log.v(tag, "Location Changed");  
	         
	         sb = new StringBuilder(512);        	
	         if( location != null)
	         {
		    	 noOfFixes++;
		    	 Calendar cal = Calendar.getInstance(Locale.KOREA);
		    	 sb.append("No. of Fixes: ").append(noOfFixes).append('\n');
		    	 sb.append("Lat/Lng : ").append(String.format("%.6f", location.getLatitude())).
	         	 append(" , ").append(String.format("%.6f", location.getLongitude())	).
		    	 append('\n').append("Distance (Speed) : ").append(String.format("%.3f", kml_writer.dTotal_distance/1000) ).append("km  (")
		    	 .append(String.format("%1.2f", location.getSpeed() * 3.6)).append("km/h)\n")
		    	 .append("Time : ").append( cal.get( Calendar.YEAR ) + "/").append(cal.get( Calendar.MONTH )+1 + "/" )
		    	 .append(cal.get( Calendar.DATE ) + "  " ).append(cal.get( Calendar.HOUR_OF_DAY ) ).append(":").append(cal.get( Calendar.MINUTE ))
		    	 .append(":").append(cal.get( Calendar.SECOND )) ;
	    
		    	 myLocation = location;
		         txtLocationResult.setText(sb.toString());
	             
		         // Must happen before writeKML, since add_body_kml and calc_distance read these
		         // fields.
		         kml_writer.dAltitude = location.getAltitude();
		         kml_writer.fAccuracy = location.getAccuracy();
		         kml_writer.fSpeed    = location.getSpeed();
	             
		         try {
		     		// iCount is the count before increment, so the first fix of a session passes
		     		// 0.
		     		kml_writer.writeKML(location.getLongitude(), location.getLatitude(),iCount);
		    	 } catch (IOException e) {
		    		e.printStackTrace();
		    	 }
		         // Uses the same number as the placemark, so marker [P-n] matches placemark P-n.
		         currentLocationMarkToGmap(location.getLatitude(), location.getLongitude(), location.getBearing(), iCount);
		         iCount++;
	         }
		}
    
    	@Override
    	public void onProviderDisabled(String provider) {
	    	Log.v(tag, "Disabled");
	    	
	    	// Opens the system location settings when the GPS provider is turned off during
	    	// logging.
	    	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    	startActivity(intent);  
    	}

    	@Override
    	public void onProviderEnabled(String provider) {
    		Log.v(tag, "Enabled");
    		Toast.makeText(TravelLogger_MainActivity.this, "Enabled Location Service!!", Toast.LENGTH_SHORT).show();       	
    	}

    	@Override
    	public void onStatusChanged(String provider, int status, Bundle extras) {
    	}
	};
	
	/**
	 * Adds a titled marker and moves the camera to the fix, turned to the fix's bearing, keeping
	 * the current zoom level.
	 */
	public void currentLocationMarkToGmap(double lat, double lng, float bear, int current_count) {   	
		// Without Play services there is no map to mark.
		if (googleMap == null) return;
      	MarkerOptions marker = new MarkerOptions().position(new LatLng(lat, lng)).title("[P-"+ Integer.toString(current_count)+"]");
        		
        marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_32));
        
    	googleMap.addMarker(marker).showInfoWindow();    	
    	float zoom = googleMap.getCameraPosition().zoom;    	
    	cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lng)).bearing(bear).zoom(zoom).build();    	
    	googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }
	
    /**
     * Returns true only on SUCCESS. A recoverable error shows the Play services dialog; any other
     * error finishes the activity.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            Log.d(tag,"google play sevice unavailable! ["+status+"]"); 

            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                 GooglePlayServicesUtil.getErrorDialog(status, this,
                         PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d(tag, "This device is not supported.");  
                finish();
            }
            return false;
       } else  {
             Log.d(tag, "google play sevice available!"); 
             return true;
       }
    }
	
	  private void initializeMap() {
		if (googleMap == null) {
			// getMap can return null, which is why every map use is guarded.
			googleMap = ((MapFragment) getFragmentManager().findFragmentById(
					  R.id.GmapV2)).getMap();	
			
			
			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			}
		}
	}  

	  public void MarkerClean() {
		  if (googleMap != null)
			  googleMap.clear();   
	  }   

	  /**
	   * Safe to call more than once: the KML is closed only when iCount is nonzero and the updates
	   * are removed only when bIsCollect is set, and both are reset here. CloseKML declares
	   * Exception; only IOException is caught here, and anything else reaches callers that catch
	   * Exception.
	   */
	  private void stopAllService() throws Exception {
		 Log.d(tag,"stopAllService!!");   
	     
		 if(iCount!=0) {
			 try {			
				kml_writer.CloseKML();  
				iCount = 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
		 
		 if(bIsCollect) {
	         lm.removeUpdates(locationListener);
	         bIsCollect=false;
	         noOfFixes=0;
	         /*상태표시 서비스 종료*/
	         stopService(new Intent(getApplicationContext(), showNotificationService.class));
		 }
	 }
}
