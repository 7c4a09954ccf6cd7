/*
 * Robolectric tests for the MPS dialog builders and the wait dialog. They check which listener
 * each button runs, that a button given a null listener dismisses its dialog, and that back press
 * cancels only a cancelable wait dialog. Each test builds a dialog on a started activity, shows
 * it, clicks buttons found by their layout ids and records the listener calls in the shared calls
 * list.
 */
package ralrano.core.component;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ralrano.core.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MPSDialogTest {

    private Activity activity;
    /**
     * Records what each listener receives, in call order; each test gets a new instance and so an
     * empty list.
     */
    private final List<Object> calls = new ArrayList<Object>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void alertButtonsRunTheirListenersWithTheDialog() {
        MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(activity);
        builder.setTitle(R.string.dialog_general_title);
        builder.setMessage("msg");
        // The positive listener stores the dialog it is given, so the test can check that it is
        // the same instance create returned.
        builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, d -> calls.add(d));
        builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, d -> calls.add("negative"));
        MPSAlert2BDialog dialog = builder.create();
        dialog.show();

        assertEquals("msg", ((TextView) dialog.findViewById(R.id.mps_dialog_message)).getText().toString());
        dialog.findViewById(R.id.mps_dialog_positive).performClick();
        dialog.findViewById(R.id.mps_dialog_negative).performClick();
        assertSame(dialog, calls.get(0));
        assertEquals("negative", calls.get(1));
        // Buttons with listeners leave the dialog open, so closing it is left to the listener.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void nullListenerDismisses() {
        MPSAlert1BDialog.Builder one = new MPSAlert1BDialog.Builder(activity);
        one.setMessage(R.string.aq_wait_msg);
        // A null listener is expected to make the button simply dismiss the dialog.
        one.setOnPositiveClickListener(R.string.dialog_btn_confirm, null);
        Dialog alert = one.create();
        alert.show();
        // The one-button alert sets its negative button to GONE.
        assertEquals(View.GONE, alert.findViewById(R.id.mps_dialog_negative).getVisibility());
        alert.findViewById(R.id.mps_dialog_positive).performClick();
        assertFalse(alert.isShowing());

        TextView custom = new TextView(activity);
        MPSCustom2BDialog.Builder two = new MPSCustom2BDialog.Builder(activity);
        two.setCustomView(custom);
        two.setOnPositiveClickListener(R.string.dialog_btn_confirm, d -> calls.add(d));
        two.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
        MPSCustom2BDialog dialog = two.create();
        dialog.show();
        // The custom view is placed inside the mps_dialog_custom container, so that container
        // becomes its parent.
        assertSame(dialog.findViewById(R.id.mps_dialog_custom), custom.getParent());
        dialog.findViewById(R.id.mps_dialog_negative).performClick();
        assertFalse(dialog.isShowing());
        // Only the negative button was clicked, so the positive listener never ran.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void waitDialogCancelRunsItsListenerOnlyWhenCancelable() {
        MPSWaitDialog wait = new MPSWaitDialog(activity, R.string.aq_wait_msg, true, () -> calls.add("cancel"));
        wait.show();
        wait.onBackPressed();
        // Runs the dismiss and cancel messages posted to the main looper before the dialog state
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());
        assertEquals(1, calls.size());

        // With cancelable false, back press leaves the dialog showing and no cancel call is added,
        // so the count stays at one.
        MPSWaitDialog fixed = new MPSWaitDialog(activity, R.string.aq_wait_msg, false, () -> calls.add("cancel"));
        fixed.show();
        fixed.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fixed.isShowing());
        assertEquals(1, calls.size());
    }
}
