// Part of the stand-in for the Paper server.
package org.example.standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** What a plugin's plugin.yml says: identity, commands, permission defaults and soft dependencies. */
public final class StandInPluginMeta implements PluginMeta {

    /** One entry under {@code commands:}. */
    public record CommandSpec(String name, List<String> aliases, String permission, String permissionMessage,
                              String usage) {
    }

    private final String name;
    private final String mainClass;
    private final String version;
    private final String apiVersion;
    private final List<String> softDepend;
    private final Map<String, CommandSpec> commands;
    private final Map<String, String> permissionDefaults;

    private StandInPluginMeta(Map<String, Object> yaml) {
        this.name = text(yaml.get("name"));
        this.mainClass = text(yaml.get("main"));
        this.version = text(yaml.get("version"));
        this.apiVersion = text(yaml.get("api-version"));
        // depend and loadbefore are not read, so hard dependencies play no part in load or enable
        // order.
        this.softDepend = strings(yaml.get("softdepend"));
        this.commands = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : sections(yaml.get("commands")).entrySet()) {
            Map<String, Object> command = entry.getValue();
            commands.put(entry.getKey(), new CommandSpec(entry.getKey(), strings(command.get("aliases")),
                    text(command.get("permission")), text(command.get("permission-message")),
                    text(command.get("usage"))));
        }
        this.permissionDefaults = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : sections(yaml.get("permissions")).entrySet()) {
            Object value = entry.getValue().get("default");
            // A permission declared without a default is given to operators, as on a server.
            permissionDefaults.put(entry.getKey(), value == null ? "op" : String.valueOf(value));
        }
    }

    /** Reads plugin.yml from the stream; fails when name or main is missing. */
    public static StandInPluginMeta read(InputStream in) throws IOException {
        Object loaded = new Yaml().load(in);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IOException("plugin.yml is not a mapping");
        }
        @SuppressWarnings("unchecked")
        StandInPluginMeta meta = new StandInPluginMeta((Map<String, Object>) map);
        // A server also needs 'version' in plugin.yml; a missing one is accepted here.
        if (meta.name == null || meta.mainClass == null) {
            throw new IOException("plugin.yml needs 'name' and 'main'");
        }
        return meta;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMainClass() {
        return mainClass;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, CommandSpec> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    /** Permission node to its {@code default:} value as written (true, false, op, not op). */
    public Map<String, String> getPermissionDefaults() {
        return Collections.unmodifiableMap(permissionDefaults);
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** A YAML list, or a single value, as strings. */
    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                result.add(String.valueOf(item));
            }
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    /** The sub-mappings of a section; an entry without a body (e.g. {@code pm:}) counts as empty. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object body = entry.getValue();
                result.put(String.valueOf(entry.getKey()),
                        body instanceof Map<?, ?> ? (Map<String, Object>) body : Map.of());
            }
        }
        return result;
    }
}
