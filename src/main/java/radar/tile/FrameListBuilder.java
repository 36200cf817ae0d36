package radar.tile;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import rs.lib.mp.time.DateUtil;
import rs.lib.mp.text.TimeSpans;
import rs.weather.radar.foreca.model.CapabilitiesData;
import rs.weather.radar.foreca.model.ImageData;
import rs.weather.radar.foreca.model.TimesData;

/**
 * Builds animation frame lists from Foreca capabilities time data.
 * <p>
 * <strong>Radar APIs</strong>: past frames on the hour or half hour before the
 * capabilities {@code current} index, followed by hourly frames of the 15-minute
 * precipitation forecast layer.
 * <p>
 * <strong>Forecast APIs</strong>: frames selected from the layer's own time list.
 */
public final class FrameListBuilder {

    /**
     * Shared instance; the builder keeps no state between calls.
     */
    public static final FrameListBuilder instance = new FrameListBuilder();

    private FrameListBuilder() {
    }

    /**
     * The list stays in time order because past frames are inserted at the front and forecast
     * frames are appended. The whole list is capped at 21 frames. A missing layer, time list or
     * available list throws IllegalStateException.
     */
    private List<TimeMoment> buildRadarFrames(RadarType api, CapabilitiesData data) {
        List<TimeMoment> result = new ArrayList<>();

        ImageData imageData = data.getImageData(api.getLayerId());
        if (imageData == null) throw new IllegalStateException("Required value was null.");


        TimesData timesData = imageData.times;
        if (timesData == null) throw new IllegalStateException("Required value was null.");

        List<String> available = timesData.available;
        if (available == null) throw new IllegalStateException("Required value was null.");

        String currentTimeStr = available.get(timesData.current);
        long currentMillis = DateUtil.parseDateTime(currentTimeStr);
        TimeMoment current = new TimeMoment(currentMillis, api, false);
        current.isNow = true;

        result.add(current);

        // PAST frames on the hour or half hour, at most 6
        TimeMoment frame = null;
        List<TimeMoment> pastFrames = new ArrayList<>();
        int index = timesData.current - 1;

        // The scan runs backwards from the entry before current. Entries off the hour or half hour
        // are skipped without being counted, so finding 6 frames can take many more entries.
        while (index >= 0 && result.size() < 21 && pastFrames.size() < 6) {
            String timeStr = available.get(index);
            long timeMillis = DateUtil.parseDateTime(timeStr);

            int minute = DateUtil.getMinute(timeMillis);
            boolean correctMinute = minute == 0 || minute == 30;
            if (correctMinute && DateUtil.getSecond(timeMillis) == 0) {
                frame = new TimeMoment(timeMillis, api, false);
                result.add(0, frame); // Inserts at index 0 of the result list
                pastFrames.add(frame);
            }

            index--;
        }

        // FUTURE frames on the hour from the 15-minute forecast layer
        RadarType forecaf0RadarType = RadarType.FORECA_PRECIP_FORECAST_15MIN;
        ImageData fIdata = data.getImageData(forecaf0RadarType.getLayerId());
        if (fIdata == null) throw new IllegalStateException("Required value was null.");

        TimesData timesFData = fIdata.times;
        if (timesFData == null) throw new IllegalStateException("Required value was null.");

        List<String> forecaAvailable = timesFData.available;
        if (forecaAvailable == null) throw new IllegalStateException("Required value was null.");


        // pastFrames now serves as a per-pass counter, capped at 12 in each of the two forecast
        // passes.
        pastFrames.clear();
        // If the first pass reads no entry, the second pass starts just after the forecast layer's
        // current entry.
        index = timesFData.current + 1;

        // The first gap is measured from the radar's current frame, so the forecast layer has to
        // continue within 15 minutes of it.
        TimeMoment prevFrame = result.get(result.size() - 1);
        long prevForecastTime = prevFrame.getTime();

        for (int i = timesFData.current + 1; i < forecaAvailable.size() && result.size() < 21 && pastFrames.size() < 12; i++) {
            long timeMillis = DateUtil.parseDateTime(forecaAvailable.get(i));

            // Stop at the first gap longer than 15 minutes
            boolean newer = TimeSpans.fromMillis(timeMillis - prevForecastTime).getMinutes() <= 15;
            if (!newer) break;

            if (DateUtil.getMinute(timeMillis) == 0) {
                frame = new TimeMoment(timeMillis, forecaf0RadarType, false);

                result.add(frame); // Appends to the end
                pastFrames.add(frame);
            }

            // The gap is measured between neighbouring entries, not between added frames.
            prevForecastTime = timeMillis;
            // Last entry the loop went past; the next pass starts here
            index = i;
        }
        // Then on-hour frames at least 2 hours apart, up to 24 hours after the current frame
        pastFrames.clear();
        // The 24-hour limit is checked against the last added frame before each entry is read. A
        // frame added at the end can therefore lie beyond 24 hours.
        for (int i = index; i < forecaAvailable.size() && result.size() < 21 && pastFrames.size() < 12
                && TimeSpans.fromMillis(result.get(result.size() - 1).getTime() - current.getTime()).getHours() <= 24; i++) {
            long timeMillis = DateUtil.parseDateTime(forecaAvailable.get(i));
            boolean onHour = DateUtil.getMinute(timeMillis) == 0;
            if (!onHour) continue;

            TimeMoment last = result.get(result.size() - 1);
            // The entry where the first pass stopped is read again here. If it was added there,
            // its gap to itself is zero and it is skipped.
            boolean timeGap = TimeSpans.fromMillis(timeMillis - last.getTime()).getHours() >= 2;
            if (!timeGap) continue;
            frame = new TimeMoment(timeMillis, forecaf0RadarType, false);
            result.add(frame); // Appends to the end of the list
            pastFrames.add(frame);

        }

        return result;
    }

    /**
     * Builds frames for the 15-minute precipitation forecast layer.
     * <p>
     * From the current frame on, takes on-hour frames while entries are at most an hour
     * apart (up to 13 frames), then on-hour frames three hours apart (up to 17 frames).
     * When the gap exceeds three hours, the previous on-hour time is added before the new one.
     */
    private List<TimeMoment> buildSparseFrames(RadarType api, TimesData timesData) {
        List<TimeMoment> result = new ArrayList<>();
        List<String> available = timesData.available;
        if (available == null) throw new IllegalStateException("Required value was null.");

        // The scan starts at current itself; the timeMillis > current test keeps it from being
        // added a second time.
        int index = timesData.current;
        String currentTimeStr = available.get(index);
        long currentMillis = DateUtil.parseDateTime(currentTimeStr);
        TimeMoment current = new TimeMoment(currentMillis, api, true);
        result.add(current);
        long prevTimeMillis = current.getTime();
        int lastAddedIndex = index;

        // 1. Hourly frames after the current one
        while (index < available.size() && result.size() < 13) {
            long timeMillis = DateUtil.parseDateTime(available.get(index));
            if (timeMillis > current.getTime()
                    && TimeSpans.fromMillis(timeMillis - prevTimeMillis).getHours() <= 1
                    && DateUtil.getMinute(timeMillis) == 0
                    && DateUtil.getSecond(timeMillis) == 0) {
                result.add(new TimeMoment(timeMillis, api, false));
                lastAddedIndex = index;
            }
            index++;
            // prevTimeMillis follows every entry read, not just added ones. A step longer than an
            // hour skips that entry but does not end the loop.
            prevTimeMillis = timeMillis;
        }

        // 2. Three-hourly frames further out
        prevTimeMillis = result.get(result.size() - 1).getTime();
        long lastHourMillis = prevTimeMillis;
        // Phase 2 rescans from the last hourly frame. That entry has a zero difference and only
        // sets lastHourMillis.
        index = lastAddedIndex;

        while (index < available.size() && result.size() < 17) {
            long timeMillis = DateUtil.parseDateTime(available.get(index));
            int minute = DateUtil.getMinute(timeMillis);

            if (minute != 0) {
                index++;
                continue;
            }

            long diff = timeMillis - prevTimeMillis;
            // Example: last frame 10:00, then on-hour entries 11:00, 12:00 and 14:00. At 14:00 the
            // difference is 4 hours, so 12:00 and then 14:00 are added.
            if (TimeSpans.fromMillis(diff).getHours() == 3) {
                result.add(new TimeMoment(timeMillis, api, false));
                prevTimeMillis = timeMillis;
            } else if (TimeSpans.fromMillis(diff).getHours() > 3) {
                if (lastHourMillis > prevTimeMillis) {
                    result.add(new TimeMoment(lastHourMillis, api, false));
                }
                if (result.size() < 17) {
                    result.add(new TimeMoment(timeMillis, api, false));
                }
                prevTimeMillis = timeMillis;
            }

            index++;
            // Updated for every on-hour entry, added or not, so it holds the on-hour entry just
            // before the next one read.
            lastHourMillis = timeMillis;
        }

        return result;
    }

    /**
     * Builds a compact frame selection, used for the Japan radar.
     * <p>
     * - up to 6 historical frames at minute 0 or 30
     * - up to 3 near-future frames at minute 0 or 30, within 30 minutes of the previous frame
     */
    private List<TimeMoment> buildCompactFrames(RadarType api, TimesData timesData) {
        List<TimeMoment> result = new ArrayList<>();
        List<String> available = timesData.available;

        if (available == null) throw new IllegalStateException("Required value was null.");

        int index = timesData.current;
        String currentTimeStr = available.get(index);
        long currentMillis = DateUtil.parseDateTime(currentTimeStr);
        TimeMoment current = new TimeMoment(currentMillis, api, false);
        current.isNow = true;

        result.add(current);

        TimeMoment frame = null;
        index = timesData.current - 1;

        // The limit of 7 counts current, so at most 6 past frames are taken.
        while (index >= 0 && result.size() < 7) {
            long timeMillis = DateUtil.parseDateTime(available.get(index));
            boolean correctMinute = DateUtil.getMinute(timeMillis) == 0 || DateUtil.getMinute(timeMillis) == 30;
            if (correctMinute && DateUtil.getSecond(timeMillis) == 0) {
                frame = new TimeMoment(timeMillis, api, false);
                result.add(0, frame); // Inserts at index 0
            }
            index--;
        }

        index = timesData.current + 1;
        // The cap of 10 counts all frames, so finding fewer past frames leaves room for more than
        // 3 future ones.
        while (index < available.size() && result.size() < 10) {
            long timeMillis = DateUtil.parseDateTime(available.get(index));
            boolean correctMinute = DateUtil.getMinute(timeMillis) == 0 || DateUtil.getMinute(timeMillis) == 30;
            // The gap is measured against the last added frame. A skipped entry does not move that
            // reference, and the scan continues past it.
            boolean newer = TimeSpans.fromMillis(timeMillis - result.get(result.size() - 1).getTime()).getMinutes() <= 30;
            if (newer && correctMinute && DateUtil.getSecond(timeMillis) == 0) {
                frame = new TimeMoment(timeMillis, api, false);
                result.add(frame); // Appends to the end
            }
            index++;
        }

        return result;
    }

    /**
     * Builds a denser frame selection for the Australia, EU and North America radars:
     * - up to 6 historical frames at minute 0 or 30
     * - near-future frames at minute 0 or 30, within 30 minutes of the previous frame,
     *   up to 10 frames in total
     * - later frames at minute 0, more than an hour after the previous frame,
     *   up to 17 frames in total, searched from four entries after the current one
     */
    private List<TimeMoment> buildExtendedFrames(
            RadarType api,
            TimesData timesData
    ) {
        List<TimeMoment> result = new ArrayList<>();
        List<String> available = timesData.available;
        if (available == null) throw new IllegalStateException("Required value was null.");

        int index = timesData.current;
        String currentTimeStr = available.get(index);
        long currentMillis = DateUtil.parseDateTime(currentTimeStr);
        TimeMoment current = new TimeMoment(currentMillis, api, false);
        current.isNow = true;

        result.add(current);

        TimeMoment frame = null;
        index--;
        // Both limits apply to the total list size, current included: 7 allows 6 past frames.
        int maxPastFrames = 7;

        // Past frames on the hour or half hour
        while (index >= 0 && result.size() < maxPastFrames) {
            long timeMillis = DateUtil.parseDateTime(available.get(index));
            boolean correctMinute = DateUtil.getMinute(timeMillis) == 0 || DateUtil.getMinute(timeMillis) == 30;
            if (correctMinute && DateUtil.getSecond(timeMillis) == 0) {
                frame = new TimeMoment(timeMillis, api, false);
                result.add(0, frame); // Inserts at index 0
            }
            index--;
        }

        // Near-future frames on the hour or half hour
        int maxFutureFrames = 10;
        index = timesData.current + 1;
        int futureIndex = index;
        // futureIndex is used here so that index stays at current + 1 for the later pass.
        while (futureIndex < available.size() && result.size() < maxFutureFrames) {
            long timeMillis = DateUtil.parseDateTime(available.get(futureIndex));
            boolean correctMinute = DateUtil.getMinute(timeMillis) == 0 || DateUtil.getMinute(timeMillis) == 30;
            boolean newer = TimeSpans.fromMillis(timeMillis - result.get(result.size() - 1).getTime()).getMinutes() <= 30;
            if (newer && correctMinute && DateUtil.getSecond(timeMillis) == 0) {
                frame = new TimeMoment(timeMillis, api, false);
                result.add(frame); // Appends to the end
            }
            futureIndex++;
        }

        // Later frames on the hour, more than an hour apart

        maxFutureFrames += maxPastFrames;
        // The later pass starts at the fourth entry after current, wherever the near-future pass
        // stopped. Each entry is measured against the last added frame, so only entries more than
        // an hour after it qualify.
        index += 3;
        while (index < available.size() && result.size() < maxFutureFrames) {
            long timeMillis = DateUtil.parseDateTime(available.get(index));
            boolean correctMinute = DateUtil.getMinute(timeMillis) == 0;
            boolean newer = TimeSpans.fromMillis(timeMillis - result.get(result.size() - 1).getTime()).getHours() > 1;
            if (correctMinute && newer && DateUtil.getSecond(timeMillis) == 0) {
                frame = new TimeMoment(timeMillis, api, false);
                result.add(frame); // Appends to the end
            }
            index++;
        }


        return result;
    }

    /**
     * Radar types read their own layer for past frames and the 15-minute forecast layer for future
     * ones, so both layers must be present. Types other than these and the two forecast layers
     * return null.
     */
    public List<TimeMoment> getFrames(RadarType api, CapabilitiesData data) {
        List<TimeMoment> frames;
        switch (api) {
            case FORECA_JAPAN_RADAR:
            case FORECA_AUSTRALIA_RADAR:
            case FORECA_EU_RADAR:
            case FORECA_NA_RADAR:
                frames = this.buildRadarFrames(api, data);
                break;
            case FORECA_PRECIP_FORECAST:
            case FORECA_PRECIP_FORECAST_15MIN:
                ImageData imageLayer = data.getImageData(api.getLayerId());
                if (imageLayer == null) throw new IllegalStateException("Required value was null.");
                TimesData timeSeries = imageLayer.times;
                if (timeSeries == null) throw new IllegalStateException("Required value was null.");
                frames = selectFrames(api, timeSeries);
                break;
            default:
                frames = null;
        }

        return frames;
    }

    /**
     * Static entry point for a single time list. FORECA_PRECIP_FORECAST and any type not listed
     * fall through to the window builder.
     */
    public static List<TimeMoment> selectFrames(RadarType api, TimesData data) {
        List<TimeMoment> frames;
        switch (api) {
            case FORECA_PRECIP_FORECAST_15MIN:
                frames = instance.buildSparseFrames(api, data);
                break;
            case FORECA_AUSTRALIA_RADAR:
            case FORECA_EU_RADAR:
            case FORECA_NA_RADAR:
                frames = instance.buildExtendedFrames(api, data);
                break;
            case FORECA_JAPAN_RADAR:
                frames = instance.buildCompactFrames(api, data);
                break;
            default:
                frames = instance.buildWindowFrames(api, data);
                break;
        }

        return frames;
    }

    /**
     * Builds consecutive frames in a window around the current one.
     */
    private final List<TimeMoment> buildWindowFrames(RadarType api, TimesData timesData) {
        List<TimeMoment> result = new ArrayList<>();

        int index = timesData.current;
        // Example: with current at 10, forecast types get entries 8 to 14 and the four radar types
        // get 4 to 16. Each end is clipped to the list bounds.
        int from = RangesKt.coerceAtLeast(index - 2, 0);
        int span;
        if (api != RadarType.FORECA_EU_RADAR && api != RadarType.FORECA_NA_RADAR && api != RadarType.FORECA_AUSTRALIA_RADAR && api != RadarType.FORECA_JAPAN_RADAR) {
            span = 4;
        } else {
            from = RangesKt.coerceAtLeast(index - 6, 0);
            span = 6;
        }

        if (from == index && index > 0) {
            from = index - 1;
        }

        // Unwrap list safely
        List<String> available = timesData.available;
        if (available == null) throw new IllegalStateException("Required value was null.");

        int end = index + span;
        // If to ends up below from, the result is empty. An empty available list gives a last
        // index of -1, so it also yields no frames.
        int to = RangesKt.coerceAtMost(end, CollectionsKt.getLastIndex(available));
        if (from < 0) {
            while (from < 0) {
                span >>= 1;
                from = index - span;
            }
            to = RangesKt.coerceAtMost(end + (index - from), CollectionsKt.getLastIndex(available));
        }

        if (from <= to) {
            while (true) {
                // Times in this builder are parsed with a trailing Z appended; the other builders
                // parse the strings as given.
                long time = DateUtil.parseDateTime(available.get(from) + "Z");
                TimeMoment moment = new TimeMoment(time, api, false);
                if (from == index) {
                    moment.isNow = true;
                }

                result.add(moment);
                if (from == to) {
                    break;
                }

                ++from;
            }
        }

        return result;
    }



}
