/*
 * Base class for the Robolectric tests. Before each test it copies the units file to a temp file,
 * starts TrackingService on that copy, and points CacheProvider at it, resetting the map flags an
 * earlier test may have left in the static cache. Helpers launch the list, tick rows, and open the
 * map the way the button does. Every activity built through track is paused, stopped and destroyed
 * after the test, before the service stops and the temp file is deleted.
 */
package tr.com.rallarel.rallarel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import trackingservice.TrackingService;

/** Runs the app from its launcher against the tracking service stand-in on a copy of the shipped units file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Path unitsFile;
    protected TrackingService service;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void startService() throws Exception {
        unitsFile = Files.createTempFile("units", ".json");
        Files.copy(Paths.get("stubs/server/units.json"), unitsFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        service = TrackingService.start(0, unitsFile);
        CacheProvider.ServiceUrl = service.url();
        // CacheProvider is static and outlives each test. Without this reset, a test that left
        // history or traffic on would change what the next test's map does.
        CacheProvider.Traffic = CacheProvider.KeepOnScreen = false;
        CacheProvider.ShowHistory = CacheProvider.IsPopupMenuItemSelected = false;
        CacheProvider.HistoryPathOptions = null;
    }

    @After
    public void stopAll() throws Exception {
        // Activities are finished first, then the service and its file are removed.
        for (ActivityController<?> controller : launched)
            controller.pause().stop().destroy();
        service.stop();
        Files.delete(unitsFile);
    }

    /** Idles the main looper until the condition holds, while the app's background tasks run. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of about 20 ms each, so roughly ten seconds pass before the test fails.
        for (int i = 0; i < 500; i++) {
            // Idling runs main-thread work posted from background threads, such as an AsyncTask's
            // onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The launcher, once its units are listed. */
    protected UnitListActivity launchList() throws InterruptedException {
        UnitListActivity activity = track(Robolectric.buildActivity(UnitListActivity.class).setup()).get();
        ListView list = activity.findViewById(R.id.unitList);
        // setup returns before LoadUnitList has finished, so the helper waits until the adapter
        // holds rows.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    protected static void tick(UnitListActivity activity, int... rows) {
        ListView list = activity.findViewById(R.id.unitList);
        for (int row : rows)
            list.performItemClick(null, row, row);
    }

    /** The map as the launcher opens it with these rows ticked. */
    protected ActivityController<MapsActivity> openMap(int... rows) throws InterruptedException {
        UnitListActivity list = launchList();
        tick(list, rows);
        list.findViewById(R.id.showMapButton).performClick();
        // Robolectric records the started intent rather than launching it, so the map is built
        // here from that intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        return track(Robolectric.buildActivity(MapsActivity.class, intent).setup());
    }

    protected <T extends ActivityController<?>> T track(T controller) {
        launched.add(controller);
        return controller;
    }
}
