/*
 * Checks the unit list against the service: how rows render, ticking, the block and unblock
 * commands with their confirmation dialogs, and that the map button passes only the ticked units.
 * Rows are read by asking the adapter for a new view each time, so every check sees what the
 * adapter would draw at that moment.
 */
package tr.com.rallarel.rallarel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class UnitListActivityTest extends AppTestBase {

    private static View row(UnitListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.unitList);
        // Passing null as convertView asks the adapter for a view that reuses no earlier row.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int checkImage(View row) {
        // Gives the drawable's resource id, for example R.drawable.unchecked for an unticked row.
        return shadowOf(((ImageView) row.findViewById(R.id.imgCheck)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row's button, confirms, and gives the message of the dialog that answers. */
    private static String confirm(UnitListActivity activity, int position, int button) throws InterruptedException {
        // The button opens a confirmation dialog. Pressing its positive button sends the command
        // in the background, and a second dialog carries the result.
        row(activity, position).findViewById(button).performClick();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when the result dialog has replaced the confirmation as the latest dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirmation);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listsTheUnitsOfTheService() throws Exception {
        UnitListActivity activity = launchList();

        // Four units are expected from the service's units file.
        assertEquals(4, CacheProvider.mUnitList.size());
        View row = row(activity, 0);
        assertEquals("34 RL 001", text(row, R.id.unitname));
        assertEquals("Fatih, Istanbul", text(row, R.id.region));
        assertEquals("12.12.2026 18:55", text(row, R.id.updatetime));
        assertEquals("54.0", text(row, R.id.speed));
        assertEquals("Moving", text(row, R.id.status));
        // Color.parseColor turns the expected hex into the same int form that
        // ColorDrawable.getColor returns.
        assertEquals(Color.parseColor("#5C8A2D"), ((ColorDrawable) row.findViewById(R.id.unitimage).getBackground()).getColor());
        assertEquals(R.drawable.unchecked, checkImage(row));
        // a unit that can't be blocked has no block buttons
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.blockButton).getVisibility());
    }

    @Test
    public void tappingARowTicksAndUnticksIt() throws Exception {
        UnitListActivity activity = launchList();

        // Ticking highlights the row and hides both block buttons. A second tap restores the white
        // background and the block button.
        tick(activity, 0);
        View row = row(activity, 0);
        assertEquals(R.drawable.ic_action_selected, checkImage(row));
        assertEquals(Color.parseColor("#b2d9ef"), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(View.GONE, row.findViewById(R.id.blockButton).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.unblockButton).getVisibility());

        tick(activity, 0);
        row = row(activity, 0);
        assertEquals(R.drawable.unchecked, checkImage(row));
        assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.blockButton).getVisibility());
    }

    @Test
    public void blockingAUnitAnswersWithSuccessOrFailure() throws Exception {
        UnitListActivity activity = launchList();

        // Row 1 is the unit with Id 2. The service records each command as id/flag, so a block
        // gives 2/true, while an unblock of Id 1 gives 1/false.
        assertEquals(activity.getString(R.string.blockSuccessful), confirm(activity, 1, R.id.blockButton));
        assertEquals(Arrays.asList("2/true"), service.commands);

        // With the service stopped the request fails, and the app is expected to show the failure
        // message instead of crashing.
        service.stop();
        assertEquals(activity.getString(R.string.blockNotSuccessful), confirm(activity, 1, R.id.blockButton));
    }

    @Test
    public void unblockingAUnitAnswersWithSuccess() throws Exception {
        UnitListActivity activity = launchList();

        assertEquals(activity.getString(R.string.unblockSuccessful), confirm(activity, 0, R.id.unblockButton));
        assertEquals(Arrays.asList("1/false"), service.commands);
    }

    @Test
    public void theMapOpensWithTheTickedUnitsOnly() throws Exception {
        UnitListActivity activity = launchList();
        // Ticking rows 0 and 2 selects the units with Id 1 and 3, kept in list order, as the next
        // assertions check.
        tick(activity, 0, 2);

        activity.findViewById(R.id.showMapButton).performClick();

        assertEquals(2, CacheProvider.mFilteredUnitList.size());
        assertEquals(1, CacheProvider.mFilteredUnitList.get(0).Id);
        assertEquals(3, CacheProvider.mFilteredUnitList.get(1).Id);
        // Robolectric records the intent rather than starting the activity, and its component
        // names MapsActivity.
        assertEquals(MapsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
