/*
 * Tests MainActivity on its own. On launch it sizes its views from a 480×800 design to the window
 * height, logs the SDK init and shows the stored running state through the buttons' state and the
 * dots' animations. Clicks act only in the right state, and back shows an ad only while stopped.
 * launch, isActive and isAnimating are package-visible because FirewallTest uses them too.
 * ShadowLog collects log lines by tag, which is how the tests see the SDK calls.
 */
package com.pelsano.netstopfirewall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelsano.netstopfirewall.activity.MainActivity;
import com.pelsano.netstopfirewall.activity.VpnPrepareActivity;
import com.pelsano.netstopfirewall.settings.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = new PrefsStore(app);

    /** Opens the screen as the phone's launcher does and lets the first layout pass run. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the package's launcher entry, as the phone's launcher would use.
        // setup() runs the activity through create, start and resume and makes it visible. The
        // idle then runs posted work, such as layout, before the controller is returned.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static boolean isActive(MainActivity activity, int buttonId) {
        // Returns true only if the custom button_is_active attribute is among the view's current
        // drawable states.
        for (int state : activity.findViewById(buttonId).getDrawableState()) {
            if (state == R.attr.button_is_active) return true;
        }
        return false;
    }

    static boolean isAnimating(MainActivity activity, int dotsId) {
        // Assumes the background is an AnimationDrawable; any other background throws
        // ClassCastException.
        return ((AnimationDrawable) activity.findViewById(dotsId).getBackground()).isRunning();
    }

    /**
     * Expected values are design pixels times scale, rounded. For example, at scale 1.5 a width of
     * 300 becomes 450 and a margin of 90 becomes 135. The right margin is not checked.
     */
    private static void assertPlaced(View view, int width, int height, int left, int top, int bottom, float scale) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Math.round(width * scale), params.width);
        assertEquals(Math.round(height * scale), params.height);
        assertEquals(Math.round(left * scale), params.leftMargin);
        assertEquals(Math.round(top * scale), params.topMargin);
        assertEquals(Math.round(bottom * scale), params.bottomMargin);
    }

    @Test
    public void launcherOpensScreenScaledToBackgroundShowingStoredState() {
        MainActivity activity = launch().get();

        // StartAppSDK.init logs under this tag, so a non-empty list shows that init ran during
        // launch.
        assertFalse(ShadowLog.getLogsForTag("StartAppSDK").isEmpty());
        View container = activity.findViewById(R.id.buttons_container);
        // Scale is the content height over the 800 design height. A height of 1600 gives 2.0.
        float scale = activity.findViewById(android.R.id.content).getHeight() / 800f;
        assertTrue(scale > 0);
        assertEquals(View.VISIBLE, container.getVisibility());
        // The layout is mirrored: activate sits 120 from the top and deactivate 120 from the
        // bottom, while the green and red dots sit 340 from the top and bottom.
        assertPlaced(container, 480, 800, 0, 0, 0, scale);
        assertPlaced(activity.findViewById(R.id.activate_button), 300, 200, 90, 120, 0, scale);
        assertPlaced(activity.findViewById(R.id.deactivate_button), 300, 200, 90, 0, 120, scale);
        assertPlaced(activity.findViewById(R.id.green_dots_view), 300, 40, 90, 340, 0, scale);
        assertPlaced(activity.findViewById(R.id.red_dots_view), 300, 40, 90, 0, 340, scale);
        // The container's laid-out height fills the scaled 800, not only its parameters.
        assertEquals(Math.round(800 * scale), container.getHeight());

        // Nothing is running on a fresh start, so deactivate is highlighted and the red dots
        // animate.
        assertFalse(isActive(activity, R.id.activate_button));
        assertTrue(isActive(activity, R.id.deactivate_button));
        assertFalse(isAnimating(activity, R.id.green_dots_view));
        assertTrue(isAnimating(activity, R.id.red_dots_view));
    }

    @Test
    public void activateWhileStoppedVibratesOpensConsentAndFlipsButtons() {
        MainActivity activity = launch().get();

        activity.findViewById(R.id.activate_button).performClick();

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A tap on activate gives one 100 ms vibration.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VpnPrepareActivity.class.getName(), started.getComponent().getClassName());
        // The buttons flip at the click, before any service has run.
        assertTrue(isActive(activity, R.id.activate_button));
        assertFalse(isActive(activity, R.id.deactivate_button));
    }

    @Test
    public void activateAndDeactivateDoNothingInTheWrongState() {
        MainActivity activity = launch().get();

        // Deactivate while stopped starts no service.
        activity.findViewById(R.id.deactivate_button).performClick();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.setServiceRunning(true);
        // While the running flag is set, activate opens no consent screen, and 0 ms shows that no
        // vibration happened.
        activity.findViewById(R.id.activate_button).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(isActive(activity, R.id.activate_button));
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void resumedScreenFollowsServiceFlagUntilPaused() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // The screen follows the flag with no further call to the activity while it is resumed.
        prefs.setServiceRunning(true);
        assertTrue(isActive(activity, R.id.activate_button));
        assertFalse(isActive(activity, R.id.deactivate_button));
        assertTrue(isAnimating(activity, R.id.green_dots_view));
        assertFalse(isAnimating(activity, R.id.red_dots_view));
        AnimationDrawable red = (AnimationDrawable) activity.findViewById(R.id.red_dots_view).getBackground();
        // The stopped red dots rest on their first frame.
        assertEquals(red.getFrame(0), red.getCurrent());

        // Once paused, both animations stop and flag changes no longer redraw the screen: activate
        // stays highlighted after the flag is cleared.
        controller.pause();
        assertFalse(isAnimating(activity, R.id.green_dots_view));
        assertFalse(isAnimating(activity, R.id.red_dots_view));
        prefs.setServiceRunning(false);
        assertTrue(isActive(activity, R.id.activate_button));
    }

    @Test
    public void backShowsAdOnlyWhileStoppedThenCloses() {
        MainActivity stopped = launch().get();
        stopped.onBackPressed();
        // Back while stopped logs one ad and finishes the screen.
        assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").size());
        assertTrue(stopped.isFinishing());

        prefs.setServiceRunning(true);
        MainActivity running = launch().get();
        running.onBackPressed();
        // The count stays at 1: back while running shows no ad but still finishes the screen.
        assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").size());
        assertTrue(running.isFinishing());
    }

}
