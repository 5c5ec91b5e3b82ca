/*
 * Runs a document-capture screen that shows a live camera preview, focuses on tap, takes pictures
 * or imports one from the gallery, and hands each image to DocumentStore to be saved as a page.
 * The SurfaceHolder callbacks own the camera's lifetime: surfaceCreated opens it, surfaceChanged
 * configures flash and sizes and starts the preview, and surfaceDestroyed releases it. A capture
 * tap goes through setCameraFocus and FocusCallback to takePicture, then the JPEG callback rotates
 * and scales the image and starts SavePage, which blocks the controls until the save finishes. The
 * "flash" entry of the "Settings" preferences is shared by the flash button and initPreview.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilaria.scanner.smsc.pro.BaseActivity;
import com.prilaria.scanner.smsc.pro.DocumentStore;
import com.prilaria.scanner.smsc.pro.ImagePreview;
import com.prilaria.scanner.smsc.pro.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AndroidCamera extends BaseActivity implements SurfaceHolder.Callback{

	/**
	 * Incremented once for each onCreate that runs in landscape orientation; it is static, so the
	 * count spans all instances.
	 */
	static public int landscapeCount =0;

	/**
	 * Request code for ImagePreview, matched in onActivityResult.
	 */
	protected static final int IMAGE_PREVIEW = 8;

	Camera camera;

	/**
	 * True only after startPreview succeeds; a capture tap is ignored while it is false.
	 */
	boolean previewing = false;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	/**
	 * Gates size selection in initPreview and preview start in startPreview; it is reset before
	 * launching other activities so sizes are chosen again when the surface returns.
	 */
	private boolean cameraConfigured=false;

	/**
	 * Held in a field because capture detaches this listener and SavePage or a focus failure must
	 * reattach it.
	 */
	private View.OnClickListener captureClickListener = null;

	final int PHOTO_PICK_REQUEST = 6;

	/**
	 * Focus states drive the image shown in the focus rectangle via updateFocusIndicator.
	 */
	private static final int FOCUS_NOT_STARTED =0;
	private static final int FOCUSING = 1;
	private static final int FOCUSING_SNAP_ON_FINISH = 2;
	private static final int FOCUS_SUCCESS = 3;
	private static final int FOCUS_FAIL = 4;
	private int mFocusState = FOCUS_NOT_STARTED;
	
	PointF start = new PointF();
	
	final int NONE = 0;
	final int DRAG = 1;
	final int ZOOM = 2;
	int mode = NONE;
	float oldDist = 0f;
	int loopcount=2;
	
	/**
	 * Chosen once per configuration in initPreview.
	 */
	Size previewSize = null, pictureSize=null;
	private ImageView mFocusRectangle;
	Camera.PictureCallback  myPictureCallback_RAW=null , myPictureCallback_JPG=null;
	Camera.ShutterCallback myShutterCallback=null;
	View.OnClickListener previewTouchListener = null;

	Context mContext =null;

	/**
	 * Shown in count_of_images; incremented after each finished save and decremented when the
	 * preview screen returns OK.
	 */
	int pagecount=0;
	LinearLayout effectDialog=null;
	/**
	 * Set once an image has been captured or imported; the thumbnail opens the preview only while
	 * it is true.
	 */
	boolean hasImages = false;

	public AndroidCamera() 
	{
	} 

	/**
	 * Runs on the SavePage worker thread and stores the current bitmap under two names through the
	 * DocumentStore singleton.
	 */
	public void savePage()
	{
		DocumentStore.instance.savePage("Original");
		DocumentStore.instance.savePage("Edited");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);        
		setContentView(R.layout.cameraview);
		
		((ImageView) findViewById(R.id.flash_option)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Tapping cycles the stored mode: "off" sets torch and stores "on", "on" sets off
				// and stores "off", "auto" sets on and stores "on". So from "off" two taps return
				// to "off". Failures of setParameters are swallowed in setCameraParameters.
				if(camera!=null)
				{
				Parameters cameraParameters = camera.getParameters();

				SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
				String flashmode=settings.getString("flash", "off");
				Editor editor = settings.edit();
				if(flashmode.equals("auto"))
				{
					((ImageView)v).setImageResource(R.drawable.flash_on);
					cameraParameters.setFlashMode(Parameters.FLASH_MODE_ON);
					setCameraParameters(cameraParameters);
					editor.putString("flash", "on");
					editor.commit();
				}
				else if(flashmode.equals("on"))
				{
					((ImageView)v).setImageResource(R.drawable.flash_off);
					cameraParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					setCameraParameters(cameraParameters);
					editor.putString("flash", "off");
					editor.commit();
				}
				else if(flashmode.equals("off"))
				{
					((ImageView)v).setImageResource(R.drawable.flash_on);
					cameraParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					setCameraParameters(cameraParameters);
					editor.putString("flash", "on");
					editor.commit();
				}
				}

			}
		});

		effectDialog = ((LinearLayout)findViewById(R.id.effectsdialog));
		// Releases the camera before finishing so it is not held after the activity ends; the
		// result is always RESULT_OK.
		findViewById(R.id.cancel_camera).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(camera!=null)
				{
					camera.stopPreview();
					camera.release();
					camera=null;
				}

				previewing=false;
				setResult(RESULT_OK);
				AndroidCamera.this.finish();
			}
		});

		// Ignored while SavePage is running, so the preview never opens mid-save.
		findViewById(R.id.img_sh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if(hasImages && !processing)
				{
					Intent previewIntent = new Intent(AndroidCamera.this, ImagePreview.class);
					cameraConfigured = false;
					startActivityForResult(previewIntent,IMAGE_PREVIEW);
				}
			}
		});

		mContext = this;
		mFocusRectangle = (ImageView)findViewById(R.id.focus_rectangle);
		updateFocusIndicator();

		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			AndroidCamera.landscapeCount++;

		surfaceView = (SurfaceView) findViewById(R.id.camerapreview);

		previewTouchListener = new View.OnClickListener() {				
			@Override
			public void onClick(View v) 
			{
				setCameraFocus(myAutoFocusCallback);
			}
		};

		surfaceView.setOnClickListener(previewTouchListener);

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Older platform versions need push buffers for a camera preview surface.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) 
		{
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		((ImageView)findViewById(R.id.capture)).setAlpha(160);

		// Empty shutter and raw callbacks; only the JPEG callback does work.
		myShutterCallback = new Camera.ShutterCallback(){
			@Override
			public void onShutter() {
			}
		};

		myPictureCallback_RAW = new Camera.PictureCallback(){
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
			}
		};

		// The thumbnail gets the unrotated decode. A landscape image is turned 90 degrees and then
		// scaled, e.g. 1280x960 becomes 960x1280 and then 1920x2560, before becoming the current
		// bitmap and being saved in the background.
		myPictureCallback_JPG = new Camera.PictureCallback(){

			@Override
			public void onPictureTaken(final byte[] data, Camera camera) 
			{
				try{
					Bitmap 
					b = BitmapFactory.decodeByteArray( data, 0, data.length );
					ImageView im = ((ImageView)findViewById(R.id.img_sh));
					im.setImageBitmap(b);

					Matrix matrix = new Matrix();
					matrix.postRotate(90); 

					// Only images wider than tall are rotated, so portrait images keep their
					// orientation.
					if(b.getWidth()>b.getHeight())
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

					b = resizeImage(b);

					DocumentStore.getInstance(getApplicationContext()).setCurrentBitmap(b);

					hasImages = true;
					SavePage sp = new SavePage();
					sp.execute();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}  
		};

		// Both the preview tap and this listener are detached so no second focus or capture can
		// start; SavePage.onPostExecute or a focus failure puts them back.
		captureClickListener = new View.OnClickListener() {				
			@Override
			public void onClick(View v) 
			{
				if(previewing)
				{
					if(surfaceView !=null)
						surfaceView.setOnClickListener(null);

					AndroidCamera.this.findViewById(R.id.capture).setOnClickListener(null);

					// Tells the shared FocusCallback to take the picture once focusing ends.
					myAutoFocusCallback.takePicAfterFocus = true; 
					setCameraFocus(myAutoFocusCallback);

				}
			}
		};

		findViewById(R.id.capture).setOnClickListener(captureClickListener);

		findViewById(R.id.ic_galary).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				Intent photoPickerIntent = new Intent(
						Intent.ACTION_GET_CONTENT);
				photoPickerIntent.setType("image/*");
				// Forces sizes to be chosen again when the surface comes back after the picker.
				cameraConfigured=false;
				startActivityForResult(photoPickerIntent,
						PHOTO_PICK_REQUEST);
			}
		});
	}

	/**
	 * Scales so the shorter side becomes 1920 and the aspect ratio is kept, enlarging small images
	 * as well; e.g. 1200x1600 gives newWidth 1920 and newHeight 1920/1200*1600 = 2560.
	 */
	private Bitmap resizeImage(Bitmap bitmap)
	{
		if(bitmap.getWidth()<bitmap.getHeight())
		{
			int newWidth = 1920;
			int newHeight=(int) (newWidth/ (double)bitmap.getWidth()*bitmap.getHeight());
			
			return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		}
		else
		{
			int newHeight=1920;
			int newWidth=(int) (newHeight/ (double)bitmap.getHeight()*bitmap.getWidth());
			
			return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		}
	}
	
	/**
	 * FOCUS_NOT_STARTED and both focusing states share the focusing drawable.
	 */
	private void updateFocusIndicator() 
	{
		if (mFocusRectangle == null) return;

		if (mFocusState == FOCUSING || mFocusState == FOCUSING_SNAP_ON_FINISH) 
		{
			mFocusRectangle.setImageResource(R.drawable.focus_focusing);
		} 
		else if (mFocusState == FOCUS_SUCCESS) 
		{
			mFocusRectangle.setImageResource(R.drawable.focus_focused);
		} 
		else if (mFocusState == FOCUS_FAIL) 
		{
			mFocusRectangle.setImageResource(R.drawable.focus_focus_failed);
		} 
		else 
		{
			mFocusRectangle.setImageResource(R.drawable.focus_focusing);
		}
	} 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(resultCode == RESULT_OK)
		{
			if(requestCode == PHOTO_PICK_REQUEST)
			{
				Bitmap bm = null;
				if (data != null) 
				{
					InputStream inputStream;
					try 
					{
						// The image is read through the content resolver because the picker
						// returns a content URI, not a file path.
						inputStream = getContentResolver().openInputStream(data.getData());
						bm = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
					} 
					catch (IOException e1) 
					{
						e1.printStackTrace();
					}
				}
				else
				{
					// A null intent returns early, which also skips the super call at the end.
					return;
				}

				if(bm!=null)
				{
					// The decoded image is written to temp.png and read back from that file, and
					// only the reloaded copy is scaled and stored.
					File f = DocumentStore.instance.saveJpeg(bm, "temp.png");
					
					String filepath = f.getAbsolutePath();
					try 
					{
						Bitmap b = BitmapFactory.decodeFile(filepath);
						b = resizeImage(b);
						DocumentStore.getInstance(getApplicationContext()).setCurrentBitmap(b);
						((ImageView)findViewById(R.id.img_sh)).setImageBitmap(b);
						hasImages = true;
						
						Toast.makeText(this, "Image added from gallary", Toast.LENGTH_SHORT).show();

						SavePage sp = new SavePage();
						sp.execute();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				else
				{
					Toast.makeText(this, "failed to read file.", Toast.LENGTH_LONG).show();          
				}
			}
			else if(requestCode == IMAGE_PREVIEW)
			{
				// Any OK result from the preview removes the last page from the count and clears
				// the thumbnail.
				if(resultCode == RESULT_OK)
				{
					pagecount--;
					((ImageView)findViewById(R.id.img_sh)).setImageBitmap(null);
					((TextView)findViewById(R.id.count_of_images)).setText(pagecount+"");
					hasImages = false;
				}
			}
		}

		// Reached for every result except the null-data gallery case above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called after surfaceCreated and on every surface size change; the width and height are
	 * passed on, but preview sizes come from the display metrics.
	 */
	@Override 
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 

		previewing=false;
		initPreview(width, height);
		startPreview();
	}

	private void startPreview()
	{
		try
		{
			// Without a configured camera nothing starts and previewing stays false.
			if (cameraConfigured && camera!=null) 
			{
				camera.startPreview();
				previewing=true; 
			}
		}
		catch (RuntimeException e) 
		{
			// A RuntimeException from startPreview is treated as unusable camera hardware and ends
			// the activity.
			Toast.makeText(getApplicationContext(), "Document scanner app cannot access your camera hardware. Please check, if your device camera is working or restart your device..", Toast.LENGTH_SHORT).show();
			finish();
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void initPreview(int width, int height) {
		if (camera!=null && surfaceHolder.getSurface()!=null) { 
			try {
				// On failure the camera is released and nulled, so every later step and
				// startPreview are skipped.
				camera.setPreviewDisplay(surfaceHolder);
			} 
			catch (Throwable t) {
				Log.e("llback", "Exception in setPreviewDisplay()", t);
				Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG)
				.show();

				camera.release();
				camera=null;
				return;
			}
			Parameters parameters = camera.getParameters();
			if(parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().size() > 0)
			{
				SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
				String flashmode = settings.getString("flash", "off");
				String flashmodval = null;

				ImageView v = ((ImageView) findViewById(R.id.flash_option));

				// Stored "on" maps to torch rather than flash-on. An unrecognised value leaves
				// flashmodval null, which the supported list does not contain, so no mode is set.
				if(flashmode.equals("auto"))
				{
					v.setImageResource(R.drawable.flash_auto);
					flashmodval = Parameters.FLASH_MODE_AUTO;
				}
				else if(flashmode.equals("on"))
				{
					v.setImageResource(R.drawable.flash_on);
					flashmodval = Parameters.FLASH_MODE_TORCH;
				}
				else if(flashmode.equals("off"))
				{
					v.setImageResource(R.drawable.flash_off);
					flashmodval = Parameters.FLASH_MODE_OFF;
				}

				if(parameters.getSupportedFlashModes().contains(flashmodval))
				{
					parameters.setFlashMode(flashmodval); 
					setCameraParameters(parameters);
				}
			}
			else
			{
				// With no flash modes reported the top tab bar is hidden.
				findViewById(R.id.toptabs).setVisibility(View.GONE);
			}

			// Sizes are chosen only on the first pass after a reset; on versions before Froyo
			// cameraConfigured stays false, so startPreview does not start the preview.
			if (!cameraConfigured) 
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { 
					previewSize = getOptimalPreviewSize(parameters);
					pictureSize = choosePictureSize(parameters);
					if(previewSize!=null) 
						parameters.setPreviewSize(previewSize.width, previewSize.height);
					if(pictureSize!=null) 
						parameters.setPictureSize(pictureSize.width, pictureSize.height);

					setCameraParameters(parameters);					
					cameraConfigured = true;
				} 
			} 
		}
	}


	/**
	 * Keeps the supported preview size with the largest pixel area, e.g. 1280x720 (921600) beats
	 * 640x480 (307200).
	 */
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		Camera.Size result=null;

		List<Size> sizeList = parameters.getSupportedPreviewSizes();
		result = sizeList.get(0);

		for(int i=1;i<sizeList.size();i++)
		{
			if((sizeList.get(i).width*sizeList.get(i).height) > (result.width*result.height))
			{
				result = sizeList.get(i);
			}
		}

		return(result);
	}


	/**
	 * Picks the supported preview size whose height is closest to the screen height, first among
	 * sizes whose width/height ratio is within 0.2 of the screen's. If the display is 1080x1920
	 * and the sizes are 1920x1080 and 1280x720, both ratios (1.78) miss 0.5625 by more than 0.2,
	 * so the fallback returns 1920x1080 because 1080 is closest to 1920. An empty list gives null,
	 * which initPreview checks.
	 */
	public Size getOptimalPreviewSize(Camera.Parameters p) 
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		final double ASPECT_TOLERANCE = 0.2;
		double targetRatio = (double) width / height;
		List<Camera.Size> sizes = p.getSupportedPreviewSizes();
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = height;
		// Try to find an size match aspect ratio and size
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Sorts sizes by width, largest first, and walks down to the first one whose longer side is at
	 * most 1280, then returns the size two steps larger. With widths 4000, 3264, 2592, 2048, 1600
	 * and 1280, the walk stops at 1280 and returns 2048. If the stop is the second entry it
	 * returns the first, and if it is the first it returns that one. The choice is also stored as
	 * "ImgRes" in the form "H:W:height*width".
	 */
	private Size choosePictureSize(Camera.Parameters parameters)
	{
		Camera.Size result=null;
		Camera.Size preresult=null;
		Camera.Size prepreresult=null;
		List<Size> supportedSizes = parameters.getSupportedPictureSizes();
		final ArrayList<PictureSize> sortedSizes = new ArrayList<AndroidCamera.PictureSize>(); 
		for(int i=0;i<supportedSizes.size();i++)
		{
			PictureSize ps = new PictureSize();
			ps.size = supportedSizes.get(i);
			sortedSizes.add(ps);
		}
		Collections.sort(sortedSizes); 
		// Walk from the largest size down until the longer side fits within 1280
		for (int i=0;i<sortedSizes.size();i++) 
		{  
			prepreresult = preresult;
			preresult = result;
			result  = sortedSizes.get(i).size;

			if (result.height < result.width ) 
			{
				if (result.width <= 1280) {
					break;
				}
			} 
			else
			{
				if (result.height <= 1280) {
					break;
				}
			}
		} 
		if(prepreresult!=null)
			result = prepreresult;
		else if(preresult!=null)
			result = preresult;
		
		SharedPreferences mSettings = getSharedPreferences("Settings", MODE_PRIVATE);
		Editor ed = mSettings.edit(); 
		ed.putString("ImgRes", "H:W:"+result.height+"*"+result.width);
		ed.commit();

		return(result);
	}

	/**
	 * Orders sizes by width, largest first; equal widths compare equal and keep their list order
	 * because Collections.sort is stable.
	 */
	class PictureSize implements Comparable<PictureSize>
	{

		Camera.Size size = null;

		@Override
		public int compareTo(PictureSize obj) 
		{
			return obj.size.width - size.width;
		}
	}

	/**
	 * Opens the camera as soon as the surface exists; if Camera.open throws, the activity shows a
	 * message and finishes.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open(); 
		} 
		catch (RuntimeException e)
		{
			Toast.makeText(getApplicationContext(), "Documenet scanner app cannot access your camera hardware. Please check, if your device camera is working or restart your device..", Toast.LENGTH_SHORT).show();
			finish();
			e.printStackTrace();
		}
	}

	/**
	 * Clears the focus indicator and releases the camera so it can be opened again in
	 * surfaceCreated when the surface returns.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera!=null)
		{
			camera.stopPreview(); 
			clearFocusState();
			camera.release();
			camera = null;
			previewing = false; 
		}
	}

	@Override
	public void onBackPressed() 
	{
		// Back behaves like the cancel button, releasing the camera and returning RESULT_OK.
		findViewById(R.id.cancel_camera).performClick();
	}

	private void clearFocusState() 
	{
		mFocusState = FOCUS_NOT_STARTED;
		updateFocusIndicator();
	}

	
	/**
	 * One shared instance, so the capture flag set by the capture tap is seen by the next focus
	 * result.
	 */
	FocusCallback myAutoFocusCallback = new FocusCallback();

	/**
	 * Takes the picture one second after focusing ends, whether focusing succeeded or not. The
	 * flag is cleared only when the picture is actually taken, and the camera is checked again
	 * inside the delayed task because the surface may be destroyed during the delay.
	 */
	class FocusCallback implements Camera.AutoFocusCallback 
	{
		boolean takePicAfterFocus = false;
		
		@Override
		public void onAutoFocus(boolean success, Camera camera)
		{
			if(takePicAfterFocus && AndroidCamera.this.camera!=null)
			{
				// A Handler made with no arguments posts to the looper of the thread running this
				// callback.
				Handler h = new Handler();

				h.postDelayed(new Runnable() {

					@Override
					public void run() 
					{ 
						if(AndroidCamera.this.camera!=null)
						{
							AndroidCamera.this.camera.takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPG);
							takePicAfterFocus = false;
						}
					}
				}, 1000);
			}

			if (success) {
				mFocusState = FOCUS_SUCCESS;
			} else {
				mFocusState = FOCUS_FAIL;
			}

			updateFocusIndicator();
		}
	}; 

	/**
	 * Shows the focusing state and then asks for auto focus if the camera supports
	 * FOCUS_MODE_AUTO. Otherwise a pending capture is taken at once and a plain focus tap only
	 * changes the indicator.
	 */
	public void setCameraFocus(AutoFocusCallback autoFocus)
	{  
		if(camera==null)
			return;

		mFocusState = FOCUSING;
		updateFocusIndicator();
		List<String> focusModes = camera.getParameters().getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) 
		{
			try
			{ 
				camera.autoFocus(autoFocus);
			}
			catch (Exception e) 
			{
				// No focus callback will come, so a capture tap is given back its listeners.
				e.printStackTrace();
				((FocusCallback)autoFocus).takePicAfterFocus = false;
				findViewById(R.id.capture).setOnClickListener(captureClickListener);
				if(surfaceView !=null)
					surfaceView.setOnClickListener(previewTouchListener);
			}
		}
		else
		{
			// Without auto focus mode the picture is taken at once. The callback must be a
			// FocusCallback or this cast throws.
			if(((FocusCallback)autoFocus).takePicAfterFocus)
			{
				camera.takePicture(myShutterCallback, myPictureCallback_RAW, myPictureCallback_JPG);
				((FocusCallback)autoFocus).takePicAfterFocus = false;
			}
		}
	} 

	/**
	 * Wraps setParameters so rejected values leave the earlier parameters in force; a null camera
	 * also ends in the catch.
	 */
	private  void setCameraParameters(Parameters params) 
	{
		try
		{ 
			camera.setParameters(params);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * True from onPreExecute to onPostExecute of SavePage; the thumbnail tap checks it.
	 */
	boolean processing = false;
	/**
	 * Saves the current page off the UI thread. The before and after steps run on the UI thread
	 * and lock and then unlock the controls around the save.
	 */
	public class SavePage extends AsyncTask<Void, Void, Void>
	{
		
		@Override
		protected void onPreExecute() 
		{
			processing = true;
			// Shows the effects dialog and disables capture, cancel and gallery so no new image or
			// exit starts during the save.
			effectDialog.setVisibility(View.VISIBLE);
			mFocusRectangle.setVisibility(View.GONE);
			findViewById(R.id.capture).setEnabled(false);
			findViewById(R.id.cancel_camera).setEnabled(false);
			findViewById(R.id.ic_galary).setEnabled(false);
			
			if(surfaceView !=null)
				surfaceView.setOnClickListener(null);
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			savePage();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// takePicture stops the preview, so it is restarted here, on the gallery path as well.
			if(camera!=null)
			{
				previewing=false;
				camera.stopPreview();
				camera.startPreview();
				previewing=true;
			}
			
			effectDialog.setVisibility(View.GONE);
			mFocusRectangle.setVisibility(View.VISIBLE);
			// The count rises only once a save has finished.
			pagecount++;
			((TextView)findViewById(R.id.count_of_images)).setText(pagecount+"");
			
			findViewById(R.id.capture).setEnabled(true);
			findViewById(R.id.ic_galary).setEnabled(true);
			findViewById(R.id.cancel_camera).setEnabled(true);
			
			if(surfaceView !=null)
				surfaceView.setOnClickListener(previewTouchListener);
			
			// Restores the capture listener removed by the capture tap, allowing the next shot.
			findViewById(R.id.capture).setOnClickListener(captureClickListener);
			
			processing = false;
			super.onPostExecute(result);
		}
	}
}
