/*
 * Runnable that records one layout or media play. The constructor picks the type, markStart and
 * markEnd stamp the interval, and run inserts a stat row. A row is written only when markEnd was
 * called, cancel was not, and the layout id is nonzero. After each insert, a static lock guards
 * the same upload pacing LogWriter uses, with StatCounter's clock. Past 60 seconds since the last
 * upload, it submits a StatUploadTask when 500 or more stats are stored, or any are stored and
 * over 5 minutes have passed, then resets the clock. Exceptions during the write are submitted as
 * error LogWriters. setMonitor must come before run.
 */
package uk.org.galrivio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.StatUploadTask;
import uk.org.galrivio.xmds.TaskExecutor;

public class StatWriter implements Runnable 
{
	private static final Object LOCK = new Object();
	private Context context;
	private String type;
	private int scheduleId;
	private int layoutId;
	private String mediaId;
	private Date fromDate;
	private Date toDate;
	private String tag;
	private Thread thread;
	private TaskExecutor monitor;
	private boolean cancelled;
	 
	public StatWriter(Context context, int scheduleId, int layoutId)
	{
		this.context = context;
		this.type = "layout";
		this.scheduleId = scheduleId;
		this.layoutId  = layoutId;
	}
	
	public StatWriter(Context context, int scheduleId, int layoutId, String mediaId)
	{
		this.context = context;
		this.type = "media";
		this.scheduleId = scheduleId;
		this.layoutId = layoutId;
		this.mediaId = mediaId;
		this.cancelled = false;
	}
	
	public void markStart()
	{
		this.fromDate = new Date();
	}
	
	public void markEnd()
	{
		this.toDate = new Date();
	}
	
	/**
	 * cancel has effect only if it is called before run reads the flag.
	 */
	public void cancel() 
	{
		this.cancelled = true;
	}
	
	private void writeStat()
	{
		setThread(Thread.currentThread());
		
		// Example: a media stat with both marks but layoutId 0 is skipped, and so is one whose
		// markEnd was never called.
		if ( (this.toDate != null) && !this.cancelled && (this.layoutId != 0))
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
							
				ContentValues values = new ContentValues();
				values.put("type", this.type);
		    	values.put("fromdt", sdf.format(this.fromDate));
		    	values.put("todt", sdf.format(this.toDate));
		    	values.put("scheduleid", this.scheduleId);
		    	values.put("layoutid", this.layoutId);
		    	values.put("mediaid", this.mediaId);
		    	values.put("tag", this.tag);
		    	
				SQLiteOpenHelper store = DatabaseHelper.getInstance(context);	
				SQLiteDatabase db = store.getWritableDatabase();
				db.insert("stat", null, values);
				
				synchronized(LOCK)
				{
					LocalDateTime statUploadTime = LocalDateTime.now().minusSeconds(60);
					if (StatCounter.getClock().isBefore(statUploadTime))
					{
						long numberOfStoredStats = StatCounter.countStats(context);
						LocalDateTime statAgeTime = LocalDateTime.now().minusMinutes(5);
						
						// Example: with the clock 7 minutes old and 3 stats stored, both gates
						// pass. An upload is submitted with false, and the clock moves to now.
						if ( (numberOfStoredStats >= 500)
								|| 
								( (numberOfStoredStats > 0) && StatCounter.getClock().isBefore(statAgeTime) ) )
						{
							TaskExecutor.submitStatUpload(new StatUploadTask(context, (numberOfStoredStats >= 500)));
							StatCounter.setClock(LocalDateTime.now());
						}
					}
				}
			}
			catch (Exception e)
			{
				TaskExecutor.submitLog(new LogWriter(context, "StatWriter", e.getMessage()));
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
		this.writeStat();
	}
}
