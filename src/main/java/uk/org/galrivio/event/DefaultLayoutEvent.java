/*
 * Carries the schedule's default layout, which DisplayManager stores as its fallback item.
 */
package uk.org.galrivio.event;

import uk.org.galrivio.player.LayoutInfo;

public class DefaultLayoutEvent {
    public LayoutInfo item;

    public DefaultLayoutEvent(LayoutInfo item) {
        this.item = item;
    }
}
