/*
 * Drives MapsActivity as it is opened from the unit list, and checks what it puts on the map and
 * in the panel. The cases cover markers and camera for the ticked units, the panel filled from the
 * daily summary, live refresh after the units file changes, the traffic, keep-on-screen and
 * history menu items, the map type button, and the landscape panel. Most checks read the map
 * object returned by the fragment. A change in the service's data is made by rewriting the units
 * file; then a refresh task is run, and waitFor idles until its result lands.
 */
package tr.com.rallarel.rallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v7.view.menu.ActionMenuItemView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

public class MapsActivityTest extends AppTestBase {

    private static GoogleMap map(MapsActivity activity) {
        // Looks the fragment up again on each call, so it returns the given activity's map even
        // when several activities are open in one test.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String text(MapsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String icon(MapsActivity activity, Marker marker) {
        // Compares by resource entry name, such as red_0000, so the assertions don't depend on
        // generated resource ids.
        return activity.getResources().getResourceEntryName(marker.getIcon().resourceId);
    }

    private static int menuIcon(MapsActivity activity, int item) {
        // Reads the id of the resource the icon was created from, through the action bar view for
        // that item. findViewById finds the view only while the item is shown on the bar.
        ActionMenuItemView view = activity.findViewById(item);
        return shadowOf(view.getItemData().getIcon()).getCreatedFromResId();
    }

    private static void assertAt(LatLng expected, LatLng actual) {
        // Both coordinates are compared with a tolerance of 1e-6 degrees rather than exactly.
        assertEquals(expected.latitude, actual.latitude, 1e-6);
        assertEquals(expected.longitude, actual.longitude, 1e-6);
    }

    /** Moves unit 1 in the service's units file, as a vehicle reports a new place. */
    private void moveUnitOne(String latitude, String longitude, String speed, String status) throws Exception {
        // Plain text replacement, so it only changes the file while it holds these exact
        // fragments. A fragment that isn't found leaves that value unchanged, and the test doesn't
        // fail here.
        String units = new String(Files.readAllBytes(unitsFile), "UTF-8")
                .replace("\"Latitude\": 41.0082, \"Longitude\": 28.9784", "\"Latitude\": " + latitude + ", \"Longitude\": " + longitude)
                .replace("\"Speed\": 54,", "\"Speed\": " + speed + ",")
                .replace("\"StatusText\": \"Moving\"", "\"StatusText\": \"" + status + "\"");
        // Overwrites the file the service was started on; the callers then run a refresh to pick
        // up the change.
        Files.write(unitsFile, units.getBytes("UTF-8"));
    }

    @Test
    public void markersShowTheTickedUnitsAndTheCameraFitsThem() throws Exception {
        // With a single unit, the camera is expected to centre on it at zoom 15 rather than fit
        // bounds.
        MapsActivity one = openMap(1).get();
        GoogleMap map = map(one);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("34 RL 002", marker.getTitle());
        assertEquals("red_0000", icon(one, marker));
        assertEquals(180, marker.getRotation(), 0);
        assertAt(new LatLng(41.0431, 29.0099), marker.getPosition());
        assertAt(marker.getPosition(), map.getCameraPosition().target);
        assertEquals(15, map.getCameraPosition().zoom, 0);

        // A second map is opened in the same test. Each openMap launches a new list and a new map,
        // and track tears all of them down afterwards.
        MapsActivity several = openMap(0, 2, 3).get();
        GoogleMap severalMap = map(several);
        assertEquals(3, severalMap.getMarkers().size());
        assertEquals("green_0000", icon(several, severalMap.getMarkers().get(0)));
        assertEquals("yellow_0000", icon(several, severalMap.getMarkers().get(1)));
        assertEquals("blue_0000", icon(several, severalMap.getMarkers().get(2)));
        // Every marker must lie inside the visible region worked out from the camera and the view
        // size, so a camera that centres correctly but is zoomed in too far fails here.
        for (Marker each : severalMap.getMarkers())
            assertTrue(severalMap.getProjection().getVisibleRegion().latLngBounds.contains(each.getPosition()));
        // Fitting three spread-out units needs a wider view than the single-unit zoom of 15.
        assertTrue(severalMap.getCameraPosition().zoom < 15);
        // keep on screen and history are for one unit only
        assertNull(several.findViewById(R.id.action_keepscreen));
        assertNull(several.findViewById(R.id.action_showHistory));
    }

    @Test
    public void aTappedMarkerFillsThePanelFromTheDailySummary() throws Exception {
        MapsActivity activity = openMap(0, 1).get();
        GoogleMap map = map(activity);
        // With two units shown, the panel stays empty until a marker is tapped.
        assertEquals("", text(activity, R.id.txtUnitName));

        // Rows 0 and 1 are ticked, so marker 1 is the second unit. Its name is expected in the
        // panel at once.
        map.click(map.getMarkers().get(1));

        assertEquals("34 RL 002", text(activity, R.id.txtUnitName));
        // The driver line comes from a background request, so the test waits for it. The other
        // fields are expected to be set by then as well.
        waitFor(() -> text(activity, R.id.txtDriver).equals("Ayse Kaya 0532 000 0002"));
        assertEquals("12.12.2026 18:40", text(activity, R.id.txtDateTime));
        assertEquals("Besiktas, Istanbul", text(activity, R.id.txtAddress));
        assertEquals("18:40", text(activity, R.id.txtIgnitionOffTime));
        // TotalKm is a double, so it is shown as 64.0 rather than 64.
        assertEquals("64.0", text(activity, R.id.txtTotalKm));
        // Latitude and longitude are expected joined by a single space.
        assertEquals("41.0431 29.0099", text(activity, R.id.txtLatLon));
    }

    @Test
    public void liveRefreshAndTheRefreshItemFollowTheUnitsFile() throws Exception {
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<MapsActivity> controller = openMap(0);
        MapsActivity activity = controller.get();
        GoogleMap map = map(activity);
        // With one unit ticked, the panel fills without a tap. Waiting for it ensures the first
        // load is done before the file changes.
        waitFor(() -> text(activity, R.id.txtDriver).startsWith("Ali Demir"));

        moveUnitOne("41.1", "29.1", "80", "Fast");
        // The refresh task is started directly, so the test doesn't depend on the timer's
        // interval.
        activity.new RefreshUnitLocations().execute();

        LatLng moved = new LatLng(41.1, 29.1);
        // Exact equality is reliable here, since 41.1 parsed from the written text gives the same
        // double as the literal.
        waitFor(() -> map.getMarkers().get(0).getPosition().latitude == 41.1);
        assertAt(moved, map.getMarkers().get(0).getPosition());
        // The refresh is expected to update the cached unit objects too, not only the marker.
        assertEquals(80, CacheProvider.mFilteredUnitList.get(0).Speed, 0);
        assertEquals("80.0", text(activity, R.id.txtSpeed));
        assertEquals("Fast", text(activity, R.id.txtTrackingStatus));

        Marker before = map.getMarkers().get(0);
        // The refresh item is expected to rebuild the markers at once. Count and position are
        // checked with no wait, and a different Marker object shows the old one was replaced.
        activity.findViewById(R.id.action_refresh).performClick();
        assertEquals(1, map.getMarkers().size());
        assertTrue(before != map.getMarkers().get(0));
        assertAt(moved, map.getMarkers().get(0).getPosition());

        // a pause without a stop, as under a dialog: the resumed screen's timer replaces the old one
        Field timerField = MapsActivity.class.getDeclaredField("mTimer");
        timerField.setAccessible(true);
        Timer paused = (Timer) timerField.get(activity);
        // Timer.schedule throws IllegalStateException on a cancelled timer, so this shows the
        // pause cancelled the old one.
        controller.pause().resume();
        assertThrows(IllegalStateException.class, () -> paused.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void trafficAndKeepOnScreenToggle() throws Exception {
        MapsActivity activity = openMap(0).get();
        GoogleMap map = map(activity);

        // Each click toggles traffic and swaps the icon and the toast, so two clicks return to the
        // starting state.
        activity.findViewById(R.id.action_traffic).performClick();
        assertTrue(map.isTrafficEnabled());
        assertEquals(R.drawable.ic_action_traffic_pressed, menuIcon(activity, R.id.action_traffic));
        assertEquals(activity.getString(R.string.show_traffic_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.action_traffic).performClick();
        assertFalse(map.isTrafficEnabled());
        assertEquals(R.drawable.ic_action_traffic, menuIcon(activity, R.id.action_traffic));
        assertEquals(activity.getString(R.string.show_traffic_off), ShadowToast.getTextOfLatestToast());

        // the unit is out of view: keeping it on screen brings it back, and a refresh follows it
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15));
        // animateCamera on this map sets the camera immediately, so the unit is out of view when
        // the item is clicked.
        activity.findViewById(R.id.action_keepscreen).performClick();
        assertEquals(R.drawable.ic_action_keep_pressed, menuIcon(activity, R.id.action_keepscreen));
        assertEquals(activity.getString(R.string.keep_on_screen_on), ShadowToast.getTextOfLatestToast());
        // Turning keep-on-screen on is expected to centre right away on unit 1's position from the
        // file.
        assertAt(new LatLng(41.0082, 28.9784), map.getCameraPosition().target);

        moveUnitOne("40.5", "28.5", "60", "Moving");
        activity.new RefreshUnitLocations().execute();
        // After the refresh, the camera follows the moved unit and the zoom stays at 15.
        waitFor(() -> map.getCameraPosition().target.latitude == 40.5);
        assertEquals(15, map.getCameraPosition().zoom, 0);

        activity.findViewById(R.id.action_keepscreen).performClick();
        assertEquals(R.drawable.ic_action_keep, menuIcon(activity, R.id.action_keepscreen));
        assertEquals(activity.getString(R.string.keep_on_screen_off), ShadowToast.getTextOfLatestToast());

        // with no unit ticked there is none to keep on screen
        assertNull(openMap().get().findViewById(R.id.action_keepscreen));
    }

    @Test
    public void historyDrawsThePathOfTheWindowGrowsAndClears() throws Exception {
        MapsActivity activity = openMap(0).get();
        GoogleMap map = map(activity);

        // The first click marks the icon as selected and opens a popup of time windows. The path
        // is requested only once a window is picked.
        activity.findViewById(R.id.action_showHistory).performClick();
        assertEquals(R.drawable.ic_action_directions_selected, menuIcon(activity, R.id.action_showHistory));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Runs the popup's item handling as a tap on the last-four-hours entry would.
        popup.getMenu().performIdentifierAction(R.id.lastFourHours, 0);

        // The history arrives from a background request, so the test waits until a polyline
        // exists.
        waitFor(() -> !map.getPolylines().isEmpty());
        Polyline path = map.getPolylines().get(0);
        assertEquals(Color.RED, path.getColor());
        // The points are expected in the order the service returns them, and the start marker sits
        // on the first one.
        assertAt(new LatLng(41.0050, 28.9600), path.getPoints().get(0));
        assertAt(new LatLng(41.0010, 28.9400), path.getPoints().get(1));
        assertAt(path.getPoints().get(0), CacheProvider.HistoryStartMarker.getPosition());
        assertTrue(map.getMarkers().contains(CacheProvider.HistoryStartMarker));

        // After the unit moves, a refresh is expected to add a second polyline ending at the new
        // position, so the path grows.
        moveUnitOne("41.02", "29.0", "50", "Moving");
        activity.new RefreshUnitLocations().execute();
        waitFor(() -> {
            Polyline last = map.getPolylines().get(map.getPolylines().size() - 1);
            return last.getPoints().get(last.getPoints().size() - 1).latitude == 41.02;
        });
        assertEquals(2, map.getPolylines().size());

        // A second click on the item clears the history instead of opening the popup: the
        // polylines are gone and the cached options are null.
        activity.findViewById(R.id.action_showHistory).performClick();
        assertEquals(activity.getString(R.string.clearHistory), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_directions, menuIcon(activity, R.id.action_showHistory));
        assertTrue(map.getPolylines().isEmpty());
        assertNull(CacheProvider.HistoryPathOptions);
    }

    @Test
    public void anEmptyHistoryWindowSaysSoAndResetsTheItem() throws Exception {
        // Row 1 is expected to have no history points in the last hour.
        MapsActivity activity = openMap(1).get();

        activity.findViewById(R.id.action_showHistory).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.lastOneHour, 0);

        waitFor(() -> activity.getString(R.string.noHistory).equals(ShadowToast.getTextOfLatestToast()));
        // An empty window turns ShowHistory back off and restores the plain icon, so a later
        // refresh draws no path.
        assertFalse(CacheProvider.ShowHistory);
        assertEquals(R.drawable.ic_action_directions, menuIcon(activity, R.id.action_showHistory));
        GoogleMap map = map(activity);
        assertTrue(map.getPolylines().isEmpty());

        // the next refresh draws no path and no start marker
        Marker before = map.getMarkers().get(0);
        activity.new RefreshUnitLocations().execute();
        // Waiting until the old marker is gone shows the refresh redrew the map. After that, only
        // the unit's marker remains, with no start marker.
        waitFor(() -> !map.getMarkers().contains(before));
        assertTrue(map.getPolylines().isEmpty());
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void theMapTypeButtonSwitchesAndIsKeptAcrossLaunches() throws Exception {
        MapsActivity activity = openMap(0).get();
        ImageButton button = activity.findViewById(R.id.mapTypeButton);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(activity).getMapType());
        // The button's image shows the type it switches to: hybrid_map while the map is normal,
        // and standard_map while it is hybrid.
        assertEquals(R.drawable.hybrid_map, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(activity).getMapType());
        assertEquals(R.drawable.standard_map, shadowOf(button.getDrawable()).getCreatedFromResId());

        MapsActivity again = openMap(0).get();
        ImageButton againButton = again.findViewById(R.id.mapTypeButton);
        // The second launch starts in hybrid, so the chosen type outlives the first activity.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(again).getMapType());
        assertEquals(R.drawable.standard_map, shadowOf(againButton.getDrawable()).getCreatedFromResId());

        againButton.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map(again).getMapType());
        assertEquals(R.drawable.hybrid_map, shadowOf(againButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeAnchorsThePanelAndBackClearsTheHistory() throws Exception {
        MapsActivity activity = openMap(0).get();
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        assertEquals(0.35f, panel.getAnchorPoint(), 0);
        assertEquals(SlidingUpPanelLayout.PanelState.ANCHORED, panel.getPanelState());
        // the landscape panel leaves out the day's details
        waitFor(() -> text(activity, R.id.txtAddress).equals("Fatih, Istanbul"));
        assertEquals("", text(activity, R.id.txtDriver));

        // The history state is set directly in the static cache rather than drawn, so only its
        // reset by back is checked.
        CacheProvider.ShowHistory = CacheProvider.IsPopupMenuItemSelected = true;
        CacheProvider.HistoryPathOptions = new com.google.android.gms.maps.model.PolylineOptions();
        // Back is expected to reset all four history fields, including HistoryPath, which this
        // test never set.
        activity.onBackPressed();
        assertFalse(CacheProvider.ShowHistory);
        assertFalse(CacheProvider.IsPopupMenuItemSelected);
        assertNull(CacheProvider.HistoryPathOptions);
        assertNull(CacheProvider.HistoryPath);
    }
}
