/*
 * Keeps the screen on and wakes the device through one static full wake lock shared by all
 * callers; lockOn creates and acquires it, and lockOff releases it if held.
 */
package com.velleren.cameratrigger;

import android.content.Context;
import android.os.PowerManager;

public class UtilWakeLock
{
    private static PowerManager.WakeLock wl = null;
    private static PowerManager pm = null;
    
    public static void lockOn(Context context)
    {
    	if(pm==null)
    		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    	if (wl == null)
        {
            //Lazy initializing the wake lock.
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CameraTriggerPro");
            wl.acquire();
        }
        else if (!wl.isHeld())
        {
        	wl.acquire(); 
        }
    }
    
	public static void lockOff(Context context)
    {
        if ( (wl != null) && wl.isHeld())
        {
            wl.release();
        }
    }
}
