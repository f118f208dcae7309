package org.syrivan.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.syrivan.aviatool.donate.R;

/**
 * Wraps a layout chosen by the caller. It may lack wind_text or wind_image, and each is checked
 * before use.
 */
public class WindView extends FrameLayout {
    /**
     * Where the wind text info is displayed.
     */
    TextView windText;
    /**
     * Where the wind image info is displayed.
     */
    ImageView windImage;

    /**
     * @param context The context
     * @param layoutId The layout to inflate
     */
    public WindView(Context context, int layoutId) {
        super(context);
        addView(inflate(context, layoutId, null));

        windText = (TextView) findViewById(R.id.wind_text);
        windImage = (ImageView) findViewById(R.id.wind_image);
    }

    /**
     * Set the wind parameters.
     * If direction is -1, the image is not displayed.
     *
     * @param direction The direction of the wind in degrees (0-359)
     * @param wind      The text to display
     */
    public void setWind(final int direction, final String wind) {
        if (windImage != null) {
            if (direction != -1) {
                // Rotated by the opposite bearing, staying within 0-359: 270 becomes 90, and 90
                // becomes 270.
                setWindImage(((direction >= 180) ? (direction - 180) : (direction + 180)));
                if (windImage.getVisibility() == GONE) {
                    windImage.setVisibility(VISIBLE);
                }
            } else {
                if (windImage.getVisibility() != GONE) {
                    windImage.setVisibility(GONE);
                }
            }
        }

        if (windText != null) {
            windText.setText(wind);
        }
    }

    private void setWindImage(final int angle) {
        if (windImage == null) {
            return;
        }
        // The bitmap is decoded and rotated again on every call. For angles that are not a
        // multiple of 90, the rotated bitmap is larger than the source.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        BitmapDrawable dest = new BitmapDrawable(rotated);
        windImage.setImageDrawable(dest);
    }
}
