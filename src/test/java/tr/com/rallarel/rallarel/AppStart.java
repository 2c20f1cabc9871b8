package tr.com.rallarel.rallarel;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

/**
 * Starts the app (README: mvn -B test -Dtest=AppStart): the launcher in Robolectric against the tracking
 * service stand-in on the shipped units file; it lists the units, then opens the map with all of them ticked.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // Rows 0 to 3 tick all four units of the shipped units file.
        MapsActivity map = openMap(0, 1, 2, 3).get();

        for (UnitResponse unit : CacheProvider.mUnitList)
            System.out.println("listed " + unit.RegistrationNo + " | " + unit.Region + " | " + unit.UpdateTime
                    + " | " + unit.StatusColor + " | " + unit.Speed + " | " + unit.StatusText);
        // Markers print in the order they were added, which follows the ticked rows.
        for (Marker marker : ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers())
            System.out.println("on the map " + marker.getTitle() + " at " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
    }
}
