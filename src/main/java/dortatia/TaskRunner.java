package dortatia;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued Tasks on worker threads that all share this queue and this object's terminated flag.
 */
public class TaskRunner implements Runnable {
	private LinkedBlockingQueue<Task> taskQueue = new LinkedBlockingQueue<Task>();
	private boolean terminated = false;
	/** Queued by shutdown once for each worker thread: the worker that takes it stops */
	private final Task stop = new Task() {
		public void run() {
		}
	};
	private int threadCount;
	
	public TaskRunner() {
		this("TaskRunner", 1);
	}
	
	public TaskRunner(String name) {
		this(name, 1);
	}
	
	public TaskRunner(String name, int threadcount) {
		// A count of zero is accepted and starts no threads.
		if (threadcount < 0) {
			throw new IllegalArgumentException("threadcount=" + threadcount + " must be > 0");
		}
		
		threadCount = threadcount;
		for(int s = 0; s < threadcount; s++) {
			// A single thread keeps the plain name; several get suffixes, e.g. TaskRunner.0 and
			// TaskRunner.1.
			final String threadname = (threadcount <= 1 
				? name
				: name + "." + s);
			(new Thread(this, threadname)).start();
		}
	}
	
	/**
	 * Without waiting, pending tasks are dropped; a task already running still finishes.
	 */
	public synchronized void shutdown(boolean waitForTasks) {
		if (!waitForTasks)
			taskQueue.clear();
		terminated = true;
		// Wakes the workers waiting in take, after the tasks still queued
		for (int s = 0; s < threadCount; s++)
			taskQueue.add(stop);
	}
	
	/**
	 * Add a task 
	 * @param task The task to add to the task list.  Duplicate tasks (according to the task's equivalency
	 * function) will be unqueued.
	 */
	public synchronized void submit(Task task) {
		if (task == null) {
			// fatal program error
			throw new IllegalArgumentException("Attempt to add null Task to TaskRunner");
		} else if (terminated) { 
			// fatal program error
			throw new IllegalArgumentException("Attempt to add Task to terminated TaskRunner");
		} else {
			// Removing equivalent tasks first leaves at most one of them queued, and the new one
			// goes to the tail.
			for (Iterator<Task> iter = taskQueue.iterator(); iter.hasNext();) {
				Task t = iter.next();
				if (task.isSameAs(t)) {
					iter.remove();
				}
			}
			try {
				taskQueue.put(task);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		while (true) {
			// peek does not block, so the termination check runs before take.
			Task task = taskQueue.peek();
			if (terminated && task == null)
				break;
			
			try {
				task = taskQueue.take();
				if (task == stop)
					break;
				task.run();
			} catch (Throwable e) {
				/* Swallow exceptions so that a failing task does not
				 * stop this runner thread.
				 */
			}
		}
	}
}
