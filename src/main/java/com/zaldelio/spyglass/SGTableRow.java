/*
 * Implements a table row with a title, subtitle, left icon, right image and remove button, and
 * moves it between four modes: normal, a swipe-revealed remove button, an edit mode with a drag
 * handle, and an edit mode with the remove button. Click, swipe and drag handlers change mode
 * through setState, which then updates visibility, background and the crossfade, rotation and
 * scale animations. Horizontal swipes on the row and vertical drags on the right image share one
 * tracked-pointer field, and drags shift the row's Y within clamped bounds. Mode changes, taps,
 * removals and drag steps are reported to an optional OnStateListener.
 */
package com.zaldelio.spyglass;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class SGTableRow extends TableRow {

    /**
     * Row modes held in state; setState, rowClick, imgMinusClick and the swipe handler switch on
     * these values, and any unknown value is handled like STATE_DEFAULT in setState and rowClick.
     */
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_FAST_REMOVE = 1;
    public static final int STATE_EDIT_MOVE = 2;
    public static final int STATE_EDIT_REMOVE = 3;

    /**
     * Pick which drawable family updateBackground applies; a value outside these four leaves the
     * current background unchanged.
     */
    public static final int BG_TYPE_DEFAULT = 0;
    public static final int BG_TYPE_TOP = 1;
    public static final int BG_TYPE_MIDDLE = 2;
    public static final int BG_TYPE_BOTTOM = 3;

    public interface OnStateListener {
        void onStateChanged(SGTableRow row);
        void onClick(SGTableRow row);
        void onRemoved(SGTableRow row);
        void onStartMoving(SGTableRow row);
        /**
         * distance is the Y change actually applied after clamping, so it can be smaller than the
         * finger's movement or zero.
         */
        void onMoved(SGTableRow row, float distance);
        void onStopMoving(SGTableRow row);
    }

    private Context context;

    private LinearLayout rowContent;

    private int state = STATE_DEFAULT;
    private int backgroundType = BG_TYPE_DEFAULT;

    /**
     * Two-layer crossfade on the right image: layer 0 is the normal image and layer 1 is the drag
     * handle shown in STATE_EDIT_MOVE.
     */
    TransitionDrawable crossfaderRight;
    Drawable drawableNext;
    Drawable drawableMove;

    /**
     * Stays null until setIcon runs; the transit methods then fall back to toggling the left
     * image's visibility instead of crossfading.
     */
    Drawable drawableIcon = null;
    Drawable drawableMinus;
    /**
     * Built only by setIcon, pairing the icon with the minus image, so it is only used while
     * drawableIcon is non-null.
     */
    TransitionDrawable crossfaderLeft;
    private ImageView imgIcon;
    private ImageView imgRight;
    private Button btnRemove;

    /**
     * Id of the pointer being followed, or -1 when none; the row's swipe handler and the right
     * image's drag handler both read and reset this one field.
     */
    private int activeTouch = -1;
    /**
     * X of the pointer when a swipe gesture started, in the row's coordinates.
     */
    private float swipeTouchPositionX;
    /**
     * Set once a swipe passes the threshold and cleared only when a new gesture starts outside the
     * remove states, so later events of that gesture are also consumed.
     */
    private boolean swipeConsumeTouch = false;

    /**
     * Touch Y on the right image when a drag began, and the Y where the finger is expected next;
     * they differ only while the finger has gone past a clamp limit.
     */
    private float initTouchPositionY;
    private float currTouchPositionY;
    /**
     * Bounds for the row's Y; beginMoving overwrites them at the start of every drag.
     */
    private float minRowPositionY;
    private float maxRowPositionY;

    private OnStateListener onStateListener;

    /**
     * Inside a layout editor preview init is skipped, so the row has no content views and no
     * listeners there.
     */
    public SGTableRow(Context context) {
        super(context);
        if (isInEditMode()) {
            return;
        }
        init(context);
    }

    public SGTableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        init(context);
    }

    /**
     * Must run once before any setter, because they all use the views and drawables looked up
     * here.
     */
    public void init(Context context) {
        SGLog.d("SGTableRow: init");

        this.context = context;

        TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowLayoutParams.gravity = Gravity.CENTER;
        setLayoutParams(rowLayoutParams);
        // Five density-independent pixels on each side, converted to pixels by dp.
        setPadding(dp(5), dp(5), dp(5), dp(5));
        // state is still STATE_DEFAULT here, so the clickable background variant is applied.
        updateBackground();
        setOrientation(TableRow.HORIZONTAL);

        setMinimumHeight(dp(46));
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                rowClick(v);
            }
        });
        setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // The return value decides whether the row's own click handling still sees the
                // event; see processSwipe.
                return processSwipe(event);
            }
        });

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so addView gives the content the row's default layout params,
        // which extend LinearLayout.LayoutParams and make the cast below valid.
        rowContent = (LinearLayout)inflater.inflate(R.layout.cell_content_poi, null);
        addView(rowContent);
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams)rowContent.getLayoutParams();
        // A weight of 1 lets the content take the row's width left over after padding.
        contentParams.weight = 1;

        drawableMinus = context.getDrawable(R.mipmap.left_delete);

        imgIcon = rowContent.findViewById(R.id.img_icon);
        // The left image starts as the minus sign but hidden; setIcon replaces it with a crossfade
        // when an icon is supplied.
        imgIcon.setImageDrawable(drawableMinus);
        imgIcon.setVisibility(GONE);

        drawableNext = context.getDrawable(R.mipmap.right_edit);
        drawableMove = context.getDrawable(R.mipmap.right_move);
        crossfaderRight = new TransitionDrawable(new Drawable[]{drawableNext, drawableMove});
        // Cross-fading also fades out the first layer, so the two images never show on top of each
        // other.
        crossfaderRight.setCrossFadeEnabled(true);
        imgRight = rowContent.findViewById(R.id.img_right);
        imgRight.setImageDrawable(crossfaderRight);
        imgRight.setVisibility(VISIBLE);

        btnRemove = rowContent.findViewById(R.id.btn_remove);
        btnRemove.setVisibility(GONE);
        btnRemove.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                btnRemoveClick(v);
            }
        });
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result; at density 2.75,
     * dp(5) gives 13.75 and returns 13.
     */
    private int dp(int szDP) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, szDP, getResources().getDisplayMetrics());
    }

    public void setOnStateListener(OnStateListener onStateListener) {
        this.onStateListener = onStateListener;
    }

    /**
     * Setting the same type again returns early without reloading the background drawable.
     */
    public void setBackgroundType(int value) {
        if (backgroundType == value) {
            return;
        }
        backgroundType = value;
        updateBackground();
    }

    /**
     * Shifts the row by y pixels and clamps within the current bounds; with bounds 0 to 300, Y at
     * 280 and y = 50, the row stops at 300 and onMoved reports 20.
     */
    public void updatePositionBy(float y) {
        float prevY = getY();
        float newY = prevY + y;

        newY = MathExt.clamp(newY, minRowPositionY, maxRowPositionY);
        setY(newY);

        if (onStateListener != null) {
            onStateListener.onMoved(this, newY - prevY);
        }
    }

    public void setMinMaxPositionY(float minY, float maxY) {
        minRowPositionY = minY;
        maxRowPositionY = maxY;
    }

    /**
     * Loads the icon and crossfades it with the minus image; the crossfade starts on its first
     * layer, so the icon is shown.
     */
    public void setIcon(int iconResId) {
        drawableIcon = context.getDrawable(iconResId);
        crossfaderLeft = new TransitionDrawable(new Drawable[]{drawableIcon, drawableMinus});
        crossfaderLeft.setCrossFadeEnabled(true);
        imgIcon.setImageDrawable(crossfaderLeft);
        imgIcon.setVisibility(VISIBLE);
    }

    /**
     * A null title hides the label instead of clearing its text.
     */
    public void setTitle(String title) {
        TextView lblValue = rowContent.findViewById(R.id.lbl_value);
        if (title != null) {
            lblValue.setVisibility(VISIBLE);
            lblValue.setText(title);
        }
        else {
            lblValue.setVisibility(GONE);
        }
    }

    /**
     * A null comment hides the subtitle label; otherwise it is shown with the text.
     */
    public void setSubtitle(String comment) {
        TextView lblSubtitle = rowContent.findViewById(R.id.lbl_comment);
        if (comment != null) {
            lblSubtitle.setVisibility(VISIBLE);
            lblSubtitle.setText(comment);
        }
        else {
            lblSubtitle.setVisibility(GONE);
        }
    }

    public int state() {
        return state;
    }
    /**
     * Setting the current mode again does nothing and does not notify the listener.
     */
    public void setState(int value) {
        if (state == value) {
            return;
        }

        SGLog.d("SGTableRow: setState: " + value);

        int prevState = state;
        state = value;
        updateBackground();
        // The literal 0 is STATE_DEFAULT, so the right image shows only in the normal and
        // drag-handle modes.
        imgRight.setVisibility(state == 0 || state == STATE_EDIT_MOVE ? VISIBLE : GONE);
        btnRemove.setVisibility(state == STATE_FAST_REMOVE || state == STATE_EDIT_REMOVE ? VISIBLE : GONE);

        switch (state) {
            case STATE_DEFAULT:
            default:
                // Leaving STATE_EDIT_REMOVE undoes the -90 degree rotation at once, without
                // animation, before the icon fades back.
                if (prevState == STATE_EDIT_REMOVE) {
                    imgIcon.setRotation(0);
                }

                // Coming from a fast remove only the button has to shrink, because that mode never
                // changed the icon images; any other earlier mode crossfades both images back.
                if (prevState == STATE_FAST_REMOVE) {
                    scaleBtnRemove(false);
                }
                else {
                    transitLeftImageToIcon();
                    transitRightImageToNext();
                }

                break;
            case STATE_FAST_REMOVE:
                scaleBtnRemove(true);

                break;
            case STATE_EDIT_MOVE:
                // From STATE_EDIT_REMOVE the images already show minus and handle, so only the
                // rotation and the button are reversed; calling the transit methods again would
                // reverse the crossfades.
                if (prevState == STATE_EDIT_REMOVE) {
                    imgIcon.animate().rotation(0).setDuration(200).setInterpolator(new LinearInterpolator());
                    scaleBtnRemove(false);
                }
                else {
                    transitLeftImageToMinus();
                    transitRightImageToMove();
                }

                break;
            case STATE_EDIT_REMOVE:
                // Made visible explicitly so the rotation shows even when no icon was set and the
                // minus image could still be hidden.
                imgIcon.setVisibility(VISIBLE);
                imgIcon.animate().rotation(-90).setDuration(200).setInterpolator(new LinearInterpolator());
                scaleBtnRemove(true);

                break;
        }

        if (onStateListener != null) {
            onStateListener.onStateChanged(this);
        }
    }

    /**
     * Grows the remove button from its centre (scale 0 to 1) or shrinks it (1 to 0) over 200 ms;
     * visibility is set in setState, and this method only animates.
     */
    private void scaleBtnRemove(boolean appear) {
        float startScale = appear ? 0 : 1;
        float endScale = appear ? 1 : 0;
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation){
                // Detaches the finished animation so the button keeps no scale from it.
                btnRemove.clearAnimation();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        anim.setDuration(200);
        btnRemove.startAnimation(anim);
    }

    /**
     * In STATE_DEFAULT and unknown modes a tap is passed on to the listener; in the remove modes
     * it only dismisses the button, and during STATE_EDIT_MOVE it does nothing. The view argument
     * is not read, so null is accepted.
     */
    public void rowClick(View button) {
        SGLog.d("SGTableRow: rowClick");

        switch (state) {
            case STATE_DEFAULT:
            default:
                if (onStateListener != null) {
                    onStateListener.onClick(this);
                }
                break;
            case STATE_FAST_REMOVE:
                setState(STATE_DEFAULT);
                break;
            case STATE_EDIT_MOVE:
                break;
            case STATE_EDIT_REMOVE:
                setState(STATE_EDIT_MOVE);
                break;
        }
    }

    /**
     * Attached to the left image only by transitLeftImageToMinus, so it toggles between the two
     * edit modes and ignores taps in other modes.
     */
    public void imgMinusClick(View button) {
        SGLog.d("SGTableRow: imgMinusClick");

        switch (state) {
            case STATE_DEFAULT:
                break;
            case STATE_FAST_REMOVE:
                break;
            case STATE_EDIT_MOVE:
                setState(STATE_EDIT_REMOVE);
                break;
            case STATE_EDIT_REMOVE:
                setState(STATE_EDIT_MOVE);
            default:
                break;
        }
    }

    /**
     * The button is disabled before notifying, so a second tap cannot report the same row as
     * removed twice; without a listener the tap does nothing.
     */
    public void btnRemoveClick(View button) {
        SGLog.d("SGTableRow: btnRemoveClick");

        if (onStateListener != null) {
            btnRemove.setEnabled(false);
            onStateListener.onRemoved(this);
        }
    }

    /**
     * Maps a completed horizontal swipe to a mode: normal rows reveal the fast remove button, and
     * edit rows reveal the remove button; rows already in a remove mode stay as they are.
     */
    private void processSwipe() {
        SGLog.d("SGTableRow: imgMinusClick");

        switch (state) {
            case STATE_DEFAULT:
                setState(STATE_FAST_REMOVE);
                break;
            case STATE_FAST_REMOVE:
                break;
            case STATE_EDIT_MOVE:
                setState(STATE_EDIT_REMOVE);
                break;
            case STATE_EDIT_REMOVE:
                break;
            default:
                break;
        }
    }

    /**
     * Swipe tracking on the row itself, following one pointer from its first ACTION_DOWN until it
     * goes up, is cancelled or travels past the threshold.
     */
    private boolean processSwipe(MotionEvent event) {
        boolean retVal = false;

        final int pointerCount = event.getPointerCount();
        final int activePointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(activePointerIndex);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (activeTouch == -1) {
                    SGLog.d("SGTableRow: ACTION_DOWN");

                    // A touch while a remove button shows only dismisses it: rowClick steps the
                    // mode back, and the pressed highlight is cleared so the tap leaves no
                    // feedback.
                    if (state == STATE_FAST_REMOVE || state == STATE_EDIT_REMOVE) {
                        rowClick(null);
                        dispatchSetPressed(false);
                        setPressed(false);
                    }
                    else {
                        activeTouch = pointerId;

                        // Remember where the swipe started
                        int prevPointerIndex = event.findPointerIndex(activeTouch);
                        swipeTouchPositionX = event.getX(prevPointerIndex);
                        swipeConsumeTouch = false;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (activeTouch >= 0) {
                    for (int p = 0; p < pointerCount; p++) {
                        if (event.getPointerId(p) != activeTouch) continue;
                        // More than 10 dp of horizontal travel in either direction counts as a
                        // swipe; at density 2 that is 20 px. Resetting activeTouch makes the swipe
                        // fire only once per gesture.
                        if (Math.abs(event.getX(p) - swipeTouchPositionX) > dp(10)) {
                            activeTouch = -1;
                            swipeConsumeTouch = true;
                            processSwipe();
                        }
                    }
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                // Only the lifting of the tracked pointer stops tracking; other fingers are
                // ignored.
                if (activeTouch >= 0 && pointerId == activeTouch) {
                    SGLog.d("SGTableRow: ACTION_POINTER_UP");
                    activeTouch = -1;
                }

                break;

            case MotionEvent.ACTION_UP: {
                if (activeTouch >= 0) {
                    for (int p = 0; p < pointerCount; p++) {
                        if (event.getPointerId(p) == activeTouch) {
                            SGLog.d("SGTableRow: ACTION_UP");
                            activeTouch = -1;
                        }
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (activeTouch >= 0) {
                    for (int p = 0; p < pointerCount; p++) {
                        if (event.getPointerId(p) == activeTouch) {
                            SGLog.d("SGTableRow: ACTION_CANCEL");
                            activeTouch = -1;
                        }
                    }
                }

                break;
            }

            default:
                break;
        }

        // Returning true consumes the event, so the row's click handling does not also run for a
        // swiped gesture or while a remove mode is active.
        if (swipeConsumeTouch || state == STATE_FAST_REMOVE || state == STATE_EDIT_REMOVE) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Crossfades the left image back to the icon and removes the minus tap handler; without an
     * icon the minus image is hidden instead.
     */
    private void transitLeftImageToIcon() {
        imgIcon.setOnClickListener(null);
        if (drawableIcon != null) {
            crossfaderLeft.reverseTransition(200);
        }
        else {
            imgIcon.setVisibility(GONE);
        }
    }

    /**
     * Enables the minus tap handler and shows the minus image, by crossfade when an icon exists,
     * otherwise by making the image visible.
     */
    private void transitLeftImageToMinus() {
        imgIcon.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                imgMinusClick(v);
            }
        });

        if (drawableIcon != null) {
            crossfaderLeft.startTransition(200);
        }
        else {
            imgIcon.setVisibility(VISIBLE);
        }
    }

    private void transitRightImageToNext() {
        imgRight.setOnTouchListener(null);
        // reverseTransition plays the crossfade back towards the normal image from wherever it
        // currently stands.
        crossfaderRight.reverseTransition(200);
    }

    private void transitRightImageToMove() {
        // Returning true keeps the whole gesture on the handle, so the row's swipe and click
        // handling do not receive these events.
        imgRight.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                processMove(event);
                return true;
            }
        });
        crossfaderRight.startTransition(200);
    }

    /**
     * Drag handling on the right image: the first pointer down starts a drag, each move of that
     * pointer shifts the row, and up or cancel ends it.
     */
    private void processMove(MotionEvent event) {
        final int pointerCount = event.getPointerCount();
        final int activePointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(activePointerIndex);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (activeTouch == -1) {
                    SGLog.d("SGTableRow: ACTION_DOWN");
                    activeTouch = pointerId;

                    int p = event.findPointerIndex(activeTouch);
                    beginMoving(new PointF(event.getX(p), event.getY(p)));
                }

                break;
            }

            // A second finger can start a drag when no pointer is being tracked yet.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (activeTouch == -1) {
                    SGLog.d("SGTableRow: ACTION_POINTER_DOWN");
                    activeTouch = pointerId;

                    int p = event.findPointerIndex(activeTouch);
                    beginMoving(new PointF(event.getX(p), event.getY(p)));
                }

                break;

            case MotionEvent.ACTION_MOVE: {
                if (activeTouch >= 0) {
                    for (int p = 0; p < pointerCount; p++) {
                        if (event.getPointerId(p) == activeTouch) {
                            doneMoving(new PointF(event.getX(p), event.getY(p)));
                        }
                    }
                }

                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                if (activeTouch >= 0) {
                    for (int p = 0; p < pointerCount; p++) {
                        if (event.getPointerId(p) == activeTouch) {
                            SGLog.d("SGTableRow: ACTION_POINTER_UP");
                            activeTouch = -1;
                            endMoving(new PointF(event.getX(p), event.getY(p)));
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP: {
                if (activeTouch >= 0) {
                    for (int p = 0; p < pointerCount; p++) {
                        if (event.getPointerId(p) == activeTouch) {
                            SGLog.d("SGTableRow: ACTION_UP");
                            activeTouch = -1;
                            endMoving(new PointF(event.getX(p), event.getY(p)));
                        }
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (activeTouch >= 0) {
                    for (int p = 0; p < pointerCount; p++) {
                        if (event.getPointerId(p) == activeTouch) {
                            SGLog.d("SGTableRow: ACTION_CANCEL");
                            activeTouch = -1;
                            endMoving(new PointF(event.getX(p), event.getY(p)));
                        }
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * Requires the row to be attached to a parent. The lower bound is 0 and the upper is parent
     * height minus row height, for example 500 - 50 = 450, so the row stays fully inside its
     * parent.
     */
    private void beginMoving(PointF position) {
        SGLog.d("SGTableRow: beginMoving: " + getTranslationZ());
        initTouchPositionY = currTouchPositionY = position.y;
        minRowPositionY = 0;
        maxRowPositionY = ((ViewGroup)getParent()).getHeight() - getHeight();
        animate().alpha(0.5f).setDuration(200);
        // A Z offset of 1 draws the dragged row above its siblings while it is half transparent.
        setTranslationZ(1);

        if (onStateListener != null) {
            onStateListener.onStartMoving(this);
        }
    }

    /**
     * Event coordinates are local to the right image, which moves with the row, so after the row
     * follows the finger the touch lands back at initTouchPositionY. currTouchPositionY drifts
     * from it only by the movement that clamping cut off.
     */
    private void doneMoving(PointF position) {
        float deltaY = 0;
        if (position.y == currTouchPositionY) {
            return;
        }

        deltaY = position.y - currTouchPositionY;

        // The finger is still past a limit above the start point: movement only reduces that
        // excess, and the row stays still until the finger comes back past the start, when only
        // the part beyond it is applied.
        if (currTouchPositionY < initTouchPositionY) {
            currTouchPositionY += deltaY;
            if (currTouchPositionY > initTouchPositionY) {
                deltaY = currTouchPositionY - initTouchPositionY;
                currTouchPositionY = initTouchPositionY;
            }
            else {
                return;
            }
        }

        // Mirror case for an excess below the start point.
        if (currTouchPositionY > initTouchPositionY) {
            currTouchPositionY += deltaY;
            if (currTouchPositionY < initTouchPositionY) {
                deltaY = currTouchPositionY - initTouchPositionY;
                currTouchPositionY = initTouchPositionY;
            }
            else {
                return;
            }
        }

        float prevY = getY();
        float newY = prevY + deltaY;
        SGLog.d("SGTableRow: doneMoving:" + deltaY);

        newY = MathExt.clamp(newY, minRowPositionY, maxRowPositionY);
        setY(newY);

        // Stores the part of the move that clamping cut off; with the row at Y 0, bound 0 and
        // deltaY -30, newY stays 0 and currTouchPositionY drops by 30, so the next 30 px downward
        // are absorbed before the row moves.
        currTouchPositionY += (prevY + deltaY) - newY;

        if (onStateListener != null) {
            onStateListener.onMoved(this, newY - prevY);
        }
    }

    private void endMoving(PointF position) {
        SGLog.d("SGTableRow: endMoving");
        // Restores the opacity and Z level set by beginMoving.
        animate().alpha(1.0f).setDuration(200);
        setTranslationZ(0);

        if (onStateListener != null) {
            onStateListener.onStopMoving(this);
        }
    }

    /**
     * Every mode except STATE_DEFAULT gets the non-clickable background variant; the pressed state
     * is cleared first so no highlight stays on the row or its children after the change.
     */
    private void updateBackground() {
        dispatchSetPressed(false);
        setPressed(false);

        if (state == STATE_FAST_REMOVE || state == STATE_EDIT_MOVE || state == STATE_EDIT_REMOVE) {
            switch (backgroundType) {
                case BG_TYPE_DEFAULT:
                    setBackground(context.getDrawable(R.drawable.cell_primary_all));
                    break;
                case BG_TYPE_TOP:
                    setBackground(context.getDrawable(R.drawable.cell_primary_top));
                    break;
                case BG_TYPE_MIDDLE:
                    setBackground(context.getDrawable(R.drawable.cell_primary_middle));
                    break;
                case BG_TYPE_BOTTOM:
                    setBackground(context.getDrawable(R.drawable.cell_primary_bottom));
                    break;
            }
            return;
        }

        switch (backgroundType) {
            case BG_TYPE_DEFAULT:
                setBackground(context.getDrawable(R.drawable.cell_clickable_primary_all));
                break;
            case BG_TYPE_TOP:
                setBackground(context.getDrawable(R.drawable.cell_clickable_primary_top));
                break;
            case BG_TYPE_MIDDLE:
                setBackground(context.getDrawable(R.drawable.cell_clickable_primary_middle));
                break;
            case BG_TYPE_BOTTOM:
                setBackground(context.getDrawable(R.drawable.cell_clickable_primary_bottom));
                break;
        }
    }
}
