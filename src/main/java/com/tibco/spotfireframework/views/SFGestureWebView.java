/*
 * WebView that puts a GestureDetector in front of the page. The detector claims the start of each
 * real gesture. For scrolls, long presses and confirmed single taps it builds fresh MotionEvents
 * and feeds them back through dispatchTouchEvent, where set flags make onDown and onSingleTapUp
 * return false, so the replayed events fall through to the WebView's own handling. Double taps (in
 * dp) and horizontal flings are not replayed but reported to the delegate. An error flag, set by
 * console messages passed to checkConsoleMessage and cleared by each evaluateJavascript call,
 * tells whether the page logged an error since the last script ran.
 */
package com.tibco.spotfireframework.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.tibco.spotfireframework.SFApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public class SFGestureWebView extends WebView {
    private static final String TAG = SFGestureWebView.class.getName();

    /**
     * Swipe limits: the two distances are in dp and become pixels inside onFling, while the
     * velocity is compared as it stands against the detector's pixels-per-second values.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 100;
    private static final int SWIPE_MAX_OFF_PATH_DP = 180;
    private static final int SWIPE_THRESHOLD_VELOCITY = 3000;

    private Context context;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;

    /**
     * These flags stop synthesized events from being taken as new gestures. They reach
     * onTouchEvent through dispatchTouchEvent, and while a flag is set onDown and onSingleTapUp
     * return false. isScrolling and isLongPress are cleared on ACTION_UP or ACTION_CANCEL.
     * isSingleTap is cleared by the next onSingleTapConfirmed, or by onDoubleTap when a tap pairs
     * with the replayed one.
     */
    private boolean isSingleTap = false;
    private boolean isLongPress = false;
    private boolean isScrolling = false;

    /**
     * Receives double-tap and swipe callbacks; when null, double taps return false and swipes are
     * dropped.
     */
    private SFGestureWebViewInterface delegate = null;
    /**
     * Holds whether an ERROR console message arrived since the last evaluateJavascript call; an
     * AtomicBoolean so a read from any thread sees the latest write.
     */
    private AtomicBoolean anyEvaluateErrorsRef = new AtomicBoolean(false);

    public SFGestureWebView(Context context) {
        super(context);
        init(context);
    }

    public SFGestureWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SFGestureWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SFGestureWebViewInterface getDelegate() {
        return delegate;
    }

    public void setDelegate(SFGestureWebViewInterface delegate) {
        this.delegate = delegate;
    }

    /**
     * Runs a script that returns Spotfire.WebAnalysis.isReady() when both globals exist, otherwise
     * whether any element with class sf-element-document is present. The listener gets the
     * JSON-encoded result string, such as "true" or "false"; a null listener is ignored. Going
     * through the overridden evaluateJavascript, this also clears the error flag.
     */
    public void isReady(final SFGestureWebViewIsReadyListener listener) {
        this.evaluateJavascript("function analysisIsReady() { if (typeof Spotfire != 'undefined') { if (typeof Spotfire.WebAnalysis != 'undefined') { return Spotfire.WebAnalysis.isReady(); } } return (document.getElementsByClassName('sf-element-document').length > 0); } analysisIsReady();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                if ((listener != null)) {
                    listener.readyResponse(s);
                }
            }
        });
    }

    /**
     * Meant to be fed the page's console messages; only ERROR level sets the flag, while other
     * levels and null leave it as it is.
     */
    public void checkConsoleMessage(ConsoleMessage msg) {
        if (msg == null) {
            return;
        }
        if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            anyEvaluateErrorsRef.set(true);
        }
    }

    public boolean anyErrors() {
        return anyEvaluateErrorsRef.get();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clearing these before the detector sees the event ends the blocking at the close of each
        // touch sequence, so the next sequence's onDown is claimed normally; replayed ACTION_UP
        // events clear them too.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isScrolling = false;
            isLongPress = false;
        }
        // The detector's result decides routing: true keeps the event from the WebView, false
        // hands it to super, which is how replayed events and moves the detector does not claim
        // reach the page.
        boolean result = gestureDetector.onTouchEvent(event);
        if (!result) {
            return super.onTouchEvent(event);
        }
        return result;
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        // Cleared before running so anyErrors only reports errors logged after this script was
        // started.
        anyEvaluateErrorsRef.set(false);
        super.evaluateJavascript(script, resultCallback);
    }

    @Override
    public void computeScroll() {
        //prevent web view scrolling
        return;
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        //prevent web view scrolling
        return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        //prevent web view scrolling
        return;
    }

    private void init(Context context) {
        this.context = context;

        // Turns on DOM storage (localStorage and sessionStorage) for pages loaded in this view.
        getSettings().setDomStorageEnabled(true);

        gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims a real down so the WebView never sees it; while a replay
                // is in progress a flag is set, and the replayed down goes to the WebView instead.
                return (!isSingleTap && !isLongPress && !isScrolling);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return (!isSingleTap && !isLongPress && !isScrolling);
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY) {
                if (isScrolling) {
                    return false;
                }
                // Set before replaying so later onScroll calls in this sequence return false,
                // letting their real move events fall through to the WebView alongside the
                // replayed down and move.
                isScrolling = true;
                SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // One fresh uptime serves as both down time and event time, so the WebView
                        // sees a new gesture starting now rather than at the original touch.
                        long downTime = SystemClock.uptimeMillis();

                        MotionEvent.PointerProperties downProps[] = new MotionEvent.PointerProperties[1];
                        MotionEvent.PointerProperties movedProps[] = new MotionEvent.PointerProperties[1];

                        MotionEvent.PointerCoords downCoords[] = new MotionEvent.PointerCoords[1];
                        MotionEvent.PointerCoords movedCoords[] = new MotionEvent.PointerCoords[1];

                        MotionEvent.PointerProperties pointerProps = new MotionEvent.PointerProperties();
                        e1.getPointerProperties(0, pointerProps);
                        // Both synthesized events share e1's first pointer properties and
                        // coordinates, so the replayed down and move sit at the scroll's starting
                        // point; the move takes its other fields from e2.
                        downProps[0] = movedProps[0] = pointerProps;

                        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                        e1.getPointerCoords(0, coords);
                        downCoords[0] = movedCoords[0] = coords;

                        // An IllegalArgumentException while building or dispatching is logged and
                        // the replay dropped; isScrolling stays set until the sequence ends with
                        // UP or CANCEL.
                        try {
                            MotionEvent fakeDown = MotionEvent.obtain(downTime,
                                    downTime,
                                    MotionEvent.ACTION_DOWN,
                                    e1.getPointerCount(),
                                    downProps,
                                    downCoords,
                                    e1.getMetaState(),
                                    e1.getButtonState(),
                                    e1.getXPrecision(),
                                    e1.getYPrecision(),
                                    e1.getDeviceId(),
                                    e1.getEdgeFlags(),
                                    e1.getSource(),
                                    e1.getFlags()
                            );
                            MotionEvent fakeMove = MotionEvent.obtain(downTime,
                                    downTime,
                                    MotionEvent.ACTION_MOVE,
                                    e2.getPointerCount(),
                                    movedProps,
                                    movedCoords,
                                    e2.getMetaState(),
                                    e2.getButtonState(),
                                    e2.getXPrecision(),
                                    e2.getYPrecision(),
                                    e2.getDeviceId(),
                                    e2.getEdgeFlags(),
                                    e2.getSource(),
                                    e2.getFlags()
                            );
                            dispatchTouchEvent(fakeDown);
                            dispatchTouchEvent(fakeMove);
                        }
                        catch (IllegalArgumentException e) {
                            SFApplication.getSharedInstance().getLog().error(TAG, "problem dispatching simulated scroll event", e);
                        }
                    }
                });
                // Returning true consumes the move event that triggered the first onScroll of the
                // sequence.
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent e) {
                if (isLongPress) {
                    return;
                }
                // Set before the replay so the replayed event's onDown returns false and the event
                // reaches the WebView; it is cleared again by ACTION_UP or ACTION_CANCEL.
                isLongPress = true;
                SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        long downTime = SystemClock.uptimeMillis();

                        MotionEvent.PointerProperties pointerProps[] = new MotionEvent.PointerProperties[1];

                        MotionEvent.PointerProperties pointerProp = new MotionEvent.PointerProperties();
                        e.getPointerProperties(0, pointerProp);
                        pointerProps[0] = pointerProp;

                        MotionEvent.PointerCoords pointerCoords[] = new MotionEvent.PointerCoords[1];

                        MotionEvent.PointerCoords coord = new MotionEvent.PointerCoords();
                        e.getPointerCoords(0, coord);
                        pointerCoords[0] = coord;

                        try {
                            // The replay copies e's action, first pointer and metadata but stamps
                            // them with the fresh time.
                            MotionEvent fakeLongPress = MotionEvent.obtain(downTime,
                                    downTime,
                                    e.getAction(),
                                    e.getPointerCount(),
                                    pointerProps,
                                    pointerCoords,
                                    e.getMetaState(),
                                    e.getButtonState(),
                                    e.getXPrecision(),
                                    e.getYPrecision(),
                                    e.getDeviceId(),
                                    e.getEdgeFlags(),
                                    e.getSource(),
                                    e.getFlags()
                            );
                            dispatchTouchEvent(fakeLongPress);
                        }
                        catch (IllegalArgumentException exc) {
                            SFApplication.getSharedInstance().getLog().error(TAG, "problem dispatching simulated long press event", exc);
                        }
                    }
                });
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                if (isSingleTap) {
                    isSingleTap = false;  // we have a rogue single tap, rejecting it
                    return false;
                }
                isSingleTap = true;
                SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        long downTime = SystemClock.uptimeMillis();

                        MotionEvent.PointerProperties downProps[] = new MotionEvent.PointerProperties[1];
                        MotionEvent.PointerProperties upProps[] = new MotionEvent.PointerProperties[1];

                        MotionEvent.PointerCoords downCoords[] = new MotionEvent.PointerCoords[1];
                        MotionEvent.PointerCoords upCoords[] = new MotionEvent.PointerCoords[1];

                        MotionEvent.PointerProperties pointerProps = new MotionEvent.PointerProperties();
                        e.getPointerProperties(0, pointerProps);
                        downProps[0] = upProps[0] = pointerProps;

                        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                        e.getPointerCoords(0, coords);
                        downCoords[0] = upCoords[0] = coords;

                        try {
                            MotionEvent fakeDown = MotionEvent.obtain(downTime,
                                    downTime,
                                    MotionEvent.ACTION_DOWN,
                                    e.getPointerCount(),
                                    downProps,
                                    downCoords,
                                    e.getMetaState(),
                                    e.getButtonState(),
                                    e.getXPrecision(),
                                    e.getYPrecision(),
                                    e.getDeviceId(),
                                    e.getEdgeFlags(),
                                    e.getSource(),
                                    e.getFlags()
                            );

                            MotionEvent fakeUp = MotionEvent.obtain(downTime,
                                    downTime,
                                    MotionEvent.ACTION_UP,
                                    e.getPointerCount(),
                                    upProps,
                                    upCoords,
                                    e.getMetaState(),
                                    e.getButtonState(),
                                    e.getXPrecision(),
                                    e.getYPrecision(),
                                    e.getDeviceId(),
                                    e.getEdgeFlags(),
                                    e.getSource(),
                                    e.getFlags()
                            );

                            // The detector's own event e is itself switched to ACTION_CANCEL, not
                            // copied, and dispatched first to end the sequence in progress; then a
                            // fresh down and up at e's position hand a plain tap to the WebView.
                            MotionEvent cancel = e;
                            cancel.setAction(MotionEvent.ACTION_CANCEL);

                            dispatchTouchEvent(cancel);  // cancel the current touch event
                            dispatchTouchEvent(fakeDown);
                            dispatchTouchEvent(fakeUp);
                        }
                        catch (IllegalArgumentException exc) {
                            SFApplication.getSharedInstance().getLog().error(TAG, "problem dispatching simulated single tap event", exc);
                        }
                    }
                });
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A tap soon after a replayed tap pairs with the replay, whose confirmation then
                // never comes: it is no double tap, and the flag is cleared here instead.
                if (isSingleTap) {
                    isSingleTap = false;
                    return false;
                }
                // Example: on a 480 dpi screen the factor is 480 / 160 = 3, so a double tap at
                // (300, 600) px is reported as (100, 200) dp.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                float x = e.getX() / (dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);  // converting position from pixels to dp
                float y = e.getY() / (dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);  // converting position from pixels to dp
                boolean result = false;
                // With no delegate the double tap is reported as unhandled.
                if (getDelegate() != null) {
                    result = getDelegate().onDoubleTapAt(x, y);
                }
                return result;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                // The detector can pass a null start event; such flings, and any with more than
                // one pointer, are not treated as swipes.
                if ((e1 == null) || (e2 == null)) {
                    return result;
                }
                if ((e1.getPointerCount() > 1) || (e2.getPointerCount() > 1)) {
                    return result;
                }
                // converting constants from DP to PX
                int swipeMaxOffPathPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_MAX_OFF_PATH_DP, getResources().getDisplayMetrics());
                int swipeMinDistancePX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWIPE_MIN_DISTANCE_DP, getResources().getDisplayMetrics());

                // Example: at density 2.0 the limits are 360 px off path and 200 px distance; a
                // fling from x 500 to x 250 with 40 px vertical drift and velocityX -4000 passes
                // every check and is a left swipe. Too much vertical drift rejects the fling
                // before direction is looked at.
                if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPathPX) {
                    return false;
                }
                // right to left swipe
                if (e1.getX() - e2.getX() > swipeMinDistancePX && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    result = true;
                    // The delegate is read again when the runnable runs, so one cleared in between
                    // gets no callback; the right-swipe branch below works the same way.
                    SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getDelegate() != null) {
                                getDelegate().onSwipeLeft();
                            }
                        }
                    });
                }
                else if (e2.getX() - e1.getX() > swipeMinDistancePX && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // left to right swipe
                    result = true;
                    SFApplication.getSharedInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getDelegate() != null) {
                                getDelegate().onSwipeRight();
                            }
                        }
                    });
                }
                // true consumes the event that ended the fling; a fling under the distance or
                // speed limit returns false.
                return result;
            }
        };
        // Created after the listener it calls; onTouchEvent relies on this field, which each
        // constructor sets through init.
        gestureDetector = new GestureDetector(context, gestureListener);
    }

}
