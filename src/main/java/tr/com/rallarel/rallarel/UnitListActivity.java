/*
 * Shows the service's units in a list, lets rows be ticked, and opens the map with the ticked
 * ones. onCreate binds an empty adapter, then starts LoadUnitList. That task fetches the units off
 * the main thread and hands them back to fill both the adapter and CacheProvider.mUnitList. The
 * map button copies the adapter's selected units into CacheProvider.mFilteredUnitList before
 * starting MapsActivity, with an intent that carries no extras.
 */
package tr.com.rallarel.rallarel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UnitListActivity extends AppCompatActivity {

    private UnitListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_list);

        mAdapter = new UnitListAdapter(this, new ArrayList<UnitResponse>());

        ListView unitList = (ListView) findViewById(R.id.unitList);
        unitList.setAdapter(mAdapter);
        unitList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the opposite of the row's current IsSelected, so each tap toggles the
                // row.
                mAdapter.checkItem(position, !mAdapter.getItem(position).IsSelected);
            }
        });

        findViewById(R.id.showMapButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must be set before startActivity, because the intent carries no units and this
                // static field is the only handover.
                CacheProvider.mFilteredUnitList = mAdapter.getSelectedUnits();
                startActivity(new Intent(UnitListActivity.this, MapsActivity.class));
            }
        });

        new LoadUnitList().execute((Void) null);
    }

    public class LoadUnitList extends AsyncTask<Void, Void, List<UnitResponse>> {
        @Override
        protected List<UnitResponse> doInBackground(Void... params) {
            List<UnitResponse> unitList = new ArrayList<UnitResponse>();

            // The URL is ServiceUrl plus /integrations/unit/GetUnits/ plus the language code; for
            // example, with the code en it ends in GetUnits/en.
            RestClient client = new RestClient(CacheProvider.ServiceUrl + "/integrations/unit/GetUnits/" + CacheProvider.LanguageCode);
            client.AddHeader("Authorization", "Bearer " + CacheProvider.AccessToken);

            // A failed request is only logged. The response then stays null and the empty list
            // below is returned, so the screen shows no rows instead of crashing.
            try {
                client.Execute(RestClient.RequestMethod.GET);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds UnitResponse objects rather than maps.
            Type unitListType = new TypeToken<ArrayList<UnitResponse>>() {
            }.getType();

            String response = client.getResponse();
            if (response != null) {
                unitList = new Gson().fromJson(response, unitListType);
            }

            return unitList;
        }

        @Override
        protected void onPostExecute(List<UnitResponse> result) {
            // Runs on the main thread, so it may touch the adapter. The static cache is filled
            // before the rows are shown.
            CacheProvider.mUnitList = result;
            mAdapter.updateResults(result);
        }
    }
}
