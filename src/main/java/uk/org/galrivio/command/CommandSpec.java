package uk.org.galrivio.command;

import org.joda.time.LocalDateTime;

public class CommandSpec {
    public String label;
    public LocalDateTime handle;
    public boolean enabled = false;
}
