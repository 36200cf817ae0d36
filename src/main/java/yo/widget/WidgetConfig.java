package yo.widget;

/**
 * Section flags for the configurator. Each defaults to false, which hides that section.
 */
public class WidgetConfig {
    @Deprecated
    public boolean showLocation;
    public boolean showFonts;
    public boolean showControls;
    /**
     * 1 fits the temperature text to the widget width, 0 keeps the layout's text size.
     */
    public int temperatureSizeMode = 1;
    public boolean hasConfigurableWidgets;
}
