/*
 * Drives MainActivity through its launch, the permission flow, the menu, the laser game and the
 * ads under Robolectric. It also gives CameraViewTest its idle, launchWithCamera and camera
 * helpers. Launches go through Start.launch, which pauses the choreographer, so animations and
 * delayed posts advance only when idle moves the main looper on. Private state is read by
 * reflection: the view's mCam camera and the activity's animSetXY and adv fields. Ads are counted
 * from the log lines the ad classes write under the tag Ads, where a show ends in " show" and a
 * load ends with its request.
 */
package com.privinia.lasercat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One frame at 60 frames a second, in whole milliseconds: 1000 / 60 is 16.7.
     */
    static final long FRAME = 16;

    /**
     * Moves the clock on in steps of a frame, so that animations see each frame as on a device. A
     * layout pass holds back posted work until the next frame, so idle(FRAME) lets it run.
     */
    static void idle(long ms) {
        // For idle(40), two 16 ms steps leave 8 for the last call; idle(16) skips the loop and
        // runs a single step.
        for (; ms > FRAME; ms -= FRAME) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Launches the app with CAMERA granted before the start. */
    static ActivityController<MainActivity> launchWithCamera() throws Exception {
        // With the grant made before the start, the activity finds the permission held and makes
        // no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Start.launch();
    }

    static Camera camera(MainActivity activity) {
        // mCam is the Camera the view holds; it is null once none is open.
        return ReflectionHelpers.getField(activity.findViewById(R.id.camera), "mCam");
    }

    private static long adsShown() {
        // Only show lines end in " show", so loads are never counted.
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.endsWith(" show")).count();
    }

    private static View menuButton(MainActivity activity, int index) {
        // Menu buttons by position: the tests use 0 to start the game and 1 for more games.
        return ((ViewGroup) activity.findViewById(R.id.menu)).getChildAt(index);
    }

    private static AnimatorSet move(MainActivity activity) {
        // The activity puts a new set here for each move, so tests fetch it again rather than keep
        // an old reference.
        return ReflectionHelpers.getField(activity, "animSetXY");
    }

    private static void touch(View view, int action) {
        // One event at (1, 1) with down and event times of 0; only the action differs between
        // calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void launchShowsTheFullScreenLayout() throws Exception {
        MainActivity activity = Start.launch().get();

        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.camera) instanceof CameraView);
        assertTrue(activity.findViewById(R.id.adv_bottom) instanceof AdView);
        for (int id : new int[] {R.id.choose1, R.id.choose2, R.id.choose3, R.id.menu}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The laser's side is a fifth of the screen width, truncated: a 320-pixel-wide screen
        // gives 64.
        assertEquals((int) (metrics.widthPixels * .2), activity.findViewById(R.id.laser).getLayoutParams().width);
        assertNotNull(ReflectionHelpers.getField(activity, "adv"));
        assertNotNull(ReflectionHelpers.getField(activity, "sFun"));
    }

    @Test
    public void dueRationaleShowsOnlyTheToast() throws Exception {
        // With a rationale due for CAMERA, the activity takes its rationale branch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = Start.launch().get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.permission_need), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void cameraIsAskedForAndADeniedOrEmptyAnswerOpensNoCamera() throws Exception {
        MainActivity activity = Start.launch().get();
        // Without a grant before the start, the launch asks for CAMERA and shows no toast yet.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowToast.getLatestToast());

        // A denial and then empty result arrays together produce two toasts, the latest saying not
        // granted, and the camera never previews.
        Start.answer(activity, false);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);

        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void grantedAnswerStartsThePreview() throws Exception {
        MainActivity activity = Start.launch().get();
        // Checked without any idle: a grant starts the preview at once rather than after the
        // half-second restart.
        Start.answer(activity, true);

        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void adIsShownOnEveryOtherCallOfStartPickAndBack() throws Exception {
        MainActivity activity = launchWithCamera().get();

        // Each click or back is followed by idle(FRAME), so posted work runs before the ads are
        // counted.
        menuButton(activity, 0).performClick();
        idle(FRAME);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(1, adsShown());
        activity.findViewById(R.id.choose1).performClick();
        idle(FRAME);
        assertEquals(1, adsShown());
        activity.onBackPressed();
        idle(FRAME);
        assertEquals(2, adsShown());
    }

    @Test
    public void pickedLaserMovesFromMoveToMove() throws Exception {
        MainActivity activity = launchWithCamera().get();
        ImageView laser = activity.findViewById(R.id.laser);

        // Picking sets the laser2 image, hides the chooser and starts the first move at once.
        activity.findViewById(R.id.choose2).performClick();

        assertEquals(R.mipmap.laser2, shadowOf(laser.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.choose_layout).getVisibility());
        AnimatorSet first = move(activity);
        assertTrue(first.isRunning());
        // After 1100 ms the first set has ended and a different one is running, so each move
        // chains into the next.
        idle(1100);
        assertFalse(first.isRunning());
        assertNotSame(first, move(activity));
        assertTrue(move(activity).isRunning());
    }

    @Test
    public void touchHidesAndStopsTheLaserAndReleaseMovesItAgain() throws Exception {
        MainActivity activity = launchWithCamera().get();
        ImageView laser = activity.findViewById(R.id.laser);
        activity.findViewById(R.id.choose3).performClick();

        // Pressing hides the laser and stops its move; releasing restarts the move, but the laser
        // shows again only after 100 ms: still invisible at 99 and visible at 100.
        touch(laser, MotionEvent.ACTION_DOWN);
        assertEquals(View.INVISIBLE, laser.getVisibility());
        assertFalse(move(activity).isRunning());

        touch(laser, MotionEvent.ACTION_UP);
        assertTrue(move(activity).isRunning());
        idle(99);
        assertEquals(View.INVISIBLE, laser.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, laser.getVisibility());
    }

    @Test
    public void everyRandomSpotKeepsTheLaserOnScreen() throws Exception {
        MainActivity activity = launchWithCamera().get();
        ImageView laser = activity.findViewById(R.id.laser);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int side = laser.getLayoutParams().width;
        activity.findViewById(R.id.choose1).performClick();

        // Fifty presses and releases in turn. After each release at i = 1, 5, 9 and so on a full
        // second passes so moves run, and every other step passes no time. After each step the
        // laser's whole square must fit inside the display metrics.
        for (int i = 0; i < 50; i++) {
            touch(laser, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
            idle(i % 4 == 1 ? 1000 : 0);
            assertTrue(laser.getX() >= 0 && laser.getX() + side <= metrics.widthPixels);
            assertTrue(laser.getY() >= 0 && laser.getY() + side <= metrics.heightPixels);
        }
    }

    @Test
    public void backWhilePlayingReturnsToTheMenuAndFromTheMenuLeaves() throws Exception {
        MainActivity activity = launchWithCamera().get();
        // Starting the game and picking a laser gives the first back a game to leave.
        menuButton(activity, 0).performClick();
        activity.findViewById(R.id.choose1).performClick();

        // The first back returns to the menu and chooser with the move stopped; only a second back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.choose_layout).getVisibility());
        assertFalse(move(activity).isRunning());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreGamesOpensTheMarketElseTheWebStore() throws Exception {
        MainActivity activity = launchWithCamera().get();

        menuButton(activity, 1).performClick();
        // Robolectric starts any intent by default, so the first click goes out with the market
        // URI.
        assertEquals("market://search?q=pub:Sample+Publisher", shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "http://play.google.com/store/search?q=pub:Sample+Publisher";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // Now only the web URL resolves and intents that resolve to nothing fail, so the second
        // click ends with the web store URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        menuButton(activity, 1).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void interstitialLoadsShowsAfterTheDelayAndReloadsAfterClose() throws Exception {
        MainActivity activity = launchWithCamera().get();
        // Launch loads both the interstitial, under its unit id, and the banner, each naming the
        // first devices_id entry as test device.
        GAdv adv = ReflectionHelpers.getField(activity, "adv");
        String device = activity.getResources().getStringArray(R.array.devices_id)[0];
        String load = "interstitial " + activity.getString(R.string.adv_inter) + " loadAd: test devices [" + device + "]";
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals(load)));
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals("banner loadAd: test devices [" + device + "]")));

        // The show comes at 300 ms and not at 299. InterstitialAd.show clears its loaded flag, so
        // true afterwards means it was loaded again after the show.
        adv.showAD(300);
        idle(299);
        assertEquals(0, adsShown());
        idle(1);
        assertEquals(1, adsShown());
        assertTrue(adv.interstitial.isLoaded());

        // A fresh InterstitialAd has never loaded, so showAD(0) shows nothing and the count stays
        // at one.
        adv.interstitial = new InterstitialAd(activity);
        adv.showAD(0);
        idle(FRAME);
        assertEquals(1, adsShown());
    }
}
