/*
 * Runnable that, when run, deletes every row of the stat table through the shared DatabaseHelper
 * and swallows any exception. It stores the running thread in a field.
 */
package uk.org.galrivio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import uk.org.galrivio.xmds.TaskExecutor;

public class StatClearer implements Runnable
{
	private Context context;
	private Thread thread;
	private TaskExecutor monitor;
	
	public StatClearer(Context context)
	{
		this.context = context;
	}
	
	private void clearStats()
	{
		setThread(Thread.currentThread());
		
		try
		{
			SQLiteOpenHelper store = DatabaseHelper.getInstance(context);	
			SQLiteDatabase db = store.getWritableDatabase();
			// Only the rows are removed. The table stays, so StatWriter's later inserts still
			// succeed.
			db.execSQL("DELETE FROM stat");
		}
		catch (Exception e)
		{
		}
		
	}
	
	public void setThread(Thread thread)
    {
    	// No monitor is ever assigned here, so guard against locking on null
    	if (monitor == null)
    	{
    		this.thread = thread;
    		return;
    	}
    	synchronized(monitor)
    	{
    		this.thread = thread;
    	}
    }

	@Override
	public void run()
	{
		this.clearStats();
	}
}
