/*
 * Responds to any event on the watched path by calling checkRoot(null) on the owning
 * SecurityManager.
 */
package com.cytavex.hss;

import android.os.FileObserver;

class FileWatcher extends FileObserver
{
	final SecurityManager owner;
	
	FileWatcher(SecurityManager sm, String path, int mask)
	{
        super(path, mask);
        owner = sm;
    }

    @Override
    public void onEvent(int event, String path)
    {
    	owner.checkRoot(null);
    }    
}
