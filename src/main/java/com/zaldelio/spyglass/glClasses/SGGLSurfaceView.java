/*
 * Hosts a translucent OpenGL ES 2.0 surface drawn continuously by SGGLRenderer, and splits touch
 * input between the renderer's HUD and registered OnTouchesListeners. A touch that begins while no
 * pointer is owned by the HUD is offered to mRenderer.mHud first; if the HUD accepts it, that
 * pointer id is stored in activeTouchId and its later moves, end or cancel go only to the HUD, in
 * GL coordinates. Every other pointer goes to the listeners in raw view pixels. Screenshot, pause
 * and HUD listener calls are forwarded to the renderer.
 */
package com.zaldelio.spyglass.glClasses;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import com.zaldelio.spyglass.SGLog;

import java.util.ArrayList;

public class SGGLSurfaceView extends GLSurfaceView implements View.OnTouchListener {
    private final SGGLRenderer mRenderer;
    private ArrayList<OnTouchesListener> tListeners = new ArrayList<>();
    /**
     * -1 means no pointer is owned by the HUD; at most one pointer can be owned at a time.
     */
    int activeTouchId = -1;
    /**
     * Last position of the HUD-owned pointer in view pixels, used to drop moves that did not
     * change it.
     */
    PointF touchPositionPrev = new PointF(0, 0);

    public SGGLSurfaceView(Context context){
        super(context);

        // Create an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);
        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        setZOrderMediaOverlay(true);
        setZOrderOnTop(true);

        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new SGGLRenderer(context, this);
        // setRenderer starts the render thread, so the EGL settings above must be made before it.
        setRenderer(mRenderer);


        // Render the view continuously
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Touch event handling
     */


    public interface OnTouchesListener {
        void OnTouchBegan(int id, PointF position);
        void OnTouchEnded(int id, PointF position);
        /**
         * Only the first numPointers entries of id and position are valid; the arrays can be
         * longer.
         */
        void OnTouchMoved(int numPointers, int[] id, PointF[] position);
        void OnTouchCanceled(int activePointerID);
    }

    public void removeTouchesGestureListener( OnTouchesListener lToRemove){
        tListeners.remove(lToRemove);
    }

    public void addTouchesGestureListener( OnTouchesListener lToAdd){
        tListeners.add(lToAdd);
    }

    public void doScreenShot(SGGLRenderer.BitmapListener l){
        mRenderer.doScreenShot(this, l);
    }

    public void hideHudButtons(){
        // Does nothing while the renderer has no HUD.
        if ( mRenderer.mHud != null) mRenderer.mHud.hideButtons();
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // pos is read from the pointer at the action index; move events rebuild positions for
        // every pointer, and cancel uses only pointer ids.
        int index = event.getActionIndex();
        int numPointers = event.getPointerCount();
        int activePointerID = event.getPointerId(index);
        PointF pos = new PointF(event.getX(event.findPointerIndex(activePointerID)),
                event.getY(event.findPointerIndex(activePointerID)));

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //no index for ACTION_DOWN events
                SGLog.d("SGGLSurfaceView ACTION_DOWN: " + numPointers+ ", position: "+pos.toString());

                processTouchBegin(activePointerID, pos);

                break;
            case MotionEvent.ACTION_UP:
                SGLog.d("SGGLSurfaceView ACTION_UP");
                processTouchEnd(activePointerID, pos);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                SGLog.d("SGGLSurfaceView ACTION_POINTER_DOWN: " + numPointers);

                processTouchBegin(activePointerID, pos);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                SGLog.d("SGGLSurfaceView ACTION_POINTER_UP");
                processTouchEnd(activePointerID, pos);
                break;
            case MotionEvent.ACTION_MOVE:
                processTouchMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                SGLog.d("SGGLSurfaceView ACTION_CANCEL");
                // Every pointer in the event is cancelled, so a HUD-owned one is released and the
                // rest reach the listeners.
                for (int idx = 0; idx < numPointers; idx++) {
                    processTouchCancel(event.getPointerId(idx));
                }
                break;
        }
        // Returning true consumes each event, so the later events of the gesture keep arriving
        // here.
        return true;
    }

    public void processTouchBegin(int id, PointF pos){
        // The HUD is asked only when it exists and owns no pointer yet; a rejected or second touch
        // goes to the listeners in view pixels.
        if (mRenderer.mHud != null
                && activeTouchId < 0
                && mRenderer.mHud.ProcessTouchBegan(ToGlCoordinate(pos))
                ){
            //HUD background has received the touch
            SGLog.d("SGGLSurfaceView swallow touch");

            touchPositionPrev = new PointF(pos.x, pos.y);
            activeTouchId = id;
        }
        else {
            SGLog.d("SGGLSurfaceView pass touch");
            for(OnTouchesListener l:tListeners){
                l.OnTouchBegan(id, pos);
            }
        }
    }

    public void processTouchMove(MotionEvent event){
        int  numPointers = event.getPointerCount();
        int[]  activePointersID = new int[numPointers];
        PointF[] positions = new PointF[numPointers];

        // Pointers not owned by the HUD are packed to the front of both arrays and counted here.
        int numNotActive = 0;
        for (int idx=0; idx<numPointers; idx++) {
            //Use this method for getting a pointer id from an index and use the pointer id getX methods
            PointF pos = new PointF(event.getX(idx),event.getY(idx));
            int id = event.getPointerId(idx);
            if ( mRenderer.mHud != null && id == activeTouchId){
                if (pos.x != touchPositionPrev.x ||
                        pos.y != touchPositionPrev.y){
                    mRenderer.mHud.ProcessTouchMoved(ToGlCoordinate(pos));
                    touchPositionPrev = new PointF(pos.x, pos.y);
                }
            } else {
                activePointersID[numNotActive] = id;
                positions[numNotActive] = pos;
                numNotActive++;
            }

        }

        // Listeners are called even when numNotActive is 0, such as when the only moving pointer
        // belongs to the HUD.
        for (OnTouchesListener l:tListeners){
            l.OnTouchMoved(numNotActive, activePointersID, positions);
        }
    }

    public void processTouchEnd(int id, PointF pos){
        // Only the owned pointer's end reaches the HUD, and clearing activeTouchId lets the next
        // new touch be offered to it again.
        if (mRenderer.mHud != null && activeTouchId == id
                ){
            //HUD background has received the touch
            mRenderer.mHud.ProcessTouchEnded(ToGlCoordinate(pos));
            activeTouchId = -1;
        }
        else {
            for(OnTouchesListener l:tListeners){
                l.OnTouchEnded(id, pos);
            }
        }
    }

    public void processTouchCancel(int id){
        // Clearing ownership here, as in processTouchEnd, frees the HUD for the next touch.
        if (mRenderer.mHud != null && activeTouchId == id
                ){
            //HUD background has received the touch
            mRenderer.mHud.ProcessTouchCanceled();
            activeTouchId = -1;
        }
        else {
            for (OnTouchesListener l : tListeners) {
                l.OnTouchCanceled(id);
            }
        }
    }

    /**
     * Maps view pixels to a centered space with y pointing up; aspect times height equals width,
     * so both axes divide by width. A 1000x2000 view and touch (750,500) give center (500,1000), x
     * = 250/1000 = 0.25 and y = 500/1000 = 0.5.
     */
    private PointF ToGlCoordinate(PointF input){
        Point viewSize = new Point(getWidth(), getHeight());

        PointF center = new PointF(0.5f * viewSize.x, 0.5f * viewSize.y);
        float aspect = (float) viewSize.x / (float) viewSize.y;
        PointF viewSize2 = new PointF(viewSize.x, aspect * viewSize.y);

        return new PointF((float)((input.x - center.x)
                /viewSize2.x),
                (float)((center.y - input.y)
                        /viewSize2.y));
    }

    public interface glEventListener{
        void OnRendererReady();
        void OnPlusPressed();
        void OnMinusPressed();
        void OnLocationPressed();
        void OnMeterPressed();
        void OnCalcPressed();
        void OnInfoPressed();
        void OnPhotoPressed();
        void OnMoveUserLocationPressed();
    }

    public void SetHudEventListener(glEventListener el){
        mRenderer.hudListener = el;
    }

    /**
     * true calls the renderer's onPause, false its onResume.
     */
    public void Pause(boolean isPaused){
        if( isPaused)
            mRenderer.onPause();
        else
            mRenderer.onResume();
    }
}
