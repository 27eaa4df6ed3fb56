/*
 * Bundles a command executor with the permission it requires and an optional map from integer keys
 * to sets of strings.
 */
package cz.bririza.invsave.utils;

import java.util.HashMap;
import java.util.Set;

import org.bukkit.command.CommandExecutor;

public class CommandUtil {

    private CommandExecutor commandExecutor;
    private String permission;
    /**
     * Stays null when the two-argument constructor is used, until setArgs is called. The executor
     * and permission have no setters, so they are fixed at construction.
     */
    private HashMap<Integer, Set<String>> args;

    public CommandUtil(CommandExecutor commandExecutor, String permission) {
        this.commandExecutor = commandExecutor;
        this.permission = permission;
    }

    public CommandUtil(CommandExecutor commandExecutor, String permission, HashMap<Integer, Set<String>> args) {
        this.commandExecutor = commandExecutor;
        this.permission = permission;
        this.args = args;
    }

    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    public String getPermission() {
        return permission;
    }

    public HashMap<Integer, Set<String>> getArgs() {
        return args;
    }

    public void setArgs(HashMap<Integer, Set<String>> args) {
        this.args = args;
    }
}
