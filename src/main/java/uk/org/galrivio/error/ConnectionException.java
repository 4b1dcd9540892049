package uk.org.galrivio.error;

public class ConnectionException extends java.lang.Exception {
    public ConnectionException(String s) {
        super(s);
    }
}
