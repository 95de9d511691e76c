// Stand-in for the Minecraft server's Bukkit API: runs tasks on server ticks, 20 to a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private record Task(long due, Runnable task) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private final List<Thread> workers = new ArrayList<>();
    private long now;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(now + Math.max(1, delay), task));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        Thread worker = new Thread(task);
        workers.add(worker);
        worker.start();
    }

    /** Waits for the tasks running on threads of their own, as the server does before it stops. */
    public void awaitWorkers() throws InterruptedException {
        for (Thread worker : workers) {
            worker.join();
        }
    }

    /** One tick: runs the tasks that are due. */
    public void tick() {
        // Unlike the server, time here moves only when tick is called.
        now++;
        List<Task> due = tasks.stream().filter(task -> task.due() <= now).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.task().run());
    }
}
