/*
 * Starts the timer by reading an XML configuration into a tree of Task and ComplexTask objects,
 * handing the root to the Application instance and starting it. The config path comes from the
 * first argument, or is config.xml otherwise. loadModelFromFile checks the root element and passes
 * it to makeTask, which recurses over nested task elements and reads each element's attributes
 * through parseTimeString, parseColorString and getSample. Durations are held in milliseconds, and
 * missing or "permanent"-like values become Task.DURATION_PERMANENT. Any failure while loading
 * ends in an error dialog shown by main.
 */
package org.velrera.timer;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.velrera.timer.model.ComplexTask;
import org.velrera.timer.model.Task;
import org.velrera.timer.sound.BufferedSample;
import org.velrera.timer.ui.Application;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Main application class.
 * 
 */
public class ETimer {

	/**
	 * Entry point.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// A relative path is resolved against the working directory; an empty first argument keeps
		// this default.
		String confFile = "config.xml";
		if (args.length > 0 && args[0].length() > 0) {
			confFile = args[0];
		}

		try {
			Application app = Application.getInstance();
			
			File config = new File(confFile);
			// The existence check gives a readable message in the dialog instead of a parser I/O
			// error.
			if(!config.exists()) {
				throw new FileNotFoundException("Config file " + confFile + " not found.");
			}
			// The model must be set before start() so the application begins with the loaded tree.
			Task rootTask = loadModelFromFile(config);
			app.setModel(rootTask);
			
			app.start();
		} catch (SAXException e) {
			// SAXException is caught before the general handler so parse errors get a prefix; the
			// root-name check throws a RuntimeException, which lands in the generic branch.
			JOptionPane.showMessageDialog(null, "Error while parsing config: " + e.getMessage(), "ETimer Error", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "ETimer Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Creates a default configuration.
	 * 
	 * @return
	 */
	protected static Task createDefaultModel() {
		// Durations are milliseconds: 8 hours is 28,800,000, 10 minutes 600,000 and 2 minutes
		// 120,000.
		ComplexTask mainTask = new ComplexTask("Working Day", 8 * 60 * 60 * 1000L);
		Task deepWorkSession = new Task("Work", 10 * 60 * 1000L);
		Task pause = new Task("Rest", 2 * 60 * 1000L);

		try {
			// If the first sample fails to load, the second is not attempted; the stack trace is
			// printed and both tasks are still added, possibly without sounds.
			deepWorkSession.setCompletionSound(getSample("/sounds/fleur.wav"));
			pause.setCompletionSound(getSample("/sounds/slap.wav"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LineUnavailableException e) {
			e.printStackTrace();
		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		}

		// Child order sets the run order, so work comes before rest.
		mainTask.addChildTask(deepWorkSession);
		mainTask.addChildTask(pause);

		return mainTask;
	}

	/**
	 * Parses the configuration file and builds the root task.
	 * 
	 * @param file
	 * @return
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws DOMException
	 * @throws LineUnavailableException
	 * @throws UnsupportedAudioFileException
	 */
	protected static Task loadModelFromFile(File file) throws ParserConfigurationException, SAXException, IOException, DOMException, LineUnavailableException, UnsupportedAudioFileException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// External entities are not resolved while reading the configuration.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = factory.newDocumentBuilder().parse(file);
		// The root element name is compared case-insensitively; the root is itself turned into the
		// top task by makeTask, so it needs the same attributes as a task element.
		if (!doc.getDocumentElement().getNodeName().equalsIgnoreCase("timer.config")) {
			throw new RuntimeException("Bad configuration file.");
		}

		return makeTask(doc.getDocumentElement());
	}

	/**
	 * Builds <tt>org.velrera.timer.model</tt> structure from DOM node structure.
	 * 
	 * @param currentNode
	 * @return
	 * @throws FileNotFoundException
	 * @throws DOMException
	 * @throws IOException
	 * @throws LineUnavailableException
	 * @throws UnsupportedAudioFileException
	 */
	protected static Task makeTask(Node currentNode) throws FileNotFoundException, DOMException, IOException, LineUnavailableException, UnsupportedAudioFileException {
		// A null node gives a null task, which the caller then adds as a child as it is.
		if (currentNode == null) { return null; }

		NodeList children = currentNode.getChildNodes();

		Task task = null;
		// Only an element with no child nodes at all takes this branch; whitespace text between
		// tags counts as a child, so such leaves reach the loop and fall back to a plain Task
		// below.
		if (children == null || children.getLength() < 1) {
			task = new Task();
		} else {
			for (int i = 0; i < children.getLength(); i++) {
				// Only children named "task" (any case) become subtasks; the first one turns this
				// node into a ComplexTask, and recursion builds each subtree in document order.
				if (children.item(i).getNodeName().equalsIgnoreCase("task")) {
					if (task == null) {
						task = new ComplexTask();
					}

					((ComplexTask) task).addChildTask(makeTask(children.item(i)));
				}
			}

			if (task == null) {
				task = new Task();
			}
		}

		// The name attribute is required here, since its node is dereferenced without a check.
		task.setName(currentNode.getAttributes().getNamedItem("name").getNodeValue());

		if (currentNode.getAttributes().getNamedItem("duration") != null) {
			task.setDuration(parseTimeString(currentNode.getAttributes().getNamedItem("duration").getNodeValue()));
		} else {
			// Without a duration attribute the task has no time limit.
			task.setDuration(Task.DURATION_PERMANENT);
		}

		if (currentNode.getAttributes().getNamedItem("sound") != null) {
			task.setCompletionSound(getSample(currentNode.getAttributes().getNamedItem("sound").getNodeValue()));
		}

		if (currentNode.getAttributes().getNamedItem("postpone") != null) {
			task.setPostpone(parseTimeString(currentNode.getAttributes().getNamedItem("postpone").getNodeValue()));
		}

		if (currentNode.getAttributes().getNamedItem("notification") != null) {
			task.setNotification(currentNode.getAttributes().getNamedItem("notification").getNodeValue());
		}

		if (currentNode.getAttributes().getNamedItem("color") != null) {
			task.setColor(parseColorString(currentNode.getAttributes().getNamedItem("color").getNodeValue()));
		}

		if (currentNode.getAttributes().getNamedItem("icon") != null) {
			String iconFile = currentNode.getAttributes().getNamedItem("icon").getNodeValue();
			// The icon value is passed to ImageIcon as a file path.
			task.setIcon(new ImageIcon(iconFile));
		}

		return task;
	}

	/**
	 * Loads an audio sample from the classpath, or from the file system if no such resource exists.
	 * 
	 * @param path
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws LineUnavailableException
	 * @throws UnsupportedAudioFileException
	 */
	protected static BufferedSample getSample(String path) throws FileNotFoundException, IOException, LineUnavailableException, UnsupportedAudioFileException {
		// Lookup goes through the class, so a path starting with "/" is absolute on the classpath
		// and other paths are relative to this package; if no resource is found, the path is
		// opened as a file.
		if (ETimer.class.getResourceAsStream(path) != null) {
			return new BufferedSample(ETimer.class.getResourceAsStream(path));
		} else {
			return new BufferedSample(path);
		}
	}

	/**
	 * Parses given time period. Period presented in form like '7h 30m 20s' or number of seconds. Low resolution parts may be omitted.  
	 *  
	 * @param timeStr
	 * @return
	 */
	protected static long parseTimeString(String timeStr) {
		// Blank, "-", "permanent" and "unlimited" (any case) all mean no time limit.
		if (timeStr == null || timeStr.equalsIgnoreCase("") || timeStr.equalsIgnoreCase("-") || timeStr.equalsIgnoreCase("permanent") || timeStr.equalsIgnoreCase("unlimited")) { return Task.DURATION_PERMANENT; }

		long total = 0;

		// Splitting is on single spaces, so repeated spaces leave empty parts that are skipped
		// below.
		String[] parts = timeStr.split(" ");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null || parts[i].equals("")) {
				continue;
			}

			String number;
			int mult = 1;
			// The unit suffix sets the multiplier in seconds, and a bare number means seconds; for
			// example "1h 30m" gives 3,600,000 + 1,800,000 = 5,400,000 ms, and "90" gives 90,000
			// ms.
			if (parts[i].endsWith("h")) {
				number = parts[i].substring(0, parts[i].length() - 1);
				mult = 60 * 60;
			} else if (parts[i].endsWith("m")) {
				mult = 60;
				number = parts[i].substring(0, parts[i].length() - 1);
			} else if (parts[i].endsWith("s")) {
				mult = 1;
				number = parts[i].substring(0, parts[i].length() - 1);
			} else {
				number = parts[i];
			}

			try {
				long num = Long.parseLong(number);

				if (num < 0) { throw new IllegalArgumentException("Negative number given for duration."); }

				// Each part is converted to milliseconds and added to the running total.
				total += num * 1000 * mult;
			} catch (NumberFormatException nfex) {
				try {
					// Fractional values fall back to double parsing; "1.5m" gives 1.5 * 60,000 =
					// 90,000 ms, and the compound assignment narrows the sum back to long.
					double num = Double.parseDouble(number);
					total += num * (1000 * mult);
					if (num < 0) { throw new IllegalArgumentException("Negative number given for duration."); }
				} catch (NumberFormatException nfex2) {
					// Text that neither parser accepts is reported as an IllegalArgumentException.
					throw new IllegalArgumentException("Not a number given for duration.");
				}
			}
		}

		return total;
	}

	/**
	 * Parses given color. Color may be represented by the static member of {@link Color} class or as a number understood by {@link Color#decode(String)}.
	 * 
	 * @param colorStr
	 * @return
	 */
	protected static Color parseColorString(String colorStr) {
		Color tc = null;
		// Names match the Color constants case-insensitively, so "dark_gray" gives
		// Color.DARK_GRAY.
		if (colorStr.equalsIgnoreCase("WHITE")) {
			tc = Color.WHITE;
		} else if (colorStr.equalsIgnoreCase("BLACK")) {
			tc = Color.BLACK;
		} else if (colorStr.equalsIgnoreCase("BLUE")) {
			tc = Color.BLUE;
		} else if (colorStr.equalsIgnoreCase("CYAN")) {
			tc = Color.CYAN;
		} else if (colorStr.equalsIgnoreCase("DARK_GRAY")) {
			tc = Color.DARK_GRAY;
		} else if (colorStr.equalsIgnoreCase("GRAY")) {
			tc = Color.GRAY;
		} else if (colorStr.equalsIgnoreCase("GREEN")) {
			tc = Color.GREEN;
		} else if (colorStr.equalsIgnoreCase("LIGHT_GRAY")) {
			tc = Color.LIGHT_GRAY;
		} else if (colorStr.equalsIgnoreCase("MAGENTA")) {
			tc = Color.MAGENTA;
		} else if (colorStr.equalsIgnoreCase("ORANGE")) {
			tc = Color.ORANGE;
		} else if (colorStr.equalsIgnoreCase("PINK")) {
			tc = Color.PINK;
		} else if (colorStr.equalsIgnoreCase("RED")) {
			tc = Color.RED;
		} else if (colorStr.equalsIgnoreCase("YELLOW")) {
			tc = Color.YELLOW;
		} else {
			try {
				// Other text goes to Color.decode, which accepts forms such as "#FF0000" or
				// "0xFF0000"; any failure there is rethrown as IllegalArgumentException.
				return Color.decode(colorStr);
			} catch (Exception exc) {
				throw new IllegalArgumentException("'" + colorStr + "' is not a color.");
			}
		}

		return tc;
	}
}
