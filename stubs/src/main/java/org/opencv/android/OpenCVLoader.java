// Stand-in for OpenCV's Android loader, which the desktop Java build lacks: it loads the desktop
// build's native library instead.
package org.opencv.android;

public final class OpenCVLoader {
    private OpenCVLoader() {}

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
