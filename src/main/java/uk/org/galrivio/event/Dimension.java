package uk.org.galrivio.event;

public class Dimension {
    private int size;

    public Dimension(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
