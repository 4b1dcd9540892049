package uk.org.galrivio.event;

import java.util.ArrayList;

import uk.org.galrivio.player.LayoutInfo;

public class Playlist {
    public ArrayList<LayoutInfo> active;
    public ArrayList<LayoutInfo> pending;
    public String label;

    public Playlist(ArrayList<LayoutInfo> active, ArrayList<LayoutInfo> pending, String label) {
        this.active = active;
        this.pending = pending;
        this.label = label;
    }
}
