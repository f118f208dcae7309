/*
 * An IntentService that answers data requests one intent at a time on its worker thread. Each
 * intent carries an ICAO code, a numeric type and a force flag. The matching fetch method runs an
 * InternetCache with its own cache name and age limit. The result is put into a Bundle under a
 * type-specific key and sent back through the caller's ResultReceiver, with the type as the result
 * code. When load returns null, each fetch method substitutes a newly built object that can still
 * carry the cache flags.
 */
package org.syrivan.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import org.syrivan.AviationTools;
import org.syrivan.mapindex.MapsRequest;
import org.syrivan.mapindex.MapsRequest.MapList;
import org.syrivan.notam.NotamFetcher;
import org.syrivan.notam.NotamResult;
import org.syrivan.tools.LocalMapLoader;
import org.syrivan.weather.Metar;
import org.syrivan.weather.Taf;
import org.syrivan.weather.WeatherFetcher;
import org.syrivan.weather.WindAloft;

public class ServerService extends IntentService
{
	public ServerService()
	{
		super("ServerService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		ResultReceiver receiver = intent.getParcelableExtra("Receiver");
		String icao = intent.getStringExtra("ICAO");
		int type = intent.getIntExtra("Type", -1);
		boolean force = intent.getBooleanExtra("Force", false);
		// The payload always echoes ICAO, Type and Force, so a receiver can match an answer to its
		// request even when the fetch failed or the type is unknown.
		Bundle payload = new Bundle();
		payload.putString("ICAO", icao);
		payload.putInt("Type", type);
		payload.putBoolean("Force", force);
		try
		{
			// Result keys by type: 1 is METAR, 2 is TAF, 3 is NOTAM, 6 is Winds and 0 is Maps. Any
			// other type sends only the echoed fields.
			switch (type)
			{
				case 1:
					payload.putSerializable("METAR", fetchMetar(icao, force));
					break;
				case 2:
					payload.putSerializable("TAF", fetchTaf(icao, force));
					break;
				case 3:
					payload.putSerializable("NOTAM", fetchNotam(icao, force));
					break;
				case 6:
					payload.putSerializable("Winds", fetchWinds(icao, force));
					break;
				case 0:
					// When NoUserFiles is true, as DownloadFavorites sends it, the maps from
					// LocalMapLoader are left out and only the online list is returned.
					boolean noUserFiles = intent.getBooleanExtra("NoUserFiles", false);
					// load online maps 
					MapsRequest ml = fetchMaps(icao, force);
					// load user maps 
					if (!noUserFiles)
					{
						MapList userMaps = LocalMapLoader.loadUserMaps(this, icao);
						if (userMaps != null && userMaps.size() > 0)
						{
							// add user maps to online map list
							if (ml == null)
								ml = new MapsRequest();
							// User maps are appended after the online maps in the same list, and
							// the request is marked as containing them.
							ml.setUserMaps(true);
							ml.getMaps().addAll(userMaps);
						}
					}
					payload.putSerializable("Maps", ml);
					break;
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, and the partial payload is still sent, so a supplied
			// receiver always gets an answer.
			Log.e("ServerService", "onHandleIntent()", e);
		}
		if (receiver != null)
			receiver.send(type, payload);
	}

	/* Cache Functions */
	private NotamResult fetchNotam(String icao, boolean force)
	{
		// A maxAge of 600,000 ms means a cached result older than ten minutes triggers a new
		// download; the METAR, TAF and WINDS caches use the same limit.
		InternetCache<NotamResult> cache = new InternetCache<NotamResult>("NOTAM", 600000)
		{
			@Override
			public NotamResult download(String icao)
			{
				return loadNotam(icao);
			}

			public NotamResult loadNotam(String icao)
			{
				// Source and language are read at download time, so changed settings apply to the next
				// fetch.
				String u = AviationTools.getInstance(ServerService.this).getAppHelper().getNotamSource();
				String p = AviationTools.getInstance(ServerService.this).getAppHelper().getLanguage();
				NotamFetcher nf = new NotamFetcher(ServerService.this);
				return nf.fetchNotam(icao, u, p);
			}
		};
		cache.setForceDownload(force);
		NotamResult lastNotam = cache.load(icao);
		if (lastNotam == null)
		{
			lastNotam = new NotamResult(this, "Unknown", icao);
			// applyState copies the flags from the failed load onto the placeholder when its class
			// implements CacheStateListener.
			cache.applyState(lastNotam);
		}
		return lastNotam;
	}

	private Metar fetchMetar(String icao, boolean force)
	{
		InternetCache<Metar> cache = new InternetCache<Metar>("METAR", 600000)
		{
			@Override
			public Metar download(String icao)
			{
				return loadMetar(icao);
			}

			public Metar loadMetar(String icao)
			{
				return WeatherFetcher.fetchMetar(icao);
			}
		};
		cache.setForceDownload(force);
		Metar lastMetar = cache.load(icao);
		if (lastMetar == null)
		{
			lastMetar = new Metar();
			cache.applyState(lastMetar);
		}
		return lastMetar;
	}

	private Taf fetchTaf(String icao, boolean force)
	{
		InternetCache<Taf> cache = new InternetCache<Taf>("TAF", 600000)
		{
			@Override
			public Taf download(String icao)
			{
				return loadTaf(icao);
			}

			public Taf loadTaf(String icao)
			{
				return WeatherFetcher.fetchTaf(icao);
			}
		};
		cache.setForceDownload(force);
		Taf lastTaf = cache.load(icao);
		if (lastTaf == null)
		{
			lastTaf = new Taf();
			cache.applyState(lastTaf);
		}
		return lastTaf;
	}

	private WindAloft fetchWinds(String icao, boolean force)
	{
		InternetCache<WindAloft> cache = new InternetCache<WindAloft>("WINDS", 600000)
		{
			@Override
			public WindAloft download(String icao)
			{
				return loadWinds(icao);
			}

			public WindAloft loadWinds(String icao)
			{
				WindAloft wl = new WindAloft(icao);
				return wl.load();
			}
		};
		cache.setForceDownload(force);
		WindAloft lastWinds = cache.load(icao);
		if (lastWinds == null)
		{
			lastWinds = new WindAloft(icao);
			cache.applyState(lastWinds);
		}
		return lastWinds;
	}

	private MapsRequest fetchMaps(String icao, boolean force)
	{
		// A maxAge of 43,200,000 ms means map lists are reused for up to twelve hours before the
		// network is tried again.
		InternetCache<MapsRequest> cache = new InternetCache<MapsRequest>("MAPS", 43200000)
		{
			@Override
			public MapsRequest download(String icao)
			{
				return loadMaps(icao);
			}

			public MapsRequest loadMaps(String icao)
			{
				MapsRequest ml = new MapsRequest();
				return ml.requestMaps(icao);
			}
		};
		cache.setForceDownload(force);
		MapsRequest lastMaps = cache.load(icao);
		if (lastMaps == null)
		{
			lastMaps = new MapsRequest();
			cache.applyState(lastMaps);
		}
		return lastMaps;
	}
}
