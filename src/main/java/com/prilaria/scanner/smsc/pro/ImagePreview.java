/*
 * Preview screen for a single image. onCreate picks the file path from the intent flag and the
 * DocumentStore state, then shows the image in an ImagePreviewFragment placed in
 * preview_container. Only page previews get a working Delete button, which calls deletePage and
 * then finishes.
 */
package com.prilaria.scanner.smsc.pro;

import android.os.Bundle;
import android.view.View;

import com.prilaria.scanner.smsc.pro.ocr.OCRActivity;

import java.io.File;

/**
 * Shows the page just captured (the current document's edited image of DocumentStore's pageId),
 * or with "isfromocr" the OCR crop. For a page, Delete removes its Edited, Original and Thumbnail
 * files and returns RESULT_OK; leaving otherwise returns RESULT_CANCELED.
 */
public class ImagePreview extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_preview_activity);
		String imagePath;
		// The OCR crop is not a page of any document, so its preview hides Delete rather than
		// pointing deletePage at page files.
		if (getIntent().getBooleanExtra("isfromocr", false)) {
			imagePath = OCRActivity.DATA_PATH + "ocr.jpg";
			findViewById(R.id.preview_delete).setVisibility(View.GONE);
		} else {
			DocumentStore store = DocumentStore.getInstance(this);
			// Example: document "Scan" with pageId 10 gives rootPath + "/Scan/Edited/Page_10.jpg".
			imagePath = DocumentStore.rootPath + "/" + store.currentDocName + "/Edited/Page_" + store.pageId + ".jpg";
			findViewById(R.id.preview_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deletePage();
					// RESULT_OK is set only after the files are gone, so the caller can count on
					// the page having been deleted.
					setResult(RESULT_OK);
					finish();
				}
			});
		}
		// replace rather than add, so a second onCreate never stacks two previews in the
		// container.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.preview_container, new ImagePreviewFragment(imagePath))
				.commit();
	}

	/**
	 * Deletes the Edited, Original and Thumbnail copies of DocumentStore's pageId in the current
	 * document; missing copies are skipped.
	 */
	public void deletePage() {
		// Reads DocumentStore.instance directly; on the page path, onCreate has already called
		// getInstance before Delete can be pressed.
		File docFolder = new File(DocumentStore.rootPath + "/" + DocumentStore.instance.currentDocName + "/");
		String fileName = "Page_" + DocumentStore.instance.pageId + ".jpg";
		new File(docFolder, "Edited/" + fileName).delete();
		new File(docFolder, "Original/" + fileName).delete();
		new File(docFolder, "Thumbnail/" + fileName).delete();
	}
}
