package uk.org.galrivio.command;

import org.a.a.t;

public class CommandSpec {
    public String label;
    public t handle;
    public boolean enabled = false;
}
