/*
 * Displays one scanned document from DocumentStore in three ways: a drag-to-reorder thumbnail
 * list, a swipeable full-page pager, or a scrolling HTML preview. It also launches the screens
 * that edit single pages or export the whole document as a PDF. Pages are files in the Thumbnail,
 * Edited and Original folders under rootPath and the document name; PageFile parses the number
 * after the last underscore of each name and sorts by it, and thumbFiles and editedPages hold
 * those sorted lists, which both adapters index by position. Before starting an editing screen,
 * menu handlers leave the page id, the reusePageId flag and the current bitmap on the shared
 * DocumentStore, and onActivityResult either chains the crop, rotate and effect screens or reloads
 * the lists. The visibility of detailsLayout switches between document mode and single-page mode,
 * and the options menu, action bar, back key and the DocInboxFragment menu all follow it.
 */
package com.prilaria.scanner.smsc.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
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

import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.Image;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its options menu and action bar are shared with the DocInboxFragment in content_frame1, which it
 * looks up on each mode change to enable, disable or refresh that fragment.
 */
public class DocumentPreviewFragment extends android.support.v4.app.Fragment {
    ViewGroup rootView = null;
    /**
     * Static, so it holds the instance set by whichever fragment created its view last;
     * PreviewCallback declares no methods, so the object carries no behavior here.
     */
    public static PreviewCallback previewCallback = null;
    Context context = null;
    /**
     * Sorted pages of the Thumbnail folder, rebuilt by loadThumbnailFiles; both adapters take
     * their counts from it, and the single-page menu actions read the page id from the entry at
     * currentPage.
     */
    ArrayList<PageFile> thumbFiles = null;
    /**
     * Sorted pages of the Edited folder, which the pager and HTML preview read by position. The
     * pager counts thumbFiles but loads editedPages, so the two folders are expected to hold the
     * same page ids in the same order. PdfShareTask replaces this list from its background thread.
     */
    ArrayList<PageFile> editedPages = null;
    DragSortListView pageList = null;
    PageThumbnailAdapter pageListAdapter = null;
    PageImagePagerAdapter pagerAdapter = null;
    MyWebView webView = null;
    /**
     * Stays -1 until a row is clicked or the pager reports a selected page; the single-page menu
     * actions index thumbFiles with it, so they rely on page mode having been entered through a
     * row click, which sets it.
     */
    int currentPage = -1;
    View detailsLayout = null;
    /**
     * Request codes for startActivityForResult, plus resultSkip, a result code compared against
     * what the crop, rotate and effect screens return. requestCodeEdit is shared by every
     * single-page edit, and its result only reloads the lists.
     */
    final int requestCodeCamera = 1, requestCodeCrop = 3, requestCodeRotate = 4, requestCodeEffect = 5, requestCodeEdit = 6, resultSkip = 9;
    ViewPager pager = null;
    /**
     * firstLoad lets the first reloadEditedPages skip refreshing the inbox list; menuEnabled
     * decides whether onCreateOptionsMenu adds any items at all.
     */
    boolean firstLoad = true, menuEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters of the layout's root element are not
        // applied; the fragment manager attaches the returned view.
        rootView = (ViewGroup) inflater.inflate(R.layout.preview, null);

        context = rootView.getContext();

        // Needs rootView and context set first: setupPageList builds its adapter from context, and
        // every view is looked up inside rootView.
        initViews();

        previewCallback = new PreviewCallback() {
        };
        return rootView;
    }

    /**
     * Drives the capture pipeline of crop, then rotate, then effect. A normal result moves
     * forward; skip or cancel from rotate goes back to crop, and skip or cancel from effect goes
     * back to rotate. Results of the camera and of single-page edits just reload the lists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("", "on activity result of fragment preview called");
        // Skip or cancel from the crop screen ends the chain without reloading; any other result,
        // such as RESULT_OK, opens rotate.
        if (requestCode == requestCodeCrop) {
            if (resultCode == resultSkip) return;
            if (resultCode == Activity.RESULT_CANCELED) return;
            startActivityForResult(new Intent(context, Rotate.class), requestCodeRotate);
        } else if (requestCode == requestCodeRotate) {
            // The nested checks let only a result that is neither resultSkip nor RESULT_CANCELED
            // go on to the effect screen.
            if (resultCode != resultSkip) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    startActivityForResult(new Intent(context, EffectOnImage.class), requestCodeEffect);
                    // Called here as well, because the early return skips the call at the end of
                    // the method.
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            }
            // Skipped or cancelled rotation goes back to cropping the original image
            String imageName = thumbFiles.get(currentPage).file.getName();
            int lastDot = imageName.lastIndexOf('.');
            int lastUnderscore = imageName.lastIndexOf('_');
            // The page id is the text between the last underscore and the last dot: for
            // Page_1500.jpg that is substring(5, 9), giving 1500. A name without that shape makes
            // substring or parseLong throw.
            DocumentStore.instance.pageId = Long.parseLong(imageName.substring(lastUnderscore + 1, lastDot));
            // The id and the flag are stored on the shared DocumentStore instance rather than
            // passed in the Intent, which carries no extras.
            DocumentStore.instance.reusePageId = true;
            // String.replace swaps every occurrence of Thumbnail in the absolute path, so this
            // reaches the Original copy only while the word appears solely as the folder name.
            // BitmapFactory.decodeFile returns null for a missing or undecodable file, and that
            // null is then stored as the current bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(thumbFiles.get(currentPage).file.getAbsolutePath().replace("Thumbnail", "Original"));
            DocumentStore.getInstance(context).setCurrentBitmap(bitmap);
            startActivityForResult(new Intent(context, PerspectiveCrop.class), requestCodeCrop);
        } else if (requestCode == requestCodeEffect) {
            // A normal effect result ends the chain with a reload; skip or cancel falls through to
            // reopen rotate.
            if (resultCode != resultSkip) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    reloadEditedPages();
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            }
            startActivityForResult(new Intent(context, Rotate.class), requestCodeRotate);
        } else if (requestCode == requestCodeCamera || requestCode == requestCodeEffect || requestCode == requestCodeEdit) {
            reloadEditedPages();
            // After a capture, the list jumps to its last row.
            if (requestCode == requestCodeCamera) scrollToLastPage();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // not be invoked.
        setHasOptionsMenu(true);
    }

    /**
     * Builds one of two menus from detailsLayout's visibility, so initViews must already have run:
     * invisible means document mode and visible means single-page mode. Items have no ids, and
     * onOptionsItemSelected matches them by title text, so renaming an item here needs the same
     * change there.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuEnabled) {
            if (detailsLayout.getVisibility() == View.INVISIBLE) {
                // The document name in upper case doubles as a menu item; selecting it opens the
                // same rename dialog as Rename.
                menu.add(DocumentStore.instance.currentDocName.toUpperCase()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                SubMenu shareMenu = menu.addSubMenu("shareoptions");
                shareMenu.add("Share PDF");
                shareMenu.add("Open PDF");
                shareMenu.add("Save as PDF");
                shareMenu.add("Email to Myself");
                MenuItem shareItem = shareMenu.getItem();
                // The submenu's own item carries the icon and is pinned to the action bar; its
                // children appear in the dropdown.
                shareItem.setIcon(new IconDrawable(context, MaterialIcons.md_share).colorRes(R.color.white).actionBarSize());
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                menu.add("Delete").setIcon(new IconDrawable(context, MaterialIcons.md_delete).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                SubMenu moreMenu = menu.addSubMenu("more");
                moreMenu.add("Rename");
                moreMenu.add("Remove Ad");
                moreMenu.add("Buy pro");
                moreMenu.add("Rate us");
                moreMenu.add("Settings");
                MenuItem moreItem = moreMenu.getItem();
                moreItem.setIcon(new IconDrawable(context, MaterialIcons.md_more_vert).colorRes(R.color.white).actionBarSize());
                moreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Document mode shows the inbox container alongside this screen; the single-page
                // branch below hides it with GONE.
                getActivity().findViewById(R.id.content_frame1).setVisibility(View.VISIBLE);
            } else {
                menu.add("ReEdit").setIcon(new IconDrawable(context, MaterialIcons.md_edit).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // A text recognizer is built on every menu rebuild only to ask isOperational and
                // is released right after, so OCR is offered only when the text detector reports
                // itself ready.
                com.google.android.gms.vision.text.TextRecognizer recognizer = new com.google.android.gms.vision.text.TextRecognizer.Builder(context).build();
                if (recognizer.isOperational())
                    menu.add("OCR").setIcon(R.drawable.ic_action_ocr_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                recognizer.release();
                menu.add("SharePage").setIcon(new IconDrawable(context, MaterialIcons.md_share).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                SubMenu moreMenu = menu.addSubMenu("more");
                moreMenu.add("Replace");
                moreMenu.add("Crop");
                moreMenu.add("Rotate");
                moreMenu.add("Revert");
                moreMenu.add("Enhance");
                moreMenu.add("Draw");
                moreMenu.add("Text Highlight");
                moreMenu.add("Add Caption");
                moreMenu.add("DeletePage");
                MenuItem moreItem = moreMenu.getItem();
                moreItem.setIcon(new IconDrawable(context, MaterialIcons.md_more_vert).colorRes(R.color.white).actionBarSize());
                moreItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                getActivity().findViewById(R.id.content_frame1).setVisibility(View.GONE);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Home returns true directly. Every other item runs through a series of independent title
     * checks, not else-if, and then returns whatever the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home first closes the page details, the same way the back key does in the listener set
        // in onResume(). It leaves the screen only when the details are already hidden.
        if (item.getItemId() == android.R.id.home) {
            if (detailsLayout.getVisibility() == View.VISIBLE) {
                detailsLayout.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                getActivity().invalidateOptionsMenu();
                ((DocInboxFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).enableOptionsMenu();
                updateActionBar();
            } else {
                getActivity().onBackPressed();

            }
        } else {
            // Titles are compared as plain strings, so the titles added in onCreateOptionsMenu are
            // the contract between the two methods.
            String title = item.getTitle().toString();
            // The chosen title becomes the task's action and decides, in onPostExecute, what
            // happens to the finished PDF.
            if (title.equals("Open PDF") || title.equals("Share PDF") || title.equals("Save as PDF") || title.equals("Email to Myself")) {
                new PdfShareTask(title).execute();
            }
            // Matches both the upper-case document-name item and the Rename entry under more.
            if (title.equals(DocumentStore.instance.currentDocName.toUpperCase()) || title.equals("Rename")) {
                final EditText titleEditText = new EditText(context);
                titleEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                titleEditText.setGravity(Gravity.TOP);
                titleEditText.setLines(1);
                LinearLayout ll = new LinearLayout(context);
                ll.addView(titleEditText);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(20, 0, 20, 0);
                titleEditText.setLayoutParams(params);
                // The dialog starts with an empty field; Ok trims the input, and Cancel does
                // nothing.
                final AlertDialog.Builder renameDialog = new AlertDialog.Builder(context).setTitle("Rename").setView(ll).setPositiveButton("Ok", new DialogInterface.OnClickListener() //Ok listener
                        {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String newName = titleEditText.getText().toString().trim();
                                // An empty or all-space name only shows a toast and leaves the
                                // folder alone.
                                if (!newName.equals("")) {
                                    File f = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");

                                    // Renames the document folder itself; File.renameTo returns
                                    // false instead of throwing when the move fails.
                                    boolean renamed = f.renameTo(new File(DocumentStore.rootPath + "/" + newName + "/"));
                                    Log.e("", "rename" + renamed);
                                    // A failed rename, e.g. onto another document's name, keeps the old name.
                                    if (!renamed) return;
                                    // The store switches to the new name only after the folder
                                    // rename succeeds. The inbox is then refreshed with false
                                    // because the document still exists, unlike the delete paths,
                                    // which pass true.
                                    DocumentStore.instance.currentDocName = newName;
                                    ((DocInboxFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).refreshList(false);
                                    getActivity().invalidateOptionsMenu();
                                } else {
                                    Toast toast = Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG);
                                    toast.show();

                                }
                            }
                        }

                ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() //Cancel listener
                        {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }

                );
                renameDialog.show(); //show dialog
            }

            // Confirmation dialog; only Yes deletes the folder and everything in it.
            if (title.equals("Delete")) {
                AlertDialog deleteDialog = new AlertDialog.Builder(context).setMessage("Are you sure, want to delete this document?").setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        File dir = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                        // The boolean result of deleteRecursive is ignored, so even a partial
                        // delete refreshes the inbox as deleted.
                        deleteRecursive(dir);
                        ((DocInboxFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).refreshList(true);
                        getActivity().invalidateOptionsMenu();
                    }
                }).create();
                deleteDialog.show();


            }
            // Loads the current page's Edited image and reopens the effect screen on it. The
            // result arrives as requestCodeEdit, so it only reloads the lists instead of
            // continuing the capture chain.
            if (item.getTitle().toString().equals("ReEdit")) {
                String imageName = thumbFiles.get(currentPage).file.getName();
                int lastDot = imageName.lastIndexOf('.');
                int lastUnderscore = imageName.lastIndexOf('_');
                DocumentStore.instance.pageId = Long.parseLong(imageName.substring(lastUnderscore + 1, lastDot));
                DocumentStore.instance.reusePageId = true;
                Bitmap bitmap = BitmapFactory.decodeFile(thumbFiles.get(currentPage).file.getAbsolutePath().replace("Thumbnail", "Edited"));
                DocumentStore.getInstance(context).setCurrentBitmap(bitmap);
                startActivityForResult(new Intent(context, EffectOnImage.class), requestCodeEdit);
            }
            // Deletes the Edited, Original and Thumbnail files of the current page. Then it either
            // removes the whole document, when no Edited page is left, or steps the selection back
            // and reloads.
            if (item.getTitle().toString().equals("DeletePage")) {
                String imageName = thumbFiles.get(currentPage).file.getName();
                int lastDot = imageName.lastIndexOf('.');
                int lastUnderscore = imageName.lastIndexOf('_');
                DocumentStore.instance.pageId = Long.parseLong(imageName.substring(lastUnderscore + 1, lastDot));
                DocumentStore.instance.reusePageId = true;
                Bitmap bitmap = BitmapFactory.decodeFile(thumbFiles.get(currentPage).file.getAbsolutePath().replace("Thumbnail", "Edited"));
                DocumentStore.getInstance(context).setCurrentBitmap(bitmap);
                File docDir = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                // The three file names are rebuilt as Page_ plus the id plus .jpg, so only pages
                // named that way are removed, even though the id parse accepts any prefix.
                String filename = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                final File editedFile = new File(docDir, filename);
                if (editedFile.exists()) {
                    Log.e("", "DSC:Editedfiledelete" + editedFile.delete());
                }
                filename = "Original/Page_" + DocumentStore.instance.pageId + ".jpg";
                final File originalFile = new File(docDir, filename);
                if (originalFile.exists()) {
                    Log.e("", "DSC:Originalfiledelete" + originalFile.delete());
                }
                filename = "Thumbnail/Page_" + DocumentStore.instance.pageId + ".jpg";
                File thumbnailFile = new File(docDir, filename);
                if (thumbnailFile.exists()) {
                    Log.e("", "DSC:Thumbnailfiledelete" + thumbnailFile.delete());
                }
                // Passed to refreshList at the end, so the inbox learns whether the whole document
                // went away.
                boolean documentDeleted = false;
                // Drops the bitmap that was decoded and stored for this page a few lines above.
                DocumentStore.instance.setCurrentBitmap(null);
                File dir = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/Edited/");
                // A local array that shadows the editedPages field; it only counts the Edited
                // files left after the deletion.
                File[] editedPages = dir.listFiles();
                // listFiles returns null when the folder is missing and an empty array when it has
                // no files; both count as no pages left.
                if (editedPages == null || editedPages.length <= 0) {
                    // Last page removed: delete the whole document
                    File dir1 = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    deleteRecursive(dir1);
                    // Leaves this screen, since its document no longer exists.
                    getFragmentManager().popBackStack();
                    documentDeleted = true;

                } else {
                    // Keeps currentPage in range after the list shrinks: deleting index 2 of three
                    // pages moves to index 1, while deleting index 0 stays at 0, which now shows
                    // the next page.
                    if (currentPage - 1 >= 0) {
                        currentPage = currentPage - 1;
                    }
                    // The reload runs before the title is set, so the count comes from the new
                    // list; for example, the title reads 2/2 after deleting the last of three
                    // pages while on index 2.
                    reloadEditedPages();
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle((currentPage + 1) + "/" + this.editedPages.size());
                }

                ((DocInboxFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).refreshList(documentDeleted);
                getActivity().invalidateOptionsMenu();

            }
            // Stores the page id and its Edited bitmap, then opens ExtractResult with the Edited
            // file path in the image-path extra. It starts without a request code, so no result
            // comes back here.
            if (item.getTitle().toString().equals("OCR")) {
                String imageName = thumbFiles.get(currentPage).file.getName();
                int lastDot = imageName.lastIndexOf('.');
                int lastUnderscore = imageName.lastIndexOf('_');
                DocumentStore.instance.pageId = Long.parseLong(imageName.substring(lastUnderscore + 1, lastDot));
                DocumentStore.instance.reusePageId = true;
                String path = thumbFiles.get(currentPage).file.getAbsolutePath();
                Bitmap bitmap = BitmapFactory.decodeFile(path.replace("Thumbnail", "Edited"));
                DocumentStore.getInstance(context).setCurrentBitmap(bitmap);
                Intent i = new Intent(getActivity(), ExtractResult.class);
                i.putExtra("image-path", path.replace("Thumbnail", "Edited"));
                startActivity(i);
            }

            // Shared setup for the single-page actions: each needs the page id and the current
            // bitmap in the store before its screen starts.
            if (title.equals("Replace") || title.equals("Crop") || title.equals("Rotate") || title.equals("Revert") || title.equals("Enhance") || title.equals("Draw") || title.equals("Text Highlight") || title.equals("Add Caption") || title.equals("SharePage")) {
                String imageName = thumbFiles.get(currentPage).file.getName();
                int lastDot = imageName.lastIndexOf('.');
                int lastUnderscore = imageName.lastIndexOf('_');
                DocumentStore.instance.pageId = Long.parseLong(imageName.substring(lastUnderscore + 1, lastDot));
                DocumentStore.instance.reusePageId = true;
                String path = thumbFiles.get(currentPage).file.getAbsolutePath();
                Bitmap bitmap;

                // Revert works from the Original capture; every other action works from the Edited
                // copy.
                if (!title.equals("Revert")) {
                    bitmap = BitmapFactory.decodeFile(path.replace("Thumbnail", "Edited"));
                } else {
                    bitmap = BitmapFactory.decodeFile(path.replace("Thumbnail", "Original"));
                }
                DocumentStore.getInstance(context).setCurrentBitmap(bitmap);
                if (title.equals("Revert"))
                    startActivityForResult(new Intent(getActivity(), Revert.class), requestCodeEdit);
                // reusePageId is already true from above, and the camera result arrives as
                // requestCodeCamera, so after a replace the list reloads and scrolls to its last
                // row.
                if (item.getTitle().toString().equals("Replace")) {
                    DocumentStore.instance.reusePageId = true;
                    Intent i = new Intent(getActivity(), AndroidCamera.class);
                    startActivityForResult(i, requestCodeCamera);
                }

                if (item.getTitle().toString().equals("Crop")) {
                    // saveOnFinish is set only for Crop and Rotate started from this menu; the
                    // crop and rotate screens reached through onActivityResult's chain leave it
                    // unchanged.
                    DocumentStore.instance.saveOnFinish = true;
                    Intent i = new Intent(getActivity(), PerspectiveCrop.class);
                    startActivityForResult(i, requestCodeEdit);
                }

                if (item.getTitle().toString().equals("Rotate")) {
                    DocumentStore.instance.saveOnFinish = true;
                    Intent i = new Intent(getActivity(), Rotate.class);
                    startActivityForResult(i, requestCodeEdit);
                }
                if (item.getTitle().toString().equals("Enhance")) {
                    Intent i = new Intent(getActivity(), EffectOnImage.class);
                    startActivityForResult(i, requestCodeEdit);
                }
                if (item.getTitle().toString().equals("Draw")) {
                    // Draw and Text Highlight open the same FingerPaint screen with the Edited
                    // file path and differ only in the option extra.
                    Intent i = new Intent(getActivity(), FingerPaint.class);
                    File rootPath = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    String filename = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                    final File file = new File(rootPath, filename);
                    i.putExtra("image-path", file.getAbsolutePath());
                    i.putExtra("option", "draw");
                    startActivityForResult(i, requestCodeEdit);
                }

                if (item.getTitle().toString().equals("Text Highlight")) {
                    Intent i = new Intent(getActivity(), FingerPaint.class);
                    File rootPath = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    String filename = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                    final File file = new File(rootPath, filename);
                    i.putExtra("image-path", file.getAbsolutePath());
                    i.putExtra("option", "highlight");
                    startActivityForResult(i, requestCodeEdit);
                }

                if (item.getTitle().toString().equals("Add Caption")) {
                    Intent i = new Intent(getActivity(), AddCaption.class);
                    File rootPath = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    String filename = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                    final File file = new File(rootPath, filename);
                    i.putExtra("image-path", file.getAbsolutePath());
                    // Started through the activity, so the result is delivered to the activity's
                    // onActivityResult rather than straight to this fragment's.
                    getActivity().startActivityForResult(i, requestCodeEdit);
                }

                if (item.getTitle().toString().equals("SharePage")) {
                    // Shares the current page's Edited file through a content URI from the app's
                    // FileProvider authority, wrapped in a chooser.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/png");
                    share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    File rootPath = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
                    String filename = "Edited/Page_" + DocumentStore.instance.pageId + ".jpg";
                    final File file = new File(rootPath, filename);
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.pro.fileprovider", file));
                    Intent chooser = Intent.createChooser(share, "Share via");
                    startActivity(chooser);
                }

            }
            // For items other than home, the return value comes from the superclass, not from
            // whether a title matched.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Deletes depth first: plain files directly, subfolders by recursion, then the argument
     * itself. Only the final delete's result is returned, so failures inside are ignored, and a
     * path that does not exist returns false. listFiles is null for a plain file, so a file
     * argument is simply deleted.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                int i = 0;
                while (i < children.length) {
                    if (children[i].isDirectory())
                        deleteRecursive(children[i]);
                    else children[i].delete();
                    i = i + 1;
                }
            }
        }
        return fileOrDirectory.delete();
    }


    /**
     * Rebuilds thumbFiles and editedPages from disk, refreshes the list, and gives the pager a
     * fresh adapter. It needs the pageListAdapter created by setupPageList. When the Edited folder
     * is missing, editedPages stays empty and no view is updated.
     */
    public void reloadEditedPages() {
        loadThumbnailFiles();
        File dir = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/Edited/");
        File[] editedPages = dir.listFiles();
        this.editedPages = new ArrayList<PageFile>();
        if (editedPages != null) {
            for (int i = 0; i < editedPages.length; i++) {
                PageFile pageFile = new PageFile(editedPages[i]);
                this.editedPages.add(pageFile);
            }
            // Sorting by the numeric id turns the folder listing, which has no guaranteed order,
            // into page order.
            Collections.sort(this.editedPages);
            pageListAdapter.notifyDataSetChanged();
            // Replacing the adapter makes the pager recreate every page view; notifyDataSetChanged
            // alone would keep the existing views, because PagerAdapter's default getItemPosition
            // reports them unchanged.
            pagerAdapter = new PageImagePagerAdapter(getActivity());
            pager.setAdapter(pagerAdapter);
            // ViewPager clamps the index, so a currentPage of -1 lands on the first page.
            pager.setCurrentItem(currentPage);
            webView.setVisibility(View.INVISIBLE);
            pageList.setVisibility(View.VISIBLE);

        }
        // The first call, made from onResume after the view is created, skips the inbox refresh;
        // later calls, after edits, drops and deletions, refresh it with false.
        if (!firstLoad)
            ((DocInboxFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).refreshList(false);
        firstLoad = false;
    }

    /**
     * Works like reloadEditedPages but creates the list adapter and the row click listener. It
     * runs when the view is built and when switching back from the HTML preview.
     */
    public void setupPageList() {
        loadThumbnailFiles();
        File dir = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/Edited/");
        File[] editedPages = dir.listFiles();
        this.editedPages = new ArrayList<PageFile>();
        if (editedPages != null) {
            for (int i = 0; i < editedPages.length; i++) {
                PageFile pageFile = new PageFile(editedPages[i]);
                this.editedPages.add(pageFile);
            }
            Collections.sort(this.editedPages);
            pageListAdapter = new PageThumbnailAdapter(context);
            pageList.setAdapter(pageListAdapter);
            // A row click enters single-page mode. detailsLayout must become visible before the
            // menu is invalidated and the action bar updated, since both read that visibility.
            pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    currentPage = position;
                    // Jumps without animation, so the pager is already on the clicked page when
                    // the details appear.
                    pager.setCurrentItem(currentPage, false);

                    rootView.findViewById(R.id.fabBtn).setVisibility(View.INVISIBLE);
                    detailsLayout.setVisibility(View.VISIBLE);
                    getActivity().invalidateOptionsMenu();
                    ((DocInboxFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).disableOptionsMenu();
                    updateActionBar();
                }
            });
            webView.setVisibility(View.INVISIBLE);
            pageList.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Rebuilds thumbFiles from the Thumbnail folder. When listFiles returns null, as for a missing
     * folder, the whole document folder is deleted and the screen is popped; an empty but existing
     * folder only yields an empty list.
     */
    public void loadThumbnailFiles() {
        DocumentStore docStore = DocumentStore.getInstance(context);
        File docfile = new File(DocumentStore.rootPath + "/" + docStore.currentDocName + "/Thumbnail/");
        Log.e("", "docfile docfile.getAbsolutePath()" + docfile.getAbsolutePath());
        final File[] pages = docfile.listFiles();
        thumbFiles = new ArrayList<PageFile>();
        if (pages != null) {
            for (int i = 0; i < pages.length; i++) {
                PageFile pageFile = new PageFile(pages[i]);
                thumbFiles.add(pageFile);
            }
            Collections.sort(thumbFiles);
        } else {

            final File dir = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
            deleteRecursive(dir);
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Renders every Edited page into one HTML table in the WebView and hides the list. It also
     * replaces editedPages, and unlike the reload methods it does not check listFiles for null, so
     * the Edited folder has to exist.
     */
    public void showHtmlPreview() {
        final WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

        settings.setBuiltInZoomControls(true);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
        DocumentStore docStore = DocumentStore.getInstance(context);
        File dir = new File(DocumentStore.rootPath + "/" + docStore.currentDocName + "/Edited/");
        File[] files = dir.listFiles();
        editedPages = new ArrayList<PageFile>();
        for (int i = 0; i < files.length; i++) {
            PageFile pageFile = new PageFile(files[i]);
            editedPages.add(pageFile);
        }
        Collections.sort(editedPages);
        WindowManager wm = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Screen width in pixels; each image is drawn 4 px narrower than this.
        int width = display.getWidth();
        String html = "";
        // Every CSS length goes through dpToPx, so borders, padding and font sizes scale with the
        // screen's horizontal dpi.
        String style = "<html><head><style type='text/css'><style>table,th,td{border:"
                + dpToPx(1)
                + "px solid black;border-collapse:collapse;}th,td{hspace=\"2\"}th{text-align:left;padding-top:"
                + dpToPx(10)
                + "px;padding-right:"
                + dpToPx(10)
                + "px;padding-left:"
                + dpToPx(10)
                + "px;padding-bottom:"
                + dpToPx(9)
                + "px;"
                + "Margin-left:"
                + dpToPx(2)
                + "px;"
                + "Margin-right:"
                + dpToPx(2)
                + "px;"
                + "Margin-top:"
                + dpToPx(2)
                + "px;"
                + "font-family:verdana;color:black;font-size:"
                + dpToPx(20)
                + "px;"
                + "}"
                + "thh{text-align:left;font-family:verdana;color:black;font-size:"
                + dpToPx(8)
                + "px;margin:\""
                + dpToPx(10)
                + "px\";}p{background-color:"
                + "gray"
                + ";}p.padding{padding-top:" + dpToPx(10) + "px;padding-right:"
                + dpToPx(4) + "px;padding-left:" + dpToPx(4)
                + "px;padding-bottom:" + dpToPx(10) + "px;" + "color:"
                + "black" + ";" + "font-size:" + dpToPx(16) + "px;"
                + "font-style:italic;" + "Margin-left:" + dpToPx(2) + "px;"
                + "Margin-right:" + dpToPx(2) + "px;"
                + "Margin-top:" + dpToPx(2) + "px;" + "}</style></head><body style=\"margin: 0; padding: 0" + " " + " width:100%; height: 100%; \">";
        html = html + style + "<table>";
        // Random query suffix keeps the WebView from showing stale images
        String cacheKey = "?cachekey=";
        Random r = new Random();
        // nextInt(7000000) gives 0 to 6999999, so the key is a seven-digit number from 1000000 to
        // 7999999, drawn anew on each call.
        int cachekey = r.nextInt(7000000) + 1000000;
        cacheKey = cacheKey + cachekey;
        for (int i = 0; i < editedPages.size(); i++) {
            // Each page gets a header row with its 1-based number padded to two digits (3 becomes
            // 03, 12 stays 12), then a row with its image. Spaces in the path are written as %20
            // so the unquoted src value stays one token.
            html = html + "<tr><th bgcolor=lightgray>" + String.format("%02d", i + 1) + "</th></tr>"
                    + "<tr><td><img  border=\"0\" margin:\"0\" padding:\"0\" src=file://"
                    + editedPages.get(i).file.getPath().replaceAll(" ", "%20") + cacheKey
                    + " alt=\"File not available\" width=\""
                    + (width - 4) + "px\"" + " ></td></tr>";

        }
        html = html + "</table></body></html>";
        webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
        // The WebView and the list swap visibility, so only one view of the pages shows at a time.
        webView.setVisibility(View.VISIBLE);
        pageList.setVisibility(View.INVISIBLE);
    }

    /**
     * Document mode gets a custom view with the tappable title and the view toggle; single-page
     * mode gets an up arrow and a position title. Callers change detailsLayout first, because this
     * method only reads it.
     */
    public void updateActionBar() {
        final android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (detailsLayout.getVisibility() == View.INVISIBLE) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            final View customNav = getActivity().getLayoutInflater().inflate(R.layout.custom_action_bar, null);
            // Tapping the title renames the document like the menu item does. On success, though,
            // it updates the title text and calls showHtmlPreview, which shows the WebView
            // whichever view was active, instead of refreshing the inbox.
            customNav.findViewById(R.id.title_str).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText titleEditText = new EditText(context);
                    titleEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    titleEditText.setGravity(Gravity.TOP);
                    titleEditText.setLines(1);
                    LinearLayout ll = new LinearLayout(context);
                    ll.addView(titleEditText);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(20, 0, 20, 0);
                    titleEditText.setLayoutParams(params);
                    new AlertDialog.Builder(context).setTitle("Rename").setView(ll).setPositiveButton("Ok", new DialogInterface.OnClickListener() //Ok listener
                            {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String newName = titleEditText.getText().toString().trim();
                                    if (!newName.equals("")) {
                                        File f = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");

                                        boolean renamed = f.renameTo(new File(DocumentStore.rootPath + "/" + newName + "/"));
                                        Log.e("", "rename" + renamed);
                                        if (!renamed) return;
                                        DocumentStore.instance.currentDocName = newName;
                                        showHtmlPreview();
                                        ((TextView) v).setText(newName);
                                    } else {
                                        Toast toast = Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG);
                                        toast.show();

                                    }
                                }
                            }

                    ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() //Cancel listener
                            {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }

                    ).show(); //show dialog
                }
            });

            // The toggle compares the view's tag, which comes from the layout and must not be
            // null. A tag of read switches to the HTML preview and retags the view edit; any other
            // tag switches to the list and retags it read. Each call inflates a new custom view,
            // so the icon restarts as ic_action_view.
            ImageView imgview = (ImageView) customNav.findViewById(R.id.show_option);
            imgview.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_view));
            customNav.findViewById(R.id.show_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag().equals("read")) {
                        v.setTag("edit");
                        showHtmlPreview();
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_edit));
                    } else {
                        v.setTag("read");
                        setupPageList();
                        ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_view));
                    }
                }
            });
            ((TextView) customNav.findViewById(R.id.title_str)).setText(" " + DocumentStore.instance.currentDocName.toUpperCase() + " ");
            actionBar.setCustomView(customNav);
            // This title is set while the custom view is shown.
            actionBar.setTitle("Documents");

        } else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(null);
            // For example, with the pager on item 1 of four edited pages, the title reads 2/4.
            actionBar.setTitle((pager.getCurrentItem() + 1) + "/" + editedPages.size());
        }
    }

    /**
     * setupPageList runs before the pager is found, which works because the pager is used only
     * inside its click listener. detailsLayout is assigned last and is first read after this
     * method returns.
     */
    public void initViews() {
        webView = (MyWebView) rootView.findViewById(R.id.WebView);

        pageList = (DragSortListView) rootView.findViewById(R.id.page_list_edit);
        setupPageList();
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // Configures the ImageLoader singleton before the pager adapter asks it to display images.
        initImageLoader(getActivity());

        pagerAdapter = new PageImagePagerAdapter(getActivity());
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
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
                // Swipes keep currentPage and the position title in step; for example, position 0
                // of 5 shows 1/5.
                currentPage = position;
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(position + 1 + "/" + editedPages.size());
            }

        });
        // A drop renames files on disk instead of reordering a list. The work runs in onPreExecute
        // on the UI thread, doInBackground does nothing, and onPostExecute reloads.
        pageList.setDropListener(new DragSortListView.DropListener() {
            public void drop(int from, int to) {
                if (from != to) {
                    new android.os.AsyncTask<Void, Void, Void>() {
                        ProgressDialog pdialog = null;

                        protected void onPreExecute() {
                            // Swap page names step by step to move the page from its old to its new position
                            if (from < to) {
                                // Swaps adjacent pairs using names captured in thumbFiles before
                                // the drop: moving from 1 to 3 calls swapPageNames for names 1 and
                                // 2, then for 2 and 3. thumbFiles is not reloaded until
                                // finishDrop.
                                for (int i = from; i + 1 <= to; i++) {
                                    DocumentStore.instance.swapPageNames(thumbFiles.get(i).file.getName(), thumbFiles.get(i + 1).file.getName());
                                }

                            } else if (from > to) {
                                // Moving up mirrors this: from 3 to 1 swaps names 3 and 2, then 2
                                // and 1.
                                for (int i = from; i - 1 >= to; i--) {
                                    DocumentStore.instance.swapPageNames(thumbFiles.get(i).file.getName(), thumbFiles.get(i - 1).file.getName());
                                }
                            }

                            super.onPreExecute();
                        }

                        protected Void dropInBackground(Void... arg) {
                            return null;
                        }

                        // Runs as onPostExecute through the override below; the reload rebuilds
                        // both lists from the renamed files.
                        protected void finishDrop(Void arg) {
                            reloadEditedPages();
                            pageListAdapter.notifyDataSetChanged();
                            super.onPostExecute(arg);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            return dropInBackground(params);
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            finishDrop(result);
                        }

                    }.execute();
                }
            }
        });

        // The floating button clears reusePageId, unlike Replace, which sets it before opening the
        // same camera screen. The camera result then reloads the lists and scrolls to the end.
        rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DocumentStore.instance.reusePageId = false;
                Intent i = new Intent(getActivity(), AndroidCamera.class);
                startActivityForResult(i, requestCodeCamera);
            }
        });

        detailsLayout = rootView.findViewById(R.id.details_layout);
    }

    /**
     * Configures the ImageLoader singleton that the pager adapter uses.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);

        // NORM_PRIORITY - 2 is thread priority 3, below normal.
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());

        // 50 * 1024 * 1024 = 52428800 bytes of disk cache, with MD5-derived file names from the
        // line above; the pager's display options turn disk caching off for its own loads.
        builder.diskCacheSize(50 * 1024 * 1024);
        // LIFO serves the most recently requested image first, such as the page just swiped to.
        builder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
        builder.writeDebugLogs();

        ImageLoader.getInstance().init(builder.build());
    }

    /**
     * Declares no methods; only the empty anonymous instance in onCreateView implements it.
     */
    interface PreviewCallback {
    }

    /**
     * Row views are found once per inflated row and kept in its tag.
     */
    class PageViewHolder {
        TextView pageNumberText = null;
        ImageView thumbnail = null, dragHandle = null;
    }

    /**
     * Feeds the DragSortListView from thumbFiles. getItem and getItemId return placeholders, so
     * rows are identified only by position, and reordering goes through the drop listener, not
     * this adapter.
     */
    class PageThumbnailAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        Context context = null;

        PageThumbnailAdapter(Context c) {
            this.inflater = LayoutInflater.from(c);
            this.context = c;


        }

        /**
         * Counts thumbnail files, so a page has a row as long as its thumbnail exists.
         */
        public int getCount() {
            return thumbFiles.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }


        /**
         * Reuses the holder of a recycled row. Each call decodes the thumbnail synchronously
         * through decodeSampled on the UI thread, with no caching between calls.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            final PageViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pagerow, null);
                holder = new PageViewHolder();
                holder.pageNumberText = (TextView) convertView.findViewById(R.id.pageno);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.docimg);
                holder.dragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);
                convertView.setTag(holder);
            } else {
                holder = (PageViewHolder) convertView.getTag();
            }

            // Shows 1-based numbers: position 0 reads 1.
            holder.pageNumberText.setText("" + (position + 1));
            Bitmap bitmap = DocumentStore.instance.decodeSampled(thumbFiles.get(position).file.getAbsolutePath());

            holder.thumbnail.setImageBitmap(bitmap);
            return convertView;
        }
    }

    /**
     * Wraps a page file with the number after its last underscore; sorting a list of these gives
     * page order.
     */
    class PageFile implements Comparable {
        public File file = null;
        public long timestamp = 0;
        public boolean selected = false;

        /**
         * Throws if the name has no dot after its last underscore or the text between them is not
         * a long: Page_42.jpg gives 42, while Page_42 with no extension makes substring throw.
         */
        public PageFile(File f) {
            file = f;
            String fileName = file.getName();
            int lastDot = fileName.lastIndexOf('.');
            String pageIdText = fileName.substring(fileName.lastIndexOf('_') + 1, lastDot);
            timestamp = Long.parseLong(pageIdText);
        }

        public int compareTo(Object f) {
            long otherTimestamp = ((PageFile) f).timestamp;
            // Compares instead of subtracting, so large ids cannot overflow an int result: 5
            // against 9 gives -1, equal values give 0, and 9 against 5 gives 1.
            return (this.timestamp < otherTimestamp) ? -1 : (this.timestamp == otherTimestamp) ? 0 : 1;
        }
    }

    /**
     * The selection is posted so it runs after the list has laid out the rows added by the
     * preceding reload.
     */
    public void scrollToLastPage() {
        pageList.clearFocus();
        pageList.post(new Runnable() {
            @Override
            public void run() {
                pageList.setSelection(pageListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Runs on every return to this screen, including after each editing activity, so the lists are
     * reloaded here as well as in onActivityResult. The back-key listener is attached to the root
     * view, which takes focus so it receives key events.
     */
    @Override
    public void onResume() {
        Log.e("", "onresume of fragment called");
        reloadEditedPages();
        updateActionBar();
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (!actionBar.isShowing())
            actionBar.show();

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-up of Back is handled: it closes the page details and returns true.
                // When the details are already hidden, it returns false so the activity's default
                // back handling runs.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        boolean result = false;
                        // Back closes the page details before leaving the fragment
                        if (detailsLayout.getVisibility() == View.VISIBLE) {
                            detailsLayout.setVisibility(View.INVISIBLE);
                            rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                            getActivity().invalidateOptionsMenu();
                            ((DocInboxFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).enableOptionsMenu();
                            updateActionBar();
                            result = true;
                        }
                        return result;
                    }
                }

                return false;

            }
        });
        super.onResume();
    }

    /**
     * Converts using the screen's physical horizontal dpi rather than the density bucket: with
     * xdpi 320, 320 / 160 is 2, so 10 dp becomes 20 px. Math.round of a float returns an int.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Builds a full-page view for each position from editedPages, loading the images through the
     * shared ImageLoader.
     */
    private class PageImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        private DisplayImageOptions imageOptions;

        PageImagePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            // Display options: reset the view before loading, skip disk caching, apply no
            // downscaling, use RGB_565 bitmaps at 2 bytes per pixel, apply EXIF orientation, and
            // fade in over 300 ms.
            imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(false).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).build();
        }

        /**
         * Inflates a page view, starts loading the Edited image at this position, and returns the
         * view itself as the page key, which matches isViewFromObject.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            assert imageLayout != null;
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.docimg);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.spin);

            // The file URI is passed through Uri.decode before it reaches the loader.
            ImageLoader.getInstance().displayImage(
                    Uri.decode(Uri.fromFile(editedPages.get(position).file).toString()),
                    imageView, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            // Fall back to decoding the page directly
                            imageView.setImageBitmap(DocumentStore.instance
                                    .decodeSampled(editedPages.get(position).file
                                            .getAbsolutePath()));

                            spinner.setVisibility(View.GONE);
                        }
                    });

            // Adds the page view to the container at index 0.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Counted from thumbFiles while instantiateItem reads editedPages, so the two lists have
         * to be the same length.
         */
        @Override
        public int getCount() {
            return thumbFiles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Saves and restores nothing; after recreation, the pager relies on the adapter and
         * position this fragment sets up again.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }


    /**
     * Writes every Edited page into one A4 PDF in the background, then acts on the menu title it
     * was created with.
     */
    public class PdfShareTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog = null;
        File pdfFile = null;
        String pdfPath = null;
        String action = null;


        PdfShareTask(String text) {
            action = text;

        }

        @Override
        protected void onPreExecute() {


            // ProgressDialog.show already displays the dialog, so the show call below adds
            // nothing. The dialog is indeterminate and takes no progress values.
            progressDialog = ProgressDialog.show(context, "", "Loading...", true);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Reloads editedPages on the worker thread, so the PDF reflects the folder at
                // export time.
                loadEditedPages();
                String documentName = DocumentStore.instance.currentDocName;
                // The PDF goes under SmartScan on external storage, named after the document plus
                // .pdf. mkdir returns false when the folder already exists, which is ignored, and
                // an existing file with the same name is overwritten.
                File dir = new File(android.os.Environment.getExternalStorageDirectory() + "/SmartScan");
                dir.mkdir();
                // Kept in fields so onPostExecute and sendEmail can use the path after the
                // background step.
                pdfFile = new File(dir, documentName + ".pdf");
                pdfPath = pdfFile.getAbsolutePath();
                // Zero margins on all four sides, so the scaled images can fill the whole page.
                com.itextpdf.text.Document pdfDocument = new com.itextpdf.text.Document(PageSize.A4, 0, 0, 0, 0);
                PdfWriter.getInstance(pdfDocument, new FileOutputStream(pdfPath));
                pdfDocument.open();

                for (int i = 0; i < editedPages.size(); i++) {
                    Image image = Image.getInstance(editedPages.get(i).file.getAbsolutePath());
                    // Fit the image to the page width, or to the page height if it would be too tall
                    float width = PageSize.A4.getWidth();
                    // Scales to the A4 width first, then to the height if the result is too tall.
                    // A4 is 595 by 842 points, so a 1000 by 2000 image gives a height of 1190,
                    // which is too tall; height becomes 842 and width 842 / 2000 * 1000 = 421. A
                    // 1000 by 1000 image stays 595 by 595.
                    float height = (PageSize.A4.getWidth() / image.getWidth()) * image.getHeight();
                    if (height > PageSize.A4.getHeight()) {
                        height = PageSize.A4.getHeight();
                        width = (PageSize.A4.getHeight() / image.getHeight()) * image.getWidth();
                    }
                    image.scaleAbsoluteWidth(width);
                    image.scaleAbsoluteHeight(height);

                    image.setAlignment(Image.MIDDLE);
                    image.setBorderWidth(8.0F);
                    pdfDocument.add(image);
                }

                // Closing the document finishes writing the file.
                pdfDocument.close();
            } catch (Exception e) {
                // Any failure, including a missing Edited folder that makes loadEditedPages throw,
                // sets pdfPath to null, which onPostExecute reports as not saved.
                e.printStackTrace();
                pdfPath = null;
            }
            return null;
        }

        /**
         * Reads and sorts the Edited folder; a null from listFiles throws here, and doInBackground
         * catches it.
         */
        public void loadEditedPages() {
            DocumentStore docStore = DocumentStore.getInstance(context);
            File dir = new File(DocumentStore.rootPath + "/" + docStore.currentDocName + "/Edited/");
            File[] files = dir.listFiles();
            // Filled and sorted on its own, so the UI thread sees the old list or the whole new one.
            ArrayList<PageFile> pages = new ArrayList<PageFile>();
            for (int i = 0; i < files.length; i++) {
                PageFile pageFile = new PageFile(files[i]);
                pages.add(pageFile);
            }
            Collections.sort(pages);
            editedPages = pages;
        }

        /**
         * Runs on the UI thread after the PDF step and dispatches on the menu title; pdfPath is
         * non-null in every branch after the first.
         */
        @Override

        protected void onPostExecute(Void v) {

            if (progressDialog != null) progressDialog.dismiss();
            // pdfPath is null when the PDF could not be written.
            if (pdfPath == null) {
                Toast.makeText(context, "PDF not saved", Toast.LENGTH_LONG).show();
            } else if (action.equals("Share PDF")) {
                // Shares the PDF through a FileProvider content URI inside a chooser.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/pdf");
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.pro.fileprovider", new File(pdfPath)));
                Intent chooser = Intent.createChooser(share, "Share via");
                startActivity(chooser);

            } else if (action.equals("Open PDF")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    File file = new File(pdfPath);

                    Uri pdfUri = FileProvider.getUriForFile(context, "com.prilaria.scanner.smsc.pro.fileprovider", file);


                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(pdfUri);
                    // setFlags replaces any existing flags with only the read grant.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(pdfPath)), "application/pdf");
                    Intent chooser = Intent.createChooser(intent, "Open File");
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);

                }

            } else if (action.equals("Save as PDF")) {
                // The PDF is already written; this only reports its path.
                Toast.makeText(context, "saved as " + pdfPath, Toast.LENGTH_LONG).show();

            } else if (action.equals("Email to Myself")) {
                // The address is kept in the Settings preferences under shareemail. The default
                // text doubles as a marker that no address has been saved yet, and the check below
                // detects it by its prefix.
                SharedPreferences preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                String emailId = preferences.getString("shareemail", "Enter or change your default delivery mailid here");
                if (emailId.startsWith("Enter or change")) {
                    final EditText emailEditText = new EditText(context);

                    emailEditText.setGravity(Gravity.TOP);
                    emailEditText.setLines(1);
                    LinearLayout ll = new LinearLayout(context);
                    ll.addView(emailEditText);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(20, 0, 20, 0);
                    emailEditText.setLayoutParams(params);
                    // Asks for an address when none is saved; Cancel closes the dialog, and no
                    // email is sent.
                    new AlertDialog.Builder(context).setTitle("Enter default delivery mailid").setView(ll).setPositiveButton("Ok", new DialogInterface.OnClickListener() //Ok listener
                            {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String newEmail = emailEditText.getText().toString().trim();
                                    if (!newEmail.equals("")) {
                                        // An address that fails isValidEmail closes the dialog
                                        // with no message and no email.
                                        if (isValidEmail(newEmail)) {
                                            SharedPreferences preferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("shareemail", newEmail);
                                            // commit writes synchronously, and once an address is
                                            // saved, later exports skip this dialog.
                                            editor.commit();
                                            Toast.makeText(context, "you can change this emailid in your settings", Toast.LENGTH_LONG).show();
                                            InputMethodManager inputManager =
                                                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                                            if (inputManager != null) {
                                                try {
                                                    // getCurrentFocus can be null, which throws here;
                                                    // the catch keeps that from stopping the email.
                                                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS
                                                    );
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            // Sends to the new address right after saving it.
                                            sendEmail(newEmail);
                                        }
                                    } else {
                                        Toast toast = Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG);
                                        toast.show();

                                    }
                                }
                            }

                    ).setNegativeButton("Cancel", null).show(); //show dialog

                } else {
                    // A saved address is used directly, without asking.
                    sendEmail(emailId);
                }

            }

            super.onPostExecute(v);

        }

        public boolean isValidEmail(String email) {
            Pattern p = Pattern.compile("^[a-zA-Z0-9_\\+-]+(\\.[a-zA-Z0-9_\\+-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.([a-zA-Z]{2,})$");
            Matcher m = p.matcher(email);
            return m.matches();
        }

        /**
         * Builds a plain-text send intent to the given address, with the document name as subject
         * and an empty body, then attaches the PDF by content URI.
         */
        public void sendEmail(String email) {

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            String[] recipients = {email};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, DocumentStore.instance.currentDocName);

            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

            // Prefer the last Gmail activity found, if any
            List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(emailIntent, 0);
            ResolveInfo emailApp = null;
            for (ResolveInfo info : activities) {
                // An activity matches when its package name ends in .gm or its class name contains
                // gmail in any case; each later match overwrites an earlier one.
                if (info.activityInfo.packageName.endsWith(".gm") ||
                        info.activityInfo.name.toLowerCase().contains("gmail")) {
                    emailApp = info;
                }
            }


            // With no match, the intent stays implicit and the system picks a handler.
            if (emailApp != null)
                emailIntent.setClassName(emailApp.activityInfo.packageName, emailApp.activityInfo.name);

            File file = new File(pdfPath);
            // The intent starts only when the PDF exists and is readable; otherwise the method
            // ends without any message.
            if (file.exists() && file.canRead()) {
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.pro.fileprovider", file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(emailIntent);
            }
        }
    }


}
