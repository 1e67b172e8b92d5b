/*
 * Runs queued Runnables on new threads, at most five at once, through one shared instance. push
 * queues a task and starts it if a slot is free. A task must report to didComplete to free its
 * slot and start the next queued task.
 */
package hk.gov.jalvizo.http;

import java.util.ArrayList;

public class ConnectionManager {
	private static final int MAX_CONNECTIONS = 5;
	private static ConnectionManager instance;

	private final ArrayList<Runnable> active = new ArrayList<Runnable>();
	private final ArrayList<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null)
			instance = new ConnectionManager();
		return instance;
	}

	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		if (active.size() < MAX_CONNECTIONS)
			startNext();
	}

	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}

	public synchronized void clearQueue() {
		queue.clear();
	}

	private void startNext() {
		if (!queue.isEmpty()) {
			// Tasks start in the order they were pushed.
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}
