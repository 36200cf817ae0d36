/*
 * Builds the row of weather icons shown under the radar timeline for one location.
 * requestWeatherLoad starts a parallel load of current and forecast weather. When that load
 * finishes, buildWeatherCells splits the bar into equal normalized cells and maps each cell onto
 * the time span of the overlay controller's moments. Each cell gets an icon from the forecast
 * interval with the strongest precipitation, and current weather can take over in the cell that
 * holds the present moment. The cells then go to the bar and preparedSignal is set to true;
 * location, overlayController and weatherCellsBar must be assigned before a load is requested.
 */
package yo.radar.cells;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;
import app.util.DensityUtils;
import app.util.DeviceUtils;
import app.events.ObservableValue;
import app.map.log.AppLogger;
import app.map.core.range.RangeBucket;
import app.map.core.range.TimeRange;
import radar.tile.TileOverlayController;
import radar.tile.TimeMoment;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskGroup;
import rs.lib.util.DisplayUtils;

import yo.app.R;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.radar.view.WeatherCell;
import yo.radar.view.WeatherCellsBar;
import yo.widget.WidgetUtils;

public final class WeatherCellsController {
    public WeatherCellsBar weatherCellsBar;
    public TileOverlayController overlayController;
    /**
     * Starts false and is set to true after each finished load that builds and pushes cells;
     * nothing in this class sets it back to false.
     */
    private ObservableValue<Boolean> preparedSignal = new ObservableValue<Boolean>(false);
    public Location location;
    /**
     * The running load group, kept so cancelLoad can detach and cancel it; it is cleared once the
     * group finishes or is cancelled.
     */
    private TaskGroup loadTask;
    /**
     * Last built cells; they stay as the empty list or the previous result when a build returns
     * early.
     */
    private ArrayList<WeatherCell> cells;
    private final WeatherIconPicker iconPicker = new WeatherIconPicker();
    /**
     * When true, a finished load no longer builds or pushes cells.
     */
    private boolean stopped;
    /**
     * Selects the layout mode: when true, the content width leaves room for the action button and
     * spare width becomes cell padding.
     */
    private boolean fitToWidth;

    public WeatherCellsController() {
        SystemContext systemContext = SystemContext.getInstance();
        systemContext.getContext();
        cells = new ArrayList<WeatherCell>();
    }

    public final ObservableValue<Boolean> getPreparedSignal() {
        return preparedSignal;
    }

    /**
     * Main provider ids are set and applied to the location before the requests are created from
     * it. Both load tasks run in parallel inside one group, and only the group's finish signal
     * triggers onLoadFinished.
     */
    public final void requestWeatherLoad() {
        Object[] args = new Object[1];
        args[0] = location.getId();
        AppLogger.log("YoRadar WeatherCellsController", "loadWeather: %s", args);
        LocationWeather locationWeather = location.weather;
        CurrentWeather current = locationWeather.current;
        ForecastWeather forecast = locationWeather.forecast;
        current.setMainProviderId("foreca-nowcasting");
        forecast.setMainProviderId("foreca");
        location.apply();
        final TaskGroup loadTaskGroup = new TaskGroup();
        WeatherRequest request = current.createRequest();
        loadTaskGroup.add(new WeatherLoadTask(request), true, "parallel");
        request = forecast.createRequest();
        loadTaskGroup.add(new WeatherLoadTask(request), true, "parallel");
        loadTaskGroup.onFinishSignal.add(new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                WeatherCellsController.this.onLoadFinished(loadTaskGroup);
            }
        });
        loadTask = loadTaskGroup;
        loadTaskGroup.start();
    }

    /**
     * Returns the first interval unless a later one has a strictly higher precipitation priority,
     * so ties keep the earliest; an empty list yields null and a null entry throws.
     */
    private final WeatherInterval pickStrongestInterval(List<WeatherInterval> intervals) {
        WeatherInterval strongest = !intervals.isEmpty() ? intervals.get(0) : null;
        if (intervals.isEmpty()) {
            return strongest;
        } else {
            int i = 0;
            int size = intervals.size();

            while (true) {
                while (i < size) {
                    WeatherInterval forecastInterval = intervals.get(i);
                    if (forecastInterval == null) {
                        throw new IllegalStateException("Required value was null.");
                    }

                    MomentWeather wp = forecastInterval.getWeather();
                    int priority = Cwf.getPrecipPriority(wp.sky.precipitation.mode);

                    wp = strongest.getWeather();
                    int strongestPriority = Cwf.getPrecipPriority(wp.sky.precipitation.mode);
                    if (priority > strongestPriority) {
                        strongest = forecastInterval;
                    }

                    ++i;
                }

                return strongest;
            }
        }
    }

    public final void setFitToWidth(boolean fitToWidth) {
        this.fitToWidth = fitToWidth;
    }

    public final void cancel() {
        cancelLoad();
    }

    /**
     * Listeners are removed before cancelling so that a finish signal raised by the cancellation
     * cannot reach onLoadFinished and build cells from a partial load.
     */
    private final void cancelLoad() {
        Task2 task = loadTask;
        if (task != null) {
            task.onFinishSignal.removeAll();
            task.cancel();
            loadTask = null;
        }
    }

    /**
     * Cells are built even when the load failed; success is only logged, and the cells use
     * whatever weather the location already holds.
     */
    private final void onLoadFinished(TaskGroup task) {
        boolean success = task.isSuccess();
        loadTask = null;
        AppLogger.log("YoRadar WeatherCellsController", "preparing data finished: success=%b", success);
        if (!stopped) {
            buildWeatherCells();
            pushCellsToBar();
            preparedSignal.setValue(true);
        }
    }

    /**
     * Collects every range that intersects the span between the two normalized positions; it
     * returns null, not an empty bucket, when none do, and buildWeatherCells treats that as an
     * error.
     */
    private final RangeBucket pickRangeBucket(float currentPosition, float nextPosition, List<? extends TimeRange> ranges) {
        RangeBucket bucket = null;

        int i = 0;
        for (int size = ranges.size(); i < size; ++i) {
            TimeRange range = ranges.get(i);
            if (range.intersects(currentPosition, nextPosition)) {
                if (bucket == null) {
                    bucket = new RangeBucket();
                }

                bucket.add(range);
            }
        }

        return bucket;
    }

    private final void buildWeatherCells() {
        TileOverlayController controller = overlayController;

        List<TimeMoment> moments = controller.getMoments();
        // Start time for the duration logged at the end.
        long t = System.currentTimeMillis();
        int cellCount = computeCellCount();
        ArrayList<WeatherCell> cells = new ArrayList<WeatherCell>(cellCount);
        // Each cell covers an equal share of the normalized 0..1 bar; with 12 cells the step is
        // 1/12.
        float step = 1.0F / (float) cellCount;
        Iterator<TimeMoment> momentIterator = moments.iterator();

        // The first moment flagged as current
        TimeMoment found;
        while (true) {
            if (!momentIterator.hasNext()) {
                found = null;
                break;
            }

            TimeMoment next = momentIterator.next();
            if (next.isNow) {
                found = next;
                break;
            }
        }

        TimeMoment presentMoment = found;
        // Without a moment marked as now, the present cannot be placed in any cell, so the build
        // fails.
        if (presentMoment == null) {

            throw new IllegalStateException("Required value was null.");
        } else {
            LocationWeather lw = location.weather;
            CurrentWeather cw = lw.current;
            ForecastWeather fw = lw.forecast;
            List<TimeRange> ranges = buildRanges(moments);
            String logMessage = "cellCount=" + cellCount + ", iconWidth=" + step + ", timeRanges=" + ranges.size();
            AppLogger.log("YoRadar WeatherCellsController", "prepareWeatherCellsData: " + logMessage);
            int i = 0;

            while (i < cellCount) {
                float cellStart = (float) i * step;
                float cellEnd = cellStart + step;
                // Summing float steps can leave the last edge slightly off 1.0; forcing it keeps
                // the final cell ending exactly at the end of the ranges.
                if (i == cellCount - 1 && cellEnd != 1.0F) {
                    AppLogger.log("YoRadar WeatherCellsController", "prepareWeatherCellsData: setting cellEnd to 1.0 instead of " + cellEnd);
                    cellEnd = 1.0F;
                }

                RangeBucket bucket = pickRangeBucket(cellStart, cellEnd, ranges);
                if (bucket == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                // The bucket turns bar positions into times; -1 means a position is not covered,
                // which ends the build below.
                long cellFrom = bucket.getTimeAt(cellStart);
                long cellTo = bucket.getTimeAt(cellEnd);
                if (cellFrom != -1L && cellTo != -1L) {
                    long now = presentMoment.getTime();
                    // The span is half-open, so when cells are contiguous the present moment falls
                    // in only one cell, even if it lies on a shared edge.
                    boolean containsNow = cellFrom <= now && cellTo > now;
                    List<WeatherInterval> intervals = fw.findForecastIntervals(cellFrom, cellTo);
                    if (intervals == null) {
                        throw new IllegalStateException("Required value was null.");
                    }

                    WeatherInterval pick = pickStrongestInterval(intervals);
                    WeatherCell cell = new WeatherCell();
                    // With no forecast interval the cell stays without an icon unless current
                    // weather fills it below.
                    if (pick != null) {
                        MomentWeather wp = pick.getWeather();
                        cell.iconRes = pickIconResource(wp);
                    }

                    if (containsNow) {
                        MomentWeather cwp = cw.weather;
                        boolean cwpOk = cwp.have;
                        // If current weather is not marked as present, cwpOk stays false and the
                        // forecast icon remains.
                        if (cwpOk) {
                            String currentMode = cwp.sky.precipitation.mode;
                            MomentWeather wpx;
                            WeatherSky sky;
                            Precipitation precipitation;
                            String intervalMode;
                            if (pick != null && (wpx = pick.getWeather()) != null
                                    && (sky = wpx.sky) != null && (precipitation = sky.precipitation) != null) {
                                intervalMode = precipitation.mode;
                            } else {
                                intervalMode = null;
                            }

                            // Current weather wins unless the forecast has stronger precipitation
                            if ((currentMode == null || intervalMode != null)
                                    && (currentMode == null || Cwf.getPrecipPriority(intervalMode) > Cwf.getPrecipPriority(currentMode))) {
                                // A null current mode also keeps the forecast icon, and so does a
                                // forecast mode of higher priority; a null forecast mode with a
                                // known current mode lets current weather win.
                                cwpOk = false;
                            } else {
                                cwpOk = true;
                            }

                            // Missing precipitation modes are reported but do not stop the build.
                            if (currentMode == null) {
                                ErrorLogger.instance.putValue("currentWeather", cw.toString());
                                ErrorLogger.instance.logException(new IllegalStateException("Current precip mode is null"));
                            }

                            if (pick != null && intervalMode == null) {
                                ErrorLogger.instance.putValue("forecastInterval", pick.toString());
                                ErrorLogger.instance.logException(new IllegalStateException("Forecast precip mode is null"));
                            }
                        }

                        if (cwpOk) {
                            MomentWeather currentMoment = cw.weather;
                            cell.iconRes = pickIconResource(currentMoment);
                        }
                    }

                    cells.add(cell);
                    ++i;
                } else {
                    // Outside throw-on-error mode the build stops quietly before this.cells is
                    // replaced, so onLoadFinished pushes the previous cells.
                    if (!Debug2.throwOnError) {
                        return;
                    }

                    throw new IllegalStateException("Range sequences does NOT contain value");
                }
            }

            // Verbose-only check that reports whether any cell got content.
            if (Debug2.isVerbose) {
                Iterator<WeatherCell> cellIterator = cells.iterator();

                WeatherCell firstNonEmpty;
                while (true) {
                    if (!cellIterator.hasNext()) {
                        firstNonEmpty = null;
                        break;
                    }

                    WeatherCell it = cellIterator.next();
                    if (!it.isEmpty()) {
                        firstNonEmpty = it;
                        break;
                    }
                }

                boolean nonEmpty = firstNonEmpty != null;
                DebugLog.logDebug("YoRadar WeatherCellsController", "prepareWeatherCellsData: nonEmpty=" + nonEmpty);
            }

            // The field is replaced only after every cell was built.
            this.cells = cells;
            long timeSpan = System.currentTimeMillis() - t;
            DebugLog.logDebug("YoRadar WeatherCellsController", "prepareWeatherCellsData: finished in " + timeSpan + " ms");
        }
    }

    /**
     * Splits the bar into one range per pair of neighbouring moments: 5 moments give 4 ranges of
     * width 0.25, the first running from 0 to 0.25 and linking moments 0 and 1. Fewer than two
     * moments give an empty list.
     */
    private final List<TimeRange> buildRanges(List<TimeMoment> moments) {
        ArrayList<TimeRange> ranges = new ArrayList<TimeRange>();
        int momentCount = moments.size();
        float rangeWidth = 1.0F / (float) (momentCount - 1);
        // This is now the index of the last range, so the loop below runs from 0 up to it
        // inclusive.
        momentCount -= 2;
        if (momentCount >= 0) {
            int i = 0;

            while (true) {
                TimeRange range = new TimeRange();
                range.start = rangeWidth * (float) i;
                range.end = range.start + rangeWidth;
                range.startMoment = moments.get(i);
                range.endMoment = moments.get(i + 1);
                ranges.add(range);
                if (i == momentCount) {
                    break;
                }

                ++i;
            }
        }

        return ranges;
    }

    /**
     * Divides the content width by the cell step including padding: 1450 px over a 120.83 px step
     * rounds to 12 cells.
     */
    private final int computeCellCount() {
        WeatherCellsController.CellLayout layout = this.computeCellLayout();
        return kotlin.math.MathKt.roundToInt(this.getContentWidth() / layout.getCellWidth());
    }

    private final void pushCellsToBar() {
        weatherCellsBar.setWeatherCells(cells);
    }

    // Ten cells span the usable width; when fitting to width, the spare space becomes cell padding
    private final WeatherCellsController.CellLayout computeCellLayout() {
        float usableWidth = getUsableWidth();
        float maxCells = 10.0F;
        float cellWidth = usableWidth / maxCells;
        WeatherCellsController.CellLayout preserved = new WeatherCellsController.CellLayout(cellWidth, 0.0F);
        if (!fitToWidth) {
            return preserved;
        } else {
            float contentWidth = getContentWidth();
            float cellCountChecked = contentWidth / cellWidth;
            // Content that holds no more than ten base cells keeps zero padding.
            if (cellCountChecked <= maxCells) {
                return preserved;
            } else {
                // Example: a usable width of 1000 px gives cellWidth 100; a content width of 1200
                // px gives extraSpace 20 and ratio 0.2, so padding 20 makes a 120 px step and
                // exactly ten cells.
                float extraSpace = (contentWidth - cellWidth * maxCells) / maxCells;
                float extraRatio = extraSpace / cellWidth;
                if (extraRatio <= 0.3F) {
                    return new WeatherCellsController.CellLayout(cellWidth, extraSpace);
                } else {
                    // A larger surplus switches to 20% padding and spreads the remainder over the
                    // rounded count: content 1450 px gives step 120, excess 10 and expected 12, so
                    // padding becomes about 20.83 and twelve cells fill the width.
                    float padding = 0.2F * cellWidth;
                    float rawStep = cellWidth + padding;
                    float excess = contentWidth % rawStep;
                    int expected = kotlin.math.MathKt.roundToInt(contentWidth / rawStep);
                    float leftover = excess / (float) expected;
                    return new WeatherCellsController.CellLayout(cellWidth, padding + leftover);
                }
            }
        }
    }

    /**
     * Uses the shorter screen side, so the base cell width does not change with orientation; both
     * sides lose cell padding and margin.
     */
    private final float getUsableWidth() {
        SystemContext systemContext = SystemContext.getInstance();
        Context context = systemContext.getContext();
        int[] screenSize = DisplayUtils.getScreenSize(context);
        return (float) Math.min(screenSize[0], screenSize[1])
                - (float) 2 * (DensityUtils.dpToPx(context, 9.5F) + DensityUtils.dpToPx(context, 16.0F));
    }

    private final float getContentWidth() {
        SystemContext systemContext = SystemContext.getInstance();
        Context context = systemContext.getContext();
        int[] screenSize = DisplayUtils.getScreenSize(context);
        float width = (float) screenSize[0];
        // Navigation bar placed at the side takes horizontal space
        if (DeviceUtils.getNavBarPosition(context) == 2) {
            width -= DeviceUtils.getNavigationBarHeight(context);
        }

        // In fit-to-width mode the action button's margin and its 48 dp size are left out of the
        // content width.
        float actionButtonLeftMargin = (float) context.getResources().getDimensionPixelSize(R.dimen.action_button_left_margin);
        float actionButtonSize = DensityUtils.dpToPx(context, 48.0F);
        float cellPadding = DensityUtils.dpToPx(context, 9.5F);
        float marginPx = DensityUtils.dpToPx(context, 16.0F);
        float available = fitToWidth ? width - actionButtonLeftMargin - actionButtonSize : width;
        return available - (float) 2 * (cellPadding + marginPx);
    }

    /**
     * Applies the same layout used for the cell count; the width passed includes padding, and both
     * values are truncated to whole pixels.
     */
    public final void configureCellsBar(WeatherCellsBar weatherCellsBar) {
        WeatherCellsController.CellLayout layout = computeCellLayout();
        weatherCellsBar.setCellWidth((int) layout.getCellWidth());
        weatherCellsBar.setCellHorizontalPadding((int) layout.getCellPadding());
    }

    /**
     * Adds the picker's result to the base id of the shape icon set, which relies on the set being
     * consecutive resource ids; the colored large-15 id is swapped for weather_icons_large_15.
     */
    private final int pickIconResource(MomentWeather momentWeather) {
        int iconRes = WidgetUtils.getIconResource("shape") + this.iconPicker.pickForDayTime(momentWeather, false);
        return iconRes == R.drawable.weather_icons_color_large_15 ? R.drawable.weather_icons_large_15 : iconRes;
    }

    /**
     * Base cell width plus horizontal padding for one layout choice.
     */
    private static final class CellLayout {
        private final float cellWidth;
        private final float cellPadding;

        public CellLayout(float cellWidth, float cellPadding) {
            this.cellWidth = cellWidth;
            this.cellPadding = cellPadding;
        }

        /**
         * Returns the full step a cell takes, width plus padding, which is the value the cell
         * count divides by.
         */
        public final float getCellWidth() {
            return this.cellWidth + this.cellPadding;
        }

        public final float getCellPadding() {
            return this.cellPadding;
        }
    }
}
