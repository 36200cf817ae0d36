/*
 * Shows when the weather was last updated, formatted from the host's weather model into one
 * small-font text field. The field is created on the first attach with a fixed scaled width and is
 * reused after that. update rewrites the text and colors, and the one-second timer held here is
 * stopped both in update and in doDetach.
 */
package yo.lib.gl.ui.inspector.classic;

import app.render.ThreadStage;
import app.text.layout.StyledTextField;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.time.Timer;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

public class UpdateTimeLine extends TabletInspectorLine {
    private StyledTextField myTxt;
    private Timer myUpdateTimer = new Timer(1000L);

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    public void doAttach() {
        if (this.myTxt == null) {
            float point = ThreadStage.Companion.getInstance().getUiManager().getDpiScale();
            this.myTxt = new StyledTextField(this.myHost.smallFontStyle);
            // Uses a width of 275 scaled points and alignment 0, the same alignment as the other
            // text rows.
            this.myTxt.setWidth(275.0f * point);
            this.myTxt.alignment = 0;
        }
    }

    public void doDetach() {
        this.myUpdateTimer.stop();
    }

    public DisplayObject getView() {
        return this.myTxt;
    }

    public void onSchemeChange() {
        updateColor();
    }

    public void update() {
        this.myUpdateTimer.stop();
        MomentModel momentModel = this.myHost.getMomentModel();
        this.myTxt.setText(WeatherUtil.formatUpdateTime(momentModel.weather, false));
        updateColor();
    }
}
