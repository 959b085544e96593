/*
 * Points MivorioApplication's static foregroundListener at its handleForegroundChange method. init
 * has to run before any foreground change is to be handled.
 */
package com.mivorio.dev794332.app1024400;

/** Start-up work of MivorioApplication.onCreate. */
final class AppStartup {

    private AppStartup() {
    }

    /** Lets the application's foreground changes reach BackgroundNotifier. */
    static void init() {
        MivorioApplication.foregroundListener = MivorioApplication::handleForegroundChange;
    }
}
