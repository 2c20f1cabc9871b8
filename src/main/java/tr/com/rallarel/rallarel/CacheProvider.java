/*
 * Holds process-wide static state that the unit list and the map both read and write directly: the
 * service address, the bearer token and language code used to build requests, the full and ticked
 * unit lists, the map's toggle flags, and the history path with its start marker. Nothing guards
 * these fields, so any reader sees whatever the last writer left.
 */
package tr.com.rallarel.rallarel;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.Locale;

/**
 * App-wide state shared by the unit list and the map
 */
public class CacheProvider {

    /**
     * Address of the tracking service, every request is built from it
     */
    public static String ServiceUrl = "http://203.0.113.10";

    public static String AccessToken;
    /**
     * Taken once, when the class is first loaded, from the device's default locale.
     * UnitListActivity appends it as the last path segment of the units request.
     */
    public static String LanguageCode = Locale.getDefault().getLanguage();

    /**
     * mUnitList is set from the unit request's result. mFilteredUnitList holds only the units that
     * were ticked when the map button was pressed.
     */
    public static List<UnitResponse> mUnitList;
    public static List<UnitResponse> mFilteredUnitList;

    public static boolean Traffic;
    public static boolean KeepOnScreen;
    public static boolean ShowHistory;
    public static boolean IsPopupMenuItemSelected;

    public static Polyline HistoryPath;
    public static PolylineOptions HistoryPathOptions;
    public static MarkerOptions HistoryStartMarkerOptions;
    public static Marker HistoryStartMarker;
    public static LatLng historyMarkerPosition;
    public static List<LatLng> HistoryMarkerLocations;
}
