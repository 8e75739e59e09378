/*
 * Turns single and double taps into calls on a PhotoViewAttacher. A single tap inside the
 * displayed image goes to the photo tap listener as a position given in fractions of the image
 * size. Any other single tap goes to the view tap listener as raw coordinates. Double taps step
 * the zoom through medium, maximum and minimum scale. The attacher can be swapped or set to null,
 * after which both tap methods return false.
 */
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class GestureListener implements GestureDetector.OnDoubleTapListener {

    private PhotoViewAttacher attacher;

    public GestureListener(PhotoViewAttacher photoViewAttacher) {
        setPhotoViewAttacher(photoViewAttacher);
    }

    public void setPhotoViewAttacher(PhotoViewAttacher newPhotoViewAttacher) {
        attacher = newPhotoViewAttacher;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (null != attacher) {
            ImageView imageView = attacher.getImageView();

            if (null != attacher.getOnPhotoTapListener()) {
                final RectF displayRect = attacher.getDisplayRect();

                if (null != displayRect) {
                    final float x = e.getX(), y = e.getY();

                    // Check to see if the user tapped on the photo
                    if (displayRect.contains(x, y)) {

                        // Scales to a fraction from 0 to 1 within the image: a tap at x=150 over a
                        // rect with left 100 and width 200 gives 0.25.
                        float xResult = (x - displayRect.left)
                                / displayRect.width();
                        float yResult = (y - displayRect.top)
                                / displayRect.height();

                        attacher.getOnPhotoTapListener().onPhotoTap(imageView, xResult, yResult);
                        return true;
                    }
                }
            }
            // Reached when the tap missed the image, no photo listener is set or the display rect
            // is null; the event is still reported as not consumed.
            if (null != attacher.getOnViewTapListener()) {
                attacher.getOnViewTapListener().onViewTap(imageView, e.getX(), e.getY());
            }
        }

        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        if (null == attacher) {
            return false;
        }

        try {
            float scale = attacher.getScale();
            float x = ev.getX();
            float y = ev.getY();

            // Example with medium 1.75 and maximum 3: scale 1 goes to 1.75, scale 2 goes to 3, and
            // scale 3 drops back to minimum, each animated around the tap point.
            if (scale < attacher.getMediumScale()) {
                attacher.setScale(attacher.getMediumScale(), x, y, true);

            } else if (scale >= attacher.getMediumScale()
                    && scale < attacher.getMaximumScale()) {
                attacher.setScale(attacher.getMaximumScale(), x, y, true);

            } else {
                attacher.setScale(attacher.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Ignored; the tap is still consumed
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Double taps are handled in onDoubleTap()
        return false;
    }

}
