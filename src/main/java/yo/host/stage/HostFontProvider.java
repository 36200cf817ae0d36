/*
 * Builds three fixed font specs once, in the constructor, and hands them out unchanged. Each size
 * is a base size times the density scale of the chosen dpi id. The base sizes depend on whether
 * DPI scaling is on and on the device kind.
 */
package yo.host.stage;

import app.core.DisplayInfo;
import app.text.layout.FontManager;

import rs.lib.core.DisplayDensity;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.text.font.FontProvider;

/**
 * Font styles of the host's screens, sized for the UI density that the font manager was set to.
 * The sizes follow the skin's: smaller with DPI scaling, larger on tablets and desktop.
 */
public class HostFontProvider implements FontProvider {
    private static final String FAMILY = "sans-serif";

    private final FontSpec mediumStyle;
    private final FontSpec smallStyle;
    private final FontSpec temperatureStyle;

    public HostFontProvider(FontManager fontManager) {
        // -1 from the font manager means no dpi id was set, so the display's UI dpi id is used.
        int dpiId = fontManager.getDpiId() != -1 ? fontManager.getDpiId() : DisplayInfo.uiDpiId;
        float scale = DisplayDensity.instance.getDpiScale(dpiId);
        boolean large = DisplayInfo.isTablet || DisplayInfo.isDesktop;
        // Example: scaling off, a phone, scale 1.5 gives medium 18 × 1.5 = 27; a tablet gives 21 ×
        // 1.5 = 31.5, which rounds to 32.
        int medium = DisplayInfo.dpiScalingEnabled ? 15 : (large ? 21 : 18);
        // Small and temperature sizes do not depend on tablet or desktop.
        int small = DisplayInfo.dpiScalingEnabled ? 12 : 18;
        int temperature = DisplayInfo.dpiScalingEnabled ? 43 : 50;
        mediumStyle = new FontSpec(FAMILY, Math.round(medium * scale));
        smallStyle = new FontSpec(FAMILY, Math.round(small * scale));
        // Temperature uses the light family, and the other two use FAMILY.
        temperatureStyle = new FontSpec("sans-serif-light", Math.round(temperature * scale));
    }

    @Override
    public FontSpec getMediumStyle() {
        return mediumStyle;
    }

    @Override
    public FontSpec getSmallStyle() {
        return smallStyle;
    }

    @Override
    public FontSpec getTemperatureStyle() {
        return temperatureStyle;
    }

    /**
     * The styles are plain values, so nothing is held that needs releasing.
     */
    @Override
    public void dispose() {
    }
}
