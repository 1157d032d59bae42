import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.List;

import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Test helpers: builds the program as main builds it, runs code on the event thread and answers
 * the modal dialogs it opens, so no test can hang on one.
 */
public class Gui {

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action on the event thread and rethrows what it threw. */
	static void edt(Action action) throws Exception {
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		if (thrown[0] != null)
			throw thrown[0];
	}

	/** A MainClass built and shown as main does it. */
	static MainClass start() throws Exception {
		MainClass[] main = new MainClass[1];
		edt(() -> {
			main[0] = new MainClass();
			main[0].mainFrame.setVisible(true);
		});
		return main[0];
	}

	/** The path of a trace kept under src/test/resources. */
	static String trace(String name) {
		return new File("src/test/resources", name).getAbsolutePath();
	}

	/**
	 * Presses, once, the button with this text in the first showing dialog that has one, as soon
	 * as it shows, and notes the option pane's message (or the dialog's title) in said.
	 */
	static Timer answer(String buttonText, List<Object> said) {
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				AbstractButton b = w instanceof Dialog && w.isShowing() ? find(w, buttonText) : null;
				if (b != null) {
					timer.stop();
					JOptionPane pane = first(w, JOptionPane.class);
					said.add(pane == null ? ((Dialog) w).getTitle() : pane.getMessage());
					b.doClick();
					return;
				}
			}
		});
		timer.start();
		return timer;
	}

	/** Runs the action once on the first showing dialog, as soon as it shows, on the event thread. */
	static Timer onDialog(Consumer<Dialog> action) {
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					timer.stop();
					action.accept((Dialog) w);
					return;
				}
			}
		});
		timer.start();
		return timer;
	}

	/** Clicks, on the event thread, the tool-bar button or else the menu item with this name. */
	static void click(MainClass main, String name) throws Exception {
		edt(() -> {
			Component c = named(main.toolBar, name);
			if (c == null)
				c = named(main.mainFrame.getJMenuBar(), name);
			((AbstractButton) c).doClick();
		});
	}

	/** The component with this name under c, menu items included. */
	static Component named(Container c, String name) {
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
		for (Component child : children) {
			if (name.equals(child.getName()))
				return child;
			if (child instanceof Container) {
				Component found = named((Container) child, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The first component of this type under c. */
	static <T> T first(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T found = first((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static AbstractButton find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = find((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
