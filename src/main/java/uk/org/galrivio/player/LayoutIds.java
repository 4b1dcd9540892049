/*
 * Six int constants whose values run from 2130903040 to 2130903045 in the same order as their
 * names, one apart.
 */
package uk.org.galrivio.player;

public final class LayoutIds {
    public static final int aboutscreen_dialog = 2130903040;
    public static final int activity_cms_connect = 2130903041;
    public static final int activity_licence_check = 2130903042;
    public static final int infoscreen_dialog = 2130903043;
    public static final int main = 2130903044;
    public static final int settings_password_dialog = 2130903045;
}
