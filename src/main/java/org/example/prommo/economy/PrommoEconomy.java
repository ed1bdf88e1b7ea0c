/*
 * Wraps wallet storage in a small economy API: balance reads, affordability checks, withdrawals
 * and deposits keyed by player UUID, plus currency formatting from plugin config. The
 * OfflinePlayer overloads only resolve the UUID and delegate. Each storage exception is logged as
 * a warning and turned into a zero balance or a failure response rather than thrown to the caller.
 */
package org.example.prommo.economy;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.example.prommo.ProMMOPlugin;
import org.example.prommo.storage.Storage;

/** Wallet balance helper backed by {@link Storage}. */
public final class PrommoEconomy {
    private final ProMMOPlugin plugin;
    private final Storage storage;

    public PrommoEconomy(ProMMOPlugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public double getBalance(OfflinePlayer player) {
        return getBalance(player.getUniqueId());
    }

    /**
     * Storage failures read as a zero balance, so callers cannot tell an empty wallet from a
     * failed lookup.
     */
    public double getBalance(UUID player) {
        try {
            return storage.loadWalletBalance(player);
        } catch (Exception e) {
            plugin.getLogger().warning("[economy] loadWalletBalance " + player + ": " + e.getMessage());
            return 0;
        }
    }

    public boolean has(OfflinePlayer player, double amount) {
        // Zero and negative amounts always count as affordable without reading storage.
        if (amount <= 0) {
            return true;
        }
        // The 1e-9 slack lets a balance of 9.9999999999 pass a check for 10 despite floating-point
        // rounding.
        return getBalance(player) + 1e-9 >= amount;
    }

    public PrommoEconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return withdraw(player.getUniqueId(), amount);
    }

    public PrommoEconomyResponse withdraw(UUID player, double amount) {
        // Negative amounts fail and zero succeeds without touching storage, so storage only
        // receives positive amounts.
        if (amount < 0) {
            return PrommoEconomyResponse.failure("negative_amount");
        }
        if (amount == 0) {
            return PrommoEconomyResponse.success();
        }
        try {
            // Storage decides whether the wallet covers the amount, and a false result maps to the
            // insufficient_funds code.
            if (!storage.tryWithdrawWallet(player, amount)) {
                return PrommoEconomyResponse.failure("insufficient_funds");
            }
            return PrommoEconomyResponse.success();
        } catch (Exception e) {
            plugin.getLogger().warning("[economy] withdraw " + player + ": " + e.getMessage());
            // The exception message may be null; the response stores it as an empty string.
            return PrommoEconomyResponse.failure(e.getMessage());
        }
    }

    public PrommoEconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return deposit(player.getUniqueId(), amount);
    }

    public PrommoEconomyResponse deposit(UUID player, double amount) {
        if (amount < 0) {
            return PrommoEconomyResponse.failure("negative_amount");
        }
        if (amount == 0) {
            return PrommoEconomyResponse.success();
        }
        try {
            storage.depositWallet(player, amount);
            return PrommoEconomyResponse.success();
        } catch (Exception e) {
            plugin.getLogger().warning("[economy] deposit " + player + ": " + e.getMessage());
            return PrommoEconomyResponse.failure(e.getMessage());
        }
    }

    public String format(double amount) {
        // Decimal places come from economy.decimals clamped to 0..6; with 2 and symbol $, 3.14159
        // formats as $3.14, and Locale.US keeps the separator a dot whatever the server locale.
        int decimals = Math.max(0, Math.min(6, plugin.getConfig().getInt("economy.decimals", 2)));
        String sym = plugin.getConfig().getString("economy.currency_symbol", "$");
        // Falls back to $ when the config lookup yields null.
        if (sym == null) {
            sym = "$";
        }
        return sym + String.format(Locale.US, "%." + decimals + "f", amount);
    }
}
