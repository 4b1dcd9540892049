/*
 * Reports that a layout finished; DisplayManager moves on only when both ids match the layout
 * showing.
 */
package uk.org.galrivio.event;

import uk.org.galrivio.player.LayoutInfo;

public class LayoutCompleteEvent {
    private int layoutId;
    private LayoutInfo scheduleItem;

    public LayoutCompleteEvent(int layoutId, LayoutInfo scheduleItem) {
        this.layoutId = layoutId;
        this.scheduleItem = scheduleItem;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * isOverlay and getChangeId need a non-null scheduleItem.
     */
    public boolean isOverlay() {
        return scheduleItem.overlay;
    }

    public String getChangeId() {
        return scheduleItem.changeId;
    }
}
