/*
 * Holds a wind speed that wobbles around the stage model's current wind. When the stage model
 * changes in full or in its weather, update() reads the 2D wind speed and the gust speed, treating
 * NaN as 0. It then reconfigures a DynamicWindSpeedGenerator that ticks at 5 fps. Each generator
 * change is re-dispatched through onChange, and getSpeed() returns the generator's current value.
 * Only one stage model can be attached at a time, and dispose() detaches both listeners.
 */
package yo.lib.gl.stage.util;

import app.core.DebugLog;
import app.events.Signal;
import app.events.ValueEvent;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class DynamicWindModel {

    private DynamicWindSpeedGenerator myGenerator;

    private YoStageModel myStageModel;

    private Listener<Event> onStageModelChange = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            ValueEvent event = (ValueEvent)e;
            // Ignores events that arrive after the stage model has been detached.
            if(myStageModel == null){ return; }
            YoStageModelDelta delta = (YoStageModelDelta) event.value;
            if(delta.all || delta.weather){
                update();
            }
        }
    };

    public Signal onChange = new Signal();

    private Listener<Event> onWindGeneratorChange = new Listener<Event>() {
        @Override
        public void onEvent(Event data) {
            onChange.dispatch(null);
        }
    };

    public DynamicWindModel() {
        myGenerator = new DynamicWindSpeedGenerator();
        myGenerator.setFps(5);
        myGenerator.onChange.add(onWindGeneratorChange);
    }

    private void update() {
        if(myStageModel == null){ return; }

        float windSpeed = myStageModel.getWindSpeed2d();
        if(Float.isNaN(windSpeed)){
            windSpeed = 0;
        }
        float gustSpeed = myStageModel.momentModel.weather.wind.gustsSpeed.getValue();
        if(Float.isNaN(gustSpeed)){
            gustSpeed = 0;
        }

        float lo = Math.abs(0.2f * windSpeed);
        float hi = lo;
        if(Math.abs(gustSpeed) > Math.abs(windSpeed)){
            // The spread is the gust excess over the wind, or 20% of the wind when gusts are not
            // stronger. With wind 10 and gusts 14, hi is 4, so targets fall in 6..14; with gusts
            // 8, hi stays 2.
            hi = Math.abs(gustSpeed) - Math.abs(windSpeed);
        }
        float v = Math.abs(windSpeed / 1);
        // Velocity is always 0 and acceleration equals |windSpeed|, so each leg's offset grows as
        // |windSpeed|*t²/2. At wind 10 that is 5 units after one second.
        float velocity = 0 * v;
        float acceleration = v;

        DynamicWindSpeedGenerator.InterpolationFunctor functor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(velocity, acceleration);

        // setRadius and setBaseValue each restart the generator's current leg when their value
        // changes; setting the functor does not.
        myGenerator.setRadius(hi);
        myGenerator.setInterpolationFunctor(functor);
        myGenerator.setBaseValue(windSpeed);
    }

    public void dispose() {
        if(myGenerator == null){
            // A repeated dispose is logged and ignored.
            DebugLog.logSevere("DynamicWindModel.dispose(), myGenerator instanceof null, skipped");
            return;
        }

        myGenerator.onChange.removeListener(onWindGeneratorChange);
        myGenerator.dispose();
        myGenerator = null;

        // Detaches from the stage model so its later changes no longer reach update().
        if(myStageModel == null){ return; }
        myStageModel.onChange.removeListener(onStageModelChange);
        myStageModel = null;
    }

    public boolean getPlay() {
        return myGenerator.isPlay();
    }

    public float getSpeed() {
        return myGenerator.getValue();
    }

    public void setPlay(boolean play) {
        myGenerator.setPlay(play);
    }

    public void setStageModel(YoStageModel stageModel) {
        if(myStageModel != null && stageModel != null){
            // Swapping directly from one model to another is refused; callers must pass null
            // first.
            DebugLog.logSevere("DynamicWindModel, stageModel is already set");
            return;
        }

        if(myStageModel == stageModel) return;

        if(myStageModel != null){
            myStageModel.onChange.removeListener(onStageModelChange);
        }

        myStageModel = stageModel;

        if(myStageModel != null){
            myStageModel.onChange.add(onStageModelChange);
        }

        if(myStageModel == null) return;
        // Runs right away, so the generator reflects the new model without waiting for a change
        // event.
        update();
    }


}
