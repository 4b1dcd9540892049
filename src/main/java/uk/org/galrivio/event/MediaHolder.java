package uk.org.galrivio.event;

import uk.org.galrivio.player.LayoutInfo;

public class MediaHolder {
    public LayoutInfo media;

    public MediaHolder(LayoutInfo media) {
        this.media = media;
    }
}
