/*
 * Lets the user pick four corner points over a page bitmap, suggests them automatically, then
 * straightens the enclosed quadrilateral into a rectangle and hands it back to DocumentStore.
 * onCreate shows DocumentStore's current bitmap, and a one-shot pre-draw listener measures how the
 * image sits inside actImageView. DetectCorners runs detectEdgeGoogle off the main thread, which
 * writes touchImage's four points in view coordinates. Apply runs GetWarpedImage, which maps those
 * points back to bitmap pixels with getRelativePoint and calls warp. The state shared between
 * these steps is currbitmap, marginx/marginy and the touchImage points; the view mapping is only
 * right once the pre-draw listener has set the margins.
 */
package com.prilaria.scanner.smsc.pro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaria.cam.scanner.book.pdf.docscanner.pro.ocr.TouchImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * The four touchImage points keep one fixed order everywhere: point1 top-left, point2 bottom-left,
 * point3 bottom-right, point4 top-right. Both the detectors and warp rely on that order.
 */
public class PerspectiveCrop extends BaseActivity {
	TouchImage touchImage = null;
	/**
	 * The bitmap being cropped, possibly upscaled by the pre-draw listener. getRelativePoint and
	 * warp both take their pixel sizes from it, so it must not be replaced between detection and
	 * apply.
	 */
	Bitmap currbitmap = null;
	/**
	 * Written by GetWarpedImage on its background thread and read in its onPostExecute, which
	 * AsyncTask runs after doInBackground returns.
	 */
	Bitmap resultimg = null;
	ImageView actImageView = null;
	LinearLayout effectDialog = null;
	TextView effecttextView = null;
	Button apply = null;
	/**
	 * Screen density from DisplayMetrics, set in onCreate and used only by getPixels.
	 */
	float scale = 1;
	String TAG = "OPENCVlOCAL";
	/**
	 * Offsets in view pixels from actImageView's edge to the fitted image. The mapping methods add
	 * them going to the view and subtract them coming back.
	 */
	int marginx = 0;
	int marginy = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_perspective);
		effectDialog = (LinearLayout) findViewById(R.id.effectsdialog);
		effectDialog.setVisibility(View.GONE);
		effecttextView = (TextView) findViewById(R.id.effecttext);
		apply = (Button) findViewById(R.id.apply_crop);
		DisplayMetrics dm3 = getResources().getDisplayMetrics();
		scale = dm3.density;

		touchImage = (TouchImage) findViewById(R.id.touchImage);

		actImageView = (ImageView) findViewById(R.id.actualimage);

		// Stores the page under "Original" before the current bitmap is read, so the unedited
		// state is saved before any crop replaces it.
		DocumentStore.instance.savePage("Original");
		currbitmap = DocumentStore.instance.getCurrentBitmap();
		actImageView.setImageBitmap(currbitmap);
		ViewTreeObserver vto = actImageView.getViewTreeObserver();
		// Measured sizes are zero until layout, so the margin math waits for the first pre-draw.
		// The listener removes itself first so it runs only once.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				actImageView.getViewTreeObserver().removeOnPreDrawListener(this);

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) touchImage.getLayoutParams();
				// Upscales only when the bitmap is smaller than the view in at least one
				// dimension. For example, a 1080x1920 view and an 800x800 bitmap give ratioh =
				// 1980 / 800 = 2 in integer arithmetic and ratiow = 1140 / 800 = 1. The larger
				// value, 2, doubles the bitmap to 1600x1600.
				if (currbitmap.getHeight() < actImageView.getMeasuredHeight()
						|| currbitmap.getWidth() < actImageView.getMeasuredWidth()) {
					double ratioh = (actImageView.getMeasuredHeight() + 60) / currbitmap.getHeight();
					double ratiow = (actImageView.getMeasuredWidth() + 60) / currbitmap.getWidth();
					double ratiog = ratioh > ratiow ? ratioh : ratiow;
					int iratio = (int) Math.round(Math.ceil(ratiog));
					if (iratio > 1) {
						Log.e("",
								"Bitmap W*H BEFORE:" + currbitmap.getWidth() + "*" + currbitmap.getHeight());
						currbitmap = Bitmap.createScaledBitmap(currbitmap, currbitmap.getWidth() * iratio,
								currbitmap.getHeight() * iratio, true);
						Log.e("", "Bitmap W*H AFTER:" + currbitmap.getWidth() + "*" + currbitmap.getHeight());

					}

				}

				// This is the width the bitmap would need at its own height to match the view's
				// aspect ratio. For a 1080x1920 view and a 2000x2000 bitmap it is 2000 * 1080 /
				// 1920 = 1125. Because 2000 > 1125, the image is width-bound and the
				// vertical-margin branch runs.
				float cbitmapw = currbitmap.getHeight() * actImageView.getMeasuredWidth()
						/ actImageView.getMeasuredHeight();

				if (currbitmap.getWidth() > cbitmapw) {
					// For example, a 1080x1920 view and a 2000x2000 bitmap give fittedHeight = 1080 and
					// marginy = (1920 - 1080) / 2 = 420; marginx stays 0. Only one of the two
					// margins is ever set.
					float fittedHeight = actImageView.getMeasuredWidth() * currbitmap.getHeight() / currbitmap.getWidth();
					marginy = Math.round((actImageView.getMeasuredHeight() - fittedHeight) / 2);
					// The absolute value keeps the margin non-negative if the fitted size comes
					// out larger than the view.
					marginy = Math.abs(marginy);

				} else {
					float fittedWidth = actImageView.getMeasuredHeight() * currbitmap.getWidth() / currbitmap.getHeight();
					marginx = Math.round((actImageView.getMeasuredWidth() - fittedWidth) / 2);
					marginx = Math.abs(marginx);
				}

				Log.e("", "margin" + marginx + ":" + marginy);

				return true;
			}
		});

		// Starts corner detection right away. Its onPreExecute disables apply, so a warp can't
		// start before the points are set.
		DetectCorners dc = new DetectCorners();
		dc.execute();
		// Hands every event to the view's own onTouchEvent and ignores its result. Returning true
		// keeps consuming the gesture so later move and up events still arrive.
		touchImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (view.onTouchEvent(motionEvent)) {

				}
				return true;
			}

		});

		findViewById(R.id.apply_crop).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The warp runs on an AsyncTask because OpenCV work on a full-size bitmap would
				// block the UI thread.
				GetWarpedImage gsi = new GetWarpedImage();
				gsi.execute();
			}
		});

		findViewById(R.id.cancel_crop).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without the saveOnFinish flag this closes without saving. With it, the flag is cleared
				// first and SaveImage saves and then finishes.
				if (!DocumentStore.instance.saveOnFinish) {
					setResult(RESULT_OK);
					finish();
				} else {
					DocumentStore.instance.saveOnFinish = false;
					SaveImage si = new SaveImage();
					si.execute();
				}

			}
		});

	}

	/**
	 * Output size is the bounding box of the four points: x and y values are sorted separately and
	 * max minus min is taken. For (10,20), (12,300), (210,310), (200,15) that gives 200 wide and
	 * 295 high. p1..p4 are mapped onto (0,0), (0,h), (w,h), (w,0), so they must arrive as
	 * top-left, bottom-left, bottom-right, top-right. If all four x or y values are equal, a
	 * dimension is 0 and Bitmap.createBitmap throws IllegalArgumentException.
	 */
	public Bitmap warp(Bitmap image, Point p1, Point p2, Point p3, Point p4) {
		int x = p1.x, y = p1.y;

		int xvalues[] = new int[] { p1.x, p2.x, p3.x, p4.x };
		int yvalues[] = new int[] { p1.y, p2.y, p3.y, p4.y };
		Arrays.sort(xvalues);
		Arrays.sort(yvalues);

		double resultWidth = xvalues[3] - xvalues[0];
		double resultHeight = yvalues[3] - yvalues[0];
		Mat inputMat = new Mat(image.getHeight(), image.getHeight(), CvType.CV_8UC4);
		Utils.bitmapToMat(image, inputMat);
		Mat outputMat = new Mat((int) resultWidth, (int) resultHeight, CvType.CV_8UC4);
		org.opencv.core.Point ocvPIn1 = new org.opencv.core.Point(p1.x, p1.y);
		org.opencv.core.Point ocvPIn2 = new org.opencv.core.Point(p2.x, p2.y);
		org.opencv.core.Point ocvPIn3 = new org.opencv.core.Point(p3.x, p3.y);
		org.opencv.core.Point ocvPIn4 = new org.opencv.core.Point(p4.x, p4.y);

		List<org.opencv.core.Point> source = new ArrayList<org.opencv.core.Point>();
		source.add(ocvPIn1);
		source.add(ocvPIn2);
		source.add(ocvPIn3);
		source.add(ocvPIn4);
		// Converters packs the four points in list order, which is what pairs each source point
		// with the destination point at the same position.
		Mat startM = Converters.vector_Point2f_to_Mat(source);

		org.opencv.core.Point ocvPOut1 = new org.opencv.core.Point(0, 0);
		org.opencv.core.Point ocvPOut2 = new org.opencv.core.Point(0, resultHeight);
		org.opencv.core.Point ocvPOut3 = new org.opencv.core.Point(resultWidth, resultHeight);
		org.opencv.core.Point ocvPOut4 = new org.opencv.core.Point(resultWidth, 0);
		List<org.opencv.core.Point> dest = new ArrayList<org.opencv.core.Point>();
		dest.add(ocvPOut1);
		dest.add(ocvPOut2);
		dest.add(ocvPOut3);
		dest.add(ocvPOut4);
		Mat endM = Converters.vector_Point2f_to_Mat(dest);

		// getPerspectiveTransform solves the 3x3 homography from exactly these four point pairs.
		// Three collinear source points give a degenerate matrix.
		Mat perspectiveTransform = Imgproc.getPerspectiveTransform(startM, endM);

		// Cubic interpolation resamples the source into a rectangle of the bounding-box size.
		// Pixels that map from outside the source keep warpPerspective's default constant border.
		Imgproc.warpPerspective(inputMat, outputMat, perspectiveTransform, new Size(resultWidth, resultHeight),
				Imgproc.INTER_CUBIC);

		// RGB_565 drops the alpha channel. matToBitmap converts the four-channel Mat into that
		// format.
		Bitmap output = Bitmap.createBitmap((int) resultWidth, (int) resultHeight, Bitmap.Config.RGB_565);
		Utils.matToBitmap(outputMat, output);

		return output;
	}

	/**
	 * Turns a point in actImageView coordinates back into currbitmap pixels. It removes the
	 * margins, then fits the bitmap to the view width, or to the view height when that would be
	 * too tall, and multiplies by bitmap size over fitted size. For example, a 1080x1920 view and
	 * a 2000x2000 bitmap give a fitted 1080x1080 and marginy 420. Touch (540, 960) becomes (540,
	 * 540), then about (1000, 1000), the bitmap centre.
	 */
	public Point getRelativePoint(float x, float y) {

		x = x - marginx;
		y = y - marginy;
		int displayHeight = actImageView.getHeight();
		int displaywidth = actImageView.getWidth();
		float intrinsicHeight = currbitmap.getHeight();
		float intrinsicWidth = currbitmap.getWidth();

		float scaledWidth = (displaywidth);
		float scaledHeight = intrinsicHeight * (scaledWidth / intrinsicWidth);

		// Fitting to width overflows the view only for tall images; the height-bound case then
		// recomputes the width from the same aspect ratio.
		if (scaledHeight > displayHeight) {
			scaledHeight = displayHeight;
			scaledWidth = intrinsicWidth * (scaledHeight / intrinsicHeight);
		}
		// -----------
		// Calculate ratios
		// -----------
		float heightRatio = intrinsicHeight / scaledHeight;
		float widthRatio = intrinsicWidth / scaledWidth;

		// -----------
		// Resolve position
		// -----------
		int scaledImageOffsetX = Math.round(x);
		int scaledImageOffsetY = Math.round(y);
		int originalImageOffsetX = Math.round(scaledImageOffsetX * widthRatio);
		int originalImageOffsetY = Math.round(scaledImageOffsetY * heightRatio);
		return new Point(originalImageOffsetX, originalImageOffsetY);

	}

	/**
	 * Maps an x in currbitmap pixels to a view x, the inverse of getRelativePoint's horizontal
	 * part. The fitted size always comes from currbitmap, not from the mbitmap argument, and the
	 * result is rounded to an int.
	 */
	public int getRelativePointforx(float x, Bitmap mbitmap) {
		int displayHeight = actImageView.getHeight();
		int displaywidth = actImageView.getWidth();
		float intrinsicHeight = currbitmap.getHeight();
		float intrinsicWidth = currbitmap.getWidth();
		float scaledWidth = (displaywidth);
		float scaledHeight = intrinsicHeight * (scaledWidth / intrinsicWidth);
		if (scaledHeight > displayHeight) {
			scaledHeight = displayHeight;
			scaledWidth = intrinsicWidth * (scaledHeight / intrinsicHeight);
		}
		// -----------
		// Calculate ratios
		// -----------
		float heightRatio = scaledHeight / intrinsicHeight;
		float widthRatio = scaledWidth / intrinsicWidth;
		// -----------
		// Resolve position
		// -----------
		int scaledImageOffsetX = Math.round(x);
		int originalImageOffsetX = Math.round(scaledImageOffsetX * widthRatio);
		return marginx + originalImageOffsetX;
	}

	/**
	 * Vertical counterpart of the float-based x mapping above, adding marginy after scaling by
	 * fitted height over currbitmap height.
	 */
	public int getRelativePointfory(float y, Bitmap mbitmap) {

		int displayHeight = actImageView.getHeight();
		int displaywidth = actImageView.getWidth();
		float intrinsicHeight = currbitmap.getHeight();
		float intrinsicWidth = currbitmap.getWidth();
		float scaledWidth = (displaywidth);
		float scaledHeight = intrinsicHeight * (scaledWidth / intrinsicWidth);
		if (scaledHeight > displayHeight) {
			scaledHeight = displayHeight;
			scaledWidth = intrinsicWidth * (scaledHeight / intrinsicHeight);
		}
		// -----------
		// Calculate ratios
		// -----------
		float heightRatio = scaledHeight / intrinsicHeight;
		float widthRatio = scaledWidth / intrinsicWidth;
		// -----------
		// Resolve position
		// -----------
		int scaledImageOffsetY = Math.round(y);
		int originalImageOffsetY = Math.round(scaledImageOffsetY * heightRatio);
		return marginy + originalImageOffsetY;
	}

	/**
	 * Rounds dp times density to the nearest pixel. For example, 10 dp at density 1.5 gives 15 +
	 * 0.5 = 15.5, which truncates to 15.
	 */
	public int getPixels(int dp) {
		return (int) (dp * scale + 0.5f);

	}

	/**
	 * Finds a page outline in a quarter-size copy of currbitmap and places touchImage's corners on
	 * it. The copy is median-blurred and each colour channel goes through Canny edges and contour
	 * search. Polygon approximations are sorted into angle bands, one band is chosen, and its
	 * largest shape's bounding box becomes the crop. Contour vertices close to the box corners
	 * replace them. It runs on DetectCorners' background thread and writes only the touchImage
	 * points, which onPostExecute then draws.
	 */
	private void detectEdgeGoogle() {
		Mat blurred = new Mat();
		// Working at a quarter of the size makes contour search faster. All coordinates found here
		// are in mBitmap pixels and are converted to view coordinates through the double-based
		// mapping methods, which use mBitmap's own size.
		Bitmap mBitmap = Bitmap.createScaledBitmap(currbitmap, currbitmap.getWidth() / 4, currbitmap.getHeight() / 4,
				false);
		Mat src = new Mat();
		Utils.bitmapToMat(mBitmap, src);
		src.copyTo(blurred);
		Log.v(TAG, "Blurred Matrix! : " + blurred.total());
		// A 9x9 median blur removes fine texture such as text while keeping the strong edges of
		// the page.
		Imgproc.medianBlur(src, blurred, 9);
		Log.v(TAG, "Median Blur Done!");
		Mat gray0 = new Mat(blurred.size(), blurred.type());

		Imgproc.cvtColor(gray0, gray0, Imgproc.COLOR_RGB2GRAY);

		Imgproc.pyrDown(gray0, gray0, new Size(src.cols() / 2.0, src.rows() / 2));
		Imgproc.pyrUp(gray0, gray0, src.size());
		Mat gray = new Mat();
		Log.v(TAG, "Gray0 Matrix! : " + gray0.total());
		Log.v(TAG, "Gray Matrix! : " + gray.total());
		// Four-vertex convex shapes go to the plain lists and shapes with more vertices go to the
		// lists ending in t. Each list holds one band of the largest corner cosine: below 0.3,
		// 0.5, 0.7, 0.9 and 1.1.
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares03 = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares05 = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares07 = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares09 = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares11 = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares03t = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares05t = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares07t = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares09t = new ArrayList<MatOfPoint>();
		List<MatOfPoint> squares11t = new ArrayList<MatOfPoint>();
		// One pass per colour channel, so an edge that stands out in only red, green or blue can
		// still be found.
		for (int c = 0; c < 3; c++) {
			Log.v(TAG, "Mix Channels Started! : " + gray0.total());
			int ch[] = { c, 0 };// this code work like color to gray converstion
								// here we choose rgb channal to take gray for
								// further process

			MatOfInt fromto = new MatOfInt(ch);
			List<Mat> blurredlist = new ArrayList<Mat>();
			List<Mat> graylist = new ArrayList<Mat>();
			blurredlist.add(0, blurred);
			graylist.add(0, gray0);
			Core.mixChannels(blurredlist, graylist, fromto); // this method is used to pick one of colour from rgb and use as gray covert
			gray0 = graylist.get(0);
			Log.v(TAG, "Mix Channels Done! : " + gray0.total());

			// try several threshold levels
			int threshold_level = 6;
			for (int l = 0; l < threshold_level; l++) {
				Log.v(TAG, "Threshold Level: " + l);
				// Use Canny instead of zero threshold level!
				// Canny helps to catch squares with gradient shading
				if (l >= 0) {

					// Canny with thresholds 20 and 50 keeps fairly weak edges. The 3x3 dilation
					// closes one-pixel gaps so a page border forms a closed contour.
					Imgproc.Canny(gray0, gray, 20, 50);
					Imgproc.dilate(gray, gray, Mat.ones(new Size(3, 3), CvType.CV_8U));
				} else {
					int thresh = (l + 1) * 255 / threshold_level;
					Imgproc.threshold(gray0, gray, thresh, 255, Imgproc.THRESH_TOZERO);
				}
				Log.v(TAG, "Canny (or Thresholding) Done!");
				Log.v(TAG, "Gray Matrix (after)! : " + gray.total());

				// Find contours and store them all as a list
				Imgproc.findContours(gray, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
				Log.v(TAG, "Contours Found!");
				MatOfPoint2f approx = new MatOfPoint2f();
				MatOfPoint2f mMOP2f1 = new MatOfPoint2f();
				MatOfPoint mMOP;

				// Test contours
				for (int i = 0; i < contours.size(); i++) {
					// approximate contour with accuracy proportional
					// to the contour perimeter
					contours.get(i).convertTo(mMOP2f1, CvType.CV_32FC2);
					// The tolerance is 2% of the closed perimeter. For example, an 800-pixel
					// contour is simplified with an epsilon of 16 pixels, so a slightly bent page
					// edge still comes out as four vertices.
					Imgproc.approxPolyDP(mMOP2f1, approx, (Imgproc.arcLength(mMOP2f1, true)) * 0.02, true);
					approx.convertTo(mMOP = new MatOfPoint(), CvType.CV_32S);
					// Note: absolute value of an area is used because
					// area may be positive or negative - in accordance with the
					// contour orientation

					if (approx.rows() == 4 && Math.abs(Imgproc.contourArea(approx)) > 1000
							&& Imgproc.isContourConvex(mMOP)) {
						Log.v(TAG, "Passes Conditions! " + approx.size().toString());
						double maxcosine = 0;
						org.opencv.core.Point[] list = approx.toArray();
						// For j = 2, 3, 4 the middle argument of angle is vertex j-1, so the
						// cosines are taken at vertices 1, 2 and 3; vertex 0's corner is not
						// measured.
						for (int j = 2; j < 5; j++) {
							double cosine = Math.abs(angle(list[j % 4], list[j - 2], list[j - 1]));
							maxcosine = Math.max(maxcosine, cosine);
						}
						// angle returns a cosine whose absolute value is at most 1, so every shape
						// that reaches here lands in a band. Under 0.3 means every measured corner
						// lies between about 72.5 and 107.5 degrees.
						if (maxcosine < 1.1) {
							MatOfPoint temp = new MatOfPoint();
							approx.convertTo(temp, CvType.CV_32S);
							if (maxcosine < 0.3) {
								squares03.add(temp);

							} else if (maxcosine < 0.5) {
								squares05.add(temp);
							} else if (maxcosine < 0.7) {
								squares07.add(temp);
							} else if (maxcosine < 0.9) {
								squares09.add(temp);
							} else if (maxcosine < 1.1) {
								squares11.add(temp);
							}
						}
					} else if (approx.rows() > 4 && Math.abs(Imgproc.contourArea(approx)) > 1000) {

						// Shapes with more than four vertices are judged by the four corners of
						// their bounding rectangle, but the full approximated polygon is what gets
						// stored.
						double maxcosine = 0;
						Rect r = Imgproc.boundingRect(mMOP);
						org.opencv.core.Point[] list = new org.opencv.core.Point[4];
						list[0] = new org.opencv.core.Point(r.x, r.y);
						list[1] = new org.opencv.core.Point(r.x + r.width, r.y);
						list[2] = new org.opencv.core.Point(r.x, r.y + r.height);
						list[3] = new org.opencv.core.Point(r.x + r.width, r.y + r.height);
						for (int j = 2; j < 5; j++) {
							double cosine = Math.abs(angle(list[j % 4], list[j - 2], list[j - 1]));
							maxcosine = Math.max(maxcosine, cosine);
						}
						if (maxcosine < 1.1) {
							MatOfPoint temp = new MatOfPoint();
							approx.convertTo(temp, CvType.CV_32S);
							if (maxcosine < 0.3) {
								squares03t.add(temp);
							} else if (maxcosine < 0.5) {
								squares05t.add(temp);
							} else if (maxcosine < 0.7) {
								squares07t.add(temp);
							} else if (maxcosine < 0.9) {
								squares09t.add(temp);
							} else if (maxcosine < 1.1) {
								squares11t.add(temp);
							}
						}
					}
				}
				Log.v(TAG, "Squares Added to List! : " + squares.size());
			}
		}
		List<RectL> boundrect = new ArrayList<PerspectiveCrop.RectL>();
		List<RectL> Bigboundrect = new ArrayList<PerspectiveCrop.RectL>();
		List<RectL> SingleCroprect = new ArrayList<PerspectiveCrop.RectL>();
		squares.clear();
		// take the first group, from the squarest shapes on, whose largest
		// square covers more than 20% of the image
		if (squares.size() == 0 && squares03.size() > 0) {
			squares.addAll(squares03);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			// Integer arithmetic truncates the percentage. For a 270x480 quarter image and a
			// 200x300 box, 60000 * 100 / 129600 gives 46, which passes the more-than-20 test.
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}
		}
		// Each angle band is tried twice, first its four-vertex list and then its many-vertex
		// list, before the next wider band. The first list that passes the size test stops the
		// search because squares is no longer empty.
		if (squares.size() == 0 && squares03t.size() > 0) {
			squares.addAll(squares03t);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}

		}

		if (squares.size() == 0 && squares05.size() > 0) {
			squares.addAll(squares05);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}

		}
		if (squares.size() == 0 && squares05t.size() > 0) {
			squares.addAll(squares05t);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}

		}

		if (squares.size() == 0 && squares07.size() > 0) {
			squares.addAll(squares07);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}

		}
		if (squares.size() == 0 && squares07t.size() > 0) {
			squares.addAll(squares07t);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}

		}
		if (squares.size() == 0 && squares09.size() > 0) {
			squares.addAll(squares09);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}

		}
		if (squares.size() == 0 && squares09t.size() > 0) {
			squares.addAll(squares09t);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}

		}
		if (squares.size() == 0 && squares11.size() > 0) {
			squares.addAll(squares11);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}

		}
		if (squares.size() == 0 && squares11t.size() > 0) {
			squares.addAll(squares11t);

			Rect r = Imgproc.boundingRect(getLargeSqure(squares));
			int minX = r.x;
			int minY = r.y;
			int maxX = (r.x + r.width);
			int maxY = (r.y + r.height);
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			if (areper <= 20) {
				squares.clear();
			}

		}
		// Only the single largest shape of the chosen group is kept, so the loop below sees one
		// rectangle.
		if (squares.size() > 0) {
			MatOfPoint largesquare = getLargeSqure(squares);
			squares.clear();
			squares.add(largesquare);
			for (int i = 0; i < squares.size(); i++) {
				boundrect.add(new RectL(Imgproc.boundingRect(squares.get(i)), squares.get(i)));
			}
			Log.e("", "bound rect size:" + boundrect.size());
			// RectL sorts larger areas first, so index 0 seeds the crop box.
			Collections.sort(boundrect);
			int minX = boundrect.get(0).r.x;
			int minY = boundrect.get(0).r.y;
			int maxX = boundrect.get(0).r.x + boundrect.get(0).r.width;
			int maxY = boundrect.get(0).r.y + boundrect.get(0).r.height;

			double imgarea = new Rect(0, 0, src.width(), src.height()).area();
			Log.e("", "imgToProcess.width()" + src.width() + "imgToProcess.height()" + src.height());

			boolean intitialize = true;
			int p1 = 0;
			int p2 = boundrect.size();
			int drawloop = 0;
			List<MatSort> lastpositiveshapes = new ArrayList<MatSort>();
			// Walks rectangles from largest down and grows one box around the accepted ones.
			// Rectangles of 95% or more of the image are skipped. Ones already inside the box are
			// ignored. Once a box exists, a rectangle of 0.5% or less ends the walk, one up to 2%
			// ends it if the box covers over 30%, and one up to 8% ends it if the box covers over
			// 55%. At most 10 shapes are accepted.
			for (int p = 0; p < boundrect.size(); p++) {
				double cropimgarea = boundrect.get(p).r.area();
				double areaPercentage = (100.00 * cropimgarea) / imgarea;

				if (areaPercentage < 95) {
					RectL r1 = boundrect.get(p);

					int xLocal = r1.r.x;
					int yLocal = r1.r.y;
					int xwidthLocal = xLocal + r1.r.width;
					int yheightLocal = yLocal + r1.r.height;

					boolean leftit = false;
					if (Bigboundrect.size() > 0) {
						RectL r2 = new RectL(new Rect(minX, minY, maxX - minX, maxY - minY));// previous
																								// rect
						if (r2.include(r1)) {
							leftit = true;
						}

					}
					Log.e("", "letit vlaue" + leftit);

					if (leftit) {

					} else {
						if (areaPercentage <= 0.50) {
							break;
						}

						else if (areaPercentage <= 2) {

							if (Bigboundrect.size() > 0) {
								Rect vrect = new Rect(minX, minY, maxX - minX, maxY - minY);

								double per = (100 * vrect.area()) / imgarea;

								if (per > 30) {
									break;
								}

							}

						} else if (areaPercentage <= 8) {
							if (Bigboundrect.size() > 0) {
								Rect vrect = new Rect(minX, minY, maxX - minX, maxY - minY);

								double per = (100 * vrect.area()) / imgarea;

								if (per > 55) {
									break;
								}

							}

						}

					}
					Log.e("", "letit vlaue" + areaPercentage);
					Log.e("", "letit vlaue" + leftit);
					if (leftit) {

					} else {
						// The area percentage is truncated to an int for MatSort. The shape's
						// vertices are used afterwards to snap the corners.
						lastpositiveshapes.add(new MatSort(r1.matOfPoint, (int) areaPercentage));
						drawloop++;
						if (intitialize) {
							minX = xLocal;
							minY = yLocal;
							maxX = xwidthLocal;
							maxY = yheightLocal;

							intitialize = false;

						} else {
							if (xLocal < minX) {
								minX = xLocal;
							}
							if (yLocal < minY) {
								minY = yLocal;
							}
							if (xwidthLocal > maxX) {
								maxX = xwidthLocal;
							}
							if (yheightLocal > maxY) {
								maxY = yheightLocal;
							}
						}

						Bigboundrect.add(r1);
					}

					if (drawloop == 10) {
						break;
					}

				}

			} // loop close
			Log.e("", "last positive shaps size" + lastpositiveshapes.size());
			// Collects every vertex of the accepted shapes so each can be matched to its nearest
			// box corner.
			ArrayList<org.opencv.core.Point> allpointslist = new ArrayList<org.opencv.core.Point>();
			ArrayList<MatOfPoint> uniqueshapes = new ArrayList<MatOfPoint>();
			if (lastpositiveshapes.size() > 0) {

				for (int y = 0; y < lastpositiveshapes.size(); y++) {
					org.opencv.core.Point[] pts = lastpositiveshapes.get(y).mop.toArray();

					for (int s = 0; s < pts.length; s++) {
						allpointslist.add(pts[s]);
					}

				}

			}

			Log.e("", "position values:p1:" + p1 + "p2:" + p2);

			SingleCroprect.add(new RectL(new Rect(minX, minY, maxX - minX, maxY - minY)));
			double smallarea = new Rect(minX, minY, maxX - minX, maxY - minY).area();
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (src.width() * src.height()));
			RectF croprectf = new RectF(minX, minY, maxX, maxY);
			// The 20% limit is in truncated percent of the quarter-size image. Smaller boxes fall
			// back to the whole image.
			if (areper > 20) {
				// place the corners on the bounding box first
				touchImage.point1.x = getRelativePointforx((double) minX, mBitmap);
				touchImage.point1.y = getRelativePointfory((double) minY, mBitmap);
				touchImage.point4.x = getRelativePointforx((double) maxX, mBitmap);
				touchImage.point4.y = getRelativePointfory((double) minY, mBitmap);
				touchImage.point3.x = getRelativePointforx((double) maxX, mBitmap);
				touchImage.point3.y = getRelativePointfory((double) maxY, mBitmap);
				touchImage.point2.x = getRelativePointforx((double) minX, mBitmap);
				touchImage.point2.y = getRelativePointfory((double) maxY, mBitmap);

				ArrayList<DistanceLess> pointonepoints = new ArrayList<PerspectiveCrop.DistanceLess>();
				ArrayList<DistanceLess> pointtwopoints = new ArrayList<PerspectiveCrop.DistanceLess>();
				ArrayList<DistanceLess> pointthreepoints = new ArrayList<PerspectiveCrop.DistanceLess>();
				ArrayList<DistanceLess> pointfourpoints = new ArrayList<PerspectiveCrop.DistanceLess>();
				// Each vertex is measured against the four box corners and assigned to the nearest
				// one. A vertex equally close to two corners goes to the lower-numbered one,
				// because the sort is stable and the list is built in corner order.
				for (int h = 0; h < allpointslist.size(); h++) {

					org.opencv.core.Point localpt = allpointslist.get(h);
					ArrayList<DistanceLess> ali = new ArrayList<PerspectiveCrop.DistanceLess>();
					// for point one

					double distance1 = Math.sqrt(((localpt.x - minX) * (localpt.x - minX))
							+ ((localpt.y - minY) * (localpt.y - minY)));
					ali.add(new DistanceLess(distance1, 1, localpt));
					// for point two

					double distance2 = Math.sqrt(((localpt.x - minX) * (localpt.x - minX))
							+ ((localpt.y - maxY) * (localpt.y - maxY)));
					ali.add(new DistanceLess(distance2, 2, localpt));

					// for point three
					double distance3 = Math.sqrt(((localpt.x - maxX) * (localpt.x - maxX))
							+ ((localpt.y - maxY) * (localpt.y - maxY)));
					ali.add(new DistanceLess(distance3, 3, localpt));
					// for point four

					double distance4 = Math.sqrt(((localpt.x - maxX) * (localpt.x - maxX))
							+ ((localpt.y - minY) * (localpt.y - minY)));
					ali.add(new DistanceLess(distance4, 4, localpt));

					// collection.sort on al
					Collections.sort(ali);
					// pick first on and set point
					if (ali.get(0).pointno == 1) {
						pointonepoints.add(ali.get(0));
					} else if (ali.get(0).pointno == 2) {
						pointtwopoints.add(ali.get(0));
					} else if (ali.get(0).pointno == 3) {
						pointthreepoints.add(ali.get(0));
					} else if (ali.get(0).pointno == 4) {
						pointfourpoints.add(ali.get(0));
					}

				}
				// selecting the points for one by one as per given measurements

				int wid = maxX - minX, hig = maxY - minY;
				// A corner moves to its closest vertex only if that vertex lies within 10% of the
				// box diagonal. For a 200x150 box the diagonal is 250, so a vertex 20 pixels away
				// gives 8% and snaps, while one 30 pixels away gives 12% and the box corner stays.
				double cropDiagonal = Math.sqrt((wid * wid) + (hig * hig));
				if (pointonepoints.size() > 0) {
					Collections.sort(pointonepoints);
					int percent = (int) ((100 * pointonepoints.get(0).distance) / cropDiagonal);
					if (percent < 10) {
						touchImage.point1.x = getRelativePointforx(pointonepoints.get(0).localpt.x, mBitmap);
						touchImage.point1.y = getRelativePointfory(pointonepoints.get(0).localpt.y, mBitmap);
					}
				}

				if (pointtwopoints.size() > 0) {
					Collections.sort(pointtwopoints);
					int percent = (int) ((100 * pointtwopoints.get(0).distance) / cropDiagonal);
					if (percent < 10) {
						touchImage.point2.x = getRelativePointforx(pointtwopoints.get(0).localpt.x, mBitmap);
						touchImage.point2.y = getRelativePointfory(pointtwopoints.get(0).localpt.y, mBitmap);
					}

				}

				if (pointthreepoints.size() > 0) {
					Collections.sort(pointthreepoints);
					int percent = (int) ((100 * pointthreepoints.get(0).distance) / cropDiagonal);
					if (percent < 10) {
						touchImage.point3.x = getRelativePointforx(pointthreepoints.get(0).localpt.x, mBitmap);
						touchImage.point3.y = getRelativePointfory(pointthreepoints.get(0).localpt.y, mBitmap);
					}

				}
				if (pointfourpoints.size() > 0) {
					Collections.sort(pointfourpoints);
					int percent = (int) ((100 * pointfourpoints.get(0).distance) / cropDiagonal);
					if (percent < 10) {
						touchImage.point4.x = getRelativePointforx(pointfourpoints.get(0).localpt.x, mBitmap);
						touchImage.point4.y = getRelativePointfory(pointfourpoints.get(0).localpt.y, mBitmap);
					}

				}

			} else {
				// No usable outline was found, so the corners go to the four edges of the whole
				// quarter-size image, which map to the edges of the displayed image.
				minX = 0;
				minY = 0;
				maxX = mBitmap.getWidth();
				maxY = mBitmap.getHeight();
				touchImage.point1.x = getRelativePointforx((double) minX, mBitmap);
				touchImage.point1.y = getRelativePointfory((double) minY, mBitmap);
				touchImage.point4.x = getRelativePointforx((double) maxX, mBitmap);
				touchImage.point4.y = getRelativePointfory((double) minY, mBitmap);
				touchImage.point3.x = getRelativePointforx((double) maxX, mBitmap);
				touchImage.point3.y = getRelativePointfory((double) maxY, mBitmap);
				touchImage.point2.x = getRelativePointforx((double) minX, mBitmap);
				touchImage.point2.y = getRelativePointfory((double) maxY, mBitmap);
			}

		} else

		{
			// No shape survived any band, so the whole image is used as the crop.
			int minX = 0;
			int minY = 0;
			int maxX = mBitmap.getWidth();
			int maxY = mBitmap.getHeight();
			touchImage.point1.x = getRelativePointforx((double) minX, mBitmap);
			touchImage.point1.y = getRelativePointfory((double) minY, mBitmap);
			touchImage.point4.x = getRelativePointforx((double) maxX, mBitmap);
			touchImage.point4.y = getRelativePointfory((double) minY, mBitmap);
			touchImage.point3.x = getRelativePointforx((double) maxX, mBitmap);
			touchImage.point3.y = getRelativePointfory((double) maxY, mBitmap);
			touchImage.point2.x = getRelativePointforx((double) minX, mBitmap);
			touchImage.point2.y = getRelativePointfory((double) maxY, mBitmap);
		}

	}

	// cosine of the angle at pt0 between the lines to pt1 and pt2
	private double angle(org.opencv.core.Point pt1, org.opencv.core.Point pt2, org.opencv.core.Point pt0) {

		double dx1 = pt1.x - pt0.x;
		double dy1 = pt1.y - pt0.y;
		double dx2 = pt2.x - pt0.x;
		double dy2 = pt2.y - pt0.y;
		// The 1e-10 keeps the denominator above zero when a neighbour coincides with pt0; the
		// cosine is then 0. For example, pt1 (1,0), pt2 (0,1) and pt0 (0,0) give 0, a right angle.
		return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
	}

	/**
	 * Picks the shape whose bounding box is at least as wide and at least as tall as every earlier
	 * pick, starting from index 0. This is not always the largest area: after a 100x50 box, a
	 * 60x90 box fails the width test and the first stays. On ties the later shape wins. The list
	 * must not be empty, and every caller checks that first.
	 */
	MatOfPoint getLargeSqure(List<MatOfPoint> squares) {
		// Find largest square
		int max_width = 0;
		int max_height = 0;
		int max_square_idx = 0;
		MatOfPoint point = squares.get(0);
		for (int i = 0; i < squares.size(); i++) {
			// Convert a set of 4 unordered Points into a meaningful cv::Rect
			// structure.

			Rect rectangle = Imgproc.boundingRect(squares.get(i));

			// Store the index position of the biggest square found
			if ((rectangle.width >= max_width) && (rectangle.height >= max_height)) {
				max_width = rectangle.width;
				max_height = rectangle.height;
				max_square_idx = i;
			}
		}

		return squares.get(max_square_idx);
	}

	/**
	 * A second detector with the same box-growing and corner-snapping steps as detectEdgeGoogle,
	 * but different preprocessing. It uses grayscale Canny at 80 and 90, closes gaps with a 5x5
	 * dilate then erode, blurs, and applies an inverted adaptive threshold over 11-pixel blocks
	 * with offset 2. Every contour is then approximated, with no shape or angle filter, and the
	 * final box must cover over 40% of the image instead of 20%.
	 */
	private void detectCropRect() {

		int maxdimension = currbitmap.getWidth() > currbitmap.getHeight() ? currbitmap.getWidth()
				: currbitmap.getHeight();
		Bitmap mBitmap = Bitmap.createScaledBitmap(currbitmap, currbitmap.getWidth() / 4, currbitmap.getHeight() / 4,
				false);
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		android.graphics.Rect bigsize = new android.graphics.Rect(0, 0, width, height);

		Mat imgToProcess = new Mat();
		Utils.bitmapToMat(mBitmap, imgToProcess);
		Size sz = imgToProcess.size();
		Mat imgToProcessGray = new Mat((int) sz.height, (int) sz.width, CvType.CV_8UC1, new Scalar(4));
		Imgproc.cvtColor(imgToProcess, imgToProcessGray, Imgproc.COLOR_BGR2GRAY);

		int dilation_size = 5;
		Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
				new Size(dilation_size, dilation_size),
				new org.opencv.core.Point(dilation_size / 2, dilation_size / 2));

		double lowerThreshold = 80;
		// A high Canny threshold pair keeps only strong edges. Dilating before eroding closes gaps
		// of a few pixels without growing the lines overall.
		Imgproc.Canny(imgToProcessGray, imgToProcessGray, lowerThreshold, lowerThreshold + 10);
		Imgproc.dilate(imgToProcessGray, imgToProcessGray, element);
		Imgproc.erode(imgToProcessGray, imgToProcessGray, element);
		Imgproc.GaussianBlur(imgToProcessGray, imgToProcessGray, new Size(5, 5), 0);
		Imgproc.adaptiveThreshold(imgToProcessGray, imgToProcessGray, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, 11,
				2);
		List<MatOfPoint> ll = new ArrayList<MatOfPoint>();
		List<RectL> boundrect = new ArrayList<PerspectiveCrop.RectL>();
		List<RectL> Bigboundrect = new ArrayList<PerspectiveCrop.RectL>();
		List<RectL> SingleCroprect = new ArrayList<PerspectiveCrop.RectL>();

		Imgproc.findContours(imgToProcessGray, ll, imgToProcessGray, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

		List<MatOfPoint> ll2 = new ArrayList<MatOfPoint>();

		for (int i = 0; i < ll.size(); i++) {
			MatOfPoint2f NewMtx = new MatOfPoint2f(), mMOP2f1 = new MatOfPoint2f();
			mMOP2f1 = new MatOfPoint2f(ll.get(i).toArray());
			Imgproc.approxPolyDP(mMOP2f1, NewMtx, Imgproc.arcLength(mMOP2f1, true) * 0.02, true);
			ll2.add(new MatOfPoint(NewMtx.toArray()));

		}
		if (ll2.size() > 0) {

			for (int i = 0; i < ll2.size(); i++) {
				boundrect.add(new RectL(Imgproc.boundingRect(ll2.get(i)), ll2.get(i)));
			}
			Log.e("", "bound rect size:" + boundrect.size());
			// All contours go into the walk, largest bounding box first. The box starts as the
			// largest rectangle and stays that way if none is accepted.
			Collections.sort(boundrect);
			int minX = boundrect.get(0).r.x;
			int minY = boundrect.get(0).r.y;
			int maxX = boundrect.get(0).r.x + boundrect.get(0).r.width;
			int maxY = boundrect.get(0).r.y + boundrect.get(0).r.height;

			double imgarea = new Rect(0, 0, imgToProcess.width(), imgToProcess.height()).area();
			Log.e("", "imgToProcess.width()" + imgToProcess.width() + "imgToProcess.height()"
					+ imgToProcess.height());

			boolean intitialize = true;
			int p1 = 0;
			int p2 = boundrect.size();
			int drawloop = 0;
			List<MatSort> lastpositiveshapes = new ArrayList<MatSort>();
			// Same acceptance rules as in detectEdgeGoogle. For example, in a 129600-pixel image a
			// 2000-pixel rectangle is 1.54%, so it ends the walk if the box already covers more
			// than 30%.
			for (int p = 0; p < boundrect.size(); p++) {
				double cropimgarea = boundrect.get(p).r.area();
				double areaPercentage = (100.00 * cropimgarea) / imgarea;

				if (areaPercentage < 95) {
					RectL r1 = boundrect.get(p);

					int xLocal = r1.r.x;
					int yLocal = r1.r.y;
					int xwidthLocal = xLocal + r1.r.width;
					int yheightLocal = yLocal + r1.r.height;

					boolean leftit = false;
					if (Bigboundrect.size() > 0) {
						RectL r2 = new RectL(new Rect(minX, minY, maxX - minX, maxY - minY));// previous
																								// rect
						if (r2.include(r1)) {
							leftit = true;
						}

					}
					Log.e("", "letit vlaue" + leftit);

					if (leftit) {

					} else {
						if (areaPercentage <= 0.50) {
							break;
						}

						else if (areaPercentage <= 2) {

							if (Bigboundrect.size() > 0) {
								Rect vrect = new Rect(minX, minY, maxX - minX, maxY - minY);

								double per = (100 * vrect.area()) / imgarea;

								if (per > 30) {
									break;
								}

							}

						} else if (areaPercentage <= 8) {
							if (Bigboundrect.size() > 0) {
								Rect vrect = new Rect(minX, minY, maxX - minX, maxY - minY);

								double per = (100 * vrect.area()) / imgarea;

								if (per > 55) {
									break;
								}

							}

						}

					}
					Log.e("", "letit vlaue" + areaPercentage);
					Log.e("", "letit vlaue" + leftit);
					if (leftit) {

					} else {
						lastpositiveshapes.add(new MatSort(r1.matOfPoint, (int) areaPercentage));
						drawloop++;
						if (intitialize) {
							minX = xLocal;
							minY = yLocal;
							maxX = xwidthLocal;
							maxY = yheightLocal;

							intitialize = false;

						} else {
							if (xLocal < minX) {
								minX = xLocal;
							}
							if (yLocal < minY) {
								minY = yLocal;
							}
							if (xwidthLocal > maxX) {
								maxX = xwidthLocal;
							}
							if (yheightLocal > maxY) {
								maxY = yheightLocal;
							}
						}

						Bigboundrect.add(r1);
					}

					if (drawloop == 10) {
						break;
					}

				}

			} // loop close
			Log.e("", "last positive shaps size" + lastpositiveshapes.size());
			ArrayList<org.opencv.core.Point> allpointslist = new ArrayList<org.opencv.core.Point>();
			ArrayList<MatOfPoint> uniqueshapes = new ArrayList<MatOfPoint>();
			if (lastpositiveshapes.size() > 0) {

				for (int y = 0; y < lastpositiveshapes.size(); y++) {
					org.opencv.core.Point[] pts = lastpositiveshapes.get(y).mop.toArray();

					for (int s = 0; s < pts.length; s++) {
						allpointslist.add(pts[s]);
					}

				}

			}

			Log.e("", "position values:p1:" + p1 + "p2:" + p2);

			SingleCroprect.add(new RectL(new Rect(minX, minY, maxX - minX, maxY - minY)));
			double smallarea = new Rect(minX, minY, maxX - minX, maxY - minY).area();
			double areper = (((maxX - minX) * (maxY - minY) * 100) / (imgToProcess.width() * imgToProcess.height()));
			RectF croprectf = new RectF(minX, minY, maxX, maxY);
			// A higher bar than detectEdgeGoogle's 20%: boxes of 40% or less fall back to the full
			// image.
			if (areper > 40) {
				// place the corners on the bounding box first
				touchImage.point1.x = getRelativePointforx((double) minX, mBitmap);
				touchImage.point1.y = getRelativePointfory((double) minY, mBitmap);
				touchImage.point4.x = getRelativePointforx((double) maxX, mBitmap);
				touchImage.point4.y = getRelativePointfory((double) minY, mBitmap);
				touchImage.point3.x = getRelativePointforx((double) maxX, mBitmap);
				touchImage.point3.y = getRelativePointfory((double) maxY, mBitmap);
				touchImage.point2.x = getRelativePointforx((double) minX, mBitmap);
				touchImage.point2.y = getRelativePointfory((double) maxY, mBitmap);

				ArrayList<DistanceLess> pointonepoints = new ArrayList<PerspectiveCrop.DistanceLess>();
				ArrayList<DistanceLess> pointtwopoints = new ArrayList<PerspectiveCrop.DistanceLess>();
				ArrayList<DistanceLess> pointthreepoints = new ArrayList<PerspectiveCrop.DistanceLess>();
				ArrayList<DistanceLess> pointfourpoints = new ArrayList<PerspectiveCrop.DistanceLess>();
				// Same nearest-corner voting as in detectEdgeGoogle, over the vertices of the
				// accepted contours.
				for (int h = 0; h < allpointslist.size(); h++) {

					org.opencv.core.Point localpt = allpointslist.get(h);
					ArrayList<DistanceLess> ali = new ArrayList<PerspectiveCrop.DistanceLess>();
					// for point one

					double distance1 = Math.sqrt(((localpt.x - minX) * (localpt.x - minX))
							+ ((localpt.y - minY) * (localpt.y - minY)));
					ali.add(new DistanceLess(distance1, 1, localpt));
					// for point two

					double distance2 = Math.sqrt(((localpt.x - minX) * (localpt.x - minX))
							+ ((localpt.y - maxY) * (localpt.y - maxY)));
					ali.add(new DistanceLess(distance2, 2, localpt));

					// for point three
					double distance3 = Math.sqrt(((localpt.x - maxX) * (localpt.x - maxX))
							+ ((localpt.y - maxY) * (localpt.y - maxY)));
					ali.add(new DistanceLess(distance3, 3, localpt));
					// for point four

					double distance4 = Math.sqrt(((localpt.x - maxX) * (localpt.x - maxX))
							+ ((localpt.y - minY) * (localpt.y - minY)));
					ali.add(new DistanceLess(distance4, 4, localpt));

					// collection.sort on al
					Collections.sort(ali);
					// pick first on and set point
					if (ali.get(0).pointno == 1) {
						pointonepoints.add(ali.get(0));
					} else if (ali.get(0).pointno == 2) {
						pointtwopoints.add(ali.get(0));
					} else if (ali.get(0).pointno == 3) {
						pointthreepoints.add(ali.get(0));
					} else if (ali.get(0).pointno == 4) {
						pointfourpoints.add(ali.get(0));
					}

				}
				// selecting the points for one by one as per given
				// measurements

				int wid = maxX - minX, hig = maxY - minY;
				// Same 10%-of-diagonal snap rule as in detectEdgeGoogle.
				double cropDiagonal = Math.sqrt((wid * wid) + (hig * hig));
				if (pointonepoints.size() > 0) {
					Collections.sort(pointonepoints);
					int percent = (int) ((100 * pointonepoints.get(0).distance) / cropDiagonal);
					if (percent < 10) {
						touchImage.point1.x = getRelativePointforx(pointonepoints.get(0).localpt.x,
								mBitmap);
						touchImage.point1.y = getRelativePointfory(pointonepoints.get(0).localpt.y,
								mBitmap);
					}
				}

				if (pointtwopoints.size() > 0) {
					Collections.sort(pointtwopoints);
					int percent = (int) ((100 * pointtwopoints.get(0).distance) / cropDiagonal);
					if (percent < 10) {
						touchImage.point2.x = getRelativePointforx(pointtwopoints.get(0).localpt.x,
								mBitmap);
						touchImage.point2.y = getRelativePointfory(pointtwopoints.get(0).localpt.y,
								mBitmap);
					}

				}

				if (pointthreepoints.size() > 0) {
					Collections.sort(pointthreepoints);
					int percent = (int) ((100 * pointthreepoints.get(0).distance) / cropDiagonal);
					if (percent < 10) {
						touchImage.point3.x = getRelativePointforx(
								pointthreepoints.get(0).localpt.x, mBitmap);
						touchImage.point3.y = getRelativePointfory(
								pointthreepoints.get(0).localpt.y, mBitmap);
					}

				}
				if (pointfourpoints.size() > 0) {
					Collections.sort(pointfourpoints);
					int percent = (int) ((100 * pointfourpoints.get(0).distance) / cropDiagonal);
					if (percent < 10) {
						touchImage.point4.x = getRelativePointforx(
								pointfourpoints.get(0).localpt.x, mBitmap);
						touchImage.point4.y = getRelativePointfory(
								pointfourpoints.get(0).localpt.y, mBitmap);
					}

				}

			} else {
				minX = 0;
				minY = 0;
				maxX = mBitmap.getWidth();
				maxY = mBitmap.getHeight();
				touchImage.point1.x = getRelativePointforx((double) minX, mBitmap);
				touchImage.point1.y = getRelativePointfory((double) minY, mBitmap);
				touchImage.point4.x = getRelativePointforx((double) maxX, mBitmap);
				touchImage.point4.y = getRelativePointfory((double) minY, mBitmap);
				touchImage.point3.x = getRelativePointforx((double) maxX, mBitmap);
				touchImage.point3.y = getRelativePointfory((double) maxY, mBitmap);
				touchImage.point2.x = getRelativePointforx((double) minX, mBitmap);
				touchImage.point2.y = getRelativePointfory((double) maxY, mBitmap);
			}

		} else {
			int minX = 0;
			int minY = 0;
			int maxX = mBitmap.getWidth();
			int maxY = mBitmap.getHeight();
			touchImage.point1.x = getRelativePointforx((double) minX, mBitmap);
			touchImage.point1.y = getRelativePointfory((double) minY, mBitmap);
			touchImage.point4.x = getRelativePointforx((double) maxX, mBitmap);
			touchImage.point4.y = getRelativePointfory((double) minY, mBitmap);
			touchImage.point3.x = getRelativePointforx((double) maxX, mBitmap);
			touchImage.point3.y = getRelativePointfory((double) maxY, mBitmap);
			touchImage.point2.x = getRelativePointforx((double) minX, mBitmap);
			touchImage.point2.y = getRelativePointfory((double) maxY, mBitmap);
		}

	}

	/**
	 * Pairs an OpenCV Rect with the contour it came from. Geometry is read through r; the
	 * inherited x, y, width and height keep Rect's defaults because the constructors never set
	 * them. The one-argument constructor leaves matOfPoint null, which is only used for the crop
	 * box.
	 */
	class RectL extends Rect implements Comparable<RectL> {
		Rect r = null;
		MatOfPoint matOfPoint = null;

		/**
		 * area, tl and br delegate to r so sorting and comparisons use the wrapped rectangle.
		 */
		@Override
		public double area() {
			return r.area();

		}

		public RectL(Rect r) {
			this.r = r;
		}

		public RectL(Rect r, MatOfPoint matOfPoint) {
			this.r = r;
			this.matOfPoint = matOfPoint;
		}

		@Override
		public org.opencv.core.Point tl() {
			return this.r.tl();
		}

		@Override
		public org.opencv.core.Point br() {

			return this.r.br();
		}

		/**
		 * Orders larger areas first. For areas 500 and 300, the 500 rectangle compares as 300 -
		 * 500 = -200 and sorts ahead. Differences under 1 truncate to 0 and count as equal.
		 */
		@Override
		public int compareTo(RectL an) {

			return (int) (an.area() - this.area());
		}

		/**
		 * Converts both rectangles to left, top, right, bottom form and uses
		 * android.graphics.Rect.contains. This is true when rl lies inside or on this rectangle's
		 * edges, and false whenever this rectangle is empty.
		 */
		public boolean include(RectL rl) {
			android.graphics.Rect r1 = new android.graphics.Rect(r.x, r.y, r.x + r.width, r.y + r.height);

			android.graphics.Rect r2 = new android.graphics.Rect(rl.r.x, rl.r.y, rl.r.x + rl.r.width, rl.r.y
					+ rl.r.height);

			return r1.contains(r2);
		}

	}

	/**
	 * Maps an x in mbitmap pixels to a view x, sizing from mbitmap itself. This lets the detectors
	 * pass quarter-size coordinates. Their calls pass a double, so Java picks this overload over
	 * the float one. For example, a 500x500 mbitmap in a 1080x1920 view gives a ratio of 2.16, so
	 * x 250 becomes 540 plus marginx.
	 */
	public float getRelativePointforx(double x, Bitmap mbitmap) {
		int displayHeight = actImageView.getHeight();
		int displaywidth = actImageView.getWidth();
		float intrinsicHeight = mbitmap.getHeight();
		float intrinsicWidth = mbitmap.getWidth();

		float scaledWidth = (displaywidth);
		float scaledHeight = intrinsicHeight * (scaledWidth / intrinsicWidth);

		if (scaledHeight > displayHeight) {
			scaledHeight = displayHeight;
			scaledWidth = intrinsicWidth * (scaledHeight / intrinsicHeight);
		}
		// -----------
		// Calculate ratios
		// -----------
		float heightRatio = scaledHeight / intrinsicHeight;
		float widthRatio = scaledWidth / intrinsicWidth;
		// -----------
		// Resolve position
		// -----------
		float scaledImageOffsetX = Math.round(x);
		float originalImageOffsetX = Math.round(scaledImageOffsetX * widthRatio);
		return marginx + originalImageOffsetX;
	}

	/**
	 * Same as the x mapping with heights. In the example above, y 250 becomes 540 plus marginy
	 * 420, giving 960, the view centre.
	 */
	public float getRelativePointfory(double y, Bitmap mbitmap) {

		int displayHeight = actImageView.getHeight();
		int displaywidth = actImageView.getWidth();
		float intrinsicHeight = mbitmap.getHeight();
		float intrinsicWidth = mbitmap.getWidth();
		float scaledWidth = (displaywidth);
		float scaledHeight = intrinsicHeight * (scaledWidth / intrinsicWidth);
		if (scaledHeight > displayHeight) {
			scaledHeight = displayHeight;
			scaledWidth = intrinsicWidth * (scaledHeight / intrinsicHeight);
		}
		// -----------
		// Calculate ratios
		// -----------
		float heightRatio = scaledHeight / intrinsicHeight;
		float widthRatio = scaledWidth / intrinsicWidth;
		// -----------
		// Resolve position
		// -----------
		float scaledImageOffsetY = Math.round(y);
		float originalImageOffsetY = Math.round(scaledImageOffsetY * heightRatio);
		return marginy + originalImageOffsetY;
	}

	/**
	 * Direction in degrees from t to target, moved from atan2's -180..180 into 0 to 360. With y
	 * growing downward, (0,1) seen from (0,0) is 90, straight down on screen.
	 */
	public float getAngle(final org.opencv.core.Point target, final org.opencv.core.Point t) {
		float angle = (float) Math.toDegrees(Math.atan2(target.y - t.y, target.x - t.x));

		if (angle < 0) {
			angle += 360;
		}

		return angle;
	}

	public class DetectCorners extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The progress dialog covers the image, and apply stays disabled until onPostExecute
			// has placed the corners.
			effectDialog.setVisibility(View.VISIBLE);
			apply.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// detectEdgeGoogle writes touchImage's point fields from this background thread; the
			// view is only invalidated later, on the UI thread in onPostExecute.
			detectEdgeGoogle();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after detection, so the overlay is shown and redrawn with the
			// new points.
			touchImage.setCentrePoints();
			touchImage.setVisibility(View.VISIBLE);
			touchImage.invalidate();
			effectDialog.setVisibility(View.GONE);
			apply.setEnabled(true);

			super.onPostExecute(result);
		}

	}

	@Override
	public void onBackPressed() {
		// Back always saves and finishes, unlike cancel, which saves only when saveOnFinish is set.
		SaveImage si = new SaveImage();
		si.execute();
	}

	/**
	 * Turns the four on-screen corners into a straightened bitmap and stores it as the document's
	 * current page.
	 */
	public class GetWarpedImage extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			effectDialog.setVisibility(View.VISIBLE);
			effecttextView.setText("Please wait..");
			apply.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The touch points are in view coordinates and are converted to currbitmap pixels, so
			// they must still be in top-left, bottom-left, bottom-right, top-right order for warp.
			Point p1 = getRelativePoint(touchImage.point1.x, touchImage.point1.y);
			Point p2 = getRelativePoint(touchImage.point2.x, touchImage.point2.y);
			Point p3 = getRelativePoint(touchImage.point3.x, touchImage.point3.y);
			Point p4 = getRelativePoint(touchImage.point4.x, touchImage.point4.y);

			resultimg = warp(currbitmap, p1, p2, p3, p4);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			effectDialog.setVisibility(View.GONE);

			// The warped bitmap replaces the current page before the activity finishes or saves.
			// Apply is not re-enabled because the activity finishes or saves next.
			DocumentStore.instance.setCurrentBitmap(resultimg);
			if (!DocumentStore.instance.saveOnFinish) {
				setResult(RESULT_OK);
				finish();
			} else {
				DocumentStore.instance.saveOnFinish = false;
				SaveImage si = new SaveImage();
				si.execute();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Treats the longer raw side as height, so the result does not depend on orientation. It then
	 * rounds the raw-to-requested ratio of the side whose integer quotient is larger, with width
	 * winning ties. For 4000x3000 and a request of 1024x768, both quotients are 3, so the width
	 * ratio 3000 / 768 = 3.9 rounds to 4. When the image is larger than requested, a zero reqWidth
	 * or reqHeight reaches integer division and throws ArithmeticException.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;

		if (options.outHeight < options.outWidth) {
			height = options.outWidth;
			width = options.outHeight;
		}

		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if ((height / reqHeight) > (width / reqWidth)) {

				inSampleSize = Math.round((float) height / reqHeight);
			} else {
				inSampleSize = Math.round((float) width / reqWidth);

			}

		}
		return inSampleSize;
	}

	/**
	 * Pairs a contour with its truncated area percentage and orders higher percentages first.
	 */
	class MatSort implements Comparable<MatSort> {
		private final int percentage;
		private final MatOfPoint mop;

		public MatSort(MatOfPoint mop, int percentage) {

			this.mop = mop;
			this.percentage = percentage;

		}

		@Override
		public int compareTo(MatSort right) {
			return percentage < right.percentage ? 1 : percentage > right.percentage ? -1 : 0;
		}

	}

	/**
	 * One vertex's distance to one numbered box corner, 1 to 4 in touchImage order. It sorts
	 * nearest first, and the Double fields are unboxed for the comparison.
	 */
	class DistanceLess implements Comparable<DistanceLess> {
		private final Double distance;
		private final int pointno;
		public org.opencv.core.Point localpt;

		public DistanceLess(Double distance, int pointno, org.opencv.core.Point localpt) {
			this.distance = distance;
			this.pointno = pointno;
			this.localpt = localpt;

		}

		@Override
		public int compareTo(DistanceLess right) {
			return distance < right.distance ? -1 : distance > right.distance ? 1 : 0;
		}

	}

	/**
	 * Saves the page as "Edited" off the UI thread with the progress dialog shown, then ends the
	 * activity.
	 */
	public class SaveImage extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			effectDialog.setVisibility(View.VISIBLE);
			effecttextView.setText("Please wait..");
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The activity always finishes with RESULT_OK after this save, whatever savePage
			// does.
			DocumentStore.instance.savePage("Edited");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			effectDialog.setVisibility(View.GONE);
			// The result is set before finish so the caller receives RESULT_OK.
			setResult(RESULT_OK);
			finish();
			super.onPostExecute(result);
		}

	}

}
