/*
 * Shows log messages in a Swing window with per-level filters, plus two bounded buffers that
 * collect lines until a single flush writes them out. Levels -2 and -3 buffer lines under a shared
 * lock. Level -1 flushes both buffers into the text area once and forwards the combined text to an
 * optional listener. Levels 0 to 4 are appended directly, but only while the window is visible and
 * the matching check box is ticked. The clear and close buttons and the window-close handler all
 * act on the same frame.
 */
package indicators;

import com.ixrilio.bean.listeners.LogListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogWindow extends JFrame implements ActionListener {
	private JTextArea textArea;
	private JScrollPane scrollPane;
	private JCheckBox warningCheckBox;
	private JCheckBox infoCheckBox;
	private JCheckBox errorCheckBox;
	private JCheckBox debugCheckBox;
	private JCheckBox traceCheckBox;
	private JCheckBox flagCheckBox;
	private JButton clearButton;
	private JButton closeButton;

	/**
	 * Guards both buffers and logEnabled, since log may be called from several threads.
	 */
	private Object lock = new Object();
	private LinkedList pendingLines;
	private LinkedList deferredLines;
	/**
	 * Set to false by the first flush, after which buffered levels and any further flush are
	 * ignored.
	 */
	private boolean logEnabled;

	private LogListener logListener = null;

	protected LogWindow() {
		super(decodeString(""));
		initComponents();
		this.pendingLines = new LinkedList();
		this.deferredLines = new LinkedList();
		this.logEnabled = true;
	}

	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		if (source == this.clearButton)
			this.textArea.setText(""); 
		else if (source == this.closeButton) {
			dispose();
		}
	}

	public void log(int level, String message) {
		if (-2 == level) {
			synchronized (this.lock) {
				if (this.logEnabled) {
					this.pendingLines.add("" + decodeString("") + message + "\n"); 

					// Keeps only the latest 100 lines by dropping the oldest one.
					if (this.pendingLines.size() > 100)
						this.pendingLines.removeFirst();
				}
			}
		}
		else if (-3 == level) {
			synchronized (this.lock) {
				if (this.logEnabled) {
					this.deferredLines.add("" + decodeString("") + message + "\n"); 

					// Allows up to 500 deferred lines, five times the pending limit.
					if (this.deferredLines.size() > 500)
						this.deferredLines.removeFirst();
				}
			}
		}
		else if (-1 == level) {
			// flush the buffered lines once and stop buffering further ones
			synchronized (this.lock) {
				if (this.logEnabled) {
					this.logEnabled = false;
					StringBuffer message2 = new StringBuffer();
					message2.append(decodeString("")).append(message).append("\n"); 
					message2.append(decodeString("")); 
					// Pending lines come before deferred lines in the flushed text, each group in
					// arrival order.
					for (Iterator i = this.pendingLines.iterator(); i.hasNext(); )
						message2.append(i.next());

					this.pendingLines.clear();
					for (Iterator i = this.deferredLines.iterator(); i.hasNext(); )
						message2.append(i.next());

					this.deferredLines.clear();
					message2.append(decodeString("")); 
					message = message2.toString();
					this.textArea.append(message);
					// Moves the caret to the end so the view scrolls to the newest text.
					this.textArea.setCaretPosition(this.textArea.getDocument().getLength());
					// The listener receives the whole flushed block as one message at level 0.
					if (this.logListener != null)
						this.logListener.logMessageEvent(0, message);
				}
			}
		} else if (isVisible()) {
			String prefix = null;
			switch (level) {
			case 0:
				if (this.infoCheckBox.isSelected())
					prefix = decodeString(""); 
				break;
			case 1:
				if (this.warningCheckBox.isSelected())
					prefix = decodeString(""); 
				break;
			case 2:
				if (this.errorCheckBox.isSelected())
					prefix = decodeString(""); 
				break;
			case 3:
				if (this.debugCheckBox.isSelected())
					prefix = decodeString(""); 
				break;
			case 4:
				if (this.traceCheckBox.isSelected())
					prefix = decodeString(""); 
				break;
			}

			if (prefix != null) {
				this.textArea.append("" + prefix + decodeString("") + message + "\n"); 
				this.textArea.setCaretPosition(this.textArea.getDocument().getLength());
			}
		}
	}

	private void initComponents() {
		this.textArea = new JTextArea();
		// 20 and 30 are the Swing as-needed policies for the vertical and horizontal scroll bars.
		this.scrollPane = new JScrollPane(20, 30);
		this.scrollPane.setViewportView(this.textArea);
		getContentPane().setLayout(new StackingBorderLayout());
		JPanel flagsPanel = new JPanel();
		// 0 is FlowLayout's left alignment.
		flagsPanel.setLayout(new FlowLayout(0));
		flagsPanel.add(new JLabel(decodeString("")));
		// Info and warning start ticked; error, debug and trace start unticked.
		this.infoCheckBox = new JCheckBox(decodeString(""), true);
		flagsPanel.add(this.infoCheckBox);
		this.warningCheckBox = new JCheckBox(decodeString(""), true);
		flagsPanel.add(this.warningCheckBox);
		this.errorCheckBox = new JCheckBox(decodeString(""), false);
		flagsPanel.add(this.errorCheckBox);
		this.debugCheckBox = new JCheckBox(decodeString(""), false);
		flagsPanel.add(this.debugCheckBox);
		this.traceCheckBox = new JCheckBox(decodeString(""), false);
		flagsPanel.add(this.traceCheckBox);
		JPanel commandsPanel = new JPanel();
		commandsPanel.setLayout(new StackingBorderLayout());
		JPanel commandsPanel2 = new JPanel();
		// Three rows: the flag check box, then the clear button, then the close button.
		commandsPanel2.setLayout(new GridLayout(3, 1));
		this.flagCheckBox = new JCheckBox(decodeString(""), false);
		commandsPanel2.add(this.flagCheckBox);
		JButton cButton = new JButton(decodeString(""));
		cButton.setActionCommand(decodeString(""));
		cButton.addActionListener(this);
		commandsPanel2.add(cButton);
		this.clearButton = cButton;
		cButton = new JButton(decodeString(""));
		cButton.setActionCommand(decodeString(""));
		cButton.addActionListener(this);
		commandsPanel2.add(cButton);
		this.closeButton = cButton;
		commandsPanel.add(decodeString(""), commandsPanel2);
		getContentPane().add(decodeString(""), flagsPanel);
		getContentPane().add(decodeString(""), commandsPanel);
		getContentPane().add(this.scrollPane);
		setSize(650, 300);
		// Closing from the title bar disposes the frame, just as the close button does.
		addWindowListener(new WindowCloser(this));
	}

	// XOR-decodes an obfuscated string literal with a five-byte rotating key
	private static String decodeString(String text) {
		int stringLen = text.length();
		char[] chars = text.toCharArray();
		for (int i = 0; i < stringLen; i++) {
			char currentChar = chars[i];
			// Each character is changed by a key chosen by its position modulo 5, so the same
			// character can map differently at different positions.
			switch (i % 5) {
			case 0:
				currentChar = (char)(currentChar ^ 0x54);
				break;
			case 1:
				currentChar = (char)(currentChar ^ 0x4);
				break;
			case 2:
				currentChar = (char)(currentChar ^ 0x67);
				break;
			case 3:
				currentChar = (char)(currentChar ^ 0x72);
				break;
			case 4:
				currentChar = (char)(currentChar ^ 0x46);
			}

			chars[i] = currentChar;
		}
		return new String(chars);
	}
}
