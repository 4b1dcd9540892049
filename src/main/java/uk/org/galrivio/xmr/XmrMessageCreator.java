/*
 * Rebuilds XmrMessage objects from a Parcel through the package-private XmrMessage(Parcel)
 * constructor.
 */
package uk.org.galrivio.xmr;

import android.os.Parcel;
import android.os.Parcelable;

final class XmrMessageCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		return this.readMessage(in);
	}

	public XmrMessage[] newMessageArray(int size) {
		return new XmrMessage[size];
	}

	@Override
	public Object[] newArray(int size) {
		// Returns an XmrMessage array, not a plain Object array.
		return this.newMessageArray(size);
	}

	public XmrMessage readMessage(Parcel in) {
		return new XmrMessage(in);
	}
}
