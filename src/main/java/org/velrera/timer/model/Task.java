package org.velrera.timer.model;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import org.velrera.timer.sound.BufferedSample;

/**
 * Describes single asynchronous task.
 * 
 */
public class Task {

	/**
	 * Task not running or pause.
	 */
	public static final int STATE_STOPPED = 0;

	/**
	 * Task currently running.
	 */
	public static final int STATE_RUNNING = 1;

	/**
	 * Task was running but paused. 
	 */
	public static final int STATE_PAUSED = 2;

	/**
	 * Permanent duration task.  
	 */
	public static final long DURATION_PERMANENT = -1L;

	/**
	 * Default task notification color. 
	 */
	public static final Color DEFAULT_COLOR = new Color(0, 150, 0);

	/**
	 * Notifications listeners.
	 */
	private ArrayList<TaskListener> listeners = new ArrayList<TaskListener>();

	/**
	 * Task start timestamp.
	 */
	protected long startTime = 0L;

	/**
	 * Task current state. 
	 */
	protected int state = STATE_STOPPED;

	/**
	 * Task name.
	 */
	protected String name = null;

	/**
	 * Task notification message.
	 */
	protected String notification = null;

	/**
	 * Task notification icon.
	 */
	protected ImageIcon icon = null;

	/**
	 * Task full duration. In milliseconds. 
	 */
	protected long duration = 0;

	/**
	 * Task postpone duration. In milliseconds. 
	 */
	protected long postpone = 0;

	/**
	 * Time spent during this task. In milliseconds.
	 */
	protected long spentTime = 0;

	/**
	 * Task completion sound sample.
	 */
	private BufferedSample completionSound = null;

	/**
	 * Task notification color.
	 */
	private Color color = DEFAULT_COLOR;

	/**
	 * Creates <tt>Task</tt> object with default name and duration.
	 */
	public Task() {
		this("Task", DURATION_PERMANENT);
	}

	/**
	 * Creates <tt>Task</tt> object with given name and default durating.
	 * 
	 * @param name
	 */
	public Task(String name) {
		this(name, DURATION_PERMANENT);
	}

	/**
	 * Creates <tt>Task</tt> object with given name and durating.
	 * 
	 * @param name
	 * @param duration
	 */
	public Task(String name, long duration) {
		this.name = name;
		this.duration = duration;
	}

	/**
	 * Adds task listener.
	 * 
	 * @param listener
	 */
	public void addTaskListener(TaskListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Removes task listener.
	 * 
	 * @param listener
	 */
	public void removeTaskListener(TaskListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Sets task name.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns task name.
	 * 
	 * @return Task name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets full task duration. In milliseconds.
	 * 
	 * @param duration
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Returns full task duration.
	 * 
	 * @return Full task duration.
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Sets postpone duration for current task.
	 * 
	 * @param postpone
	 */
	public void setPostpone(long postpone) {
		this.postpone = postpone;
	}

	/**
	 * Returns current postpone duration.
	 * 
	 * @return Current postpone duration;
	 */
	public long getPostpone() {
		return postpone;
	}

	/**
	 * Sets completion sound sample.
	 * 
	 * @param completionSound
	 */
	public void setCompletionSound(BufferedSample completionSound) {
		this.completionSound = completionSound;
	}

	/**
	 * Returns current completion sound sample.
	 * 
	 * @return Current completion sound sample.
	 */
	public BufferedSample getCompletionSound() {
		return completionSound;
	}

	/**
	 * Sets notification message.
	 * 
	 * @param notification
	 */
	public void setNotification(String notification) {
		this.notification = notification;
	}

	/**
	 * Returns current notification message.
	 * 
	 * @return Current notification message.
	 */
	public String getNotification() {
		return notification;
	}

	/**
	 * Sets notification icon.
	 * 
	 * @param icon Current notification icon.
	 */
	public void setIcon(ImageIcon icon) {
		this.icon = icon;
	}

	/**
	 * Returns current notification icon.
	 * 
	 * @return Current notification icon.
	 */
	public ImageIcon getIcon() {
		return icon;
	}

	/**
	 * Sets notification color.
	 * 
	 * @param color
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Returns current notification color.
	 * 
	 * @return Current notification color.
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Returns current remaining time.
	 * 
	 * @return Current remaining time.
	 */
	public long getRemainingTime() {
		// This is negative once the task overruns, and always negative for a permanent task, since
		// its duration is -1.
		return duration - spentTime;
	}
	
	/**
	 * Delays task for given amount of time.
	 * 
	 * @param amount
	 */
	public void postpone(long amount) {
		// This moves the end later by cutting the spent time. The result is clamped at zero, so
		// remaining time never exceeds duration. For example, with 5,000 spent, postpone(8,000)
		// leaves 0 spent.
		spentTime -= amount;
		if(spentTime < 0) {
			spentTime = 0;
		}
	}

	/**
	 * Advances task run by the time passed since the last tick and sends all corresponding notifications.
	 */
	public synchronized void tick() {
		// Only a running task gains time, so tick does nothing while paused or stopped.
		if (state != STATE_RUNNING) { return; }
		internalTick();

		fireTaskAdvanced(getRemainingTime());

		// A permanent task never finishes here. The order is stop, which resets spentTime to 0 and
		// fires taskStopped, then finish, then taskFinished. Listeners notified of the finish
		// therefore see the full duration as remaining.
		if (duration != DURATION_PERMANENT && getRemainingTime() <= 0) {
			stop();
			finish();
			fireTaskFinished();
		}
	}
	
	/**
	 * Considers task as finished even if it isn't.
	 */
	public void forceFinish() {
		// This takes effect at the next tick of a running task. A permanent task is never finished
		// by tick.
		spentTime = duration;
	}

	/**
	 * Implements basic time advancing.
	 */
	protected void internalTick() {
		// Wall-clock time is counted from the last tick or from run, whichever came later.
		long currTime = System.currentTimeMillis();
		spentTime += currTime - startTime;
		startTime = currTime;
	}

	/**
	 * Pauses task.
	 */
	public synchronized void pause() {
		state = STATE_PAUSED;

		fireTaskPaused();
	}

	/**
	 * Starts task.
	 */
	public synchronized void run() {
		// This also resumes after a pause: spentTime is kept and startTime is reset, so time spent
		// paused is not counted.
		state = STATE_RUNNING;
		startTime = System.currentTimeMillis();

		fireTaskStarted();
	}

	/**
	 * Stops task.
	 */
	public synchronized void stop() {
		// Spent time is reset, so a later run starts the full duration again.
		state = STATE_STOPPED;
		spentTime = 0;

		fireTaskStopped();
	}

	/**
	 * Returns current task state.
	 * 
	 * @return Current task state.
	 */
	public int getState() {
		return state;
	}

	/**
	 * Returns how much time spent on this task. In milliseconds.
	 * 
	 * @return Elapsed time.
	 */
	protected long getElapsedTime() {
		return spentTime;
	}

	/**
	 * Runs when task finished.
	 */
	protected void finish() {

	}

	/*
	 * Fire message.
	 */
	protected void fireTaskStarted() {
		// Listeners are copied under the lock so that a listener may add or remove listeners while
		// being called, as ComplexTask does when it switches children.
		ArrayList<TaskListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<TaskListener>(listeners);
		}

		for (TaskListener l : listenersCopy) {
			// An exception from one listener is printed and the remaining listeners are still
			// called. Every fire method works this way.
			try {
				l.taskStarted();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/*
	 * Fire message.
	 */
	protected void fireTaskStopped() {
		ArrayList<TaskListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<TaskListener>(listeners);
		}

		for (TaskListener l : listenersCopy) {
			try {
				l.taskStopped();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/*
	 * Fire message.
	 */
	protected void fireTaskPaused() {
		ArrayList<TaskListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<TaskListener>(listeners);
		}

		for (TaskListener l : listenersCopy) {
			try {
				l.taskPaused();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/*
	 * Fire message.
	 */
	protected void fireTaskFinished() {
		ArrayList<TaskListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<TaskListener>(listeners);
		}

		for (TaskListener l : listenersCopy) {
			try {
				l.taskFinished();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/*
	 * Fire message.
	 */
	protected void fireTaskAdvanced(long remainingTime) {
		ArrayList<TaskListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<TaskListener>(listeners);
		}

		for (TaskListener l : listenersCopy) {
			try {
				l.taskAdvanced(remainingTime);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}
}
