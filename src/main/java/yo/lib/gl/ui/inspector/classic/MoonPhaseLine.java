/*
 * Shows the moon phase as a localized "Moon Phase NN%" label followed by an arrow whose direction
 * tells whether the moon is growing or shrinking. The label and arrow are built once in doAttach
 * and placed in a horizontal layout container. update then rewrites the text, the arrow direction
 * and the colors from the host's moment model, while onSchemeChange reapplies only the colors.
 */
package yo.lib.gl.ui.inspector.classic;

import app.render.TextureSprite;
import app.text.layout.StyledTextField;

import app.landscape2.Engine;

import rs.lib.gl.control.LayoutContainer;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;

import yo.lib.gl.ui.ArrowControl;

public class MoonPhaseLine extends TabletInspectorLine {
    /**
     * These angles are in degrees, and update converts the chosen one to radians before handing it
     * to the arrow; for example, -155 becomes about -2.705.
     */
    public static float ANGLE_GROWING = -155;
    public static float ANGLE_SHRINKING = -25;
    private ArrowControl myArrow;
    private LayoutContainer myContainer;
    private StyledTextField myTxt;

    public MoonPhaseLine() {
    }

    private void updateColor() {
        myContainer.setColor(this.myHost.getTextColor());
        myContainer.setAlpha(this.myHost.getTextAlpha());
    }

    /**
     * The view is built only on the first attach, so a row that is reattached reuses the same
     * label and arrow.
     */
    public void doAttach() {
        if (this.myContainer == null) {
            LinearCellLayout layout = new LinearCellLayout();
            layout.setAlignment(2);
            this.myContainer = new LayoutContainer(layout);
            this.myContainer.name = "moonPhase";
            this.myTxt = new StyledTextField(this.myHost.fontStyle);
            this.myTxt.alignment = 0;
            this.myContainer.addChild(this.myTxt);
            TextureSprite image = Engine.getInstance().uiAtlas.createSprite("arrow1");
            image.setFiltering(1);
            this.myArrow = new ArrowControl(image);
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

    public void update() {
        // moonPhase is scaled to a percentage and rounded, so 0.456 becomes 46 and the label reads
        // "Moon Phase 46%".
        String moonIllumination = LocaleManager.getString("Moon Phase") + " " + Math.round(myHost.getMomentModel().astro.sunMoonState.moonPhase * 100.0d) + "%";
        this.myTxt.setText(moonIllumination);
        double angle = myHost.getMomentModel().day.isMoonGrowing() ? ANGLE_GROWING : ANGLE_SHRINKING;
        this.myArrow.setDirection((float) ((angle * Math.PI) / 180.0d));
        // The text changes on each update, so the container is invalidated after the text and
        // arrow are set.
        this.myContainer.invalidate();
        updateColor();
    }
}
