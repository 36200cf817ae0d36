/*
 * A slider that sets the visibility distance of YoHost's shared moment weather from 50 to 10000,
 * with the top value meaning unlimited. A stored option shows or hides it. It is configured each
 * time it is added to the stage. Each move writes into the moment weather and reapplies it. The
 * option listener is kept only while the slider is on stage.
 */
package app.stage.screen;

import rs.lib.gl.control.Slider;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

import yo.host.YoHost;
import yo.host.options.LocationIdStore;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;

public class VisibilitySlider extends Slider {
    private final StageScreen host;

    public VisibilitySlider(StageScreen stageScreen) {
        host = stageScreen;
    }

    @Override
    public void doStageAdded() {
        super.doStageAdded();
        // The height is 10 DPI-scaled units, so 20 at a scale of 2.
        this.setHeight(10.0f * getStage().getUiManager().getDpiScale());
        setMinValue(50.0f);
        setMaxValue(10000.0f);
        // The starting value is set before weatherListener is attached, so seeding it cannot reach
        // that listener.
        this.setValue(host.getApp().getModel().getMomentModel().weather.visibility.resolveDistance());
        this.changed.add(this.weatherListener);
        this.setTextFormat(new ValueFormatter() {
            @Override
            public String format(float value) {
                // Values are shown as whole numbers, for example 1234.6 as "1235".
                return "" + Math.round(value);
            }
        });
        setPrefix(LocaleManager.getString("Visibility") + " ");
        Options.getRead().onChange.add(optionsVisibilityListener);
        setVisible(LocationIdStore.isVisibilitySliderVisible());
    }

    @Override
    public void doStageRemoved() {
        Options.getRead().onChange.remove(optionsVisibilityListener);

        super.doStageRemoved();
    }

    /**
     * Each time the slider is shown, the shared weather's visibility is cleared and the weather
     * reapplied; hiding changes only the slider. A null weather or visibility leaves the weather
     * untouched.
     */
    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        if (!value) return;

        MomentWeather weather = YoHost.getInstance().momentWeather;
        if (weather == null) return;
        if (weather.visibility == null) return;
        weather.visibility.clear();
        weather.invalidate();
        weather.apply();
    }

    private Listener optionsVisibilityListener = (Listener<Event>) event -> {
        // The option change is applied through the thread controller rather than inside the
        // options callback.
        getThreadController().post(() -> {
            setVisible(LocationIdStore.isVisibilitySliderVisible());
            return null;
        });

    };

    private Listener weatherListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            float value = getValue();
            MomentWeather weather = YoHost.getInstance().momentWeather;
            if (weather == null) return;
            if (weather.visibility == null) return;
            // Clearing first means each move writes either the unlimited flag or a raw distance
            // onto a cleared visibility.
            weather.visibility.clear();
            // The slider maximum means unlimited visibility
            if (value == 10000.0f) {
                weather.visibility.setUnlimited(true);
            } else {
                weather.visibility.raw.setDistance(value);
            }
            weather.visibility.validate();
            weather.invalidate();
            weather.apply();
        }
    };
}
