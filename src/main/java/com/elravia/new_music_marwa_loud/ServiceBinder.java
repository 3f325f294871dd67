/*
 * Holds the service through a WeakReference, so the binder does not keep it reachable and a
 * client's get() can return null once it is collected.
 */
package com.elravia.new_music_marwa_loud;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind: it hands the bound
 * client a reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(final S service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
