package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.LicenceService;

public class LicenceServiceReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		// Start the licence service to process this action
		context.startService(new Intent(context, LicenceService.class));
		
		// Reset the next invocation of licence service based on the current mode
		int secondsInDay = 86400;
		int secondsInHour = 3600;
		int timeInterval;
		// Mode 1 checks hourly (3600 s); every other mode, including unknown values, checks daily
		// (86400 s).
		switch (AppSettings.getLicenceMode(context)) {			
			case 1:
				timeInterval = secondsInHour;
				break;
				
			default:
				timeInterval = secondsInDay;
		}
		
		scheduleLicenceCheck(context, timeInterval);
	}
	
	/*
	 * Creates a pending intent and an alarm to run the provided intent in timeInterval seconds time.
	 */
	public static void scheduleLicenceCheck(Context context, int timeInterval) {
		// Here we create a pending intent and set it to be triggered when the alarm is triggered.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, LicenceServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Seconds become milliseconds: 86400 * 1000 = 86,400,000, well within int range. Not a
		// wakeup alarm, so it waits until the device is awake. The reused PendingIntent replaces
		// any earlier licence alarm.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + timeInterval * 1000, pi);
	}
}
