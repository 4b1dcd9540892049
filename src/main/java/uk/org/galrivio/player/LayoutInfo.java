package uk.org.galrivio.player;

import java.util.ArrayList;

/**
 * Describes a layout or region, compared by a cached key.
 */
public class LayoutInfo {

    /**
     * Region properties
     */
    public int width, height;

    /**
     * other properties
     */
    public boolean hasOverlay, expired, visible;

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
    public String layoutId = "0";
    private boolean loaded = false;

    /**
     * The splash uses file "0.xlf" and, unlike other entries, starts marked as loaded.
     */
    public static LayoutInfo createSplash() {
        LayoutInfo splashLayout = new LayoutInfo();
        splashLayout.regionType = "splash";
        splashLayout.width = 0;
        splashLayout.height = 0;
        splashLayout.fileName = "0.xlf";
        splashLayout.hasOverlay = false;
        splashLayout.expired = false;
        splashLayout.zIndex = 0;
        splashLayout.visible = true;
        splashLayout.enabled = true;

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
     * The key is built once, on the first call. Later field changes alter neither the key nor
     * equality. Height, fileName, mediaIds and enabled are not part of it.
     */
    public String getKey() {
        if (this.cachedKey == null) {
            this.cachedKey = regionType
                    + width
                    + hasOverlay
                    + expired
                    + zIndex
                    + visible
                    + startTime
                    + endTime
                    + sequence
                    + layoutId;

        }
        return this.cachedKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof LayoutInfo))
            return false;

        LayoutInfo other = (LayoutInfo) o;

        // Two infos are equal when their cached keys match, so entries differing only in unkeyed
        // fields compare equal.
        return other.getKey().equals(this.getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

}
