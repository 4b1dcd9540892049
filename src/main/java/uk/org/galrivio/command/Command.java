package uk.org.galrivio.command;

/**
 * A command data container
 */
public class Command {
    public String code;
    public String commandString;
    public String validationString;
}
