/*
 * Adds no behaviour of its own: an abstract App for server apps, with both constructors and the
 * App0 initialization check.
 */
package CROSS.global.app;

import CROSS.local.interf.IApp;

public abstract class TAppServer extends App implements IApp {

    public static boolean app_initialized() {
        return App0.app_initialized();
    }    
    
    public TAppServer () {
        super();
    }

    public TAppServer(String appName) {
        super(appName);
    }
    
}
