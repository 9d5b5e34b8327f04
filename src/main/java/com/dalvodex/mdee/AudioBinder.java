package com.dalvodex.mdee;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service. The reference is weak, so a client holding the
 * binder after the service is destroyed gets null.
 */
public class AudioBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public AudioBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
