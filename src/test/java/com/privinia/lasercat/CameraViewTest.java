/*
 * Checks CameraView as it sits in a launched MainActivity under Robolectric. Each test calls
 * launch() to start the app with CAMERA already granted and keep its activity and view. It then
 * drives the view directly or through the controller and reads the open Camera back with
 * camera(activity). Timed steps go through idle, which moves the paused clock frame by frame, so
 * the half-second camera restart after a resume happens only when a test waits for it.
 * ShadowCamera and package-manager settings made before launch decide which camera ids exist and
 * whether a flash is reported.
 */
package com.privinia.lasercat;

import static com.privinia.lasercat.MainActivityTest.camera;
import static com.privinia.lasercat.MainActivityTest.idle;
import static com.privinia.lasercat.MainActivityTest.launchWithCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** CameraView as the launched MainActivity holds it, with CAMERA granted before the start. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * Set by launch(), so each test must call it before touching these.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraView view;

    private void launch() throws Exception {
        controller = launchWithCamera();
        activity = controller.get();
        // R.id.camera is the CameraView in the layout, as launchShowsTheFullScreenLayout checks.
        view = activity.findViewById(R.id.camera);
    }

    /**
     * Width over height of the preview size the camera reports, used to predict the view's other
     * side: a 640x480 preview gives 1.333.
     */
    private float aspect(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        return (float) size.width / size.height;
    }

    /**
     * Sets the FEATURE_CAMERA_FLASH answer of the package manager; with it false the two flash
     * tests below show the flash mode left as it was.
     */
    private static void setFlash(boolean hasFlash) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
    }

    @Test
    public void resumeOpensCameraZeroAndRestartsItsPreviewHalfASecondLater() throws Exception {
        launch();
        Camera first = camera(activity);
        // CAMERA was granted before the start, so the activity asks for nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Camera 0 is open straight after launch, but its preview has not started.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(shadowOf(first).isPreviewing());

        // Half a second on, the delayed restart has released the first camera and opened a new one
        // that previews onto the view's holder.
        idle(500);
        int height = ((View) view.getParent()).getHeight();
        Camera camera = camera(activity);
        assertTrue(shadowOf(first).isReleased());
        assertNotSame(first, camera);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(view.getHolder(), shadowOf(camera).getPreviewDisplay());
        // 90 degrees in the default portrait configuration; in landscape the test below sees 0.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // In portrait the view takes its parent's height and its width follows, truncated: a
        // parent height of 800 with a 4:3 preview gives (int) (800 / 1.333) = 600.
        assertEquals(height, lp.height);
        assertEquals((int) (height / aspect(camera)), lp.width);

        // Pausing must release the camera so it is free while the app is in the background.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        // Leaving within half a second of resuming: the camera is not reopened in the background.
        controller.resume().pause();
        // camera(activity) reads the view's field, so null here means the camera released by the
        // second pause was not replaced.
        idle(500);
        assertNull(camera(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsTheWidth() throws Exception {
        // In landscape the width is kept and the height follows: a parent width of 1280 with a 4:3
        // preview gives (int) (1280 / 1.333) = 960.
        launch();
        idle(500);
        int width = ((View) view.getParent()).getWidth();

        Camera camera = camera(activity);
        assertEquals(0, shadowOf(camera).getDisplayOrientation());
        assertEquals(width, view.getLayoutParams().width);
        assertEquals((int) (width / aspect(camera)), view.getLayoutParams().height);
    }

    @Test
    public void flashIsTorchWhenEnabledAndOffWhenNot() throws Exception {
        setFlash(true);
        launch();
        // Each enableFlash is followed by resumeCamera before the mode is read, and the mode is
        // read from the camera the view then holds.
        view.enableFlash(true);
        view.resumeCamera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        view.enableFlash(false);
        view.resumeCamera();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
    }

    @Test
    public void withoutFlashTheModeIsLeftAlone() throws Exception {
        setFlash(false);
        launch();
        // Read before enableFlash, so the check holds whatever default mode the camera had.
        String before = camera(activity).getParameters().getFlashMode();
        view.enableFlash(true);
        view.resumeCamera();
        assertEquals(before, camera(activity).getParameters().getFlashMode());
    }

    @Test
    public void toggleCameraSwapsOneAndZeroWithThePreviewRunning() throws Exception {
        launch();
        // Each toggle opens the other of ids 0 and 1 and starts its preview at once, without the
        // half-second wait.
        view.toggleCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        view.toggleCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
    }

    @Test
    public void frontCameraIsPickedOnlyWithMoreThanOneCamera() throws Exception {
        // With only id 0 described, setFrontCamera still opens 0; once id 1 is added it opens 1.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        launch();
        view.setFrontCamera();
        view.resumeCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        view.setFrontCamera();
        view.resumeCamera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    /** A preview frame in NV21 whose left half is white and right half black. */
    private static byte[] leftWhiteFrame(int width, int height) {
        // NV21 holds one luma byte per pixel and then interleaved chroma at half resolution both
        // ways, width * height * 3 / 2 bytes in all. Filling with 128 makes every chroma value
        // neutral, so only luma sets the colour.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            // Each row's luma is made black, then its left half is overwritten with 255; with an
            // odd width the middle pixel stays black.
            Arrays.fill(frame, y * width, y * width + width, (byte) 0);
            Arrays.fill(frame, y * width, y * width + width / 2, (byte) 255);
        }
        return frame;
    }

    /**
     * Collects each bitmap the view hands its callback, arms one shot, then feeds the given number
     * of identical frames at the camera's preview size through the preview callback.
     */
    private List<Bitmap> shoot(int frames) {
        List<Bitmap> shots = new ArrayList<>();
        view.setCallback(shots::add);
        view.shot();
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < frames; i++) {
            shadowOf(camera).invokePreviewCallback(leftWhiteFrame(size.width, size.height));
        }
        return shots;
    }

    /**
     * JPEG compression blurs colours near edges, so a pixel counts as white when every channel is
     * above 200 rather than exactly 255.
     */
    private static boolean white(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200;
    }

    /**
     * Native graphics gives real bitmap pixels to read, and ShadowYuvImage supplies compressToJpeg
     * for the frame.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = ShadowYuvImage.class)
    public void shotTurnsOneFrameIntoABitmapOfTheViewsSizeMirroredForCameraOne() throws Exception {
        launch();
        idle(500);
        List<Bitmap> shots = shoot(2);
        assertEquals(1, shots.size());
        Bitmap shot = shots.get(0);
        assertEquals(view.getWidth(), shot.getWidth());
        assertEquals(view.getHeight(), shot.getHeight());
        // Turned 90 degrees, the white left half of the frame is at the top.
        assertTrue(white(shot.getPixel(shot.getWidth() / 2, 2)));
        assertFalse(white(shot.getPixel(shot.getWidth() / 2, shot.getHeight() - 3)));

        // Camera 1 is mirrored, so after the toggle the white half lands at the bottom instead.
        view.toggleCamera();
        shot = shoot(1).get(0);
        assertFalse(white(shot.getPixel(shot.getWidth() / 2, 2)));
        assertTrue(white(shot.getPixel(shot.getWidth() / 2, shot.getHeight() - 3)));
    }
}
