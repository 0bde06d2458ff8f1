// Stand-in for the Paper API: a command of plugin.yml.
package org.bukkit.command;

public class Command {
}
