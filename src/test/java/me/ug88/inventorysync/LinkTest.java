/*
 * Checks two-player inventory links: admin link, list, unlink and clear, with refusals, help and
 * completion; real-time and timer syncing; links surviving a restart; link requests with their
 * checks and expiry; and friend lists kept apart from links. Some tests call InventoryManager and
 * FriendManager directly and capture the messages the console prints, instead of typing commands.
 */
package me.ug88.inventorysync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LinkTest extends ServerTest {

    private void linkAliceAndBob() {
        // Making Admin an operator gives the admin permission the command needs.
        run("op Admin", "join Admin", "join Alice", "join Bob", "Admin /invsyncadmin forcelink Alice Bob");
    }

    @Test
    void adminsLinkListUnlinkAndClearLinks() throws Exception {
        run("join Alice", "join Bob", "give Alice DIAMOND 2");
        linkAliceAndBob();
        // Forcelink copies Alice's two diamonds onto Bob at once.
        assertEquals("0:DIAMOND x2 level 0 exp 0.0", inv("Bob"));
        String links = read("invsync.yml");
        // The link is stored in both directions, one UUID pair per direction.
        assertTrue(links.contains(uuid("Alice") + ":" + uuid("Bob")) && links.contains(uuid("Bob") + ":" + uuid("Alice")));
        String list = run("Admin /invsyncadmin list");
        // Each link is listed once, as a pair of names.
        assertTrue(list.contains("[Admin] [InventorySync] Linked players:") && list.contains("[Admin] Alice ⟷ Bob"));

        // The console is allowed to run admin commands, and both linked players are told.
        String out = run("console /invsyncadmin forceunlink Alice");
        assertTrue(out.contains("[Alice] [InventorySync] Your inventory link was removed."));
        assertTrue(out.contains("[Bob] [InventorySync] Alice removed your inventory link."));
        assertTrue(out.contains("[console] [InventorySync] Removed Alice's link."));

        // The reversed order links the pair again, so clearing has something to remove.
        run("console /invsyncadmin forcelink Bob Alice");
        assertTrue(run("Admin /invsyncadmin clearlinks").contains("[Admin] [InventorySync] All links were removed."));
        // Clearing leaves an empty list in the file.
        assertTrue(read("invsync.yml").contains("linked_players: []"));
        assertTrue(run("Admin /invsyncadmin list").contains("[Admin] [InventorySync] No linked players are online."));
    }

    @Test
    void adminCommandRefusalsHelpAndCompletion() {
        run("op Admin", "join Admin", "join Alice");
        // Alice lacks the permission, so even list is refused.
        assertTrue(run("Alice /invsyncadmin list").contains("[Alice] [InventorySync] You do not have permission to do that."));
        // Dave never joined, so he counts as not online.
        assertTrue(run("Admin /invsyncadmin forcelink Alice Dave").contains("[Admin] [InventorySync] That player is not online."));
        String help = run("Admin /invsyncadmin");
        assertTrue(help.contains("[Admin] /invsyncadmin forcelink <player1> <player2>") && help.contains("[Admin] /invsyncadmin clearlinks"));
        // An unknown subcommand prints the same help as none.
        assertEquals(help, run("Admin /invsyncadmin nonsense"));
        assertTrue(run("tab Admin /invsyncadmin force").contains("[tab] forcelink, forceunlink\n"));
        // The third argument "a" matches online names that start with "a", regardless of case.
        assertTrue(run("tab console /invsyncadmin forcelink Admin a").contains("[tab] Admin, Alice\n"));
    }

    @Test
    void realTimeSyncCopiesChangesAndJoinsFromTheOnlinePartner() {
        linkAliceAndBob();
        // Moving the diamond into slot 40 is copied to Bob straight away.
        run("give Alice DIAMOND", "click Alice 0 40");
        assertEquals("40:DIAMOND x1 level 0 exp 0.0", inv("Bob"));
        // Bob is offline while Alice gets STONE; his join copies from Alice, who is online, so
        // both items arrive.
        run("quit Bob", "give Alice STONE", "join Bob");
        assertEquals("0:STONE x1 40:DIAMOND x1 level 0 exp 0.0", inv("Bob"));
    }

    @Test
    void timerSyncCopiesPairsEveryInterval() throws Exception {
        // Real-time sync is switched off and the interval set to 40 ticks; the server restarts
        // with these settings.
        configure("real-time: true", "real-time: false", "interval: 20", "interval: 40");
        linkAliceAndBob();
        run("give Alice DIAMOND");
        // Without real-time sync, nothing has been copied yet.
        assertNotEquals(inv("Alice"), inv("Bob"));
        run("wait 40");
        assertEquals("0:DIAMOND x1 level 0 exp 0.0", inv("Bob"));
        // The timer copies in either direction, here from Bob to Alice.
        run("give Bob STONE", "wait 40");
        assertEquals("0:DIAMOND x1 1:STONE x1 level 0 exp 0.0", inv("Alice"));
    }

    @Test
    void linksAreLoadedAtTheNextStart() throws Exception {
        linkAliceAndBob();
        // The pair is linked again from invsync.yml at the next start.
        restart();
        run("join Alice", "join Bob", "give Alice DIAMOND");
        assertEquals("0:DIAMOND x1 level 0 exp 0.0", inv("Bob"));
    }

    @Test
    void linkRequestsAreAcceptedFromTheSenderWithEmptyInventories() throws Exception {
        run("join Alice", "join Bob", "join Carol");
        // The manager is called directly and its messages captured, without going through
        // commands.
        InventoryManager manager = plugin().getInventoryManager();
        Player alice = Bukkit.getPlayer("Alice");
        Player bob = Bukkit.getPlayer("Bob");
        Player carol = Bukkit.getPlayer("Carol");

        String sent = console.capture(() -> manager.sendLinkRequest(alice, bob));
        assertTrue(sent.contains("[Alice] [InventorySync] Link request sent to Bob."));
        assertTrue(sent.contains("[click: /invsync accept Alice]"));
        // Bob may hold only one pending request at a time.
        assertTrue(console.capture(() -> manager.sendLinkRequest(carol, bob)).contains("[Carol] [InventorySync] That player already has a pending link request."));
        assertTrue(console.capture(() -> manager.acceptLink(carol, alice)).contains("[Carol] [InventorySync] You have no pending link request."));
        // Bob's request came from Alice, not Carol, so accepting from Carol is refused.
        assertTrue(console.capture(() -> manager.acceptLink(bob, carol)).contains("[Bob] [InventorySync] That player did not send you a link request."));
        // A later request from Alice to Carol does not prevent Bob from accepting Alice's request,
        // as the accept after the drop shows.
        manager.sendLinkRequest(alice, carol);
        run("give Alice DIRT");
        String full = console.capture(() -> manager.acceptLink(bob, alice));
        // An inventory that is not empty blocks the link, and both players are told.
        assertTrue(full.contains("[Bob] [InventorySync] The other player's inventory must be empty."));
        assertTrue(full.contains("[Alice] [InventorySync] Empty your inventory to link."));

        run("drop Alice 0");
        String accepted = console.capture(() -> manager.acceptLink(bob, alice));
        assertTrue(accepted.contains("[Bob] [InventorySync] You are now linked with Alice."));
        assertTrue(accepted.contains("[Alice] [InventorySync] Bob accepted your link request."));
        assertTrue(read("invsync.yml").contains(uuid("Bob") + ":" + uuid("Alice")));
        // Alice is linked by now, so her request to Carol can no longer be accepted.
        assertTrue(console.capture(() -> manager.acceptLink(carol, alice)).contains("[Carol] [InventorySync] That player is already linked."));
        assertFalse(manager.isLinked(carol.getUniqueId()));
        // Once linked, a player can send no new requests, and cannot receive them.
        assertTrue(console.capture(() -> manager.sendLinkRequest(alice, carol)).contains("[Alice] [InventorySync] You are already linked."));
        assertTrue(console.capture(() -> manager.sendLinkRequest(carol, bob)).contains("[Carol] [InventorySync] That player is already linked."));

        String removed = console.capture(() -> manager.removeLink(alice));
        assertTrue(removed.contains("[Alice] [InventorySync] Your inventory link was removed."));
        assertTrue(removed.contains("[Bob] [InventorySync] Alice removed your inventory link."));
        // Removing a link that no longer exists is refused.
        assertTrue(console.capture(() -> manager.removeLink(alice)).contains("[Alice] [InventorySync] You are not linked."));
    }

    @Test
    void aLinkRequestExpiresAfterAMinute() {
        run("join Alice", "join Bob");
        InventoryManager manager = plugin().getInventoryManager();
        manager.sendLinkRequest(Bukkit.getPlayer("Alice"), Bukkit.getPlayer("Bob"));
        // After one minute both the sender and the receiver are told the request expired.
        String out = run("wait 1200");
        assertTrue(out.contains("[Alice] [InventorySync] The link request has expired."));
        assertTrue(out.contains("[Bob] [InventorySync] The link request you received has expired."));
        assertTrue(console.capture(() -> manager.acceptLink(Bukkit.getPlayer("Bob"), Bukkit.getPlayer("Alice")))
            .contains("[Bob] [InventorySync] You have no pending link request."));
    }

    @Test
    void friendListsAreOneWayWithoutDuplicatesAndKeepTheLinks() throws Exception {
        linkAliceAndBob();
        // A new FriendManager on the running plugin, used directly.
        FriendManager friends = new FriendManager(plugin());
        friends.addFriend("Alice", "Bob");
        // The repeated add is ignored, so Bob appears once.
        friends.addFriend("Alice", "Bob");
        friends.addFriend("Alice", "Carol");
        assertEquals(List.of("Bob", "Carol"), friends.getFriends("Alice"));
        assertTrue(friends.isLinked("Alice", "Bob"));
        // Friendship runs one way, so Bob's list stays empty.
        assertEquals(List.of(), friends.getFriends("Bob"));
        friends.removeFriend("Alice", "Bob");
        assertEquals(List.of("Carol"), friends.getFriends("Alice"));
        // Removing a friend leaves the inventory link in place.
        assertTrue(read("invsync.yml").contains(uuid("Alice") + ":" + uuid("Bob")));
        run("Admin /invsyncadmin clearlinks");
        // Clearing links leaves the friend list as it was.
        assertEquals(List.of("Carol"), friends.getFriends("Alice"));
    }
}
