// Stands in for the ksoap2 library's org.ksoap2.serialization.SoapSerializationEnvelope, which no
// registry serves: an envelope whose reply gives up its response value.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The response value: the first property of the reply, or null when it has none.
     *
     * @throws SoapFault the fault, when the server sent one
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        return (response == null || response.getPropertyCount() == 0) ? null : response.getProperty(0);
    }
}
