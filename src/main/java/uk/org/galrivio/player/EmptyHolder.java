/*
 * Final class with no declared members, so it cannot be subclassed.
 */
package uk.org.galrivio.player;

public final class EmptyHolder {
}
