/*
 * Keeps one shared AdConfig, created when InstanceHolder is first used.
 */
package com.mivorio.dev794332.app1024400;

public final class AdConfig {

    static final class InstanceHolder {
        public static final AdConfig instance = new AdConfig();
    }

    private AdConfig() {
    }
}
