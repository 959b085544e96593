/*
 * Counts started activities to tell a static listener when the app enters or leaves the
 * foreground. MultiDex is installed when the base context attaches. onCreate then registers the
 * lifecycle counter, stores the application context and resources in static fields, and
 * initialises AppStartup and AdLoader. handleForegroundChange routes a foreground flag to
 * BackgroundNotifier.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

public class MivorioApplication
    extends AirBopApplication
{
    /**
     * Null until onCreate runs; getAppContext returns it.
     */
    private static Context appContext;
    private static Resources resources;

    /**
     * Optional and nullable; each lifecycle callback checks it before calling.
     */
    public static ForegroundListener foregroundListener;
    /**
     * Number of started activities minus stopped ones.
     */
    public int                       activityCount = 0;

    public interface ForegroundListener
    {
        public void onForegroundChanged(boolean foreground);
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Must run before classes from secondary dex files are loaded, so it sits in the earliest
        // application callback.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityStarted(Activity activity)
            {
                // Switching activities starts the new one before stopping the old, so the count
                // goes 1, 2, 1 without reaching 0, and no background change is reported.
                activityCount++;

                // The first started activity means the app came to the foreground
                if (activityCount == 1 && foregroundListener != null)
                {
                    foregroundListener.onForegroundChanged(true);
                }

            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                activityCount--;
                if (activityCount == 0 && foregroundListener != null)
                {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                //Not in use
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
                //Not in use
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
                //Not in use
            }


            @Override
            public void onActivityDestroyed(Activity activity)
            {
                //Not in use
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
                //Not in use
            }
        });
        resources = getResources();
        // Assigned before the init calls below, so getAppContext returns non-null while they run.
        appContext = getApplicationContext();
        AppStartup.init();

        AdLoader.init(this);
    }

    static void handleForegroundChange(boolean foreground)
    {
	    // True goes to onForeground; false passes the stored application context to onBackground.
	    if (foreground)
	    {
	        BackgroundNotifier.onForeground();
	    }
	    else
	    {
	    	BackgroundNotifier.onBackground(appContext);
	    }
    }
}
