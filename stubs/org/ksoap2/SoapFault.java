// Stands in for the ksoap2 library's org.ksoap2.SoapFault, which no registry serves: a fault that
// a SOAP server sent in place of a response. The message is the fault string.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    /** Who is at fault, as the server put it, e.g. "SOAP-ENV:Sender" */
    public final String faultcode;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
    }

    @Override
    public String toString() {
        return "SoapFault " + faultcode + ": " + getMessage();
    }
}
