package com.mivorio.dev137436.app246761;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls a tick on the main thread every interval while running. The owner posts task to start
 * it and sets running; clearing running (and removing task) stops it.
 */
public class BlinkController
{
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500;
	boolean running;
	final Runnable task;

	public BlinkController(final Runnable tick)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				tick.run();

				// Checked after the tick, so a tick can clear running to make itself the last one.
				if (running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
