/*
 * A vertical list of download rows, one per map in an index, wired to a DownloadController.
 * setICAO clears the list and shows a LoadingView. displayIndexes then replaces it with one
 * DownloadView per map, using a target path that mapFile keeps inside its base directory. The
 * controller reports back through the listener methods, which find the row by download id and
 * forward the event. pauseDownloads and resumeDownloads unregister and re-register the controller,
 * and resume also refreshes every row.
 */
package org.syrivan.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.crashlytics.android.Crashlytics;
import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;
import org.syrivan.downloadmanager.DownloadController;
import org.syrivan.downloadmanager.DownloadService;
import org.syrivan.downloadmanager.DownloadView;
import org.syrivan.mapindex.MapsRequest;

public class MapListView extends LinearLayout implements DownloadController.DownloadListener {

    DownloadController downloadManager;

    @SuppressLint("NewApi")
    public MapListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public MapListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public MapListView(Context context) {
        super(context);

        initView(context);
    }

    private void initView(Context context) {

        setOrientation(VERTICAL);

        downloadManager = new DownloadController(getContext());
        // This view receives all controller callbacks; the listener is set in the constructor,
        // before any download can be queued.
        downloadManager.setListener(this);
    }

    public void pauseDownloads() {
        downloadManager.unregister();
    }

    public void resumeDownloads() {
        downloadManager.register();
        DownloadView.refreshAll(MapListView.this);
    }

    public void setICAO(String icao) {
        this.icao = icao;
        removeAllViews();
        addView(new LoadingView(getContext()));
    }

    public void displayIndexes(MapsRequest indexes) {

        removeAllViews();

        // A null or invalid index leaves the list empty, since the views were already removed
        // above.
        if (indexes != null) {

            try {
                if (indexes.isValid())
                    displayMaps(indexes.getMaps());
            } catch (Exception ex) {
                Crashlytics.logException(ex);

                Log.e(TAG, "displayIndexes()", ex);
            }
        }
    }

    /**
     * Inactive maps go into a subdirectory named by the map code under getAfdDirectory(), active
     * ones straight into the user directory. Both the directory and the file name are checked
     * against their base, and a name that escapes it throws IllegalArgumentException before any
     * directory is created.
     */
    public static File mapFile(final Context context,MapsRequest.MapInfo mapInfo) {

        final AviationTools aviationTools = AviationTools.getInstance(context);

        File fileDir;

        if (!mapInfo.isActive()) {
            File afdDir = aviationTools.getAfdDirectory();
            fileDir = new File(afdDir, mapInfo.getCode());
            if (!isWithin(afdDir, fileDir, true))
                throw new IllegalArgumentException("Map directory outside base directory: " + mapInfo.getCode());
        } else
            fileDir = aviationTools.getUserDirectory();

        File target = new File(fileDir, mapInfo.getFile());
        if (!isWithin(fileDir, target, false))
            throw new IllegalArgumentException("Map file outside base directory: " + mapInfo.getFile());

        if (!fileDir.exists())
            fileDir.mkdirs();

        return target;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator is appended before the prefix test: with base /data/afd, /data/afd/KJFK passes
     * while /data/afd2/x does not. allowSame lets the base itself pass, as a map code of .
     * produces; files never get it, so an empty file name is rejected. An IOException counts as
     * outside.
     */
    private static boolean isWithin(File base, File target, boolean allowSame) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (allowSame && targetPath.equals(basePath))
                return true;
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
        } catch (IOException ex) {
            return false;
        }
    }

    private void displayMaps(MapsRequest.MapList mapList) {

        try {

            final AviationTools aviationTools = AviationTools.getInstance(getContext());

            aviationTools.getAfdDirectory();

            if (mapList != null) {

                // Each row takes a new id from the static counter, so ids stay distinct across
                // instances; an exception from mapFile ends the loop at that entry, keeping the
                // rows already added.
                for (MapsRequest.MapInfo mapInfo : mapList) {

                    final DownloadView downloadView = new DownloadView(getContext());

                    downloadView.setDownloadData(new DownloadService.DownloadData()
                            .setId(nextDownloadId++)
                            .setPath(mapFile(getContext(), mapInfo).toString())
                            .setTitle(mapInfo.getName())
                            .setUrl(mapInfo.getUrl())
                            .setReferer(mapInfo.getReferer()));

                    downloadView.setIndeterminate(true);

                    // Starting a row queues that row's own data; the cancel button calls the
                    // controller's cancel without naming a download.
                    downloadView.setOnDownloadStart(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Log.d(TAG, "Downloading : " + downloadView.getDownloadData().getPath());
                            downloadManager.queue(downloadView.getDownloadData());
                        }
                    });

                    downloadView.setOnCancel(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadManager.cancel();
                        }
                    });

                    addView(downloadView);
                }
            }

        } catch (Exception ex) {

            Log.e(TAG, "displayMaps()", ex);
        }
    }

    public void startPendingDownloads() {
        for(int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);

            if (child instanceof DownloadView) {
                DownloadView downloadView = (DownloadView)child;

                // Only rows whose target file is missing are queued, with their button disabled
                // and an indeterminate progress bar shown.
                if (!downloadView.getDownloadData().fileExists()) {

                    downloadView.setButtonEnabled(false);
                    downloadView.setIndeterminate(true);
                    downloadView.setProgressVisible(true);

                    downloadManager.queue(downloadView.getDownloadData());
                }
            }
        }
    }



    /**
     * Cancellation and controller destruction both reset every row; only cancellation shows a
     * toast.
     */
    @Override
    public void onCanceled() {

        Toast.makeText(getContext(), getContext().getString(R.string.download_canceled), Toast.LENGTH_SHORT).show();
        DownloadView.resetAll(this);
    }

    @Override
    public void onDestroyed() {
        DownloadView.resetAll(this);
    }

    @Override
    public void onError(final DownloadService.DownloadData downloadData, String msg) {

        Toast.makeText(getContext(), downloadData.getTitle() + " Error !\n" + msg, Toast.LENGTH_SHORT).show();

        // Rows are matched by the id assigned in displayMaps; an event for a row no longer present
        // is dropped after the toast.
        DownloadView downloadView = DownloadView.findByDownloadId(this, downloadData.getId());

        if (downloadView != null)
            downloadView.onError(downloadData, msg);
    }

    @Override
    public void onFinish(DownloadService.DownloadData downloadData, int totalByte) {

        DownloadView downloadView = DownloadView.findByDownloadId(this, downloadData.getId());

        if (downloadView != null)
            downloadView.onFinish(downloadData, totalByte);
    }

    @Override
    public void onStart(final DownloadService.DownloadData downloadData) {

        DownloadView downloadView = DownloadView.findByDownloadId(this, downloadData.getId());

        if (downloadView != null)
            downloadView.onStart(downloadData);
    }

    @Override
    public void onProgress(final DownloadService.DownloadData downloadData, int downloadProgress) {

        DownloadView downloadView = DownloadView.findByDownloadId(this, downloadData.getId());

        if (downloadView != null)
            downloadView.onProgress(downloadData, downloadProgress);
    }

    /**
     * Shared by every instance and only ever incremented, starting at 1.
     */
    public static int nextDownloadId = 1;

    public static final String TAG = "MapListView";
    private String icao;
}
