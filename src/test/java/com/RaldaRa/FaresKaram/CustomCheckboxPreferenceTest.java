/*
 * Checks that the title of a bound CustomCheckboxPreference may wrap. The test inflates the
 * preference's layout and widget layout, binds them through a test view holder, and then reads the
 * title TextView's text and its maxLines.
 */
package com.RaldaRa.FaresKaram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void theTitleWrapsOntoSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Keep every downloaded track when the cache is full");
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(preference.getLayoutResource(), new FrameLayout(context), false);
        // widget_frame is filled with the widget layout before binding, so the holder sees the
        // views a preference list would give it.
        inflater.inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        TextView title = view.findViewById(android.R.id.title);
        assertEquals("Keep every downloaded track when the cache is full", title.getText().toString());
        // Any maxLines above one means the long title is allowed to wrap.
        assertTrue(title.getMaxLines() > 1);
    }
}
