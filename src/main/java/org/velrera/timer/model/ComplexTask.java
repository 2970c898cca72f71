package org.velrera.timer.model;

import java.util.ArrayList;

/**
 * Ordered set of child tasks.
 * 
 */
public class ComplexTask extends Task {

	/**
	 * Current running child-task.
	 */
	private Task currTask = null;
	
	/**
	 * Calls the next available task automatically when the current one finishes.
	 */
	private final TaskListener listener = new TaskAdapter() {
		// This runs when the current child finishes and makes the next child current, wrapping to
		// the first after the last. For example, with children A and B, B finishing makes A
		// current again.
		@Override
		public void taskFinished() {
			if (currTask == null) { return; }
			// Once this task's own time is up, it stops switching children and its own tick
			// finishes it.
			if (duration != DURATION_PERMANENT && getRemainingTime() <= 0) { return; }

			// A child removed while current is no longer in the list, so nothing follows it.
			int currIdx = childTasksList.indexOf(currTask);
			if (currIdx > -1) {
				if (currIdx >= childTasksList.size() - 1) {
					currIdx = -1;
				}

				setCurrTask(childTasksList.get(currIdx + 1));

				// A paused parent starts the next child and pauses it at once. A stopped parent
				// only makes the child current.
				if (state == STATE_RUNNING) {
					currTask.run();
				} else if (state == STATE_PAUSED) {
					currTask.run();
					currTask.pause();
				}
			}
		}
	};

	/**
	 * List of child tasks.
	 */
	private ArrayList<Task> childTasksList = new ArrayList<Task>();

	/**
	 * Creates <tt>Task</tt> object with default name and duration.
	 */
	public ComplexTask() {
		super();
	}
	
	/**
	 * Creates <tt>Task</tt> object with given name and default durating.
	 * 
	 * @param name
	 */
	public ComplexTask(String name) {
		super(name);
	}

	/**
	 * Creates <tt>Task</tt> object with given name and durating.
	 * 
	 * @param name
	 * @param duration
	 */
	public ComplexTask(String name, long duration) {
		super(name, duration);
	}

	/**
	 * Adds given {@link Task} as child task.
	 * 
	 * @param task Task to be added.
	 */
	public void addChildTask(Task task) {
		// Only the first child gets the listener here. Each child that becomes current gets it in
		// setCurrTask, and addTaskListener ignores duplicates.
		if (childTasksList.size() < 1) {
			task.addTaskListener(listener);
		}
		childTasksList.add(task);
	}

	/**
	 * Removes given {@link Task} from child tasks list.
	 * 
	 * @param task Task to be removed.
	 */
	public void removeChildTask(Task task) {
		childTasksList.remove(task);
	}

	/**
	 * Returns list of child tasks.
	 */
	public ArrayList<Task> getChildTasks() {
		return new ArrayList<Task>(childTasksList);
	}

	/*
	 * @see org.velrera.timer.model.Task#internalTick()
	 */
	@Override
	protected void internalTick() {
		// The child is ticked first, so a child that finishes switches to the next one before this
		// task reports its own progress.
		if (currTask != null) {
			currTask.tick();
		}
		super.internalTick();
	}

	/*
	 * @see org.velrera.timer.model.Task#finish()
	 */
	@Override
	protected void finish() {
		super.finish();
		setCurrTask(null);
	}
	
	/*
	 * @see org.velrera.timer.model.Task#pause()
	 */
	@Override
	public synchronized void pause() {
		if (currTask != null) {
			currTask.pause();
		}
		super.pause();
	}

	/*
	 * @see org.velrera.timer.model.Task#run()
	 */
	@Override
	public synchronized void run() {		
		// A fresh run starts at the first child, while a run after pause resumes the current
		// child.
		if (currTask == null && childTasksList.size() > 0) {
			setCurrTask(childTasksList.get(0));
		}

		if (currTask != null) {
			currTask.run();
		}

		super.run();
	}

	/*
	 * @see org.velrera.timer.model.Task#stop()
	 */
	@Override
	public synchronized void stop() {
		// Dropping the current child makes the next run start from the first child again.
		setCurrTask(null);
		super.stop();
	}

	/**
	 * Returns current running child task or NULL if no running tasks.
	 * 
	 * @return Current running child task.
	 */
	public Task getCurrTask() {
		return currTask;
	}

	/**
	 * Updates current child task marker.
	 * 
	 * @param task New current task.
	 */
	protected void setCurrTask(Task task) {
		// The old child is stopped, which resets its time, and detached so that its later events
		// no longer drive this task.
		if (currTask != null) {
			currTask.stop();
			currTask.removeTaskListener(listener);
		}

		currTask = task;
		if (currTask != null) {
			currTask.addTaskListener(listener);
		}
	}
}
