/*
 * Interface returning three FontSpec styles by role, plus a dispose for its holder to call.
 */
package rs.lib.mp.text.font;

import rs.lib.mp.font.FontSpec;

/**
 * Source of the font styles that a stage's texts use; the stage's FontManager holds it.
 */
public interface FontProvider {
    FontSpec getMediumStyle();

    FontSpec getSmallStyle();

    FontSpec getTemperatureStyle();

    void dispose();
}
