/*
 * Checks GitHub for a newer build of this app, caches the answer in the State.UPDATE properties,
 * and answers later UI questions from that cache alone. check() downloads update.json, falling
 * back to the releases API to locate it; parse() validates it; record() stamps the check time and
 * writes either the listing or the error. available() later rebuilds an Info from the cache and
 * filters it by installed versionCode, the skipped code and the device SDK. installedSigner() and
 * sameSigner() compare the offered signing-key hash with the installed one.
 */
package org.ut3.port.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App update checks: update.json attached to the latest GitHub release, with the GitHub releases API
 * as a fallback. {@link #check} is the one network call; everything else reads the cached result from
 * {@link State}.
 */
final class Updates {
    /** Background check cadence; manual checks always go through regardless. */
    static final long INTERVAL_MS = 6L * 3_600_000L;

    /**
     * Applied to both connect and read, so one stalled request can block for up to 30 seconds.
     */
    private static final int TIMEOUT_MS = 15_000;
    /**
     * Body cap of 1,048,576 bytes, enforced while reading in get().
     */
    private static final int LIMIT = 1 << 20;

    /** A release on offer: where the APK lives and which signing key signed it. */
    static final class Info {
        /**
         * These fields mirror update.json's "latest" object and its "apk" object; they default to
         * "" or 0 when absent, and record()/available() copy them to and from the cache key by
         * key.
         */
        long versionCode;
        String versionName = "";
        String tag = "";
        String page = "";
        String notes = "";
        String apkName = "";
        String apkUrl = "";
        long size;
        String sha256 = "";
        String signer = "";
        int minSdk;
    }

    private Updates() {
    }

    static boolean automatic(Context context) {
        // A missing choice defaults to "1", so automatic checks are on unless the value is exactly
        // "0".
        return !"0".equals(State.get(context, State.CHOICES, "updates.auto", "1"));
    }

    /** Whether the background check is due: enabled in spec, enabled by the user, interval elapsed. */
    static boolean due(Context context) {
        if (!Spec.get(context).updates || !automatic(context)) return false;
        Properties update = State.read(context, State.UPDATE);
        // A missing "checked" reads as 0, so the first run is always due; Math.abs also makes a
        // clock set back by more than six hours count as due.
        return Math.abs(System.currentTimeMillis() - State.getLong(update, "checked", 0))
                > INTERVAL_MS;
    }

    /**
     * Ask the network for the latest release and cache the answer. Throws IOException when nothing
     * answers: the cache keeps its previous listing and records the error.
     */
    static Info check(Context context) throws IOException {
        Spec spec = Spec.get(context);
        // This throws before record() runs, so the cache keeps no error for a missing repository.
        if (spec.github.isEmpty()) throw new IOException("no GitHub repository in port.json");
        String document;
        try {
            String url = "https://github.com/" + spec.github
                    + "/releases/latest/download/update.json";
            // A non-200 status, timeout or oversized body from this request all surface as
            // IOException and send control to the API fallback.
            document = get(context, url);
        } catch (IOException direct) {
            // The release asset was unreachable: ask the API for a release that carries
            // update.json among its assets before giving up.
            try {
                JSONObject release = new JSONObject(get(context,
                        "https://api.github.com/repos/" + spec.github + "/releases/latest"));
                JSONArray assets = release.optJSONArray("assets");
                String fallback = null;
                // If several assets share the name, the last one wins; an asset without a URL
                // gives "", which new URL rejects with MalformedURLException, an IOException
                // caught below.
                if (assets != null) for (int i = 0; i < assets.length(); i++) {
                    if ("update.json".equals(assets.getJSONObject(i).optString("name")))
                        fallback = assets.getJSONObject(i).optString("browser_download_url");
                }
                // Rethrowing inside the try lands in the catch below, so "nothing found" is
                // recorded the same way as a failed API call.
                if (fallback == null) throw direct;
                document = get(context, fallback);
            } catch (JSONException | IOException ignored) {
                // Whatever failed in the fallback, the recorded and rethrown error is always the
                // direct download's.
                record(context, null, direct.getMessage());
                throw direct;
            }
        }
        Info info;
        try {
            // A document that is fetched but malformed is recorded as an error too, then wrapped
            // so callers handle a single exception type.
            info = parse(context, document);
        } catch (JSONException bad) {
            record(context, null, bad.getMessage());
            throw new IOException("update.json: " + bad.getMessage(), bad);
        }
        // Only a successful parse replaces the cached listing; both failure paths leave the old
        // listing readable by available().
        record(context, info, null);
        return info;
    }

    /** Parse an update.json document; throws JSONException for any shape it does not understand. */
    static Info parse(Context context, String document) throws JSONException {
        JSONObject root = new JSONObject(document);
        // The schema must be exactly 1; a missing field reads as 0 and is rejected.
        if (root.optInt("schema", 0) != 1)
            throw new JSONException("schema " + root.optInt("schema"));
        String packageName = root.optString("package", "");
        // An absent or empty "package" is accepted; any other value must match this app's package
        // name.
        if (!packageName.isEmpty() && !packageName.equals(context.getPackageName()))
            throw new JSONException("package " + packageName);
        JSONObject latest = root.optJSONObject("latest");
        Info info = new Info();
        // Without "latest" the Info keeps versionCode 0, which available() never offers, because 0
        // is never above installedCode().
        if (latest == null) return info;
        // getLong, not optLong: a "latest" without versionCode rejects the whole document.
        info.versionCode = latest.getLong("versionCode");
        info.versionName = latest.optString("versionName", "");
        info.tag = latest.optString("tag", "");
        info.page = latest.optString("page", "");
        info.notes = latest.optString("notes", "");
        JSONObject apk = latest.optJSONObject("apk");
        if (apk != null) {
            info.apkName = apk.optString("name", "");
            info.apkUrl = apk.optString("url", "");
            info.size = apk.optLong("size", 0);
            info.sha256 = apk.optString("sha256", "");
            info.signer = apk.optString("signer", "");
            info.minSdk = apk.optInt("minSdk", 0);
        }
        return info;
    }

    /**
     * info must be non-null whenever error is null.
     */
    private static void record(Context context, final Info info, final String error) {
        State.update(context, State.UPDATE, properties -> {
            // Stamped on failure as well, so due() waits a full interval before retrying a failed
            // check.
            properties.setProperty("checked",
                    Long.toString(System.currentTimeMillis()));
            if (error != null) {
                properties.setProperty("error", error);
                // Returning here keeps the previous listing keys intact beside the new error.
                return;
            }
            properties.remove("error");
            properties.setProperty("versionCode", Long.toString(info.versionCode));
            properties.setProperty("versionName", info.versionName);
            properties.setProperty("tag", info.tag);
            properties.setProperty("page", info.page);
            properties.setProperty("notes", info.notes);
            properties.setProperty("apkName", info.apkName);
            properties.setProperty("apkUrl", info.apkUrl);
            properties.setProperty("apkSize", Long.toString(info.size));
            properties.setProperty("sha256", info.sha256);
            properties.setProperty("signer", info.signer);
            properties.setProperty("minSdk", Integer.toString(info.minSdk));
        });
    }

    /**
     * The offer to show, from the cache alone: anything newer than the installed build that the
     * user has not skipped and that this device can run.
     */
    static Info available(Context context) {
        Properties update = State.read(context, State.UPDATE);
        long code = State.getLong(update, "versionCode", 0);
        // "skipped" defaults to -1, so nothing is hidden until skip() runs. Example: installed 41,
        // cached 42, skipped 42 gives null; once a check caches 43, it is offered.
        if (code <= installedCode(context) || code == State.getLong(update, "skipped", -1))
            return null;
        Info info = new Info();
        info.versionCode = code;
        info.versionName = update.getProperty("versionName", "");
        info.tag = update.getProperty("tag", "");
        info.page = update.getProperty("page", "");
        info.notes = update.getProperty("notes", "");
        info.apkName = update.getProperty("apkName", "");
        info.apkUrl = update.getProperty("apkUrl", "");
        info.size = State.getLong(update, "apkSize", 0);
        info.sha256 = update.getProperty("sha256", "");
        info.signer = update.getProperty("signer", "");
        info.minSdk = (int) State.getLong(update, "minSdk", 0);
        // A missing minSdk reads as 0 and always passes.
        if (info.minSdk > Build.VERSION.SDK_INT) return null;
        return info;
    }

    /** The last check's failure text, when the last check failed. */
    static String lastError(Context context) {
        // Null after a successful check, because record() removes the key.
        return State.read(context, State.UPDATE).getProperty("error");
    }

    /** Declare a listing seen: hide it until something newer comes along. */
    static void skip(Context context, long versionCode) {
        // Only one code is remembered; a later skip replaces it.
        State.put(context, State.UPDATE, "skipped", Long.toString(versionCode));
    }

    /** The installed build's versionCode (0 when unreadable). */
    static long installedCode(Context context) {
        PackageInfo info = installed(context);
        return info == null ? 0 : info.getLongVersionCode();
    }

    static String installedName(Context context) {
        PackageInfo info = installed(context);
        // PackageInfo.versionName can be null; it is turned into "" here.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo installed(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException unreachable) {
            return null;
        }
    }

    /** SHA-256 of the installed build's signing certificate, lowercase hex. */
    static String installedSigner(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            // Only the first current signer is hashed.
            Signature[] signers = info.signingInfo == null ? null
                    : info.signingInfo.getApkContentsSigners();
            if (signers == null || signers.length == 0) return "";
            return hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** True when the offered APK is signed by the installed build's key (or no key was offered). */
    static boolean sameSigner(Context context, Info info) {
        String installed = installedSigner(context);
        // Either side empty counts as a match; otherwise the two hex strings are compared ignoring
        // case, so an uppercase hash in update.json still matches.
        return info.signer.isEmpty() || installed.isEmpty()
                || installed.equalsIgnoreCase(info.signer);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        // & 0xff drops the sign extension of Java bytes: -1 becomes "ff", 10 becomes "0a".
        for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }

    private static String get(Context context, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent",
                    context.getPackageName() + "/" + installedName(context));
            int status = connection.getResponseCode();
            // Any status other than 200 is an error, including 404 and an unfollowed redirect.
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                // read() returns -1 at end of stream, which ends the loop.
                while ((n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    // The check runs after each write, so at most LIMIT plus one 8 KB buffer is
                    // held before aborting.
                    if (out.size() > LIMIT) throw new IOException("update.json is too large");
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every exception path, including the size-limit throw.
            connection.disconnect();
        }
    }
}
