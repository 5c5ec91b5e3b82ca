/*
 * Process-wide singleton holding the document being captured or viewed: its name, current and
 * edited bitmaps, page id and the list of document names. Documents are folders under rootPath
 * with Original, Edited and Thumbnail subfolders whose JPEG pages share the name Page_<id>.jpg;
 * savePage writes them and swapPageNames exchanges two pages in all three. getInstance must run
 * before other members, since it sets rootPath and creates instance, which the getters and setters
 * go through. Static and instance helpers decode images with EXIF rotation or down-sampling.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class DocumentStore {
	  public  static DocumentStore instance=null;	
	  /**
	   * Replaced by an external-storage path on every getInstance call.
	   */
	  public static String rootPath="DocScanner";
	  static Context appContext=null;
	  private Bitmap currentBitmap;
	  private Bitmap editedBitmap;
	  String currentDocName="NewDoc";
	  /**
	   * Millisecond timestamp that names one page across the Original, Edited and Thumbnail
	   * folders.
	   */
	  long pageId=0;
	  /**
	   * When true, the next Original save keeps the current pageId once and then clears this flag.
	   */
	  boolean reusePageId=false;
	  boolean saveOnFinish=false;
	 JSONObject metadata=null;
	 boolean dirty=false;
	 int count=0;
	  /**
	   * Filled by DocInboxFragment.loadDocuments with every document folder name.
	   */
	  ArrayList<String> docNames=null;
	  public static DocumentStore getInstance(Context context) {
		// Every call overwrites appContext and rootPath, while the singleton itself is created
		// only once.
		appContext=context;
		rootPath=Environment.getExternalStorageDirectory().toString() + "/Android/data/com.prilaria.scanner.smsc.pro/files/";
		appContext.getDir("DocDirecTpRivete", Context.MODE_PRIVATE).mkdirs();
	      if(instance == null) {
	         instance = new DocumentStore();
	         instance.docNames=new ArrayList<String>();
	       }
	    
	      return instance;
	   }
	  /**
	   * Decodes the full-size image and applies the EXIF orientation through a Matrix. When a
	   * rotated copy cannot be allocated the OutOfMemoryError is caught and null is returned,
	   * leaving the decoded original unrecycled.
	   */
	  public static Bitmap decodeRotated(String imagePath){
		  ExifInterface exif=null; 
		  
		   try {
			 exif = new ExifInterface(imagePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A missing tag, or metadata that cannot be read, gives 0, which falls through to the
		// default case and returns the bitmap unrotated.
		int orientation = exif==null ? 0 : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		Bitmap bm1=BitmapFactory.decodeFile(imagePath);
		Matrix mat = new Matrix();
		switch(orientation){
		case ExifInterface.ORIENTATION_NORMAL:
	  		 return bm1;	
	  	case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	  		 mat.setScale(-1,1);
	  		 break;
	  	case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	  		 // Rotating 180 degrees and then mirroring horizontally gives a vertical flip.
	  		 mat.setRotate(180);
	  		 mat.postScale(-1, 1);
	  		 break;
	  	case ExifInterface.ORIENTATION_ROTATE_90:
	  		mat.setRotate(90);
		 break;
	  	case ExifInterface.ORIENTATION_ROTATE_180:
	  		mat.setRotate(180);
		 break;
	  	case ExifInterface.ORIENTATION_ROTATE_270:
	  		 mat.setRotate(-90);
	  		 break;
	  	case ExifInterface.ORIENTATION_TRANSPOSE:
	  		 // Rotating 90 degrees and then mirroring gives the transpose.
	  		 mat.setRotate(90);
	  		 mat.postScale(-1, 1);
	  		 break; 
	  	case ExifInterface.ORIENTATION_TRANSVERSE:
	  		 mat.setRotate(-90);
	  		 mat.postScale(-1, 1);
	  		 break;
	  	default:
	  		 return bm1;
		}
		Bitmap bm2=null;
		try{
		bm2 = Bitmap.createBitmap(bm1, 0, 0, bm1.getWidth(), bm1.getHeight(), mat, true);
		// The source is recycled only after the rotated copy exists.
		bm1.recycle();
		}catch(OutOfMemoryError err){
		 err.printStackTrace();	
		}
		return bm2;
		}
	  /**
	   * Treats the longer side as height so portrait and landscape compare alike, then divides by
	   * the side whose whole-number ratio is larger. For 3000x4000 against 480x640 both ratios are
	   * 6, so the width branch gives round(3000/480 = 6.25) = 6; an image within the bounds gives
	   * 1.
	   */
	  public int calculateInSampleSize(
				BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			
			
			int height = options.outHeight;
			int width = options.outWidth;
			if(options.outHeight<options.outWidth){
			  height=options.outWidth;
			
			width=options.outHeight;
			}
			
			int inSampleSize = 1;
			
			if (height > reqHeight || width > reqWidth) {
				if(height/reqHeight>width/reqWidth){
				inSampleSize = Math.round((float) height / (float) reqHeight);
				}else{
				inSampleSize = Math.round((float) width / (float) reqWidth);	
				}
			}
			return inSampleSize;
		}
	  public Bitmap getCurrentBitmap() {
	    return instance.currentBitmap;
	  }
	  /**
	   * Two passes: the first reads only the dimensions, the second decodes at about 480x640 in
	   * RGB_565, two bytes per pixel. Any exception gives null.
	   */
	  public Bitmap decodeSampled(String path){
		    Bitmap b=null;
		    try{	
		  // Decode bitmap with inSampleSize set
	        BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream in=new FileInputStream(path);
			BitmapFactory.decodeStream(in,null,options);
			in.close();
			int sampleSize= calculateInSampleSize(options,480,640);
		    options=new BitmapFactory.Options();
		    if(sampleSize>1)
			options.inSampleSize = sampleSize; 
		    options.inPreferredConfig= Bitmap.Config.RGB_565; 
		    b=BitmapFactory.decodeFile(path, options);
		    
		    }catch(Exception e){
		    e.printStackTrace();
		    }
		    return b;
		}
	  /**
	   * Writes to a SmartScan folder at the external storage root, not under rootPath, replacing
	   * any file of that name at quality 100. The File is returned even when writing failed.
	   */
	  public File saveJpeg(Bitmap bitmap,String fileName){
	  String root=Environment.getExternalStorageDirectory().toString();
	  File dir = new File(root + "/SmartScan/");
	  dir.mkdirs();
	  File file=new File(dir,fileName);
	  if(file.exists())
	  file.delete();
	  FileOutputStream out;
	  try {
	  out = new FileOutputStream(file); 
	  bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	  out.flush();
	  out.close();
	  } catch (Exception e) {
	  e.printStackTrace();
	  } 
	  return file;
	}
	public void setCurrentBitmap(Bitmap currentBitmap) {
	 instance.currentBitmap =currentBitmap;
	}
	/**
	 * Exchanges two page files in the Thumbnail, Edited and Original folders of the current
	 * document through a temporary name: for Page_1 and Page_2, 2 becomes the temp name, 1 becomes
	 * 2, and the temp name becomes 1. Rename results are not checked. Since the inbox picks its
	 * thumbnail by the numbers in file names, swapping names changes page order.
	 */
	public void swapPageNames(String name1,String name2){
	  Log.e("","Name:name1"+name1);
	  Log.e("","Name:name2"+name2);
	  Log.e("","Name:name3"+rootPath+"/"+currentDocName+"/");
	  File file1= new File(rootPath+"/"+currentDocName+"/Thumbnail/"+name2);
	  file1.renameTo(new File(rootPath+"/"+currentDocName+"/Thumbnail/"+"tempp.png"));
	  
	  File file2= new File(rootPath+"/"+currentDocName+"/Thumbnail/"+name1);
	  file2.renameTo(new File(rootPath+"/"+currentDocName+"/Thumbnail/"+name2));
	  
	  (new File(rootPath+"/"+currentDocName+"/Thumbnail/"+"tempp.png")).renameTo(new File(rootPath+"/"+currentDocName+"/Thumbnail/"+name1));
	  
	  (new File(rootPath+"/"+currentDocName+"/Edited/"+name2)).renameTo(new File(rootPath+"/"+currentDocName+"/Edited/"+"tempp.png"));
	  (new File(rootPath+"/"+currentDocName+"/Edited/"+name1)).renameTo(new File(rootPath+"/"+currentDocName+"/Edited/"+name2));
	  (new File(rootPath+"/"+currentDocName+"/Edited/"+"tempp.png")).renameTo(new File(rootPath+"/"+currentDocName+"/Edited/"+name1));
	  
	  (new File(rootPath+"/"+currentDocName+"/Original/"+name2)).renameTo(new File(rootPath+"/"+currentDocName+"/Original/"+"tempp.png"));
	  (new File(rootPath+"/"+currentDocName+"/Original/"+name1)).renameTo(new File(rootPath+"/"+currentDocName+"/Original/"+name2));
	  (new File(rootPath+"/"+currentDocName+"/Original/"+"tempp.png")).renameTo(new File(rootPath+"/"+currentDocName+"/Original/"+name1));
	  
	}
	public void setEditedBitmap(Bitmap editedBitmap) {
	 instance.editedBitmap = editedBitmap;
	}
	/**
	 * Does nothing without a current bitmap. An Original save sets a new pageId unless reusePageId
	 * is set, so an Edited save made afterwards shares that id and pairs with it.
	 */
	public void savePage(String pageType){
		if(currentBitmap!=null){
			Log.e("","GALLAERY:TYPE IS "+pageType+"pageno"+pageId);
			if(pageType.equals("Original")){
				if(!reusePageId){
				pageId=System.currentTimeMillis();
				}else reusePageId=false;
			}
			String directory=rootPath+"/" +currentDocName+"/"+pageType+"/";
			File dir = new File(directory);
	        dir.mkdirs();
	        String fileName = "Page_"+Long.toString(pageId)+".jpg";
		    File file=new File(dir,fileName);
		    if(file.exists())
		    file.delete();
		    FileOutputStream out;
		    try {
		       out = new FileOutputStream(file); 
		       instance.currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		       out.flush();
		       out.close();
		    } catch (Exception e) {
		       e.printStackTrace();
		    } 
		    // Edited pages also get a thumbnail: the saved file is read back, sampled toward
		    // 270x360 and written under the same name. A 2160x2880 page gives ratios of 8 on both
		    // sides, so the sample size is 8 and the thumbnail is about 270x360.
		    if(pageType.equals("Edited")){
		    try{    
			String thumbPath = rootPath+"/" +currentDocName+"/Thumbnail/";
			File thumbDir = new File(thumbPath);
	        thumbDir.mkdirs();
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        
			FileInputStream in = new FileInputStream(file);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
		    int sampleSize= calculateInSampleSize(options,270,360);
		    options=new BitmapFactory.Options();
		    if(sampleSize>1)
			options.inSampleSize = sampleSize; 
		    options.inPurgeable=true;
		    options.inPreferredConfig= Bitmap.Config.RGB_565; 
		    Bitmap bm=BitmapFactory.decodeFile(file.getPath(), options);
			
		    fileName = "Page_"+Long.toString(pageId)+".jpg";
		    File imgThumb=new File(thumbDir,fileName);
		    if(imgThumb.exists())
			    imgThumb.delete();
			    
			    out = new FileOutputStream(imgThumb);		      
		        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		        out.flush();
		        out.close();
		    }catch(Exception e){
			e.printStackTrace();
		    }
		    }
		}
	}
}
