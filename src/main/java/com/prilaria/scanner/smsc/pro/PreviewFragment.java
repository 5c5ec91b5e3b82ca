/*
 * Manages one scanned document kept as a folder under DocumentStore.rootPath, with Thumbnail,
 * Edited and Original subfolders holding page files named like Page_<number>.jpg. The fragment
 * reads the Thumbnail and Edited folders into PageFile lists sorted by that number. It shows them
 * as a draggable page list, a swipeable pager or one HTML web view. The menu switches between
 * document actions and page actions depending on whether the page details layout is visible. Page
 * actions copy the selected page's id and bitmap into the shared DocumentStore singleton before
 * starting an editing activity, and onActivityResult reloads the lists when it returns; ShareTask
 * renders the edited pages into one PDF off the UI thread and then shares, opens, saves or emails
 * it.
 */
package com.prilaria.scanner.smsc.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.google.android.gms.vision.text.TextRecognizer;
import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialCommunityIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.mobeta.android.dslv.DragSortListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Preview Fragment
 * <p>
 * Shows the pages of a document as a reorderable list, a pager and a web view,
 * with document and page actions.
 */
public class PreviewFragment extends Fragment {

    /**
     * Static, so it holds the callback of whichever fragment ran onCreateView last. Its
     * onMenuAction hides the support action bar when it is showing and shows it when hidden;
     * onResume shows it again if it was left hidden.
     */
    public static ToolbarCallback toolbarCallback = null;
    ViewGroup rootView = null;
    Context context = null;

    /**
     * Pages of the Thumbnail folder, sorted by the number in their names. Page list rows, the
     * pager count and every page action index into this list by position, so it must be reloaded
     * after any change on disk.
     */
    ArrayList<PageFile> thumbnailFiles = null;
    /**
     * Pages of the Edited folder in the same order. Pager images, 'n/total' titles and the PDF
     * come from here, so a position names the same page in both lists only while both folders hold
     * the same page numbers.
     */
    ArrayList<PageFile> editedFiles = null;

    DragSortListView pageList = null;

    PageListAdapter pageListAdapter = null;
    PreviewPagerAdapter pagerAdapter = null;
    MyWebView webView = null;

    /**
     * Position of the selected page, set by a list click or a pager swipe and -1 until then. Page
     * actions and DeletePage read thumbnailFiles at this index without a range check.
     */
    int currentIndex = -1;

    /**
     * Its visibility acts as the mode switch. INVISIBLE is the document view: fab shown, document
     * menu, document name as title. VISIBLE means one page is open: page menu and an 'n/total'
     * title. Home and back both go from VISIBLE back to INVISIBLE.
     */
    View detailsLayout = null;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the gallery
     * picker uses 2000, written inline. resultSkip is a result code compared against what the
     * started activities return.
     */
    final int cameraRequest = 1;
    final int cropRequest = 3;
    final int rotateRequest = 4;
    final int effectRequest = 5;
    final int editRequest = 6;
    final int resultSkip = 9;
    ViewPager pager = null;

    final int resultCanceled = Activity.RESULT_CANCELED;
    final int resultOk = 1;

    /**
     * 0 shows the draggable page list and offers the 'viewmode' item; 1 shows all pages in the web
     * view and offers 'editmode'. onOptionsItemSelected changes it right after switching the view.
     */
    int viewMode = 0;

    /**
     * Scales so the shorter side becomes 1920 pixels while the longer side keeps the aspect ratio,
     * enlarging small images as well as shrinking large ones. A 3000x4000 portrait gives width
     * 1920 and height 1920 / 3000 * 4000 = 2560; a 4000x3000 landscape gives 2560x1920. A square
     * image takes the else branch and becomes 1920x1920. The double division keeps the fraction
     * until the int cast truncates.
     */
    private Bitmap scaleShortSide(Bitmap bitmap) {

        if (bitmap.getWidth() < bitmap.getHeight()) {

            bitmap = Bitmap.createScaledBitmap(bitmap, 1920, (int) ((double) (1920) / bitmap.getWidth() * bitmap.getHeight()), true);
        } else {

            bitmap = Bitmap.createScaledBitmap(bitmap, (int) ((double) (1920) / bitmap.getHeight() * bitmap.getWidth()), 1920, true);
        }
        return bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // context is taken from the inflated view and is used later by the adapters, dialogs,
        // toasts and DocumentStore.getInstance calls.
        rootView = (ViewGroup) inflater.inflate(R.layout.preview, null);
        context = rootView.getContext();
        initViews();

        toolbarCallback = new ToolbarCallback() {
            @Override
            public void onMenuAction() {

                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

                if (actionBar.isShowing()) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        };
        return rootView;
    }

    /**
     * Besides the crop-rotate-effect chain, an EffectOnImage result reloads the lists, and so does
     * a camera or editRequest result; only a camera result also scrolls to the last page. Request
     * code 2000 imports gallery images. super.onActivityResult is called at the end for every
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("", "on activity result of fragment preview called");
        if (requestCode == cropRequest) {
            if (resultCode == resultSkip) {
                return;
            }
            if (resultCode == resultCanceled) {
                return;
            }
            // Each request code names the activity started with it. PerspectiveCrop's
            // result arrives as cropRequest, which starts Rotate. Rotate's result arrives as
            // rotateRequest, which starts EffectOnImage.
            Intent intent = new Intent(context, Rotate.class);
            startActivityForResult(intent, rotateRequest);
        } else if (requestCode == rotateRequest) {
            if (resultCode != resultSkip && resultCode != resultCanceled) {
                Intent intent = new Intent(context, EffectOnImage.class);
                startActivityForResult(intent, effectRequest);
            } else {
                //Edit is skipped or canceled, crop the original image of the page again
                String fName = thumbnailFiles.get(currentIndex).file.getName();
                int startIndex = fName.lastIndexOf('.');
                int splitIndex = fName.lastIndexOf('_');
                String fNumber = fName.substring(splitIndex + 1, startIndex);
                DocumentStore.instance.pageId = Long.parseLong(fNumber);
                DocumentStore.instance.reusePageId = true;
                // The path differs from the thumbnail's only in the folder name, so the crop
                // restarts from the unedited Original image of the same page.
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFiles.get(currentIndex).file.getAbsolutePath().replace("Thumbnail", "Original"));

                DocumentStore documentStore = DocumentStore.getInstance(context);
                documentStore.setCurrentBitmap(bitmap);
                Intent intent = new Intent(context, PerspectiveCrop.class);
                startActivityForResult(intent, cropRequest);
            }
        } else if (requestCode == effectRequest) {
            loadEditedPages();
        } else if (requestCode == cameraRequest || requestCode == effectRequest || requestCode == editRequest) {
            loadEditedPages();
            if (requestCode == cameraRequest) {
                scrollToLastPage();
            }
        }

        // Runs only for the gallery picker started by 'Import from Gallery', and only when it
        // returned RESULT_OK with data. On the background thread each picked path is decoded,
        // scaled by scaleShortSide and saved twice through the DocumentStore singleton, as
        // Original and as Edited, one image at a time. onPostExecute reloads the lists once all
        // images are saved.
        if (requestCode == 2000) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                new AsyncTask<Void, Void, Void>() {
                    ProgressDialog progressDialog = null;
                    // Written on the background thread before publishProgress and read in
                    // onProgressUpdate. With 5 images the message goes from (1/5) to (5/5); each
                    // count names the image about to be saved.
                    int processedCount = 0;

                    @Override
                    protected void onPreExecute() {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setTitle("Saving");
                        progressDialog.setMessage("Please Wait....");
                        progressDialog.setCanceledOnTouchOutside(false);
                        // Neither a touch outside nor back closes it, so the dialog stays until
                        // onPostExecute dismisses it.
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        for (int i = 0; i < images.size(); i++) {
                            processedCount = i + 1;
                            publishProgress();
                            Bitmap bitmap = BitmapFactory.decodeFile(images.get(i).path);
                            bitmap = scaleShortSide(bitmap);
                            DocumentStore.getInstance(getActivity()).setCurrentBitmap(bitmap);
                            DocumentStore.instance.savePage("Original");
                            DocumentStore.instance.savePage("Edited");
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        loadEditedPages();
                        // Any exception from dismiss is only printed, so super.onPostExecute still
                        // runs.
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        super.onPostExecute(aVoid);
                    }

                    @Override
                    protected void onProgressUpdate(Void... values) {
                        progressDialog.setMessage("Please Wait....(" + processedCount + "/" + images.size() + ")");
                        super.onProgressUpdate(values);
                    }
                }.execute();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Items are matched by title in onOptionsItemSelected, so the strings added here are the keys
     * used there. With detailsLayout INVISIBLE the document menu is built: Rename, a view/edit
     * toggle chosen by viewMode, a share submenu and a 'more' submenu. Otherwise the page menu is
     * built: ReEdit, OCR when available, and a page submenu. Each invalidateOptionsMenu call after
     * a mode change rebuilds it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (detailsLayout.getVisibility() == View.INVISIBLE) {
            menu.add("Rename")
                    .setIcon(new IconDrawable(context, MaterialIcons.md_text_format)
                            .colorRes(R.color.white)
                            .sizeDp(28)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (viewMode == 0) {
                menu.add("viewmode").setIcon(new IconDrawable(context, MaterialCommunityIcons.mdi_file_document_box)
                        .colorRes(com.prilaria.scanner.smsc.pro.R.color.white)
                        .actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menu.add("editmode").setIcon(new IconDrawable(context, MaterialIcons.md_edit)
                        .colorRes(R.color.white)
                        .actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            SubMenu shareMenu = menu.addSubMenu("shareoptions");
            shareMenu.add("Share PDF");
            shareMenu.add("Open PDF");
            shareMenu.add("Save as PDF");
            shareMenu.add("Email to Myself");
            MenuItem shareMenuItem = shareMenu.getItem();
            shareMenuItem.setIcon(new IconDrawable(context, MaterialIcons.md_share)
                    .colorRes(com.prilaria.scanner.smsc.pro.R.color.white)
                    .actionBarSize());
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            SubMenu moreMenu = menu.addSubMenu("more");
            moreMenu.add("Delete");
            moreMenu.add("Import from Gallery");
            MenuItem moreMenuItem = moreMenu.getItem();
            moreMenuItem.setIcon(new IconDrawable(context, MaterialIcons.md_more_vert)
                    .colorRes(com.prilaria.scanner.smsc.pro.R.color.white)
                    .actionBarSize());
            moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add("ReEdit").setIcon(new IconDrawable(context, MaterialIcons.md_edit).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // A recognizer is built only to ask isOperational and is released at once. OCR is
            // offered only when the Mobile Vision text detector can run on this device, which is
            // false while its native libraries are unavailable.
            TextRecognizer.Builder detector = new TextRecognizer.Builder(context);
            TextRecognizer recognizer = detector.build();
            if (recognizer.isOperational()) {
                menu.add("OCR").setIcon(R.drawable.ic_action_ocr_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            recognizer.release();

            SubMenu moreMenu = menu.addSubMenu("more");
            moreMenu.add("SharePage");
            moreMenu.add("Replace");
            moreMenu.add("Revert");
            moreMenu.add("Add Caption");
            moreMenu.add("DeletePage");
            MenuItem moreMenuItem = moreMenu.getItem();
            moreMenuItem.setIcon(new IconDrawable(context, MaterialIcons.md_more_vert)
                    .colorRes(com.prilaria.scanner.smsc.pro.R.color.white)
                    .actionBarSize());
            moreMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Home closes an open page, or in the document view acts as back. Every other item is
     * dispatched by comparing its title with the strings used in onCreateOptionsMenu through a
     * series of independent if checks, and super is called afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            if (detailsLayout.getVisibility() == View.VISIBLE) {
                detailsLayout.setVisibility(View.INVISIBLE);
                rootView.findViewById(com.prilaria.scanner.smsc.pro.R.id.fabBtn).setVisibility(View.VISIBLE);
                getActivity().invalidateOptionsMenu();
                updateActionBar();
                return true;
            } else {
                getActivity().onBackPressed();
                return true;
            }
        } else {

            String title = item.getTitle().toString();

            if (title.equals("SharePage")) {
            } else {
                if (title.equals("shareoptions")) {
                }
            }

            if (title.equals("more")) {
            }
            // Renaming moves the whole document folder under rootPath, so Thumbnail, Edited and
            // Original follow it, and the lists are then reloaded from the new path with the new
            // name as title.
            if (title.equals("Rename")) {
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                input.setGravity(Gravity.TOP);
                input.setLines(1);
                LinearLayout layout = new LinearLayout(context);
                layout.addView(input);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                int margin = 20;
                params.setMargins(margin, 0, margin, 0);
                input.setLayoutParams(params);

                new AlertDialog.Builder(context)
                        .setTitle("Rename")
                        .setView(layout)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String newName = input.getText().toString().trim();
                                // A name that is empty after trimming is refused. currentDocName
                                // is switched only when renameTo succeeded; a failure, e.g. onto
                                // another document's name, keeps the old name.
                                if (!newName.equals("")) {
                                    DocumentStore documentStore = DocumentStore.instance;
                                    File oldFile = new File(DocumentStore.rootPath + "/" + documentStore.currentDocName + "/");
                                    File newFile = new File(DocumentStore.rootPath + "/" + newName + "/");
                                    boolean renamed = oldFile.renameTo(newFile);
                                    Log.e("", "rename" + renamed);
                                    if (!renamed) return;
                                    DocumentStore.instance.currentDocName = newName;
                                    loadEditedPages();
                                    pageListAdapter.notifyDataSetChanged();
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(newName);

                                } else {
                                    Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        }).show();
            }
            // The picker's selection comes back under request code 2000 as Image objects in the
            // 'images' extra, and onActivityResult imports it; up to 1000 images can be picked.
            if (title.equals("Import from Gallery")) {
                Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
                //set limit on number of images that can be selected
                intent.putExtra("limit", 1000);
                startActivityForResult(intent, 2000);
            }

            // The view is switched before viewMode changes, and the menu is invalidated so the
            // rebuilt menu offers the opposite toggle.
            if (title.equals("viewmode")) {
                showWebViewPages();
                viewMode = 1;
                getActivity().invalidateOptionsMenu();
            } else if (title.equals("editmode")) {
                setupPageList();
                viewMode = 0;
                getActivity().invalidateOptionsMenu();
            }

            // All four share titles run the same ShareTask. It builds the PDF afresh and then
            // branches on the title in onPdfReady.
            if (title.equals("Open PDF") || title.equals("Share PDF") || title.equals("Save as PDF") || title.equals("Email to Myself")) {
                new ShareTask(title).execute();
            }

            // Yes removes the document's whole folder under rootPath and pops this fragment off
            // the back stack; No leaves everything as it is.
            if (title.equals("Delete")) {

                new AlertDialog.Builder(context)
                        .setMessage("Are you sure, want to delete this document?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                File file = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                                deleteRecursive(file);
                                getFragmentManager().popBackStack();
                            }
                        })
                        .create()
                        .show();
            }

            // Loads the page's Edited image, not its Original, into the store, so EffectOnImage
            // works on top of the current edit. Its result arrives as effectRequest and reloads
            // the lists.
            if (item.getTitle().toString().equals("ReEdit")) {
                String fName = thumbnailFiles.get(currentIndex).file.getName();
                int startIndex = fName.lastIndexOf('.');
                int splitIndex = fName.lastIndexOf('_');
                String fNumber = fName.substring(splitIndex + 1, startIndex);
                DocumentStore.instance.pageId = Long.parseLong(fNumber);
                DocumentStore.instance.reusePageId = true;
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFiles.get(currentIndex).file.getAbsolutePath().replace("Thumbnail", "Edited"));

                DocumentStore documentStore = DocumentStore.getInstance(context);
                documentStore.setCurrentBitmap(bitmap);

                Intent intent = new Intent(context, EffectOnImage.class);
                startActivityForResult(intent, effectRequest);
            }

            // Removes Page_<id>.jpg from Edited, Original and Thumbnail, where id is parsed from
            // the selected thumbnail's name; a file that is already absent is skipped. The bitmap
            // decoded first is cleared from the store again before the lists are reloaded.
            if (item.getTitle().toString().equals("DeletePage")) {
                String fName = thumbnailFiles.get(currentIndex).file.getName();
                int startIndex = fName.lastIndexOf('.');
                int splitIndex = fName.lastIndexOf('_');
                String fNumber = fName.substring(splitIndex + 1, startIndex);
                DocumentStore.instance.pageId = Long.parseLong(fNumber);
                DocumentStore.instance.reusePageId = true;
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFiles.get(currentIndex).file.getAbsolutePath().replace("Thumbnail", "Edited"));

                DocumentStore documentStore = DocumentStore.getInstance(context);
                documentStore.setCurrentBitmap(bitmap);


                File docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");

                String fileName = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                File fileEdit = new File(docFile, fileName);
                if (fileEdit.exists()) {
                    boolean fileDeleted = fileEdit.delete();
                    Log.e("", "DSC:Editedfiledelete" + fileDeleted);
                }

                fileName = "Original/Page_" + DocumentStore.instance.pageId + ".jpg";
                fileEdit = new File(docFile, fileName);
                if (fileEdit.exists()) {
                    boolean fileDeleted = fileEdit.delete();
                    Log.e("", "DSC:Originalfiledelete" + fileDeleted);
                }

                fileName = "Thumbnail/Page_" + DocumentStore.instance.pageId + ".jpg";
                fileEdit = new File(docFile, fileName);
                if (fileEdit.exists()) {
                    boolean fileDeleted = fileEdit.delete();
                    Log.e("", "DSC:Thumbnailfiledelete" + fileDeleted);
                }
                DocumentStore.instance.setCurrentBitmap(null);

                // If Edited still has files, the selection moves back one page, or stays at 0 for
                // the first page, and the lists and title are reloaded. Deleting page 3 of 5
                // leaves currentIndex 1 and the title '2/4'. If no files remain, the document
                // folder is deleted and the fragment leaves.
                docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/Edited/");
                File[] files = docFile.listFiles();

                if (files != null && files.length > 0) {
                    if (currentIndex - 1 >= 0) {
                        currentIndex--;
                    }
                    loadEditedPages();
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle((currentIndex + 1) + "/" + editedFiles.size());
                } else {
                    docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    deleteRecursive(docFile);
                    getFragmentManager().popBackStack();
                }
            }

            // The Edited path is both set as the current bitmap and passed as 'image-path'.
            // startActivity is used, so no result comes back; the next onResume reloads the lists.
            if (item.getTitle().toString().equals("OCR")) {
                String fName = thumbnailFiles.get(currentIndex).file.getName();
                int startIndex = fName.lastIndexOf('.');
                int splitIndex = fName.lastIndexOf('_');
                String fNumber = fName.substring(splitIndex + 1, startIndex);
                DocumentStore.instance.pageId = Long.parseLong(fNumber);
                DocumentStore.instance.reusePageId = true;
                String thumbnailPath = thumbnailFiles.get(currentIndex).file.getAbsolutePath();
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath.replace("Thumbnail", "Edited"));

                DocumentStore documentStore = DocumentStore.getInstance(context);
                documentStore.setCurrentBitmap(bitmap);
                Intent ocrIntent = new Intent(getActivity(), ExtractResult.class);
                ocrIntent.putExtra("image-path", thumbnailPath.replace("Thumbnail", "Edited"));
                startActivity(ocrIntent);
            }

            // Shared setup for the single-page actions: parse the page id, decode the Edited image
            // (Original for Revert) into the store, then start the matching activity. Revert,
            // Crop, Rotate, Enhance, Draw and Text Highlight come back as editRequest, which
            // reloads the lists. Replace comes back as cameraRequest, which reloads and scrolls to
            // the last page.
            if (title.equals("Replace") || title.equals("Crop") || title.equals("Rotate") || title.equals("Revert") ||
                    title.equals("Enhance") || title.equals("Draw") || title.equals("Text Highlight") ||
                    title.equals("Add Caption") || title.equals("SharePage")) {

                String fName = thumbnailFiles.get(currentIndex).file.getName();
                int startIndex = fName.lastIndexOf('.');
                int splitIndex = fName.lastIndexOf('_');
                String fNumber = fName.substring(splitIndex + 1, startIndex);
                DocumentStore.instance.pageId = Long.parseLong(fNumber);
                DocumentStore.instance.reusePageId = true;
                String thumbnailPath = thumbnailFiles.get(currentIndex).file.getAbsolutePath();
                Bitmap bitmap = BitmapFactory.decodeFile(title.equals("Revert") ? thumbnailPath.replace("Thumbnail", "Original") : thumbnailPath.replace("Thumbnail", "Edited"));

                DocumentStore documentStore = DocumentStore.getInstance(context);
                documentStore.setCurrentBitmap(bitmap);
                if (title.equals("Revert")) {
                    startActivityForResult(new Intent(getActivity(), Revert.class), editRequest);
                }
                if (item.getTitle().toString().equals("Replace")) {
                    DocumentStore.instance.reusePageId = true;
                    Intent intent = new Intent(getActivity(), AndroidCamera.class);
                    startActivityForResult(intent, cameraRequest);
                }
                if (item.getTitle().toString().equals("Crop")) {
                    // saveOnFinish is set only for Crop and Rotate started as single page edits.
                    // The crop-rotate-effect chain in onActivityResult starts these activities
                    // without setting it.
                    DocumentStore.instance.saveOnFinish = true;
                    startActivityForResult(new Intent(getActivity(), PerspectiveCrop.class), editRequest);
                }
                if (item.getTitle().toString().equals("Rotate")) {
                    DocumentStore.instance.saveOnFinish = true;
                    startActivityForResult(new Intent(getActivity(), Rotate.class), editRequest);
                }
                if (item.getTitle().toString().equals("Enhance")) {
                    startActivityForResult(new Intent(getActivity(), EffectOnImage.class), editRequest);
                }
                // FingerPaint gets the Edited file path directly, and 'option' selects draw or
                // highlight.
                if (item.getTitle().toString().equals("Draw")) {
                    Intent intent = new Intent(getActivity(), FingerPaint.class);
                    File docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    String fileName = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                    File file = new File(docFile, fileName);
                    intent.putExtra("image-path", file.getAbsolutePath());
                    intent.putExtra("option", "draw");
                    startActivityForResult(intent, editRequest);
                }
                if (item.getTitle().toString().equals("Text Highlight")) {
                    Intent intent = new Intent(getActivity(), FingerPaint.class);
                    File docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    String fileName = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                    File file = new File(docFile, fileName);
                    intent.putExtra("image-path", file.getAbsolutePath());
                    intent.putExtra("option", "highlight");
                    startActivityForResult(intent, editRequest);
                }
                if (item.getTitle().toString().equals("Add Caption")) {
                    Intent intent = new Intent(getActivity(), AddCaption.class);
                    File docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    String fileName = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                    File file = new File(docFile, fileName);
                    intent.putExtra("image-path", file.getAbsolutePath());
                    // Started through the activity rather than the fragment. The result therefore
                    // reaches the activity's onActivityResult with code editRequest and is not
                    // routed to this fragment by the support library.
                    getActivity().startActivityForResult(intent, editRequest);
                }

                // The page goes out through the app's FileProvider authority, so the receiving app
                // gets a content Uri rather than a file path.
                if (item.getTitle().toString().equals("SharePage")) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/png");
                    share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    File docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    String fileName = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                    File file = new File(docFile, fileName);
                    Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.pro.fileprovider", file);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(share, "Share via"));
                }
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Deletes depth-first: subdirectories are emptied by recursion, and files are deleted before
     * the directory holding them. Results of the inner deletes are ignored. Only the final delete
     * of fileOrDirectory is returned, and it is false when the path did not exist or something
     * inside could not be removed.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteRecursive(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Reloads both lists from disk and refreshes the views in place. The existing page list
     * adapter is notified and a fresh pager adapter is set. It needs pageListAdapter from
     * setupPageList and pager from initViews. When Edited cannot be listed, editedFiles is left
     * empty and no view is touched.
     */
    public void loadEditedPages() {
        loadThumbnails();
        File docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/Edited/");
        File[] files = docFile.listFiles();
        editedFiles = new ArrayList<PreviewFragment.PageFile>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                PageFile pf = new PageFile(files[i]);
                editedFiles.add(pf);
            }
            Collections.sort(editedFiles);
            pageListAdapter.notifyDataSetChanged();
            pagerAdapter = new PreviewPagerAdapter(getActivity());
            pager.setAdapter(pagerAdapter);
            // A currentIndex of -1 puts the pager on its first page, since ViewPager clamps
            // negative positions to 0.
            pager.setCurrentItem(currentIndex);
            webView.setVisibility(View.INVISIBLE);
            pageList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Like loadEditedPages, but builds a new PageListAdapter and click listener, so this is the
     * call that first makes pageListAdapter non-null; initViews and the 'editmode' item use it.
     */
    public void setupPageList() {

        loadThumbnails();

        File docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/Edited/");
        File[] files = docFile.listFiles();
        editedFiles = new ArrayList<PreviewFragment.PageFile>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                PageFile pf = new PageFile(files[i]);
                editedFiles.add(pf);
            }
            Collections.sort(editedFiles);
            pageListAdapter = new PageListAdapter(context);
            pageList.setAdapter(pageListAdapter);

            // A list click opens that page: the pager jumps there without animation, the fab
            // hides, the details layout shows, and the menu and title switch to page mode.
            pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    currentIndex = position;
                    pager.setCurrentItem(currentIndex, false);

                    rootView.findViewById(R.id.fabBtn).setVisibility(View.INVISIBLE);
                    detailsLayout.setVisibility(View.VISIBLE);
                    getActivity().invalidateOptionsMenu();
                    updateActionBar();
                }
            });

            webView.setVisibility(View.INVISIBLE);
            pageList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing Thumbnail folder (listFiles returns null) is treated as a broken document: the
     * folder is deleted before getFragmentManager().popBackStack() is called.
     */
    public void loadThumbnails() {
        DocumentStore documentStore = DocumentStore.getInstance(context);
        File docFile = new File(DocumentStore.rootPath + "/" + documentStore.currentDocName + "/Thumbnail/");
        Log.e("", "docfile docfile.getAbsolutePath()" + docFile.getAbsolutePath());
        File[] files = docFile.listFiles();
        // The list is replaced rather than cleared, and the adapters read it through the field on
        // their next call.
        thumbnailFiles = new ArrayList<PreviewFragment.PageFile>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                PageFile pf = new PageFile(files[i]);
                thumbnailFiles.add(pf);
            }
            Collections.sort(thumbnailFiles);
        } else {
            docFile = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
            deleteRecursive(docFile);
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Renders every Edited page into one HTML table, with a numbered header row and then an image
     * row for each page, and shows it instead of the page list. CSS sizes go through dpToPx, so
     * borders, padding and fonts scale with the screen's dpi.
     */
    public void showWebViewPages() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettings.setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        DocumentStore documentStore = DocumentStore.getInstance(context);
        File docFile = new File(DocumentStore.rootPath + "/" + documentStore.currentDocName + "/Edited/");
        File[] files = docFile.listFiles();
        editedFiles = new ArrayList<PreviewFragment.PageFile>();
        for (int i = 0; i < files.length; i++) {
            PageFile pf = new PageFile(files[i]);
            editedFiles.add(pf);
        }
        Collections.sort(editedFiles);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Images are sized to the display width in pixels minus 4, so a 1080-pixel screen gives
        // width="1076px".
        int width = display.getWidth();
        String htmlStr = "<html><head><style type='text/css'><style>";
        htmlStr += "table,th,td" + "{border:" + dpToPx(1) + "px solid black;border-collapse:collapse;}";
        htmlStr += "th,td{hspace=\"2\"}";
        htmlStr += "th" + "{text-align:left;padding-top:" + dpToPx(10) + "px;padding-right:" + dpToPx(10) + "px;" + "padding-left:" + dpToPx(10) + "px;padding-bottom:" + dpToPx(9) + "px;" + "Margin-left:" + dpToPx(2) + "px;" + "Margin-right:" + dpToPx(2) + "px;" + "Margin-top:" + dpToPx(2) + "px;" + "font-family:verdana;" + "color:black;font-size:" + dpToPx(20) + "px;}";
        htmlStr += "thh" + "{text-align:left;font-family:verdana;color:black;font-size:" + dpToPx(8) + "px;margin:\"" + dpToPx(10) + "px\";}";
        htmlStr += "p" + "{background-color:gray;}";
        htmlStr += "p.padding{padding-top:" + dpToPx(10) + "px;padding-right:" + dpToPx(4) + "px;padding-left:" + dpToPx(4) + "px;padding-bottom:" + dpToPx(10) + "px;color:black;font-size:" + dpToPx(16) + "px;" + "font-style:italic;" + "Margin-left:" + dpToPx(2) + "px;" + "Margin-right:" + dpToPx(2) + "px;" + "Margin-top:" + dpToPx(2) + "px;" + "}</style></head><body style=\"margin: ";
        htmlStr += "0; padding: 0  width:100%; height: 100%; \"><table>";

        Random rand = new Random();
        // Random query key so the web view does not show cached page images
        int randomNum = rand.nextInt(7000000) + 1000000;
        String cacheKey = "?cachekey=" + randomNum;
        for (int i = 0; i < editedFiles.size(); i++) {
            // %02d numbers the pages 01, 02 and so on; from page 100 the number has three digits.
            htmlStr += "<tr><th bgcolor=lightgray>" + String.format("%02d", (i + 1)) + "</th></tr>";
            // The src attribute is unquoted, so a space in the path would end it; each space is
            // written as %20 instead.
            String sanitizePath = editedFiles.get(i).file.getPath().replaceAll(" ", "%20");
            htmlStr += "<tr><td><img  border=\"0\" margin:\"0\" padding:\"0\" src=file://" + sanitizePath + cacheKey + " alt=\"File not available\" width=\"" + (width - 4) + "px\" ></td></tr>";
        }
        htmlStr += "</table></body></html>";
        webView.loadDataWithBaseURL("", htmlStr, "text/html", "utf-8", "");
        webView.setVisibility(View.VISIBLE);
        pageList.setVisibility(View.INVISIBLE);
    }

    /**
     * Custom view, title display and up arrow are reset on every call. The title is the document
     * name in document mode. When a page is open it is 'n/total' from the pager position and
     * editedFiles size, so item 2 of 5 shows '3/5'.
     */
    public void updateActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(null);
        if (detailsLayout.getVisibility() == View.INVISIBLE) {
            actionBar.setTitle(DocumentStore.instance.currentDocName);
        } else {
            actionBar.setTitle("");
            actionBar.setTitle((pager.getCurrentItem() + 1) + "/" + editedFiles.size());
        }
    }

    /**
     * setupPageList runs before pager is looked up. That works because it touches pager only
     * inside its click listener. loadEditedPages, which uses pager directly, must not run before
     * the pager and its adapter are set here. detailsLayout is assigned last, and the menu and
     * listeners read it only later.
     */
    public void initViews() {
        webView = (MyWebView) rootView.findViewById(R.id.WebView);
        pageList = (DragSortListView) rootView.findViewById(R.id.page_list_edit);

        setupPageList();

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        initImageLoader(getActivity());
        pagerAdapter = new PreviewPagerAdapter(getActivity());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);

        //To sync Actionbar title on swipe of viewpager
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.e("", "onscrolled" + position);
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping keeps currentIndex on the page shown, so page actions always act on the
                // visible page.
                currentIndex = position;
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle((position + 1) + "/" + editedFiles.size());
            }
        });

        // A drag from 'from' to 'to' becomes a chain of swapPageNames calls on neighbouring
        // thumbnail names, walking from 'from' toward 'to'. thumbnailFiles is not reloaded inside
        // the loop, so from=1, to=3 gives (name1, name2) then (name2, name3), and from=3, to=1
        // gives (name3, name2) then (name2, name1). The swaps run in onPreExecute on the UI
        // thread, doInBackground does nothing, and onPostExecute reloads the lists from disk.
        pageList.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(final int from, final int to) {

                if (from != to) {
                    new AsyncTask<Void, Void, Void>() {
                        ProgressDialog progressDialog = null;

                        @Override
                        protected void onPreExecute() {

                            if (from < to) {
                                for (int i = from; i + 1 <= to; i++) {
                                    DocumentStore.instance.swapPageNames(thumbnailFiles.get(i).file.getName(), thumbnailFiles.get(i + 1).file.getName());
                                }
                            } else if (from > to) {
                                for (int i = from; i - 1 >= to; i--) {
                                    DocumentStore.instance.swapPageNames(thumbnailFiles.get(i).file.getName(), thumbnailFiles.get(i - 1).file.getName());
                                }
                            }
                            super.onPreExecute();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            loadEditedPages();
                            pageListAdapter.notifyDataSetChanged();
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                }
            }
        });

        // Adds a new page: reusePageId is cleared before the camera starts, and the cameraRequest
        // result reloads the lists and scrolls to the new last page.
        rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocumentStore.instance.reusePageId = false;
                Intent intent = new Intent(getActivity(), AndroidCamera.class);
                startActivityForResult(intent, cameraRequest);
            }
        });

        detailsLayout = rootView.findViewById(R.id.details_layout);
    }

    /**
     * Configures the shared ImageLoader that the pager uses: worker threads below normal priority,
     * one cached size per image in memory, MD5-named disk files, a disk cache of 50 * 1024 * 1024
     * = 52,428,800 bytes, and LIFO order so the most recently requested page loads first.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Selects the last page of the page list
     */
    public void scrollToLastPage() {
        // post delays the selection until pending layout has run and the list holds the reloaded
        // count; with 6 pages, position 5 is selected.
        pageList.clearFocus();
        pageList.post(new Runnable() {
            @Override
            public void run() {
                pageList.setSelection(pageListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Every resume reloads the pages and the title. This picks up edits from activities started
     * without a result, such as OCR, and shows the action bar again if toolbarCallback hid it. The
     * root view takes focus so that it receives the back key.
     */
    @Override
    public void onResume() {
        Log.e("", "onresume of fragment called");
        loadEditedPages();
        updateActionBar();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Back key closes the page details view first
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one press acts once. Returning false in the
                // document view lets the activity handle back as usual.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (detailsLayout.getVisibility() == View.VISIBLE) {
                        detailsLayout.setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                        getActivity().invalidateOptionsMenu();
                        updateActionBar();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        super.onResume();
    }

    interface ToolbarCallback {
        void onMenuAction();
    }

    /**
     * Converts dp to pixels using the horizontal dpi of the screen
     */
    public int dpToPx(int dp) {
        // Uses xdpi, the physical horizontal dpi, divided by DENSITY_DEFAULT (160) rather than the
        // density bucket. At xdpi 320, 10 dp gives 20 px; at 403.4 it gives Math.round(25.21) =
        // 25.
        return Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    /**
     * Created for each share action with the menu title, which onPdfReady branches on.
     * onPreExecute shows a spinner, doInBackground delegates to generatePdf, and onPostExecute
     * delegates to onPdfReady. outputFile and pdfPath carry the result from the background step to
     * the UI step.
     */
    public class ShareTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog = null;
        File outputFile = null;
        String pdfPath = null;
        String action = null;

        ShareTask(String action) {
            this.action = action;
        }

        /**
         * Writes every edited page, in page order, to one PDF named after the document. A document
         * of the same name overwrites the earlier file. After any exception pdfPath is null, and
         * onPdfReady only says the PDF was not saved.
         */
        protected Void generatePdf(Void... params) {
            try {
                // Relists Edited on the background thread and replaces the fragment's editedFiles,
                // so the PDF follows the page order currently on disk.
                prepareEditedFiles();
                String fileName = DocumentStore.instance.currentDocName;
                File myDir = new File(Environment.getExternalStorageDirectory() + "/SmartScan");
                myDir.mkdir();
                outputFile = new File(myDir, fileName + ".pdf");
                pdfPath = outputFile.getAbsolutePath();
                // A4 with all four margins 0, so an image scaled to the page width spans the full
                // 595-point A4 width.
                Document document = new Document(PageSize.A4, 0, 0, 0, 0);
                PdfWriter.getInstance(document, new FileOutputStream(pdfPath));
                document.open();

                for (int i = 0; i < editedFiles.size(); i++) {
                    com.itextpdf.text.Image img = com.itextpdf.text.Image.getInstance(editedFiles.get(i).file.getAbsolutePath());
                    float w = PageSize.A4.getWidth();
                    // Keeps the image's proportions: h = page width / img width * img height. If that
                    // exceeds page height, the image is fitted on the other dimension instead. With
                    // page 600x800 and image 1000x2000, h = 1200 > 800, so w = 800 / 2000 * 1000 =
                    // 400 and h = 800.
                    float h = PageSize.A4.getWidth() / img.getWidth() * img.getHeight();
                    if (h > PageSize.A4.getHeight()) {
                        w = PageSize.A4.getHeight() / img.getHeight() * img.getWidth();
                        h = PageSize.A4.getHeight();
                    }
                    img.scaleAbsoluteWidth(w);
                    img.scaleAbsoluteHeight(h);
                    img.setAlignment(com.itextpdf.text.Image.MIDDLE);
                    img.setBorderWidth(8);
                    document.add(img);
                }
                document.close();
            } catch (Exception e) {
                e.printStackTrace();
                pdfPath = null;
            }
            return null;
        }

        /**
         * Uses the same listing and sort as the fragment's loaders. When Edited cannot be listed,
         * files is null and the loop throws; generatePdf catches that and reports the PDF as not
         * saved.
         */
        public void prepareEditedFiles() {
            DocumentStore documentStore = DocumentStore.getInstance(context);
            File docFile = new File(DocumentStore.rootPath + "/" + documentStore.currentDocName + "/Edited/");
            File[] files = docFile.listFiles();
            editedFiles = new ArrayList<PreviewFragment.PageFile>();
            for (int i = 0; i < files.length; i++) {
                PageFile pf = new PageFile(files[i]);
                editedFiles.add(pf);
            }
            Collections.sort(editedFiles);
        }

        /**
         * Runs on the UI thread after generatePdf and dismisses the spinner first. Share PDF sends
         * a content Uri through a chooser. Save as PDF only reports the path, because the file is
         * already written. Email to Myself may first ask for an address.
         */
        protected void onPdfReady(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (pdfPath == null) {
                Toast.makeText(context, "PDF not saved", Toast.LENGTH_LONG).show();
            } else if (action.equals("Share PDF")) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/pdf");
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.pro.fileprovider", new File(pdfPath));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share via"));
            } else if (action.equals("Open PDF")) {
                // From API 24 the file is passed as a content Uri with read permission granted.
                // Older versions take a file Uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File newFile = new File(pdfPath);
                    Uri contentUri = FileProvider.getUriForFile(context, "com.prilaria.scanner.smsc.pro.fileprovider", newFile);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(contentUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(pdfPath)), "application/pdf");
                    Intent chooserIntent = Intent.createChooser(intent, "Open File");
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooserIntent);
                }

            } else if (action.equals("Save as PDF")) {
                Toast.makeText(context, "saved as " + pdfPath, Toast.LENGTH_LONG).show();
            } else if (action.equals("Email to Myself")) {
                // The preference default doubles as a not-set marker. While the stored value still
                // starts with 'Enter or change', the user is asked for an address before anything
                // is sent.
                String email = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("shareemail", "Enter or change your default delivery mailid here");
                if (email.startsWith("Enter or change")) {
                    final EditText input = new EditText(context);
                    input.setGravity(Gravity.TOP);
                    input.setLines(1);
                    LinearLayout layout = new LinearLayout(context);
                    layout.addView(input);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    int margin = 20;
                    params.setMargins(margin, 0, margin, 0);
                    input.setLayoutParams(params);

                    new AlertDialog.Builder(context)
                            .setTitle("Enter default delivery mailid")
                            .setView(layout)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String newEmail = input.getText().toString().trim();
                                    if (!newEmail.equals("")) {
                                        // A non-empty address that fails isValidEmail is neither
                                        // stored nor used, and the dialog simply closes. A valid
                                        // one is committed synchronously and the keyboard is
                                        // hidden; a null current focus throws inside the try and
                                        // is only printed. The mail is then sent.
                                        if (isValidEmail(newEmail)) {
                                            context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("shareemail", newEmail).commit();
                                            Toast.makeText(context, "you can change this emailid in your settings", Toast.LENGTH_LONG).show();
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) {
                                                try {
                                                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            shareByEmail(newEmail);
                                        }
                                    } else {
                                        Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", null).show();
                } else {
                    shareByEmail(email);
                }
            }
            super.onPostExecute(aVoid);
        }

        public boolean isValidEmail(String email) {
            String ePattern = "^[a-zA-Z0-9_\\+-]+(\\.[a-zA-Z0-9_\\+-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.([a-zA-Z]{2,})$";
            Pattern p = Pattern.compile(ePattern);
            Matcher m = p.matcher(email);
            return m.matches();
        }

        /**
         * Builds a plain-text mail with the document name as subject and the PDF attached by
         * content Uri.
         */
        public void shareByEmail(String address) {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, DocumentStore.instance.currentDocName);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

            // Prefer a Gmail activity when one is installed
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
            ResolveInfo best = null;
            // Among the activities that can handle the mail, one whose package ends in '.gm' or
            // whose class name contains 'gmail' is targeted directly. The loop keeps the last
            // match, and with no match the system chooses.
            for (final ResolveInfo info : matches)
                if (info.activityInfo.packageName.endsWith(".gm") ||
                        info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
            if (best != null)
                emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

            // When the PDF is missing or unreadable, nothing is started and no message is shown.
            File file = new File(pdfPath);
            if (file.exists() && file.canRead()) {
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.pro.fileprovider", file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(emailIntent);
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            return generatePdf(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onPdfReady(aVoid);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", "Loading...", true);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Basic Adapter class for a list view
     */
    class PageListAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        Context context = null;

        PageListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Row count comes from thumbnailFiles, and a row's position is also the index the drop
            // listener and the click listener receive.
            return thumbnailFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PageRowHolder prh = null;

            // Recycled rows keep their PageRowHolder in the tag, so findViewById runs only for
            // newly inflated rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pagerow, null);
                prh = new PageRowHolder();
                prh.pageNumber = (TextView) convertView.findViewById(R.id.pageno);
                prh.thumbnail = (ImageView) convertView.findViewById(R.id.docimg);
                prh.dragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);
                convertView.setTag(prh);
            } else {
                prh = (PageRowHolder) convertView.getTag();
            }

            // Page numbers are 1-based positions, so they follow the new order after a drop or a
            // delete.
            prh.pageNumber.setText("" + (position + 1));

            // The thumbnail file is decoded again on every getView call; there is no cache between
            // calls.
            Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFiles.get(position).file.getPath());
            prh.thumbnail.setImageBitmap(bitmap);

            return convertView;
        }
    }

    /**
     * View holder for a row of the page list
     */
    class PageRowHolder {
        TextView pageNumber;
        ImageView thumbnail;
        ImageView dragHandle;
    }

    /**
     * Pager Adapter for view pager
     */
    private class PreviewPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private DisplayImageOptions displayOptions;

        PreviewPagerAdapter(Context _context) {
            inflater = LayoutInflater.from(_context);
            // No disk cache and no scaling, so each page is decoded from its file at full size.
            // RGB_565 uses 2 bytes per pixel, half of ARGB_8888. The image is rotated by its EXIF
            // orientation and faded in over 300 ms. resetViewBeforeLoading clears a recycled
            // ImageView first.
            displayOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(false)
                    .imageScaleType(ImageScaleType.NONE)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
        }

        @Override
        public int getCount() {
            // The count comes from thumbnailFiles while instantiateItem reads editedFiles at the
            // same position, so both folders must list the same pages.
            return thumbnailFiles.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            assert imageLayout != null;
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.docimg);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.spin);

            // Uri.fromFile percent-encodes the path and Uri.decode reverses it, turning %20 back
            // into a space, before the loader gets the URI.
            String uri = Uri.fromFile(editedFiles.get(position).file).toString();
            ImageLoader.getInstance().displayImage(Uri.decode(uri), imageView, displayOptions, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // On any load failure the Edited file is decoded directly into the view
                    // instead, and the spinner is hidden whatever the failure type.
                    Bitmap bmImg = BitmapFactory.decodeFile(editedFiles.get(position).file.getAbsolutePath());
                    imageView.setImageBitmap(bmImg);
                    switch (failReason.getType()) {
                        default:
                            spinner.setVisibility(View.GONE);
                            break;
                    }
                }
            });
            // The page view itself is returned as the key object; isViewFromObject checks it by
            // equality and destroyItem removes it.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved or restored; loadEditedPages sets the position again from
            // currentIndex.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Wraps a page file and its sort key, which is the number between the last '_' and the last
     * '.' of the name: Page_1700.jpg gives 1700. A name without '.' makes substring throw, and
     * non-digits make parseLong throw, so every file in the page folders must follow this pattern.
     * Equal numbers compare as 0, and Collections.sort is stable, so such files keep their listing
     * order.
     */
    public class PageFile implements Comparable {

        public boolean selected = false;
        public File file;
        public long timestamp;

        public PageFile(File file) {
            this.file = file;
            String name = file.getName();
            int startIndex = name.lastIndexOf('.');
            int splitIndex = name.lastIndexOf('_');
            String fNumber = name.substring(splitIndex + 1, startIndex);
            timestamp = Long.parseLong(fNumber);
        }

        @Override
        public int compareTo(Object another) {
            // Explicit comparisons give -1, 0 or 1 without the int overflow that casting a
            // subtracted long difference could cause.
            long anotherTimestamp = ((PageFile) another).timestamp;
            if (timestamp < anotherTimestamp) {
                return -1;
            } else if (timestamp == anotherTimestamp) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
