/*
 * Names a re-downloaded layout; DisplayManager moves on when it is the one showing.
 */
package uk.org.galrivio.event;

public class LayoutDownloadedEvent {
    private int layoutId;

    public LayoutDownloadedEvent(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }
}
