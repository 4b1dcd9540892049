/*
 * Runnable carrying one log entry: its construction time, category, method and message. When run,
 * it stores the entry in the log table and may trigger an upload. Audit entries are written only
 * when XmdsSettings enables auditing, and entries with an empty message are dropped. After each
 * insert, a static lock serializes a check of LogCounter's clock. If the last upload was over 60
 * seconds ago, it counts stored logs and submits a LogUploader when there are at least 500, or any
 * at all with the last upload over 5 minutes ago, then resets the clock. setMonitor must be called
 * before run, because setThread locks on the monitor.
 */
package uk.org.galrivio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.LogUploader;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

public class LogWriter implements Runnable
{
	public static int TYPE_ERROR = 1;
	public static int TYPE_AUDIT = 2;
	private static final Object LOCK = new Object();
	private Context context;
	private Date date;
	private String category;
	private String method;
	private String message;
	private Thread thread;
	private TaskExecutor monitor;
	
	public LogWriter(Context context, String method, String message)
	{
		this.context = context;
		this.date = new Date();
		this.category = "error";
		this.method = method;
		this.message = message;
	}
	
	public LogWriter(Context context, int type, String method, String message)
	{
		this.context = context;
		this.date = new Date();
		// Any type other than TYPE_ERROR, not only TYPE_AUDIT, yields the audit category.
		this.category = type == TYPE_ERROR
				? "error" 
				: "audit";
		this.method = method;
		this.message = message;
	}

	public String getMethod()
	{
		return this.method;
	}
	
	public String getMessage()
	{
		return this.message;
	}
	
	public boolean isError()
	{
		return this.category.equals("error");
	}
	
	private void writeLog()
	{
		setThread(Thread.currentThread());
		
		if( (XmdsSettings.isAuditEnabled() || !this.category.equals("audit"))
				&& !Strings.isNullOrEmpty(this.message)
				&& !Strings.isNullOrEmpty(this.category))
		{
			// The message is stored XML-escaped. For example, a < b is saved as a &lt; b.
			this.message = XmlEscapers.xmlContentEscaper().escape(this.message);
			
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							
				ContentValues values = new ContentValues();
				values.put("dt", sdf.format(this.date));
		    	values.put("cat", this.category);
		    	values.put("method", this.method);
		    	values.put("message", this.message);
		    	
				SQLiteOpenHelper store = DatabaseHelper.getInstance(context);	
				SQLiteDatabase db = store.getWritableDatabase();
				db.insert("log", null, values);
				
				synchronized(LOCK)
				{
					LocalDateTime logUploadTime = LocalDateTime.now().minusSeconds(60);
					if (LogCounter.getClock().isBefore(logUploadTime))
					{
						long numberOfStoredLogs = LogCounter.countLogs(context);
						LocalDateTime logAgeTime = LocalDateTime.now().minusMinutes(5);
						
						// Example: with the clock 3 minutes old and 20 rows stored, the 60-second
						// gate passes but neither the 500-row test nor the 5-minute test does.
						// Nothing is submitted, and the clock stays put.
						if ( (numberOfStoredLogs >= 500)
								|| 
								( (numberOfStoredLogs > 0) && LogCounter.getClock().isBefore(logAgeTime) ) )
						{
							// Passes true only when the 500-row threshold caused the upload.
							TaskExecutor.submitLogUpload(new LogUploader(context, (numberOfStoredLogs >= 500)));
							LogCounter.setClock(LocalDateTime.now());
						}
					}
				}		
			}
			catch (Exception e)
			{
			}
		}
	}

	public void setMonitor(TaskExecutor monitor)
    {
    	this.monitor = monitor;
    }	
	
	public void setThread(Thread thread)
    {
    	synchronized(monitor)
    	{
    		this.thread = thread;
    	}
    }

	@Override
	public void run()
	{
		this.writeLog();	
	}
}
