/*
 * Binds a list of UnitResponse records to row views that show each unit's registration, region,
 * update time, speed, status text and a colored status square. Users toggle rows with checkItem
 * and collect them with getSelectedUnits. Rows for blockable, unselected units show block and
 * unblock buttons. Each button asks for confirmation and then runs BlockUnitTask or
 * UnblockUnitTask. Both tasks call the same BlockUnit endpoint off the UI thread, with a true or
 * false flag, and report the HTTP result in a dialog. The context field is shared state that
 * getView sets from the parent, and every dialog and task depends on it.
 */
package tr.com.rallarel.rallarel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UnitListAdapter extends BaseAdapter {

    /**
     * Held by reference: the constructor and updateResults store the caller's list as is, so
     * checkItem writes into that same list.
     */
    private List<UnitResponse> mUnitList;
    private LayoutInflater mInflater;
    private static final String TAG = "UnitList";

    /**
     * Assigned only in getView from the parent view, so it is null until the first row is built.
     * The click dialogs and both tasks' result dialogs read it.
     */
    Context context;

    /**
     * The activity is used only to obtain the inflater; the context field is not set here.
     */
    public UnitListAdapter(Activity context, List<UnitResponse> unitlist) {
        super();

        this.mInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        mUnitList = unitlist;
    }

    @Override
    public int getCount() {
        return mUnitList.size();
    }

    @Override
    public UnitResponse getItem(int position) {
        return mUnitList.get(position);
    }

    /**
     * Flips IsSelected from its current value, so two calls on the same position restore the
     * original state.
     */
    public void checkItem(int position, boolean isChecked) {
        UnitResponse resp = getItem(position);

        //invert the value
        resp.IsSelected = !resp.IsSelected;

        // The item is the same object already in the list. notifyDataSetChanged rebuilds the rows
        // so the check icon, row background and button visibility follow the new flag.
        mUnitList.set(position, resp);
        notifyDataSetChanged();
    }

    public List<UnitResponse> getSelectedUnits() {

        // Builds a new list in backing-list order that holds the same UnitResponse objects; it is
        // empty when nothing is selected.
        List<UnitResponse> ls = new ArrayList<UnitResponse>();

        for (UnitResponse u : mUnitList)
            if (u.IsSelected)
                ls.add(u);

        return ls;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id points at a different unit once updateResults replaces or
        // reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //row layout
        View view = mInflater.inflate(R.layout.unitrow_layout, null);

        // Each call overwrites this with the latest parent's context, which the dialogs and tasks
        // started from any row then use.
        context = parent.getContext();

        //views of the layout
        TextView mUnitName = (TextView) view.findViewById(R.id.unitname);
        TextView mUpdatetime = (TextView) view.findViewById(R.id.updatetime);
        TextView mRegion = (TextView) view.findViewById(R.id.region);
        TextView mUnitImage = (TextView) view.findViewById(R.id.unitimage);
        TextView mSpeed = (TextView) view.findViewById(R.id.speed);
        TextView mStatus = (TextView) view.findViewById(R.id.status);
        ImageView mCheck = (ImageView) view.findViewById(R.id.imgCheck);
        ImageButton mBlockButton = (ImageButton) view.findViewById(R.id.blockButton);
        ImageButton mUnblockButton = (ImageButton) view.findViewById(R.id.unblockButton);

        // The click listeners read mData and unitId, so both must stay effectively final.
        UnitResponse mData = mUnitList.get(position);

        final int unitId = mData.Id;

        // Both buttons are hidden when the unit cannot be blocked or is selected; otherwise both
        // stay visible.
        if (!mData.IsBlockable || mData.IsSelected) {
            mBlockButton.setVisibility(View.GONE);
            mUnblockButton.setVisibility(View.GONE);
        }


        // White is the fallback for any StatusColor not matched below. For example "green" becomes
        // #5C8A2D, while an unknown value keeps the square white. A null StatusColor throws
        // NullPointerException at the switch, as Java string switches do.
        String colorUnit = "#ffffff";

        //status color
        switch (mData.StatusColor) {
            case "red":
                colorUnit = "#A62929";
                break;
            case "yellow":
                colorUnit = "#e6d800";
                break;
            case "orange":
                colorUnit = "#ec9e2f";
                break;
            case "green":
                colorUnit = "#5C8A2D";
                break;
            case "purple":
                colorUnit = "#93607d";
                break;
            case "blue":
                colorUnit = "#2185C5";
                break;
            case "black":
                colorUnit = "#e0e0e0";
                break;

            default:
                break;
        }

        mUnitName.setText(mData.RegistrationNo);


        mRegion.setText(mData.Region);

        mUpdatetime.setText(mData.UpdateTime);
        mUnitImage.setBackgroundColor(Color.parseColor(colorUnit));
        // Speed is a double, so it prints with a decimal part; for example 42 shows as "42.0".
        mSpeed.setText(String.valueOf(mData.Speed));
        mStatus.setText(mData.StatusText);

        // Selected rows get a light blue background and the selected icon; unselected rows are
        // white with the unchecked icon.
        view.setBackgroundColor(Color.parseColor(mData.IsSelected ? "#b2d9ef" : "#ffffff"));

        mCheck.setImageResource(
                !mData.IsSelected ? R.drawable.unchecked :
                        R.drawable.ic_action_selected);


        mBlockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The task starts only from the positive button; the negative button just
                // dismisses the dialog.
                new AlertDialog.Builder(context)
                        .setMessage(context.getResources().getString(R.string.confirmBlock))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                Log.d(TAG, "" + mData.RegistrationNo);
                                BlockUnitTask task = new BlockUnitTask(unitId);
                                // A new task is created per confirmation, since an AsyncTask
                                // instance can be executed only once.
                                task.execute((Void) null);
                            }
                        }).setNegativeButton(android.R.string.no, null).show();

            }
        });

        // Same confirm-then-run flow as the block button, but it starts UnblockUnitTask.
        mUnblockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                new AlertDialog.Builder(context)
                        .setMessage(context.getResources().getString(R.string.confirmUnblock))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {
                                Log.d(TAG, "" + mData.RegistrationNo);
                                UnblockUnitTask task = new UnblockUnitTask(unitId);
                                task.execute((Void) null);
                            }
                        }).setNegativeButton(android.R.string.no, null).show();

            }
        });

        return view;
    }

    /**
     * Replaces the list by reference, without copying, and redraws; selection flags now come from
     * the new items.
     */
    public void updateResults(List<UnitResponse> results) {
        //Triggers the list update
        mUnitList = results;
        notifyDataSetChanged();
    }

    /**
     * Sends the block request for one unit id and shows the outcome in a dialog built on the
     * adapter's context field.
     */
    public class BlockUnitTask extends AsyncTask<Void, Void, Void> {

        private int mUnitId;

        /**
         * doInBackground writes this and onPostExecute reads it; AsyncTask makes the background
         * write visible on the UI thread.
         */
        int statusCode;

        BlockUnitTask(int unitId) {
            this.mUnitId = unitId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The trailing flag true marks a block; for example id 17 gives ServiceUrl +
            // "/integrations/unit/BlockUnit/17/true".
            String address = CacheProvider.ServiceUrl + "/integrations/unit/BlockUnit/" + String.valueOf(mUnitId) + "/true";
            RestClient client = new RestClient(address);

            client.AddHeader("Authorization", "Bearer " + CacheProvider.AccessToken);

            // Exceptions are only printed. The response code is still read afterwards and judged
            // below.
            try {
                //Connection with retrieve response from web service
                client.Execute(RestClient.RequestMethod.GET);

            } catch (Exception e) {
                e.printStackTrace();
            }

            statusCode = client.getResponseCode();

            return null;

        }

        @Override
        protected void onPostExecute(final Void success) {

            // Runs on the UI thread. Only exactly 200 counts as success; any other code shows the
            // failure message.
            if (statusCode == 200) {
                // Create a new AlertDialog using the AlertDialog.Builder
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

// Use the Builder class for convenient dialog construction
                builder.setMessage(context.getResources().getString(R.string.blockSuccessful))
                        .setCancelable(true)
                        .setPositiveButton(context.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
// Create the AlertDialog object and show it
                builder.create().show();
            } else {
                // Create a new AlertDialog using the AlertDialog.Builder
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

// Use the Builder class for convenient dialog construction
                builder.setMessage(context.getResources().getString(R.string.blockNotSuccessful))
                        .setCancelable(true)
                        .setPositiveButton(context.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
// Create the AlertDialog object and show it
                builder.create().show();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Mirror of BlockUnitTask that sends the flag false and shows the unblock messages.
     */
    public class UnblockUnitTask extends AsyncTask<Void, Void, Void> {

        private int mUnitId;

        int statusCode;

        UnblockUnitTask(int unitId) {
            this.mUnitId = unitId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Same path as blocking; only the final /false differs.
            String address = CacheProvider.ServiceUrl + "/integrations/unit/BlockUnit/" + String.valueOf(mUnitId) + "/false";
            RestClient client = new RestClient(address);

            client.AddHeader("Authorization", "Bearer " + CacheProvider.AccessToken);

            try {
                //Connection with retrieve response from web service
                client.Execute(RestClient.RequestMethod.GET);

            } catch (Exception e) {
                e.printStackTrace();
            }

            statusCode = client.getResponseCode();

            return null;

        }

        @Override
        protected void onPostExecute(final Void success) {

            // Same rule as BlockUnitTask: only a 200 response shows the success message.
            if (statusCode == 200) {
                // Create a new AlertDialog using the AlertDialog.Builder
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

// Use the Builder class for convenient dialog construction
                builder.setMessage(context.getResources().getString(R.string.unblockSuccessful))
                        .setCancelable(true)
                        .setPositiveButton(context.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
// Create the AlertDialog object and show it
                builder.create().show();
            } else {
                // Create a new AlertDialog using the AlertDialog.Builder
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

// Use the Builder class for convenient dialog construction
                builder.setMessage(context.getResources().getString(R.string.ublockNotSuccessful))
                        .setCancelable(true)
                        .setPositiveButton(context.getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
// Create the AlertDialog object and show it
                builder.create().show();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
