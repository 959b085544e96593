/* STAND-IN: the AirBop push library's application base class (not rebuilt; no push service). */
package com.mivorio.dev794332.app1024400;

public class AirBopApplication extends android.app.Application {
}
