/*
 * Crop screen used to cut the part of a picture that goes to OCR. onCreate decodes the picture
 * from the intent and puts it in a TouchImage, whose four corner points the user moves.
 * getSelectedArea maps those view points back to bitmap pixels. The Apply handler cuts that area
 * out and saves it through DocumentStore, then returns the file path.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.TouchImage;

import java.io.File;

/**
 * Lets the user mark the area of "image-path" to read. Apply writes the part of the image inside
 * the bounding box of the four corners to OCRActivity.DATA_PATH + "ocr.jpg" and returns RESULT_OK
 * with that path as "temppath". Cancel and back return RESULT_CANCELED.
 */
public class CropImageSimple extends BaseActivity {
	/**
	 * Holds the four draggable corners (point1 to point4) in view coordinates; getSelectedArea
	 * reads them.
	 */
	TouchImage touchImage = null;
	/**
	 * The full-size decoded picture. The crop is cut from it, and its size gives the scale from
	 * drawable to bitmap pixels.
	 */
	Bitmap sourceBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_simple);
		setTitle("Select area");
		sourceBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("image-path"));
		// TouchImage shows the image and draws and drags the selection over it.
		touchImage = (TouchImage) findViewById(R.id.crop_touch_image);
		touchImage.setImageBitmap(sourceBitmap);

		findViewById(R.id.crop_apply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Rect area = getSelectedArea();
				// A selection lying wholly beside the image holds nothing to read.
				if (area.isEmpty()) {
					Toast.makeText(CropImageSimple.this, "select an area on the image", Toast.LENGTH_LONG).show();
					return;
				}
				// saveJpeg writes to the SmartScan folder, which is OCRActivity.DATA_PATH.
				File file = DocumentStore.getInstance(CropImageSimple.this).saveJpeg(Bitmap.createBitmap(sourceBitmap, area.left, area.top, area.width(), area.height()), "ocr.jpg");
				Intent result = new Intent();
				// The caller reads the crop's location from "temppath".
				result.putExtra("temppath", file.getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * The bounding box of the four corners, turned from view into bitmap pixels through the
	 * inverse of the image matrix and cut to the bitmap. Empty when they do not overlap.
	 */
	public Rect getSelectedArea() {
		// The four corners need not form an upright rectangle. Their extremes give the box: for
		// example, corners (10,20), (200,25), (190,300) and (15,290) give left 10, top 20, right
		// 200 and bottom 300.
		float left = Math.min(Math.min(touchImage.point1.x, touchImage.point2.x), Math.min(touchImage.point3.x, touchImage.point4.x));
		float right = Math.max(Math.max(touchImage.point1.x, touchImage.point2.x), Math.max(touchImage.point3.x, touchImage.point4.x));
		float top = Math.min(Math.min(touchImage.point1.y, touchImage.point2.y), Math.min(touchImage.point3.y, touchImage.point4.y));
		float bottom = Math.max(Math.max(touchImage.point1.y, touchImage.point2.y), Math.max(touchImage.point3.y, touchImage.point4.y));
		RectF box = new RectF(left, top, right, bottom);
		Matrix toDrawable = new Matrix();
		// The image matrix maps drawable to view; its inverse takes the box from view back to
		// drawable coordinates.
		touchImage.getImageMatrix().invert(toDrawable);
		toDrawable.mapRect(box);
		// The drawable may be scaled for the screen density; bring it to bitmap pixels.
		float scaleX = (float) sourceBitmap.getWidth() / touchImage.getDrawable().getIntrinsicWidth();
		float scaleY = (float) sourceBitmap.getHeight() / touchImage.getDrawable().getIntrinsicHeight();
		Rect area = new Rect(Math.round(box.left * scaleX), Math.round(box.top * scaleY),
				Math.round(box.right * scaleX), Math.round(box.bottom * scaleY));
		// intersect leaves the rect unchanged when there is no overlap, so setEmpty is what makes
		// the Apply check see an empty area. With overlap, (-50,-20,300,400) on a 200x300 bitmap
		// becomes (0,0,200,300).
		if (!area.intersect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight())) {
			area.setEmpty();
		}
		return area;
	}
}
