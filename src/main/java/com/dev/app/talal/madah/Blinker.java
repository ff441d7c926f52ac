package com.dev.app.talal.madah;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start and stop. */
public class Blinker implements Runnable
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	public Blinker(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL_MILLIS);
	}

	public void stop()
	{
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		task.run();
		handler.postDelayed(this, INTERVAL_MILLIS);
	}
}
