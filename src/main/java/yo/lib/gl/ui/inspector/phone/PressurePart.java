/*
 * Shows the pressure reading with an arrow for its trend. update formats the value from the host's
 * moment weather, takes the arrow angle from findArrowAngle and its color and alpha from how fast
 * pressure changes, and updateColor applies the host's text color and alpha. doAttach builds the
 * text and arrow once, and update relies on it having run, which PhoneInspectorPart.attach
 * ensures.
 */
package yo.lib.gl.ui.inspector.phone;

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
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;

public class PressurePart extends PhoneInspectorPart {
    private StyledTextField myTxt;
    private LayoutContainer  myContainer;
    private ArrowControl myArrow;
    private int myArrowColor = 0xffffff;
    private float myArrowAlpha = 1;
    
    //70 degrees is the most descrete change in pressure
    public static float ANGLE_RISING_RAPIDLY = 70;
    public static float ANGLE_RISING = 25;
    /**
     * Trend magnitudes above which the arrow tilts by the rapid or normal angle; at or below
     * RISING it stays at the base angle.
     */
    public static float RISING_RAPIDLY = 0.666666666667f;
    public static float RISING = 0.233333333333f;
    
    /**
     * Maps a trend to an angle in degrees around a base of -90, subtracting the tilt for positive
     * trends and adding it for negative ones. Examples: 0.5 exceeds RISING, gives 25, negated to
     * -25, result -115; -1 gives 70, result -20; 0.1 gives 0, result -90. NaN is logged and
     * returned as NaN.
     */
    public static float findArrowAngle(float trend) {
        if (Float.isNaN(trend)) {
            DebugLog.logSevere("PressureArrow, trend is Float.NaN, trend=" + trend);
            return Float.NaN;
        }
        float t = Math.abs(trend);
        float alpha = 0;
        if (t > RISING_RAPIDLY) {
            alpha = ANGLE_RISING_RAPIDLY;
        }
        else if (t > RISING) {
            alpha = ANGLE_RISING;
        }
        
        if (trend > 0) {
            alpha = -alpha;
        }
        
        return alpha - 90;
    }
    
    @Override
    public void doAttach() {
        // The view is built only once and reused if the part is attached again.
        if (myContainer != null) return;
        float scale = ThreadStage.Companion.current().getUiManager().getDpiScale();
        
        LinearCellLayout cellLayout = new LinearCellLayout();
        cellLayout.setAlignment(2);
        myContainer = new LayoutContainer(cellLayout);
        myContainer.name = "pressure";
        TextureSprite arrowSprite = Engine.current().uiAtlas.createSprite("arrow1");
        arrowSprite.setFiltering(1);

        myTxt = myHost.createSimpleTextField("[pressure]");
        myContainer.addChild(myTxt);
        myArrow = new ArrowControl(arrowSprite);
        myArrow.setPivotX(-2.5f * scale);
        myArrow.setPivotY(-2.5f * scale);
        myContainer.addChild(myArrow);        
    }

    @Override
    public DisplayObject getView() {
        return myContainer;
    }

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());
        myArrow.getImage().setColor(myArrowColor);
        // The arrow's own alpha is multiplied by the host text alpha, so a rapid trend at text
        // alpha 0.8 ends at 0.7 × 0.8 = 0.56.
        myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());
        
    }
    
    @Override
    public void onSchemeChange() {
        updateColor();
    }
    
    @Override
    public void update() {
        MomentWeather mw = myHost.getMomentModel().weather;
        Pressure pressureModel = mw.pressure;
        String text = LocaleManager.getString("Pressure") + " ";
        // Defaults follow the host text color and alpha; they only matter while the arrow is
        // hidden.
        myArrowColor = myHost.getTextColor();
        myArrowAlpha = myHost.getTextAlpha();
        boolean showArrow = false;
        // Missing weather or a pressure error shows "?" and leaves the arrow hidden.
        if(pressureModel.error != null || !mw.have) {
            text += "?";
        }        
        else {
            text += WeatherUtil.formatPressureValue(mw);
            // With a value present the arrow starts fully opaque; an absolute trend above
            // RISING_RAPIDLY switches it to a fixed highlight color at 0.7 alpha.
            myArrowAlpha = 1;
            float trend = pressureModel.trend;
            if (!Float.isNaN(trend)) {
                if (Math.abs(trend) > RISING_RAPIDLY) {
                    myArrowColor = 0xFC5052;
                    myArrowAlpha = 0.7f;
                }
                // The degree angle is converted to radians before being passed to the arrow.
                myArrow.setDirection((float)(findArrowAngle(trend) * Math.PI / 180));
                showArrow = true;
            }
        }
        myTxt.setText(text);
        myArrow.setVisible(showArrow);
        updateColor();
        // Invalidating lets the linear layout re-measure after the text or arrow visibility
        // changed.
        myContainer.invalidate();
    }

    @Override
    public void doDetach() {
    }

}
