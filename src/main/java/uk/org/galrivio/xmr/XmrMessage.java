package uk.org.galrivio.xmr;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;

import uk.org.galrivio.alarms.XmrMessageReceiver;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.event.ClearScreenShotRequestEvent;
import uk.org.galrivio.event.ClearStatsAndLogsEvent;
import uk.org.galrivio.event.CollectNowEvent;
import uk.org.galrivio.event.CommandEvent;
import uk.org.galrivio.event.LayoutChangeEvent;
import uk.org.galrivio.event.RevertToScheduleEvent;
import uk.org.galrivio.event.TakeScreenShotEvent;
import uk.org.galrivio.workaround.MessageCrypto;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskExecutor;

/**
 * An XMR message, made parcelable so it can travel as a broadcast extra.
 */
public class XmrMessage implements Parcelable {

	private boolean error = false;
	
	public String channel;
	public String key;
	public String message;
	
	public XmrMessage() {
		
	}
	
	/**
	 * Field order must match writeToParcel: error flag, channel, key, message.
	 */
	XmrMessage(Parcel in) {
		error = in.readInt() == 1;
		channel = in.readString();
		key = in.readString();
		message = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Keep in step with the Parcel constructor.
		out.writeInt(error ? 1 : 0);
		out.writeString(channel);
		out.writeString(key);
		out.writeString(message);
	}
	
	public static final Parcelable.Creator<XmrMessage> CREATOR = new XmrMessageCreator();

	@Override
	public String toString() {
		StringBuilder msg = new StringBuilder();
		msg.append(isError() ? "[ERROR]" : "[SUCCESS]").append(channel).append("/").append(key).append("/").append(message);
		return msg.toString();
	}

	/**
	 * Has this message been flagged as an error
	 */
	public boolean isError() {
		return error;
	}
	
	/**
	 * Sets this message as an error message with the given error message
	 * @param error
	 * Error message
	 */
	public void setError(String error) {
		// Overwrites the message text with the error text.
		this.message = error;
		this.error = true;
	}
	
	/**
	 * Broadcasts this message to the XMR message receiver
	 */
	public void broadcast(final Context context) {
		Intent xmrMessage = new Intent(context, XmrMessageReceiver.class);
		// The receiver must read the message under the "XMR_MESSAGE" key.
		xmrMessage.putExtra("XMR_MESSAGE", this);
		context.sendBroadcast(xmrMessage);
	}
	
	/**
	 * Process this message
	 */
	public void process(Context context) {
		// Any failure in decryption, JSON parsing, a missing field or expiry is caught below and
		// logged as an error. Nothing is dispatched in that case.
		try {
			// Decrypt the message based on the key
			String data = MessageCrypto.decrypt(this.message, key, AppSettings.getXmrPrivateKey(context));

			// Try and decode the message as JSON
			JSONObject json = new JSONObject(data);

			// TTL logic: parse the created date and add the ttl to it
			LocalDateTime expiryDate = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").parseDateTime(json.getString("createdDt")).toLocalDateTime()
					.plusSeconds(json.getInt("ttl"));

			// An expired message throws, so it is logged and never acted on.
			if (expiryDate.isBefore(LocalDateTime.now())) {
				throw new Exception("Message Expired at " + expiryDate.toString());
			}

			// A missing action throws. An unknown action is only logged as an audit entry.
			String action = json.getString("action");

			if (action.equals("collectNow")) {
				// Notify a requery
				EventBus.getDefault().post(new CollectNowEvent());
			}
			else if (action.equals("screenShot")) {
				// Dispatch an event informing our listeners
				EventBus.getDefault().post(new TakeScreenShotEvent());
				// screenShot posts two events, in this order.
				EventBus.getDefault().post(new ClearScreenShotRequestEvent());
			}
			else if (action.equals("changeLayout")) {
				// All four fields are required. A missing one throws before any event is posted.
				final int layoutId = json.getInt("layoutId");
				final int duration = json.getInt("duration");
				final boolean downloadRequired = json.getBoolean("downloadRequired");
				final String changeMode = json.getString("changeMode");

				// Dispatch the layout change
				EventBus.getDefault().post(new LayoutChangeEvent(layoutId, duration, downloadRequired, changeMode));
			}
			else if (action.equals("revertToSchedule")) {
				// Dispatch to all listeners
				EventBus.getDefault().post(new RevertToScheduleEvent());
			}
			else if (action.equals("commandAction")) {
				// Pass the command code to the event bus
				String code = json.getString("commandCode");
				EventBus.getDefault().post(new CommandEvent(code));
			}
			else if (action.equals("clearStatsAndLogs")) {
				// Dispatch a clear to the event bus
				EventBus.getDefault().post(new ClearStatsAndLogsEvent());
			}
			else {
				// Log this occurrence, we have no way to handle this
				TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_AUDIT, "Subscriber", "Unknown Action Received: " + action));
			}
		} catch (Exception e) {
			// Log this occurrence
			TaskExecutor.submitLog(new LogWriter(context, LogWriter.TYPE_ERROR, "Subscriber", "Unable to open message: " + e.getClass().getCanonicalName() + "/" + e.getMessage()));
		}
	}
}
