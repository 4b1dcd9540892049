package uk.org.galrivio.event;

import uk.org.galrivio.player.Layout;

public class PlayerHolder {
    public Layout player;

    public PlayerHolder(Layout player) {
        this.player = player;
    }
}
