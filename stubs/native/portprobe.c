/*
 * Stand-in for the device's Vulkan drivers behind Probe.nativeProbe (libportprobe): no driver is
 * loaded. It answers for one stand-in Qualcomm Adreno 740 in the report format that Probe and
 * Renderers read: the stock stage offers Vulkan 1.3 with everything DXVK needs; the Turnip stage
 * answers ok when the driver file it is given exists (a bare name lies in the native folder), and
 * error otherwise.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_org_ut3_port_launcher_Probe_nativeProbe(JNIEnv *env, jclass c,
        jstring nativeDir, jstring driver) {
    char report[8192];
    if (!driver) {
        snprintf(report, sizeof report, "stock.status=ok\nstock.vendor=5143\n"
                 "stock.device=Adreno (TM) 740\nstock.api=1.3.250\nstock.driver=Stand-in driver\n");
        return (*env)->NewStringUTF(env, report);
    }
    const char *folder = (*env)->GetStringUTFChars(env, nativeDir, NULL);
    const char *name = (*env)->GetStringUTFChars(env, driver, NULL);
    char path[4096];
    if (name[0] == '/') snprintf(path, sizeof path, "%s", name);
    else snprintf(path, sizeof path, "%s/%s", folder, name);
    if (access(path, R_OK) == 0)
        snprintf(report, sizeof report, "turnip.status=ok\nturnip.vendor=5143\n"
                 "turnip.device=Turnip Adreno (TM) 740\nturnip.api=1.3.274\nturnip.driver=%s\n", path);
    else
        snprintf(report, sizeof report, "turnip.status=error\nturnip.error=cannot load %s\n", path);
    (*env)->ReleaseStringUTFChars(env, nativeDir, folder);
    (*env)->ReleaseStringUTFChars(env, driver, name);
    return (*env)->NewStringUTF(env, report);
}
