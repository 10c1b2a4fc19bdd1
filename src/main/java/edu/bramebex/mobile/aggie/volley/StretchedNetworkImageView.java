package edu.bramebex.mobile.aggie.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.toolbox.NetworkImageView;

import edu.bramebex.mobile.aggie.MainApplication;

/**
 * An {@link com.android.volley.toolbox.NetworkImageView} that stretches to fill width of the screen.
 */
public class StretchedNetworkImageView extends NetworkImageView {
    public StretchedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Get a scaled bitmap that has the relative bitmap height to the width of the device so that the image is not
     * skewed.
     *
     * @param bitmap input bitmap
     * @return a scaled bitmap when the input bitmap is stretched for the width of a large display
     */
    private Bitmap scaleToScreenWidth(Bitmap bitmap) {

        // Take original height and width. Determine relative scale of image. Stretch the
        // it out across the width of the screen.
        WindowManager windowManager = (WindowManager) MainApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        // The width comes from the default display of the application context, not from this
        // view's own size.
        int deviceWidth = size.x;

        // calculate the scaling factor so we can stretch the bitmap to the width of the device
        int bitmapWidth = bitmap.getWidth();
        // Example: on a 1080 px wide display, a 540x300 bitmap gives a factor of 2.0 and becomes
        // 1080x600, keeping its aspect ratio.
        float scalingFactor = ((float) deviceWidth / (float) bitmapWidth);

        // Calculate one dimension using the other and the scaling factor so
        // so we can re-size the bitmap.
        int bitmapHeight = bitmap.getHeight();
        int desiredWidth = deviceWidth;
        // The cast truncates, so the height can come out up to one pixel short.
        int desiredHeight = (int) (bitmapHeight * scalingFactor);

        // Filtering is off, so enlarged images get no bilinear smoothing.
        return Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);
    }

    /**
     * Provide the NetworkImageView with a scaled bitmap.
     *
     * @param bitmap input bitmap
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {

        // If it is null, just pass the bitmap through.
        if (bitmap == null) {
            super.setImageBitmap(bitmap);
            return;
        }

        // Take original height and width. Determine relative scale of image. Stretch the
        // it out across the width of the screen.
        //
        // Only bitmaps within this width range are stretched.
        int width = bitmap.getWidth();

        // Both bounds are inclusive: bitmaps 300 and 650 px wide are scaled, while 299 and 651
        // pass through unchanged. The lower bound also keeps the width divisor non-zero.
        if ((width >= 300) && (width <= 650)) {
            bitmap = scaleToScreenWidth(bitmap);
        }

        super.setImageBitmap(bitmap);
    }
}
