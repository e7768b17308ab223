/*
 * Binds to and starts IssueDownloadService2 and hands it the Callback's progress and finish
 * handlers. After bind, the ServiceConnection receives the service, installs both handlers and
 * calls onServiceReady; getService returns null before that and after a disconnect. Because the
 * service is also started, it can outlive unbind, which only detaches the progress handler and the
 * binding.
 */
package com.dorvavo.magclonerreader.downloaders;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.dorvavo.magclonerreader.utils.Logger;

public class DownloadServiceConnector {

	private static final String TAG = "DownloadServiceTool";
	private boolean bound;
	private IssueDownloadService2 service;
	private Callback callback;

	/**
	 * INTERFACES
	 */
	public interface Callback {
		Handler getProgressHandler();

		Handler getFinishHandler();

		void onServiceReady();
	}

	/**
	 * CONSTRUCTOR
	 */
	public DownloadServiceConnector(Callback callback) {
		this.callback = callback;
	}

	/**
	 * BINDER
	 */
	public void bind(Context context) {
		if (!bound) {
			Intent i = new Intent(context, IssueDownloadService2.class);
			context.bindService(i, connection, Context.BIND_AUTO_CREATE);
			context.startService(i);
			// bound turns true at once, before the connection arrives, so a second bind in that
			// window neither binds again nor sets the handlers.
			bound = true;
			Logger.log(TAG, "BindService");
		} else {
			// On a repeat call both handlers are given back. This happens once the
			// connection has delivered the service.
			if (service != null) {
				service.setUiProgressHandler(callback.getProgressHandler());
				service.setFinishHandler(callback.getFinishHandler());
			}
		}
	}

	public void unbind(Context context) {
		try {
			if (bound) {
				Logger.log(TAG, "UnbindService");
				if (service != null) {
					// Only the progress handler is cleared; the finish handler stays set on the
					// service.
					service.setUiProgressHandler(null);
				}
				context.unbindService(connection);
				bound = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * RUNTIME
	 */
	public IssueDownloadService2 getService() {
		return service;
	}

	/**
	 * INTERNAL
	 */
	private ServiceConnection connection = new ServiceConnection() {

		/**
		 * passes the callback's handlers to the service
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ((IssueDownloadService2.DownloadBinder) binder).getService();
			service.setUiProgressHandler(callback.getProgressHandler());
			service.setFinishHandler(callback.getFinishHandler());

			if (callback != null) {
				callback.onServiceReady();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the reference is dropped; bound stays true, so a later bind call will not
			// rebind.
			service = null;
		}
	};
}
