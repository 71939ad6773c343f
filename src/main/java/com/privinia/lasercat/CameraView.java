/*
 * Shows a live camera preview in a SurfaceView and, on request, turns one preview frame into a
 * Bitmap. The camera is opened by onResume, resumeCamera or toggleCamera. surfaceCreated then sets
 * up and starts the preview; it is reached from the surface callback and from open, and does
 * nothing while no camera is open. shot raises a flag that the next onPreviewFrame clears, and
 * that frame is rotated, scaled and passed to the registered callback. onPause stops and releases
 * the camera.
 */
package com.privinia.lasercat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback{

    private static final String TAG = "CameraView";
    /**
     * Null when no camera is open or the last open failed; the methods here that use it check for
     * null first.
     */
    private Camera mCam = null;
    private SurfaceHolder mCamSH;
    private Context context;

    /**
     * Camera index passed to Camera.open, set to 0 or 1 by toggleCamera, resumeCamera and
     * setFrontCamera; captures from any id other than 0 are mirrored.
     */
    private int currentCameraId = 0;

    /**
     * Computed in surfaceCreated from the view size and the preview aspect ratio, then used for
     * both the surface buffer and the layout params.
     */
    private int layoutWidth;
    private int layoutHeight;

    private BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Cleared by the first preview frame that sees it, so each shot call gives at most one
     * capture.
     */
    private boolean screenshot = false;
    /**
     * Read only in surfaceCreated, so a change through enableFlash takes effect at the next
     * preview setup.
     */
    private boolean flashEnabled = false;
    /**
     * Rotated and scaled result of the latest capture; each capture replaces it.
     */
    public Bitmap cam_bmp = null;

    private CameraViewCallback callback = null;

    /**
     * Receives the captured Bitmap; it is called only when both the callback and the bitmap are
     * non-null.
     */
    public interface CameraViewCallback {
        void OnShot(Bitmap b);
    }

    public CameraView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Registering the holder callback is what makes surfaceCreated run once the surface exists.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        mCamSH = getHolder();
        mCamSH.addCallback(this);
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setKeepScreenOn(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display and frame callback are attached before startPreview below; if
        // setPreviewDisplay throws, the trace is printed and setup continues.
        try {
            if (mCam != null) {
                mCam.setPreviewDisplay(mCamSH);
                mCam.setPreviewCallback(this);
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        if (mCam != null) {

            Camera.Size previewSize = mCam.getParameters().getPreviewSize();
            // Width over height, e.g. a 1280x720 preview gives about 1.78.
            float aspect = (float) previewSize.width / previewSize.height;

            // Flash mode is written only when the device reports a flash; torch mode keeps the
            // light on for the whole preview.
            if (checkFlash()) {
                Camera.Parameters parameters = mCam.getParameters();
                if (flashEnabled) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCam.setParameters(parameters);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCam.setParameters(parameters);
                }
            }

            int previewSurfaceWidth = getWidth();
            int previewSurfaceHeight = getHeight();
            // In portrait the preview is turned 90 degrees, the view height is kept and the width
            // is derived: height 1920 with aspect 1.78 gives width 1080. In landscape the width is
            // kept, so width 1920 gives height 1080.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                mCam.setDisplayOrientation(90);
                layoutHeight = previewSurfaceHeight;
                layoutWidth = (int) (previewSurfaceHeight / aspect);
            } else {
                mCam.setDisplayOrientation(0);
                layoutWidth = previewSurfaceWidth;
                layoutHeight = (int) (previewSurfaceWidth / aspect);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            lp.topMargin = 0;
            lp.bottomMargin = 0;

            // Giving the surface buffer and the view the same size keeps the two in step.
            getHolder().setFixedSize(layoutWidth, layoutHeight);
            setLayoutParams(lp);
            Log.d(TAG, "set size " + layoutWidth + "x" + layoutHeight);
            mCam.startPreview();
        }
    }

    /**
     * Reports a device-wide feature, not a property of the camera that is open now.
     */
    public boolean checkFlash() {
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public void enableFlash(boolean enable) {
        flashEnabled = enable;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Runs the full preview setup without waiting for a surface callback, after a camera has been
     * opened.
     */
    private void surfaceCreated() {
        surfaceCreated(mCamSH);
    }

    public void setCallback(CameraViewCallback callback) {
        this.callback = callback;
    }

    public void shot() {
        screenshot = true;
    }

    /**
     * Clears the frame callback before stopping and releasing, switches between ids 0 and 1,
     * reopens the camera and reruns setup. If the open fails, mCam stays null and setup does
     * nothing.
     */
    public void toggleCamera() {

        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }

        if (currentCameraId == 0) currentCameraId = 1;
        else currentCameraId = 0;

        try {
            mCam = Camera.open(currentCameraId);
        } catch(Exception e) {
            Log.e(TAG, "Camera " + currentCameraId + " could not be opened", e);
        }

        surfaceCreated();
    }

    /**
     * Same release-and-reopen sequence as toggleCamera but keeps the side: id 0 stays 0 and any
     * other id becomes 1.
     */
    public void resumeCamera() {

        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }

        if (currentCameraId == 0) currentCameraId = 0;
        else currentCameraId = 1;

        try {
            mCam = Camera.open(currentCameraId);
        } catch(Exception e) {
            Log.e(TAG, "Camera " + currentCameraId + " could not be opened", e);
        }

        surfaceCreated();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // The NV21 frame is compressed to JPEG at quality 100 over the whole preview rectangle,
        // decoded as RGB_565 and rotated 90 degrees; for ids other than 0 it is also mirrored.
        if (screenshot) {

            screenshot = false;

            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;

            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            yuvimage.compressToJpeg(rect, 100, outstr);
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (currentCameraId == 0) {
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(),options), 90, false);
            } else {
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90, true);
            }

            // Before the view has a size, scaling is skipped and the bitmap keeps the rotated
            // preview resolution.
            if (getWidth() > 0 && getHeight() > 0) {
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, getWidth(), getHeight(), false);
            }

            if (callback != null && cam_bmp != null) {
                callback.OnShot(cam_bmp);
            }
        }
    }

    /**
     * preScale puts the mirror ahead of the rotation; a 1280x720 source rotated 90 degrees becomes
     * a new filtered 720x1280 bitmap.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
    {
        Matrix matrix = new Matrix();
        if (flip) {
            matrix.preScale(-1.0f, 1.0f);
        }

        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    public void onPause() {
        if (mCam != null) {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }

    /**
     * Only opens the camera; the preview starts when surfaceCreated runs. Open failures are
     * logged and leave mCam null.
     */
    public void onResume() {

        try {
            mCam = Camera.open(currentCameraId);
        } catch(Exception e) {
            Log.e(TAG, "Camera " + currentCameraId + " could not be opened", e);
        }
    }

    /**
     * Sets up and starts the preview for a camera that is already open; with none open it does
     * nothing.
     */
    public void open() {
        surfaceCreated();
    }

    /**
     * Only picks the id for the next open; with a single camera the id is left unchanged.
     */
    public void setFrontCamera() {
        if (Camera.getNumberOfCameras() > 1) {
            currentCameraId = 1;
        }
    }
}
