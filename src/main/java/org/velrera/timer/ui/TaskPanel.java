/*
 * A row with an icon label and a progress bar for one task, updated by a TaskListener that setTask
 * registers. On each advance, the bar shows the elapsed seconds and the remaining time, and
 * Application redraws the tray icon. The listener shows a postpone balloon once when 5 seconds or
 * less remain. It also plays the completion sound and shows the notification when the task
 * finishes.
 */
package org.velrera.timer.ui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;

import org.velrera.timer.model.Task;
import org.velrera.timer.model.TaskListener;
import org.velrera.timer.sound.BufferedSample;

public class TaskPanel extends JPanel {

	private static final long serialVersionUID = -6851756224696803805L;

	private Task task = null;

	private TaskListener listener;

	private JProgressBar progressBar;

	private JLabel label;

	private MainFrame frame;

	/**
	 * Limits the postpone balloon to one showing per approach to the end. It is reset on start,
	 * stop and finish, and when the remaining time rises back above 5000 ms.
	 */
	private boolean postponeCalled = false;

	private static final Color BAR_COLOR = new Color(0, 150, 0);

	public TaskPanel(MainFrame frame) {

		super(new BorderLayout(), true);

		Border border = BorderFactory.createEmptyBorder(3, 3, 3, 3);
		// Wraps the existing border with 3 pixels of padding inside it.
		setBorder(BorderFactory.createCompoundBorder(getBorder(), border));

		BorderLayout layout = (BorderLayout) getLayout();
		layout.setHgap(3);
		layout.setVgap(3);

		this.frame = frame;
		label = new JLabel();
		// A zero range until setTask sets the maximum from the task duration.
		progressBar = new JProgressBar(0, 0);
		progressBar.setString("");
		progressBar.setBackground(Color.WHITE);
		progressBar.setForeground(BAR_COLOR);

		progressBar.setStringPainted(true);

		add(label, BorderLayout.WEST);
		add(progressBar, BorderLayout.EAST);

		listener = new TaskListener() {

			public void taskStarted() {
				setEnabled(true);
				postponeCalled = false;
				progressBar.setIndeterminate(false);
				// Lets the frame show this task's panel when only the current task is visible.
				frame.refreshPanels();
			}

			public void taskStopped() {
				progressBar.setIndeterminate(false);
				setEnabled(false);
				postponeCalled = false;
				progressBar.setValue(0);

				if (task.getDuration() != Task.DURATION_PERMANENT) {
					progressBar.setString(task.getName() + " "
							+ getTimeString(task.getDuration()));
				} else {
					progressBar.setString(task.getName() + " --:--");
				}
				// The time argument is 0 because the stopped branch of updateIcon does not use it.
				Application.getInstance().updateIcon(task, 0);
			}

			public void taskPaused() {
				progressBar.setIndeterminate(true);
				Application.getInstance().updateIcon(task, 0);
			}

			public void taskFinished() {
				progressBar.setIndeterminate(false);
				BufferedSample sound = task.getCompletionSound();
				if (sound != null) {
					sound.play();
				}
				postponeCalled = false;
				String notification = task.getNotification();
				if (notification != null) {
					Application.showMessage(notification);
				}
			}

			public void taskAdvanced(long remainingTime) {
				if (task.getDuration() != Task.DURATION_PERMANENT) {

					// Example: at 4000 ms remaining, with a nonzero postpone and no balloon yet
					// shown, the balloon appears once; at 3000 ms it is skipped. If a postpone
					// raises the remaining time to 34000 ms, the flag is cleared so the balloon
					// can appear again.
					if (remainingTime <= 5000 && task.getPostpone() != 0 && !postponeCalled) {
						postponeCalled = true;
						Application.getInstance().showPostponeBaloon(task);
					} else if (remainingTime > 5000 && postponeCalled) {
						postponeCalled = false;
					}

					// The bar value is in whole elapsed seconds: a 60000 ms task with 15000 ms
					// remaining is set to 45.
					progressBar.setValue((int) ((task.getDuration() - remainingTime) / 1000));
					progressBar.setString(task.getName() + " " + getTimeString(remainingTime));

					Application.getInstance().updateIcon(task, remainingTime);
				} else {
					progressBar.setString(task.getName() + " --:--");
				}
			}
		};
	}

	/**
	 * The listener is moved from the old task to the new one, so this panel follows only one task.
	 * A permanent task gets a 0..1 bar and a --:-- label. A null task disables the bar.
	 */
	public void setTask(Task task) {
		if (this.task != null) {
			this.task.removeTaskListener(listener);
		}
		this.task = task;

		if (task != null) {
			progressBar.setEnabled(true);
			if (task.getDuration() != Task.DURATION_PERMANENT) {
				progressBar.setMinimum(0);
				// One less because the task finishes once the full length is reached.
				progressBar.setMaximum((int) (task.getDuration() / 1000) - 1);
				progressBar.setValue(0);
				progressBar.setString(task.getName() + " "
						+ getTimeString(task.getDuration()));
			} else {
				progressBar.setMinimum(0);
				progressBar.setMaximum(1);
				progressBar.setValue(0);
				progressBar.setString(task.getName() + " --:--");
			}

			task.addTaskListener(listener);

			if (task.getIcon() != null) {
				label.setIcon(task.getIcon());
			}

			if (task.getColor() != null) {
				progressBar.setForeground(task.getColor());
			}

		} else {
			progressBar.setMinimum(0);
			progressBar.setMaximum(1);
			progressBar.setValue(0);
			progressBar.setString("--:--");
			progressBar.setEnabled(false);
		}
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds, leaving out the hours when they are
	 * zero. Only the seconds are padded to two digits, and fractions of a second are dropped. For
	 * example, 3725000 gives 1:2:05, 65000 gives 1:05, and 999 gives 0:00.
	 */
	public static String getTimeString(long amount) {

		int H = (int) (amount / 3600000);
		int M = (int) ((amount % 3600000) / 60000);
		int S = (int) ((amount % 3600000) % 60000 / 1000);

		String result = "";
		if (H > 0) {
			result += H + ":";
		}
		result += M + ":" + (S > 9 ? S : "0" + S);

		return result;
	}
}
