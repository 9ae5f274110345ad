package me.ug88.inventorysync;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Runs the plug-in in the stand-in server, loaded from plugin.yml on the test class path, and
 * plays console lines (see README.md) against it.
 */
abstract class ServerTest {

    @TempDir
    File root;
    Console console;

    @BeforeEach
    void startServer() throws Exception {
        start("StandIn (MC: 1.20.4)");
    }

    String start(String version) throws Exception {
        console = new Console(root, version, false);
        return console.load(getClass().getClassLoader());
    }

    /** Stops the server and starts a new one on the same folder; returns what both printed. */
    String restart() throws Exception {
        return console.stop() + start("StandIn (MC: 1.20.4)");
    }

    /** Replaces text in config.yml, pairwise, then restarts. */
    void configure(String... replacements) throws Exception {
        String config = read("config.yml");
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(data("config.yml").toPath(), config);
        restart();
    }

    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(console.exec(line));
        }
        return out.toString();
    }

    /** The player's filled slots, level and exp, as the console's inv prints them. */
    String inv(String name) {
        return run("inv " + name).replace("[inv " + name + "] ", "").trim();
    }

    void groupOfAliceAndBob() {
        run("join Alice", "join Bob", "Alice /invsync create team", "Alice /invsync invite Bob team", "Bob /invsync join team");
    }

    InventorySync plugin() {
        return (InventorySync) Bukkit.getServer().getPluginManager().getPlugin("InventorySync");
    }

    String uuid(String name) {
        return Bukkit.getPlayer(name).getUniqueId().toString();
    }

    File data(String name) {
        return new File(root, "plugins/InventorySync/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(data(name).toPath());
    }
}
