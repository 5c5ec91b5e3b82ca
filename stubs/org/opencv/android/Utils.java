// Stand-in for OpenCV's Android bridge org.opencv.android.Utils: copies pixels between an
// android.graphics.Bitmap and an org.opencv.core.Mat (from openpnp's desktop OpenCV build).
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Fills mat with the bitmap as an RGBA CV_8UC4 image of the bitmap's size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] b = new byte[px.length * 4];
        for (int i = 0, j = 0; i < px.length; i++) {
            int p = px[i];
            b[j++] = (byte) (p >> 16);
            b[j++] = (byte) (p >> 8);
            b[j++] = (byte) p;
            b[j++] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, b);
    }

    /**
     * Writes mat into bmp, which must be mutable and of the mat's size. The mat may be CV_8UC4
     * (RGBA), CV_8UC3 (RGB) or CV_8UC1 (grey, written as opaque grey).
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        // The size comes from the bitmap alone and is never checked against the mat, whereas
        // OpenCV's version throws when the mat's rows and columns differ from the bitmap's.
        int w = bmp.getWidth(), h = bmp.getHeight();
        int ch = mat.channels();
        Mat m = mat.isContinuous() ? mat : mat.clone();
        byte[] b = new byte[w * h * ch];
        m.get(0, 0, b);
        if (m != mat) {
            m.release();
        }
        int[] px = new int[w * h];
        for (int i = 0, j = 0; i < px.length; i++, j += ch) {
            int r = b[j] & 0xFF;
            if (ch == 1) {
                px[i] = 0xFF000000 | (r << 16) | (r << 8) | r;
            } else {
                int a = ch == 4 ? b[j + 3] & 0xFF : 0xFF;
                px[i] = (a << 24) | (r << 16) | ((b[j + 1] & 0xFF) << 8) | (b[j + 2] & 0xFF);
            }
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
