/*
 * Runs a fullscreen game in which a laser image moves at random over the camera preview. onCreate
 * sizes the laser, wires the choice buttons and the touch handler, and opens the camera once the
 * camera permission is held. Choosing a laser calls setLaser, and its animation-end handler calls
 * setLaser again, so the laser keeps moving. Touching the laser or going back to the menu stops
 * this through cancelAnimation. showAd shows an interstitial on every other game action.
 */
package com.privinia.lasercat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements CameraView.CameraViewCallback {

    private static final String TAG = "MainActivity";
    private GAdv adv;
    private ImageView laser;
    /**
     * Number 1 to 3 of the chosen laser, matching the mipmap names laser1 to laser3.
     */
    private int choose = 1;
    private SFun sFun;
    /**
     * Duration in milliseconds of each laser move.
     */
    private int moveDur = 1000;
    private CameraView camera;
    /**
     * Exclusive upper bounds for random laser positions, keeping the whole image on screen.
     */
    private int maxLaserX,maxLaserY;
    /**
     * Current move animation, kept so cancelAnimation can stop it.
     */
    private AnimatorSet animSetXY;
    /**
     * Posts the delayed camera restart in onResume; onPause clears it.
     */
    private Handler camhdl = new Handler();

    /**
     * Counts showAd calls; its parity decides whether an ad is shown.
     */
    private int countGames = 0;
    /**
     * Code of the last permission request, compared in onRequestPermissionsResult.
     */
    private int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before content is set, so these calls come ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // GAdv looks up the banner view, so it is created only after setContentView.
        adv = new GAdv(this);

        sFun = new SFun(this);

        camera = findViewById(R.id.camera);
        camera.setCallback(this);

        boolean requestPerm = false;
        String[] requestS = {android.Manifest.permission.CAMERA};
        for (int i = 0; i < requestS.length; i++) {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, requestS[i]) != PackageManager.PERMISSION_GRANTED) {
                requestPerm = true;
                break;
            }
        }

        // With the permission missing, the camera is opened later from onRequestPermissionsResult;
        // otherwise it opens now.
        if (requestPerm) {
            requestPermission(requestS, 1);
        } else {
            camera.open();
        }

        laser = findViewById(R.id.laser);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int h = displaymetrics.heightPixels;
        int w = displaymetrics.widthPixels;

        // The laser's side is 20% of screen width. On 1080x1920 that is 216, so maxLaserX = 864
        // and maxLaserY = 1704. nextInt then gives x in 0..863 and y in 0..1703, which keeps the
        // laser on screen.
        int l = (int) (w*.2);

        laser.getLayoutParams().width = l;
        laser.getLayoutParams().height = l;

        maxLaserX = w - l;
        maxLaserY = h - l;

        // Buttons choose1 to choose3 are found by resource name, and each listener keeps its own
        // copy of the number in choice.
        for(int i = 1; i <= 3; i++) {

            int resource = getResources().getIdentifier("choose"+i, "id", getPackageName());

            final int choice = i;

            findViewById(resource).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setChoose(choice);
                }
            });
        }

        laser.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Pressing hides the laser and stops its motion; releasing moves it to a random
                // spot and starts a new move. Returning true claims the gesture, so ACTION_UP
                // reaches this listener after ACTION_DOWN.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        laser.setVisibility(View.INVISIBLE);
                        cancelAnimation();

                        break;

                    case MotionEvent.ACTION_UP:

                        Random xRandom = new Random();
                        Random yRandom = new Random();

                        int newXpos = xRandom.nextInt(maxLaserX);
                        int newYpos = yRandom.nextInt(maxLaserY);

                        laser.setX(newXpos);
                        laser.setY(newYpos);

                        setLaser();

                        break;
                }

                return true;
            }
        });

        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.choose_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    /**
     * Picks a random target and moves the laser there in a straight line: both axes share the
     * duration and a linear interpolator, so x and y arrive together.
     */
    private void setLaser() {

        laser.requestLayout();
        laser.invalidate();
        laser.bringToFront();

        Random xRandom = new Random();
        Random yRandom = new Random();

        int newX = xRandom.nextInt(maxLaserX);
        int newY = yRandom.nextInt(maxLaserY);

        ObjectAnimator xTranslate = ObjectAnimator.ofFloat(laser, "x", newX);
        xTranslate.setDuration(moveDur);
        xTranslate.setInterpolator(new LinearInterpolator());

        // Each frame invalidates the laser, its parent and its grandparent, so the image is
        // redrawn while it moves.
        xTranslate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                ((View) laser.getParent()).invalidate();
                ((View) laser.getParent().getParent()).invalidate();
                laser.requestLayout();
                laser.invalidate();
            }
        });

        ObjectAnimator yTranslate = ObjectAnimator.ofFloat(laser, "y", newY);
        yTranslate.setDuration(moveDur);
        yTranslate.setInterpolator(new LinearInterpolator());
        yTranslate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                ((View) laser.getParent()).invalidate();
                ((View) laser.getParent().getParent()).invalidate();
                laser.requestLayout();
                laser.invalidate();
            }
        });

        animSetXY = new AnimatorSet();

        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // Each finished move starts the next one, until cancelAnimation removes this listener.
            @Override
            public void onAnimationEnd(Animator animation) {
                setLaser();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animSetXY.playTogether(xTranslate, yTranslate);
        animSetXY.start();

        // Shows the laser 100 ms after the move starts, undoing the hide done on touch.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                laser.setVisibility(View.VISIBLE);
            }
        },100);
    }

    /**
     * Removing the listeners first keeps end() from reaching onAnimationEnd and starting a new
     * move; end() puts the laser at the target before cancel().
     */
    private void cancelAnimation() {
        if (animSetXY != null) {
            animSetXY.removeAllListeners();
            animSetXY.end();
            animSetXY.cancel();
        }
        laser.clearAnimation();
    }

    public void startGame(View v) {
        findViewById(R.id.menu).setVisibility(View.INVISIBLE);
        showAd();
    }

    /**
     * An ad is shown on the 1st, 3rd, 5th call and so on: countGames 0 shows and becomes 1, the
     * next call skips and makes it 2.
     */
    private void showAd() {
        if (countGames%2 == 0) {
            adv.showAD(0);
        }
        countGames++;
    }

    /**
     * Opens the store app search and falls back to the web page when no activity handles the
     * market URI.
     */
    public void moreGames(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Publisher")));
        }
    }

    /**
     * Brings back the menu and chooser, stops the laser and counts toward the ad cadence.
     */
    public void backButton() {
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.choose_layout).setVisibility(View.VISIBLE);
        cancelAnimation();
        showAd();
        findViewById(R.id.menu).requestLayout();
        findViewById(R.id.menu).invalidate();
    }

    /**
     * Loads the mipmap named laser plus the choice (choice 2 uses laser2), hides the chooser,
     * places the laser at a random point and starts the moves.
     */
    private void setChoose(int ch) {
        choose = ch;
        int choosedIdLaser = getResources().getIdentifier("laser"+choose, "mipmap", getPackageName());
        ((ImageView) findViewById(R.id.laser)).setImageResource(choosedIdLaser);
        findViewById(R.id.choose_layout).setVisibility(View.INVISIBLE);

        laser.setVisibility(View.VISIBLE);

        Random xRandom = new Random();
        Random yRandom = new Random();

        int newXpos = xRandom.nextInt(maxLaserX);
        int newYpos = yRandom.nextInt(maxLaserY);

        laser.setX(newXpos);
        laser.setY(newYpos);

        setLaser();
        showAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (camera != null) {
            camera.onResume();
        }
        // camera.onResume only opens the camera; 500 ms later resumeCamera releases it, reopens it
        // and starts the preview.
        camhdl.postDelayed(new Runnable() {
            public void run() {
                camera.resumeCamera();
            }
        },500);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping the pending restart keeps the camera from being reopened after it is released.
        camhdl.removeCallbacksAndMessages(null);
        if (camera != null){
            camera.onPause();
        }
    }

    @Override
    public void onBackPressed() {

        // A hidden menu means a game is running, so Back returns to the menu instead of leaving.
        if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            backButton();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void OnShot(Bitmap b) {

    }

    /**
     * Only permissions still missing are requested; if any of them needs a rationale, a toast is
     * shown and no request is made.
     */
    private void requestPermission(String[] permission, int requestCode) {
        REQUEST_CODE = requestCode;
        String[] requestPerm;
        ArrayList<String> requestPermArray = new ArrayList<>();
        for(int i = 0; i < permission.length; i++) {
            if (ActivityCompat.checkSelfPermission(MainActivity.this, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                requestPermArray.add(permission[i]);
            }
        }
        requestPerm = requestPermArray.toArray(new String[requestPermArray.size()]);
        if (requestPerm.length > 0) {
            boolean needed = false;
            for(int i = 0; i < requestPerm.length; i++) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, requestPerm[i])) {
                    needed = true;
                    break;
                }
            }
            if (needed) {
                Toast.makeText(MainActivity.this, R.string.permission_need, Toast.LENGTH_SHORT).show();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, requestPerm, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The granted toast needs every result granted, and an empty result array counts as not
        // granted. The camera opens when the first result, the camera permission here, is granted.
        if (requestCode == REQUEST_CODE) {
            boolean granted = false;
            for(int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                } else {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                Toast.makeText(MainActivity.this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, R.string.permission_notgranted, Toast.LENGTH_SHORT).show();
            }

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                camera.open();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
