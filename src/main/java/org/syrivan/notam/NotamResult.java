/*
 * Carries the outcome of one NOTAM lookup: the source name, the queried identifier, the NOTAM text
 * when there is any, and a message shown otherwise. toString returns the text only while the valid
 * flag is set and the message in every other case; setText and setForceDownload are the only
 * methods that change that flag. It also receives cache-state callbacks, storing them as three
 * flags and a load time, and it is Serializable.
 */
package org.syrivan.notam;

import android.content.Context;

import java.io.Serializable;

import org.syrivan.aviatool.donate.R;
import org.syrivan.services.InternetCache.CacheStateListener;

public class NotamResult implements Serializable, CacheStateListener {
    private String source;
    private String text;
    private String query;
    private boolean valid;
    private String emptyText;
    private String message;
    private long timestamp;
    private boolean shared = false;
    private boolean saved = false;
    private boolean seen = false;
    
    public NotamResult(Context context, String source, String query)
    {
        // The message starts as the localized empty-NOTAM text and validity as false, so a result
        // that never receives text prints that message.
        this.emptyText = context.getString(R.string.notam_empty);
        this.setLastLoaded(System.currentTimeMillis());
        this.query = query;
        this.text = null;
        this.message = this.emptyText;
        this.source = source;
        this.valid = false;
    }
    
    public String getText()
    {
        return text;
    }
    
    public String getSource()
    {
        return source;
    }
    
    public void setText(String text)
    {
        if (text != null)
            valid = (text.replace("\n", "").replace("\r", "").replace("\t", "").trim().length() > 0);
        else
            valid = false;
        if (valid)
        {
            this.text = text;
        } else {
            this.text = null;
            // Invalid text resets the message to the empty text, replacing anything set earlier
            // through setMessage.
            this.message = emptyText;
        }
    }

    public void setMessage(String message)
    {
        this.message = message;
    }
    
    public boolean isValid()
    {
        return valid;
    }

    /**
     * Clears the validity flag; true keeps it. False makes toString return the message even after
     * valid text was set.
     */
    @Override
    public void setForceDownload(boolean val)
    {
        valid = valid && val;
    }
    
    @Override
    public String toString()
    {
        if (valid)
        {
            return text;
        } else {
            return message;
        }
    }

    @Override
    public void setLastLoaded(long lastLoaded) {
        this.timestamp = lastLoaded;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isAvailable() {
        return isValid();
    }

    @Override
    public void setFromCache(boolean isCached) {
        // The cache callbacks land under other names: from-cache goes to shared, stale to saved,
        // refreshed to seen.
        this.shared = isCached;
    }

    @Override
    public void setStale(boolean isStale) {
        saved = isStale;
    }

    @Override
    public void setRefreshed(boolean isRefreshed) {
        seen = isRefreshed;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isSeen() {
        return seen;
    }
}
