package org.velrera.timer.model;

/**
 * Provides callback methods for {@link Task}'s notifications methods.
 * 
 */
public interface TaskListener {

	/**
	 * Callback method. Runs when {@link Task} started.
	 */
	public void taskStarted();

	/**
	 * Callback method. Runs when {@link Task} stopped.
	 */
	public void taskStopped();

	/**
	 * Callback method. Runs when {@link Task} paused.
	 */
	public void taskPaused();

	/**
	 * Callback method. Runs when {@link Task} finished it's time.
	 */
	public void taskFinished();

	/**
	 * Callback method. Runs when {@link Task} advanced in time.
	 * 
	 * @param remainingTime Remaining time.
	 */
	public void taskAdvanced(long remainingTime);
}
