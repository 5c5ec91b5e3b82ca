// Stand-in for Catalano Framework's FastBitmap: holds a Bitmap's pixels as an ARGB int array
// that the filters edit in place, and writes them back into a new Bitmap in toBitmap().
package Catalano.Imaging;

import android.graphics.Bitmap;

public class FastBitmap {
    private final int width;
    private final int height;
    private final int[] pixels;

    public FastBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The ARGB pixels, row by row; filters change them in place. */
    public int[] getData() {
        return pixels;
    }

    public Bitmap toBitmap() {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }
}
