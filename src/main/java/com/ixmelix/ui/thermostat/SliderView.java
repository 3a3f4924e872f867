/*
 * Draws a thermostat dial as a 300-degree arc with a red heat handle, a blue cool handle and an
 * optional current-temperature marker, and lets the user drag either handle. Values map linearly
 * to angles between START_ANGLE and START_ANGLE plus TOTAL_DEGREES. onDraw turns the current float
 * values into handle points, and onTouchEvent hit-tests against those same points, so touches find
 * handles only after a draw. Dragging goes through setHeatPoint or setCoolPoint, which keep the
 * handles at least MIN_DIFFERENT apart. An Animator sweeps both handles from the scale ends to
 * their committed values.
 */
package com.ixmelix.ui.thermostat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.ScrollView;

import com.ixmelix.animation.Animator;
import com.ixmelix.util.CommonUtils;

public class SliderView extends SurfaceView {
	
	/**
	 * Which handle the current drag moves; HANDLE_NONE between gestures.
	 */
	private enum THERMOSTAT_HANDLE {
		HANDLE_HEAT,
		HANDLE_COOL,
		HANDLE_NONE
	}
	
	private static final int ANIMATION_DURATION = 1200;

	/**
	 * Replaced by a new instance each time setHeatCoolPoint animates; its listener is always
	 * updateListener.
	 */
	private Animator mValueAnimator = null;
	
	private static final int COLOR_BLUE = 0xFF009FFF;
	private static final int COLOR_RED = 0xFFFF6A68;
	private static final int COLOR_WHITE = 0xFFFFFFFF;
	private static final int COLOR_GRAY = 0xFF818285;
	private static final int COLOR_BLACK = 0xFF000000;
	
	/**
	 * These start as plain numbers and are overwritten in place by CommonUtils.getPixels results
	 * in init.
	 */
	private float SIZE_GUIDE_STROKE = 16.0f;
	private float SIZE_ARROW_STROKE = 1.0f;
	private float SIZE_BUTTON_RADIUS = 18.0f;
	
	private Paint arcPaint = new Paint();
	private Paint circPaint = new Paint();
	private Path path = new Path();
	
	/**
	 * Recomputed on every draw; the touch maths and the two-argument pointOnCircle read the last
	 * value.
	 */
	private PointF pCenter = new PointF();
	private RectF rect = new RectF();
	/**
	 * Handle centres from the last onDraw, which buttonHitTest reads.
	 */
	private PointF pHeatPointF = new PointF();
	private PointF pCoolPointF = new PointF();
	private PointF pCurrentF = new PointF();
	
	/**
	 * Angles follow the Canvas convention, clockwise from the positive x axis. The scale runs from
	 * 120 degrees (lower left) through 270 (top) to 420, which points the same way as 60 (lower
	 * right), leaving a 60-degree gap at the bottom.
	 */
	private static final float TOTAL_DEGREES = 300;
	private static final float START_ANGLE = 120;
	
	private THERMOSTAT_HANDLE mCurrentHandle = THERMOSTAT_HANDLE.HANDLE_NONE;

	private float 	currentTouchX = 0.0f;
	private float	currentTouchY = 0.0f;
	
	/**
	 * mHeatValue and mCoolValue are committed whole values; the float mCurrent fields below are
	 * what is drawn, and they differ from the committed ones during a drag or animation.
	 */
	private int				mMinValue = 1;
	private int				mMaxValue = 100;
	private int				mHeatValue = mMinValue;	
	private int				mCoolValue = mMaxValue;
	
	/**
	 * Arc radius in pixels, set by onDraw; the touch handler projects touches onto a circle of
	 * this radius.
	 */
	private float			mCircleWidth = 0;
	
	private float			mCurrentHeatValue = 1;
	private float			mCurrentCoolValue = 1;
	/**
	 * A value of -1 hides the temperature marker.
	 */
	private float			mCurrentTemperature = -1;
	
	private boolean			mShowCool = true;
	private boolean			mShowHeat = true;

	private PointF			mStartPoint = null;
	
	private static final int ANIMATION_HEAT = 0;
	private static final int ANIMATION_COOL = 1;
	private static final int ANIMATION_BOTH = 2;

	/**
	 * Smallest gap kept between cool and heat.
	 */
	private static final int MIN_DIFFERENT = 2;
	
	private OnSliderChangedListener		listener = null;
	
	/**
	 * True while a handle is held; the same flag is passed to the scroll view so it does not take
	 * over the drag.
	 */
	public boolean bMovingSlider = false;
	
	
	/**
	 * onChange fires on every move with the live values; onUpdate fires when the finger lifts.
	 * Both pass cool first.
	 */
	public interface OnSliderChangedListener {

	    void onChange(int progressCool, int progressHeat);
	    void onUpdate(int progressCool, int progressHeat);
	}
	
	private ScrollView		scrollView = null;
	
	
	public void setOnSliderChangedListener(OnSliderChangedListener listener) {
		this.listener = listener;
	}
	
	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}
	
	/**
	 * Returns -1 when no temperature is shown.
	 */
	public int getCurrentTemperature() {
		return (int)mCurrentTemperature;
	}
	
	/**
	 * Also decides whether buttonHitTest can grab the cool handle; takes effect on the next draw.
	 */
	public void setShowCool(boolean show) {
		mShowCool = show;
	}
	
	public void setShowHeat(boolean show) {
		mShowHeat = show;
	}
	
	public int getMinValue() {
		return mMinValue;
	}
	
	/**
	 * Stored values are not re-clamped here; clamping happens only in angleFromValue and the
	 * set-point methods, and angleFromValue divides by max minus min.
	 */
	public void setMinValue(int minValue) {
		mMinValue = minValue;
	}
	
	
	public int getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
	}

	public SliderView(Context context) {
		super(context);
		init();
	}

	public SliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SliderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Sizes are scaled in place, so a second run would scale them again. The first Animator uses
	 * ANIMATION_BOTH to sweep the handles toward the default committed values of min and max.
	 */
	private void init() {
		arcPaint.setColor(COLOR_GRAY);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(SIZE_GUIDE_STROKE);
		arcPaint.setAntiAlias(true);
		
		circPaint.setColor(COLOR_BLUE);
		circPaint.setStrokeCap(Paint.Cap.ROUND);
		circPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		circPaint.setAntiAlias(true);
		SIZE_BUTTON_RADIUS = CommonUtils.getPixels((int)SIZE_BUTTON_RADIUS, getResources().getDisplayMetrics()); 
		SIZE_GUIDE_STROKE = CommonUtils.getPixels((int)SIZE_GUIDE_STROKE, getResources().getDisplayMetrics()); 
		SIZE_ARROW_STROKE = CommonUtils.getPixels((int)SIZE_ARROW_STROKE, getResources().getDisplayMetrics()); 

		if (mValueAnimator == null) {
			
			mValueAnimator = new Animator(ANIMATION_DURATION);
			mValueAnimator.tag = ANIMATION_BOTH;
			mValueAnimator.setAnimatorListener(updateListener);
			mValueAnimator.start();
			
		}
		
		invalidate();
		this.setBackgroundColor(COLOR_WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		canvas.drawColor(COLOR_WHITE);
		
		int cWidth  = this.getMeasuredWidth();  
		int cHeight = this.getMeasuredHeight();
		float arcWidth;

		pCenter = getCenter(cWidth,cHeight);
		
		// The radius is 0.85 of half the smaller side: a 400 by 300 view gives 127.5 pixels.
		arcWidth = cWidth * 0.85f / 2.0f;
		if (cHeight < cWidth) {
			arcWidth = cHeight * 0.85f / 2.0f;
		}
		if (mCircleWidth != arcWidth)
			mCircleWidth = arcWidth;
		
		float arcHeight;

		// In the layout editor preview the dial is drawn 100 pixels higher.
		if (isInEditMode()) {
			pCenter.y -= 100;
		}

		arcHeight = 2 * arcWidth;

		// angleFromValue clamps, so a hidden temperature of -1 or an animated heat of 0 still maps
		// to the start of the scale.
		float coolPointAngle = angleFromValue(mCurrentCoolValue);  
		float heatPointAngle = angleFromValue(mCurrentHeatValue);
		float tempPointAngle = angleFromValue(mCurrentTemperature);

		rect.set(pCenter.x - arcWidth, pCenter.y - arcHeight/2, pCenter.x + arcWidth, pCenter.y + arcHeight/2);
		circPaint.setStrokeWidth(SIZE_GUIDE_STROKE);

		// Set up master scale
		
		path.reset();
		arcPaint.setColor(COLOR_GRAY);
		path.addArc(rect, START_ANGLE, TOTAL_DEGREES); 
		canvas.drawPath(path, arcPaint);
		
		pCoolPointF = pointOnCircle(arcWidth, coolPointAngle);
		pHeatPointF = pointOnCircle(arcWidth, heatPointAngle);
		pCurrentF = pointOnCircle(arcWidth,tempPointAngle);
		
		// Draw cool value
		
		if (mShowCool) {
			path.reset();
			arcPaint.setColor(COLOR_BLUE);
			// The cool arc runs from the cool handle to the scale end at 420 degrees; a cool angle
			// of 270 sweeps 150 degrees.
			path.addArc(rect, coolPointAngle, 420.0f-coolPointAngle); 
			canvas.drawPath(path, arcPaint);
		
		
			path.reset();
			// A white disc goes under each handle; the coloured rings are drawn after the
			// temperature marker so they stay on top.
			circPaint.setStyle(Paint.Style.FILL);
			circPaint.setColor(COLOR_WHITE);
		
			path.addCircle(pCoolPointF.x,  pCoolPointF.y, SIZE_BUTTON_RADIUS, Path.Direction.CW);
			canvas.drawPath(path, circPaint);
		
			}
		
		// Draw heat value
		
		if (mShowHeat) {
			path.reset();
			arcPaint.setColor(COLOR_RED);
			path.addArc(rect, START_ANGLE, heatPointAngle - START_ANGLE);
		
			canvas.drawPath(path, arcPaint);
		
		
			path.reset();
			circPaint.setStyle(Paint.Style.FILL);
			circPaint.setColor(COLOR_WHITE);
		
			path.addCircle(pHeatPointF.x,  pHeatPointF.y, SIZE_BUTTON_RADIUS, Path.Direction.CW);
			canvas.drawPath(path, circPaint);

		}

		if (mCurrentTemperature > -1) {
			
			float width = SIZE_BUTTON_RADIUS;
			
			path.reset();
			circPaint.setStyle(Paint.Style.STROKE);
			
			float sc = 0.4f;
			circPaint.setStrokeWidth(SIZE_GUIDE_STROKE * sc);
			circPaint.setColor(COLOR_WHITE);
			
			// Corners sit one button radius from the temperature point, at ±30 and 180±30 degrees
			// off the radial direction. Traced in order they form a four-sided outline that is
			// longer along the radius than across it.
			PointF tpoint1 = pointOnCircle(pCurrentF.x, pCurrentF.y, -width, tempPointAngle + 30.0f);
			PointF tpoint2 = pointOnCircle(pCurrentF.x, pCurrentF.y, width, tempPointAngle - 30.0f);
			PointF tpoint3 = pointOnCircle(pCurrentF.x, pCurrentF.y, -width, tempPointAngle - 30.0f);
			PointF tpoint4 = pointOnCircle(pCurrentF.x, pCurrentF.y, width, tempPointAngle + 30.0f);
			
			path.setLastPoint(tpoint1.x, tpoint1.y);
			path.lineTo(tpoint3.x, tpoint3.y);
			path.lineTo(tpoint4.x, tpoint4.y);
			path.lineTo(tpoint2.x, tpoint2.y);
			path.lineTo(tpoint1.x, tpoint1.y);
			
			canvas.drawPath(path,  circPaint);
		}
		
		if (mShowHeat) {
			// A ring of radius 0.6 and stroke 0.45 of the button radius, drawn over the white
			// disc.
			circPaint.setStrokeWidth(SIZE_BUTTON_RADIUS * 0.45f);
			circPaint.setStyle(Paint.Style.STROKE);
		
			path.reset();
			circPaint.setColor(COLOR_RED);
			
			path.addCircle(pHeatPointF.x, pHeatPointF.y, SIZE_BUTTON_RADIUS * 0.6f, Path.Direction.CW);
			canvas.drawPath(path, circPaint);
		}
					
		if (mShowCool) {
			circPaint.setStrokeWidth(SIZE_BUTTON_RADIUS * 0.45f);
			circPaint.setStyle(Paint.Style.STROKE);
		
			path.reset();
			circPaint.setColor(COLOR_BLUE);
			
			path.addCircle(pCoolPointF.x, pCoolPointF.y, SIZE_BUTTON_RADIUS * 0.6f, Path.Direction.CW);
			canvas.drawPath(path, circPaint);
		}
	}

	// Center point of the given area
	
	private PointF getCenter(float width, float height) {
		
		float cx = width/2;
		float cy = height/2;
		
		return new PointF(cx,cy);
	}

	
	// Convert value to angle
	
	private float angleFromValue(float setPointValue) {

		// Clamps to the bounds, then maps linearly: with min 1 and max 100, 50.5 gives (49.5 / 99)
		// × 300 + 120 = 270, the top of the dial.
		float deg;

		if (setPointValue < mMinValue)
			setPointValue = mMinValue;
		else if (setPointValue > mMaxValue)
			setPointValue = mMaxValue;

		deg  = (setPointValue-mMinValue)/(mMaxValue-mMinValue)*TOTAL_DEGREES+START_ANGLE;

		return deg;
	}
	
	private float valueFromAngle (float angle) {
		
		// Inverse of angleFromValue without clamping, so angles past 420 or before 120 give values
		// outside the bounds; the set-point methods clamp afterwards.
		return ((angle - START_ANGLE)/TOTAL_DEGREES) * (mMaxValue-mMinValue) + mMinValue;
	}
	
	private PointF handlePointFromValue(float r, int setPointValue) {
		
		// Uses the centre from the last draw.
		return handlePointFromValue(pCenter.x,pCenter.y,r,setPointValue);
		
	}
	
	private PointF handlePointFromValue(float cx, float cy, float r, int setPointValue) {

		float angle = angleFromValue(setPointValue);
		return pointOnCircle(cx, cy, r, angle);

	}
	
	private PointF pointOnCircle(float r, float angle) {

		return pointOnCircle(pCenter.x,pCenter.y,r,angle);
		
	}
	
	private PointF pointOnCircle(float cx, float cy, float r, float angle) {

		
		// Adds the polar offset to (cx, cy). Because y points down, larger angles turn clockwise
		// on screen, and a negative r lands on the opposite side.
		double rAngle = deg2rad(angle);
		float x = (float)(r * Math.cos(rAngle)) + cx;
		float y = (float)(r * Math.sin(rAngle)) + cy;
		
		return new PointF(x, y);
		
	}
	
	private double deg2rad (float angle) {
		return (Math.PI * angle) / 180.0;
	}
	
	private double rad2deg (float rad) {
		
		return (180 * rad)/Math.PI;
		
	}
	
	private int getQuadrant(float x, float y) {

		// The numbering is only used by the touch maths: 1 is below-left, 2 above-left, 3
		// above-right and 4 below-right of the centre. Points on a centre line count as left or
		// upper.
		if ( y > pCenter.y) {
			if (x > pCenter.x) {
				return 4;
			} else {
				return 1;
			}
		} else {
			if (x > pCenter.x) {
				return 3;
			} else {
				return 2;
			}
		}
	}
	
	private float dist(double x1, double y1, double x2, double y2) {
		
		return (float)Math.sqrt(Math.pow((x2-x1),2) + Math.pow((y2 - y1), 2));
		
	}
	
	private THERMOSTAT_HANDLE buttonHitTest(float x, float y) {
		
		RectF bounding = new RectF();
		// A handle is hit anywhere in a square of side three button radii around its last drawn
		// centre. Cool is tested first, so it wins where the squares overlap.
		float boundingSize = SIZE_BUTTON_RADIUS * 1.5f;
		
		if (mShowCool) {
			bounding.left = pCoolPointF.x - boundingSize;
			bounding.top = pCoolPointF.y - boundingSize;
			bounding.right = pCoolPointF.x + boundingSize;
			bounding.bottom = pCoolPointF.y + boundingSize;
					
			if (hitTest(x,y,bounding))
				return THERMOSTAT_HANDLE.HANDLE_COOL;
		}
		
		if (mShowHeat) {
			bounding.left = pHeatPointF.x - boundingSize;
			bounding.top = pHeatPointF.y - boundingSize;
			bounding.right = pHeatPointF.x + boundingSize;
			bounding.bottom = pHeatPointF.y + boundingSize;
			
			if (hitTest(x,y,bounding))
				return THERMOSTAT_HANDLE.HANDLE_HEAT;
		}	
		
		return THERMOSTAT_HANDLE.HANDLE_NONE;
	}
	
	private boolean hitTest(float x, float y, RectF bounding ) {
		
		return bounding.contains(x, y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returns true for every event so the view receives the whole gesture.
		int index = event.getActionIndex();
	    int action = event.getActionMasked();
	    event.getPointerId(index);
	    
	    switch(action) {
	    	
	        case MotionEvent.ACTION_DOWN:
	        	
	        	// One finger only
	        	if (mCurrentHandle == THERMOSTAT_HANDLE.HANDLE_NONE && index == 0) {
	        		// A handle is grabbed only when the first touch lands in its square; otherwise
	        		// moves are ignored until the next down.
	        		mCurrentHandle = buttonHitTest(event.getX(), event.getY());
	        		if (mCurrentHandle != THERMOSTAT_HANDLE.HANDLE_NONE) {
	        			bMovingSlider = true;
	        			if (scrollView != null)
	        				scrollView.requestDisallowInterceptTouchEvent(bMovingSlider);
	        		}
	        	}
	        	
	        	break;

	    	case MotionEvent.ACTION_UP:
	    		
	    		if (index == 0) {
	    			
	    			// Committed values are taken from the truncated current ones only when a
	    			// listener is set.
	    			if (listener != null) {
	    				mCoolValue = (int)mCurrentCoolValue;
	    				mHeatValue = (int)mCurrentHeatValue;
	    				listener.onUpdate(mCoolValue, mHeatValue);
	    			}
	    			
	    			mCurrentHandle = THERMOSTAT_HANDLE.HANDLE_NONE;
	    			bMovingSlider = false;
	    			
	    			if (scrollView != null)
	    				scrollView.requestDisallowInterceptTouchEvent(bMovingSlider);
	    		}
		        	
	    		break;
	    	
	    	case MotionEvent.ACTION_MOVE:
	    		
	    		if (mCurrentHandle != THERMOSTAT_HANDLE.HANDLE_NONE && index == 0) {
	    			
	    			// Convert touch point to value
	    			
	    			int quadrant = getQuadrant(event.getX(), event.getY());
	    			// Reference point at angle 0, to the right of the centre.
	    			mStartPoint =  pointOnCircle(mCircleWidth, 0);
	    			
	    			// Scaling the touch onto the arc circle makes the dot product with the
	    			// reference, divided by radius squared, the cosine of the touch angle. acos
	    			// then gives 0 to 180 degrees, which does not say above or below.
	    			double x = 
	    					pCenter.x + 
	    					(mCircleWidth * (event.getX()-pCenter.x)/dist(event.getX(),event.getY(),pCenter.x,pCenter.y));
	    			double y = 
	    					pCenter.y + 
	    					(mCircleWidth * (event.getY()-pCenter.y)/dist(event.getX(),event.getY(),pCenter.x,pCenter.y));
	    			
	    			double dot = 
	    					((mStartPoint.x-pCenter.x)*(x-pCenter.x)) + 
	    					((mStartPoint.y-pCenter.y)*(y-pCenter.y));
	    			
	    			double len = Math.pow(mCircleWidth,2);
	    			
	    			double angle = rad2deg((float)Math.acos(dot/len));
	    			
	    			// The quadrant restores the full Canvas angle. Above the centre it becomes 360
	    			// minus acos; below-right it gains 360 to land in the 360 to 420 end. A touch
	    			// straight above gives acos 90, quadrant 2, angle 270 and value 50 with min 1
	    			// and max 100.
	    			switch (quadrant) {
	    			
	    				case 1:
	    					break;
		    			case 2:
		    				angle = 180 + (180 - angle);
		    				break;
		    			case 3:
		    				angle = 180 + (180 - angle);
		    				break;
		    			case 4:
		    				angle = 360 + (0 + angle);
		    				break;
		    			default:
		    				break;
	    			
	    			};
	    		
	    			// Truncated to whole units; out-of-bound values are clamped by the set-point
	    			// methods.
	    			int value = (int)valueFromAngle((float)angle);
	    			
	    			switch (mCurrentHandle) {
	    				case HANDLE_HEAT:
	    					setHeatPoint(value);
	    					break;
		    			case HANDLE_COOL:
		    					setCoolPoint(value);
	    					break;
		    			default:
		    				break;
		    			
	    			}

	    			if (listener != null)
	    				listener.onChange((int)mCurrentCoolValue,(int)mCurrentHeatValue);
	    		}
	    		
	    		break;

	    	case MotionEvent.ACTION_CANCEL:
	    		
	    		// Reverts the drawn handles to the last committed values and releases the handle.
	    		mCurrentCoolValue = mCoolValue;
	    		mCurrentHeatValue = mHeatValue;
	    		mCurrentHandle = THERMOSTAT_HANDLE.HANDLE_NONE;
	    		bMovingSlider = false;
	    		
    			if (scrollView != null)
    				scrollView.requestDisallowInterceptTouchEvent(bMovingSlider);

	    		break;
	    	default:
	    		break;
	    	
	    }
	    
	    
		invalidate();
		setBackgroundColor(COLOR_WHITE);
		
		return true;
	};
	
	private void fixPointRange(boolean lastCool) {
		
		// Check thermostat limits
		
		if (mShowHeat && mShowCool) {
			// With both handles shown, heat is capped and cool floored so the other handle always
			// has room. If they then sit closer than MIN_DIFFERENT or cross, the handle not being
			// set is pushed, and its committed value is overwritten too: dragging cool to 51 with
			// heat at 50 sets heat to 49.
			if (mCurrentHeatValue > mMaxValue - MIN_DIFFERENT)
				mCurrentHeatValue = mMaxValue - MIN_DIFFERENT;
			if (mCurrentCoolValue < mMinValue + MIN_DIFFERENT)
				mCurrentCoolValue = mMinValue + MIN_DIFFERENT;
		}
		
		// Check range
		
		if ((Math.abs(mCurrentCoolValue - mCurrentHeatValue) < MIN_DIFFERENT) || (mCurrentCoolValue < mCurrentHeatValue) || (mCurrentHeatValue > mCurrentCoolValue)) {

			if (lastCool) {				
				mHeatValue = (int)mCurrentCoolValue - MIN_DIFFERENT;
				mCurrentHeatValue = mHeatValue;
			} else {				
				mCoolValue = (int)mCurrentHeatValue + MIN_DIFFERENT;
				mCurrentCoolValue = mCoolValue;
			}
		}
		
	}
	
	private void setHeatPoint(int value) {
		
		// Clamps to the bounds, then fixPointRange may push cool up.
		if (value < mMinValue)
			value = mMinValue;
		mCurrentHeatValue = value > mMaxValue ? mMaxValue : value;
		
		fixPointRange(false);
		
	}
	
	private void setCoolPoint(int value) {
		
		if (value < mMinValue )
			value = mMinValue;
		mCurrentCoolValue = value > mMaxValue ? mMaxValue : value;

		fixPointRange(true);
		
	}
	
	// Set current temperature
	
	public void setCurrentTemp(int value) {
		
		// Any value outside the bounds stores -1, which hides the marker. Nothing is redrawn here;
		// refresh does that.
		if (value < mMinValue) 
			value = -1;
		mCurrentTemperature = value > mMaxValue ? -1 : value;
		
	}
	
	// Set heat/cool points (animate if they are different from last values)
	
	public void setHeatCoolPoint(int heat, int cool, boolean animate) {
		
		// If not different then don't animate
		
		if (mCoolValue == cool && mHeatValue == heat) {
			if (animate)
				animate = false;
		}
			
		// A value of -1 or less leaves that committed value unchanged.
		if (cool > -1)
			mCoolValue = cool;
		if (heat > -1)
			mHeatValue = heat;
		
		if (animate) {
			// The animation restarts both handles at the scale ends.
			mCurrentCoolValue = mMaxValue;
			mCurrentHeatValue = mMinValue;
			
			mValueAnimator = new Animator(ANIMATION_DURATION);
			mValueAnimator.tag = ANIMATION_BOTH;
			mValueAnimator.setAnimatorListener(updateListener);
			mValueAnimator.start();
		} else {		
			// setCoolPoint can rewrite mHeatValue through fixPointRange, so the wanted heat is
			// saved and applied afterwards; any conflict then pushes cool up.
			int heatValue = mHeatValue;
			setCoolPoint(mCoolValue);
			mHeatValue = heatValue;
			setHeatPoint(heatValue);
		}
		
	}

	// Handle animation calls
	
	private Animator.AnimatorValueUpdateListener updateListener = new Animator.AnimatorValueUpdateListener() {

		@Override
		public void updateAnimationValue(Animator.AnimatorValues values, int tag) {
			
			float rvalue;
			float range;
			boolean update;
			
			switch (tag) {
				
				case ANIMATION_BOTH:
					
					update = false;
					// At fValue 0, heat is 0 (drawn at the scale start) and cool is max; at 1 both
					// reach their committed values. With heat 20, cool 80, max 100 and fValue 0.5,
					// the handles sit at 10 and 90.
					rvalue = mHeatValue * values.fValue;
					if (mCurrentHeatValue != rvalue) {
						update = true;
						mCurrentHeatValue = rvalue;
					}
					
					range = ((float)mMaxValue - (float)mCoolValue);

					rvalue = mCoolValue + (range * (1.0f-values.fValue));
					if (mCurrentCoolValue != rvalue) {
						update = true;
						mCurrentCoolValue = rvalue; 
					}

					// Redraws only when a value moved.
					if (update) {
						invalidate();
						setBackgroundColor(COLOR_WHITE);
					}

				break;
				
				case ANIMATION_COOL:
					
					rvalue = mMaxValue - mCoolValue * values.fValue;
					if (mCurrentCoolValue != rvalue) {
						mCurrentCoolValue = rvalue;
						invalidate();
						setBackgroundColor(COLOR_WHITE);
					}	
			
				break;
				
				case ANIMATION_HEAT:

					// Heat alone sweeps from 0 toward its committed value.
					rvalue = mHeatValue * values.fValue;
					if (mCurrentHeatValue != rvalue) {
						mCurrentHeatValue = rvalue;
						invalidate();
						setBackgroundColor(COLOR_WHITE);
					}	
					
					break;
					
				default:
					break;
			}

		}

	};
	
	// Easy refresh for external requests
	
	public void refresh() {
		
		// Redraws the dial, which setCurrentTemp and the setShow methods do not do themselves.
		invalidate();
		setBackgroundColor(COLOR_WHITE);
		
	}

};
