// Part of the stand-in for the Paper server.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command a plugin declares in plugin.yml; runs its executor, or else the plugin's onCommand. */
public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /**
     * Runs the executor (the owning plugin when none is set). When it returns false, the sender
     * is shown the usage text, each line with {@code <command>} replaced by the label.
     *
     * @throws CommandException wrapping anything the executor throws
     */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, nothing checks that the plugin is enabled or that the sender has the
        // permission.
        CommandExecutor target = executor != null ? executor : owner;
        boolean success;
        try {
            success = target.onCommand(sender, this, label, args);
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception executing command '" + label
                    + "' in plugin " + owner.getName(), e);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /**
     * Completions from the tab completer (the owning plugin when none is set); when that gives
     * null, the online players' names.
     *
     * @throws CommandException wrapping anything the completer throws
     */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit also asks an executor that is a TabCompleter.
        TabCompleter target = completer != null ? completer : owner;
        List<String> completions;
        try {
            completions = target.onTabComplete(sender, this, alias, args);
        } catch (Throwable e) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias
                    + "' in plugin " + owner.getName(), e);
        }
        return completions != null ? completions : super.tabComplete(sender, alias, args);
    }
}
