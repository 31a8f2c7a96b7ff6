package com.cytavex.hss;

import android.content.Context;

import java.io.File;

import javax.security.auth.x500.X500Principal;

class RootDetector 
{
	static
	{
		new X500Principal("CN=Android Debug,O=Android,C=US");
	}
	
	/**
	 * Try to detect if the device is rooted.
	 * 
	 * @param context context used to look up installed packages
	 * @return true if a root package or su binary was found
	 */
    public static synchronized boolean isDeviceRooted(Context context)
    {
    	long start = System.nanoTime();
    	
    	//check root apk
    	try
    	{
    		// A missing package makes the lookup throw, and the catch moves on to the next check.
    		context.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
    		
    		return true;
    	}
    	catch (Exception e)
    	{
    	}
    	
    	try
    	{
    		context.getPackageManager().getApplicationInfo("eu.chainfire.supersu", 0);
    		
    		return true;
    	}
    	catch (Exception e)
    	{
    	}
    	
    	//and su binary
    	if(new File("/system/app/Superuser.apk").exists()) { return true; }
    	if(new File("/system/xbin/su").exists()) { return true; }
    	if(new File("/system/bin/su").exists()) { return true; }
    	
    	long end = System.nanoTime();
    	
    	end = (end - start) / 1000000;
    	
    	return false;
    }
}
