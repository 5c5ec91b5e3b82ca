/*
 * Pinch-zoom ImageView. The ScaleGestureDetector listener keeps zoom between 1 and MAX_ZOOM and
 * builds zoomMatrix on top of the matrix that fits the picture. While zoomed the view uses the
 * MATRIX scale type; at zoom 1 it goes back to the layout's own scale type. onTouchEvent sends
 * every event to the detector, and setImageBitmap resets the state.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture can be zoomed with two fingers, from its fitted size up to MAX_ZOOM
 * times, around the point between the fingers. A new bitmap starts unzoomed again.
 */
public class ZoomableImageView extends ImageView {
	static final float MAX_ZOOM = 4f;
	ScaleGestureDetector scaleDetector = null;
	/**
	 * Holds the fitted matrix plus every pinch step; it is valid only while zoom is above 1.
	 */
	Matrix zoomMatrix = new Matrix();
	/**
	 * Current magnification relative to the fitted picture, always between 1 and MAX_ZOOM.
	 */
	float zoom = 1f;
	/**
	 * The scale type from the layout, used whenever the picture is not zoomed.
	 */
	ScaleType fitType = null;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fitType = getScaleType();
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (zoom == 1f) {
					// The first step starts from the matrix that currently fits the picture.
					zoomMatrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				// Example: zoom 3.5 with a step factor of 1.5 gives 5.25, which is clamped to 4; a
				// factor of 0.2 at zoom 2 gives 0.4, which is clamped to 1.
				float newZoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
				// Back at 1, the layout's scale type refits the picture and zoomMatrix is dropped;
				// the next pinch copies the fitted matrix afresh.
				if (newZoom == 1f) {
					setScaleType(fitType);
				} else {
					// Scales by the ratio from the old zoom to the new one, so steps add up: going
					// from 2 to 3 applies 1.5 around the focus point.
					zoomMatrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
					setImageMatrix(zoomMatrix);
				}
				zoom = newZoom;
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Reset before the new bitmap arrives, so it is laid out with the fitting scale type
		// rather than the old zoom matrix.
		zoom = 1f;
		setScaleType(fitType);
		super.setImageBitmap(bm);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Returning true even for events the detector ignores keeps the rest of the gesture coming
		// to this view.
		return true;
	}
}
