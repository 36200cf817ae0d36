/*
 * Drives location through Robolectric's LocationManager shadow and checks the host's home
 * location. With geolocation off, the first test sees no move to the device's place; after "Use
 * current location", the home follows a first and a second fix. The second test switches the
 * option on from the location properties screen and walks through the permission request.
 * checkHome waits for the home id, its name in LocationInfoCollection and resolved weather in the
 * view model's location.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestEnv.idleFor;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The device reports its position through the host's location service; with geolocation off the
 * home stays put, and "Use current location" in the search panel makes the place where the device is
 * the home, named by the stand-in's location info, with its weather; when the device moves on, the
 * next place becomes the home.
 */
@RunWith(RobolectricTestRunner.class)
public class UseCurrentLocationTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void homeFollowsTheDeviceOnceUseCurrentLocationIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted up front, so no prompt appears in this test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager device = app.getSystemService(LocationManager.class);
        shadowOf(device).setLocationEnabled(true);
        // The device has a fix before the app loads.
        moveDeviceTo(device, 50.45, 30.52);
        waitWithClock(YoHost.geti()::isLoadFinished);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);
        yo.lib.model.location.LocationManager manager = YoHost.geti().getModel().getLocationManager();
        // After 3 seconds the home still differs from the device's place, since geolocation is
        // off.
        idleFor(3000);
        assertNotEquals("gn:703448", manager.resolveHomeId());

        fragment.openSearch();
        waitWithClock(fragment.getSearchController()::isVisible);
        // Clicks the button in the search panel's suggestions section.
        activity.findViewById(R.id.suggestions_section).findViewById(R.id.button).performClick();
        checkHome(fragment, "gn:703448", "Kyiv");

        // A new fix moves the home to the next place.
        moveDeviceTo(device, 48.85, 2.35);
        checkHome(fragment, "gn:2988507", "Paris");
    }

    /**
     * On the Home properties screen, "Use current location" with the location permission never asked
     * before asks for it; once the user allows it, geolocation is on.
     */
    @Test
    public void homePropertiesSwitchAsksForThePermissionThenTurnsGeolocationOn() {
        // No permission is granted here, so the switch has to ask for one.
        Application app = RuntimeEnvironment.getApplication();
        LocationManager device = app.getSystemService(LocationManager.class);
        shadowOf(device).setLocationEnabled(true);
        waitWithClock(YoHost.geti()::isLoadFinished);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);
        // the first start asks for the home: Paris
        waitWithClock(fragment.getSearchController()::isVisible);
        // Picks the home through LocationSearchPickTest.pick with the query "Par".
        LocationSearchPickTest.pick(activity, "Par");
        waitWithClock(() -> !fragment.getSearchController().isVisible());

        fragment.openSearch();
        waitWithClock(fragment.getSearchController()::isVisible);
        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        waitWithClock(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The first suggestion's info button opens the properties screen for a result.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.info_button).performClick();
        waitWithClock(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Robolectric only records the started activity, so the test builds it from the recorded
        // intent.
        LocationPropertiesActivity properties = Robolectric.buildActivity(LocationPropertiesActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        waitWithClock(() -> properties.findViewById(R.id.use_current) != null);
        properties.findViewById(R.id.use_current).performClick();

        ShadowActivity.PermissionsRequest asked = shadowOf(properties).getLastRequestedPermission();
        assertNotNull(asked);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Grants the permissions at the system level, then delivers the result to the screen by
        // hand.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        properties.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        yo.lib.model.location.LocationManager manager = YoHost.geti().getModel().getLocationManager();
        assertTrue(manager.isGeoLocationEnabled());
        // The switch also shows as checked once geolocation is on.
        assertTrue(((Checkable) properties.findViewById(R.id.use_current)).isChecked());
    }

    private static void moveDeviceTo(LocationManager device, double latitude, double longitude) {
        android.location.Location position = new android.location.Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setAccuracy(10);
        // The fix carries the current time, GPS as provider and an accuracy of 10.
        position.setTime(System.currentTimeMillis());
        // Delivers the fix through the shadow to the system service's location listeners.
        shadowOf(device).simulateLocation(position);
    }

    private static void checkHome(MainFragment fragment, String id, String name) {
        yo.lib.model.location.LocationManager manager = YoHost.geti().getModel().getLocationManager();
        // Waits until the home id changes to the expected id.
        waitWithClock(() -> id.equals(manager.resolveHomeId()));
        assertEquals(name, LocationInfoCollection.geti().get(id).getName());
        Location location = fragment.getViewController().getModel().getLocation();
        // Reads the location's state on its own thread controller, and waits until it resolves to
        // the id and has current weather.
        waitWithClock(() -> readOn(location.getThreadController(), () -> id.equals(location.getResolvedId()) && location.weather.current.have()));
    }
}
