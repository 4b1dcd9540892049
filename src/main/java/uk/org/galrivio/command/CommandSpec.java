package uk.org.galrivio.command;

import org.joda.time.LocalDateTime;

public class CommandSpec {
    public String code;
    public LocalDateTime date;
    public boolean submitted = false;
}
