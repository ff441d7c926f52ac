package com.dev.app.talal.madah;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to the clients of a local service; serviceRef.get() returns the service. */
public class ServiceBinder<S extends Service> extends Binder
{
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
