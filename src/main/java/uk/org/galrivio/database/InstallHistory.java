/*
 * Records which APK locations have been installed as rows in the history table of the shared
 * DatabaseHelper database. record builds an instance stamped with the current time and saves it.
 * isInstalled queries for rows whose apklocation equals the given string. Both paths catch any
 * exception and submit it to TaskExecutor as an error LogWriter, so failures never reach callers.
 * When that happens, isInstalled reports false.
 */
package uk.org.galrivio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.org.galrivio.xmds.TaskExecutor;

public class InstallHistory
{
	private Context context;
	
	public Date installDate;
	public String apkLocation;
	
	public InstallHistory(Context context)
	{
		this.context = context;
	}
	
	public static void record(Context context, String apkLocation)
	{
		InstallHistory history = new InstallHistory(context);
		
		history.apkLocation = apkLocation;
		// Taken at call time. save formats it in the default time zone as yyyy-MM-dd
		// HH:mm:ss.
		history.installDate = new Date();
		history.save();
	}
	
	public static boolean isInstalled(Context context, String apkLocation)
	{
		boolean installed = false;
		
		try
		{
			SQLiteOpenHelper store = DatabaseHelper.getInstance(context);	
			SQLiteDatabase db = store.getReadableDatabase();
			
			String[] whatToGet = new String[] { "apklocation", "installdt" };					
	    	String where = "apklocation = ?";
	    	String[] args = new String[] { apkLocation };
			// The location is bound as a selection argument. Any number of matching rows above
			// zero counts as installed.
			Cursor cursor = db.query("history", whatToGet, where, args, null, null, null);				
			installed = cursor.getCount() > 0;
			cursor.close();
		}
		catch (Exception e)
		{
			TaskExecutor.submitLog(new LogWriter(context, "InstallHistory", e.getMessage()));
		}
		
		return installed;
	}
	
	private void save()
	{
		try
		{
			// A new formatter is built on each call because SimpleDateFormat instances are not
			// thread-safe. Locale.US keeps the digits and layout fixed whatever the device locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						
			ContentValues values = new ContentValues();
			values.put("apklocation", apkLocation);
	    	values.put("installdt", sdf.format(installDate));
	    	
			SQLiteOpenHelper store = DatabaseHelper.getInstance(context);	
			SQLiteDatabase db = store.getWritableDatabase();
			// Failures never reach the caller. insert's -1 result is ignored and exceptions are
			// logged.
			db.insert("history", null, values);
		}
		catch (Exception e)
		{
			TaskExecutor.submitLog(new LogWriter(context, "InstallHistory", e.getMessage()));
		}
	}
}
