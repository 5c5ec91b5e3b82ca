// Stand-in for Catalano Framework's concurrent BradleyLocalThreshold: Bradley's adaptive
// threshold. Each pixel is compared with the mean of the windowSize x windowSize square around
// it (clipped at the edges, summed from an integral image); it turns black when it is darker than
// mean * (1 - limit), otherwise white. Expects a grey image (e.g. after Grayscale); colour pixels
// are judged by their luma.
package Catalano.Imaging.Concurrent.Filters;

import Catalano.Imaging.FastBitmap;

public class BradleyLocalThreshold {
    private int windowSize = 41;
    private float pixelBrightnessDifferenceLimit = 0.15f;

    public BradleyLocalThreshold() {
    }

    public void setPixelBrightnessDifferenceLimit(float limit) {
        pixelBrightnessDifferenceLimit = limit;
    }

    public void applyInPlace(FastBitmap fastBitmap) {
        int w = fastBitmap.getWidth(), h = fastBitmap.getHeight();
        int[] px = fastBitmap.getData();
        // integral[(y+1)*(w+1)+(x+1)] = sum of the values in [0..x]x[0..y]. An int may wrap on big
        // images, but window sums (at most 255 * windowSize^2) still come out exact modulo 2^32.
        int iw = w + 1;
        int[] integral = new int[iw * (h + 1)];
        for (int y = 0; y < h; y++) {
            int rowSum = 0;
            for (int x = 0; x < w; x++) {
                rowSum += Grayscale.luma(px[y * w + x]);
                integral[(y + 1) * iw + x + 1] = integral[y * iw + x + 1] + rowSum;
            }
        }
        int r = windowSize / 2;
        float factor = 1f - pixelBrightnessDifferenceLimit;
        for (int y = 0; y < h; y++) {
            int y1 = Math.max(0, y - r), y2 = Math.min(h - 1, y + r);
            for (int x = 0; x < w; x++) {
                int x1 = Math.max(0, x - r), x2 = Math.min(w - 1, x + r);
                int count = (x2 - x1 + 1) * (y2 - y1 + 1);
                int sum = integral[(y2 + 1) * iw + x2 + 1] - integral[y1 * iw + x2 + 1]
                        - integral[(y2 + 1) * iw + x1] + integral[y1 * iw + x1];
                int i = y * w + x;
                boolean dark = Grayscale.luma(px[i]) * count < sum * factor;
                px[i] = (px[i] & 0xFF000000) | (dark ? 0 : 0xFFFFFF);
            }
        }
    }
}
