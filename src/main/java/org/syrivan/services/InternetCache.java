/*
 * Loads a value for a key by trying a fresh row from DatabaseCache first, then the subclass's
 * download, then any older cached row as a fallback. Subclasses supply download; cacheName becomes
 * the DatabaseCache type, and maxAge becomes the freshness limit in milliseconds. Each load resets
 * four flags, sets them according to the path that produced the result, and stores a downloaded
 * value as a new cache row. applyState then pushes the flags and lastLoaded into the result when
 * it implements CacheStateListener. The flags belong to the instance, so they describe only the
 * most recent load.
 */
package org.syrivan.services;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.syrivan.AviationTools;
import org.syrivan.tools.NetworkUtils;

public abstract class InternetCache<T>
{
	public interface CacheStateListener
	{
		void setForceDownload(boolean forceDownload);

		void setStale(boolean stale);

		void setRefreshed(boolean refreshed);

		void setFromCache(boolean cacheUpdate);

		void setLastLoaded(long lastLoaded);
	}

	private String cacheName = "";
	private long maxAge = 0;
	private boolean fromCache = false;
	private boolean staleUsed = false;
	private boolean refreshed = false;
	private boolean cacheable = true;
	private long lastLoaded = 0;
	private boolean forceDownload;

	public InternetCache(String cacheName, long maxAge)
	{
		this.cacheName = cacheName;
		this.maxAge = maxAge;
		this.forceDownload = false;
	}

	/**
	 * load calls this after the cache check fails or is skipped by forceDownload, and only when
	 * the network is available. Returning null or throwing makes load fall back to the newest
	 * cached row.
	 */
	public abstract T download(String key);

	/**
	 * Null results, and results that do not implement CacheStateListener, are returned untouched.
	 */
	public T applyState(T result)
	{
		if (result != null)
		{
			if (result instanceof CacheStateListener)
			{
				CacheStateListener stateListener = (CacheStateListener) result;
				stateListener.setStale(isStale());
				stateListener.setRefreshed(isRefreshed());
				stateListener.setFromCache(isCacheable());
				stateListener.setForceDownload(isFromCache());
				stateListener.setLastLoaded(lastLoaded);
			}
		}
		return result;
	}

	public T load(String key)
	{
		// A new DatabaseCache is opened on each call, with cacheName as its type, so entries from
		// different caches under the same key stay apart.
		SQLiteDatabase database = AviationTools.getInstance().getDatabase().getDatabase();
		DatabaseCache<T> dc = new DatabaseCache<T>(database, cacheName);
		T result = null;
		DatabaseCache<T>.CacheEntry entry = null;
		// Use cache ?
		setFromCache(false);
		setStale(false);
		setRefreshed(false);
		setCacheable(false);
		try
		{
			entry = dc.get(key);
			if (entry != null)
			{
				// A forced download skips the cached value but keeps entry, so that row can still
				// serve as the fallback if the download fails. Without force and with a maxAge of
				// 600,000, a row written 9 minutes ago is returned directly, while one written 11
				// minutes ago falls through to the network.
				if (!isForceDownload())
				{
					// A value that could not be read back counts as missing.
					if (!(entry.isExpired(maxAge)) && entry.getValue() != null)
					{
						// Use cache
						setStale(true);
						setRefreshed(false);
						setFromCache(true);
						setLastLoaded(entry.getDate());
						setCacheable(false);
						Log.d("InternetCache<T>", "-> Found valid cache for " + key + " (" + cacheName + ")");
						result = entry.getValue();
						result = applyState(result);
						return result;
					}
					else
					{
						// Refresh cache needed
						Log.d("InternetCache<T>", "-> Found expired cache for " + key + " (" + cacheName + ")");
					}
				}
				else
				{
					// Forced internet download (no cache)
					Log.d("InternetCache<T>", "-> Internet download forced (no cache) for " + key + " (" + cacheName + ")");
				}
			}
			else
			{
				// Can't find any cache
				Log.d("InternetCache<T>", "-> Can't find any cache for " + key + " (" + cacheName + ")");
			}
		}
		catch (Exception ex)
		{
			// A failing cache read is only logged. entry may then stay null, and load continues to
			// the network.
			Log.e("InternetCache<T>", "-> Can't load from cache  for " + key + " (" + cacheName + ") !", ex);
		}
		// The network check runs after any cache miss, including an expired or unreadable entry.
		// With no network, the result stays null and the cacheable flag is set.
		try
		{
			// Internet Check
			if (!NetworkUtils.isNetworkAvailable(AviationTools.getInstance()))
			{
				// Internet not available
				Log.w("InternetCache<T>", "-> No valid internet connection for " + key + " (" + cacheName + ")");
				setCacheable(true);
				result = null;
			}
			else
			{
				// Internet available
				Log.d("InternetCache<T>", "-> Loading from internet...");
				try
				{
					// Load from internet
					result = download(key);
					if (result != null)
					{
						// Internet valid
						Log.d("InternetCache<T>", "-> Successfully loaded from internet for " + key + " (" + cacheName + ") !");
						setStale(false);
						setRefreshed(false);
						setFromCache(true);
						setCacheable(false);
						// A downloaded value is stamped with the device's current time.
						setLastLoaded(System.currentTimeMillis());
					}
					else
					{
						// Internet return null
						Log.w("InternetCache<T>", "-> Internet return <null> for " + key + " (" + cacheName + ")");
					}
				}
				catch (Exception ex2)
				{
					Log.e("InternetCache<T>", "-> Internet load failed for " + key + " (" + cacheName + ") : " + ex2.getMessage(), ex2);
					setCacheable(true);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e("InternetCache<T>", "-> Can't load from internet for " + key + " (" + cacheName + ") : " + ex.getMessage(), ex);
			setCacheable(true);
		}
		// All is good
		if (result != null)
		{
			// Save to cache
			try
			{
				Log.d("InternetCache<T>", "-> Saving cache for " + key + " (" + cacheName + ")");
				// Each successful download adds a row; older rows remain, and only the newest is
				// read next time. A failed save is only logged, and the downloaded value is still
				// returned.
				dc.save(result, key);
			}
			catch (Exception ex2)
			{
				Log.e("InternetCache<T>", "-> Can't save cache for " + key + " (" + cacheName + ") : " + ex2.getMessage(), ex2);
			}
		}
		else
		{
			// Invalid internet data: use expired cache if exists
			if (entry != null)
			{
				try
				{
					// Reached when there is no network, the download failed or the download
					// returned null. The cached row is used however old it is. If its value could
					// not be deserialized, the result is still null even though the flags are set
					// for a cache value.
					setStale(true);
					setRefreshed(true);
					setFromCache(true);
					setCacheable(false);
					setLastLoaded(entry.getDate());
					result = entry.getValue();
					Log.w("InternetCache<T>", "-> Invalid internet data, using expired cache value for " + key + " (" + cacheName + ") !");
				}
				catch (Exception ex2)
				{
					Log.e("InternetCache<T>", "-> Can't get last saved cache for " + key + " (" + cacheName + ") !", ex2);
				}
			}
		}
		// Applies the flags from whichever path ran. With no cached row and no download, the
		// result is null and applyState does nothing.
		result = applyState(result);
		return result;
	}

	/**
	 * The setting persists across load calls on this instance until it is changed.
	 */
	public void setForceDownload(boolean forceDownload)
	{
		this.forceDownload = forceDownload;
	}

	public boolean isForceDownload()
	{
		return forceDownload;
	}

	private void setFromCache(boolean fromCache)
	{
		this.fromCache = fromCache;
	}

	private void setStale(boolean stale)
	{
		this.staleUsed = stale;
	}

	private void setRefreshed(boolean refreshed)
	{
		this.refreshed = refreshed;
	}

	private void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	private void setLastLoaded(long lastLoaded)
	{
		this.lastLoaded = lastLoaded;
	}

	public boolean isFromCache()
	{
		return fromCache;
	}

	public boolean isStale()
	{
		return staleUsed;
	}

	public boolean isRefreshed()
	{
		return refreshed;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}
}
