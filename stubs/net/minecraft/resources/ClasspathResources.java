// Stand-in helper (no vanilla counterpart): finds data and asset files (e.g. assets/<ns>/lang/en_us.json) in every classpath root.
package net.minecraft.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ClasspathResources {
    private ClasspathResources() {
    }

    // Every resource whose path (with '/' separators) matches the pattern, by path; a path found in
    // several roots lists each of them, in classpath order.
    public static Map<String, List<URL>> find(Pattern pathPattern) {
        Map<String, List<URL>> found = new LinkedHashMap<>();
        for (File root : roots()) {
            String entry = root.getPath();
            try {
                if (root.isDirectory()) {
                    Path base = root.toPath();
                    try (Stream<Path> walk = Files.walk(base)) {
                        for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                            String rel = base.relativize(p).toString().replace(File.separatorChar, '/');
                            if (pathPattern.matcher(rel).matches()) {
                                found.computeIfAbsent(rel, k -> new ArrayList<>()).add(p.toUri().toURL());
                            }
                        }
                    }
                } else if (root.isFile() && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root)) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            JarEntry je = e.nextElement();
                            if (!je.isDirectory() && pathPattern.matcher(je.getName()).matches()) {
                                found.computeIfAbsent(je.getName(), k -> new ArrayList<>())
                                    .add(new URL("jar:" + root.toURI().toURL() + "!/" + je.getName()));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Reading classpath entry " + entry, e);
            }
        }
        return found;
    }

    // The classpath roots: java.class.path's, then those of the context class loader when it is a URLClassLoader (a
    // program run inside Maven by exec:java, whose java.class.path is Maven's own).
    public static List<File> roots() {
        Set<File> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                roots.add(new File(entry));
            }
        }
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                try {
                    roots.add(new File(url.toURI()));
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // not a local file: nothing to scan
                }
            }
        }
        return new ArrayList<>(roots);
    }

    public static String read(URL url) {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Reading " + url, e);
        }
    }
}
