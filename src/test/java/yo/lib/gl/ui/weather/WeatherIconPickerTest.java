/*
 * Builds MomentWeather values from a cloud value, a precipitation mode and an intensity, then
 * checks the icon index that WeatherIconPicker.pickForDayTime returns, with true as the second
 * argument for night. Clear and partly cloudy skies get another index at night, while overcast
 * skies and precipitation keep the same one. A thunderstorm value changes the result for otherwise
 * equal rain. Weather not marked have, or with clouds "fog", gives WeatherIcon.UNSUPPORTED.
 */
package yo.lib.gl.ui.weather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.lib.model.weather.model.MomentWeather;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeatherIconPickerTest {
    private final WeatherIconPicker picker = new WeatherIconPicker();

    private static MomentWeather weather(String clouds, String precipitation, String intensity) {
        MomentWeather w = new MomentWeather();
        // have must be true for an icon; a fresh MomentWeather without it gets UNSUPPORTED in
        // noWeatherOrUnknownCloudsHaveNoIcon.
        w.have = true;
        w.sky.clouds.setValue(clouds);
        w.sky.precipitation.mode = precipitation;
        w.sky.precipitation.intensity = intensity;
        return w;
    }

    @Test
    public void aClearSkyHasASunByDayAndAMoonByNight() {
        MomentWeather clear = weather("clear", "no", null);
        assertEquals(0, picker.pickForDayTime(clear, false));
        assertEquals(32, picker.pickForDayTime(clear, true));
        MomentWeather partly = weather("partlyCloudy", "no", null);
        assertEquals(2, picker.pickForDayTime(partly, false));
        assertEquals(34, picker.pickForDayTime(partly, true));
    }

    @Test
    public void aCoveredSkyLooksTheSameDayAndNight() {
        MomentWeather overcast = weather("overcast", "no", null);
        assertEquals(4, picker.pickForDayTime(overcast, false));
        assertEquals(4, picker.pickForDayTime(overcast, true));
        MomentWeather lightRain = weather("mostlyCloudy", "rain", "light");
        assertEquals(10, picker.pickForDayTime(lightRain, false));
        assertEquals(10, picker.pickForDayTime(lightRain, true));
    }

    @Test
    public void aThunderstormComesBeforeThePrecipitation() {
        MomentWeather storm = weather("overcast", "rain", "heavy");
        storm.sky.thunderstorm.setValue("yes");
        assertEquals(41, picker.pickForDayTime(storm, true));
        // The same heavy rain without the thunderstorm value gives 12, so the change to 41 comes
        // from the thunderstorm alone.
        assertEquals(12, picker.pickForDayTime(weather("overcast", "rain", "heavy"), true));
    }

    @Test
    public void noWeatherOrUnknownCloudsHaveNoIcon() {
        MomentWeather none = new MomentWeather();
        assertEquals(WeatherIcon.UNSUPPORTED, picker.pickForDayTime(none, false));
        // Even when marked have, weather whose clouds are "fog" gets UNSUPPORTED.
        assertEquals(WeatherIcon.UNSUPPORTED, picker.pickForDayTime(weather("fog", "no", null), false));
    }
}
