/*
 * Shows one DownloadData as a row with a button, a progress bar and a cancel button, where the
 * button either starts a download or opens the file already on disk. Callers attach start and
 * cancel listeners, and download events arrive through the DownloadListener callbacks, which drive
 * the progress bar and the error flag. updateView picks the button icon from that flag and from
 * whether the file exists, and reset returns the row to its idle look before redrawing. Static
 * helpers walk a container's direct children to find, refresh or reset each DownloadView.
 */
package org.syrivan.downloadmanager;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.Locale;

import org.syrivan.aviatool.donate.R;

public class DownloadView extends LinearLayout
        implements DownloadController.DownloadListener {

    private TextView downloadButton;
    private ProgressBar progressBar;
    private ImageButton cancelButton;
    private DownloadService.DownloadData downloadData;
    /**
     * Set through setError by the listener callbacks; while true it takes precedence over the
     * existing-file icon.
     */
    private boolean error;

    public DownloadView(Context context) {
        super(context);
        init(context);
    }

    public DownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DownloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Resolves a theme attribute, so the icons follow the current theme; a theme that leaves the
     * attribute unset gives null.
     */
    public Drawable resolveAttrDrawable(int attr) {
        TypedArray attrs = getContext().obtainStyledAttributes(new int[]{attr});
        Drawable drawable = attrs.getDrawable(0);
        attrs.recycle();
        return drawable;
    }

    private void init(Context context) {
        // Must run before the findViewById calls, since the child views come from this layout
        // attached to the view itself.
        inflate(getContext(), R.layout.view_download, this);
        error = false;
        downloadButton = (Button) findViewById(R.id.download_button);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
        cancelButton = (ImageButton) findViewById(R.id.download_cancel);
        setIndeterminate(false);
        setMax(100);
        setProgress(0);
    }

    public void setDownloadData(DownloadService.DownloadData data){
        downloadData = data;
        updateView();
    }

    public DownloadService.DownloadData getDownloadData() {
        return downloadData;
    }

    /**
     * Icon order is error first, then existing file, then download, so a failed retry keeps the
     * error icon even when an older copy of the file is on disk.
     */
    public void updateView() {
        if (downloadData != null) {
            setText(downloadData.getTitle());
            if (error) {
                setDrawable(resolveAttrDrawable(R.attr.ic_error));
            } else if (downloadData.fileExists()) {
                setDrawable(resolveAttrDrawable(R.attr.ic_storage));
            } else {
                setDrawable(resolveAttrDrawable(R.attr.ic_download));
            }
        } else {
            // Without data the button is disabled, since its click handler reads downloadData.
            setButtonEnabled(false);
            setText("");
            setDrawable(resolveAttrDrawable(R.attr.ic_error));
        }
    }

    public void setDrawable(Drawable drawable) {
        // API 17 added relative compound drawables, which put the icon on the start side in
        // right-to-left layouts; the older setCompoundDrawables needs explicit bounds, taken here
        // from the drawable's minimum size.
        if (Build.VERSION.SDK_INT >= 17) {
            downloadButton.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        } else {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            downloadButton.setCompoundDrawables(drawable, null, null, null);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setOnDownloadStart(final OnClickListener listener) {
        if (listener != null) {
            downloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One click target serves both actions: a missing file starts a download and
                    // disables the button until reset, while an existing file is opened.
                    if (!downloadData.fileExists()) {
                        setProgressVisible(true);
                        setButtonEnabled(false);
                        listener.onClick(DownloadView.this);
                    } else {
                        openFile();
                    }
                }
            });
        } else {
            downloadButton.setOnClickListener(null);
        }
    }

    public Uri getFileUri(File file) {
        // Before Android M a file Uri is returned directly; from M a content Uri from the
        // FileProvider registered under the package name plus ".provider" is tried, falling back
        // to a file Uri if that throws or gives null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Uri.fromFile(file);
        } else {
            try {
                Uri uri = FileProvider.getUriForFile(getContext(),
                        getContext().getApplicationContext()
                                .getPackageName() + ".provider", file);
                if (uri != null) {
                    return uri;
                }
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
            return Uri.fromFile(file);
        }
    }

    public void openFile() {
        File file = new File(downloadData.getPath());
        if (file.exists()) {
            try {
                String mimeType = MimeTypeMap
                        .getSingleton()
                        .getMimeTypeFromExtension(getFileExtension(file));
                Uri uri = getFileUri(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                // NEW_TASK because the view's context may not be an Activity; the read grant lets
                // the viewing app open a content Uri from the FileProvider.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Crashlytics.logException(ex);
                Toast.makeText(getContext(),
                        getContext().getString(R.string.noapp_pdf),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(),
                    getContext().getString(R.string.file_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static String getFileExtension(File file) {
        String extension = null;
        String filename = file.getName();
        int i = filename.lastIndexOf('.');
        // Keeps the text after the last dot only when that dot is neither first nor last, e.g.
        // "Chart.PDF" gives "pdf" while ".nomedia" and "chart." give null.
        if (i > 0 && i < filename.length() - 1) {
            extension = filename.substring(i + 1).toLowerCase();
        }
        return extension;
    }

    public void setOnCancel(final OnClickListener listener) {
        if (listener != null) {
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is reset before the listener runs, so it looks idle even if no
                    // further download event arrives.
                    reset();
                    listener.onClick(DownloadView.this);
                }
            });
        } else {
            cancelButton.setOnClickListener(null);
        }
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE:GONE);
    }

    public void setCancelVisible(boolean visible) {
        cancelButton.setVisibility(visible ? VISIBLE:GONE);
    }

    public void setText(CharSequence chars) {
        setText(chars != null ? chars.toString() : "");
    }

    public void setText(String text) {
        downloadButton.setText(text);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setError(boolean error) {
        this.error = error;
        updateView();
    }

    public void setButtonEnabled(boolean enabled) {
        downloadButton.setEnabled(enabled);
    }

    /**
     * Searches direct children only and returns the first view whose data has that id.
     */
    public static DownloadView findByDownloadId(ViewGroup container, int downloadId) {
        if (container == null) return null;
        for (int index = 0; index < container.getChildCount(); index++) {
            View view = container.getChildAt(index);
            if (view instanceof DownloadView) {
                DownloadView downloadView = (DownloadView) view;
                DownloadService.DownloadData downloadingData = downloadView.getDownloadData();
                if (downloadingData != null && downloadingData.getId() == downloadId) {
                    return downloadView;
                }
            }
        }
        return null;
    }

    public static void refreshAll(ViewGroup container) {
        if (container == null) return;
        for (int index = 0; index < container.getChildCount(); index++) {
            View view = container.getChildAt(index);
            if (view instanceof DownloadView) {
                ((DownloadView) view).updateView();
            }
        }
    }

    public static void resetAll(ViewGroup container) {
        if (container == null) return;
        for (int index = 0; index < container.getChildCount(); index++) {
            View view = container.getChildAt(index);
            if (view instanceof DownloadView) {
                ((DownloadView) view).reset();
            }
        }
    }

    public void reset() {
        setButtonEnabled(true);
        setProgressVisible(false);
        setCancelVisible(false);
        setMax(100);
        setProgress(0);
        // Left indeterminate while hidden; onStart switches back to a determinate bar when a
        // download begins.
        setIndeterminate(true);
        updateView();
    }

    @Override
    public void onStart(DownloadService.DownloadData data) {
        setProgress(0);
        setMax(100);
        setIndeterminate(false);
        setCancelVisible(true);
        setProgressVisible(true);
    }

    @Override
    public void onProgress(DownloadService.DownloadData data, int progress) {
        setProgress(progress);
        // E.g. title "Chart" at 42 shows "Chart (42%)"; reset's updateView later restores the
        // plain title.
        setText(String.format(Locale.getDefault(),
                "%s (%d%%)", data.getTitle(), progress));
    }

    @Override
    public void onFinish(DownloadService.DownloadData data, int success) {
        reset();
        // Only code 1 marks an error; a download stopped by a cancel (2) returns to its normal
        // icon like a finished one.
        if (success == 1) {
            setError(true);
        } else {
            setError(false);
        }
    }

    @Override
    public void onCanceled() {

    }

    @Override
    public void onDestroyed() {

    }

    @Override
    public void onError(DownloadService.DownloadData data, String error) {
        reset();
        setError(true);
    }
}
