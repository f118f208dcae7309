/*
 * Queues background downloads of the map files for every favorite airport. download sends one
 * request to ServerService that carries all favorite ICAO codes and asks for online maps only. The
 * service answers through ListReceiver, which starts a download for each returned map that is not
 * active and has no local file yet.
 */
package org.syrivan.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import org.syrivan.AviationTools;
import org.syrivan.downloadmanager.DownloadController;
import org.syrivan.mapindex.MapsRequest;
import org.syrivan.mapindex.MapsRequest.MapInfo;
import org.syrivan.views.MapListView;

public class DownloadFavorites
{
	private final Context context;
	private final ListReceiver receiver;

	public DownloadFavorites(Context context)
	{
		this.context = context;
		this.receiver = new ListReceiver();
	}

	/**
	 * Returns the number of favorites requested, or -1 when there are none, in which case nothing
	 * is sent.
	 */
	public int download()
	{
		// request maps for each fav
		List<String> favList = AviationTools.getInstance(context).getDatabase().getFavoritesIcao();
		if (favList == null || favList.size() <= 0)
			return -1;
		Intent intent = new Intent(context, ServerService.class);
		intent.putExtra("ICAO", TextUtils.join(",", favList));
		intent.putExtra("Type", 0);
		intent.putExtra("NoUserFiles", true);
		intent.putExtra("Receiver", receiver);
		context.startService(intent);
		return favList.size();
	}

	public class ListReceiver extends ResultReceiver
	{
		public ListReceiver()
		{
			// A Handler made with no arguments binds to the looper of the constructing thread.
			// This object must therefore be built on a thread that has a looper, and results are
			// delivered on that thread.
			super(new Handler());
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData)
		{
			super.onReceiveResult(resultCode, resultData);
			MapsRequest ml = (MapsRequest) resultData.getSerializable("Maps");
			if (ml.hasMaps())
			{
				// start download for each map
				DownloadController dc = new DownloadController(context);
				for (MapInfo mapInfo : ml.getMaps())
				{
					if (!mapInfo.isActive())
					{
						File local = MapListView.mapFile(context, mapInfo);
						// Maps whose file already exists are skipped, so calling download again
						// does not fetch maps already on disk.
						if (!local.exists())
						{
							dc.download(mapInfo.getId(), mapInfo.getUrl(), mapInfo.getName(), local.toString(), mapInfo.getReferer());
						}
					}
				}
			}
		}
	}
}
