/*
 * Checks each /invsync subcommand as players and the console use it: help that depends on group
 * and ownership, create, invite and its expiry, join, leave, info, delete, accept and tab
 * completion. The empty-inventory rules and the owner-only rules are checked along with the texts
 * each side receives, and groups.yml is read to confirm what was stored.
 */
package me.ug88.inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InvSyncCommandTest extends ServerTest {

    /**
     * The inv output of a player with no items, level 0 and no experience.
     */
    private static final String EMPTY = "level 0 exp 0.0";

    @Test
    void helpDependsOnTheGroupAndItsOwner() {
        run("join Alice", "join Bob");
        // Without a group the help offers create and hides the owner's subcommands.
        String noGroup = run("Alice /invsync");
        assertTrue(noGroup.contains("[Alice] /invsync create <group> - create a group"));
        assertFalse(noGroup.contains("/invsync invite"));
        // An unknown subcommand prints the same help as no subcommand.
        assertEquals(noGroup, run("Alice /invsync nonsense"));

        run("Alice /invsync create team", "Alice /invsync invite Bob team", "Bob /invsync join team");
        // The owner's help gains invite and delete and loses create; a plain member's help only
        // offers leave among these.
        String owner = run("Alice /invsync");
        assertTrue(owner.contains("[Alice] /invsync invite <player> <group>") && owner.contains("[Alice] /invsync delete <group>"));
        assertFalse(owner.contains("/invsync create"));
        String member = run("Bob /invsync");
        assertTrue(member.contains("[Bob] /invsync leave"));
        assertFalse(member.contains("/invsync invite") || member.contains("/invsync create"));

        // The command refuses the console outright, unlike the admin command.
        assertTrue(run("console /invsync").contains("[console] [InventorySync] Only players can use this command."));
    }

    @Test
    void createNeedsAnEmptyInventoryAndAFreeName() throws Exception {
        run("join Alice", "join Bob", "give Alice DIRT");
        // A single DIRT block is enough to block creation.
        assertTrue(run("Alice /invsync create team").contains("[Alice] [InventorySync] Empty your inventory before creating a group."));
        run("drop Alice 0");
        assertTrue(run("Alice /invsync create team").contains("[Alice] [InventorySync] Group team created."));
        // The group is stored as a list headed by the creator's UUID.
        assertTrue(read("groups.yml").contains("team:\n  - " + uuid("Alice")));
        // A taken name is refused without storing Bob anywhere.
        assertFalse(run("Bob /invsync create team").contains("created"));
        assertFalse(read("groups.yml").contains(uuid("Bob")));
    }

    @Test
    void onlyTheOwnerInvitesAnOnlinePlayer() {
        run("join Alice", "join Bob", "join Carol", "Alice /invsync create team");
        // Bob is in no group, so he gets the owner-only refusal.
        assertTrue(run("Bob /invsync invite Carol team").contains("[Bob] [InventorySync] Only the owner of your group can do that."));
        // Dave never joined, so an invite to him is refused as offline.
        assertTrue(run("Alice /invsync invite Dave team").contains("[Alice] [InventorySync] That player is not online."));
        String out = run("Alice /invsync invite Bob team");
        // The invitee gets a clickable line that runs the join command.
        assertTrue(out.contains("[Bob] Click here to JOIN [click: /invsync join team]"));
        assertTrue(out.contains("[Alice] [InventorySync] Invited Bob to team."));
    }

    @Test
    void anInviteExpiresAfterAMinute() {
        run("join Alice", "join Bob", "Alice /invsync create team", "Alice /invsync invite Bob team");
        // Twelve hundred ticks is one minute at the normal twenty ticks per second, and both sides
        // are told.
        String out = run("wait 1200");
        assertTrue(out.contains("[Bob] [InventorySync] Your invite to team has expired."));
        assertTrue(out.contains("[Alice] [InventorySync] Your invite for Bob to team has expired."));
        // An expired invite counts as no invite.
        assertTrue(run("Bob /invsync join team").contains("[Bob] [InventorySync] You have no invite to that group."));
    }

    @Test
    void joinNeedsAnInviteAndEmptyInventories() {
        run("join Alice", "join Bob", "Alice /invsync create team");
        // The steps check the rules one at a time: no invite, then Bob's own inventory, then the
        // owner's inventory, then success.
        assertTrue(run("Bob /invsync join team").contains("[Bob] [InventorySync] You have no invite to that group."));
        run("Alice /invsync invite Bob team", "give Bob DIRT");
        assertTrue(run("Bob /invsync join team").contains("[Bob] [InventorySync] Your inventory must be empty."));
        run("drop Bob 0", "give Alice DIRT");
        assertTrue(run("Bob /invsync join team").contains("[Bob] [InventorySync] Alice's inventory must be empty first."));
        run("drop Alice 0");
        // Success is shown by the notice the owner receives.
        assertTrue(run("Bob /invsync join team").contains("[Alice] [InventorySync] Bob joined team."));
    }

    @Test
    void leaveClearsEverythingAndTellsTheGroup() throws Exception {
        groupOfAliceAndBob();
        // Bob gets experience, armour, an off-hand shield and an item, so leaving must clear all
        // of them.
        run("xp Bob 3 0.5", "give Bob DIAMOND_HELMET", "click Bob 0 39", "give Bob SHIELD", "click Bob 0 40", "give Bob DIRT");
        String out = run("Bob /invsync leave");
        assertTrue(out.contains("[Bob] [InventorySync] You left team."));
        assertTrue(out.contains("[Alice] [InventorySync] Bob left team."));
        // Everything is gone, down to level and exp.
        assertEquals(EMPTY, inv("Bob"));
        assertFalse(read("groups.yml").contains(uuid("Bob")));
        // A second leave finds no group.
        assertTrue(run("Bob /invsync leave").contains("[Bob] [InventorySync] You are not in a group."));
    }

    @Test
    void infoListsTheOnlineMembers() {
        groupOfAliceAndBob();
        String out = run("Bob /invsync info team");
        assertTrue(out.contains("[Bob] [InventorySync] Group team:"));
        // Online members are not listed in a fixed order, so either order passes.
        assertTrue(out.contains("Online members: Alice, Bob") || out.contains("Online members: Bob, Alice"));
        assertTrue(run("Bob /invsync info other").contains("[Bob] [InventorySync] That group does not exist."));
    }

    @Test
    void theOwnerDeletesTheGroupAndEveryMemberIsCleared() throws Exception {
        groupOfAliceAndBob();
        run("join Carol", "Carol /invsync create other", "give Alice DIAMOND");
        assertTrue(run("Bob /invsync delete team").contains("[Bob] [InventorySync] Only the owner of your group can do that."));
        // Being the owner of one group gives no right over another.
        assertTrue(run("Alice /invsync delete other").contains("[Alice] [InventorySync] You are not a member of that group."));
        String out = run("Alice /invsync delete team");
        // Deleting clears the owner as well as the members.
        assertTrue(out.contains("[Bob] [InventorySync] Your group was deleted and your inventory cleared."));
        assertTrue(out.contains("[Alice] [InventorySync] Group team deleted."));
        assertEquals(EMPTY, inv("Alice"));
        assertEquals(EMPTY, inv("Bob"));
        assertFalse(read("groups.yml").contains("team"));
    }

    @Test
    void acceptAddsAPlayerWhenAllInventoriesAreEmpty() {
        run("join Alice", "join Bob", "join Carol", "Alice /invsync create team", "give Bob DIRT");
        // Accept runs the same checks in turn: the candidate's inventory, group membership of the
        // one accepting, then that player's own inventory.
        assertTrue(run("Alice /invsync accept Bob").contains("[Alice] [InventorySync] Bob's inventory must be empty first."));
        run("drop Bob 0", "give Alice DIRT");
        assertTrue(run("Carol /invsync accept Bob").contains("[Carol] [InventorySync] You are not in a group."));
        assertTrue(run("Alice /invsync accept Bob").contains("[Alice] [InventorySync] Empty your inventory before accepting."));
        run("drop Alice 0");
        // The accepted player gets the notice, and the leave that follows proves he really joined.
        assertTrue(run("Alice /invsync accept Bob").contains("[Bob] [InventorySync] Bob was accepted into team."));
        assertTrue(run("Bob /invsync leave").contains("[Bob] [InventorySync] You left team."));
    }

    @Test
    void tabCompletesSubcommandsOtherPlayersAndGroups() {
        run("join Alice", "join Bob", "Alice /invsync create team");
        // Completion lists the matching subcommands in their listed order, comma-separated.
        assertTrue(run("tab Alice /invsync in").contains("[tab] invite, info\n"));
        // Completion offers the other online player, not Alice herself.
        assertTrue(run("tab Alice /invsync invite ").contains("[tab] Bob\n"));
        // Player names are matched without regard to case, so "b" finds Bob.
        assertTrue(run("tab Alice /invsync accept b").contains("[tab] Bob\n"));
        // The group slot completes from existing group names.
        assertTrue(run("tab Alice /invsync invite Bob t").contains("[tab] team\n"));
    }
}
