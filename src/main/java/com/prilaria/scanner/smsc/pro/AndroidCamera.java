/*
 * Runs a full-screen camera preview that captures a photo or imports a gallery image and stores it
 * as a document page through DocumentStore. The camera follows the surface callbacks:
 * surfaceCreated opens it, surfaceChanged attaches the preview, applies the saved flash setting
 * and chosen sizes, then starts the preview, and surfaceDestroyed releases it. A capture click
 * goes to requestFocus, then FocusCallback.onAutoFocus, then takePicture, then jpegCallback, which
 * rotates and scales the image, sets it as the current bitmap and starts ProcessTask. ProcessTask
 * saves the page in the background with the buttons and touch listeners detached, then restores
 * them, restarts the preview and bumps the page count. The flash choice lives in the "Settings"
 * preferences under the key "flash".
 */
package com.prilaria.scanner.smsc.pro;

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
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AndroidCamera extends BaseActivity implements SurfaceHolder.Callback
{
	/**
	 * Static, so the count of landscape onCreate calls carries across activity instances for the
	 * life of the process.
	 */
	public static int landscapeCount=0;

	Camera camera;
	boolean previewing = false;
	/**
	 * True once preview and picture sizes are applied; startPreviewSafely does nothing while it is
	 * false, and it is cleared before launching another activity so sizes are picked again when
	 * the surface returns.
	 */
	private boolean sizesSet = false;

	/**
	 * Both listeners are kept in fields so they can be detached during a capture and reattached
	 * afterwards.
	 */
	private View.OnClickListener previewTouchListener = null;
	private View.OnClickListener captureClickListener = null;

	/**
	 * Request code for the gallery picker; the image preview screen uses 8.
	 */
	final int requestGallery=6 ;

	private SurfaceHolder 			holder;
	private SurfaceView 			previewView;

	private ImageView 				focusRectangle;
	/**
	 * Holds one of the values listed on updateFocusIndicator; 3 and 4 are set only by
	 * FocusCallback.
	 */
	private int 					focusState 			= 0;
	PointF 							touchPoint 			= new PointF();
	final int 						stateIdle 			= 0;
	final int 						stateFocusing 		= 1;
	final int 						stateFocusingSnap 	= 2;
	int 							touchMode 			= 0;
	float 							oldDist 			= 0; 
	int 							loopCount 			= 2;

	/**
	 * Stay null if chooseBestSize gets an empty list, in which case the camera keeps its default
	 * size.
	 */
	Camera.Size 					previewSize 		= null;
	Camera.Size 					pictureSize 		= null;


	Camera.PictureCallback 			rawPictureCallback 	= null;

	Camera.PictureCallback 			jpegCallback 		= null;
	Camera.ShutterCallback 			shutterCallback		= null;
	
	
	
	Context activity = null;
	int imageCount = 0;
	LinearLayout progressLayout = null;
	
	boolean hasImages = false;
	

    /**
     * Scales so the shorter side becomes 1920 and keeps the aspect ratio, upscaling small images
     * too: 3000x4000 becomes 1920x2560, 4000x3000 becomes 2560x1920, and a square takes the else
     * branch and becomes 1920x1920.
     */
    private Bitmap scaleTo1920(Bitmap bm) {
    	if (bm.getWidth() < bm.getHeight()) {
    		return Bitmap.createScaledBitmap(bm, 1920, 
    				(int) (((double)1920 / (double)bm.getWidth()) * bm.getHeight()),true);
    	} else {
    		return Bitmap.createScaledBitmap(bm, 
    				(int) (((double)1920 / (double)bm.getHeight()) * bm.getWidth()),
    				1920,true);
    	}
	}

    /**
     * If setPreviewDisplay throws, the camera is released and nulled, so the following
     * startPreviewSafely and any later camera step skip it.
     */
    private void setupPreview(int width, int height)
    {
        if (camera != null && holder.getSurface()!=null)
        {
            try
            {
                camera.setPreviewDisplay(holder);
            }
            catch (Throwable ex)
            {
                Log.e("llback","Exception in setPreviewDisplay()", ex);
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                camera.release();
                camera=null;
                return;
            }

            Camera.Parameters parameters=camera.getParameters();
            // A device reporting no flash modes gets the flash tab row hidden instead.
            if (parameters.getSupportedFlashModes()!=null && parameters.getSupportedFlashModes().size()>0) {
            	String currFlashMode=null;
            	SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
            	String flashPref = prefs.getString("flash", "off");
            	ImageView iv = (ImageView) findViewById(R.id.flash_option);
            	// "on" maps to torch mode so the preview stays lit; a preference outside the three
            	// values leaves the mode null and the icon unchanged.
            	if     (flashPref.equals("auto")) {currFlashMode=Camera.Parameters.FLASH_MODE_AUTO; iv.setImageResource(R.drawable.flash_auto);}
            	else if(flashPref.equals("on")) {currFlashMode=Camera.Parameters.FLASH_MODE_TORCH; iv.setImageResource(R.drawable.flash_on); }            	
            	else if(flashPref.equals("off")) {currFlashMode=Camera.Parameters.FLASH_MODE_OFF; iv.setImageResource(R.drawable.flash_off); }  
            	if (parameters.getSupportedFlashModes().contains(currFlashMode)) {
	                parameters.setFlashMode(currFlashMode);
	                applyParameters(parameters);
            	}
            }
            else {
            	findViewById(R.id.toptabs).setVisibility(View.GONE);
            }

		   	// sizesSet becomes true only inside the FROYO branch, and startPreviewSafely requires
		   	// it before starting the preview.
		   	if (!sizesSet)
		   	{
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
		   		{
			   		previewSize=chooseBestSize(parameters.getSupportedPreviewSizes());
			   		pictureSize=chooseBestSize(parameters.getSupportedPictureSizes());

                    if (previewSize!=null)
                        parameters.setPreviewSize(previewSize.width, previewSize.height);
                    if (pictureSize!=null)
					    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    
                    applyParameters(parameters);
				 	
			   		sizesSet=true;
		   		}
		   	}
        }
    }

    /**
     * Exceptions from setParameters are only logged, so a rejected parameter set leaves the
     * camera's earlier settings in place and the caller carries on.
     */
    private void applyParameters(Camera.Parameters param) {
    	try {
        	camera.setParameters(param);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * focusState values: 0 idle, 1 focusing, 2 focusing then snap, 3 focused, 4 focus failed.
     */
    private void updateFocusIndicator()
    {
        if (focusRectangle!=null)
        {
            // Updating the focus rectangle

            if (focusState==stateFocusing)
                focusRectangle.setImageResource(R.drawable.focus_focusing);
            else if (focusState==stateFocusingSnap)
                focusRectangle.setImageResource(R.drawable.focus_focusing);
            else if (focusState==3)
                focusRectangle.setImageResource(R.drawable.focus_focused);
            else if (focusState==4)
                focusRectangle.setImageResource(R.drawable.focus_focus_failed);
            else
                focusRectangle.setImageResource(R.drawable.focus_focusing);
        }
    }

    /**
     * previewing turns true only after startPreview returns; a RuntimeException from it closes the
     * activity with a message.
     */
    private void startPreviewSafely() {
        // No applyParameters Needed Here
        try {
            if (sizesSet && camera != null) {
                camera.startPreview();
                previewing = true;
            }
        }catch (RuntimeException e) {
            Toast.makeText(this.getApplicationContext(), "Document scanner app cannot access your camera hardware. Please check, if your device camera is working or restart your device.." , Toast.LENGTH_SHORT).show();
            finish();
            e.printStackTrace();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void resetFocusState()
    {
        focusState=stateIdle;
        updateFocusIndicator();
    }

    /**
     * Two passes: first, among sizes whose width/height ratio is within 0.2 of the screen's, take
     * the one whose height is closest to the screen height; if none qualify, take the closest
     * height regardless of ratio. On a 1920x1080 landscape screen (ratio 1.78), 1280x720 and
     * 1920x1080 both qualify and 1920x1080 wins with a height difference of 0. Ties keep the
     * earlier size, and an empty list returns null.
     */
    public Camera.Size chooseBestSize(List<Camera.Size> sizes) {
    	DisplayMetrics metrics = getResources().getDisplayMetrics();
    	int width = metrics.widthPixels;
    	int height = metrics.heightPixels;
    	
    	double targetRatio = (double) width / (double) height;
    	Camera.Size optimalSize = null;
    	double minDiff = Double.MAX_VALUE;
    	for (Size s : sizes) {
    		double ratio = (double)s.width / (double)s.height;
    		if ((Math.abs(ratio - targetRatio) <= 0.2) && (Math.abs(s.height - height) < minDiff)) {
    			optimalSize = s;
    			minDiff = Math.abs(s.height - height);
    		}
    	}
    	if (optimalSize == null) {
    		minDiff = Double.MAX_VALUE;
        	for (Size s : sizes) {
        		if (Math.abs(s.height - height) < minDiff) {
        			optimalSize = s;
        			minDiff = Math.abs(s.height - height);
        		}
        	}
    	}
    	return optimalSize;
    }

    /**
     * cb must be a FocusCallback because both branches cast it; without auto focus support the
     * picture is taken at once if a capture asked for it, and the indicator stays in the focusing
     * state.
     */
    public void requestFocus(AutoFocusCallback cb) {
        if (camera!=null)
        {
            focusState=stateFocusing;
            updateFocusIndicator();

            List<String>	focusModes	= 	camera.getParameters().getSupportedFocusModes();
            if (focusModes!=null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            {
                try
                {
                    camera.autoFocus(cb);
                }
                catch (Exception ex)
                {
                    // No focus callback will come, so a capture click is given back its buttons.
                    ex.printStackTrace();
                    (( FocusCallback) cb).takePictureOnFocus = false;
                    findViewById(R.id.capture).setOnClickListener(captureClickListener);
                    if (previewView != null) previewView.setOnClickListener(previewTouchListener);
                }
            } else{
                if ((( FocusCallback) cb).takePictureOnFocus){
                    camera.takePicture(shutterCallback, rawPictureCallback, jpegCallback);
                    (( FocusCallback) cb).takePictureOnFocus = false;
                }
            }
        }
    }

    /**
     * Saves the current page under the "Original" and "Edited" labels; it is called from
     * ProcessTask's background thread.
     */
    public void savePage()
    {
        DocumentStore.instance.savePage("Original");
        DocumentStore.instance.savePage("Edited");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other results, including cancel, only reach the superclass call.
        if(resultCode==RESULT_OK) {
			if (requestCode == requestGallery) {
				// A null result returns before the superclass call.
				if (data == null) return;

				Bitmap bmp = null;
				try {
					// If opening the stream throws, bmp stays null and the failure toast is shown.
					InputStream is = getContentResolver().openInputStream(data.getData());
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if(bmp!=null) {
                    // The decoded image is written out as "temp.png" and decoded again from that
                    // file before being scaled to 1920 like a camera capture.
                    File imageFileTmp = DocumentStore.instance.saveJpeg(bmp, "temp.png");
					String jpegPath = imageFileTmp.getAbsolutePath();
					try {
						Bitmap bMapScaled = BitmapFactory.decodeFile(jpegPath);
						bMapScaled = scaleTo1920(bMapScaled);

						DocumentStore.getInstance(getApplicationContext()).setCurrentBitmap(bMapScaled);
						hasImages = true;

						ImageView iv_temp = (ImageView) findViewById(R.id.img_sh);
						iv_temp.setImageBitmap(bMapScaled);
						Toast.makeText(this, "Image added from gallary", Toast.LENGTH_SHORT).show();

						new ProcessTask().execute();
					}catch (Exception ex){
						ex.printStackTrace();
					}
				}else{
					Toast.makeText( this, "failed to read file.", Toast.LENGTH_LONG ).show();
				}
			}

            else if(requestCode == 8) {
				if (resultCode == RESULT_OK)        //delete image
				{
					imageCount--;
					ImageView iv_temp = (ImageView)findViewById(R.id.img_sh);
						iv_temp.setImageBitmap(null);
					((TextView)findViewById(R.id.count_of_images)).setText(imageCount+"");
					hasImages = false;
				}
			}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the cancel button so the camera is released and RESULT_OK is returned
        // on every exit.
        findViewById(R.id.cancel_camera).performClick();
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cameraview);

		findViewById(R.id.flash_option).setOnClickListener(new OnClickListener(){
                public void onClick(View v) {
					if (camera != null) {
						Camera.Parameters parameter = camera.getParameters();
						SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
						String flashPref = prefs.getString("flash", "off");
						Editor editor = prefs.edit();
						// The button cycles auto to on, on to off, and off to on. Once left,
						// "auto" is never selected again from here. "on" lights the preview as a
						// torch, as when the camera opens.
						if (flashPref.equals("auto")) {
							((ImageView) v).setImageResource(R.drawable.flash_on);
							// The new mode is applied to the live camera at once and the
							// preference is committed, so the next setupPreview and capture read
							// the same value.
							parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							applyParameters(parameter);
							editor.putString("flash", "on");
							editor.commit();
						} else if (flashPref.equals("on")) {
							((ImageView) v).setImageResource(R.drawable.flash_off);
							parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							applyParameters(parameter);
							editor.putString("flash", "off");
							editor.commit();
						} else if (flashPref.equals("off")) {
							((ImageView) v).setImageResource(R.drawable.flash_on);
							parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							applyParameters(parameter);
							editor.putString("flash", "on");
							editor.commit();
						}
					}
				}
		});

		// Shown by ProcessTask while a page is being saved.
		progressLayout=(LinearLayout)findViewById(R.id.effectsdialog);

		findViewById(R.id.cancel_camera).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Nulling the camera here makes the later surfaceDestroyed skip its release.
					if(camera!=null) {
						camera.stopPreview();
						camera.release();
						camera=null;
					}
					previewing=false;
					setResult(RESULT_OK);
					finish();

				}
		});
		findViewById(R.id.img_sh).setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Opens the preview screen only when a page exists and no save is in progress.
					if (hasImages && !processing) {
						Intent intent = new Intent(AndroidCamera.this, ImagePreview.class);
						sizesSet = false;
						startActivityForResult(intent, 8);
					}
				}
		});
		activity=this;
		focusRectangle=(ImageView)findViewById(R.id.focus_rectangle);
		updateFocusIndicator();
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
            landscapeCount=landscapeCount+1;
		}

		previewView = (SurfaceView) findViewById(R.id.camerapreview);
		// A plain tap only focuses: takePictureOnFocus is false unless the capture listener set
		// it.
		previewTouchListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				requestFocus(autoFocusCallback);
			}
		};
		previewView.setOnClickListener(previewTouchListener);

	  	holder = previewView.getHolder();
	  	holder.addCallback(this);
	  	// Surfaces on API 10 and earlier need the push-buffer type for a camera preview.
	  	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
		   	holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		((ImageView)findViewById(R.id.capture)).setAlpha(160);
		
		shutterCallback = new ShutterCallback() {
			public void onShutter() {
			}
		};

		rawPictureCallback = new PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
			}
		};
                
		// Receives the JPEG bytes from takePicture.
		jpegCallback = new PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				try {

					SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
					String flashPref = prefs.getString("flash", "off");
					// The capture listener switched "on" from torch to a single flash, so torch
					// mode is restored for the preview.
					if (flashPref.equals("on")) {
						Camera.Parameters parameter = AndroidCamera.this.camera.getParameters();
						parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						applyParameters(parameter);
					}


					// The thumbnail gets the decoded image before it is rotated.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					ImageView ivTmp = (ImageView) findViewById(R.id.img_sh);
					ivTmp.setImageBitmap(bitmap);

					Matrix matrix = new Matrix();
					matrix.postRotate(90);

					// Only landscape images are rotated 90 degrees, so a 4000x3000 shot becomes
					// 3000x4000 and then 1920x2560 after scaling.
					if (bitmap.getWidth()>bitmap.getHeight()) {
						bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}

                    bitmap = scaleTo1920(bitmap);
                    DocumentStore.getInstance(getApplicationContext()).setCurrentBitmap(bitmap);
                    hasImages = true;
                    new ProcessTask().execute();
				}
                catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};

		// Capture works only while previewing; it detaches the preview tap and its own listener so
		// a second tap cannot start another capture before ProcessTask reattaches them.
		captureClickListener = new OnClickListener()
		{
			public void onClick(View v)
			{
				if (previewing)
				{
					if (previewView != null) previewView.setOnClickListener(null);
					SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
					String flashPref = prefs.getString("flash", "off");
					// With "on", flash mode is switched from torch to a single flash for the shot.
					if (flashPref.equals("on")) {
						Camera.Parameters parameter = camera.getParameters();
						parameter.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
						applyParameters(parameter);
					}

					findViewById(R.id.capture).setOnClickListener(null);
					// Must be set before requestFocus, whose callback or immediate path reads it
					// to decide whether to take the picture.
					autoFocusCallback.takePictureOnFocus = true;
					requestFocus(autoFocusCallback);
				}
			}
		};

		findViewById(R.id.capture).setOnClickListener(captureClickListener);

		// Sizes are cleared because the surface is recreated on return and preview and picture
		// sizes need choosing again.
		findViewById(R.id.ic_galary).setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Intent	pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
					pickIntent.setType("image/*");
					sizesSet = false;
					startActivityForResult(pickIntent, requestGallery);
				}

		});
	}

	
	/**
	 * Takes the picture when asked whether focus succeeded or failed, clears the request so later
	 * focus results only update the indicator, then shows focused (3) or failed (4).
	 */
	class FocusCallback implements AutoFocusCallback {
        boolean takePictureOnFocus = false;
        public void onAutoFocus(boolean success, Camera camera)
            {
                if (takePictureOnFocus && AndroidCamera.this.camera!=null)
                {
                	if (AndroidCamera.this.camera != null) 
            			AndroidCamera.this.camera.takePicture(shutterCallback, rawPictureCallback, jpegCallback);
                    takePictureOnFocus = false;
                }
                if (success)
                    focusState=3;
                else
                    focusState=4;
                updateFocusIndicator();
            }
    }

    /**
     * One instance is shared by the preview tap and the capture button, so the takePictureOnFocus
     * flag is shared state between them.
     */
    FocusCallback autoFocusCallback = new FocusCallback();
	
	/**
	 * Each surface change resets previewing, reapplies the preview setup and restarts the preview.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		previewing=false;
		setupPreview(width, height);
		startPreviewSafely();
	}

	/**
	 * Opens the default camera; if that fails the activity finishes and camera stays null, so
	 * later steps skip it.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		try {
            camera = Camera.open();
        }catch (RuntimeException e){
            Toast.makeText( getApplicationContext(),"Documenet scanner app cannot access your camera hardware. Please check, if your device camera is working or restart your device..", Toast.LENGTH_SHORT).show();
            finish();
            e.printStackTrace();
        }


	}

	/**
	 * True from onPreExecute until finishProcessing; the thumbnail click checks it.
	 */
	boolean processing = false;
	/**
	 * The focus indicator is reset so a reopened surface does not show a stale focus result.
	 */
	public  void surfaceDestroyed( SurfaceHolder holder )
	{
		if( null != camera ) {
			camera.stopPreview();
			resetFocusState();
			camera.release();
			camera = null;
			previewing = false;
		}
	}
	
	/**
	 * Saves the captured page's Original and Edited images off the UI thread, then restores the
	 * camera screen.
	 */
	public class ProcessTask extends  AsyncTask<Void,Void,Void> {

		/**
		 * Called from doInBackground, so savePage runs off the UI thread.
		 */
		protected Void process(Void... params) {
            savePage();
			return null;
		}
		
		/**
		 * Runs on the UI thread after the save; the preview is stopped and started again because
		 * takePicture stops it, then the controls detached during capture are reattached.
		 */
		protected void finishProcessing(Void result) {
			if (AndroidCamera.this.camera != null) {
				AndroidCamera.this.previewing = false;
				AndroidCamera.this.camera.stopPreview();
				AndroidCamera.this.camera.startPreview();
				AndroidCamera.this.previewing = true;
			}

			progressLayout.setVisibility(View.GONE);
			focusRectangle.setVisibility(View.VISIBLE);

			// The count grows only after a save completes, whether the page came from the camera
			// or the gallery.
			imageCount++;
			((TextView)findViewById(R.id.count_of_images)).setText(imageCount+"");
			findViewById(R.id.capture).setEnabled(true);
			findViewById(R.id.ic_galary).setEnabled(true);
			findViewById(R.id.cancel_camera).setEnabled(true);

			if (previewView != null) previewView.setOnClickListener(previewTouchListener);

			findViewById(R.id.capture).setOnClickListener(captureClickListener);
			processing = false;
			
			super.onPostExecute( result );
		}
		
		@Override
		protected Void doInBackground( Void... params )
        {
			return process( params );
		}

		@Override
		protected void onPostExecute( Void result )
        {
			finishProcessing(result);
		}

		@Override
		protected void onPreExecute()
        {
			// Runs on the UI thread before the save begins, hiding the focus frame and disabling
			// the buttons so nothing starts another capture, pick or exit mid-save.
			processing = true;
			progressLayout.setVisibility(View.VISIBLE);
			focusRectangle.setVisibility(View.GONE);

			findViewById(R.id.capture).setEnabled(false);
			findViewById(R.id.cancel_camera).setEnabled(false);
			findViewById(R.id.ic_galary).setEnabled(false);

			if (previewView != null) previewView.setOnClickListener(null);
			super.onPreExecute();
		}
	}

}
