/*
 * Holds one preference as a mutable pair of public key and value strings, with no checks on
 * either.
 */
package uk.org.galrivio.preferences;

public class PreferenceEntry {
	public String key;
	public String value;
}
