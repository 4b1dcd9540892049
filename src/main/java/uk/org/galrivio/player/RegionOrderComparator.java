/*
 * Orders regions by ascending z-index so that Collections.sort places lower layers first; equal
 * z-indexes compare as 0 and keep their insertion order, since that sort is stable.
 */
package uk.org.galrivio.player;

import java.util.Comparator;

class RegionOrderComparator implements Comparator {

    final Layout layout;

    RegionOrderComparator(Layout layout) {
        this.layout = layout;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareRegions((Region)o1, (Region)o2);
    }

    /**
     * Compare the passed regions
     * @param r1
     * @param r2
     * @return
     */
    public int compareRegions(Region r1, Region r2)  {
        // Compares the values rather than subtracting them, so large or negative values cannot
        // overflow.
        if (r1.getZIndex() > r2.getZIndex())
            return 1;
        else if (r1.getZIndex() < r2.getZIndex())
            return -1;
        else
            return 0;
    }
}
