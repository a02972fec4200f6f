/*
 * Describes the GPU from the driver check's stored report when its stock stage ran, and otherwise
 * from the system's Vulkan hardware feature. The constructor derives the Adreno model from the
 * renderer name, and qualcomm combines that model with the reported vendor. api and version
 * convert between text and the packed Vulkan number.
 */
package org.ut3.port.launcher;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The device's GPU as the driver check reported it, or as Android describes it until then. */
final class Gpu {
    /**
     * Takes the first three digits after 'Adreno' and any non-digits, so 'Adreno (TM) 740' gives
     * 740.
     */
    private static final Pattern ADRENO = Pattern.compile("Adreno\\D*(\\d{3})", Pattern.CASE_INSENSITIVE);

    /** The GPU's name, "" when unknown. */
    final String renderer;
    /** The Adreno model number, 0 for another GPU. */
    final int adreno;
    /** The Vulkan version packed like {@link Spec#vulkanVersion}, 0 for none. */
    final int vulkan;
    private final int vendor;

    Gpu(String renderer, int vendor, int vulkan) {
        this.renderer = renderer == null ? "" : renderer;
        this.vendor = vendor;
        this.vulkan = vulkan;
        Matcher m = ADRENO.matcher(this.renderer);
        adreno = m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** From the driver check's report, or from the system's Vulkan feature while there is none. */
    static Gpu of(Context context) {
        Map<String, String> report = Probe.report(context);
        String status = report != null ? report.getOrDefault("stock.status", "") : "";
        // Only a stock stage that ran says what the driver offers; after a crash Android says it.
        if (status.equals("ok") || status.equals("missing")) {
            return new Gpu(report.get("stock.device"), Probe.vendor(report, "stock"),
                    api(report.getOrDefault("stock.api", "")));
        }
        int vulkan = 0;
        FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
        if (features != null) for (FeatureInfo feature : features) {
            // The feature's version is the packed Vulkan version the hardware supports. Without
            // that feature, vulkan stays 0.
            if (PackageManager.FEATURE_VULKAN_HARDWARE_VERSION.equals(feature.name)) vulkan = feature.version;
        }
        // This fallback carries no vendor, so qualcomm then rests on the renderer name alone.
        return new Gpu(report != null ? report.get("stock.device") : "", 0, vulkan);
    }

    /** "1.3.250" to the packed version; 0 when it does not parse. */
    static int api(String text) {
        // Only major and minor are kept, so '1.3.250' passes '1.3' on. Only a
        // NumberFormatException is turned into 0.
        String[] p = text.trim().split("\\.");
        try {
            return Spec.vulkanVersion(p.length > 1 ? p[0] + "." + p[1] : p[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean qualcomm() {
        return vendor == Probe.QUALCOMM || adreno > 0;
    }

    /** The packed version as text, "1.3". */
    static String version(int packed) {
        // The major version sits in the bits from 22 up, and the minor version in the ten bits
        // from 12. The patch is dropped, so (1 << 22) | (3 << 12) gives '1.3'.
        return (packed >>> 22) + "." + ((packed >>> 12) & 0x3FF);
    }
}
