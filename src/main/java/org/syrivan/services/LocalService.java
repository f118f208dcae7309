/*
 * An Android service that can be both bound and started. Binding returns a LocalBinder whose
 * getService hands in-process clients this service instance. Each start spawns a new thread that
 * sleeps ten times for one second and then ends. START_STICKY asks the system to restart the
 * service if it is killed.
 */
package org.syrivan.services;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class LocalService extends Service
{
	public class LocalBinder extends Binder
	{
		public LocalService getService()
		{
			return LocalService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// The work runs off the main thread so onStartCommand returns at once, and overlapping
		// starts each get their own thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				doWork(intent, startId);
			}
		}).start();
		return Service.START_STICKY;
	}

	private void doWork(final Intent intent, final int startId)
	{
		for (int i = 0; i < 10; i++)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only logged, and the loop goes on to the next one-second sleep.
				Log.e("LocalService", "startWorker()", e);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
	}
}
