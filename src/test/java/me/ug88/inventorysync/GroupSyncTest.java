/*
 * Checks group inventory sharing end to end by playing console lines. The tests cover each kind of
 * change reaching the other member, the armour and experience settings, notices on death and world
 * change, quitting from two- and three-member groups, and groups surviving a restart. Each test
 * starts from a fresh server on a temporary folder prepared by ServerTest.
 */
package me.ug88.inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GroupSyncTest extends ServerTest {

    @Test
    void everyInventoryChangeReachesTheOtherMember() {
        groupOfAliceAndBob();
        // Experience is set first so the final comparison also proves level and exp were carried
        // over.
        run("xp Alice 4 0.5");
        // Every step must leave both inventories equal, not just the last one; the change text
        // becomes the failure message.
        for (String change : new String[] {"give Alice DIAMOND_HELMET", "click Alice 0 39", "give Alice SHIELD",
                "click Alice 0 40", "give Alice OAK_PLANKS 3", "place Alice 0", "give Alice BREAD 2",
                "eat Alice 1", "drop Alice 0"}) {
            run(change);
            assertEquals(inv("Alice"), inv("Bob"), change);
        }
        // Trace: of three planks, one is placed and one dropped from slot 0, leaving one; of two
        // breads one is eaten; the helmet and shield were clicked into slots 39 and 40.
        assertEquals("0:OAK_PLANKS x1 1:BREAD x1 39:DIAMOND_HELMET x1 40:SHIELD x1 level 4 exp 0.5", inv("Bob"));
    }

    @Test
    void syncSettingsHoldUntilEveryFifthChangeCopiesEverything() throws Exception {
        // Turns armour and experience sync off, which restarts the server with the edited config.
        configure("sync-armor: true", "sync-armor: false", "sync-experience: true", "sync-experience: false");
        groupOfAliceAndBob();
        // The helmet give, the click and two DIRT gives are four counted changes; the xp line is
        // not among them, so Bob gets only the dirt.
        run("xp Alice 5 0.5", "give Alice DIAMOND_HELMET", "click Alice 0 39", "give Alice DIRT", "give Alice DIRT");
        assertEquals("0:DIRT x2 level 0 exp 0.0", inv("Bob"));
        // This third DIRT give is the fifth change, so the full copy also brings the helmet and
        // level 5.
        run("give Alice DIRT");
        assertEquals("0:DIRT x3 39:DIAMOND_HELMET x1 level 5 exp 0.5", inv("Bob"));
    }

    @Test
    void deathRespawnAndWorldChangeAreSyncedWithANotice() {
        groupOfAliceAndBob();
        run("give Alice DIAMOND 3");
        // Death empties Alice's inventory, and that empty inventory is what reaches Bob.
        assertTrue(run("die Alice").contains("[Bob] [InventorySync] Alice died; the group's inventory was synced."));
        assertEquals("level 0 exp 0.0", inv("Bob"));
        // A respawn that changes nothing sends Bob no notice.
        assertFalse(run("respawn Alice").contains("[Bob]"), "an event without a change syncs nothing");
        // Bob is given a diamond so the inventories differ and the world change has something to
        // sync.
        run("give Bob DIAMOND");
        assertTrue(run("world Alice world_nether").contains("[Bob] [InventorySync] The group's inventory was synced from Alice."));
    }

    @Test
    void quittingClearsTheMemberAndDissolvesATwoMemberGroup() throws Exception {
        groupOfAliceAndBob();
        run("give Bob DIAMOND");
        // With only two members, Bob quitting clears Alice and removes team from groups.yml.
        assertTrue(run("quit Bob").contains("[Alice] [InventorySync] Your group partner left; your inventory was cleared."));
        assertEquals("level 0 exp 0.0", inv("Alice"));
        assertFalse(read("groups.yml").contains("team"));
        // Bob comes back empty, because his items were not kept for him.
        run("join Bob");
        assertEquals("level 0 exp 0.0", inv("Bob"));

        run("Alice /invsync create duo", "Alice /invsync invite Bob duo", "Bob /invsync join duo");
        // After the restart only Alice joins and quits, which dissolves duo, so Bob finds himself
        // in no group.
        restart();
        run("join Alice", "quit Alice", "join Bob");
        assertTrue(run("Bob /invsync leave").contains("[Bob] [InventorySync] You are not in a group."));
    }

    @Test
    void quittingALargerGroupSyncsFirstAndTellsTheRest() throws Exception {
        groupOfAliceAndBob();
        run("join Carol", "Alice /invsync invite Carol team", "Carol /invsync join team", "give Bob DIAMOND");
        String carol = uuid("Carol");
        // Carol's experience is set just before she quits, so the sync on quitting carries level 7
        // to Bob, who keeps his diamond.
        String out = run("xp Carol 7 0.25", "quit Carol");
        assertTrue(out.contains("[Bob] [InventorySync] Carol left; the group's inventory was synced."));
        assertTrue(out.contains("[Alice] [InventorySync] Carol disconnected and left team."));
        assertEquals("0:DIAMOND x1 level 7 exp 0.25", inv("Bob"));
        // Only Carol's entry is removed; the group of three becomes a group of two and is not
        // dissolved.
        assertFalse(read("groups.yml").contains(carol));
        run("join Carol");
        assertEquals("level 0 exp 0.0", inv("Carol"));
    }

    @Test
    void groupsAreLoadedAtTheNextStartAndJoinsSync() throws Exception {
        groupOfAliceAndBob();
        restart();
        // Bob is offline while Alice gets DIRT; his join syncs the group and tells Alice.
        run("join Alice", "give Alice DIRT");
        assertTrue(run("join Bob").contains("[Alice] [InventorySync] Bob joined; the group's inventory was synced."));
        run("give Alice DIAMOND");
        assertEquals("0:DIAMOND x1 level 0 exp 0.0", inv("Bob"));
        // Ownership survives the restart, since Alice can still invite.
        assertTrue(run("join Carol", "Alice /invsync invite Carol team").contains("[Alice] [InventorySync] Invited Carol to team."));
    }
}
