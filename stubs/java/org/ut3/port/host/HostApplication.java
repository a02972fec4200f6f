/*
 * Clearing the shadows' static tables here makes each Robolectric application start with an empty
 * environment and descriptor table, as a new process would.
 */
package org.ut3.port.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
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
        // Each start of the application is a new process.
        ShadowLinuxEnvironment.clear();
        ShadowFileDescriptors.clear();
        String libraries = System.getProperty("java.library.path", "").split(File.pathSeparator)[0];
        getApplicationInfo().nativeLibraryDir = new File(libraries).getAbsolutePath();
        // The device knows which package its uid runs (Environment.isExternalStorageManager asks).
        shadowOf(getPackageManager()).setPackagesForUid(getApplicationInfo().uid, getPackageName());
        // The stand-in device offers Vulkan 1.3, as the stand-in driver check reports.
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = PackageManager.FEATURE_VULKAN_HARDWARE_VERSION;
        // Packed the way Vulkan versions are, major<<22 | minor<<12, which gives 1.3.0.
        vulkan.version = (1 << 22) | (3 << 12);
        shadowOf(getPackageManager()).addSystemAvailableFeature(vulkan);
        // One shared storage, the same whichever way it is asked for.
        String storage = RuntimeEnvironment.getTempDirectory().create("storage").toString();
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir(storage).toPath());
        // A provider left by an earlier sandbox would hand out its own classes.
        Security.removeProvider(DeviceKeyStore.NAME);
        Security.addProvider(new DeviceKeyStore());
    }
}
