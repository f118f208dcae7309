/*
 * Sends download and cancel commands to DownloadService as service intents, and listens on a local
 * broadcast channel for that service's status reports. Each broadcast carries a "type" extra:
 * PROGRESS, FINISH, ERROR, CANCELED or DESTROY. The receiver turns it into the matching
 * DownloadListener call. Broadcasts arrive only between register() and unregister(), which must be
 * called in pairs. With no listener set, events are received but dropped.
 */
package org.syrivan.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class DownloadController {
	
	private final Context context;
	private DownloadListener listener;	
	private BroadcastReceiver receiver;
	private IntentFilter filter;
	private boolean registered;
	/**
	 * Queue size from the last PROGRESS, FINISH or ERROR broadcast; reset to 0 on CANCELED or
	 * DESTROY.
	 */
	private int total;
	/**
	 * Queue position from the same broadcasts as total, and reset the same way.
	 */
	private int position;
	
	/**
	 * Callbacks run on the main thread, because local broadcasts are delivered there.
	 */
	public static interface DownloadListener {
		public void onStart(DownloadService.DownloadData data);
		public void onError(DownloadService.DownloadData data, String error);
		public void onProgress(DownloadService.DownloadData data, int progress);
		public void onFinish(DownloadService.DownloadData data, int success);
		public void onDestroyed();
		public void onCanceled();
	}
	
	public DownloadController(Context context) {
		this.context = context;
		this.receiver = getBroadcastReceiver();
		this.filter = getIntentFilter();
		this.registered = false;
		this.listener = null;
		this.total = 0;
		this.position = 0;
	}
	
	public void setListener(DownloadListener downloadListener) {
		this.listener = downloadListener;
	}
	
	public void register() {
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
		registered = true;
	}

	public void unregister() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
		registered = false;		
	}
	
	/**
	 * Stops only the download in progress; the service reports back through a CANCELED broadcast.
	 */
	public void cancel() {
		Intent intent = new Intent(getContext(), DownloadService.class);
		intent.setAction("org.syrivan.services.DownloadService.CANCEL_CURRENT");
		getContext().startService(intent);	
	}
	
	/**
	 * Packs the five values into a DownloadData with chained setters and hands it to queue.
	 */
	public void download(int id, String url, String title, String path, String referer) {
		queue(new DownloadService.DownloadData().setId(id).setUrl(url).setTitle(title).setPath(path).setReferer(referer));
	}
	
	/**
	 * Sent as a start-service command each time. The DownloadData is put in the "data" extra and
	 * comes back in the same extra on each status broadcast.
	 */
	public void queue(DownloadService.DownloadData data) {
		Intent intent = new Intent(getContext(), DownloadService.class);
		intent.setAction("org.syrivan.services.DownloadService.DOWNLOAD");
		intent.putExtra("data", data);
		getContext().startService(intent);
	}

	/**
	 * A progress value of exactly 0 marks the start of a download, so it becomes onStart; any
	 * other value, such as 35, becomes onProgress(data, 35).
	 */
	private void notifyProgress(DownloadService.DownloadData data, int progress) {
		if (listener != null) {
			if (progress == 0) {
				listener.onStart(data);
			} else {
				listener.onProgress(data, progress);
			}
		}
	}

	private void notifyFinish(DownloadService.DownloadData data, int success) {
		if (listener != null) {
			listener.onFinish(data, success);
		}
		
	}
	
	private void notifyError(DownloadService.DownloadData data, String error) {
		if (listener != null) {
			listener.onError(data, error);
		}
		
	}
	
	private void notifyCanceled() {
		if (listener != null) {
			listener.onCanceled();
		}		
	}
	
	private void notifyDestroyed() {
		if (listener != null) {
			listener.onDestroyed();
		}
	}
	
	private BroadcastReceiver getBroadcastReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String type = intent.getStringExtra("type");
				if ("PROGRESS".equals(type)) {
					total = intent.getIntExtra("total", 0);
					position = intent.getIntExtra("position", 0);
					notifyProgress((DownloadService.DownloadData) intent.getSerializableExtra("data"), intent.getIntExtra("progress", 0));
				} else if ("FINISH".equals(type)) {
					total = intent.getIntExtra("total", 0);
					position = intent.getIntExtra("position", 0);
					// When the broadcast has no "success" extra, the value passed on is 1.
					notifyFinish((DownloadService.DownloadData) intent.getSerializableExtra("data"), intent.getIntExtra("success", 1));
				} else if ("ERROR".equals(type)) {
					total = intent.getIntExtra("total", 0);
					position = intent.getIntExtra("position", 0);
					// The error text comes from the "message" extra and is null if the service did
					// not set one.
					notifyError((DownloadService.DownloadData) intent.getSerializableExtra("data"), intent.getStringExtra("message"));
				} else if ("CANCELED".equals(type)) {
					// Cancel and destroy reports carry no queue figures, so the stored counts are
					// cleared.
					total = 0;
					position = 0;
					notifyCanceled();
				} else if ("DESTROY".equals(type)) {
					total = 0;
					position = 0;
					notifyDestroyed();
				}
			}
		};
	}
	
	/**
	 * Matches only the BROADCAST action, which is the single channel the service uses for every
	 * status type.
	 */
	private IntentFilter getIntentFilter() {
		return new IntentFilter("org.syrivan.services.DownloadService.BROADCAST");
	}
	
	/**
	 * Protected so subclasses can supply a different context for broadcasts and service intents.
	 */
	protected Context getContext() {
		return context;
	}

}
