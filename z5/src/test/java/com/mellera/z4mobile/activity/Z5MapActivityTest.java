/*
 * Drives the map activity under Robolectric against a Places server that is started once for the
 * class and whose URL is published as a system property. Each test builds the activity with start,
 * runs a query through search, and reads the camera through map. waitFor keeps pumping the main
 * looper while it polls, because answers arrive from another thread. The tablet tests check that a
 * chosen place or a location fix lands off-centre by half the longitude span hidden behind a 300dp
 * sidebar, both where the view spans the meridian and where it spans the date line.
 */
package com.mellera.z4mobile.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mellera.stubs.places.PlacesServer;
import com.mellera.z4mobile.Map.MapUtility;
import com.mellera.z4mobile.Map.Z5MapFragment;
import com.mellera.z4mobile.R;
import com.mellera.z4mobile.Z5TestBase;
import com.cyveza.libzfive.ZCoreManager;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The map jobs against the Places stand-in (stubs/places) and the stand-in map (stubs/gms); the call
 * goes to the core stand-in.
 */
public class Z5MapActivityTest extends Z5TestBase {

    private static PlacesServer places;

    @BeforeClass
    public static void startPlaces() throws Exception {
        // The server is started in @BeforeClass, so it and the property are in place before any
        // test builds its first activity.
        places = PlacesServer.start();
        System.setProperty("com.mellera.z4mobile.map.endpoint", places.getUrl());
    }

    @AfterClass
    public static void stopPlaces() {
        // The server is shared by every test in the class, so it is stopped only once, after the
        // last test.
        places.stop();
    }

    @Test
    public void searchListsThePlacesAroundTheVisibleRegion() {
        Z5MapActivity activity = start();
        // The default phone-sized configuration is expected to lock the screen to portrait,
        // whereas the tablet tests expect UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        ListView list = search(activity, "pizza");
        // The test relies on this click to make the results list visible, as the assertion just
        // below checks.
        activity.findViewById(R.id.map_search_bottom_button).performClick();

        assertEquals(View.VISIBLE, list.getVisibility());
        // The row texts are trimmed and collected into a set, so row order and padding don't
        // matter, but two identical names would count as one.
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString().trim());
        }
        // The places file's pizza places within half the map's width of its centre (Seattle and
        // London are farther).
        assertEquals(Set.of("Riverfront Pizza", "Mill Street Pizza Co.", "Clinton Slice House",
                "Lakeshore Deep Dish"), shown);
    }

    @Test
    public void choosingAResultMovesTheCameraAndShowsItsPhoneNumber() {
        Z5MapActivity activity = start();
        ListView list = search(activity, "riverfront");
        activity.findViewById(R.id.map_search_bottom_button).performClick();

        // This clicks the first row directly, passing its view, position 0 and id 0 without a
        // layout pass.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        GoogleMap map = map(activity);
        assertEquals(41.5236, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-90.5776, map.getCameraPosition().target.longitude, 1e-9);
        // A delta of 0 makes this an exact check that choosing a result sets zoom 15.
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertEquals("Riverfront Pizza", text(activity, R.id.mp_info_window_title).trim());
        // The details spinner shows right after the click while the phone number is still loading;
        // once waitFor sees the number, the spinner must be GONE.
        View spinner = activity.findViewById(R.id.search_details_progress);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitFor(() -> "(563) 555-0142".equals(text(activity, R.id.map_info_window_phone)));
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void tappingTheInfoWindowCallsThePlace() {
        // The core is started before the activity so that the call placed by the click below has
        // somewhere to go.
        startCore();
        Z5MapActivity activity = start();
        ListView list = search(activity, "riverfront");
        activity.findViewById(R.id.map_search_bottom_button).performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> "(563) 555-0142".equals(text(activity, R.id.map_info_window_phone)));

        View window = activity.findViewById(R.id.map_info_window_phone);
        // The click listener may sit on an ancestor of the phone text rather than on the text
        // itself, so this climbs up the parents until it finds one that has listeners.
        while (!window.hasOnClickListeners())
            window = (View) window.getParent();
        window.performClick();

        assertEquals(CallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The history is refreshed explicitly and then polled until it holds exactly one entry;
        // the dialled number is the displayed "(563) 555-0142" with its formatting stripped down
        // to digits.
        ZCoreManager.updateCallHistory();
        waitFor(() -> ZCoreManager.getCallHistory().length == 1);
        assertEquals("5635550142", ZCoreManager.getCallHistory()[0].getNumber());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void onATabletAPlaceIsCentredBesideTheSidebarAcrossTheMeridian() {
        // The camera is saved at longitude 0 and zoom 13 before the activity starts, so the
        // visible region straddles the meridian, as asserted below.
        MapUtility.saveMapLocation(RuntimeEnvironment.getApplication(), new LatLng(51.4775, 0), 13);
        Z5MapActivity activity = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        ListView list = search(activity, "meridian");

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        GoogleMap map = map(activity);
        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(shown.southwest.longitude < 0 && shown.northeast.longitude > 0);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        float sidebar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                activity.getResources().getDisplayMetrics());
        // This is the longitude width covered by the sidebar: the visible span times the sidebar
        // pixels over the screen width in pixels. On a 1024dp-wide screen that is 300/1024, about
        // 29% of the span, at any density.
        double hidden = (shown.northeast.longitude - shown.southwest.longitude) * sidebar / screen.x;
        // The target is shifted east by half the hidden width, so the place at -0.0014 sits
        // centred in the part of the map that the sidebar leaves uncovered.
        assertEquals(-0.0014 + hidden / 2, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void onATabletAFixBesideTheDateLineIsCentredBesideTheSidebar() {
        Z5MapActivity activity = start();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-17.7);
        fix.setLongitude(179.99);
        fix.setTime(System.currentTimeMillis());
        // The fix carries both the current wall-clock time and the current elapsed-realtime time;
        // idling the looper afterwards lets the activity handle the fix before the bounds are
        // read.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();

        LatLngBounds shown = map(activity).getProjection().getVisibleRegion().latLngBounds;
        // When the view crosses the date line, the southwest longitude exceeds the northeast one,
        // for example 170 and -170.
        assertTrue(shown.southwest.longitude > shown.northeast.longitude);
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        float sidebar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                activity.getResources().getDisplayMetrics());
        // Adding 360 unwraps that span: with 170 and -170 it gives -170 + 360 - 170 = 20 degrees.
        double hidden = (shown.northeast.longitude + 360 - shown.southwest.longitude) * sidebar / screen.x;
        // Passing the expected value through LatLng normalises 179.99 plus the offset back into
        // the -180 to 180 range, matching the form the camera reports.
        assertEquals(new LatLng(0, 179.99 + hidden / 2).longitude, map(activity).getCameraPosition().target.longitude, 1e-9);
    }

    private static Z5MapActivity start() {
        // setup() takes the activity through create, start and resume; idling then runs any work
        // that was posted during startup.
        Z5MapActivity activity = Robolectric.buildActivity(Z5MapActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static ListView search(Z5MapActivity activity, String query) {
        ((SearchView) activity.findViewById(R.id.map_search)).setQuery(query, true);
        ListView list = activity.findViewById(R.id.results_list);
        // The list can be returned before its adapter is set, so this waits until one is present
        // and callers can read rows straight away.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static GoogleMap map(Z5MapActivity activity) {
        // The map fragment is looked up through the framework FragmentManager.
        return ((Z5MapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
    }

    private static String text(Z5MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (the stand-in answers on its own thread). */
    private static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 30 seconds through a failing assertion; between checks it sleeps
        // 10 ms and idles the main looper, so that results posted from the server's thread get
        // delivered.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }
}
