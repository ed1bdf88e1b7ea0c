/*
 * Keeps parties in memory only, keyed by the current leader's UUID; pending invites map an invited
 * player to the inviting leader. Creating, joining and leaving all rely on getParty to find a
 * player's party by membership. Each step messages players through locale keys whose %player% and
 * %message% placeholders are filled in. Party instances hold a reference back to the manager so
 * that broadcast and shareXP can reach the plugin's locale and level services.
 */
package org.example.prommo.party;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;

public class PartyManager extends AbstractPrommoManager {
    private final Map<UUID, Party> parties = new HashMap<>();
    /**
     * Each target has at most one pending invite; a newer invite overwrites an older one.
     */
    private final Map<UUID, UUID> invites = new HashMap<>();

    public PartyManager(ProMMOPlugin plugin) {
        super(plugin);
    }

    public void createParty(Player leader) {
        if (getParty(leader.getUniqueId()) != null) return;
        Party party = new Party(this, leader.getUniqueId());
        parties.put(leader.getUniqueId(), party);
        leader.sendMessage(plugin.getLocaleManager().get(leader, "party_created"));
    }

    public void invite(Player leader, Player target) {
        Party party = getParty(leader.getUniqueId());
        // Only the leader of an existing party can invite; anyone else is ignored silently.
        if (party == null || !party.getLeader().equals(leader.getUniqueId())) return;
        invites.put(target.getUniqueId(), party.getLeader());
        target.sendMessage(plugin.getLocaleManager().get(target, "party_invited").replace("%player%", leader.getName()));
    }

    public void join(Player player) {
        if (getParty(player.getUniqueId()) != null) return;
        // The invite is consumed here even if the leader's party has since been removed, in which
        // case nothing else happens.
        UUID leaderId = invites.remove(player.getUniqueId());
        if (leaderId == null) return;
        Party party = parties.get(leaderId);
        if (party != null) {
            party.addMember(player.getUniqueId());
            party.broadcast("party_joined_broadcast", "%player%", player.getName());
        }
    }

    public void leave(Player player) {
        Party party = getParty(player.getUniqueId());
        if (party == null) return;
        party.removeMember(player.getUniqueId());
        // The party is dropped when it empties; if the leader leaves while others remain, a
        // remaining member becomes the leader and the party is keyed by that member's id.
        if (party.getMembers().isEmpty()) {
            parties.remove(party.getLeader());
        } else {
            if (party.getLeader().equals(player.getUniqueId())) {
                parties.remove(party.getLeader());
                // HashSet iteration order picks the new leader, so which remaining member takes
                // over is not fixed.
                party.leader = party.getMembers().iterator().next();
                parties.put(party.getLeader(), party);
            }
            party.broadcast("party_left_broadcast", "%player%", player.getName());
        }
        player.sendMessage(plugin.getLocaleManager().get(player, "party_left"));
    }

    public void chat(Player player, String msg) {
        Party party = getParty(player.getUniqueId());
        if (party == null) return;
        party.broadcast("party_chat_format", "%player%", player.getName(), "%message%", msg);
    }

    /**
     * Linear scan over all parties; a player belongs to at most one because createParty and join
     * refuse players already in a party.
     */
    public Party getParty(UUID playerId) {
        for (Party p : parties.values()) {
            if (p.getMembers().contains(playerId)) return p;
        }
        return null;
    }

    public static class Party {
        private final PartyManager manager;
        private UUID leader;
        private final Set<UUID> members = new HashSet<>();

        public Party(PartyManager manager, UUID leader) {
            this.manager = manager;
            this.leader = leader;
            members.add(leader);
        }

        public UUID getLeader() { return leader; }

        public Set<UUID> getMembers() { return members; }

        public void addMember(UUID id) { members.add(id); }

        public void removeMember(UUID id) { members.remove(id); }

        /**
         * Placeholders must come in pairs of search text then replacement, e.g. ("%player%", "X")
         * turns "%player% joined" into "X joined"; an odd count throws
         * ArrayIndexOutOfBoundsException.
         */
        public void broadcast(String key, String... placeholders) {
            for (UUID id : members) {
                // Offline members stay in the party but receive nothing.
                Player p = Bukkit.getPlayer(id);
                if (p != null) {
                    String message = manager.plugin.getLocaleManager().get(p, key);
                    for (int i = 0; i < placeholders.length; i += 2) {
                        message = message.replace(placeholders[i], placeholders[i + 1]);
                    }
                    p.sendMessage(message);
                }
            }
        }

        public void shareXP(Player killer, int amount) {
            // The total is raised by 20% before splitting, e.g. 100 XP in a party of 3 gives
            // (int)(120 / 3) = 40 each; the cast truncates, and a share of 0 means nobody gets
            // anything.
            int share = (int) ((amount * 1.2) / members.size());
            if (share <= 0) return;
            for (UUID id : members) {
                Player p = Bukkit.getPlayer(id);
                if (p != null) {
                    // Offline members still count toward the split but receive no XP.
                    manager.plugin.getLevelManager().addXP(p, share);
                }
            }
        }
    }
}
