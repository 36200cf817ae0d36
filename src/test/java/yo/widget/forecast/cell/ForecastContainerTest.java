/*
 * Builds a ForecastContainer on the forecast widget layout with two day cells and one time cell.
 * It then applies its RemoteViews into a FrameLayout so that real views can be inspected. day()
 * makes a day cell on the day cell layout with its icon hidden. The assertions check that the
 * first row holds the day cells in insertion order and that the time bar is visible with its one
 * cell. They also check that the additional row, given nothing, is GONE.
 */
package yo.widget.forecast.cell;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.mp.time.TimerTest;
import yo.app.R;

/**
 * The forecast widget's container puts day cells in the first row and time cells in the time bar,
 * and hides the rows it has nothing for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForecastContainerTest {
    private Context context;

    @Before
    public void setUp() {
        // The timer system is set up before any container or cell is made.
        TimerTest.initSystem();
        context = RuntimeEnvironment.getApplication();
    }

    private DayCell day(String name, String temperature) {
        DayCell cell = new DayCell();
        cell.setLayoutId(R.layout.forecast_day_cell_layout);
        cell.setDayName(name);
        cell.setTemperatureText(temperature);
        // The icon is hidden, so the day cells need no weather icon.
        cell.setIconVisible(false);
        return cell;
    }

    @Test
    public void daysAndTimeCellsFillTheirRows() {
        ForecastContainer container = new ForecastContainer();
        container.setLayoutId(R.layout.forecast_widget_layout);
        container.addDayCell(day("Today", "12° 5°"));
        container.addDayCell(day("Tu", "14° 6°"));
        CellData time = new CellData();
        time.setLayoutId(R.layout.forecast_time_cell_layout);
        // The time cell gets a background, label and temperature but no icon, which is why its
        // icon view ends up INVISIBLE.
        time.backgroundRes = R.drawable.widget_rect_background;
        time.label = "12:00";
        time.temperature = "+9°";
        container.addTimeBarCell(time);
        // The time bar is switched on explicitly; the test then expects it VISIBLE.
        container.setTimeBarVisible(true);

        // apply inflates the RemoteViews into a FrameLayout parent in the application context, so
        // the views can be read directly.
        View root = container.getRemoteViews().apply(context, new FrameLayout(context));

        ViewGroup days = root.findViewById(R.id.forecast_row1);
        assertEquals(2, days.getChildCount());
        // The second child is Tu, which shows that day cells keep the order in which they were
        // added.
        assertEquals("Tu", ((TextView) days.getChildAt(1).findViewById(R.id.day_name)).getText().toString());
        assertEquals("14° 6°", ((TextView) days.getChildAt(1).findViewById(R.id.day_temperature)).getText().toString());
        ViewGroup timeBar = root.findViewById(R.id.timeBar_row);
        assertEquals(View.VISIBLE, timeBar.getVisibility());
        assertEquals("+9°", ((TextView) timeBar.getChildAt(0).findViewById(R.id.t)).getText().toString());
        // no weather icon was picked for the time cell
        assertEquals(View.INVISIBLE, timeBar.getChildAt(0).findViewById(R.id.i).getVisibility());
        // Nothing was added for the additional row, so it must be GONE rather than empty.
        assertEquals(View.GONE, root.findViewById(R.id.additional_row).getVisibility());
    }
}
