package uk.org.galrivio.event;

public class Count {
    public int count;

    public Count(int count) {
        this.count = count;
    }
}
