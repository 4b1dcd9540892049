package uk.org.galrivio.error;

public class ValidationException extends java.lang.Exception {
    public ValidationException(String s) {
        super(s);
    }
}
