/*
 * One icon slot of the weather bar; an icon resource of 0 means empty.
 */
package yo.radar.view;

public class WeatherCell {
    public int iconRes;

    public boolean isEmpty() {
        return iconRes == 0;
    }
}
