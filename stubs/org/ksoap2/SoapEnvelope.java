// Stands in for the ksoap2 library's org.ksoap2.SoapEnvelope, which no registry serves: the SOAP
// version of a call and its body, the request going out and the reply coming in.
package org.ksoap2;

public class SoapEnvelope {
    /** SOAP 1.1 */
    public static final int VER11 = 110;

    /** The namespace of a SOAP 1.1 envelope */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    /** The request body: a SoapObject naming the method, with its parameters */
    public Object bodyOut;

    /** The reply body: a SoapObject holding the response values, or the SoapFault the server sent */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
