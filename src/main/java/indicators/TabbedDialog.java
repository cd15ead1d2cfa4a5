/*
 * Gathers the content panes of several indicator dialogs into one modal tabbed window. The
 * constructor moves each dialog's content pane into a tab and records it in contentPanes. It also
 * walks the pane's panels to hook Remove buttons to a RemoveTabListener, recorded in okTargets
 * from button to indicator, and Close buttons to a DisposeListener, recorded in cancelButtons from
 * indicator to button. On close, CloseListener and restoreDialogs use these maps to unhook the
 * listeners and put each content pane back in its own dialog.
 */
package indicators;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tabbed dialog that shows the content panes of several indicator dialogs.
 */

public class TabbedDialog extends BaseDialog {

	private JTabbedPane tabs;

	Map contentPanes = new HashMap();

	private ActionListener okListener;

	private ActionListener cancelListener;

	Map okTargets = new HashMap();

	private CloseListener windowListener;

	Map dialogs;

	Map cancelButtons = new HashMap();

	/**
	 * The keys of dialogMap are used as BaseIndicator and its values as JDialog.
	 */
	public TabbedDialog(Frame sw, Map dialogMap) {
		super(sw, Messages.getProvider().getText(LabelKeys.SETTINGS_TITLE), true);
		this.dialogs = dialogMap;

		cancelListener = new DisposeListener(this);

		okListener = new RemoveTabListener(this);

		tabs = new JTabbedPane();

		initTabs(tabs);

		Iterator iterator = dialogMap.keySet().iterator();
		while (iterator.hasNext()) {
			Object qObject = iterator.next();
			JDialog dialog = (JDialog) dialogMap.get(qObject);
			Container content = dialog.getContentPane();
			wireButtons((JPanel) content, (BaseIndicator) qObject);
			// Adding the content pane to the tabs takes it out of its dialog, which gets it back
			// only when it is set again on close or restore.
			tabs.add(dialog.getTitle(), content);
			contentPanes.put(qObject, content);
		}

		setContentPane(tabs);


		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		windowListener = new CloseListener(this);

		addWindowListener(windowListener);
	}

	/**
	 * Override the setVisible method to make the packing only if the dialog is
	 * visible.
	 */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			validate();
			pack();
			// The packed size is widened by 5 pixels before centring.
			setSize(getPreferredSize().width + 5, getPreferredSize().height);

			centerOnScreen();
		}

		super.setVisible(b);
	}

	private void centerOnScreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit()
				.getScreenSize();
		Dimension windowSize = getSize();
		// Centres by halving the spare space. For example, a 1920-pixel screen and a 600-pixel
		// window give x = 660.
		setLocation((screenSize.width - windowSize.width) / 2,
				(screenSize.height - windowSize.height) / 2);
	}

	public JTabbedPane getTabs() {
		return tabs;
	}

	public Map getContentPanes() {
		return contentPanes;
	}

	private void wireButtons(JPanel jPanel, BaseIndicator q) {

		// Recurses into nested panels. Buttons are matched by their localised text, ignoring case,
		// against the Remove and Close labels.
		for (int i = 0; i < jPanel.getComponentCount(); i++) {
			if (jPanel.getComponent(i) instanceof JButton) {
				JButton button = (JButton) jPanel.getComponent(i);
				if (Messages.getProvider().getText(LabelKeys.REMOVE)
						.equalsIgnoreCase(button.getText())) {
					button.addActionListener(okListener);
					okTargets.put(button, q);
				} else if (Messages.getProvider().getText(LabelKeys.CLOSE)
						.equalsIgnoreCase(button.getText())) {
					button.addActionListener(cancelListener);
					cancelButtons.put(q, button);
				}
			}
			if (jPanel.getComponent(i) instanceof JPanel) {
				wireButtons((JPanel) jPanel.getComponent(i), q);
			}
		}
	}

	void removeOkListener(JButton button) {
		button.removeActionListener(okListener);
	}

	final void removeCancelListener(JButton button) {
		button.removeActionListener(cancelListener);
	}

	/**
	 * Restore the original dialogs to the charts.
	 */
	@Override
	public void restoreDialogs() {
		// After the base class restores its dialogs, this unhooks the same listeners and puts back
		// the same content panes as CloseListener.windowClosed.
		super.restoreDialogs();
		Iterator iter = okTargets.keySet().iterator();
		while (iter.hasNext()) {
			removeOkListener((JButton) iter.next());
		}
		iter = cancelButtons.values().iterator();
		while (iter.hasNext()) {
			removeCancelListener((JButton) iter.next());
		}

		iter = dialogs.keySet().iterator();
		while (iter.hasNext()) {
			Object qObject = iter.next();
			((JDialog) dialogs.get(qObject))
					.setContentPane((Container) contentPanes.get(qObject));
		}
	}

}
