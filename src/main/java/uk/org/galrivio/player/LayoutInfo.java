/*
 * Holds one scheduled layout or region, with identity taken from a string key. getKey joins the
 * region type, layout id, flags, z-order, time window, sequence and change id on its first call
 * and caches the result; equals and hashCode both use that key, so instances with the same keyed
 * fields match in hash-based collections. scheduleId, fileName, mediaIds and enabled are not part
 * of the key, and fields changed after the first getKey call no longer affect equality.
 * createSplash builds a ready default entry that is already marked loaded.
 */
package uk.org.galrivio.player;

import java.util.ArrayList;

/**
 * Describes a layout or region, compared by a cached key.
 */
public class LayoutInfo {

    /**
     * The layout number and the schedule it comes from
     */
    public int layoutId, scheduleId;

    /**
     * other properties
     */
    public boolean fromLayoutChange, overlay, defaultLayout;

    /**
     * Ordering and schedule for this layout
     */
    public int zIndex;
    public org.joda.time.LocalDateTime startTime;
    public org.joda.time.LocalDateTime endTime;

    /**
     * Cached version of the key for this layout info.
     */
    private String cachedKey = null;

    /**
     * Region type.
     */
    public String regionType = null;


    /**
     * Region specific
     */
    public String fileName = null;
    public ArrayList<String> mediaIds = null;

    /**
     * Layout info specific
     */
    public boolean enabled;
    public int sequence = 0;
    public String changeId = "0";
    private boolean loaded = false;

    /**
     * Builds the fallback entry: region type "splash", ids and z-index 0, file "0.xlf", default
     * and enabled.
     */
    public static LayoutInfo createSplash() {
        LayoutInfo splashLayout = new LayoutInfo();
        splashLayout.regionType = "splash";
        splashLayout.layoutId = 0;
        splashLayout.scheduleId = 0;
        splashLayout.fileName = "0.xlf";
        splashLayout.fromLayoutChange = false;
        splashLayout.overlay = false;
        splashLayout.zIndex = 0;
        splashLayout.defaultLayout = true;
        splashLayout.enabled = true;

        // Starting one second in the past puts the current moment inside the window at creation;
        // the end lies one year ahead.
        splashLayout.startTime = org.joda.time.LocalDateTime.now().minusSeconds(1);
        splashLayout.endTime =  org.joda.time.LocalDateTime.now().plusYears(1);
        splashLayout.loaded = true;

        return splashLayout;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Key is plain concatenation, with a null field written as "null"; for the splash entry it
     * begins "splash0falsefalse0true", then the two times, then "0" for sequence and "0" for
     * changeId.
     */
    public String getKey() {
        if (this.cachedKey == null) {
            this.cachedKey = regionType
                    + layoutId
                    + fromLayoutChange
                    + overlay
                    + zIndex
                    + defaultLayout
                    + startTime
                    + endTime
                    + sequence
                    + changeId;

        }
        return this.cachedKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof LayoutInfo))
            return false;

        LayoutInfo other = (LayoutInfo) o;

        // Two entries are equal whenever their cached keys match, even if unkeyed fields such as
        // fileName differ.
        return other.getKey().equals(this.getKey());
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, so equal entries always share a hash code.
        return getKey().hashCode();
    }

}
