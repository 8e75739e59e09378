/*
 * Routes two View and MotionEvent helpers by API level: posting work for the next animation frame,
 * and reading a pointer index from bits 8 to 15 of an action.
 */
package uk.co.senab.photoview;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

public class CompatUtils {

    private static final int JELLY_BEAN = 16;

    public static void postOnAnimation(View view, Runnable runnable) {
        if (Build.VERSION.SDK_INT >= JELLY_BEAN) {
            postOnAnimationJellyBean(view, runnable);
        } else {
            // Before API 16 there is no postOnAnimation, so a 16 ms delay stands in for roughly
            // one 60 fps frame.
            view.postDelayed(runnable, 16L);
        }
    }

    @TargetApi(JELLY_BEAN)
    private static void postOnAnimationJellyBean(View view, Runnable runnable) {
        view.postOnAnimation(runnable);
    }

    public static int getPointerIndex(int action) {
        return Build.VERSION.SDK_INT >= 11 ? getPointerIndexHoneycomb(action) : getPointerIndexLegacy(action);
    }

    @TargetApi(5)
    private static int getPointerIndexLegacy(int action) {
        // Example: action 0x0105 masks to 0x0100, which shifts down to pointer index 1.
        return (action & 0xff00) >> 8;
    }

    @TargetApi(11)
    private static int getPointerIndexHoneycomb(int action) {
        return (action & 0xff00) >> 8;
    }
}
