// Stand-in for Google Play Services vision's TextRecognizer: runs Tesseract (through tess4j and
// the system libtesseract with Debian's English data) on a Frame's bitmap and returns one
// TextBlock per recognised page block, keyed 0..n-1.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;
import net.sourceforge.tess4j.util.LoadLibs;

public class TextRecognizer {
    static final String DATAPATH = "/usr/share/tesseract-ocr/5/tessdata";
    static final String LANGUAGE = "eng";
    private static Boolean operational;

    private TextRecognizer() {
    }

    /** True when the English data is installed and the native tesseract library loads. */
    public boolean isOperational() {
        synchronized (TextRecognizer.class) {
            if (operational == null) {
                boolean ok = new File(DATAPATH, LANGUAGE + ".traineddata").isFile();
                if (ok) {
                    try {
                        LoadLibs.getTessAPIInstance();
                    } catch (Throwable t) {
                        ok = false;
                    }
                }
                operational = ok;
            }
            return operational;
        }
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<TextBlock>();
        if (!isOperational()) {
            return blocks;
        }
        Bitmap bmp = frame.getBitmap();
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, px, 0, w);

        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(DATAPATH);
        tesseract.setLanguage(LANGUAGE);
        List<Word> words = tesseract.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_BLOCK);
        for (Word word : words) {
            String text = word.getText() == null ? "" : word.getText().trim();
            if (text.isEmpty()) {
                continue;
            }
            Rectangle r = word.getBoundingBox();
            blocks.put(blocks.size(), new TextBlock(text, new Rect(r.x, r.y, r.x + r.width, r.y + r.height)));
        }
        return blocks;
    }

    /**
     * This stub's release() does nothing, while the Play Services recognizer frees its native
     * detector here.
     */
    public void release() {
    }

    public static class Builder {
        /**
         * The context is ignored in this stub, whereas the Play Services builder keeps it to reach
         * the vision service.
         */
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
