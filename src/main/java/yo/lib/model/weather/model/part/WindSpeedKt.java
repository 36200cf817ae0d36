/*
 * Holds 0.0, the speed that stands for calm wind.
 */
package yo.lib.model.weather.model.part;

public final class WindSpeedKt {
	private static final float SPEED_CALM = 0.0F;
}
