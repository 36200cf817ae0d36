package yo.radar.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A press on a tile the interceptor takes is a click when lifted where it began, but not after the
 * finger drags on the map in steps shorter than the touch slop.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTouchInterceptViewTest {

    @Test
    public void aSlowDragOnTheMapIsNoClick() {
        Context context = RuntimeEnvironment.getApplication();
        MapTouchInterceptView view = new MapTouchInterceptView(context);
        // the map under it takes the whole gesture
        View map = new View(context);
        map.setClickable(true);
        view.addView(map);
        int size = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 1000, 1000);
        view.interceptor = event -> true;
        List<MotionEvent> clicks = new ArrayList<>();
        view.clickSignal.add(clicks::add);
        int step = ViewConfiguration.get(context).getScaledTouchSlop() / 2;

        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_UP, 100);
        assertEquals(1, clicks.size());

        touch(view, MotionEvent.ACTION_DOWN, 100);
        for (int i = 1; i <= 20; i++) {
            touch(view, MotionEvent.ACTION_MOVE, 100 + i * step);
        }
        touch(view, MotionEvent.ACTION_UP, 100 + 20 * step);
        assertEquals(1, clicks.size());
    }

    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
    }
}
