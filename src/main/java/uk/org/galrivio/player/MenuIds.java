/*
 * Holds one compile-time int constant, which the compiler inlines wherever it is used.
 */
package uk.org.galrivio.player;

public final class MenuIds {
    public static final int options_menu = 2131492864;
}
