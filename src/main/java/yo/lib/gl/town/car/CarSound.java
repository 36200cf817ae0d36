/*
 * Honk sound names shared by Fiat500, Pobeda, Rover and WvBug.
 */
package yo.lib.gl.town.car;

/**
 * Sound names of car honks.
 */
public final class CarSound {
    private CarSound() {
    }

    public static final String[] CUTE = {"honk-cute-01", "honk-cute-02", "honk-cute-03"};
}
