/*
 * Checks two layout behaviours under Robolectric: how ColumnGridLayoutManager picks its column
 * count from the display orientation and the view width, and whether CustomCheckboxPreference rows
 * let a long title wrap. Each test builds its view and passes it to show(). show() attaches the
 * view to a live activity at a chosen width and drains the main looper, so layout has run before
 * any assertion reads widths, span counts or child views.
 */
package com.talterio.com;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own started activity to host
     * its view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private RecyclerView show(Context context, int width, RecyclerView.LayoutManager manager,
            RecyclerView.Adapter<?> adapter) {
        RecyclerView view = new RecyclerView(context);
        view.setLayoutManager(manager);
        view.setAdapter(adapter);
        activity.setContentView(view, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        // Layout is posted to the main looper, and idling runs it so the view has its real width
        // when the caller asserts.
        shadowOf(getMainLooper()).idle();
        return view;
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeGridFitsColumnsToTheUprightWidth() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // No adapter is set, because only the measured width and the span count are read.
        RecyclerView view = show(activity, LayoutParams.MATCH_PARENT, manager, null);
        assertEquals(640, view.getWidth());
        // Upright width 360 / 3 = 120; 640 / 5 = 128 is the closest.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void portraitGridKeepsItsColumns() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // As wide as in landscape, so only the portrait display keeps 3.
        RecyclerView view = show(activity, 640, manager, null);
        assertEquals(640, view.getWidth());
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void checkboxTitleWraps() {
        // The overlay style supplies the preference theme that the adapter's row layouts are
        // inflated against.
        Context context = new ContextThemeWrapper(activity,
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title far too long to fit on one line of a phone's preference screen");
        screen.addPreference(preference);
        RecyclerView view = show(context, LayoutParams.MATCH_PARENT, new LinearLayoutManager(context),
                new PreferenceGroupAdapter(screen));
        // The screen holds one preference, so child 0 is its row.
        TextView title = view.getChildAt(0).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
