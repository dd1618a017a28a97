// Stand-in for the Paper server API (stubs/), not the real server: only what the plug-in calls.
package org.bukkit.plugin;

public interface Plugin {
}
