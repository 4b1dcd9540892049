package uk.org.galrivio.event;

public class Code {
    public final int code;

    public Code(int code) {
        this.code = code;
    }
}
