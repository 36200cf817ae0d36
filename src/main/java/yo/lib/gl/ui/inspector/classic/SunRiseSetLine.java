/*
 * Shows the sunrise and sunset times side by side, each as an icon plus text inside a
 * TooltipContent. Both groups are built once in doAttach, with spacing and widths scaled by DPI.
 * update reads both times from the host's day model and formats them, or puts a lowercase
 * localized "absent" in place of a missing time. It then invalidates the container and reapplies
 * the colors. updateColor uses both labels, so doAttach must have run before it is called.
 */
package yo.lib.gl.ui.inspector.classic;

import java.util.Locale;

import app.core.SystemContext;
import app.render.ThreadStage;
import app.text.layout.StyledTextField;

import app.landscape2.Engine;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.gl.control.TooltipContent;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

public class SunRiseSetLine extends TabletInspectorLine {
    private LayoutContainer myContainer;
    private TooltipContent mySunriseLabel;
    private TooltipContent mySunsetLabel;

    public SunRiseSetLine() {
    }

    /**
     * Applies the host's text color and alpha to both labels; it runs after each update and on
     * scheme change.
     */
    private void updateColor() {
        int color = this.myHost.getTextColor();
        float alpha = this.myHost.getTextAlpha();
        this.mySunriseLabel.setColor(color);
        this.mySunriseLabel.setAlpha(alpha);
        this.mySunsetLabel.setColor(color);
        this.mySunsetLabel.setAlpha(alpha);
    }

    public void doAttach() {
        if (this.myContainer == null) {
            float point = ThreadStage.Companion.getInstance().getUiManager().getDpiScale();
            LinearCellLayout clayout = new LinearCellLayout();
            // There is a 10-point scaled gap between the sunrise and sunset groups; inside each
            // group, the icon and its text are 4 scaled points apart.
            clayout.setSpacing(10.0f * point);
            this.myContainer = new LayoutContainer(clayout);
            float tooltipPadding = 4.0f * point;
            StyledTextField sunriseText = new StyledTextField(this.myHost.fontStyle);
            sunriseText.alignment = 0;
            // Each time text gets a fixed width of 75 scaled points, and the sunset text below
            // uses the same width.
            sunriseText.setWidth(75.0f * point);
            this.mySunriseLabel = new TooltipContent(Engine.getInstance().uiAtlas.createSprite("sunrise"), sunriseText);
            this.myContainer.addChild(this.mySunriseLabel);
            this.mySunriseLabel.setSpacing(tooltipPadding);
            ((LinearCellLayout) this.mySunriseLabel.getLayout()).setAlignment(2);
            StyledTextField sunsetText = new StyledTextField(this.myHost.fontStyle);
            sunsetText.alignment = 0;
            sunsetText.setWidth(75.0f * point);
            this.mySunsetLabel = new TooltipContent(Engine.getInstance().uiAtlas.createSprite("sunset"), sunsetText);
            this.myContainer.addChild(this.mySunsetLabel);
            this.mySunsetLabel.setSpacing(tooltipPadding);
            ((LinearCellLayout) this.mySunsetLabel.getLayout()).setAlignment(2);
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

    public void update() {
        long sunriseTime = this.myHost.getMomentModel().day.getSunRiseSetTime().getRiseTime();
        // A time of zero is treated as missing and replaced by the localized "Absent" in lower
        // case, using the default locale.
        String sunriseTimeString = sunriseTime != 0 ? SystemContext.getInstance().getClock().formatTime(sunriseTime, false, true) : LocaleManager.getString("Absent").toLowerCase(Locale.getDefault());
        this.mySunriseLabel.setText(sunriseTimeString);
        long sunsetTime = this.myHost.getMomentModel().day.getSunRiseSetTime().getSetTime();
        String sunsetTimeString = sunsetTime != 0 ? SystemContext.getInstance().getClock().formatTime(sunsetTime, false, true) : LocaleManager.getString("Absent").toLowerCase(Locale.getDefault());
        this.mySunsetLabel.setText(sunsetTimeString);
        // Both texts are set before the container is invalidated, so the layout is recomputed once
        // for the pair.
        this.myContainer.invalidate();
        updateColor();
    }
}
