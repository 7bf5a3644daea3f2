/*
 * Turns touch callbacks from the GL surface view into gesture events: long tap, double tap, long
 * swipe, two-finger rotation or scale, and drag, each delivered to its own listener list. The four
 * touch callbacks share per-pointer state: ptrID in touch-down order, plus a reference position
 * and a latest position for each pointer. Long-tap and double-tap timing runs through two Handlers
 * that post delayed Runnables, so those checks fire later on the handler's thread. A two-finger
 * move is classified once, and that class is held until a finger lifts or is canceled. Distance
 * thresholds scale with the screen width in pixels.
 */
package com.zaldelio.spyglass;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;

import com.zaldelio.spyglass.glClasses.SGGLSurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SGGestureDetector implements SGGLSurfaceView.OnTouchesListener {
    /**
     * angleDelta is in degrees within [-180, 180], positive for a counterclockwise turn on screen,
     * as ProcessAngleValue computes it.
     */
    public interface OnRotationGestureListener {
        void OnRotation(SGGestureDetector detector, float angleDelta);
    }

    /**
     * scaleDelta is the change in finger spacing divided by the screen width in pixels, e.g. 0.05
     * for 54 px on a 1080 px screen.
     */
    public interface OnScaleGestureListener {
        void OnScale(SGGestureDetector detector, float scaleDelta);
    }

    private ArrayList<OnRotationGestureListener> rListeners = new
            ArrayList<OnRotationGestureListener>();
    private ArrayList<OnScaleGestureListener> sListeners = new
            ArrayList<OnScaleGestureListener>();
    private ArrayList<OnDragGestureListener> dListeners = new
            ArrayList<OnDragGestureListener>();
    private ArrayList<OnTapLongGestureListener> tlListeners = new
            ArrayList<OnTapLongGestureListener>();
    private ArrayList<OnTapDblGestureListener> tdListeners = new
            ArrayList<OnTapDblGestureListener>();
    private ArrayList<OnSwipeLongGestureListener> slListeners = new
            ArrayList<OnSwipeLongGestureListener>();

    /**
     * Screen size in pixels; its x sets every distance threshold and divides the scale delta.
     */
    private Point deviceSize = new Point();
    private PointF deviceSizeI = new PointF();
    private PointF deviceDpi = new PointF();

    /**
     * Pointer id of the first lift of a pending double tap, or INVALID_POINTER_ID when none is
     * pending; only its sign is tested.
     */
    private int ptrDblTap = INVALID_POINTER_ID;
    private PointF ptrDblTapPosition;
    private float dblTapMaxDistanceSqr = 0;

    private float longTapMaxDistanceSqr = 0;

    private boolean detectLongSwipe = false;
    private float longSwipeDistanceSqr = 0;

    /**
     * Finger spacing in pixels at the last scale report; seeded when checkGesture picks scale.
     */
    private float scaleLastValue = 0;
    /**
     * Angle in degrees of the line from the first to the second finger at the last rotation
     * report; seeded by checkGesture.
     */
    private float rotationLastValue = 0;

    private static final int INVALID_POINTER_ID = -1;
    /**
     * Two-finger gesture classes; twoFingersGesture holds one of them at a time.
     */
    private static final byte GESTURE_UNDEFINED = 0;
    private static final byte GESTURE_ROTATION = 0x01;
    private static final byte GESTURE_SCALE = 0x02;
    private static final byte GESTURE_DRAG = 0x04;

    /**
     * Milliseconds for postDelayed: a second lift must come within 300 ms, and a lone finger must
     * stay down 1000 ms for a long tap.
     */
    private static final int DBL_TAP_TIMEOUT = 300;
    private static final int LONG_TAP_TIMEOUT = 1000;

    /**
     * Ids of fingers currently down, in touch-down order; index 0 is the earliest still down, and
     * indexes 0 and 1 form the two-finger pair.
     */
    private List<Integer> ptrID = new ArrayList<Integer>(4);
    /**
     * Reference position per pointer: the touch-down point, moved to the current point when a
     * two-finger gesture is classified.
     */
    private Map<Integer, PointF> touchBPosition = new HashMap<Integer, PointF>(4);
    /**
     * Latest known position per pointer, updated on each move.
     */
    private Map<Integer, PointF> touchCPosition = new HashMap<Integer, PointF>(4);

    private byte twoFingersGesture = GESTURE_UNDEFINED;

    public SGGestureDetector(Context context) {
        deviceSize = SGDeviceInfo.screenSize();
        SGLog.d("SGGestureDetector deviceSize: " + deviceSize.toString());
        deviceDpi = SGDeviceInfo.screenDpi();
        SGLog.d("SGGestureDetector Screen dpi : " + deviceSize);
        // Screen size in inches, from pixels divided by dots per inch on each axis.
        deviceSizeI.x = deviceSize.x / deviceDpi.x;
        deviceSizeI.y = deviceSize.y / deviceDpi.y;
        SGLog.d("SGGestureDetector Screen inches : " + deviceSize);

        // Thresholds are squared so distances compare without a square root; on a 1080 px wide
        // screen the double-tap radius is 108 px, the long-tap drift limit about 43 px and the
        // long-swipe length 540 px.
        dblTapMaxDistanceSqr = (float) Math.pow(deviceSize.x * 0.1, 2);
        longTapMaxDistanceSqr = (float) Math.pow(deviceSize.x * 0.04, 2);
        longSwipeDistanceSqr = (float) Math.pow(deviceSize.x * 0.5, 2);
    }

    public void removeRotationGestureListener(OnRotationGestureListener listener) {
        rListeners.remove(listener);
    }

    public void addRotationGestureListener(OnRotationGestureListener listener) {
        rListeners.add(listener);
    }

    public void removeScaleGestureListener(OnScaleGestureListener listener) {
        sListeners.remove(listener);
    }

    public void addScaleGestureListener(OnScaleGestureListener listener) {
        sListeners.add(listener);
    }

    public interface OnDragGestureListener {
        void OnDrag(SGGestureDetector detector, int nFingersCount, float x, float y);
    }

    public void removeDragGestureListener(OnDragGestureListener listener) {
        dListeners.remove(listener);
    }

    public void addDragGestureListener(OnDragGestureListener listener) {
        dListeners.add(listener);
    }

    public interface OnTapLongGestureListener {
        void OnTapLong(SGGestureDetector detector, float x, float y);
    }

    public void removeTapLongGestureListener(OnTapLongGestureListener listener) {
        tlListeners.remove(listener);
    }

    public void addTapLongGestureListener(OnTapLongGestureListener listener) {
        tlListeners.add(listener);
    }

    public interface OnTapDblGestureListener {
        void OnTapDbl(SGGestureDetector detector, float x, float y);
    }

    public void removeTapDblGestureListener(OnTapDblGestureListener listener) {
        tdListeners.remove(listener);
    }

    public void addTapDblGestureListener(OnTapDblGestureListener listener) {
        tdListeners.add(listener);
    }

    public interface OnSwipeLongGestureListener {
        void OnSwipeLong(SGGestureDetector detector, float nAngle);
    }

    public void removeSwipeLongGestureListener(OnSwipeLongGestureListener listener) {
        slListeners.remove(listener);
    }

    public void addSwipeLongGestureListener(OnSwipeLongGestureListener listener) {
        slListeners.add(listener);
    }

    /**
     * Handler() binds to the looper of the thread that builds this detector, so checkLongTap runs
     * there after LONG_TAP_TIMEOUT.
     */
    private Handler longTapHandler = new Handler();
    private Runnable checkLongTap = new Runnable() {
        @Override
        public void run() {
            checkLongTap();
        }
    };

    /**
     * Fires a long tap at the current position when the earliest finger is still within
     * longTapMaxDistanceSqr of its reference point, and does nothing otherwise.
     */
    private void checkLongTap() {
        Integer pointerID = ptrID.get(0);
        PointF ptB = touchBPosition.get(pointerID);
        PointF ptC = touchCPosition.get(pointerID);

        double distanceSqr = Math.pow(ptC.x - ptB.x, 2) + Math.pow(ptC.y - ptB.y, 2);

        SGLog.d("SGGestureDetector distanceSqr:" + distanceSqr + ", longTapMaxDistanceSqr: " +
                longTapMaxDistanceSqr);

        if (distanceSqr < longTapMaxDistanceSqr) {
            SGLog.d("SGGestureDetector Long tap detected");
            for (OnTapLongGestureListener listener : tlListeners) {
                listener.OnTapLong(this, ptC.x, ptC.y);
            }
        }
    }

    /**
     * Clears a pending double tap once DBL_TAP_TIMEOUT passes without a second lift.
     */
    private Handler dblTapHandler = new Handler();
    private Runnable cancelDblTap = new Runnable() {
        @Override
        public void run() {
            cancelDblTap();
        }
    };

    private void cancelDblTap() {
        SGLog.d("SGGestureDetector Dbl tap canceled");
        ptrDblTap = INVALID_POINTER_ID;
    }

    @Override
    public void OnTouchBegan(int id, PointF pos) {
        // Reference and current positions start at the same point.
        ptrID.add(id);
        touchBPosition.put(id, pos);
        touchCPosition.put(id, pos);

        // Any new finger cancels a pending long-tap check, and the check is posted again only when
        // this finger is the only one down, so adding a second finger rules out a long tap.
        if (tlListeners.size() > 0) {
            longTapHandler.removeCallbacks(checkLongTap);
            if (ptrID.size() == 1) {
                longTapHandler.postDelayed(checkLongTap, LONG_TAP_TIMEOUT);
            }
        }

        // A long swipe is watched only when a touch starts as the sole finger and someone listens;
        // later moves never arm it again.
        detectLongSwipe = ptrID.size() == 1 && slListeners.size() > 0;
    }

    @Override
    public void OnTouchMoved(int fingersCount, int[] id, PointF[] pos) {
        // Positions before this event, kept for the drag delta below.
        PointF[] oldPoint = new PointF[fingersCount];

        int i = 0;
        for (i = 0; i < fingersCount; i++) {
            Integer pointerID = id[i];
            PointF pointC = pos[i];
            oldPoint[i] = touchCPosition.get(pointerID);
            touchCPosition.put(pointerID, pointC);
        }

        if (fingersCount == 1) {
            // Fires once per touch when the first finger lies at least half the screen width in a
            // straight line from its reference point; a swipe to the right reports 0 and a swipe
            // up reports 90.
            if (detectLongSwipe) {
                Integer pointerID = ptrID.get(0);
                PointF ptB = touchBPosition.get(pointerID);
                PointF ptC = touchCPosition.get(pointerID);

                PointF ptt = new PointF(ptC.x - ptB.x, ptC.y - ptB.y);

                double ds = Math.pow(ptt.x, 2) + Math.pow(ptt.y, 2);

                if (ds >= longSwipeDistanceSqr) {
                    detectLongSwipe = false;

                    float fa = vectorAngle(ptt);
                    SGLog.d("SGGestureDetector Long swipe detected: " + fa);

                    for (OnSwipeLongGestureListener listener : slListeners) {
                        listener.OnSwipeLong(this, fa);
                    }
                }
            }
        } else if (fingersCount == 2) {
            // Classification compares the first two pointers in ptrID against their reference
            // points; while the class stays undefined, it is tried again on each move.
            if (twoFingersGesture == GESTURE_UNDEFINED) {
                if (rListeners.size() > 0 ||
                        sListeners.size() > 0 ||
                        dListeners.size() > 0) {
                    Integer pointerID1 = ptrID.get(0);
                    Integer pointerID2 = ptrID.get(1);
                    PointF ptC1 = touchCPosition.get(pointerID1);
                    PointF ptC2 = touchCPosition.get(pointerID2);
                    twoFingersGesture = checkGesture(ptC1, touchBPosition.get(pointerID1),
                            ptC2, touchBPosition.get(pointerID2));
                    // Reference points move to the current ones, so later distance checks against
                    // them start from the moment of classification.
                    if (twoFingersGesture != GESTURE_UNDEFINED) {
                        touchBPosition.put(pointerID1, ptC1);
                        touchBPosition.put(pointerID2, ptC2);
                    }
                }
            } else {
                Integer pointerID1 = ptrID.get(0);
                Integer pointerID2 = ptrID.get(1);

                switch (twoFingersGesture) {
                    // Drag needs nothing here; the block below reports it.
                    case GESTURE_DRAG:
                        break;
                    case GESTURE_ROTATION:
                        ProcessAngleValue(touchCPosition.get(pointerID1), touchCPosition.get(pointerID2));
                        break;
                    case GESTURE_SCALE:
                        ProcessScaleValue(touchCPosition.get(pointerID1), touchCPosition.get(pointerID2));
                        break;
                }
            }
        }

        // Drag is reported for any finger count but two, and for two fingers only once they are
        // classified as drag. The delta is the mean movement per finger since the previous event:
        // two fingers moving 10 and 20 px right give dp.x 15.
        if (dListeners.size() > 0) {
            if (fingersCount != 2 || twoFingersGesture == GESTURE_DRAG) {
                PointF dp = new PointF(0, 0);
                for (i = 0; i < fingersCount; i++) {
                    Integer pointerID = ptrID.get(i);
                    PointF ptC = touchCPosition.get(pointerID);
                    if (ptC != null) {
                        dp.x += (ptC.x - oldPoint[i].x) / fingersCount;
                        dp.y += (ptC.y - oldPoint[i].y) / fingersCount;
                    }
                }

                // Nothing is reported when the mean movement is zero.
                if (dp.x != 0 || dp.y != 0) {
                    for (OnDragGestureListener listener : dListeners) {
                        listener.OnDrag(this, fingersCount, dp.x, dp.y);
                    }
                }
            }
        }
    }

    @Override
    public void OnTouchEnded(int id, PointF pos) {
        // Lifting any finger clears the two-finger class, so the pair must be classified again.
        touchBPosition.remove(id);
        touchCPosition.remove(id);
        ptrID.remove(Integer.valueOf(id));
        twoFingersGesture = GESTURE_UNDEFINED;

        longTapHandler.removeCallbacks(checkLongTap);
        // Double tap counts lifts, not touch-downs. The first lift records its position and posts
        // a 300 ms cancel. A second lift before the cancel runs fires only within
        // dblTapMaxDistanceSqr of the first, and either way it clears the pending state, so a
        // third lift starts over.
        if (tdListeners.size() > 0) {
            dblTapHandler.removeCallbacks(cancelDblTap);

            if (ptrDblTap < 0) {
                ptrDblTap = id;
                ptrDblTapPosition = pos;
                dblTapHandler.postDelayed(cancelDblTap, DBL_TAP_TIMEOUT);
            } else {
                ptrDblTap = INVALID_POINTER_ID;

                double distanceSqr =
                        Math.pow(ptrDblTapPosition.x - pos.x, 2) + Math.pow(ptrDblTapPosition.y - pos.y, 2);

                SGLog.d("SGGestureDetector distanceSqr:" + distanceSqr + ", dblTapMaxDistanceSqr: " +
                        dblTapMaxDistanceSqr);

                if (distanceSqr < dblTapMaxDistanceSqr) {
                    SGLog.d("SGGestureDetector Dbl tap detected");
                    for (OnTapDblGestureListener listener : tdListeners) {
                        listener.OnTapDbl(this, pos.x, pos.y);
                    }
                }
            }
        }
    }

    @Override
    public void OnTouchCanceled(int id) {
        // Cancellation clears the long-tap check and the pointer's state but leaves any pending
        // double tap in place.
        longTapHandler.removeCallbacks(checkLongTap);

        touchBPosition.remove(id);
        touchCPosition.remove(id);
        ptrID.remove(Integer.valueOf(id));
        twoFingersGesture = GESTURE_UNDEFINED;
    }

    /**
     * Angle in degrees in [0, 360); atan2 is negated because screen y grows downward, so (10, 0)
     * gives 0, (0, -10) gives 90 and (0, 10) gives 270.
     */
    private float vectorAngle(PointF dpt) {
        float angle = (float) (-Math.atan2(dpt.y, dpt.x) * 180 / Math.PI);

        if (angle < 0)
            angle += 360;

        return angle;
    }

    private float vectorAngle(PointF pt0, PointF pt1) {
        PointF dpt = new PointF(pt1.x - pt0.x, pt1.y - pt0.y);
        return vectorAngle(dpt);
    }

    /**
     * Tries rotation, then scale, then drag, each only when it has listeners. Returns
     * GESTURE_UNDEFINED when a point is missing, when both fingers moved less than 5% of the width
     * from their reference points, or when neither threshold is met and nobody listens for drag.
     */
    private byte checkGesture(PointF t1c, PointF t1b, PointF t2c, PointF t2b) {
        byte bRes = GESTURE_UNDEFINED;

        if (t1c == null || t1b == null || t2c == null || t2b == null)
            return bRes;

        // tolerance is 5% of the width in pixels, e.g. 54 on a 1080 px screen; ted is its square.
        float tolerance = deviceSize.x * 0.05f;
        float ted = (float) Math.pow(deviceSize.x * 0.05f, 2);

        PointF ptt1 = new PointF(t1c.x - t1b.x, t1c.y - t1b.y);
        PointF ptt2 = new PointF(t2c.x - t2b.x, t2c.y - t2b.y);
        float ds1 = ptt1.x * ptt1.x + ptt1.y * ptt1.y;
        float ds2 = ptt2.x * ptt2.x + ptt2.y * ptt2.y;

        if (ds1 < ted && ds2 < ted)
            return bRes;

        SGLog.d("SGGestureDetector t1c: " + t1c + ", t1b = " + t1b);
        SGLog.d("SGGestureDetector t2c: " + t2c + ", t2b = " + t2b);

        // dpt2 joins the fingers now, and dpt1 joins them at their reference points.
        PointF dpt2 = new PointF(t2c.x - t1c.x, t2c.y - t1c.y);
        PointF dpt1 = new PointF(t2b.x - t1b.x, t2b.y - t1b.y);

        if (rListeners.size() > 0) {
            float d2 = (float) Math.sqrt(dpt2.x * dpt2.x + dpt2.y * dpt2.y);
            float fa2 = vectorAngle(dpt2);
            float fa1 = vectorAngle(dpt1);

            // Minimum turn in degrees at which each finger moves tolerance/2 along a circle of
            // diameter d2, that is 180·tolerance/(π·d2); with tolerance 54 and fingers 540 px
            // apart this is about 5.7 degrees.
            float fad = 360 * tolerance / (d2 * (float) Math.PI) / 2;
            float da = Math.abs(deltaAngle(fa2, fa1));

            SGLog.d("SGGestureDetector Check GESTURE_ROTATION: angleDelta = " + da + ", minAngle = " + fad);

            if (da >= fad) {
                bRes = GESTURE_ROTATION;
                SGLog.d("SGGestureDetector GESTURE_ROTATION detected");
                // Seeds the baseline so the first ProcessAngleValue reports only the turn after
                // this point.
                rotationLastValue = fa2;
                return bRes;
            }
        }

        if (sListeners.size() > 0) {
            // Scale needs the finger spacing to change by at least tolerance, e.g. from 400 to 460
            // px on a 1080 px screen, since 60 is at least 54.
            float dds = Math.abs((float) Math.sqrt(dpt2.x * dpt2.x + dpt2.y * dpt2.y) -
                    (float) Math.sqrt(dpt1.x * dpt1.x + dpt1.y * dpt1.y));

            SGLog.d("SGGestureDetector Check GESTURE_SCALE: distanceDelta = " + dds + ", minDelta = " + tolerance);

            if (dds >= tolerance) {
                bRes = GESTURE_SCALE;
                SGLog.d("SGGestureDetector GESTURE_SCALE detected");
                scaleLastValue = (float) Math.sqrt(dpt2.x * dpt2.x + dpt2.y * dpt2.y);
                return bRes;
            }
        }

        // Drag is the fallback once the fingers moved enough but neither rotation nor scale
        // matched.
        if (dListeners.size() > 0) {
            bRes = GESTURE_DRAG;
            SGLog.d("SGGestureDetector GESTURE_DRAG detected");
        }

        return bRes;
    }

    /**
     * Reports the wrapped change of the finger-line angle since the last report and stores the new
     * angle; going from 350 to 10 degrees gives +20, not -340.
     */
    private void ProcessAngleValue(PointF t1, PointF t2) {
        float fa = vectorAngle(t1, t2);
        float delta = deltaAngle(rotationLastValue, fa);
        rotationLastValue = fa;

        if (delta == 0)
            return;

        for (OnRotationGestureListener listener : rListeners) {
            listener.OnRotation(this, delta);
        }
    }

    /**
     * Reports the change in finger spacing since the last report divided by the screen width;
     * going from 400 to 454 px on a 1080 px screen gives 0.05.
     */
    private void ProcessScaleValue(PointF t1, PointF t2) {
        PointF pt = new PointF(t2.x - t1.x, t2.y - t1.y);

        float dd = (float) Math.sqrt(pt.x * pt.x + pt.y * pt.y);
        float delta = dd - scaleLastValue;
        scaleLastValue = dd;

        delta /= deviceSize.x;

        // Zero deltas are dropped, so listeners see only real changes.
        if (delta == 0)
            return;

        for (OnScaleGestureListener listener : sListeners) {
            listener.OnScale(this, delta);
        }
    }

    /**
     * Wraps a1 - a0 into [-180, 180] for inputs in [0, 360), taking the shorter way around.
     */
    private float deltaAngle(float a0, float a1) {
        float da = a1 - a0;
        if (da > 180) {
            da -= 360;
        } else if (da < -180) {
            da += 360;
        }
        return da;
    }
}
