/*
 * Computes mist color and alpha over the sky's height as a two-stop gradient, filled from the air
 * model's distance mist at 2000 and 7000. The gradient is rebuilt lazily on the first read after
 * an invalidation. A stage change that affects the air, or everything, invalidates it and notifies
 * the sky model. Callers turn a y coordinate into a 0–255 ratio and read the color there. Calling
 * dispose detaches the stage listener.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.color.AlphaColor;
import app.core.color.gradient.GradientStop;
import app.core.color.gradient.GradientUtils;
import app.events.ValueEvent;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.model.AirModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public final class SkyMistCover {
    private ArrayList<GradientStop> myGradient;
    private boolean myGradientValid = false;

    /**
     * Scratch color reused on every gradient rebuild, which avoids allocating one each time.
     */
    private AlphaColor myTempAlphaColor = new AlphaColor();

    private SkyModel mySkyModel;

    private Listener onStageChange = (Listener<Event>)event -> {
        YoStageModelDelta deltas = (YoStageModelDelta)((ValueEvent)event).value;
        if (deltas.all || (deltas.air)) {
            invalidate();
        }
    };

    public SkyMistCover(SkyModel skyModel) {
        mySkyModel = skyModel;
        skyModel.stageModel.onChange.add(onStageChange);

        // Placeholder stops that are overwritten in place on the first call to getAlphaGradient.
        ArrayList<GradientStop> basicGradient = new ArrayList<GradientStop>();
        basicGradient.add(new GradientStop(0xffffff, 0, 0));
        basicGradient.add(new GradientStop(0xffffff, 255, 0));
        myGradient = basicGradient;
    }
    private boolean toShowMist() {
        return true;
    }

    /**
     * Returns null when there is no gradient. If the lookup finds no point it logs the problem and
     * falls back to fully transparent white.
     */
    private AlphaColor getAlphaColorForRatio(float ratio, AlphaColor result) {
        ArrayList<GradientStop> gradient = getAlphaGradient();
        if (gradient == null) return null;
        AlphaColor color = GradientUtils.colorAtRatio(gradient, ratio, result);
        if (color == null) {
            DebugLog.logSevere("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=" + ratio + ", gradient array...\n" + gradient);
            color = new AlphaColor(0xffffff, 0);
        }
        return color;
    }

    public void dispose() {
        mySkyModel.stageModel.onChange.remove(onStageChange);
    }

    public AlphaColor getAlphaColorForY(float y) {
        return getAlphaColorForY(y, null);
    }

    /**
     * Clamps y to the range 0 to height and scales it to the gradient's 0–255 positions. For
     * example, a height of 500 and y of 250 give a ratio of 127.5, and y of -10 gives 0.
     */
    public AlphaColor getAlphaColorForY(float y, AlphaColor result) {
        float height = mySkyModel.getHeight();
        if (y < 0) {
            y = 0;
        }
        else {
            if (y > height) {
                y = height;
            }
        }
        float ratio = y / (height) * 255;
        return getAlphaColorForRatio(ratio, result);
    }

    public ArrayList<GradientStop> getAlphaGradient() {
        if (toShowMist() == false) return null;
        if (!myGradientValid) {
            // The flag is set first, and both existing stops are then refilled in place. The list
            // returned is therefore always the same instance.
            myGradientValid = true;
            ArrayList<GradientStop> gradient = myGradient;
            AirModel air = mySkyModel.stageModel.air;
            AlphaColor result = myTempAlphaColor;
            air.distanceMistAlphaColor(2000, myTempAlphaColor);
            GradientStop g = gradient.get(0);
            g.color = result.color;
            g.position = 0;
            g.alpha = result.alpha;

            // The same scratch color is refilled for the far stop, after its first values have
            // been copied into stop 0.
            air.distanceMistAlphaColor(7000, result);
            g = gradient.get(1);
            g.color = result.color;
            g.position = 255;
            g.alpha = result.alpha;
        }
        return myGradient;
    }

    /**
     * Clears the cache and tells the sky model that the mist has changed, so dependent rendering
     * can refresh.
     */
    public void invalidate() {
        myGradientValid = false;
        mySkyModel.invalidateMist();
    }
}
