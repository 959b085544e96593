/*
 * Static fields shared across the process; the private constructor blocks instances.
 */
package com.mivorio.dev794332.app1024400;

/**
 * State of the dashboard's last launch; reset after every launch.
 */
final class NavigationState {
    static boolean pendingTransition;
    static int state;

    private NavigationState() {
    }
}
