// Stand-in for Minecraft 1.20.1's client entry point (net.minecraft.client.main.Main): starts the game (mods loaded,
// a new singleplayer world, the player, named by --username or "Dev", logged in), then plays the lines of standard
// input as the player's console until its end or quit, then stops the server.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Main {
    public static void main(String[] args) throws IOException {
        String name = "Dev";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) {
                name = args[i + 1];
            }
        }
        Console console = new Console();
        console.start(name);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.run(line)) {
            System.out.flush();
        }
        console.stop();
    }
}
