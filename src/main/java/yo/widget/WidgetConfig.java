package yo.widget;

/**
 * Section flags for the configurator. Each defaults to false, which hides that section.
 */
public class WidgetConfig {
    @Deprecated
    public boolean showLocation;
    public boolean showFonts;
    public boolean showControls;
}
