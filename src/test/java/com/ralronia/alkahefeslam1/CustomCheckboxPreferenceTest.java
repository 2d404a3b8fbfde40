/*
 * Checks under Robolectric that CustomCheckboxPreference lets its title wrap. It builds the
 * preference's row through the framework getView, which binds the view, and expects the bound
 * title TextView not to be single-line.
 */
package com.ralronia.alkahefeslam1;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleIsNoLongerSingleLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");

        // A null convertView makes getView build a fresh row; the FrameLayout only serves as its
        // parent.
        View view = preference.getView(null, new FrameLayout(activity));

        TextView title = view.findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
