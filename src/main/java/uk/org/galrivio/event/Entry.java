package uk.org.galrivio.event;

import uk.org.galrivio.player.LayoutInfo;

public class Entry {
    private int index;
    private LayoutInfo item;

    public Entry(int index, LayoutInfo item) {
        this.index = index;
        this.item = item;
    }

    public int getIndex() {
        return index;
    }

    public boolean isActive() {
        return item.expired;
    }

    public String getTitle() {
        return item.layoutId;
    }
}
