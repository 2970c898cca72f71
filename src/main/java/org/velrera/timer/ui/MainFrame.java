/*
 * A borderless, always-on-top window that stacks one TaskPanel for each task in the model tree and
 * can be moved by dragging. setModel rebuilds the panels recursively, then refreshPanels decides
 * which ones are visible. It shows either every panel or only the panel of the innermost current
 * task. TaskPanel listeners call refreshPanels when a task starts, so visibility follows the
 * active task.
 */
package org.velrera.timer.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JWindow;
import javax.swing.border.Border;

import org.velrera.timer.model.ComplexTask;
import org.velrera.timer.model.Task;

public class MainFrame extends JWindow {

	private static final long serialVersionUID = -1823402717972801288L;

	private Task model;

	private Point lastMousePosition = null;

	private boolean showOnlyCurrent = true;

	/**
	 * Map from tasks to their panels
	 */
	private HashMap<Task, TaskPanel> panelsMap = new HashMap<Task, TaskPanel>();

	public MainFrame() {

		setAlwaysOnTop(true);
		setName("ETimer");
		setMinimumSize(new Dimension(100, 100));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				lastMousePosition = e.getPoint();
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// lastMousePosition is the press point in window coordinates. Shifting the window
				// by the pointer's offset from that point keeps the grabbed spot under the cursor.
				Point diff = new Point(e.getPoint().x - lastMousePosition.x, e.getPoint().y - lastMousePosition.y);
				Point loc = getLocation();
				setLocation(loc.x + diff.x, loc.y + diff.y);
			}
		});

		Border border = BorderFactory.createLineBorder(Color.BLACK);
		getRootPane().setBorder(border);
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));

		getContentPane().setBackground(Color.MAGENTA);
	}

	public void setModel(Task model) {
		this.model = model;
		getContentPane().removeAll();
		if (model != null) {
			addTask(model);
			refreshPanels();
			pack();
		}
	}

	public void setShowOnlyCurrent(boolean showOnlyCurrent) {
		this.showOnlyCurrent = showOnlyCurrent;
		refreshPanels();
	}

	public void refreshPanels() {
		// Find current task
		Task currTask = model;
		// Descends only while a current child exists. A ComplexTask with no current child
		// therefore keeps its own panel visible.
		while (currTask instanceof ComplexTask && ((ComplexTask) currTask).getCurrTask() != null) {
			currTask = ((ComplexTask) currTask).getCurrTask();
		}
		if (showOnlyCurrent) {
			for (Task task : panelsMap.keySet()) {
				// Tasks are compared by identity, so exactly the panel of the task found above is
				// shown.
				panelsMap.get(task).setVisible(task == currTask);
			}
		} else {
			for (TaskPanel panel : panelsMap.values()) {
				panel.setVisible(true);
			}
		}
		pack();
	}

	public boolean getShowOnlyCurrent() {
		return showOnlyCurrent;
	}

	/**
	 * Adds panels in preorder: each parent's panel comes before its children's, and the panel is
	 * keyed by task for refreshPanels.
	 */
	protected void addTask(Task task) {

		TaskPanel panel = new TaskPanel(this);
		panel.setTask(task);
		panelsMap.put(task, panel);
		panel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		getContentPane().add(panel);

		if (task instanceof ComplexTask) {
			for (Task child : ((ComplexTask) task).getChildTasks()) {
				addTask(child);
			}
		}
	}

	public Task getModel() {
		return model;
	}
}
