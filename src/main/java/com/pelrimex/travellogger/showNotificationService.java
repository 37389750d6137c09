/*
 * Runs while logging so that a persistent notification shows and the process is held as
 * foreground. The main activity starts it on Start and stops it in stopAllService. Nothing binds
 * to it.
 */
package com.pelrimex.travellogger;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class showNotificationService extends Service {
	
	static final String tag = "TravelLogger";
	public static final String Notification_Title_String     = "Running Travel Logger";
	public static final String Notification_Ticker_String    = "Travel Logger";
	public static final String Notification_Content_String   = "Writing GPS log...";
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		super.onStartCommand(intent, flags, startid);
		Log.d(tag,"showNotificationService Service onStartCommand!!! ");
		showNotification();
		// START_NOT_STICKY: if the system kills the service, it is not restarted.
		return START_NOT_STICKY;
	}
 
	@Override
	public void onDestroy() {
		// Removes the foreground state and its notification when the service is stopped.
		stopNotification();
	}
 
	private void showNotification() {
		
		// The notification id given to startForeground; stopForeground(true) removes it.
		int myID = 1234;
		Intent intent = new Intent(this, TravelLogger_MainActivity.class);
	    // Tapping the notification brings back the existing activity instead of stacking a new
	    // copy.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                       Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    /*program UI 로 바로 진입할 수 있도록 Intent 로 정의*/
	    PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, 0);
 
		Notification noti = new Notification (R.drawable.map_96, Notification_Ticker_String,System.currentTimeMillis());

		/*상태창에 표시될 텍스트*/
		noti.setLatestEventInfo(this, Notification_Title_String, Notification_Content_String, pendIntent);
		// Keeps the notification from being cleared by the user.
		noti.flags |= Notification.FLAG_NO_CLEAR; // 사용자가 Noti 를 수동으로 삭제 불가 옵션
		/*알림 표시*/
		startForeground(myID, noti);		
		Log.d(tag,"showNotification!! ");
	}

	private void stopNotification() {
    	Log.d(tag,"stopNotification!! ");
		stopForeground(true);
	}
}
