// Stand-in for the Paper API: any plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
