/*
 * Shows an image with a draggable four-cornered outline drawn over it in cyan, with four corner
 * handles and four edge-midpoint handles. The corners are mutable Point objects held in public
 * fields. The midpoints are rebuilt from the corners as new objects after each move. On touch down
 * the view records the position. On the first real move it picks the nearest of the eight handles,
 * then shifts the corners that handle controls by half the finger's two-event displacement,
 * keeping each coordinate inside the view, and redraws.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;

public class TouchImage extends ImageView {
 
    Paint paint = new Paint();
    /**
     * Field initializers run after the ImageView constructor has finished, so getPixels can reach
     * the context here. The outline path visits 1, 2, 3, 4, so at the start point1 is top-left,
     * point2 bottom-left, point3 bottom-right and point4 top-right.
     */
    public Point point1 = new Point(getPixels(10), getPixels(10));

    public Point point4 = new Point(getPixels(240), getPixels(10));
    public Point point3 = new Point(getPixels(240), getPixels(240));
    public Point point2 = new Point(getPixels(10), getPixels(240));
    /**
     * Step applied to the dragged corners on each move: half of the raw displacement measured in
     * onTouchEvent.
     */
    int dx, dy;
    /**
     * Each midpoint handle is named by the two corners it joins. The cast to int truncates the
     * average before it is stored back as a float.
     */
    public Point point12 = new Point((int)((point1.x+point2.x)/2.0f), (int)((point1.y + point2.y)/2.0f));
    public Point point23 = new Point((int)((point2.x+point3.x)/2.0f), (int)((point2.y + point3.y)/2.0f));
    public Point point34 = new Point((int)((point3.x+point4.x)/2.0f), (int)((point3.y + point4.y)/2.0f));
    public Point point41 = new Point((int)((point4.x+point1.x)/2.0f), (int)((point4.y + point1.y)/2.0f));

    
    /**
     * Flipped between 40 and -20 by goIn.
     */
    int posno=40;
    Rect fullrect = null; 

    /**
     * After the shifts in onTouchEvent, lastx and lasty lag two events behind the touch, while
     * currx and curry lag one.
     */
    float lastx = 0.0f;
    float lasty = 0.0f;
    
    float currx = 0.0f;
    float curry = 0.0f;
    /**
     * Handle chosen for the current gesture. It is null from touch down until the first move with
     * a nonzero displacement.
     */
    DistanceLess dl = null;
    /**
     * The Paint is set up once and reused. onDraw switches its style and alpha between passes, but
     * the colour stays cyan and the stroke width stays getPixels(2).
     */
    public TouchImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setColor(Color.CYAN);
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeWidth(getPixels(2));
    }

    public void goIn()
    {
    	posno = posno==40?-20:40;
    	invalidate();
    }
    
    /**
     * Call after changing point1 to point4 from outside, because the midpoint handles are not
     * linked to the corners. Each call replaces the four midpoint objects instead of updating
     * them, so older references keep stale values.
     */
    public void setCentrePoints()
    {
        point12 = new Point((int)((point1.x+point2.x)/2.0f), (int)((point1.y + point2.y)/2.0f));
        point23 = new Point((int)((point2.x+point3.x)/2.0f), (int)((point2.y + point3.y)/2.0f));
        point34 = new Point((int)((point3.x+point4.x)/2.0f), (int)((point3.y + point4.y)/2.0f));
        point41 = new Point((int)((point4.x+point1.x)/2.0f), (int)((point4.y + point1.y)/2.0f));

    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
            // The translucent fill of the quadrilateral is drawn first, so the opaque outline and
            // handles land on top of it. setAlpha changes only the alpha and keeps the cyan.
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(80);
            Path p = new Path();
            p.reset();

            p.moveTo(point1.x, point1.y);
            p.lineTo(point2.x, point2.y);
            p.lineTo(point3.x, point3.y);
            p.lineTo(point4.x, point4.y);
            p.close();
            canvas.drawPath(p, paint);
            // The opaque stroke pass draws the four edges and a ring of radius getPixels(12)
            // around every handle.
            paint.setStyle(Paint.Style.STROKE);

            paint.setAlpha(255);


            canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
            canvas.drawLine(point2.x, point2.y, point3.x, point3.y, paint);
            canvas.drawLine(point3.x, point3.y, point4.x, point4.y, paint);
            canvas.drawLine(point4.x, point4.y, point1.x, point1.y, paint);

            canvas.drawCircle(point1.x, point1.y, getPixels(12), paint);
            canvas.drawCircle(point2.x, point2.y, getPixels(12), paint);
            canvas.drawCircle(point3.x, point3.y, getPixels(12), paint);
            canvas.drawCircle(point4.x, point4.y, getPixels(12), paint);

            canvas.drawCircle(point12.x, point12.y, getPixels(12), paint);
            canvas.drawCircle(point23.x, point23.y, getPixels(12), paint);
            canvas.drawCircle(point34.x, point34.y, getPixels(12), paint);
            canvas.drawCircle(point41.x, point41.y, getPixels(12), paint);


        // Adds a faint fill inside each ring. The paint is left in this state, which is why the
        // fill pass resets style and alpha at the start of every draw.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(50);

        canvas.drawCircle(point1.x, point1.y, getPixels(12), paint);
        canvas.drawCircle(point2.x, point2.y, getPixels(12), paint);
        canvas.drawCircle(point3.x, point3.y, getPixels(12), paint);
        canvas.drawCircle(point4.x, point4.y, getPixels(12), paint);

        canvas.drawCircle(point12.x, point12.y, getPixels(12), paint);
        canvas.drawCircle(point23.x, point23.y, getPixels(12), paint);
        canvas.drawCircle(point34.x, point34.y, getPixels(12), paint);
        canvas.drawCircle(point41.x, point41.y, getPixels(12), paint);
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
    	 
        switch(ev.getAction())
        {
            // ACTION_DOWN has no break, so it falls into the move case. There the displacement is
            // zero and the switch exits at once, so a down only records the position and clears
            // the handle choice.
            case MotionEvent.ACTION_DOWN:
            	lastx = ev.getX();
            	lasty = ev.getY();
            	currx = ev.getX();
                curry = ev.getY();
                dl = null;
            case MotionEvent.ACTION_MOVE:
            	// Measures the displacement from lastx, which is the position two events back.
            	// Example: a down at x=100 sets lastx=currx=100. A move to 104 gives dx1=4, then
            	// lastx=100 and currx=104. A move to 108 gives dx1=8, then lastx=104, so halving
            	// yields about one event's step. The casts truncate toward zero.
            	int dx1 = (int)(ev.getX()-lastx);
            	int dy1 = (int)(ev.getY()-lasty);
            	// A zero displacement exits before the positions are shifted, so it leaves the
            	// history untouched.
            	if(dx1==0&&dy1==0)
            		break;
            	
                lastx = currx;
                lasty = curry;
                currx = ev.getX();
                curry = ev.getY();
                // Integer halving truncates, so a raw difference of 1 or -1 moves nothing.
                dx = dx1/2;
            	dy = dy1/2;
            	// Pick the handle nearest to the touch once per gesture
            	if(dl==null)
            	{       
                    // All eight handles are scored by straight-line distance from the touch. There
                    // is no cutoff, so any touch in the view grabs some handle.
                    ArrayList<DistanceLess> dlli = new ArrayList<>();
                    float x = ev.getX();
                    float y = ev.getY();
                    double dist = Math.sqrt(((point1.x-x)*(point1.x-x))
                            +((point1.y-y)*(point1.y-y)));
                    dlli.add(new DistanceLess(dist, 1,  point1));
                    dist = Math.sqrt(((point2.x-x)*(point2.x-x))
                            +((point2.y-y)*(point2.y-y)));
                    dlli.add(new DistanceLess(dist, 2, point2));
                    dist = Math.sqrt(((point3.x-x)*(point3.x-x))
                            +((point3.y-y)*(point3.y-y)));
                    dlli.add(new DistanceLess(dist, 3, point3));
                    dist = Math.sqrt(((point4.x-x)*(point4.x-x))
                            +((point4.y-y)*(point4.y-y)));
                    dlli.add(new DistanceLess(dist, 4, point4));


                    dist = Math.sqrt(((point12.x-x)*(point12.x-x))
                            +((point12.y-y)*(point12.y-y)));
                    dlli.add(new DistanceLess(dist, 12, point12));
                    dist = Math.sqrt(((point23.x-x)*(point23.x-x))
                            +((point23.y-y)*(point23.y-y)));
                    dlli.add(new DistanceLess(dist, 23, point23));
                    dist = Math.sqrt(((point34.x-x)*(point34.x-x))
                            +((point34.y-y)*(point34.y-y)));
                    dlli.add(new DistanceLess(dist, 34, point34));
                    dist = Math.sqrt(((point41.x-x)*(point41.x-x))
                            +((point41.y-y)*(point41.y-y)));
                    dlli.add(new DistanceLess(dist, 41, point41));
                    // Collections.sort is stable, so on a tie the earlier entry wins: corners 1 to
                    // 4 come before midpoints 12, 23, 34 and 41.
                    Collections.sort(dlli);
                    dl = dlli.get(0);

            	}
                // Rect.contains excludes the right and bottom edges, so the +1 lets a corner reach
                // exactly x = width and y = height. The rect is rebuilt on every move, so it
                // follows size changes.
                fullrect = new Rect(0,0,getWidth()+1,getHeight()+1);
                // A corner handle moves its own corner on both axes. A midpoint handle moves both
                // corners of its edge on one axis only: 12 and 34 undo the y step, and 23 and 41
                // undo the x step. These are separate ifs, not else-ifs, because a midpoint handle
                // must enter two blocks. Each axis step is also undone on its own if it would
                // leave fullrect, with x tested before y.
                if(dl.pointno==1||dl.pointno==12||dl.pointno==41) {
                    point1.x = point1.x + dx;
                    if (!fullrect.contains((int) point1.x, (int) point1.y)
                    || (dl.pointno==41)) {
                        point1.x = point1.x - dx;
                    }
                    point1.y = point1.y + dy;
                    if (!fullrect.contains((int) point1.x, (int) point1.y)
                            ||(dl.pointno==12))
                    {
                            point1.y = point1.y-dy;
                    }
                }
                // Same pattern for point2, which is moved by handles 2, 12 and 23.
                if(dl.pointno==2||dl.pointno==23||dl.pointno==12) {
                    point2.x = point2.x + dx;
                    if (!fullrect.contains((int) point2.x, (int) point2.y)||(dl.pointno==23))
                    {
                        point2.x = point2.x-dx;                    }
                    point2.y = point2.y + dy;
                    if (!fullrect.contains((int) point2.x, (int) point2.y)||(dl.pointno==12))
                    {
                        point2.y = point2.y-dy;
                    }
                }
                if(dl.pointno==3||dl.pointno==23||dl.pointno==34) {
                    point3.x = point3.x + dx;
                    if (!fullrect.contains((int) point3.x, (int) point3.y)||(dl.pointno==23))
                    {
                        point3.x = point3.x-dx;                    }
                    point3.y = point3.y + dy;
                    if (!fullrect.contains((int) point3.x, (int) point3.y)||(dl.pointno==34))
                    {
                        point3.y = point3.y-dy;                    }
                }
                // Same pattern for point4, which is moved by handles 4, 34 and 41.
                if(dl.pointno==4||dl.pointno==41||dl.pointno==34) {
                    point4.x = point4.x + dx;
                    if (!fullrect.contains((int) point4.x, (int) point4.y)||(dl.pointno==41))
                    {
                        point4.x = point4.x-dx;                    }
                    point4.y = point4.y + dy;
                    if (!fullrect.contains((int) point4.x, (int) point4.y)||(dl.pointno==34))
                    {
                        point4.y = point4.y-dy;
                    }
                }

                // The midpoints are recomputed as new objects. Only dl.pointno is read during the
                // drag, so replacing point12 and the others does not disturb the handle chosen at
                // gesture start.
                point12 = new Point((int)((point1.x+point2.x)/2.0f), (int)((point1.y + point2.y)/2.0f));
                point23 = new Point((int)((point2.x+point3.x)/2.0f), (int)((point2.y + point3.y)/2.0f));
                point34 = new Point((int)((point3.x+point4.x)/2.0f), (int)((point3.y + point4.y)/2.0f));
                point41 = new Point((int)((point4.x+point1.x)/2.0f), (int)((point4.y + point1.y)/2.0f));

                invalidate();
            	break;
        }
        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Scales by the horizontal physical dpi over 160 and rounds. For example, at xdpi 320,
     * getPixels(12) returns 24.
     */
    public int getPixels(int dips)
    {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return Math.round(dips * (metrics.xdpi/ DisplayMetrics.DENSITY_DEFAULT));
    }
    /**
     * Holds float coordinates so corners can be moved in place. It is built from ints.
     */
    public class Point {
    	public float x;
    	public float y;
    	
    	Point(int x, int y) {
    		this.x = x;
    		this.y = y;
    	}
    }
    
    /**
     * Pairs a handle's distance with its code (1 to 4 for corners, 12, 23, 34 and 41 for
     * midpoints) so the list can be sorted nearest-first.
     */
    class DistanceLess implements Comparable<DistanceLess>{
        private final Double distance;
        private final int pointno;
        public Point localpt;

        public DistanceLess(Double distance, int pointno, Point point) {
            this.distance = distance;
            this.pointno = pointno;
            localpt = point;
        }

        /**
         * Compares the unboxed distances. Equal values give 0, and with the stable sort that keeps
         * insertion order.
         */
        @Override
        public int compareTo(DistanceLess aThat){
        	
            //ascending order
            if (distance < aThat.distance){
                return -1;
            }
            else
            if (distance > aThat.distance){
              return 1;
            }
            else
              return 0;
        }
    }
}
