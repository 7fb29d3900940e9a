package net.raltenix.drumsequencer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import net.raltenix.drumsequencer.utils.FragmentUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Ways to act on the arrangement and sequence screens: their rows, popup menus, spinners and toasts. */
abstract class EditingTestCase extends AppTestCase {

    static final String COLOR = "#3f51b5";

    protected MainActivity start(boolean melodicSamples) {
        prefs().edit().putBoolean("shared_preferences_melodic_samples_enabled", melodicSamples).commit();
        return startApp();
    }

    /** Shows the sequencer again, as the drawer's first entry does, so its rows follow the song. */
    protected void showSequencer() {
        FragmentUtils.showSequencerFragment(main);
        idle();
    }

    /** The sequencer row of that slot, or the sequences list row of that index. */
    protected View row(int index) {
        return child(main.findViewById(android.R.id.content), R.id.layoutSequences, index);
    }

    /** The view with that id under root, then its child at each index in turn. */
    protected static View child(View root, int id, int... indices) {
        View view = root.findViewById(id);
        for (int index : indices) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    protected static View child(Dialog dialog, int id, int... indices) {
        return child(dialog.getWindow().getDecorView(), id, indices);
    }

    protected int count(int id) {
        return ((ViewGroup) main.findViewById(id)).getChildCount();
    }

    /** The action bar menu item, as the fragments on screen receive it. */
    protected void menu(int itemId) {
        shadowOf(main).clickMenuItem(itemId);
        idle();
    }

    /** Taps the anchor, then the item with that id in the popup menu it opens. */
    protected static void popupItem(View anchor, int itemId) {
        anchor.performClick();
        idle();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Picks a spinner entry as a user does: the spinner reports it, with its view, to its listener. */
    protected static void select(Spinner spinner, int position) {
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(listener);
        if (listener != null) {
            listener.onItemSelected(spinner, spinner.getAdapter().getView(position, null, spinner), position, position);
        }
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String str(int id) {
        return main.getString(id);
    }
}
