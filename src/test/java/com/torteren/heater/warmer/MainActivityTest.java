/*
 * Exercises MainActivity under Robolectric through its battery readout, heat-level buttons and
 * heat cycle. Each test starts from an activity launched after a battery broadcast. It presses
 * buttons found by their text, then reads views, the image's drawable resource and the activity's
 * fields. The cycle tests poll for live worker threads, then check that back or a rotation lets
 * each of them end, and teardown presses back so no cycle outlives its test.
 */
package com.torteren.heater.warmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    // The phone sends the sticky battery broadcast before the launch.
    @Before
    public void launch() {
        // 312 tenths of a degree is the first value the screen should show, as 31.2.
        sendBattery(312);
        // setup() takes the activity through create, start and resume, so its views exist when the
        // tests read them.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
    }

    // Back stops the heat cycle's threads.
    @After
    public void leave() {
        // After the rotation test this acts on the recreated activity, since that test reassigns
        // the field.
        activity.onBackPressed();
    }

    @Test
    public void opensTheMainScreenUnderTheActionBarAtLevelZero() {
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        assertEquals(R.drawable.level_00, image());
    }

    @Test
    public void showsTheBatteryTemperatureAndFollowsItsBroadcasts() {
        assertEquals("31.2", text(R.id.cpuTemperatureTextView));
        sendBattery(355);
        // Robolectric delivers the broadcast on the main looper, so the looper must be idled
        // before the text can read 35.5.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("35.5", text(R.id.cpuTemperatureTextView));
    }

    @Test
    public void increaseRaisesTheLevelToFiveAtMost() {
        press("Increase");
        assertEquals("ON", text(R.id.status_text_view));
        // The first press gives level 1 and five more would reach 6, so the expected 5 shows the
        // cap.
        for (int i = 0; i < 5; i++) {
            press("Increase");
        }
        assertEquals(5, activity.heatLevel);
        assertEquals(R.drawable.level_05, image());
    }

    @Test
    public void decreaseLowersTheLevelAndShowsOffAtZero() {
        press("Increase");
        press("Decrease");
        assertEquals(R.drawable.level_00, image());
        // The first Decrease already brought level 1 back to 0, so this press checks that the
        // level stays at 0.
        press("Decrease");
        assertEquals(0, activity.heatLevel);
        assertEquals("OFF", text(R.id.status_text_view));
    }

    @Test
    public void heatCycleRunsTheLevelsWorkerCount() throws InterruptedException {
        press("Increase");
        // If fewer workers are live when polling gives up, the returned list is short and this
        // fails.
        assertEquals(activity.threadCount[1], awaitWorkers().size());
    }

    @Test
    public void backStopsTheCycleEndsEveryWorkerAndCloses() throws InterruptedException {
        press("Increase");
        List<Thread> workers = awaitWorkers();
        activity.onBackPressed();
        assertFalse(activity.isRuning);
        assertEnded(workers);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationEndsTheOldCycleAndItsWorkers() throws InterruptedException {
        press("Increase");
        List<Thread> threads = awaitWorkers();
        // smartHeatThread must end as well as the workers.
        threads.add(activity.smartHeatThread);
        activity = controller.recreate().get();
        assertEnded(threads);
    }

    static void assertEnded(List<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            // Waits up to 5 s per thread, and a thread still alive after that fails the test.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    static void sendBattery(int tenthsOfDegree) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
    }

    // Level 1 starts after level 0's 5 s rest.
    List<Thread> awaitWorkers() throws InterruptedException {
        List<Thread> live = new ArrayList<>();
        // Allows at most 200 tries of 50 ms, about 10 s in all, which has to cover the wait before
        // level 1's workers start.
        for (int tries = 0; tries < 200 && live.size() < activity.threadCount[1]; tries++) {
            Thread.sleep(50);
            live.clear();
            // Scans a shallow copy of the array and skips null slots and ended threads. The list
            // is rebuilt on each try, so only threads alive on the latest try count.
            for (Thread worker : activity.threads.clone()) {
                if (worker != null && worker.isAlive()) {
                    live.add(worker);
                }
            }
        }
        return live;
    }

    void press(String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The match ignores case and accepts any text containing the label, so the first view
        // found is clicked, and finding none throws.
        found.get(0).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int image() {
        return shadowOf(activity.heatLevelImageView.getBackground()).getCreatedFromResId();
    }
}
