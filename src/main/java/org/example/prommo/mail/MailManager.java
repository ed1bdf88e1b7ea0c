/*
 * Keeps an in-memory copy of each recipient's mail, grouped by recipient UUID and ordered newest
 * first, in front of the plugin's storage. Sending, marking read, deleting and clearing call
 * storage first. The cached list changes only when that call does not throw, and for mark read and
 * delete only when it also returns true. Errors are logged and become false, zero or a no-op
 * rather than exceptions. Reloading purges expired rows before reading the rest back, and sending
 * trims the mailbox to a configured cap.
 */
package org.example.prommo.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.example.prommo.AbstractPrommoManager;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.storage.StorageModels;

public class MailManager extends AbstractPrommoManager {
    /**
     * Lists here are the live cache, and getMail hands them out directly, so a caller that changes
     * a returned list changes the cache.
     */
    private final Map<UUID, List<Mail>> inbox = new HashMap<>();

    public MailManager(ProMMOPlugin plugin) {
        super(plugin);
        // Loads at construction, so the plugin's storage and config must already be usable by
        // then.
        reloadFromStorage();
    }

    public void reloadFromStorage() {
        inbox.clear();
        // The purge runs before the load so expired rows never enter the cache. A failed purge is
        // logged on its own and the load still goes ahead.
        cleanupExpiredMail();
        try {
            for (StorageModels.PersistedMail row : plugin.getStorage().loadAllMailEntries()) {
                inbox.computeIfAbsent(row.toUuid(), k -> new ArrayList<>())
                        .add(new Mail(row.id(), row.fromName(), row.message(), row.timestamp(), row.readAt()));
            }
            inbox.values().forEach(list -> list.sort((a, b) -> Long.compare(b.timestamp(), a.timestamp())));
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load mail: " + e.getMessage());
        }
    }

    public void send(UUID to, String from, String message) {
        try {
            long id = plugin.getStorage().insertMailEntry(to, from, message);
            long ts = System.currentTimeMillis();
            List<Mail> mails = inbox.computeIfAbsent(to, k -> new ArrayList<>());
            // Inserting at index 0 keeps newest-first order without a sort. The timestamp is taken
            // here, not read back from storage, and a readAt of 0 marks the mail unread.
            mails.add(0, new Mail(id, from, message, ts, 0L));
            pruneMailbox(to);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not save mail: " + e.getMessage());
        }
    }

    public List<Mail> getMail(UUID uuid) {
        return inbox.getOrDefault(uuid, Collections.emptyList());
    }

    public Mail getMail(UUID uuid, long id) {
        for (Mail mail : getMail(uuid)) {
            if (mail.id() == id) return mail;
        }
        return null;
    }

    public boolean markRead(UUID uuid, long id) {
        Mail mail = getMail(uuid, id);
        if (mail == null) return false;
        // An already read mail keeps its first read time, so marking it again sends the same value
        // to storage.
        long readAt = mail.readAt() > 0 ? mail.readAt() : System.currentTimeMillis();
        try {
            if (!plugin.getStorage().markMailRead(id, uuid, readAt)) return false;
            List<Mail> mails = inbox.get(uuid);
            if (mails != null) {
                int index = mails.indexOf(mail);
                if (index >= 0) {
                    mails.set(index, new Mail(mail.id(), mail.from(), mail.message(), mail.timestamp(), readAt));
                }
            }
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not mark mail as read: " + e.getMessage());
            return false;
        }
    }

    public boolean delete(UUID uuid, long id) {
        try {
            if (!plugin.getStorage().deleteMailEntry(id, uuid)) return false;
            List<Mail> mails = inbox.get(uuid);
            if (mails != null) mails.removeIf(mail -> mail.id() == id);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not delete mail: " + e.getMessage());
            return false;
        }
    }

    public int clear(UUID uuid) {
        try {
            int deleted = plugin.getStorage().deleteAllMailEntries(uuid);
            inbox.remove(uuid);
            return deleted;
        } catch (Exception e) {
            plugin.getLogger().warning("Could not clear mailbox: " + e.getMessage());
            return 0;
        }
    }

    public int countUnread(UUID uuid) {
        int count = 0;
        for (Mail mail : getMail(uuid)) {
            if (!mail.isRead()) {
                count++;
            }
        }
        return count;
    }

    private void cleanupExpiredMail() {
        int retentionDays = plugin.getConfig().getInt("mail.retention-days", 30);
        if (retentionDays <= 0) return;
        // The long cast keeps the product from overflowing int: with the default 30 days it is
        // 2,592,000,000 ms, above Integer.MAX_VALUE.
        long before = System.currentTimeMillis() - (long) retentionDays * 24L * 60L * 60L * 1000L;
        try {
            plugin.getStorage().deleteOldMailEntries(before);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not clean up expired mail: " + e.getMessage());
        }
    }

    private void pruneMailbox(UUID uuid) {
        int max = plugin.getConfig().getInt("mail.max-per-player", 50);
        // A cap of zero or less turns pruning off. Otherwise the oldest mails are dropped from the
        // end of the sorted list. With the default of 50, a mailbox of 51 loses its single oldest
        // entry. A storage error stops the loop.
        if (max <= 0) return;
        List<Mail> mails = inbox.get(uuid);
        if (mails == null) return;
        mails.sort((a, b) -> Long.compare(b.timestamp(), a.timestamp()));
        while (mails.size() > max) {
            Mail removed = mails.remove(mails.size() - 1);
            try {
                plugin.getStorage().deleteMailEntry(removed.id(), uuid);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not prune mailbox limit: " + e.getMessage());
                break;
            }
        }
    }

    /**
     * A readAt of 0 means unread. The two-argument constructor builds an unsaved mail with id -1,
     * stamped with the current time.
     */
    public record Mail(long id, String from, String message, long timestamp, long readAt) {
        public Mail(String from, String message) {
            this(-1L, from, message, System.currentTimeMillis(), 0L);
        }

        public boolean isRead() {
            return readAt > 0L;
        }
    }
}
