/*
 * Holds static, non-final flags that code reads directly; the class can't be instantiated.
 */
package app.core;

/**
 * Build-time switches of the app's behaviour.
 */
public final class BuildFlags {
    /**
     * A tap on a landscape in the organizer chooses it at once instead of opening its card.
     */
    public static boolean directSelection;

    private BuildFlags() {
    }
}
