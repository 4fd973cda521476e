/*
 * Shows a live camera preview and returns the first barcode it recognises to the calling activity.
 * onCreate wires three pieces together. A SurfaceHolder callback starts, restarts and stops the
 * camera source on the preview surface. A barcode detector's processor hands the first detection
 * to the UI thread. A layout listener builds the camera source once the preview view has a size.
 * The field cameraSource is shared by all three and is assigned only by that layout listener. A
 * detection stops the camera and animates the decoded text; only when the animation ends is
 * RESULT_OK set with the value and the activity finished, while the up button cancels instead.
 */
package com.tibco.spotfireframework;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.tibco.spotfireframework.utils.SFActivityHelper;

import java.io.IOException;

public class SFBarcodeScanActivity extends AppCompatActivity {

    /**
     * Key of the result extra; on success it holds the barcode's displayValue string.
     */
    protected static final String EXTRA_FIELDNAME_BARCODE = "barcode";
    private static final String TAG = SFBarcodeScanActivity.class.getName();

    private SurfaceView barcodeCameraView = null;
    private BarcodeDetector barcodeDetector = null;
    /**
     * Stays null until a layout pass changes both preview dimensions; onDestroy uses that to
     * choose which object to release.
     */
    private CameraSource cameraSource = null;
    private TextView barcodeScanResultTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode_scanner);

        setTitle(R.string.barcodescan_activity_title);

        SFActivityHelper activityHelper = new SFActivityHelper();
        ActionBar actionBar = activityHelper.getActionBar(this);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white);
        }

        // I f I try to getHeight()/getWidth() here, it's always zero.  I guess it has nothing to do with this object
        // until the OnGlobalLayoutListener is also set and called.
        barcodeCameraView = findViewById(R.id.barcode_camera_view);

        SurfaceHolder surfaceHolder = barcodeCameraView.getHolder();

        // Each callback wraps its work in a Runnable that is run directly, so the work executes
        // synchronously on the thread that delivers the surface callback.
        final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Starting with this holder makes the preview draw on this surface;
                            // SecurityException is caught because CameraSource.start requires the
                            // camera permission.
                            cameraSource.start(holder);
                        }
                        catch (SecurityException ex) {
                            SFApplication.getSharedInstance().getLog().error(TAG, "onCreate.surfaceCreated", ex);
                        }
                        catch (IOException ex) {
                            SFApplication.getSharedInstance().getLog().error(TAG, "onCreate.surfaceCreated", ex);
                        }
                    }
                }.run();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A size or format change stops the camera and starts it again on the
                            // same holder, so the preview picks up the changed surface.
                            cameraSource.stop();
                            cameraSource.start(holder);
                        }
                        catch (SecurityException ex) {
                            SFApplication.getSharedInstance().getLog().error(TAG, "onCreate.surfaceChanged", ex);
                        }
                        catch (IOException ex) {
                            SFApplication.getSharedInstance().getLog().error(TAG, "onCreate.surfaceChanged", ex);
                        }
                    }
                }.run();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                new Runnable() {
                    @Override
                    public void run() {
                        // Stopping here frees the camera while no surface exists; the detector and
                        // camera source themselves are released only in onDestroy.
                        cameraSource.stop();
                    }
                }.run();
            }
        };

        surfaceHolder.addCallback(surfaceCallback);

        barcodeScanResultTextView = findViewById(R.id.barcode_scan_result_overlay);

        // ALL_FORMATS lets the detector report any barcode type the library supports rather than a
        // chosen subset.
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> detectedItems = detections.getDetectedItems();
                // Frames with nothing detected are ignored; when several barcodes are seen in one
                // frame, only the item at index 0 is used.
                if (detectedItems.size() > 0) {
                    final Barcode barcode = detectedItems.valueAt(0);
                    // Detections arrive off the UI thread, so stopping the camera and animating
                    // the overlay are posted to the view's message queue, which runs on the UI
                    // thread.
                    barcodeCameraView.post(new Runnable() {
                        @Override
                        public void run() {
                            cameraSource.stop();
                            presentScannedResultAndFinish(barcode);
                        }
                    });
                }
            }

            @Override
            public void release() {
            }
        });

        // Since getHeight and getWidth are zero in onCreate, set
        // up a listener for when they become non-zero, and then initialize the
        // CameraSource within the listener.  Doing everything else in onCreate
        // that can be done there.
        final int oldWidth = barcodeCameraView.getWidth();
        final int oldHeight = barcodeCameraView.getHeight();

        ViewTreeObserver barcodeCameraViewObserver = barcodeCameraView.getViewTreeObserver();

        ViewTreeObserver.OnGlobalLayoutListener viewerObserverListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                // Both dimensions must differ from the pre-layout values; for example, if only the
                // height changed, the listener stays registered and waits for a later layout pass.
                if (barcodeCameraView.getHeight() != oldHeight && barcodeCameraView.getWidth() != oldWidth) {
                    // The requested preview size is the view's laid-out width and height in
                    // pixels; CameraSource picks a supported camera size close to it.
                    cameraSource = new CameraSource.Builder(SFBarcodeScanActivity.this, barcodeDetector)
                            .setRequestedPreviewSize(barcodeCameraView.getWidth(), barcodeCameraView.getHeight())
                            .setAutoFocusEnabled(true)
                            .build();
                    // Removing the listener means the camera source is built once; otherwise every
                    // later layout pass that changed the size would build another one.
                    barcodeCameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        };
        barcodeCameraViewObserver.addOnGlobalLayoutListener(viewerObserverListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume, including a return from the background, reports a visit to the analytics
        // tracker.
        SFApplication.getSharedInstance().getGATracker().sendActivityVisit("BarcodeScan");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releasing the camera source also releases its detector; the detector alone is released
        // when no layout built a camera source.
        if (cameraSource != null) {
            cameraSource.release();
        } else {
            barcodeDetector.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button, shown as a close icon, ends the scan with RESULT_CANCELED and an
                // empty intent.
                Intent cancelScanResultIntent = new Intent();
                setResult(RESULT_CANCELED, cancelScanResultIntent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void presentScannedResultAndFinish(final Barcode barcode) {
        // A null barcode does nothing, leaving the camera stopped and the activity open.
        if (barcode == null) {
            return;
        }

        // The decoded text is placed in the overlay before the animation starts, so it is what
        // grows and fades.
        barcodeScanResultTextView.setText(barcode.displayValue);

        // Timeline in ms from the start of the set: fade-in 0–200, scale 200–1000, fade-out
        // 900–1100. The text therefore starts fading while it is still growing, and the whole set
        // ends at 1100.
        final int firstFadeInDurationMS = 200;
        final int scaleDurationMS = 800;
        final int secondFadeOutDurationMS = firstFadeInDurationMS;
        final int secondFadeOutStartOffsetMS = 900;

        // Passing true makes all children share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);

        AlphaAnimation firstFadeInAnimation = new AlphaAnimation(0, 1);
        firstFadeInAnimation.setDuration(firstFadeInDurationMS);
        animationSet.addAnimation(firstFadeInAnimation);

        // Scales from 1x to 5x on both axes about the view's own centre, given as 0.5 relative to
        // itself.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 5, 1, 5, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(scaleDurationMS);
        scaleAnimation.setStartOffset(firstFadeInDurationMS);
        animationSet.addAnimation(scaleAnimation);

        AlphaAnimation secondFadeOutAnimation = new AlphaAnimation(1, 0);
        secondFadeOutAnimation.setDuration(secondFadeOutDurationMS);
        secondFadeOutAnimation.setStartOffset(secondFadeOutStartOffsetMS);
        animationSet.addAnimation(secondFadeOutAnimation);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The overlay is visible only while the animation runs.
                barcodeScanResultTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                barcodeScanResultTextView.setVisibility(View.INVISIBLE);

                // The result is delivered only after the animation ends, so the caller receives
                // the value about 1.1 s after the detection is handled.
                Intent barcodeScanResultIntent = new Intent();
                barcodeScanResultIntent.putExtra(EXTRA_FIELDNAME_BARCODE, barcode.displayValue);
                setResult(RESULT_OK, barcodeScanResultIntent);
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        barcodeScanResultTextView.startAnimation(animationSet);
    }
}
