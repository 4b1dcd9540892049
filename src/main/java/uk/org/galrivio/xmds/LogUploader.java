package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.database.DatabaseHelper;
import uk.org.galrivio.database.LogCounter;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmdsclient.XmdsClientFactory;

public class LogUploader implements Runnable {

	private Context context;
	private TaskExecutor executor;
	private boolean repeat = false;
	
	public LogUploader(Context context) {
		this.context = context;
	}
	
	public LogUploader(Context context, boolean repeat) {
		this.context = context;
		this.repeat = repeat;
	}

	@Override
	public void run() {
		if (this.repeat) {
			// Repeat 3 times, 10 seconds apart, then quit.
			int repeatCount = 3;
			while (repeatCount > 0) {
				try {
					uploadLog();
					Thread.sleep(10000L);
					repeatCount--;
				} catch (InterruptedException ex) {
					return;
				}
			}
		} else {
			uploadLog();
		}
	}
	//TODO don't use cursor here?
	public void uploadLog() {

		try {
			//get access to the log database 
			SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

            //If a log retention period is set, purge the logs older than it
            if (XmdsSettings.getLogRetentionDays() != 0) {
                // Clean up old logs
                Calendar deleteDate = Calendar.getInstance();
                deleteDate.add(Calendar.DATE, XmdsSettings.getLogRetentionDays() * -1);
                Date sqlDate = deleteDate.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String sqlDateString = sdf.format(sqlDate);

                db.delete("log", "dt < ?", new String[] { sqlDateString });
            }

			if (Xibo.isInteractive()) {
				// Local processing
				ContentValues values = new ContentValues();
				values.put("processing", 1);
	
				//Mark 100 records with the processing flag
				int numberMarked = db.update("log", values, "_id IN (SELECT _id FROM log ORDER BY _id LIMIT ?)", new String[] { "100" });
					
				if (numberMarked > 0) {
					// Build an XML string
	                StringBuilder xmlBuilder = new StringBuilder();
	                
	                // Append the opening tag
	                xmlBuilder.append("<log>");
					
					// Get the logs and build XML
	            	String[] columns = {"dt", "cat", "method", "message"};
                    String[] logs = {"1"};
	            	Cursor logCursor = db.query("log", columns, "processing = ?", logs, null, null, "dt ASC");
	        		
	        		logCursor.moveToFirst();
	        		while (logCursor.isAfterLast() == false) {
	
	            			xmlBuilder.append("<trace date=\"" + logCursor.getString(logCursor.getColumnIndex("dt")) + "\" category=\"" + logCursor.getString(logCursor.getColumnIndex("cat")) + "\">");
	            			xmlBuilder.append("<method>" + logCursor.getString(logCursor.getColumnIndex("method")) + "</method>");
	            			xmlBuilder.append("<message>" + logCursor.getString(logCursor.getColumnIndex("message")) + "</message>");
	            			xmlBuilder.append("</trace>");
	            			
	        			logCursor.moveToNext();
	        		}
	        		logCursor.close();
	        		
	        		// Append the closing tag
	        		xmlBuilder.append("</log>");
	            	
	            	// Push the logs
					XmdsClientFactory.create(context).submitLog(xmlBuilder.toString());
					
					// Delete the sent logs
					db.delete("log", "processing = ?", logs);
					
					LogCounter.setClock(LocalDateTime.now());
				}
			}
		} catch (Exception ex) {
            // Set the processing field back to 0 again, so that its not ignored
            try {
                ContentValues values = new ContentValues();
                values.put("processing", 0);

                SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

                db.update("log", values, null, null);
            } catch (Exception e) {
                // Swallow
            }
		}
	}
	
	public void setExecutor(TaskExecutor executor) {
		this.executor = executor;
	}
}
