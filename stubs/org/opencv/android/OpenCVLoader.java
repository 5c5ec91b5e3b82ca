// Stand-in for OpenCV's Android OpenCVLoader: initDebug() loads the native library bundled in
// openpnp's OpenCV jar (nu.pattern.OpenCV.loadLocally) and reports whether it is usable.
package org.opencv.android;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                // Creating a Mat proves the native methods are linked.
                new Mat(1, 1, CvType.CV_8UC1).release();
                loaded = true;
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }
}
