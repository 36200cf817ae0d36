/*
 * Green bitmap line for the time bar, sized only once it joins the stage: width LINE_WIDTH times
 * the host scale, height 20.
 */
package yo.lib.gl.ui.timeBar;

import app.render.BitmapSprite;

public class LiveMark extends BitmapSprite {
    public static final float LINE_WIDTH = 3;
    public LiveMark(TimeBar host) {
        super();

        setColor(0x2fa900);

    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        float scale = getStage().getComponentHost().getScale();
        setSize(LINE_WIDTH * scale, 20);
    }
}
