/*
 * Shows the localized pressure value in one row, either with a trend arrow or as a formatted
 * error. update decides what is visible from the weather model: missing data or an error the
 * weather UI skips hides the whole row, any other error shows text without the arrow, and a valid
 * reading points the arrow by findArrowAngle. When the trend passes the rapid threshold, the arrow
 * is also recolored. The arrow's color and alpha are kept in fields, so updateColor, which also
 * runs on scheme change, can combine them with the host's text alpha.
 */
package yo.lib.gl.ui.inspector.classic;

import app.core.DebugLog;
import app.render.TextureSprite;
import app.render.ThreadStage;
import app.text.layout.StyledTextField;

import app.landscape2.Engine;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;

public class PressureLine extends TabletInspectorLine {
    private static float ANGLE_RISING = 25.0f;
    private static float ANGLE_RISING_RAPIDLY = 70.0f;
    /**
     * These are thresholds on the absolute trend: above RISING the arrow uses ANGLE_RISING, and
     * above RISING_RAPIDLY it uses ANGLE_RISING_RAPIDLY.
     */
    private static float RISING = 0.23333333f;
    private static float RISING_RAPIDLY = 0.6666667f;
    private ArrowControl myArrow;
    /**
     * This is the arrow tint and alpha chosen by the last update; updateColor applies them to the
     * arrow image.
     */
    private int myArrowColor = 16777215;
    private float myArrowAlpha = 1.0f;
    private LayoutContainer myContainer;
    private StyledTextField myTxt;

    public void doAttach() {
        if (this.myContainer == null) {
            // The spacing and text width below are multiplied by the DPI scale, so they stay in
            // proportion across screen densities.
            float point = ThreadStage.Companion.getInstance().getUiManager().getDpiScale();
            LinearCellLayout layout = new LinearCellLayout();
            layout.setSpacing(7.5f * point);
            this.myContainer = new LayoutContainer(layout);
            this.myTxt = new StyledTextField(this.myHost.fontStyle);
            this.myTxt.alignment = 0;
            this.myTxt.setWidth(200.0f * point);
            this.myContainer.addChild(this.myTxt);
            TextureSprite image = Engine.getInstance().uiAtlas.createSprite("arrow1");
            image.setFiltering(1);
            this.myArrow = new ArrowControl(image);
            this.myArrow.setDirection(0.5235988f);
            this.myContainer.addChild(this.myArrow);
        }
    }

    public void doDetach() {
    }

    public DisplayObject getView() {
        return this.myContainer;
    }

    public void onSchemeChange() {
        updateColor();
    }

    /**
     * Returns -1, meaning no special color, unless the trend's magnitude exceeds RISING_RAPIDLY,
     * whether pressure is rising or falling.
     */
    private int findArrowColor(float trend) {
        if (Math.abs(trend) > RISING_RAPIDLY) {
            return 16535634;
        }
        return -1;
    }

    /**
     * Picks a tilt from the trend's magnitude, negates it when pressure is rising, and subtracts
     * 90. For example, trend 0.5 gives 25, negated to -25, so the result is -115; trend -1.0 gives
     * 70 and a result of -20; trend 0.1 gives 0 and a result of -90. A NaN trend is logged and
     * returned as NaN.
     */
    public static float findArrowAngle(float trend) {
        if (Float.isNaN(trend)) {
            DebugLog.logSevere("PressureArrow, trend is Float.NaN, trend=" + trend);
            return Float.NaN;
        }
        float angle = 0.0f;
        float absTrend = Math.abs(trend);
        if (absTrend > RISING_RAPIDLY) {
            angle = ANGLE_RISING_RAPIDLY;
        } else if (absTrend > RISING) {
            angle = ANGLE_RISING;
        }
        if (trend > 0.0f) {
            angle = -angle;
        }
        return angle - 90.0f;
    }

    public void update() {
        WeatherUi wui = Engine.getInstance().weatherUi;
        MomentWeather weather = this.myHost.getMomentModel().weather;
        Pressure pressure = weather.pressure;
        String name = LocaleManager.getString("Pressure");
        String text = "";
        String error = null;
        boolean have = weather.have;
        boolean arrowVisible = have;
        // The arrow is reset to the host's colors on every update, so a rapid-trend tint from an
        // earlier call does not persist.
        this.myArrowColor = this.myHost.getTextColor();
        this.myArrowAlpha = this.myHost.getTextAlpha();
        if (have) {
            error = pressure.error;
            if (error != null) {
                // Errors that the weather UI says to skip hide the row entirely instead of showing
                // error text.
                if (wui.skip(error)) {
                    have = false;
                } else {
                    text = wui.formatErrorText(name, error);
                }
                arrowVisible = false;
            }
        }
        // When have is false, nothing below runs, so the hidden row keeps its previous text and
        // arrow state.
        this.myContainer.setVisible(have);
        if (have) {
            if (error == null) {
                text = name + " " + WeatherUtil.formatPressureValue(weather);
                this.myArrowAlpha = 1.0f;
                float trend = pressure.trend;
                if (!Float.isNaN(trend)) {
                    int color = findArrowColor(trend);
                    if (color != -1) {
                        this.myArrowColor = color;
                        // A rapid trend uses the special tint at 0.7 alpha; updateColor then
                        // multiplies by the host alpha, so with a host alpha of 0.8 the arrow gets
                        // 0.56.
                        this.myArrowAlpha = 0.7f;
                    }
                    this.myArrow.setDirection(findArrowAngle(trend));
                } else {
                    // With no known trend, only the value text is shown.
                    arrowVisible = false;
                }
            }
            this.myTxt.setText(text);
            this.myContainer.invalidate();
            this.myArrow.setVisible(arrowVisible);
            updateColor();
        }
    }

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
        this.myArrow.getImage().setColor(this.myArrowColor);
        // The final arrow alpha is the per-update arrow alpha multiplied by the host's text alpha.
        this.myArrow.getImage().setAlpha(this.myArrowAlpha * this.myHost.getTextAlpha());
    }
}
