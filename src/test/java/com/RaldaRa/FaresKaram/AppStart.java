package com.RaldaRa.FaresKaram;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: launches AudioplayerActivity as the launcher would, with AndroidHost acting as
 * Android for its services, and prints the track titles that the screen lists.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        host.bindable(AudioCacheService.class);
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        final RecyclerView list = controller.get().findViewById(R.id.track_list);
        host.runUntil(() -> list.getChildCount() > 0);
        System.out.println("The screen lists:");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        controller.destroy();
        host.stop();
    }
}
