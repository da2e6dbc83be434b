package com.mivorio.dev137436.app246761;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients; the service is held weakly so a client keeping the binder does not
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Clients get null from reference.get() once the service has been collected.
	 */
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<T>(service);
	}
}
