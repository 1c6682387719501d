/*
 * A drawing view that records single-finger strokes as points, draws them onto an offscreen
 * bitmap, and shows that bitmap under pinch zoom and two-finger pan. onTouchEvent maps each touch
 * back into bitmap coordinates and appends it to points, while ScaleListener changes the zoom
 * factor and pivot. onDraw applies the zoom and pan, redraws the pending stroke, and sets okToSend
 * once a finished stroke has been drawn. The points list, done and okToSend are public and shared
 * with code outside the UI thread. A bitmap placed in screen is copied onto the drawing on the
 * next frame.
 */
package com.misatec.androiddrawingpad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class FingerDraw extends View {

    /**
     * A mutable int pair; pivot, dragStart, dragEnd and translation are changed in place and never
     * replaced.
     */
    class Point {
        public int x;
        public int y;
        public Point(int x, int y){
            this.x = x;
            this.y = y;
        }
    }

    /**
     * When not null, it is painted once at the origin of the offscreen bitmap on the next onDraw
     * and then set back to null.
     */
    public Bitmap screen;
    public Vector<Point> points = new Vector<Point>();
    private Canvas bCanvas;
    /**
     * True once the finger has lifted; while it is true, onDraw stops drawing the stroke and
     * raises okToSend.
     */
    public boolean done = false;
    /**
     * Volatile so that another thread polling it sees the value onDraw writes.
     */
    public volatile boolean okToSend = false;
    Bitmap bitmap;
    private String [] singleStrokeChars;
    private int char_index = 0;
    TextView txt_char;
    public boolean isConnected = false;
    private Paint drawPaint;
    private float x,y;

    /**
     * Cumulative zoom, clamped to the range 1 to 15 in onScale.
     */
    private float mScaleFactor = 1.f;
    private float mScaleFactor_origin = 1.f;
    private ScaleGestureDetector mScaleDetector;
    private Point pivot;
    private Bitmap help;
    private boolean isDragging = false;
    private Point dragStart;
    private Point dragEnd;
    private Point translation;
    private Context mContext;
    private boolean isClear = false;
    private boolean isHelp=false;
    int pointerCount=0;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    boolean isOkToDraw = true;

    /**
     * Loads the help image from assets only while it is still null. If decoding fails, help stays
     * null, the flag still flips, and onDraw draws nothing for it.
     */
    public void toggleHelp(){
        if(help==null){
            InputStream inputStream = null;
            try {
                inputStream = mContext.getAssets().open("help.png");
                help = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isHelp=!isHelp;
    }

    public void clearDrawings(){
        isClear = true;
        invalidate();
    }

    /**
     * Drops the saved pan, the zoom and the pivot; strokes already on the bitmap stay.
     */
    public void resetTransformations(){
        dragEnd.x = 0;
        dragEnd.y = 0;
        mScaleFactor = 1;
        pivot.x = 0;
        pivot.y = 0;
        dragStart.x = 0;
        dragStart.y = 0;
        isDragging = false;
        invalidate();
    }

    public FingerDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        pivot = new Point(0,0);
        dragStart = new Point(0,0);
        dragEnd = new Point(0,0);
        translation = new Point(0,0);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setFocusable(true);
        setFocusableInTouchMode(true);
        setupPaint();
    }

    /**
     * This paint is also used for the status text, which is why the text size is set here.
     */
    private void setupPaint() {
        drawPaint = new Paint();
        drawPaint.setColor(Color.BLUE);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(2f);
        drawPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setTextSize(50);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Scaling is applied before translating, so a bitmap point p appears at pivot + s*(p + t -
        // pivot) on screen.
        canvas.scale(mScaleFactor, mScaleFactor, pivot.x , pivot.y);
        canvas.translate(dragEnd.x + translation.x, dragEnd.y + translation.y);
        // The bitmap is created on the first draw at the view's size, and isClear makes it start
        // white.
        if (bitmap == null){
            bitmap = Bitmap.createBitmap (getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bCanvas = new Canvas (bitmap);
            isClear = true;

        }
        if(screen != null){
            bCanvas.drawBitmap(screen,0,0,null);
            screen = null;
        }

        // Held against the connection threads, which clear the points.
        synchronized (points) {
            // At least two points are needed for one segment. The whole list is redrawn each frame
            // as it grows; for example, 3 points give segments 0-1 and 1-2.
            int c = points.size()-1;
            if(c>0 && !done){
                for (int i=0; i<c; i++){
                    Point p1 = points.get(i);
                    Point p2 = points.get(i+1);
                    bCanvas.drawLine(p1.x, p1.y, p2.x, p2.y, drawPaint);
                }
            }
        }

        // The white fill comes after the stroke and screen have been drawn, so a clear also wipes
        // what was painted earlier in this pass.
        if(isClear){
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setStyle(Paint.Style.FILL);
            bCanvas.drawRect(0,0,getWidth(),getHeight(),p);
            isClear = false;
        }
        canvas.drawBitmap(bitmap,0,0,null);
        if(isHelp){
            if(help!=null)
            canvas.drawBitmap(help,(getWidth()-help.getWidth())/2,(getHeight()-help.getHeight())/2,null);
        }
        canvas.restore();
        // Drawn after restore, so the status text is neither zoomed nor panned; the paint is set
        // back to blue for strokes.
        if(isConnected) {
            drawPaint.setColor(Color.GREEN);
            canvas.drawText("Connected",0,getHeight()-50,drawPaint);
        }
        else {
            drawPaint.setColor(Color.RED);
            canvas.drawText("Not Connected",0,getHeight()-50,drawPaint);
        }
        drawPaint.setColor(Color.BLUE);
        if(done){
            okToSend = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        // Every event reaches the scale detector before the switch.
        mScaleDetector.onTouchEvent(ev);
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            // The first finger's down point is the pan origin and the zoom focus used in
            // onScaleBegin; the points are cleared to start a new stroke.
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = ev.getActionIndex();
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                dragStart.x = (int)x;
                dragStart.y = (int)y;
                mActivePointerId = ev.getPointerId(0);
                pointerCount++;
                done = false;
                okToSend=false;
                points.clear();
                break;
            }
            // A second finger turns the gesture into a pan, so the partial stroke is dropped.
            case MotionEvent.ACTION_POINTER_DOWN:{
                isDragging=true;
                isOkToDraw=false;
                pointerCount ++;
                points.clear();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if(!isDragging){
                    final float x = ev.getX();
                    final float y = ev.getY();
                    // This inverts the canvas transform. With scale 2, pivot (100,100), dragEnd
                    // (10,0) and a touch at (300,100): (300-100)/2+100-10 = 190, and mapping 190
                    // back gives 100+2*(190+10-100) = 300.
                    points.add(new Point((int)((x-pivot.x)/mScaleFactor+pivot.x - dragEnd.x),(int)((y-pivot.y)/mScaleFactor+pivot.y - dragEnd.y)));
                }else{
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);
                    // Kept relative to the first finger's down point until it is folded into
                    // dragEnd; divided by the scale so the picture moves as far as the finger.
                    translation.x = (int) ((x - dragStart.x) / mScaleFactor);
                    translation.y = (int) ((y - dragStart.y) / mScaleFactor);
                }
                invalidate();
                break;
            }

            // The live pan offset is folded into dragEnd so that the next pan adds to it.
            case MotionEvent.ACTION_UP: {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                pointerCount--;
                done = true;
                isOkToDraw = true;
                if(isDragging){
                    dragEnd.x = dragEnd.x + translation.x;
                    dragEnd.y = dragEnd.y + translation.y;
                    translation.x = 0;
                    translation.y = 0;
                    isDragging = false;
                }
                invalidate();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                isOkToDraw = true;
                // A cancelled pan is dropped, so the next touch draws again.
                isDragging = false;
                translation.x = 0;
                translation.y = 0;
                break;
            }

            // When the tracked finger lifts, tracking moves to the other finger and the pan offset
            // so far is kept in dragEnd.
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // With two fingers down, the remaining one is at index 1 if index 0 lifted,
                    // and at index 0 otherwise.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                    dragEnd.x = dragEnd.x + translation.x;
                    dragEnd.y = dragEnd.y + translation.y;
                    translation.x = 0;
                    translation.y = 0;
                    isDragging = false;
                }
                pointerCount--;
                done = true;
            }
        }
        return true;
    }




    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor_origin = detector.getScaleFactor();
            mScaleFactor *= detector.getScaleFactor();
            System.out.println("Scalling" + detector.getScaleFactor());
            // Clamps the product; for example, 12 x 1.5 = 18 becomes 15, and 1 x 0.8 stays 1.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 15.0f));
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Moves the pivot to the bitmap point under the first finger's down position, using
            // the old pivot and scale. For example, pivot (0,0), scale 2 and a down point at
            // (200,100) give pivot (100,50).
            pivot.x = (int) ((dragStart.x-pivot.x)/mScaleFactor + pivot.x);
            pivot.y = (int) ((dragStart.y-pivot.y)/mScaleFactor + pivot.y);
            mScaleFactor_origin = detector.getScaleFactor();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }
}
