// Stand-in for Catalano Framework's concurrent Grayscale filter: replaces each pixel's colour by
// its luma (0.299 R + 0.587 G + 0.114 B), keeping the alpha.
package Catalano.Imaging.Concurrent.Filters;

import Catalano.Imaging.FastBitmap;

public class Grayscale {

    public Grayscale() {
    }

    public void applyInPlace(FastBitmap fastBitmap) {
        int[] px = fastBitmap.getData();
        for (int i = 0; i < px.length; i++) {
            int g = luma(px[i]);
            px[i] = (px[i] & 0xFF000000) | (g << 16) | (g << 8) | g;
        }
    }

    static int luma(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
    }
}
