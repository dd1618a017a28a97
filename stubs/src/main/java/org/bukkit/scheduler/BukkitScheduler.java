// Stand-in for the Paper server API (stubs/), not the real server: only what the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread. */
    void runTask(Plugin plugin, Runnable task);

    void runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Delay and period in ticks of 50 ms. */
    void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
