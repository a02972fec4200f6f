package org.ut3.port.host;

import android.app.Application;

import java.io.File;
import java.security.Security;

/**
 * The application the Robolectric host runs the app in: what a device has and the host lacks is
 * put in place before any activity starts. The app's native libraries are the stand-ins that the
 * build puts in the folder java.library.path names, and the device keystore is
 * {@link DeviceKeyStore}.
 */
public final class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        String libraries = System.getProperty("java.library.path", "").split(File.pathSeparator)[0];
        getApplicationInfo().nativeLibraryDir = new File(libraries).getAbsolutePath();
        // A provider left by an earlier sandbox would hand out its own classes.
        Security.removeProvider(DeviceKeyStore.NAME);
        Security.addProvider(new DeviceKeyStore());
    }
}
