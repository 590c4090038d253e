// Stand-in for the data of the Ambient host (com.zenralia.ambient.core) and its camera plugins:
// the plugin packages with their resources, and the effect rows of the host's plugin provider.
package com.zenralia.ambient.core.host;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plugins and effects read from a JSON file, by default stubs/host/ambient-host.json (relative to
 * the project directory), or the file named by the system property "ambient.host.data".
 */
public final class HostData {

    public static final String DATA_FILE_PROPERTY = "ambient.host.data";
    private static final String DEFAULT_DATA_FILE = "stubs/host/ambient-host.json";

    /**
     * A plugin package, with the string values and icon colours its effects name.
     */
    public static final class PluginData {
        public final long id;
        public final String packageName;
        public final int version;
        public final Map<String, String> strings;
        public final Map<String, Integer> drawableColors;

        PluginData(long id, String packageName, int version, Map<String, String> strings,
                Map<String, Integer> drawableColors) {
            this.id = id;
            this.packageName = packageName;
            this.version = version;
            this.strings = strings;
            this.drawableColors = drawableColors;
        }
    }

    /**
     * One effect row; resource fields hold names in the plugin package.
     */
    public static final class EffectData {
        public final long id;
        public final long uniqueId;
        public final PluginData plugin;
        public final String name;
        public final String icon;
        public final String shareText;
        public final String applyText;
        public final int buttons;
        public final int flow;

        EffectData(long id, long uniqueId, PluginData plugin, String name, String icon,
                String shareText, String applyText, int buttons, int flow) {
            this.id = id;
            this.uniqueId = uniqueId;
            this.plugin = plugin;
            this.name = name;
            this.icon = icon;
            this.shareText = shareText;
            this.applyText = applyText;
            this.buttons = buttons;
            this.flow = flow;
        }
    }

    public final List<PluginData> plugins;
    public final List<EffectData> effects;

    private HostData(List<PluginData> plugins, List<EffectData> effects) {
        this.plugins = Collections.unmodifiableList(plugins);
        this.effects = Collections.unmodifiableList(effects);
    }

    public static File dataFile() {
        return new File(System.getProperty(DATA_FILE_PROPERTY, DEFAULT_DATA_FILE));
    }

    public static HostData load() {
        return load(dataFile());
    }

    public static HostData load(File file) {
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return parse(new JSONObject(text));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read host data " + file, e);
        }
    }

    private static HostData parse(JSONObject root) throws JSONException {
        Map<Long, PluginData> pluginsById = new LinkedHashMap<>();
        JSONArray plugins = root.getJSONArray("plugins");
        for (int i = 0; i < plugins.length(); i++) {
            JSONObject p = plugins.getJSONObject(i);
            Map<String, String> strings = new LinkedHashMap<>();
            JSONObject s = p.optJSONObject("strings");
            if (s != null) {
                for (Iterator<String> keys = s.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    strings.put(key, s.getString(key));
                }
            }
            Map<String, Integer> colors = new LinkedHashMap<>();
            JSONObject d = p.optJSONObject("drawables");
            if (d != null) {
                for (Iterator<String> keys = d.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    colors.put(key, Color.parseColor(d.getString(key)));
                }
            }
            PluginData plugin = new PluginData(p.getLong("_id"), p.getString("package"),
                    p.getInt("version"), strings, colors);
            pluginsById.put(plugin.id, plugin);
        }

        List<EffectData> effects = new ArrayList<>();
        JSONArray rows = root.getJSONArray("effects");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject e = rows.getJSONObject(i);
            PluginData plugin = pluginsById.get(e.getLong("plugin_id"));
            if (plugin == null) {
                throw new JSONException("Effect " + e.getLong("_id") + " names an unknown plugin");
            }
            effects.add(new EffectData(e.getLong("_id"), e.getLong("unique_id"), plugin,
                    optString(e, "name"), optString(e, "icon"), optString(e, "sharetext"),
                    optString(e, "applytext"), e.getInt("buttons"), e.getInt("flow")));
        }
        return new HostData(new ArrayList<>(pluginsById.values()), effects);
    }

    /**
     * A missing or JSON null value gives null.
     */
    private static String optString(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }
}
