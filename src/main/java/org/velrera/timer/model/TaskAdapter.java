/*
 * Gives every TaskListener callback an empty body, so a subclass overrides only the callbacks it
 * needs.
 */
package org.velrera.timer.model;

/**
 * Implements {@link TaskListener} with empty methods.
 * 
 */
public class TaskAdapter implements TaskListener {

	public void taskStarted() {
	}
	
	public void taskStopped() {
	}

	public void taskPaused() {
	}

	public void taskFinished() {

	}

	public void taskAdvanced(long remainingTime) {
	}
}
