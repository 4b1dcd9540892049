package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import uk.org.galrivio.player.StringResourceIds;

/**
 * A preference type that allows a user to choose a time
 */
public class TimePreference extends DialogPreference {
        
	private Calendar calendar;
	private TimePicker picker = null;

	/**
	 * The constructor for TimePreference
	 */
	public  TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText(StringResourceIds.prefs_set);
		setNegativeButtonText(StringResourceIds.prefs_cancel);
		// Starts at the current time, so the date part of any stored value is the date it was last
		// set.
		calendar = new GregorianCalendar();
	}
    
	/**
	 * The constructor for TimePreference
	 */
	public  TimePreference(Context context) {
		this(context,null);
	}

	/**
	 * Create a TimePicker in onCreateDialogView
	 */ 
	@Override
	protected View onCreateDialogView()  { 
		// A new picker is made for each dialog; onBindDialogView then loads it from calendar.
		picker = new TimePicker(getContext());        
		return(picker); 
	}

	/**
	 * onBindDialogView - bind to the dialog
	 */
	@Override
	protected void onBindDialogView(View v)     {
		super.onBindDialogView(v);  
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	/**
	 * onDialogClosed - triggered on closure of the dialog
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) { 
		super.onDialogClosed(positiveResult);       
		if (positiveResult)         {
			// Only hour and minute change, with seconds zeroed; the calendar's date stays, so the
			// stored millis are a full timestamp on that date.
			calendar.set(Calendar.HOUR_OF_DAY,
					picker.getCurrentHour().intValue());
			calendar.set(Calendar.MINUTE,
					picker.getCurrentMinute().intValue());
			calendar.set(Calendar.SECOND, 0);
			// set a prettier time description
			setSummary(getSummary());
			// Stored as epoch millis only if the change listener accepts the new value.
			if (callChangeListener(Long.valueOf(calendar.getTimeInMillis()))) {
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			} 
		}
	}

	/**
	 * onGetDefaultValue - get a default value for the preference
	 */ 
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index)); 
	}

	/**
	 * onSetInitialValue - restores the persisted value for the preference,
	 * or applies the default value
	 */
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {  
		if (restore) {
			if (defaultValue == null) 
			{
				long l;
				try {
					// The persisted value may be a long or a string, so a ClassCastException falls
					// back to parsing the string, then to the current time.
					l = getPersistedLong(System.currentTimeMillis());
				} catch(ClassCastException cce) {
					
					// fall back to a value stored as a string
					try {
						l = Long.parseLong(getPreferenceManager().getSharedPreferences().getString(getKey(), ""+System.currentTimeMillis()));
					} catch (NumberFormatException nfe) {
						l = System.currentTimeMillis();
					}
					
				}
				calendar.setTimeInMillis(l);
			}
			else {
				calendar.setTimeInMillis(Long.parseLong(this.getPersistedString((String)defaultValue)));
			}                   
		}
		else {
			if (defaultValue == null)                   
				calendar.setTimeInMillis(System.currentTimeMillis());
			else {
				// A default value has to be a decimal string of epoch millis, or parseLong throws.
				calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
			}
		}
		setSummary(getSummary());
	}
    
	/**
	 * getSummary - get a summary text for the preference
	 */ 
	@Override
	public CharSequence getSummary() { 
		// calendar is only assigned after the superclass constructor returns, so any call before
		// that sees null.
		if (null == calendar)
			return null;

		return DateFormat.getTimeInstance().format(new Date(calendar.getTimeInMillis()));        
	}       

}
