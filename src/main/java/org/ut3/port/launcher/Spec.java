/*
 * Loads the launcher's configuration from two JSON assets into one shared model, parsed once by
 * get() and cached in a static field for the process. The constructor walks the port file's
 * sections in order: app, theme, hints, renderers, distributions with their parts, options,
 * cleanup categories and textures. Missing optional keys fall back to defaults. Structural
 * problems throw JSONException, and get() rethrows them as IllegalStateException. Callers then
 * look up modes and distributions by id, filter options by mode, and turn path templates into
 * files through resolve().
 */
package org.ut3.port.launcher;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher's configuration, read once from {@code assets/launcher/port.json} and
 * {@code assets/launcher/build.json}. Everything product-specific (the title, the parts, the
 * renderers, the activity names) arrives through here.
 */
final class Spec {

    /** The port's configuration. */
    static final String ASSET = "launcher/port.json";

    /** The generated build's values; may be absent. */
    static final String BUILD_ASSET = "launcher/build.json";

    // ---- app ----

    final String label, logTag, storage, github, hooks;
    /**
     * updates is true only when the flag allows it and a github repository is set, so a port
     * without a repository never offers updates.
     */
    final boolean allFilesAccess, localNetwork, updates, autoLaunch;

    /** Int resource id or String; the title falls back to the label. */
    final Object title, subtitle;

    /**
     * Never empty after construction: an absent or empty "languages" array leaves just "en".
     */
    final List<String> languages = new ArrayList<>();

    /** A license entry: a path and an optional title. */
    static final class License {
        final String path;
        final Object title;
        License(String path, Object title) { this.path = path; this.title = title; }
    }
    /**
     * Filled from "licenses", where each entry is either an object with a required "path" or a
     * bare path string.
     */
    final List<License> licenses = new ArrayList<>();

    /** The raw {@code theme} object, empty when absent. */
    final JSONObject theme;

    /** Int resource or String, null when absent. */
    final Object gameFilesHint, optionsHint;

    // ---- renderers ----

    static final class Mode {
        String id, kind, title;
        Object description;          // Int or String
        /**
         * vulkan holds the packed value from vulkanVersion(), so modes compare it as a number;
         * minSdk is 0 when "minSdk" is absent.
         */
        int vulkan, minSdk;
        int adrenoMin, adrenoMax;    // the supported Adreno band; 0 when absent
        String driver = "";

        /** Does this mode present as Vulkan? Both {@code vulkan} and {@code turnip} do. */
        boolean vulkanKind() { return "vulkan".equals(kind) || "turnip".equals(kind); }
        /**
         * Defaults to true unless "needsBC" is given as false.
         */
        boolean needsBC = true;

        List<String> libraries = new ArrayList<>();
    }
    /**
     * Kept in file order; the first entry becomes the default mode when "default" is absent.
     */
    final List<Mode> modes = new ArrayList<>();
    final String defaultMode;
    final List<String> autoModes = new ArrayList<>();
    final List<String> verifiedModes = new ArrayList<>();

    // ---- distributions ----

    static final class Part {
        String id;
        Object title;
        String folder;                // defaults to "{storage}/<id>"
        boolean fixed;
        boolean mount;
        List<String> required = new ArrayList<>(); // never empty
        String marker;                // defaults to the first required entry
        /**
         * Built from the optional "needed" strings; empty when the key is absent.
         */
        final List<Glob> needed = new ArrayList<>();
    }

    static final class Distribution {
        String id;
        Object title;
        String version;
        String activity;
        JSONObject theme;            // optional override
        boolean intro, introDefault;
        final List<Part> parts = new ArrayList<>();
        /**
         * The constructor fills this list in the order of modes when "renderers" is absent or
         * empty, so it is never empty while any mode exists.
         */
        final List<String> renderers = new ArrayList<>(); // every mode when not listed

        /**
         * Linear scan returning the first part with this id, or null when none matches.
         */
        Part part(String id) {
            for (Part p : parts) if (p.id.equals(id)) return p;
            return null;
        }
    }
    final List<Distribution> distributions = new ArrayList<>();

    // ---- build ----

    /** A tunable. Values are kept as strings, so numbers stay strings. */
    static final class Option {
        /**
         * value is the text form of "default", so a JSON true becomes "true" and 2 becomes "2"; it
         * is "" when the key is absent.
         */
        String key, type, value, extra;
        List<String> only = new ArrayList<>();       // empty = all modes
        List<String> choices = new ArrayList<>();
        /**
         * Runs parallel to choices: the title at index i labels the value at index i.
         */
        List<Object> choiceTitles = new ArrayList<>();
        int defaultMinRamGiB;
        boolean arm64Only;
        Object title;
        Object hint;                                 // Int or String, may be null
    }
    final List<Option> options = new ArrayList<>();

    // ---- cleanup ----

    static final class Category {
        String id, part;             // part may be ""
        Object title;                // Int or String
        Object hint;                 // Int or String, may be null
        final List<Glob> globs = new ArrayList<>();
    }
    final List<Category> categories = new ArrayList<>();

    // ---- textures ----

    final String textureBackend;

    // ---- the raw roots ----

    final JSONObject json, build;

    /**
     * Set only after a complete, valid parse, so a failed load leaves it null and the next get()
     * tries again.
     */
    private static Spec loaded;

    /** The one model, loaded on first use. Throws rather than limping on with a broken port.json. */
    static synchronized Spec get(Context context) {
        if (loaded != null) return loaded;
        try {
            // The build values may be absent.
            JSONObject build;
            try {
                // Only a missing or unreadable build asset is tolerated here; malformed JSON in it
                // reaches the outer catch and fails the load.
                build = new JSONObject(asset(context, BUILD_ASSET));
            } catch (IOException ignored) {
                build = new JSONObject();
            }
            loaded = new Spec(new JSONObject(asset(context, ASSET)), build);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The launcher's port.json is missing or invalid: " + e.getMessage(), e);
        }
        return loaded;
    }

    Spec(JSONObject root, JSONObject build) throws JSONException {
        this.json = root;
        this.build = build;
        // A missing "schema" reads as 0 and is rejected the same way as any other value but 1.
        if (root.optInt("schema", 0) != 1) throw new JSONException("schema must be 1");

        JSONObject app = root.getJSONObject("app");
        label = app.getString("label");
        title = app.opt("title") != null ? app.opt("title") : label;
        subtitle = app.opt("subtitle");
        logTag = app.optString("logTag", "Launcher");
        storage = app.optString("storage", "");
        github = app.optString("github", "").trim();
        hooks = app.optString("hooks", "");
        allFilesAccess = app.optBoolean("allFilesAccess", true);
        localNetwork = app.optBoolean("localNetwork", false);
        // Depends on github having been trimmed just above, so a whitespace-only repository also
        // turns updates off.
        updates = app.optBoolean("updates", true) && !github.isEmpty();
        autoLaunch = app.optBoolean("autoLaunch", false);
        strings(app.optJSONArray("languages"), languages);
        if (languages.isEmpty()) languages.add("en");
        JSONArray licensesJson = app.optJSONArray("licenses");
        if (licensesJson != null) for (int i = 0; i < licensesJson.length(); i++) {
            JSONObject l = licensesJson.optJSONObject(i);
            licenses.add(l != null
                    ? new License(l.getString("path"), l.opt("title"))
                    : new License(licensesJson.getString(i), null));
        }

        theme = root.optJSONObject("theme") != null ? root.optJSONObject("theme") : new JSONObject();

        JSONObject hints = root.optJSONObject("hints");
        gameFilesHint = hints != null ? hints.opt("gameFiles") : null;
        optionsHint = hints != null ? hints.opt("options") : null;

        JSONObject renderers = root.optJSONObject("renderers");
        if (renderers != null) {
            // Once a "renderers" object is present, its "modes" array is required; getJSONArray
            // throws without it.
            JSONArray modesJson = renderers.getJSONArray("modes");
            for (int i = 0; i < modesJson.length(); i++) {
                JSONObject m = modesJson.getJSONObject(i);
                Mode mode = new Mode();
                mode.id = m.getString("id");
                mode.kind = m.optString("kind", "gles");
                mode.title = m.optString("title", mode.id);
                mode.description = m.opt("description");
                mode.vulkan = vulkanVersion(m.optString("vulkan", ""));
                mode.minSdk = m.optInt("minSdk", 0);
                JSONArray adreno = m.optJSONArray("adreno");
                // Only the first two entries are read, as the minimum and the maximum; an array
                // shorter than two throws JSONException.
                if (adreno != null) { mode.adrenoMin = adreno.getInt(0); mode.adrenoMax = adreno.getInt(1); }
                mode.driver = m.optString("driver", "");
                mode.needsBC = m.optBoolean("needsBC", true);
                strings(m.optJSONArray("libraries"), mode.libraries);
                modes.add(mode);
            }
            // Falls back to the first parsed mode's id, or to "" when there are no modes; the
            // chosen id is not checked against modes.
            defaultMode = renderers.optString("default", modes.isEmpty() ? "" : modes.get(0).id);
            strings(renderers.optJSONArray("auto"), autoModes);
            strings(renderers.optJSONArray("verified"), verifiedModes);
        } else {
            defaultMode = "";
        }

        JSONArray distsJson = root.getJSONArray("distributions");
        for (int i = 0; i < distsJson.length(); i++) {
            JSONObject dj = distsJson.getJSONObject(i);
            Distribution dist = new Distribution();
            dist.id = dj.getString("id");
            // A distribution without its own title shows the app label.
            dist.title = dj.opt("title") != null ? dj.opt("title") : label;
            dist.version = dj.optString("version", "");
            dist.activity = dj.getString("activity");
            dist.theme = dj.optJSONObject("theme");
            JSONObject intro = dj.optJSONObject("intro");
            dist.intro = intro != null;
            // A present "intro" object turns the intro on, with the default set to true unless
            // "default" says false.
            dist.introDefault = intro != null && intro.optBoolean("default", true);
            strings(dj.optJSONArray("renderers"), dist.renderers);
            // Relies on modes having been parsed above; reordering these sections would leave this
            // list empty.
            if (dist.renderers.isEmpty()) for (Mode m : modes) dist.renderers.add(m.id);

            JSONArray partsJson = dj.getJSONArray("parts");
            for (int p = 0; p < partsJson.length(); p++) {
                JSONObject pj = partsJson.getJSONObject(p);
                Part part = new Part();
                part.id = pj.getString("id");
                part.title = pj.opt("title") != null ? pj.opt("title") : part.id;
                // For part "data" the template becomes "{storage}/data"; resolve() binds the
                // placeholder later.
                part.folder = pj.optString("folder", "{storage}/" + part.id);
                part.fixed = pj.optBoolean("fixed", false);
                part.mount = pj.optBoolean("mount", false);
                strings(pj.optJSONArray("required"), part.required);
                // Rejected here because the marker default and part checks read required.get(0).
                if (part.required.isEmpty()) throw new JSONException(dist.id + "/" + part.id + ": required is empty");
                part.marker = pj.optString("marker", part.required.get(0));
                List<String> needed = new ArrayList<>();
                strings(pj.optJSONArray("needed"), needed);
                for (String g : needed) part.needed.add(new Glob(g));
                dist.parts.add(part);
            }
            // Each distribution needs at least one part; together with the check below, every
            // loaded model holds at least one distribution with one part.
            if (dist.parts.isEmpty()) throw new JSONException(dist.id + ": no parts");
            distributions.add(dist);
        }
        if (distributions.isEmpty()) throw new JSONException("no distributions");

        JSONArray optionsJson = root.optJSONArray("options");
        if (optionsJson != null) for (int i = 0; i < optionsJson.length(); i++) {
            JSONObject o = optionsJson.getJSONObject(i);
            Option option = new Option();
            option.key = o.getString("key");
            option.type = o.optString("type", "bool");
            // Missing "default" gives "" rather than "null", because the fallback is applied
            // before String.valueOf.
            option.value = String.valueOf(o.opt("default") != null ? o.opt("default") : "");
            option.defaultMinRamGiB = o.optInt("defaultMinRamGiB", 0);
            option.arm64Only = o.optBoolean("arm64Only", false);
            option.extra = o.optString("extra", "");
            option.title = o.opt("title") != null ? o.opt("title") : option.key;
            option.hint = o.opt("hint");
            strings(o.optJSONArray("only"), option.only);
            JSONArray choices = o.optJSONArray("choices");
            if (choices != null) for (int j = 0; j < choices.length(); j++) {
                JSONObject c = choices.getJSONObject(j);
                option.choices.add(c.getString("value"));
                // A choice without a title is labelled by its own value.
                option.choiceTitles.add(c.opt("title") != null ? c.opt("title") : c.getString("value"));
            }
            options.add(option);
        }

        JSONObject cleanup = root.optJSONObject("cleanup");
        // Cleanup is optional as a whole, but each category must carry "id" and "globs" or the
        // load fails.
        JSONArray cats = cleanup != null ? cleanup.optJSONArray("categories") : null;
        if (cats != null) for (int i = 0; i < cats.length(); i++) {
            JSONObject c = cats.getJSONObject(i);
            Category cat = new Category();
            cat.id = c.getString("id");
            cat.part = c.optString("part", "");
            cat.title = c.opt("title") != null ? c.opt("title") : cat.id;
            cat.hint = c.opt("hint");
            List<String> globs = new ArrayList<>();
            strings(c.getJSONArray("globs"), globs);
            for (String g : globs) cat.globs.add(new Glob(g));
            categories.add(cat);
        }

        JSONObject textures = root.optJSONObject("textures");
        // "" when there is no textures section or no backend in it.
        textureBackend = textures != null ? textures.optString("backend", "") : "";
    }

    /**
     * Linear scan; null when the id is unknown, so callers must handle a missing distribution.
     */
    Distribution distribution(String id) {
        for (Distribution d : distributions) if (d.id.equals(id)) return d;
        return null;
    }

    Mode mode(String id) {
        for (Mode m : modes) if (m.id.equals(id)) return m;
        return null;
    }

    /** The storage root: external storage, or the configured folder inside it. */
    File storageRoot() {
        // storage is relative to external storage, so "Games" gives the Games folder at its top
        // level and "" gives the top level itself.
        return storage.isEmpty()
                ? Environment.getExternalStorageDirectory()
                : new File(Environment.getExternalStorageDirectory(), storage);
    }

    /** Binds {@code {storage}}, {@code {files}} and {@code {private}} in a path. {@code {files}}
     *  falls back to the private files folder when external files are unavailable. */
    File resolve(Context c, String path) {
        // {storage} is bound first, then {files}, then {private}. With storage "Games", the
        // template "{storage}/data" becomes "<external>/Games/data". The external files folder is
        // queried only when the path actually uses {files}.
        String bound = path.replace("{storage}", storageRoot().getPath());
        if (bound.contains("{files}")) {
            File files = c.getExternalFilesDir(null);
            bound = bound.replace("{files}", (files != null ? files : c.getFilesDir()).getPath());
        }
        return new File(bound.replace("{private}", c.getFilesDir().getPath()));
    }

    /** A value from build.json, or "" when absent. */
    String buildText(String key) { return build.optString(key, ""); }

    /** {@code https://github.com/owner/repo<path>}; null when no repository is configured. */
    String githubUrl(String path) { return github.isEmpty() ? null : "https://github.com/" + github + path; }

    /** The tunables that apply to a mode (an empty {@code only} means every mode). */
    List<Option> options(String modeId) {
        // A fresh list on each call, wrapped read-only so callers cannot change the filtered view;
        // the Option objects in it are the shared ones.
        List<Option> out = new ArrayList<>();
        for (Option o : options) {
            if (!o.only.isEmpty() && !o.only.contains(modeId)) continue;
            out.add(o);
        }
        return Collections.unmodifiableList(out);
    }

    // ---- value parsing ----

    /** {@code "1.3"} to {@code VK_MAKE_API_VERSION(0, 1, 3, 0)}; 0 means no Vulkan gate. */
    static int vulkanVersion(String text) {
        // Packs major into bits 22 and up and minor into bits 12 to 21, leaving patch at 0. For
        // example "1.3" gives (1 << 22) | (3 << 12) = 4194304 + 12288 = 4206592, and "1" gives
        // 4194304. Any third component is ignored.
        if (text.isEmpty()) return 0;
        String[] p = text.split("\\.");
        return (Integer.parseInt(p[0]) << 22)
                | ((p.length > 1 ? Integer.parseInt(p[1]) : 0) << 12);
    }

    private static void strings(JSONArray array, List<String> into) throws JSONException {
        // A null array leaves the list untouched. Entries are appended, not replacing, so defaults
        // added afterwards, such as "en", only apply when nothing was read.
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) into.add(array.getString(i));
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8; a missing asset surfaces as
     * IOException from AssetManager.open.
     */
    static String asset(Context c, String name) throws IOException {
        try (InputStream in = c.getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            // Copies until read() stops returning a positive count, which signals end of stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
