/*
 * An ImageView, cropped to fill its bounds, that holds the settings of a static map request,
 * starting with the satellite type. The scale, map-type and zoom setters forward to that request.
 * getFileName turns the request's file name into a path inside a mapimages directory under the
 * external cache, creating the directory when needed.
 */
package org.syrivan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import org.syrivan.tools.StaticMapRequest;

public class ImageMapView extends ImageView {

    public ImageMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMap();
    }

    public ImageMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMap();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }

    private void initMap() {

        detached = false;
        tileMap = new StaticMapRequest() {};
        tileMap.setMapType("satellite");
        setAdjustViewBounds(true);
        setScaleType(ScaleType.CENTER_CROP);
    }


    public void setScale(int scale) {
        tileMap.setScale(scale);
    }

    public void setMapType(String type) {
        tileMap.setMapType(type);
    }

    public void setZoom(int zoom) {
        tileMap.setZoom(zoom);
    }

    public void setOnImageLoaded(OnImageLoadedListener listener) {
        loadedListener = listener;
    }

    /**
     * Only the directory is created when missing; the returned file itself is not created.
     */
    public File getFileName() {
        String fileName = tileMap.buildFileName();
        File mapImagesFile = new File(getContext().getExternalCacheDir(), "mapimages");
        if (!mapImagesFile.exists()) {
            mapImagesFile.mkdirs();
        }
        return new File(mapImagesFile, fileName);
    }

    private StaticMapRequest tileMap;
    private boolean detached;
    private OnImageLoadedListener loadedListener = null;

    public interface OnImageLoadedListener {

    }
}
