/*
 * Runs OCR on a cropped image and shows the text for editing, copying or sharing. onCreate sends
 * the incoming image path to CropImageSimple. When the crop returns OK, onActivityResult decodes
 * the cropped file and runOcr recognizes its text in the background; any other result closes the
 * screen. runOcr orders the blocks from top to bottom by repeatedly taking the top one through
 * pickTopBlock and removing it by selectedKey, then joins them into recognizedText, which the copy
 * and share actions read.
 */
package com.prilaria.scanner.smsc.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialCommunityIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;

import java.util.ArrayList;

public class ExtractResult extends BaseActivity {

    Bitmap sourceBitmap = null;
    /**
     * Key of the block last returned by pickTopBlock. runOcr reads it right after each pick to
     * remove that block, so the two calls must stay paired.
     */
    int selectedKey = -1;
    EditText resultText = null;
    /**
     * Empty until OCR finishes, so copy or share before then passes an empty string.
     */
    String recognizedText = "";
    /**
     * Request code for the crop screen, checked in onActivityResult.
     */
    final int cropRequestCode = 4;

    // Returns the block closest to the top and remembers its key in selectedKey.
    private com.google.android.gms.vision.text.TextBlock pickTopBlock(SparseArray<com.google.android.gms.vision.text.TextBlock> blocks) {
        // blocks must not be empty. Only a strictly smaller top replaces the pick, so on equal
        // tops the block earlier in key order wins. selectedKey holds the key, not the position,
        // because remove needs the key.
        com.google.android.gms.vision.text.TextBlock item = blocks.get(blocks.keyAt(0));
        int minY = (blocks.get(blocks.keyAt(0))).getBoundingBox().top;
        int minX = (blocks.get(blocks.keyAt(0))).getBoundingBox().left;
        selectedKey = blocks.keyAt(0);
        for (int i = 1; i < blocks.size(); i++) {
            Rect rect = blocks.get(blocks.keyAt(i)).getBoundingBox();
            if (rect.top < minY) {
                item = blocks.get(blocks.keyAt(i));
                selectedKey = blocks.keyAt(i);
                minY = rect.top;
                minX = rect.left;
            }
        }
        return item;
    }

    /**
     * Puts s on the system clipboard and shows a toast. Below Honeycomb it uses the older text
     * ClipboardManager; otherwise it sets a plain-text ClipData. Returns true on success, or false
     * with no toast if anything throws.
     */
    public boolean copyToClipboard(String s) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(s);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("hh", s);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), "copied recognized text in clipboard", Toast.LENGTH_LONG).show();
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    public void runOcr() {

        AsyncTask<Void, Void, Void> a = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog = null;

            @Override
            protected Void doInBackground(Void... params) {
                Context context = ExtractResult.this;
                com.google.android.gms.vision.text.TextRecognizer textRecognizer = new com.google.android.gms.vision.text.TextRecognizer.Builder(context).build();
                com.google.android.gms.vision.Frame frame = new com.google.android.gms.vision.Frame.Builder().setBitmap(sourceBitmap).build();
                SparseArray<com.google.android.gms.vision.text.TextBlock> textBlocks = textRecognizer.detect(frame);
                ArrayList<com.google.android.gms.vision.text.TextBlock> sorted_blocks = new ArrayList();
                // Order the blocks from top to bottom.
                while (textBlocks.size() > 0) {
                    // Each pass scans every remaining block, so ordering n blocks takes about n²/2
                    // comparisons. For example, blocks with tops 50, 10 and 30 come out in the
                    // order 10, 30, 50.
                    sorted_blocks.add(pickTopBlock(textBlocks));
                    textBlocks.remove(selectedKey);
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < sorted_blocks.size(); i++) {
                    com.google.android.gms.vision.text.TextBlock block = sorted_blocks.get(i);
                    // A newline follows each block's text, so the result ends with one, and an
                    // image with no text gives an empty string.
                    sb.append(block.getValue());
                    sb.append("\n");
                }
                // Frees the recognizer once detection is done; each run builds its own.
                textRecognizer.release();
                recognizedText = sb.toString();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Closes the non-cancelable dialog opened in onPreExecute before the text is
                // shown.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Edits in this field do not flow back into recognizedText, so copy and share send
                // the text as recognized.
                resultText.setText(recognizedText);
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(ExtractResult.this);
                progressDialog.setMessage("please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onPreExecute();
            }
        };
        a.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == cropRequestCode) {
            if (resultCode == RESULT_OK) {
                Bundle extra = data.getExtras();
                if (extra != null) {
                    // The crop screen returns the cropped file's path under temppath, and the
                    // decoded bitmap replaces the one loaded in onCreate.
                    String path = extra.getString("temppath");
                    sourceBitmap = BitmapFactory.decodeFile(path);
                    runOcr();
                }
            } else {
                // A cancelled or failed crop closes this screen, since there is nothing to
                // recognize.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_result);
        setTitle("Extracted Text");
        resultText = (EditText) findViewById(R.id.extracted_texts);
        Bundle extra = getIntent().getExtras();
        // Without extras no image is loaded, no crop starts and no OCR runs.
        if (extra != null) {
            String key = "image-path";
            String path = extra.getString(key);
            // Decoded from the uncropped path, and replaced once the crop returns.
            sourceBitmap = BitmapFactory.decodeFile(path);
            Intent nextintent = new Intent(this, CropImageSimple.class);
            nextintent.putExtra("image-path", path);
            startActivityForResult(nextintent, cropRequestCode);


        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The three items are told apart by title in onOptionsItemSelected, so those strings must
        // match.
        MenuItem item1 = menu.add("copy");
        item1.setIcon(new IconDrawable(this, MaterialCommunityIcons.mdi_content_copy)
                .colorRes(R.color.white)
                .sizeDp(20));
        item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem item2 = menu.add("share");
        item2.setIcon(new IconDrawable(this, MaterialIcons.md_share)
                .colorRes(R.color.white)
                .actionBarSize());
        item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem item3 = menu.add("image");
        item3.setIcon(new IconDrawable(this, MaterialIcons.md_image)
                .colorRes(R.color.white)
                .actionBarSize());
        item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals("copy")) {
            copyToClipboard(recognizedText);
        } else if (item.getTitle().equals("share")) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Smart Scan");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, recognizedText);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        } else if (item.getTitle().equals("image")) {
            // Opens the image preview flagged as coming from OCR, and this activity stays open
            // behind it.
            Intent intent = new Intent(ExtractResult.this, ImagePreview.class);
            intent.putExtra("isfromocr", true);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
