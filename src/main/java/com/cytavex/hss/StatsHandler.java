/*
 * Handles messages on the given Looper's thread and calls back into the shared HSSStatsManager.
 * MSG_PROCESS_PENDING runs processPendingStats unconditionally, and any unrecognised what code is
 * dropped.
 */
package com.cytavex.hss;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class StatsHandler extends Handler
{
	final HSSStatsManager manager;
	
	StatsHandler(HSSStatsManager stats, Looper mLooper)
	{
	    super(mLooper);
	    manager = stats;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
	    switch (msg.what)
		{
            case HSSStatsManager.MSG_PROCESS_PENDING:
                manager.processPendingStats();
                break;
            case HSSStatsManager.MSG_PERIODIC:
                // periodic message, only acted on while the session is active
                if(manager.session.isActive())
                {
                    manager.sendPeriodicStats();
                }
                break;
            default:
                break;
		}
	}
}
