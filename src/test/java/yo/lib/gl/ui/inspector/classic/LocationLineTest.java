/*
 * Downloads info for two location ids, selects the first, builds a ClassicInspector over a
 * MomentModel of it, and attaches, detaches and re-attaches a LocationLine on a page. It then
 * moves the manager's selection to the second id and checks that the line's text equals the title
 * the info collection formats for it. The renderer is created and sized before the inspector, and
 * it is pumped after the selection has been applied and the model has idled.
 */
package yo.lib.gl.ui.inspector.classic;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.text.layout.StyledTextField;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import yo.lib.gl.stage.TestRenderer;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;

/**
 * The location row of the classic inspector shows the title of the selected location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationLineTest {
    /**
     * Created in setUp and stopped in tearDown, once per test.
     */
    private ModelTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void aLineAttachedAgainFollowsTheSelection() {
        LocationManager manager = new LocationManager();
        manager.start();
        // Both ids are downloaded up front, so switching the selection later doesn't wait on a
        // download.
        for (String id : new String[] {"2640729", "2988507"}) {
            LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), manager);
            infoTask.start();
            ModelTestEnv.waitFor(infoTask::isFinished);
        }
        Location location = new Location(manager, "test");
        location.select("gn:2640729");
        ModelTestEnv.waitFor(() -> location.getInfo() != null);
        TestRenderer renderer = new TestRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        ClassicInspector inspector = new ClassicInspector(new MomentModel(location, "inspector test"));
        // as the skin sets the inspector's fonts up
        inspector.fontStyle = new FontSpec("sans-serif", 16);
        DisplayObjectContainer page = new DisplayObjectContainer();
        LocationLine line = new LocationLine();
        line.attach(inspector, page);
        line.detach();
        // Only the second attach is tested: after a detach, the line must follow the selection
        // again.
        line.attach(inspector, page);

        manager.selectLocation("gn:2988507");
        // The selection takes effect only on apply; the 100 ms idle and a render pump then let the
        // line update.
        manager.apply();
        ModelTestEnv.idleFor(100);
        renderer.pump();
        String title = LocationInfoCollection.geti().get("gn:2988507").formatTitle();
        // The line's view is cast to a StyledTextField; its text must equal the formatted title
        // exactly.
        assertEquals(title, ((StyledTextField) line.getView()).getText());
    }
}
