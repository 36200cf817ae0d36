/*
 * Fixed colour lists that car classes pick their body colour from at random: CUTE serves Fiat500,
 * BUG serves WvBug, and POBEDA serves Pobeda, Rover and a Taxi that is not a cab.
 */
package yo.lib.gl.town.car;

/**
 * Body colour palettes of cars, as packed RGB.
 */
public final class CarColor {
    private CarColor() {
    }

    /**
     * Bright, toy-like colours of small cars.
     */
    public static final int[] CUTE = {0xe95c5c, 0xfc8482, 0x5ae3fc, 0x98cce7, 0x95cd69, 0xf5ce92, 0xfce025, 0xc0bfdf, 0xffffff};

    /**
     * Soft pastels of the beetle and of motorbikes.
     */
    public static final int[] BUG = {0xe3d1c0, 0x98cdb2, 0x98cce7, 0xf0c3c3, 0xfff9c6, 0xd3bfa1, 0xb5595e, 0x6991be};

    /**
     * Strong colours of the sports car.
     */
    public static final int[] MUSTANG = {0xc0392b, 0x2c3e50, 0xf1c40f, 0x27ae60, 0x303030, 0xeeeeee, 0x2980b9};

    /**
     * Sober post-war colours.
     */
    public static final int[] POBEDA = {0x303030, 0x4a5a4a, 0x2e3f5e, 0x6b5b4b, 0x8a8f96, 0xb29987, 0x552726, 0xd8cfbf};
}
