/*
 * Shows the filtered units from the static CacheProvider lists as rotated, colour-coded markers on
 * a Google Map, with a sliding panel that holds details for the tapped unit. onCreate and onResume
 * call setUpMapIfNeeded, which gets the map once and draws the cached units through setUpMap and
 * LoadUnits. onResume also starts a Timer that runs RefreshUnitLocations every mRequestPeriod ms,
 * and onStop cancels it. Tapping a marker runs SetMarkerInfo, which fills the panel and starts
 * LoadUnitSummary. The history toggle opens a popup that leads to showHistoryPath and
 * LoadUnitHistory, which store a polyline in CacheProvider; every later full redraw paints that
 * polyline again, because the map is cleared first.
 */
package tr.com.rallarel.rallarel;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MapsActivity extends AppCompatActivity {

    /**
     * Set once in setUpMapIfNeeded from the map fragment. The menu handlers, drawing methods and
     * async tasks all read it after that.
     */
    private GoogleMap mMap;

    /**
     * Created by refreshUnitInfoAsync and cancelled then nulled in onStop. refreshUnitInfoAsync
     * cancels any earlier timer first, so at most one of them schedules refreshes at a time.
     */
    private Timer mTimer;
    /**
     * The preferences file "isMapStandard" holds one int under the same key: 1 means normal, 2
     * means hybrid, and a missing value reads as -1.
     */
    private SharedPreferences mapTypePreferences;
    private SharedPreferences.Editor mapTypePrefsEditor;

    ImageButton mapTypeButton;
    /**
     * Kept from onCreateOptionsMenu so that the popup's dismiss listener and LoadUnitHistory can
     * reset the history icon after the menu was built.
     */
    MenuItem historyItmMenu;

    /**
     * Milliseconds between location refreshes, so 10000 gives one request every 10 seconds.
     */
    private int mRequestPeriod = 10000;
    int markerId = R.drawable.ic_history_direction;
    /**
     * Overwritten for each unit in RefreshUnitLocations, so after a refresh it holds the heading
     * of the last unit in the response.
     */
    float angle;
    int isMapStandard;
    /**
     * Id of the unit whose details are in the panel. It is 0 until a marker is selected.
     * RefreshUnitLocations updates the live speed and status only for this id.
     */
    private int mSelectedUnitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#D9411E")));
        setContentView(R.layout.activity_maps);

        // Brings the history flag in line with whether a time range was actually chosen. If one
        // was chosen, history stays on. Otherwise a leftover ShowHistory is cleared, so the menu
        // does not show history as active with no path behind it.
        if(CacheProvider.IsPopupMenuItemSelected){
            CacheProvider.ShowHistory = true;
        }else if(CacheProvider.ShowHistory && !CacheProvider.IsPopupMenuItemSelected){
            CacheProvider.ShowHistory = false;
        }
        SlidingUpPanelLayout slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        //if landscape change anchorPoint of SlidingPanel
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            slidingLayout.setAnchorPoint(0.35f);
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        }

        // No unit is selected until SetMarkerInfo runs, either from a tap or from the single-unit
        // case in LoadUnits.
        mSelectedUnitId = 0;
        setUpMapIfNeeded();
    }

    /**
     * Menu icons are taken from the static CacheProvider flags, so each toggle survives the
     * activity being recreated. Traffic is also applied to mMap here, which requires the map to be
     * set already.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);

        getSupportActionBar().setTitle(R.string.title_activity_maps);

        MenuItem keepScreenMenu = menu.findItem(R.id.action_keepscreen);
        MenuItem trafficItem = menu.findItem(R.id.action_traffic);
        historyItmMenu = menu.findItem(R.id.action_showHistory);

        // Keep-on-screen is hidden whenever the list is non-null and its size is not 1, which
        // includes an empty list. With a null list the item stays visible.
        if(CacheProvider.mFilteredUnitList != null && CacheProvider.mFilteredUnitList.size() != 1){
            keepScreenMenu.setVisible(false);
        }else{
            if(CacheProvider.KeepOnScreen){
                keepScreenMenu.setIcon(getResources().getDrawable(R.drawable.ic_action_keep_pressed));
            }else{
                keepScreenMenu.setIcon(getResources().getDrawable(R.drawable.ic_action_keep));
            }
        }

        if(CacheProvider.Traffic){
            trafficItem.setIcon(getResources().getDrawable(R.drawable.ic_action_traffic_pressed));
            mMap.setTrafficEnabled(true);
        }else{
            trafficItem.setIcon(getResources().getDrawable(R.drawable.ic_action_traffic));
            mMap.setTrafficEnabled(false);
        }

        // History is hidden only for more than one unit. With one unit, an empty list or a null
        // list it stays visible.
        if(CacheProvider.mFilteredUnitList != null && CacheProvider.mFilteredUnitList.size() > 1){
            historyItmMenu.setVisible(false);
        }else{
            if(CacheProvider.ShowHistory){
                historyItmMenu.setIcon(getResources().getDrawable(R.drawable.ic_action_directions_selected));
            }else{
                historyItmMenu.setIcon(getResources().getDrawable(R.drawable.ic_action_directions));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Toast toast;

        int id = item.getItemId();

        switch (id){
            case R.id.action_refresh:
                // Redraws from the cached list only, with no server call. Passing false keeps the
                // current camera instead of zooming.
                LoadUnits(false);
                return true;
            case R.id.action_traffic:
                CacheProvider.Traffic = !CacheProvider.Traffic;
                if(CacheProvider.Traffic){
                    item.setIcon(getResources().getDrawable(R.drawable.ic_action_traffic_pressed));
                    mMap.setTrafficEnabled(true);
                }else{
                    item.setIcon(getResources().getDrawable(R.drawable.ic_action_traffic));
                    mMap.setTrafficEnabled(false);
                }

                toast = Toast.makeText(this, CacheProvider.Traffic ? getResources().getString(R.string.show_traffic_on)
                        : getResources().getString(R.string.show_traffic_off), Toast.LENGTH_SHORT);
                // Same placement as every toast here: top-right, 80 px down from the top edge.
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 80);
                toast.show();
                return true;
            case R.id.action_keepscreen:
                CacheProvider.KeepOnScreen = !CacheProvider.KeepOnScreen;
                // The unit to keep in view is the first cached unit; this item is shown for a
                // one-unit list.
                LatLng markerPos = new LatLng(CacheProvider.mFilteredUnitList.get(0).Latitude, CacheProvider.mFilteredUnitList.get(0).Longitude);
                if(CacheProvider.KeepOnScreen){
                    item.setIcon(getResources().getDrawable(R.drawable.ic_action_keep_pressed));
                    // The camera moves only when the unit is outside the visible region, and it
                    // keeps the current zoom level.
                    if(!mMap.getProjection().getVisibleRegion().latLngBounds.contains(markerPos)){
                        //Cihazın bulunduğu harita sınırlarının içinde değil burada keepOnScreen ı harekete geçireceğiz
                        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(markerPos, mMap.getCameraPosition().zoom);
                        mMap.animateCamera(zoom);
                    }
                }else{
                    item.setIcon(getResources().getDrawable(R.drawable.ic_action_keep));
                }

                toast = Toast.makeText(this, CacheProvider.KeepOnScreen ? getResources().getString(R.string.keep_on_screen_on)
                        : getResources().getString(R.string.keep_on_screen_off), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 80);
                toast.show();
                return true;
            case R.id.action_showHistory:
                CacheProvider.ShowHistory = !CacheProvider.ShowHistory;

                if(CacheProvider.ShowHistory){
                    item.setIcon(getResources().getDrawable(R.drawable.ic_action_directions_selected));

                    // The popup is anchored to the action-bar view of this menu item.
                    View menuItemView = findViewById(R.id.action_showHistory);
                    PopupMenu popupMenu = new PopupMenu(this, menuItemView);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu, popupMenu.getMenu());

                    // Each range choice sets IsPopupMenuItemSelected before the request starts.
                    // That lets the dismiss listener tell a chosen range apart from a popup closed
                    // with no choice.
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()){
                                case R.id.lastOneHour:
                                    CacheProvider.IsPopupMenuItemSelected = true;
                                    showHistoryPath(1);
                                    break;
                                case R.id.lastFourHours:
                                    CacheProvider.IsPopupMenuItemSelected = true;
                                    showHistoryPath(4);
                                    break;
                                case R.id.last24FourHours:
                                    CacheProvider.IsPopupMenuItemSelected = true;
                                    showHistoryPath(24);
                                    break;
                            }
                            return true;
                        }
                    });

                    popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            // Closed with no range chosen, so the toggle is rolled back: icon,
                            // checked state and ShowHistory all return to off.
                            if(!CacheProvider.IsPopupMenuItemSelected){
                                historyItmMenu.setChecked(false);
                                historyItmMenu.setIcon(getResources().getDrawable(R.drawable.ic_action_directions));
                                CacheProvider.ShowHistory = false;
                            }
                        }
                    });

                    // Reset before showing, so a selection made for an earlier popup does not
                    // count for this one.
                    CacheProvider.IsPopupMenuItemSelected = false;
                    popupMenu.show();
                }else{
                    item.setIcon(getResources().getDrawable(R.drawable.ic_action_directions));
                    CacheProvider.IsPopupMenuItemSelected = false;

                    toast = Toast.makeText(this, getResources().getString(R.string.clearHistory), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 80);
                    toast.show();

                    // The map is cleared only when a path existed. mMap.clear also removes the
                    // unit markers, so setUpMap redraws them and zooms again through
                    // LoadUnits(true).
                    if(CacheProvider.HistoryPathOptions != null){
                        CacheProvider.HistoryPathOptions = null;
                        mMap.clear();
                        setUpMap();
                    }


                }

                // Unlike the other cases, this one goes on to super.onOptionsItemSelected instead
                // of returning true.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a GMT window that starts the given number of hours back and ends 30 minutes
     * (1,800,000 ms) ahead of now. Both ends are formatted as 12-digit ddMMyyyyHHmm strings. For
     * hours=24 the start is now minus 86,400,000 ms, which still fits in an int.
     */
    private void showHistoryPath(int hours){
        Date dtNow = new Date(System.currentTimeMillis() + 30 * 60 * 1000);
        Date dtLast = new Date(System.currentTimeMillis() - (hours * 60 * 60 * 1000));

        DateFormat df = new SimpleDateFormat("ddMMyyyyHHmm");
        df.setTimeZone(TimeZone.getTimeZone("gmt"));

        String endDts = df.format(dtNow);
        String startDts = df.format(dtLast);

        LoadUnitHistory loadUnitHistory = new LoadUnitHistory(startDts, endDts);
        // The history request runs on a background thread. The path is drawn in
        // LoadUnitHistory.onPostExecute.
        loadUnitHistory.execute((Void) null);
    }

    /**
     * Each time the activity becomes visible, the map setup is applied again and periodic
     * refreshing restarts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();

        refreshUnitInfoAsync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulled so that the next refreshUnitInfoAsync starts with a fresh Timer; a cancelled
        // Timer cannot schedule tasks again.
        mTimer.cancel();
        mTimer = null;
    }

    /**
     * Runs from both onCreate and onResume. The map is looked up and drawn only while mMap is
     * null, but the saved map type and both listeners are applied again on every call.
     */
    private void setUpMapIfNeeded() {
        mapTypePreferences = getSharedPreferences("isMapStandard", MODE_PRIVATE);
        mapTypePrefsEditor = mapTypePreferences.edit();
        mapTypeButton = (ImageButton) findViewById(R.id.mapTypeButton);
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }

        isMapStandard = mapTypePreferences.getInt("isMapStandard", -1);
        // The button always shows the other type, which is the one a tap switches to. Value 1
        // means normal with a hybrid icon, 2 means hybrid with a standard icon, and a missing
        // value means normal. Any other stored value leaves the map type as it is.
        if (isMapStandard != -1 && isMapStandard == 1) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapTypeButton.setImageResource(R.drawable.hybrid_map);

        } else if(isMapStandard != -1 && isMapStandard == 2){
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            mapTypeButton.setImageResource(R.drawable.standard_map);

        }else if(isMapStandard == -1){
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mapTypeButton.setImageResource(R.drawable.hybrid_map);
        }

        // Switches between the two types and saves the choice with apply, which writes in the
        // background.
        mapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    mapTypeButton.setImageResource(R.drawable.hybrid_map);
                    mapTypePrefsEditor.putInt("isMapStandard", 1);
                    mapTypePrefsEditor.apply();
                } else if(mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    mapTypeButton.setImageResource(R.drawable.standard_map);
                    mapTypePrefsEditor.putInt("isMapStandard", 2);
                    mapTypePrefsEditor.apply();
                }
            }
        });

        // Returning false keeps the map's default marker behaviour after the panel is filled.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                SetMarkerInfo(marker);
                return false;
            }
        });
    }

    /**
     * A full redraw from the cache, with the camera fitted to the units.
     */
    private void setUpMap() {
        LoadUnits(true);
    }

    /**
     * Finds the cached unit whose RegistrationNo equals the marker title and shows its cached
     * speed and status. It blanks the fields that LoadUnitSummary fills, then starts that task. No
     * match changes nothing. Several matches each start a task, and the last one sets
     * mSelectedUnitId.
     */
    private void SetMarkerInfo(Marker marker){
        String unitName = marker.getTitle();

        for(UnitResponse response : CacheProvider.mUnitList){
            if(response.RegistrationNo.equals(unitName)){
                mSelectedUnitId = response.Id;

                ((TextView)findViewById(R.id.txtUnitName)).setText(response.RegistrationNo);
                ((TextView)findViewById(R.id.txtSpeed)).setText(String.valueOf(response.Speed));
                ((TextView)findViewById(R.id.txtTrackingStatus)).setText(response.StatusText);
                ((TextView)findViewById(R.id.txtDateTime)).setText("");
                ((TextView)findViewById(R.id.txtAddress)).setText("");

                // These five fields are written only in portrait, the same as in
                // LoadUnitSummary.onPostExecute.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    ((TextView)findViewById(R.id.txtIgnitionOnTime)).setText("");
                    ((TextView)findViewById(R.id.txtIgnitionOffTime)).setText("");
                    ((TextView)findViewById(R.id.txtTotalKm)).setText("");
                    ((TextView)findViewById(R.id.txtLatLon)).setText("");
                    ((TextView)findViewById(R.id.txtDriver)).setText("");
                }

                LoadUnitSummary loadUnitSummary = new LoadUnitSummary(response.Id);
                loadUnitSummary.execute((Void) null);
            }
        }
    }

    /**
     * Draws everything from CacheProvider without any network call. It clears the map, puts back
     * the history path and its start marker, then adds one marker per filtered unit, coloured by
     * StatusColor and rotated by Heading.
     */
    private void LoadUnits(boolean addZoom){
        Marker marker;
        mMap.clear();
        if(CacheProvider.HistoryPathOptions != null){
            // The stored Polyline is replaced because mMap.clear removed the old one.
            CacheProvider.HistoryPath = mMap.addPolyline(CacheProvider.HistoryPathOptions);
            mMap.addMarker(CacheProvider.HistoryStartMarkerOptions.position(CacheProvider.historyMarkerPosition));
        }
        if(CacheProvider.mFilteredUnitList != null && !CacheProvider.mFilteredUnitList.isEmpty()) {
            ArrayList<Marker> markers = new ArrayList<>();

            int drawable;
            for (UnitResponse response : CacheProvider.mFilteredUnitList) {
                drawable = GetResourceId(response.StatusColor);
                marker = mMap.addMarker((new MarkerOptions())
                        .position(new LatLng(response.Latitude, response.Longitude))
                        .title(response.RegistrationNo)
                        .icon(BitmapDescriptorFactory.fromResource(drawable))
                        .rotation((float)response.Heading));
                markers.add(marker);
            }
            // With one unit, the panel fills automatically. The camera zooms to level 15 on that
            // unit only when addZoom is set.
            if(markers.size() == 1){
                //Tek cihaz varsa ekranda tam haritayı kaplasın
                SetMarkerInfo(markers.get(0));
                if(addZoom){
                    CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15);
                    mMap.animateCamera(zoom);
                }

            }else if(addZoom){
                //Birden fazla işaretçi varsa tüm işaretçiler ekranda olacak şekilde re-zoom yapalım
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker m : markers) {
                    builder.include(m.getPosition());
                }
                LatLngBounds latLngBounds = builder.build();
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                // Padding is 10% of screen width, so a 1080 px-wide screen leaves 108 px between
                // the outermost markers and the edge. The bounds are fitted to the full display
                // size given here.
                int padding = (int)(width * 0.10); //ekranda çizgi ile harita arasındaki boşluk oranı

                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding);
                mMap.animateCamera(cu);
            }
        }
    }

    /**
     * Maps a status colour name to its marker drawable. The String switch matches exactly and is
     * case-sensitive, and any unknown name falls back to the green icon.
     */
    public int GetResourceId(String color){
        int drawable;
        switch (color){
            case "green":
                drawable = R.drawable.green_0000;
                break;
            case "yellow":
                drawable = R.drawable.yellow_0000;
                break;
            case "black":
                drawable = R.drawable.black_0000;
                break;
            case "orange":
                drawable = R.drawable.orange_0000;
                break;
            case "red":
                drawable = R.drawable.red_0000;
                break;
            case "blue":
                drawable = R.drawable.blue_0000;
                break;
            case "purple":
                drawable = R.drawable.purple_0000;
                break;
            default:
                drawable = R.drawable.green_0000;
                break;
        }

        return drawable;
    }

    public void refreshUnitInfoAsync() {
        // The Handler is bound to the calling thread, which is the main thread from onResume. Each
        // timer tick posts there, so the AsyncTask is executed from the UI thread instead of the
        // Timer's background thread.
        final Handler handler = new Handler();
        if(mTimer != null){
            mTimer.cancel();
        }
        mTimer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    public void run() {
                        // Any exception from creating or starting the task is dropped, so one
                        // failed tick does not throw on the main thread.
                        try {
                            RefreshUnitLocations refreshLocations = new RefreshUnitLocations();
                            refreshLocations.execute((Void) null);

                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        // The first run has no delay, then one runs every mRequestPeriod ms until onStop cancels
        // the timer.
        mTimer.schedule(doAsynchronousTask, 0, mRequestPeriod);
    }

    /**
     * Leaving the screen drops the history state, so the next visit starts with no path and the
     * toggle off.
     */
    @Override
    public void onBackPressed() {
        CacheProvider.HistoryPath = null;
        CacheProvider.HistoryPathOptions = null;
        CacheProvider.ShowHistory = false;
        CacheProvider.IsPopupMenuItemSelected = false;
        super.onBackPressed();
    }

    /**
     * Fetches the current position of every filtered unit, then repaints the markers from the
     * server's answer. It writes speed, position, heading and status back into the cached
     * UnitResponse objects, so later calls to LoadUnits and SetMarkerInfo show fresh values.
     */
    public class RefreshUnitLocations extends AsyncTask<Void, Void, List<UnitLocationResponse>> {
        @Override
        protected List<UnitLocationResponse> doInBackground(Void... params) {
            List<UnitLocationResponse> unitList = null;

            // The ids are comma-joined: 5, 9 and 12 build ",5,9,12", and replaceFirst removes the
            // leading comma to give "5,9,12". An empty or null list leaves an empty path segment.
            String mUnitIds = "";

            if(CacheProvider.mFilteredUnitList != null && !CacheProvider.mFilteredUnitList.isEmpty()) {
                for (UnitResponse unit : CacheProvider.mFilteredUnitList) {
                    mUnitIds += "," + unit.Id;
                }
                mUnitIds = mUnitIds.replaceFirst(",", "");
            }

            RestClient client = new RestClient(CacheProvider.ServiceUrl + "/integrations/unit/GetUnitLocation/" + mUnitIds + "/" + CacheProvider.LanguageCode);
            client.AddHeader("Authorization", "Bearer " + CacheProvider.AccessToken);

            try {
                // Request errors are only logged. A null response then gives a null result, and
                // onPostExecute returns early, so the map stays as it was.
                client.Execute(RestClient.RequestMethod.GET);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A TypeToken subclass keeps the generic element type, which erasure would otherwise
            // lose, so Gson builds UnitLocationResponse elements.
            Type unitListType = new TypeToken<ArrayList<UnitLocationResponse>>() {
            }.getType();

            String response = client.getResponse();
            if (response != null) {
                unitList = new Gson().fromJson(response, unitListType);
            }

            return unitList;
        }

        @Override
        protected void onPostExecute(List<UnitLocationResponse> result) {
            if(result == null){
                return;
            }
            // Every successful tick clears and repaints the whole map.
            mMap.clear();

            if(CacheProvider.HistoryPathOptions != null){
                CacheProvider.HistoryPath = mMap.addPolyline(CacheProvider.HistoryPathOptions);
                mMap.addMarker(CacheProvider.HistoryStartMarkerOptions.position(CacheProvider.historyMarkerPosition));
            }
            if(CacheProvider.mFilteredUnitList != null && !CacheProvider.mFilteredUnitList.isEmpty()) {

                ArrayList<Marker> markers = new ArrayList<>();

                int drawable;
                // Markers come from the server list, titled with Nm. The cached list is used only
                // to find which units to update.
                for (UnitLocationResponse response : result) {
                    drawable = GetResourceId(response.Cl);

                    angle = (float) response.Hd;

                    markers.add(mMap.addMarker((new MarkerOptions())
                            .position(new LatLng(response.Lt, response.Ln))
                            .title(response.Nm)
                            .icon(BitmapDescriptorFactory.fromResource(drawable))
                            .rotation(angle)));

                    // Each response is matched to cached units by Id with a scan of the filtered
                    // list.
                    for (UnitResponse unit : CacheProvider.mFilteredUnitList) {
                        if (unit.Id == response.Id){
                            unit.Speed = response.Sp;
                            unit.Latitude = response.Lt;
                            unit.Heading = response.Hd;
                            unit.Longitude = response.Ln;
                            unit.StatusText = response.St;
                        }
                    }

                    // Only speed and status update live. The other panel fields keep the values
                    // from the last summary request.
                    if(mSelectedUnitId == response.Id){
                        ((TextView)findViewById(R.id.txtSpeed)).setText(String.valueOf(response.Sp));
                        ((TextView)findViewById(R.id.txtTrackingStatus)).setText(response.St);
                    }
                }

                // With one unit and a history range chosen, the current position is appended to
                // the stored PolylineOptions. The path therefore grows with each tick and keeps
                // those points for later redraws.
                if(markers.size() == 1 && CacheProvider.HistoryPathOptions != null &&
                        CacheProvider.ShowHistory && CacheProvider.IsPopupMenuItemSelected){
                    LatLng latLng = markers.get(0).getPosition();
                    CacheProvider.HistoryPathOptions.add(latLng);
                    mMap.addPolyline(CacheProvider.HistoryPathOptions);
                }
                // Keep-on-screen recentres only when the single unit has left the visible region,
                // and it keeps the zoom level.
                if(markers.size() == 1 && CacheProvider.KeepOnScreen){
                    //Tek Cihaz ekrandaysa KeepOnScreen ı harekete geçireceğiz
                    Marker keepMarker = markers.get(0);
                    if(!mMap.getProjection().getVisibleRegion().latLngBounds.contains(keepMarker.getPosition())){
                        //Eğer cihazın bulunduğu yer haritanın şuan gösterdiği alanda değilse işlem yapay
                        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(keepMarker.getPosition(), mMap.getCameraPosition().zoom);
                        mMap.animateCamera(zoom);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches one unit's daily summary and writes it into the panel fields on the main thread.
     */
    public class LoadUnitSummary extends AsyncTask<Void, Void, DailySummaryResponse> {

        private int mUnitId;

        LoadUnitSummary(int unitId) {
            mUnitId = unitId;
        }

        @Override
        protected DailySummaryResponse doInBackground(Void... params) {

            // Starts from an empty object, so a null response reaches onPostExecute as default
            // field values instead of null.
            DailySummaryResponse result = new DailySummaryResponse();

            RestClient client = new RestClient(CacheProvider.ServiceUrl + "/integrations/unit/getdailysummary/" + String.valueOf(mUnitId) + "/" + CacheProvider.LanguageCode);
            client.AddHeader("Authorization", "Bearer " + CacheProvider.AccessToken);

            try {
                client.Execute(RestClient.RequestMethod.GET);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String response = client.getResponse();
            if (response != null)
            {
                result = new Gson().fromJson(response, DailySummaryResponse.class);
            }

            return result;
        }

        @Override
        protected void onPostExecute(DailySummaryResponse result) {

            ((TextView)findViewById(R.id.txtSpeed)).setText(String.valueOf(result.Speed));
            ((TextView)findViewById(R.id.txtTrackingStatus)).setText(result.Status);
            ((TextView)findViewById(R.id.txtDateTime)).setText(result.UpdateTime);
            ((TextView)findViewById(R.id.txtAddress)).setText(result.Region);

            // In portrait the coordinates and the driver's name and phone are each joined with a
            // single space.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                ((TextView)findViewById(R.id.txtIgnitionOnTime)).setText(String.valueOf(result.IgnitionOnTime));
                ((TextView)findViewById(R.id.txtIgnitionOffTime)).setText(String.valueOf(result.IgnitionOffTime));
                ((TextView)findViewById(R.id.txtTotalKm)).setText(String.valueOf(result.TotalKm));
                ((TextView)findViewById(R.id.txtLatLon)).setText(String.valueOf(result.Latitude) + " " + String.valueOf(result.Longitude));
                ((TextView)findViewById(R.id.txtDriver)).setText(result.DriverName + " " + result.DriverPhone);
            }


        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches the stored positions of the filtered units between two GMT timestamps. It turns them
     * into a polyline and a start marker, both kept in CacheProvider so that later redraws can
     * paint them again.
     */
    public class LoadUnitHistory extends AsyncTask<Void, Void, List<UnitLocationResponse>> {

        private String startDts;
        private String endDts;

        public LoadUnitHistory(String startDts, String endDts){
            this.startDts = startDts;
            this.endDts = endDts;
        }

        @Override
        protected List<UnitLocationResponse> doInBackground(Void... params) {
            // Starts empty, so a null response leads onPostExecute into its no-history branch.
            List<UnitLocationResponse> unitPositions = new ArrayList<UnitLocationResponse>();

            String mUnitIds = "";

            if(CacheProvider.mFilteredUnitList != null && !CacheProvider.mFilteredUnitList.isEmpty()) {
                for (UnitResponse unit : CacheProvider.mFilteredUnitList) {
                    mUnitIds += "," + unit.Id;
                }
                mUnitIds = mUnitIds.replaceFirst(",", "");
            }

            // The path segments go in this order: ids, language code, start time, end time.
            RestClient client = new RestClient(CacheProvider.ServiceUrl + "/integrations/unit/GetUnitHistory/" + mUnitIds + "/" + CacheProvider.LanguageCode + "/" + startDts + "/" + endDts);
            client.AddHeader("Authorization", "Bearer " + CacheProvider.AccessToken);

            try {
                client.Execute(RestClient.RequestMethod.GET);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Type unitListType = new TypeToken<ArrayList<UnitLocationResponse>>() {
            }.getType();

            String response = client.getResponse();
            if (response != null) {
                unitPositions = new Gson().fromJson(response, unitListType);
            }

            return unitPositions;
        }

        @Override
        protected void onPostExecute(List<UnitLocationResponse> result) {
            // Each history load replaces any earlier path, start marker options and point list.
            CacheProvider.HistoryMarkerLocations = new ArrayList<LatLng>();
            CacheProvider.HistoryPathOptions = new PolylineOptions();
            CacheProvider.HistoryStartMarkerOptions = new MarkerOptions();
            Toast toast;
            // With no points, a toast is shown and the toggle is reset. HistoryPathOptions is
            // nulled so that redraws skip the path. The new marker options and point list are left
            // empty.
            if(result.size() == 0){
                toast = Toast.makeText(MapsActivity.this, getResources().getString(R.string.noHistory), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 80);
                toast.show();
                historyItmMenu.setChecked(false);
                historyItmMenu.setIcon(getResources().getDrawable(R.drawable.ic_action_directions));
                CacheProvider.ShowHistory = false;
                CacheProvider.HistoryPathOptions = null;
                return;
            }

            // Each point goes into both the polyline and the point list, in the order the server
            // returned them.
            for (UnitLocationResponse location : result) {
                CacheProvider.HistoryPathOptions.add(new LatLng(location.Lt, location.Ln));

                CacheProvider.HistoryMarkerLocations.add(new LatLng(location.Lt, location.Ln));
            }
            // A 5-pixel red line whose segments follow great-circle arcs.
            CacheProvider.HistoryPathOptions.width(5).color(Color.RED).geodesic(true);
            // Drawn on top of the current markers without clearing the map first.
            mMap.addPolyline(CacheProvider.HistoryPathOptions);

            // The first returned point marks the start. Its position is stored so that LoadUnits
            // and the refresh task can put the start marker back after clearing the map.
            CacheProvider.historyMarkerPosition = CacheProvider.HistoryMarkerLocations.get(0);
            CacheProvider.HistoryStartMarker = mMap.addMarker(CacheProvider.HistoryStartMarkerOptions.position(CacheProvider.historyMarkerPosition));
        }

        @Override
        protected void onCancelled() {
        }
    }
}
