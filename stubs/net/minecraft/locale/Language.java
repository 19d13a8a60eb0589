// Stand-in for Minecraft 1.20.1's Language: the en_us table from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ClasspathResources;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static Map<String, String> table;

    private Language() {
    }

    private static synchronized Map<String, String> table() {
        if (table == null) {
            Map<String, String> loaded = new HashMap<>();
            for (List<URL> urls : ClasspathResources.find(LANG_FILE).values()) {
                for (URL url : urls) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseString(ClasspathResources.read(url)).getAsJsonObject().entrySet()) {
                        // Vanilla rewrites %d and %f specifiers to %s on load; here they stay, so
                        // format shows such templates raw.
                        loaded.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
            table = loaded;
        }
        return table;
    }

    public static String get(String key) {
        return table().getOrDefault(key, key);
    }

    // The translation of key with %s / %1$s filled from args and %% as '%'; a template that does not fit
    // its arguments is shown as it is, as vanilla does.
    public static String format(String key, Object[] args) {
        String template = get(key);
        StringBuilder out = new StringBuilder();
        Matcher m = ARGUMENT.matcher(template);
        int next = 0;
        int last = 0;
        while (m.find()) {
            // A stray '%' in the text between or after specifiers is kept here and the arguments
            // are still filled; vanilla shows such a template raw.
            out.append(template, last, m.start());
            last = m.end();
            String type = m.group(2);
            if ("%".equals(type) && m.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!"s".equals(type)) {
                return template;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) {
                return template;
            }
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        out.append(template.substring(last));
        return out.toString();
    }
}
