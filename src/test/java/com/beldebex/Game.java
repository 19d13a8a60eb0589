package com.beldebex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Console;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The game in this test JVM, played as from the console: the mods load once per JVM (each test class gets its own
 * JVM), and each test starts a new world (the previous server is stopped, which clears the mod's state) with the
 * player "Dev" logged in. play() returns what was printed: each line echoed as "> line", then what the player is
 * told, the packets, the screens.
 */
public final class Game {
    /**
     * The single console of this JVM; newWorld replaces it and play runs lines on it.
     */
    private static Console console;

    private Game() {
    }

    /** Stops the running world, if any, and starts a new one; returns what starting printed. */
    public static synchronized String newWorld() {
        return capture(() -> {
            if (console != null) {
                // The old server is stopped first, which clears the mod's state before the next
                // world starts.
                console.stop();
            }
            console = new Console();
            console.start("Dev");
        });
    }

    /** Plays the console lines in the current world (a new one if none was started). */
    public static synchronized String play(String... lines) {
        // play can be called without newWorld; it then starts a world first, and that start's
        // output is not part of the result.
        if (console == null) {
            newWorld();
        }
        return capture(() -> {
            for (String line : lines) {
                console.run(line);
            }
        });
    }

    public static IntegratedServer server() {
        return console.server();
    }

    public static ServerPlayer player(String name) {
        return server().m_6846_().m_11255_(name);
    }

    /** The entity id a summon's answer in out gives ("Summoned new NAME (entity N)"), the first one if name is null. */
    public static int summoned(String out, String name) {
        // Example: "Summoned new Tikki (entity 42)" with name "Tikki" gives 42; with a null name
        // the first "(entity N)" in out wins.
        Matcher id = Pattern.compile((name == null ? "" : "Summoned new " + name + " ") + "\\(entity (\\d+)\\)").matcher(out);
        assertTrue(id.find(), out);
        return Integer.parseInt(id.group(1));
    }

    private static String capture(Runnable run) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Auto-flush, so each println reaches the buffer at once.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
