/*
 * Lets the user pick an enhancement for the page bitmap held by DocumentStore, preview it, and on
 * DONE write the result back and save the page. Each effect starts again from the store's current
 * bitmap, so effects replace one another rather than stacking. The chosen result lives in
 * currentBitmap, which the image view shows and DONE commits. None, SmartColor and GrayScale run
 * once in EffectTask, while Black&White shows a slider whose moves previewAtProgress debounces
 * into a grayscale plus Bradley local threshold pass. Back and home end with result code 9, and a
 * finished save ends with RESULT_OK.
 */
package com.prilaria.scanner.smsc.pro;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import Catalano.Imaging.FastBitmap;
import Catalano.Imaging.Concurrent.Filters.BradleyLocalThreshold;
import Catalano.Imaging.Concurrent.Filters.Grayscale;

import it.sephiroth.android.library.bottomnavigation.BottomNavigation;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class EffectOnImageN extends BaseActivity {
    ZoomableImageView imageView = null;
    LinearLayout effectsDialog = null;
    TextView effectText = null;
    /**
     * The bitmap the user sees and will commit on DONE; it starts as the store's current bitmap in
     * onCreate and is replaced by EffectTask and by the threshold preview.
     */
    Bitmap currentBitmap = null;
    SeekBar seekBar = null;
    SeekBar.OnSeekBarChangeListener seekBarListener = null;
    /**
     * Returned on back and home, so the caller can tell a cancel from the RESULT_OK sent after a
     * save.
     */
    final int cancelResultCode = 9;
    BottomNavigation bottomNavigation = null;

    /**
     * Rounds d to n decimal places by scaling by 10^n, rounding to the nearest long and dividing
     * back; for example roundTo(0.0900001, 2) gives 9 / 100 = 0.09. Negative n throws.
     */
    public double roundTo(double d, int n) {
        if (n < 0) {
            throw new IllegalArgumentException();
        }
        long factor = (long) Math.pow(10, n);
        d = d * factor;
        long tmp = Math.round(d);
        return (double) tmp / factor;
    }

    /**
     * Pushes each RGB channel away from mid-gray by the factor ((100 + contrast) / 100)^2, clamps
     * it to 0..255 and keeps alpha. With contrast 50 the factor is 2.25, so red 200 maps to about
     * 290 and clamps to 255, and red 100 maps to about 65.6, which becomes 65. The result is a new
     * bitmap of the same size and config.
     */
    public Bitmap applyContrast(Bitmap src, float contrast) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap bmOut = Bitmap.createBitmap(width, height, src.getConfig());


        float value = (100.0f + contrast) / 100.0f;
        value *= value;
        try {
            // Reads every pixel into one array in row order, using the width as the stride, so the
            // loop can work on packed ARGB ints.
            int[] px = new int[width * height];
            int A, R, G, B;
            float f = 0;
            src.getPixels(px, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
            for (int i = px.length - 1; i >= 0; i--) {
                // The signed shift sign-extends alpha, but repacking it with a left shift of 24
                // drops the extra bits, so the original alpha is kept.
                A = px[i] >> 24;
                R = (px[i] >> 16) & 0xFF;
                G = (px[i] >> 8) & 0xFF;
                B = px[i] & 0xFF;

                f = (((R / 255.0f) - 0.5f) * value + 0.5f) * 255.0f;
                // The cast truncates toward zero before the clamp, so 65.6 becomes 65 and a
                // negative value becomes 0.
                int fi = (int) f;
                if (fi > 255) fi = 255;
                if (fi < 0) fi = 0;
                R = fi;

                f = (((G / 255.0f) - 0.5f) * value + 0.5f) * 255.0f;
                fi = (int) f;
                if (fi > 255) fi = 255;
                if (fi < 0) fi = 0;
                G = fi;

                f = (((B / 255.0f) - 0.5f) * value + 0.5f) * 255.0f;
                fi = (int) f;
                if (fi > 255) fi = 255;
                if (fi < 0) fi = 0;
                B = fi;

                A = (A << 24) | (R << 16) | (G << 8) | B;
                px[i] = A;
            }


            // If reading or writing the pixels throws, the exception is swallowed and the
            // still-blank bitmap from createBitmap is returned.
            bmOut.setPixels(px, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        } catch (Exception e) {

        }
        return bmOut;

    }

    /**
     * Debounces slider moves: the filter runs 400 ms later and only if the slider is still at progress,
     * so one drag produces one render. Call this on a thread with a Looper, since the Handler
     * binds to it.
     */
    public void previewAtProgress(final int progress) {
        // The Handler posts to the calling thread's Looper, so the check and the task start below
        // run on that thread.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Only filter when the seek bar has stayed put during the delay.
                if (progress == seekBar.getProgress()) {
                    // Runs grayscale and then Bradley local thresholding in the background on the
                    // bitmap read from the store, not on currentBitmap, so each preview starts
                    // from the same source.
                    AsyncTask<Void, Void, Bitmap> a = new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Bitmap thresholded = null;
                            try {
                                Context ctx = getApplicationContext();
                                Bitmap source = DocumentStore.getInstance(ctx).getCurrentBitmap();
                                FastBitmap fastBitmap = new FastBitmap(source);
                                Grayscale grayscale = new Grayscale();
                                grayscale.applyInPlace(fastBitmap);
                                BradleyLocalThreshold bradley = new BradleyLocalThreshold();
                                // The limit is read from the slider again rather than taken from
                                // progress; the check above makes the two equal here. Progress
                                // 0..36 maps to a limit of 0.00..0.36, and the default of 9 gives
                                // 0.09. roundTo trims the float error from the multiplication.
                                float value = 0.01f * seekBar.getProgress();
                                Log.e("", "on drag setv before" + value);
                                value = (float) roundTo(value, 2);
                                Log.e("", "on drag setv after" + value);
                                bradley.setPixelBrightnessDifferenceLimit(value);
                                bradley.applyInPlace(fastBitmap);
                                thresholded = fastBitmap.toBitmap();
                            } catch (Exception e) {
                                Log.e("", "catelona exception");
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                // An out-of-memory error is handled like any other failure: null
                                // is returned and the preview is dropped.
                                System.gc();
                                Log.e("", "catelona exceptionOOM");
                                e.printStackTrace();
                            }
                            return thresholded;
                        }

                        @Override
                        protected void onPostExecute(Bitmap thresholded) {
                            effectsDialog.setVisibility(View.GONE);
                            // A failed run leaves currentBitmap and the shown image unchanged, but
                            // the wait overlay is still hidden.
                            if (thresholded != null) {
                                currentBitmap = thresholded;
                                imageView.setImageBitmap(thresholded);
                            }
                            super.onPostExecute(thresholded);
                        }

                        @Override
                        protected void onPreExecute() {
                            effectsDialog.setVisibility(View.VISIBLE);
                            effectText.setText("Please wait..");
                            super.onPreExecute();
                        }
                    };
                    a.execute();


                }


            }
        }, 400);
    }

    /**
     * Schedules a debounced preview for the slider's present position.
     */
    public void refreshPreview() {

        previewAtProgress(seekBar.getProgress());
    }


    @Override
    public void onBackPressed() {

        // Leaves without writing to DocumentStore, so the page keeps the bitmap it had before this
        // screen.
        setResult(cancelResultCode);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effects);
        bottomNavigation = (BottomNavigation) findViewById(R.id.BottomNavigation);
        bottomNavigation.setOnMenuItemClickListener(new BottomNavigation.OnMenuItemSelectionListener() {
            @Override
            public void onMenuItemReselect(int itemId, int position, boolean fromUser) {

            }

            @Override
            public void onMenuItemSelect(int itemId, int position, boolean fromUser) {
                // Each pick hides the slider first. Only Black&White shows it again and renders at
                // once from its current position.
                seekBar.setVisibility(View.GONE);
                if (itemId == R.id.none) {
                    new EffectTask().execute("None");
                } else if (itemId == R.id.smart) {
                    new EffectTask().execute("SmartColor");
                } else if (itemId == R.id.gray) {
                    new EffectTask().execute("GrayScale");
                } else if (itemId == R.id.bw) {
                    seekBar.setVisibility(View.VISIBLE);
                    refreshPreview();

                }
            }
        });

        // Tablets are locked to landscape and phones to portrait, according to the isTablet
        // boolean resource.
        boolean istab = getResources().getBoolean(R.bool.isTablet);
        if (istab) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setTitle("Enhance");
        seekBar = (SeekBar) findViewById(R.id.seek);
        // The slider runs from 0 to 36 with 9 as the default. Because the progress is set before
        // the listener is attached, no preview runs at startup.
        seekBar.setMax(36);
        seekBar.setProgress(9);
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Fires for user and programmatic changes alike; previewAtProgress drops every
                // position except the last one held for the delay.
                refreshPreview();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        imageView = (ZoomableImageView) findViewById(R.id.actualimage);
        // Reads the static instance directly, so DocumentStore has to be set up before this screen
        // opens.
        currentBitmap = DocumentStore.instance.getCurrentBitmap();
        imageView.setImageBitmap(currentBitmap);
        effectsDialog = (LinearLayout) findViewById(R.id.effectsdialog);
        effectText = (TextView) findViewById(R.id.effecttext);
        effectsDialog.setVisibility(View.GONE);
        // Shared click handler for the text buttons. It resets every button to the unselected
        // colors, highlights the clicked one, then runs the effect named by its trimmed label,
        // ignoring case.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout cropLayout = (LinearLayout) findViewById(R.id.crop_apply);
                // Assumes crop_apply holds only LinearLayouts whose children are all TextViews;
                // any other view makes these casts throw.
                for (int i = 0; i < cropLayout.getChildCount(); i++) {
                    LinearLayout childLayout = (LinearLayout) cropLayout.getChildAt(i);
                    for (int x = 0; x < childLayout.getChildCount(); x++) {
                        TextView t = (TextView) childLayout.getChildAt(x);
                        t.setBackgroundColor(getResources().getColor(R.color.niw_gray));
                        t.setTextColor(getResources().getColor(R.color.blue));
                    }
                }
                String effectName = ((TextView) (view)).getText().toString().trim();
                view.setBackgroundColor(getResources().getColor(R.color.blue));
                ((TextView) (view)).setTextColor(getResources().getColor(R.color.white));
                seekBar.setVisibility(View.INVISIBLE);
                if (effectName.equalsIgnoreCase("None")) {
                    new EffectTask().execute("None");
                } else if (effectName.equalsIgnoreCase("SmartColor")) {
                    new EffectTask().execute("SmartColor");
                } else if (effectName.equalsIgnoreCase("GrayScale")) {
                    new EffectTask().execute("GrayScale");
                } else if (effectName.equalsIgnoreCase("Black&White")) {
                    seekBar.setVisibility(View.VISIBLE);
                    refreshPreview();
                }


            }
        };
        LinearLayout cropLayout = (LinearLayout) findViewById(R.id.crop_apply);
        // The button strip is hidden, so effects are picked through the bottom navigation, but the
        // buttons are still wired and start with None highlighted.
        cropLayout.setVisibility(View.GONE);
        for (int i = 0; i < cropLayout.getChildCount(); i++) {
            LinearLayout childLayout = (LinearLayout) cropLayout.getChildAt(i);
            for (int x = 0; x < childLayout.getChildCount(); x++) {
                TextView t = (TextView) childLayout.getChildAt(x);
                t.setOnClickListener(l);
                String nametext = t.getText().toString().trim();
                if (nametext.equalsIgnoreCase("None")) {
                    t.setBackgroundColor(getResources().getColor(R.color.blue));
                    t.setTextColor(getResources().getColor(R.color.white));
                } else {
                    t.setBackgroundColor(getResources().getColor(R.color.niw_gray));
                    t.setTextColor(getResources().getColor(R.color.blue));
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // DONE is matched by its title in onOptionsItemSelected, so the two strings must stay
        // equal.
        MenuItem item = menu.add("DONE");
        item.setIcon(R.drawable.action_done);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(cancelResultCode);
            finish();
        }else if (item.getTitle().toString().equals("DONE")) {

            // Puts currentBitmap into the store before the save, so the saved page carries the
            // chosen effect; the activity finishes when SaveTask completes.
            DocumentStore.instance.setCurrentBitmap(currentBitmap);
            new SaveTask().execute();


        }


        return true;

    }

    /**
     * Applies one named effect in the background and stores the result in currentBitmap. An
     * unknown name leaves currentBitmap as it was, and the bitmap is only shown again.
     */
    public class EffectTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            DocumentStore store = DocumentStore.getInstance(getApplicationContext());
            Bitmap currBitmap = store.getCurrentBitmap();
            if (params[0].equalsIgnoreCase("None")) {
                // None restores the store's own bitmap, discarding any earlier effect.
                currentBitmap = currBitmap;
            } else if (params[0].equalsIgnoreCase("SmartColor")) {
                float contr = 50;
                currentBitmap = applyContrast(currBitmap, contr);
            } else if (params[0].equalsIgnoreCase("GrayScale")) {
                Mat src = new Mat();
                org.opencv.android.Utils.bitmapToMat(currBitmap, src);
                // Converts the bitmap's mat to a single gray channel in place, then copies it into
                // a new ARGB_8888 bitmap of the same width and height.
                Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);
                currentBitmap = Bitmap.createBitmap((int)src.size().width, (int)src.size().height, Bitmap.Config.ARGB_8888);
                org.opencv.android.Utils.matToBitmap(src, currentBitmap);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            effectsDialog.setVisibility(View.GONE);
            imageView.setImageBitmap(currentBitmap);
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {

            effectsDialog.setVisibility(View.VISIBLE);
            effectText.setText("Please wait..");
            super.onPreExecute();
        }


    }

    public class SaveTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DocumentStore store = DocumentStore.instance;
            // Saves the page under the label Edited. Afterwards onPostExecute sets RESULT_OK and
            // closes the screen.
            store.savePage("Edited");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            effectsDialog.setVisibility(View.GONE);
            imageView.setImageBitmap(currentBitmap);
            setResult(RESULT_OK);
            finish();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            effectsDialog.setVisibility(View.VISIBLE);
            effectText.setText("Please wait..");
            super.onPreExecute();
        }
    }
}
