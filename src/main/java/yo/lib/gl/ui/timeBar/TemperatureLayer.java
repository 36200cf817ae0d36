/*
 * Draws temperature labels along the time bar for the shown day and, when visible, the start of
 * tomorrow. doLayout hides every label, resets the label counter and picks the range to fill: from
 * one hour after now when live, else from local midnight. It then calls layoutDay once more for
 * tomorrow. layoutDay places the forecast minimum and maximum, fills the free space between them
 * with evenly spaced interpolated forecast values, and hands the sorted items to layoutItems.
 * layoutItems reuses text fields by name through the shared counter. Location, unit and locale
 * listeners are attached only while on stage and force a full relayout.
 */
package yo.lib.gl.ui.timeBar;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.text.layout.StyledTextField;
import app.events.ValueEvent;
import app.units.UnitManager;

import rs.lib.gl.control.UiControl;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.time.TimedValue;

import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.yodata.YoNumber;

/**
 * Every child is treated as a StyledTextField, since hideAllTextFields and setColor cast each
 * child without checking.
 */
public class TemperatureLayer extends UiControl {
    public FontSpec fontStyle;
    private int myColor = 0xffffff;
    private YoNumber myTempYoNumber;
    private TimeBar myHost;
    /**
     * Relayout happens only when the delta flags everything, weather or info as changed; any other
     * location change is ignored.
     */
    private Listener onLocationChange = event -> {
        LocationDelta d = (LocationDelta) ((ValueEvent)event).value;
        if (d.all || d.weather != null || d.info) {
            invalidateAll();
        }
    };
    /**
     * Unit and locale changes are queued on this control's thread controller rather than
     * invalidating inside the dispatcher's call.
     */
    private Listener onUnitSystemChange =  event -> getThreadController().queueEvent(() -> {
        invalidateAll();
        return null;
    });
    private Listener onLocaleChange =  event -> getThreadController().queueEvent(() -> {
        invalidateAll();
        return null;
    });

    public TemperatureLayer(TimeBar host) {
        super();
        myHost = host;
        name = "temperatureLayer";
        myTempYoNumber = new YoNumber();
    }

    /**
     * Takes GMT bounds and returns null when the range is empty or the day model finds nothing;
     * otherwise the range is shifted to local time by the zone offset in hours.
     */
    private TemperaturePointRange findForecastTemperatureRange(long from, long to) {
        MomentModel momentModel = myHost.getMomentModel();
        Moment moment = myHost.getMoment();
        float x = moment.getTimeZone();
        TemperaturePointRange range = null;
        if (from < to) {
            momentModel.day.apply();
            range = momentModel.day.findForecastTemperatureRangeGmtForGmtRange(from, to);
            if (range != null) {
                range.toLocalTime(x);
            }
        }
        return range;
    }

    private void hideAllTextFields() {
        int n = this.getChildren().size();

        for (int i = 0; i < n; i++) {
            StyledTextField tf = (StyledTextField) getChildAt(i);
            tf.setVisible(false);
        }
    }

    /**
     * from and to are local times; they are shifted to GMT for forecast lookups and mapped to x
     * positions through the host.
     */
    private void layoutDay(long from, long to) {
        float h;
        float w;
        float scale = getStage().getComponentHost().getScale();
        boolean isRtl = rs.lib.mp.locale.LocaleManager.isRtl && myHost.supportsRtl;
        Moment moment = myHost.getMoment();
        float timeZone = moment.getTimeZone();
        DateUtil.nowAtGmtOffset(timeZone);
        moment.getLocalDayStart();
        // Label slot width is 115 / 2 = 57.5 units times scale (115 at scale 2), or 90 times scale
        // when DPI scaling is off.
        float frameWidth = 115;
        frameWidth /= 2;
        frameWidth *= scale;
        if (!DisplayInfo.dpiScalingEnabled) {
            frameWidth = 90 * scale;
        }
        float sideMargin = myHost.sideMargin;
        // Zone offset is in hours, so +3 gives 10,800,000 ms; subtracting it turns local times
        // into GMT.
        long millisecondsOffset = (long) (3600000 * timeZone);
        TemperaturePointRange tempPointRange = findForecastTemperatureRange(from - millisecondsOffset, to - millisecondsOffset);
        ArrayList items = new ArrayList();
        if (tempPointRange != null) {
            TimedValue min = tempPointRange.min;
            long minMs = min.time;
            long maxMs = tempPointRange.max.time;
            // The minimum is always labelled; the maximum only if its value differs and it sits
            // more than one slot width away, and the pair is swapped so the earlier time comes
            // first.
            TemperatureItem i0 = new TemperatureItem(min.value, myHost.getXForTime(minMs));

            TemperatureItem i1 = null;
            if (tempPointRange.max.value != tempPointRange.min.value) {
                float t1x = myHost.getXForTime(maxMs);
                float w2 = frameWidth;

                if (Math.abs(t1x - i0.x) > w2) {
                    i1 = new TemperatureItem(tempPointRange.max.value, t1x);

                    if (maxMs < minMs) {
                        TemperatureItem temp = i0;
                        i0 = i1;
                        i1 = temp;
                    }
                }
            }

            items.add(i0);
            if (i1 != null) {
                items.add(i1);
            }
        }

        // Gap filling walks the sorted items: gapEx is the right edge of the last label, w the
        // left edge of the next, and the space between them gets floor(h / frameWidth) evenly
        // centred labels.
        long gapStart = from;
        float v = 25;
        float gapEx = 0;
        float gapEnd = myHost.getXForTime(gapStart);
        YoNumber yoNumber = myTempYoNumber;
        ForecastWeather forecast = myHost.getLocation().weather.forecast;

        int n = items.size();
        int k = 0;

        // Runs n + 1 passes; the extra pass uses the x of to as the right end of the last gap. k
        // is the current index into items, which shifts as labels are inserted.
        for (int i = 0; i <= n; i++) {
            // gapEx only moves forward, so a label lying inside an earlier one never pulls the
            // free space back.
            if (gapEnd > gapEx) {
                gapEx = gapEnd;
            }

            if (i == n) {
                w = myHost.getXForTime(to);
            } else {

                TemperatureItem temp = ((TemperatureItem) items.get(k));
                w = temp.x;
                gapEnd = w + frameWidth/2;
                w -= frameWidth/2;
            }

            // No room before this item, so its index is skipped and no labels are inserted.
            if (w < gapEx) {
                k++;
                continue;
            }

            h = w - gapEx;
            // Example: h = 300 and frameWidth = 115 give m = 2, centred at gapEx + 75 and gapEx +
            // 225.
            int m = (int)Math.floor(h / frameWidth);
            for (int j = 0; j < m; j++) {
                float x1 = gapEx + h * ((j + 0.5F)/m);
                long ms = myHost.getTimeForX(x1);
                // A slot past the range end is clamped to to before the shift to GMT.
                if (ms > to) {
                    ms = to;
                }
                ms -= millisecondsOffset;
                int index = forecast.findForecastPointIndexForGmt(ms);
                // No forecast point for this time, so this slot gets no label.
                if (index == -1) {
                    continue;
                }

                WeatherInterval interval = forecast.getForecastIntervals().get(index);
                if (interval != null) {
                    yoNumber.setNumber(interval.getWeather().temperature);

                    if (interval.next != null) {
                        // Linear blend by elapsed fraction: 30 minutes into a 60 minute interval
                        // gives f = 0.5, halfway to the next interval's temperature.
                        float f = (float) (ms - interval.getStart()) / (interval.getEnd() - interval.getStart());
                        yoNumber.interpolate(interval.next.getWeather().temperature, f);
                        v = yoNumber.getValue();
                    } else {
                        v = interval.getWeather().temperature.getValue();
                    }
                }

                // Inserting at k and then advancing keeps items ordered by x; the k++ after the
                // inner loop steps past the item that closed the gap.
                items.add(k++, new TemperatureItem(v, x1));

            }
            k++;

        }

        layoutItems(items);
    }

    /**
     * Each item takes the next "txt_N" name, so a second layoutDay call in the same doLayout gets
     * fresh fields. A NaN temperature hides its field. Text is centred on the item's x by half its
     * width, with the sign flipped for right-to-left locales, before the host's rtl mapping.
     */
    private void layoutItems(ArrayList items) {
        boolean isRtl = rs.lib.mp.locale.LocaleManager.isRtl && myHost.supportsRtl;
        int n = items.size();

        for (int i = 0; i < n; i++) {
            TemperatureItem item = (TemperatureItem) items.get(i);
            String name = "txt_" + myTxtCount;
            myTxtCount++;
            StyledTextField txt = requestTxt(name);
            float temp = item.temperature;
            if (Float.isNaN(temp)) {
                if (txt != null) {
                    txt.setVisible(false);
                }
                continue;
            }

            String s = UnitManager.getInstance().formatValue("temperature", temp, false);
            // The degree sign is appended unless the current unit system leaves it out.
            if (!UnitManager.getInstance().getCurrentSystem().omitsDegreeSign()) {
                s += "°";
            }
            txt.setText(s);
            txt.setVisible(true);
            txt.setColor(myColor);
            float x = item.x;
            float ox = myDirectionSign * txt.getWidth() / 2;
            txt.setX(myHost.rtl(x - ox));

        }
    }

    /**
     * Reuses or creates the "txt_tomorrow" field in the time layer's font, then shows it at alpha
     * 0.9.
     */
    private StyledTextField requestTomorrowTxt() {
        StyledTextField tf = (StyledTextField) this.getChildByName("txt_tomorrow");
        if (tf == null) {
            tf = new StyledTextField(myHost.getTimeLayer().fontStyle);
            tf.name = "txt_tomorrow";
            this.addChild(tf);
        }
        tf.setAlpha(0.9F);
        tf.setVisible(true);
        return tf;
    }
    /**
     * Finds child StyledTextField by name and creates a new one if necessary. The child is automatically added to the display list.
     */
    private StyledTextField requestTxt(String name) {
        StyledTextField tf = (StyledTextField) this.getChildByName(name);
        if (tf == null) {
            tf = new StyledTextField(this.fontStyle);
            tf.name = name;
            this.addChild(tf);
        }
        return tf;
    }

    private int myDirectionSign = 1;

    private int myTxtCount = 0;

    @Override
    protected void doLayout() {
        // The direction sign is refreshed on every layout, so a locale switch takes effect on the
        // next relayout.
        myDirectionSign = LocaleManager.isRtl ? -1 : 1;

        // Hiding all fields first and restarting the counter at zero means fields not reused in
        // this pass stay hidden.
        hideAllTextFields();

        myTxtCount = 0;
        float scale = this.getStage().getComponentHost().getScale();
        Moment moment = myHost.getMoment();
        boolean isNow = moment.isLive();
        long dateMs = moment.getLocalDayStart();
        long from;

        // Live mode starts labels one hour after the current time at the location's offset.
        if (isNow) {
            float timeZone = moment.getTimeZone();
            long gmtMs = DateUtil.nowAtGmtOffset(timeZone);
            long nextHour = gmtMs + 3600000;
            from = nextHour;
        } else {
            from = dateMs;
        }

        // The day ends at local midnight; passing to - 1000 stops one second before it.
        long to = dateMs + 86400000L;
        layoutDay(from, to - 1000);
        boolean isToday = isNow;
        // Tomorrow spans from the midnight separator, less the side margin plus padding, to the
        // bar's right edge less the margin, converted back to times; an empty span is skipped.
        if (myHost.isTomorrowVisible() && isToday) {
            float w = getWidth();

            float separatorX = myHost.getXForTime(to);
            float sidePadding = 4 * scale;
            float left;
            float right;
            long from2Ms;
            long to2Ms;
            left = separatorX - myHost.sideMargin + sidePadding;
            from2Ms = myHost.getTimeForX(left);
            right = w - myHost.sideMargin;
            to2Ms = myHost.getTimeForX(right);

            if (from2Ms < to2Ms) {
                layoutDay(from2Ms, to2Ms);
            }
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        long t = System.currentTimeMillis();
        myHost.getLocation().onChange.add(onLocationChange);
        UnitManager.getInstance().dispatcher.add(onUnitSystemChange);
        LocaleManager.onChanged.add(onLocaleChange);
        if (DebugLog.profilingEnabled) {
            DebugLog.logInfo("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - t));
        }
    }

    @Override
    protected void doStageRemoved() {
        myHost.getLocation().onChange.remove(onLocationChange);
        UnitManager.getInstance().dispatcher.remove(onUnitSystemChange);
        LocaleManager.onChanged.remove(onLocaleChange);
        super.doStageRemoved();
    }

    @Override
    public void setColor(int c) {
        if (myColor == c) return;
        myColor = c;
        int n = this.getChildren().size();

        for (int i = 0; i < n; i++) {
            ((StyledTextField)this.getChildAt(i)).setColor(c);
        }

    }
}
