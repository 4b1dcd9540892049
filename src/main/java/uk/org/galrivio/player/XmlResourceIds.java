/*
 * Holds two int constants, written in hexadecimal, naming XML identifiers.
 */
package uk.org.galrivio.player;

public final class XmlResourceIds{
	public static final int preferences = 0x7f040000;
    
    public static final int preferences_v4 = 0x7f040001;
}
