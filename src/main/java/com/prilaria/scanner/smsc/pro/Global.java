/*
 * Holds app-wide scanner state in one static instance and stores scanned pages as JPEG files under
 * APP_FOLDER/DOC_FOLDER, in Original, Edited and Thumbnail subfolders named Page_<pageno>.jpg.
 * getInstance must run first: it sets the static context that the preference and toast calls use,
 * and it resets APP_FOLDER, which saveToSmartScan later redirects. The current page image is
 * passed in through setBitmap and written by savePageMain or the queued savePage. An Original save
 * assigns a new time-based pageno that a following Edited save and deletePage reuse. Other helpers
 * read and write text files, compute decode sample sizes, swap two pages' files and delete folder
 * trees.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Global {

	/**
	 * Singleton created by getInstance; setBitmap, getBitmap and the save methods reach the bitmap
	 * through it rather than through this.
	 */
	public static Global globalObj = null;
	// main folder for the application
	public static String APP_FOLDER = "DocScanner";
	// sub folder
	String DOC_FOLDER = "NewDoc";
	/**
	 * Current page image shared by the save methods; deletePage sets it to null after removing the
	 * page's files.
	 */
	private Bitmap bitmapimg;
	ArrayList<String> documentsnames = null;
	/**
	 * Milliseconds from System.currentTimeMillis that name the current page's files; 0 until the
	 * first Original save.
	 */
	long pageno = 0;
	/**
	 * When true, the next Original save keeps the existing pageno so its files overwrite the
	 * current page, and the flag is then reset to false.
	 */
	boolean replace = false;
	/**
	 * One worker thread, so queued savePage tasks run one at a time in submission order; being
	 * static, it is shared by all instances.
	 */
	private static final ExecutorService saveQueue = Executors.newSingleThreadExecutor();
	boolean issave = false;
	JSONObject statusJSon = null;
	boolean addpage = false;
	/**
	 * Set on every getInstance call; the preference methods and saveOcrResult read it, so they
	 * depend on getInstance having run.
	 */
	static Context mContext = null;
	int adinccount = 0;

	/**
	 * Decodes the whole file, then scales it to an 88x88 thumbnail whatever its aspect ratio.
	 */
	public Bitmap getResizedBitmap(String path) {
		Bitmap bm = BitmapFactory.decodeFile(path);

		int width = bm.getWidth();
		int height = bm.getHeight();

		// Only the source region shrinks: createBitmap then reads width x 1280 from the top and
		// drops the lower rows. For example, a 1000x2000 image keeps rows 0 to 1279 and scales by
		// 0.088 horizontally and 88/1280 = 0.06875 vertically.
		if (height > 1400) {
			height = 1280;
		}

		float scaleWidth = ((float) 88) / width;
		float scaleHeight = ((float) 88) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);

	}

	/**
	 * Stores isadfree = true in the private Settings preferences; commit writes synchronously
	 * before returning.
	 */
	public void setAdFreeAsTrue() {
		SharedPreferences settings = mContext.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isadfree", true);
		editor.commit();
	}

	public boolean getIsAdFree() {
		SharedPreferences settings = mContext.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		// False until setAdFreeAsTrue has run.
		return settings.getBoolean("isadfree", false);
	}

	/**
	 * Every call overwrites mContext and resets APP_FOLDER to the app's external files path,
	 * undoing a redirect made by saveToSmartScan(Bitmap, String). Only the first call creates the
	 * instance and its empty name list.
	 */
	public static Global getInstance(Context context) {
		mContext = context;
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		APP_FOLDER = extStorageDirectory
				+ "/Android/data/com.prilaria.scanner.smsc.pro/files/";

		File appDirectory=mContext.getDir("DocDirecTpRivete", Context.MODE_PRIVATE);

		appDirectory.mkdirs();
		if (globalObj == null) {
			globalObj = new Global();
			globalObj.documentsnames = new ArrayList<String>();
			return globalObj;
		} else {
			return globalObj;
		}
	}

	public void setBitmap(Bitmap bm) {
		// Writes to the singleton, not to this, so every reference sees the same bitmap.
		globalObj.bitmapimg = bm;
	}

	public Bitmap getBitmap() {
		return globalObj.bitmapimg;
	}

	/**
	 * Saves a temporary file in the normal directory for viewing purpose.
	 * 
	 * @param type
	 *            ==> Sub folder: Thumbnail, Edited or Original
	 * @param b
	 *            ==> Bitmap of the file
	 * @param name
	 *            ==> File name
	 */
	public File saveTempFile(String type, Bitmap b, String name) {
		// Unlike the page saves, this takes the caller's file name as given, so exchangePages can
		// write Page_ names directly.
		File appDirectory = new File(APP_FOLDER + "/" + DOC_FOLDER + "/" + type
				+ "/");
		appDirectory.mkdirs();

		File file = new File(appDirectory, name);
		if (file.exists()) {
			file.delete();
		}
		try {
			OutputStream outStream = new FileOutputStream(file);

			// Saves as a quality-100 JPEG; on failure the exception is only printed and the File
			// is still returned.
			b.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return file;
	}

	/**
	 * Saves the image as a JPEG in the SmartScan folder of external storage
	 * and points APP_FOLDER there.
	 */
	public File saveToSmartScan(Bitmap b, String name) {
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		APP_FOLDER = extStorageDirectory + "/SmartScan/";
		File appDirectory = new File(extStorageDirectory + "/SmartScan/");

		appDirectory.mkdirs();

		File file = new File(appDirectory, name);
		if (file.exists()) {
			file.delete();
		}
		try {
			OutputStream outStream = new FileOutputStream(file);

			b.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			outStream.flush();
			outStream.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return file;
	}

	/**
	 * Removes the current page's Edited, Original and Thumbnail files on a new thread and returns
	 * at once. pageno and APP_FOLDER are read when the thread runs, so changing them right after
	 * the call can change which files are removed.
	 */
	public void deletePage() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				File appDirectory;
				appDirectory = new File(APP_FOLDER + "/" + DOC_FOLDER + "/");

				String pagename = "Edited/" + "Page_" + pageno + ".jpg";
				File file = new File(appDirectory, pagename);
				if (file.exists()) {
					boolean ret = file.delete();
					Log.e("", "DSC:Editedfiledelete" + ret);
				}

				pagename = "Original/" + "Page_" + pageno + ".jpg";
				File file1 = new File(appDirectory, pagename);
				if (file1.exists()) {
					boolean ret = file1.delete();
					Log.e("", "DSC:Originalfiledelete" + ret);
				}

				pagename = "Thumbnail/" + "Page_" + pageno + ".jpg";
				File file2 = new File(appDirectory, pagename);
				if (file2.exists()) {
					boolean ret = file2.delete();
					Log.e("", "DSC:Thumbnailfiledelete" + ret);
				}
				// With the shared bitmap cleared, a later savePageMain or savePage writes nothing
				// until setBitmap is called again.
				setBitmap(null);

			}
		});
		t.start();

	}

	/**
	 * Writes the shared bitmap as Page_<pageno>.jpg in the given subfolder on the calling thread,
	 * and does nothing while the bitmap is null. Call it with Original first: that assigns pageno,
	 * and a following Edited call then saves under the same number and adds a thumbnail.
	 */
	public void savePageMain(String type) {
		if (bitmapimg != null) {
			Log.e("", "GALLAERY:TYPE IS " + type + "pageno" + pageno);
			// Only Original saves pick a number; Edited and any other type reuse whatever pageno
			// holds, which is 0 before the first Original save.
			if (type.equals("Original")) {
				if (replace == false) {
					pageno = System.currentTimeMillis();
				} else {
					replace = false;
				}
			}
			File appDirectory = new File(APP_FOLDER + "/" + DOC_FOLDER + "/"
					+ type + "/");
			appDirectory.mkdirs();

			String pagename = ("Page_" + pageno + ".jpg");

			File file = new File(appDirectory, pagename);
			if (file.exists()) {
				file.delete();
			}
			try {
				OutputStream outStream = new FileOutputStream(file);

				globalObj.bitmapimg.compress(Bitmap.CompressFormat.JPEG, 100,
						outStream);
				outStream.flush();
				outStream.close();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The thumbnail is decoded from the JPEG just written, so it reflects the saved file
			// rather than the in-memory bitmap.
			if (type.equals("Edited")) {

				try {
					File appDirectory1 = new File(APP_FOLDER + "/"
							+ DOC_FOLDER + "/" + "Thumbnail" + "/");
					appDirectory1.mkdirs();

					BitmapFactory.Options o = new BitmapFactory.Options();
					// This first pass reads only the dimensions, so the sample size is chosen
					// without decoding the whole image.
					o.inJustDecodeBounds = true;

					FileInputStream fis = new FileInputStream(file);

					BitmapFactory.decodeStream(fis, null, o);
					fis.close();

					// With a 270x360 target, a 1200x1600 page gets a sample size of 4 and a
					// 300x400 thumbnail.
					int scale = calculateInSampleSize(o, 270, 360);

					BitmapFactory.Options o2 = new BitmapFactory.Options();
					if (scale > 1) {
						o2.inSampleSize = scale;
					}
					o2.inPurgeable = true;
					// RGB_565 uses 2 bytes per pixel instead of 4, halving thumbnail memory; it
					// has no alpha channel, which a JPEG cannot store anyway.
					o2.inPreferredConfig = Bitmap.Config.RGB_565;

					Bitmap b = BitmapFactory.decodeFile(file.getPath(), o2);
					String pagename_tn = ("Page_" + pageno + ".jpg");
					File file_tn = new File(appDirectory1, pagename_tn);
					if (file_tn.exists()) {
						file_tn.delete();
					}
					OutputStream outStream = new FileOutputStream(file_tn);
					b.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
					outStream.flush();
					outStream.close();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	/**
	 * Same steps as savePageMain on one background thread that runs the saves in call order, with
	 * a 90x120 thumbnail target. It returns before any file exists, and pageno changes from that
	 * thread, so an Edited save called after its Original gets the Original's number.
	 */
	public void savePage(String type, String progress) {

		saveQueue.execute(new Runnable() {

			@Override
			public void run() {
				if (progress != null) {

				}
				// The bitmap, replace and pageno are read when the task runs, not when it is
				// queued, so a setBitmap between queuing and running changes what is saved.
				if (bitmapimg != null) {
					Log.e("", "GALLAERY:TYPE IS " + type + "pageno" + pageno);
					if (type.equals("Original")) {
						if (replace == false) {
							pageno = System.currentTimeMillis();
						} else {
							replace = false;
						}
					}
					File appDirectory = new File(APP_FOLDER + "/" + DOC_FOLDER
							+ "/" + type + "/");
					appDirectory.mkdirs();

					String pagename = ("Page_" + pageno + ".jpg");

					File file = new File(appDirectory, pagename);
					if (file.exists()) {
						file.delete();
					}
					try {
						OutputStream outStream = new FileOutputStream(file);

						globalObj.bitmapimg.compress(
								Bitmap.CompressFormat.JPEG, 100, outStream);
						outStream.flush();
						outStream.close();

					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (type.equals("Edited")) {

						try {
							File appDirectory1 = new File(APP_FOLDER + "/"
									+ DOC_FOLDER + "/" + "Thumbnail" + "/");
							appDirectory1.mkdirs();

							BitmapFactory.Options o = new BitmapFactory.Options();
							o.inJustDecodeBounds = true;

							FileInputStream fis = new FileInputStream(file);

							BitmapFactory.decodeStream(fis, null, o);
							fis.close();

							int scale = calculateInSampleSize(o, 90, 120);

							BitmapFactory.Options o2 = new BitmapFactory.Options();
							if (scale > 1) {
								o2.inSampleSize = scale;
							}
							o2.inPurgeable = true;
							o2.inPreferredConfig = Bitmap.Config.RGB_565;

							Bitmap b = BitmapFactory.decodeFile(file.getPath(),
									o2);
							String pagename_tn = ("Page_" + pageno + ".jpg");
							File file_tn = new File(appDirectory1, pagename_tn);
							if (file_tn.exists()) {
								file_tn.delete();
							}
							OutputStream outStream = new FileOutputStream(
									file_tn);
							b.compress(Bitmap.CompressFormat.JPEG, 100,
									outStream);
							outStream.flush();
							outStream.close();

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				if (progress != null) {

				}
			}
		});
	}

	/**
	 * Compares the image's longer side with reqHeight and its shorter side with reqWidth, so
	 * portrait and landscape images get the same factor. The result is 1 when both sides fit, and
	 * it is not rounded to a power of two.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image, longer side taken as height
		final int height;
		final int width;

		if (options.outHeight < options.outWidth) {
			height = options.outWidth;
			width = options.outHeight;
		} else {
			height = options.outHeight;
			width = options.outWidth;
		}
		int inSampleSize = 1;

		// The ratio comparison uses integer division, so near-ties fall to the width ratio. For
		// example, 1200x1600 against 270x360 compares 4 with 4 and takes round(1200/270) =
		// round(4.44) = 4.
		if (height > reqHeight || width > reqWidth) {

			// Use the larger of the two ratios to requested size
			if (height / reqHeight > width / reqWidth) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Deletes depth-first so each directory is empty before its own delete. The result reflects
	 * only the final delete of path, which is false if a child could not be removed or path did
	 * not exist.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}

			}

		}
		return path.delete();
	}

	/**
	 * Writes result as the whole content of filename.txt, under APP_FOLDER/foldername or, when
	 * foldername is blank, under APP_FOLDER. An existing file is truncated, not appended to, and
	 * exceptions are printed and swallowed.
	 */
	public void writeFile(String result, String foldername, String filename) {
		try {
			File textDirectory = null;
			if (!foldername.trim().equals("")) {
				textDirectory = new File(APP_FOLDER + "/" + foldername
						+ "/");
			} else {
				textDirectory = new File(APP_FOLDER + "/");
			}

			textDirectory.mkdirs();
			File myFile = new File(textDirectory, filename + ".txt");

			if (!myFile.exists())
				myFile.createNewFile();

			FileOutputStream fOut = new FileOutputStream(myFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(result);

			myOutWriter.close();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves OCR text in DocumentScan on external storage, outside APP_FOLDER. The timestamp name
	 * has one-second resolution, so two saves within the same second write the same file. The
	 * toast uses the static mContext.
	 */
	public void saveOcrResult(String result) {
		try {
			String extStorageDirectory = Environment
					.getExternalStorageDirectory().toString();
			File textDirectory = null;
			textDirectory = new File(extStorageDirectory
					+ "/DocumentScan/");

			textDirectory.mkdirs();
			SimpleDateFormat dfDate = new SimpleDateFormat("ddMMMyyyyHHmmss");

			File myFile = new File(textDirectory, "OCROUTPUT_"
					+ dfDate.format(new Date()) + ".txt");

			if (!myFile.exists())
				myFile.createNewFile();

			FileOutputStream fOut = new FileOutputStream(myFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(result);

			myOutWriter.close();
			fOut.close();

			Toast.makeText(mContext,
					"Ocr output saved as " + myFile.getAbsolutePath(),
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows writeFile's path rules; a missing file is created empty, so the result is then an
	 * empty string.
	 */
	public String readFile(String foldername, String filename) {
		String aBuffer = "";
		try {
			File textDirectory = null;
			if (!foldername.trim().equals("")) {
				textDirectory = new File(APP_FOLDER + "/" + foldername
						+ "/");
			} else {
				textDirectory = new File(APP_FOLDER + "/");
			}

			textDirectory.mkdirs();

			File myFile = new File(textDirectory, filename + ".txt");

			if (!myFile.exists()) {
				myFile.createNewFile();
			}

			FileInputStream fIn = new FileInputStream(myFile);

			BufferedReader myReader = new BufferedReader(new InputStreamReader(
					fIn));

			String aDataRow = "";

			// Each line is re-terminated with \n, and the final trim strips leading and trailing
			// whitespace, including blank lines at either end.
			while ((aDataRow = myReader.readLine()) != null) {
				aBuffer += aDataRow + "\n";
			}
			myReader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return aBuffer.trim();

	}

	/**
	 * Swaps the contents of two page files in each of the Thumbnail, Edited and Original folders.
	 * For each folder, name2 is decoded into memory first, then name1's file is renamed to name2,
	 * then the decoded image is written as name1, re-encoded as JPEG.
	 */
	public void exchangePages(String name1, String name2) {
		Log.e("", "Name:name1" + name1);
		Log.e("", "Name:name2" + name2);

		Log.e("", "Name:name3" + APP_FOLDER + "/" + DOC_FOLDER + "/");
		Bitmap b = BitmapFactory.decodeFile(APP_FOLDER + "/" + DOC_FOLDER
				+ "/Thumbnail/" + name2);
		new File(APP_FOLDER + "/" + DOC_FOLDER + "/Thumbnail/" + name1)
				.renameTo(new File(APP_FOLDER + "/" + DOC_FOLDER + "/Thumbnail"
						+ "/" + name2));
		saveTempFile("Thumbnail", b, name1);

		b = BitmapFactory.decodeFile(APP_FOLDER + "/" + DOC_FOLDER + "/Edited/"
				+ name2);
		new File(APP_FOLDER + "/" + DOC_FOLDER + "/Edited/" + name1)
				.renameTo(new File(APP_FOLDER + "/" + DOC_FOLDER + "/Edited"
						+ "/" + name2));
		saveTempFile("Edited", b, name1);

		b = BitmapFactory.decodeFile(APP_FOLDER + "/" + DOC_FOLDER
				+ "/Original/" + name2);
		new File(APP_FOLDER + "/" + DOC_FOLDER + "/Original/" + name1)
				.renameTo(new File(APP_FOLDER + "/" + DOC_FOLDER + "/Original"
						+ "/" + name2));

		saveTempFile("Original", b, name1);

	}

}
