package uk.org.galrivio.event;

import uk.org.galrivio.player.Layout;

public class PlayerLink {
    public Layout player;

    public PlayerLink(Layout player) {
        this.player = player;
    }
}
