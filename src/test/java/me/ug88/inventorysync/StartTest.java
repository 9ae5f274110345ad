/*
 * Checks plugin start-up: enabling writes the data files, keeps a server owner's edited messages
 * across a restart and registers both commands, while a server version outside 1.18 to 1.20
 * disables the plugin before any file or command exists.
 */
package me.ug88.inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void enableWritesTheFilesKeepsEditedMessagesAndRegistersBothCommands() throws Exception {
        assertTrue(data("config.yml").exists());
        // The edited text must survive the restart instead of being overwritten.
        Files.writeString(data("messages.yml").toPath(),
            read("messages.yml").replace("You are not in a group.", "No group here."));

        String log = restart();
        assertTrue(log.contains("[INFO] [InventorySync] InventorySync by ExampleDev (EXD1) has been disabled!"));
        assertTrue(log.contains("[INFO] [InventorySync] InventorySync by ExampleDev (EXD1) has been enabled!"));
        run("join Alice");
        assertTrue(run("Alice /invsync leave").contains("[Alice] [InventorySync] No group here."));
        // The admin command is registered but refused without the permission.
        assertTrue(run("Alice /invsyncadmin").contains("[Alice] [InventorySync] You do not have permission to do that."));
    }

    @Test
    void anUnsupportedServerDisablesThePlugin() throws Exception {
        for (String version : new String[] {"StandIn (MC: 1.17.1)", "StandIn"}) {
            // A new subfolder for each version, so no files from an earlier start remain.
            root = new File(root, "other");
            String log = start(version);
            assertTrue(log.contains("[WARNING] [InventorySync] InventorySync does not support your server version: " + version));
            assertTrue(log.contains("[WARNING] [InventorySync] Supported versions: 1.18.x, 1.19.x, 1.20.x"));
            assertTrue(log.contains("[WARNING] [InventorySync] Disabling plugin..."));
            assertFalse(log.contains("has been enabled"));
            run("join Alice");
            // Splitting on "Unknown command" gives one more part than it has matches, so 2 means
            // both commands were unknown.
            assertEquals(2, run("Alice /invsync", "Alice /invsyncadmin").split("Unknown command").length - 1);
            assertFalse(data("config.yml").exists());
        }
    }
}
