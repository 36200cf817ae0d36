/*
 * Abstract holder of skin resources for a host: six FontSpec slots named after tasks, six named
 * fonts, and an execute step that subclasses supply. Each font is stored once and handed out under
 * several alias getters, so setting one font changes every alias that maps to it. Any slot that
 * has not been set returns null.
 */
package rs.lib.mp.s.host;

import rs.lib.mp.font.FontSpec;

public abstract class Behavior {
    /**
     * Six task slots, each a FontSpec with its own getter and setter.
     */
    private FontSpec enterTask;
    private FontSpec exitTask;
    private FontSpec updateTask;
    private FontSpec startTask;
    private FontSpec stopTask;
    private FontSpec finishTask;

    public final void setStartTask(FontSpec task) {
        this.startTask = task;
    }

    public final void setExitTask(FontSpec task) {
        this.exitTask = task;
    }

    public final void setEnterTask(FontSpec task) {
        this.enterTask = task;
    }

    public final FontSpec getEnterTask() {
        return enterTask;
    }

    public final FontSpec getStopTask() {
        return stopTask;
    }

    public final void setUpdateTask(FontSpec task) {
        this.updateTask = task;
    }

    public final FontSpec getUpdateTask() {
        return updateTask;
    }

    public final FontSpec getStartTask() {
        return startTask;
    }

    /**
     * Step defined by subclasses; nothing in this class calls it.
     */
    public abstract void execute();

    public final FontSpec getExitTask() {
        return exitTask;
    }

    public final void setStopTask(FontSpec task) {
        this.stopTask = task;
    }

    public final void setFinishTask(FontSpec task) {
        this.finishTask = task;
    }

    public final FontSpec getFinishTask() {
        return finishTask;
    }

    /**
     * getNormalFont gives sansFont; getAmpmFont, getDateFont and getSecondaryStyle give smallFont;
     * getMediumFont gives titleFont; the rest of these one-line getters give bodyFont.
     */
    public final FontSpec getNormalFont() { return sansFont; }
    public final FontSpec getAmpmFont() { return smallFont; }
    public final FontSpec getMediumFont() { return titleFont; }
    public final FontSpec getDateFont() { return smallFont; }
    public final FontSpec getPrimaryStyle() { return bodyFont; }
    public final FontSpec getSecondaryStyle() { return smallFont; }
    public final FontSpec getDefaultFont() { return bodyFont; }
    public final FontSpec getTextFormat() { return bodyFont; }
    public final FontSpec getDefault() { return bodyFont; }
    public final FontSpec getTextFont() { return bodyFont; }
    public final FontSpec getFont() { return bodyFont; }

    // The skin's six fonts; getters below hand them out under the names the controls ask for.
    private FontSpec titleFont;
    private FontSpec bodyFont;
    private FontSpec lightFont;
    private FontSpec sansFont;
    private FontSpec smallFont;
    private FontSpec largeFont;

    public final void setTitleFont(FontSpec font) {
        this.titleFont = font;
    }

    public final void setBodyFont(FontSpec font) {
        this.bodyFont = font;
    }

    public final void setLightFont(FontSpec font) {
        this.lightFont = font;
    }

    public final void setSansFont(FontSpec font) {
        this.sansFont = font;
    }

    public final void setSmallFont(FontSpec font) {
        this.smallFont = font;
    }

    public final void setLargeFont(FontSpec font) {
        this.largeFont = font;
    }

    /**
     * The default font of controls and labels.
     */
    public final FontSpec getFontStyle() {
        return bodyFont;
    }

    public final FontSpec getDefaultFontStyle() {
        return bodyFont;
    }

    /**
     * Same font as getAmpmFont, getDateFont and getSecondaryStyle.
     */
    public final FontSpec getSmallFontStyle() {
        return smallFont;
    }

    public final FontSpec getMediumFontStyle() {
        return titleFont;
    }

    /**
     * largeFont is also returned by getFontSpec.
     */
    public final FontSpec getTemperatureFontStyle() {
        return largeFont;
    }

    public final FontSpec getFontSpec() {
        return largeFont;
    }

    /**
     * The only getter for lightFont.
     */
    public final FontSpec getWindFontStyle() {
        return lightFont;
    }

    /**
     * sansFont is also returned by getNormalFont.
     */
    public final FontSpec getTimeFontStyle() {
        return sansFont;
    }
}
