/*
 * A modal dialog with a templates tab and a workspaces tab, where the user picks or types a name
 * and saves, loads, deletes or renames that entry through a ChartListener. actionPerformed
 * disables the four action buttons and runs the chosen action as a SaveTask, LoadTask, DeleteTask
 * or RenameTask on a new thread. The task reads the shared fields (vectors, lists, name fields,
 * templateMode, workspaceSource) and calls setButtonsState when done. stateChanged sets
 * templateMode, which decides which list the tasks and valueChanged work on. The use button
 * applies the selected template directly on the event thread.
 */
package indicators;

import blue.util.Util;

import com.ixrilio.bean.listeners.ChartListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TemplateDialog extends JDialog implements ActionListener,
	ChangeListener, ListSelectionListener {

	/**
	 * Supplies the chart title for the execution policy and the interval used in workspace saves.
	 * dispose sets it to null.
	 */
	ChartContext context;

	/**
	 * Receives every save, load, delete, rename and default-template request. When it is null, the
	 * actions only report status 4.
	 */
	ChartListener chartListener;

	MessageBundle messages;

	JList templateList;

	JList workspaceList;

	/**
	 * Backing data for the two lists. Each JList is built over its vector and given it again
	 * through setListData after every change. Elements must be Strings for the casts in isNewName
	 * and the tasks.
	 */
	Vector templates, workspaces;

	/**
	 * True while the templates tab is selected. Only stateChanged sets it; the tasks and
	 * valueChanged read it to choose which list to act on.
	 */
	boolean templateMode;

	JTextField templateNameField, workspaceNameField;

	private StateIconLabel statusLabel = new StateIconLabel();

	private JButton saveButton, loadButton, deleteButton, renameButton,
			useButton;

	/**
	 * Symbol whose details go into a workspace save. SaveTask refuses workspace saves while it is
	 * null.
	 */
	SymbolInfo workspaceSource;

	public TemplateDialog(Frame frame, ChartContext context,
		ChartListener listener) {
		// Passes null lists, which the setters ignore, so both vectors start empty.
		this(frame, context, listener, null, null);
	}

	public TemplateDialog(Frame parent, ChartContext context, ChartListener listener, List templates, List workspaces ) {
		super(parent);
		setModal(true);
		this.context = context;
		this.chartListener = listener;
		this.messages = Messages.getProvider();
		// The vectors must exist before the setters run, because the setters fill the existing
		// vectors rather than replace them. They must also exist before initLayout, which builds
		// the JLists over them.
		this.templates = new Vector();
		this.workspaces = new Vector();
		setTemplates(templates);
		setWorkspaces(workspaces);
		Font labelfont = new Font(decode(""),
								  Font.BOLD,
								  12);
		statusLabel.setFont(labelfont);
		this.setTitle(messages.getText(LabelKeys.TEMPLATE_DIALOG_TITLE));
		initLayout();
		// pack sizes the dialog from the fixed getPreferredSize of 500 by 250 before the dialog is
		// centered.
		this.pack();
		Util.centerWindow(this);
	}

	public Dimension getPreferredSize() {
		return new Dimension(500, 250);
	}

	public void setWorkspaces(List workspaces) {
		// A null list is ignored and keeps the current contents rather than clearing them.
		if (workspaces == null) {
			return;
		}
		this.workspaces.removeAllElements();
		this.workspaces.addAll(workspaces);
		// When called from the constructor the JList does not exist yet; it is created later over
		// the same vector.
		if (workspaceList != null) {
			workspaceList.setListData(this.workspaces);
		}

	}

	public void setTemplates(List templates) {
		if (templates == null) {
			return;
		}
		this.templates.removeAllElements();
		for (int i = 0; i < templates.size(); i++) {
			this.templates.add(templates.get(i));
		}
		if (templateList != null) {
			templateList.setListData(this.templates);
		}
	}

	public void setWorkspaceSource(SymbolInfo symbol) {
		workspaceSource = symbol;
	}

	private void initLayout() {
		JPanel content = (JPanel) getContentPane();
		content.setLayout(new StackingBorderLayout());
		JTabbedPane tabs = createTabs();
		JPanel buttonpanel = createButtonPanel();
		content.add(tabs);
		content.add(buttonpanel, decode(""));
		Util.addKeyListenerRecursive(this,
									 new EscapeKeyListener(this));
	}

	private JTabbedPane createTabs() {
		JTabbedPane result = new JTabbedPane(JTabbedPane.TOP);
		// The listener is added before any tab. JTabbedPane selects the first tab added, so
		// stateChanged already runs during createTabs. The buttons do not exist yet at that point,
		// which is why stateChanged checks useButton for null.
		result.addChangeListener(this);

		// each tab is only offered if the chart's execution policy allows it
		ExecutionPolicy ep = ExecutionPolicy.getInstance(this.context.getTitle());

		// If a tab is left out, its JList and name field stay null.
		if (ExecutionPolicy.ONE.equals(ep.getByName(decode("")))) {
			result.add(createTemplatePanel(), messages.getText(LabelKeys.TEMPLATES_TAB));	
		}
		
		if (ExecutionPolicy.ONE.equals(ep.getByName(decode("")))) {
			result.add(createWorkspacePanel(), messages.getText(LabelKeys.WORKSPACES_TAB));			
		}

		return result;
	}

	private JPanel createButtonPanel() {
		JPanel container = new JPanel(new StackingBorderLayout());
		// Six rows hold the five buttons and the status label.
		JPanel panel = new JPanel(new GridLayout(6, 0, 0, 7));
		panel.setBorder(BorderFactory.createEmptyBorder(30, 5, 20, 3));

		saveButton = new JButton(messages.getText(LabelKeys.SAVE_BUTTON));
		saveButton.setActionCommand(decode(""));
		panel.add(saveButton);
		saveButton.addActionListener(this);
	
		loadButton = new JButton(messages.getText(LabelKeys.LOAD_BUTTON));
		loadButton.setActionCommand(decode(""));
		panel.add(loadButton);
		loadButton.addActionListener(this);

		deleteButton = new JButton(messages.getText(LabelKeys.DELETE_BUTTON));
		deleteButton.setActionCommand(decode(""));
		panel.add(deleteButton);
		deleteButton.addActionListener(this);

		renameButton = new JButton(messages.getText(LabelKeys.RENAME_BUTTON));
		renameButton.setActionCommand(decode(""));
		panel.add(renameButton);
		renameButton.addActionListener(this);

		useButton = new JButton(messages.getText(LabelKeys.USE_BUTTON));
		useButton.setActionCommand(decode(""));
		panel.add(useButton);
		useButton.addActionListener(this);

		panel.add(statusLabel);
		container.add(panel, decode(""));
		return container;
	}

	private Container createWorkspacePanel() {
		JPanel panel = new JPanel(new StackingBorderLayout());
		JPanel templateChooser = new JPanel(new StackingBorderLayout());
		TitledBorder templateBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			messages.getText(LabelKeys.WORKSPACE_LIST_TITLE));
		templateChooser.setBorder(templateBorder);
		workspaceList = new JList(workspaces);
		workspaceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		workspaceList.addListSelectionListener(this);
		JScrollPane scroller = new JScrollPane(workspaceList);
		scroller.setAutoscrolls(false);
		templateChooser.add(scroller, decode(""));

		JPanel namePanel = new JPanel(new StackingBorderLayout());
		namePanel.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		JLabel nameLabel = new JLabel(messages.getText(LabelKeys.NAME_LABEL));
		workspaceNameField = new JTextField("", 30);
		namePanel.add(nameLabel, decode(""));
		namePanel.add(workspaceNameField);
		panel.add(templateChooser, decode(""));
		panel.add(namePanel, decode(""));
		return panel;
	}

	private Container createTemplatePanel() {
		JPanel panel = new JPanel(new StackingBorderLayout());
		JPanel templateChooser = new JPanel(new StackingBorderLayout());
		TitledBorder templateBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			messages.getText(LabelKeys.TEMPLATE_LIST_TITLE));
		templateChooser.setBorder(templateBorder);
		templateList = new JList(templates);
		templateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		templateList.addListSelectionListener(this);
		JScrollPane scroller = new JScrollPane(templateList);
		scroller.setAutoscrolls(false);
		templateChooser.add(scroller, decode(""));

		JPanel namePanel = new JPanel(new StackingBorderLayout());
		namePanel.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		JLabel nameLabel = new JLabel(messages.getText(LabelKeys.NAME_LABEL));
		templateNameField = new JTextField("", 30);
		namePanel.add(nameLabel, decode(""));
		namePanel.add(templateNameField);
		panel.add(templateChooser, decode(""));
		panel.add(namePanel, decode(""));
		return panel;
	}

	public void stateChanged(ChangeEvent event) {
		JTabbedPane source = (JTabbedPane) event.getSource();
		int index = source.getSelectedIndex();
		// Tabs are matched by title rather than by index, because either tab may be absent and the
		// indexes then shift.
		if (messages.getText(LabelKeys.TEMPLATES_TAB).equals(source.getTitleAt(index))) {
			templateMode = true;
			if (useButton != null) {
				useButton.setEnabled(true);
			}
			// An empty list shows status 0 for templates and 1 for workspaces; a non-empty list
			// shows 5.
			if ((templates.size() == 0) || (templates == null)) {
				statusLabel.setState((byte) 0);
			} else {
				statusLabel.setState((byte) 5);
			}

		} else if (messages.getText(LabelKeys.WORKSPACES_TAB).equals(source.getTitleAt(index))) {
			templateMode = false;
			// The use button applies only to templates, so it is disabled on the workspaces tab.
			// setButtonsState never changes it.
			if (useButton != null) {
				useButton.setEnabled(false);
			}
			if ((workspaces.size() == 0) || (workspaces == null)) {
				statusLabel.setState((byte) 1);
			} else {
				statusLabel.setState((byte) 5);
			}

		}
	}

	public void setBackground(Color color) {
		super.setBackground(color);
	}

	/**
	 * Copies the selected name into the active tab's field. When the selection is cleared, for
	 * example by setListData, the value is null and the field is emptied.
	 */
	public void valueChanged(ListSelectionEvent event) {
		if (templateMode) {
			templateNameField.setText((String) templateList.getSelectedValue());
		} else {
			workspaceNameField.setText((String) workspaceList.getSelectedValue());
		}
	}

	public void actionPerformed(ActionEvent event) {

		// chartListener is null after dispose or when none was passed. In that case no action is
		// attempted.
		if (chartListener == null) {
			this.setButtonsState((byte) 4, true);
			return;
		} else {

			
			if (event.getSource() == saveButton) {
				// The buttons are disabled with status 3 before the thread starts, so a second
				// click cannot launch another task on the same shared state. The task re-enables
				// them when it finishes.
				setButtonsState((byte) 3, false);
				Thread t = new Thread(new SaveTask(this));
				t.start();
			}

			else if (event.getSource() == loadButton) {
				setButtonsState((byte) 3, false);
				Thread t = new Thread(new LoadTask(this));
				t.start();
			}

			else if (event.getSource() == deleteButton) {
				setButtonsState((byte) 3, false);
				Thread t = new Thread(new DeleteTask(this));
				t.start();
			}

			else if (event.getSource() == renameButton) {
				setButtonsState((byte) 3, false);
				Thread t = new Thread(new RenameTask(this));
				t.start();
			}

			else if (event.getSource() == useButton) {

				// Unlike the other actions this runs on the event thread. It always uses the
				// template list, because the button is enabled only on the templates tab.
				if (templateList.getSelectedIndex() != -1) {
					if (chartListener.setDefaultTemplateEvent(0,
						(String) templateList.getSelectedValue())) {
						templateList.ensureIndexIsVisible(templateList.getSelectedIndex());
						setButtonsState((byte) 2, true);
					} else {
						templateList.ensureIndexIsVisible(templateList.getSelectedIndex());
						setButtonsState((byte) 4, true);
					}
				} else {
					setButtonsState((byte) 4, true);
				}
			}

		}

	}

	/**
	 * Sets the status icon and enables or disables save, load, delete and rename together. The use
	 * button keeps whatever state the tab listener gave it.
	 */
	public void setButtonsState(byte state, boolean enabled) {
		statusLabel.setState(state);
		saveButton.setEnabled(enabled);
		loadButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
		renameButton.setEnabled(enabled);
	}

	public boolean isBlank(String data) {
		return ((data == null) || (data.trim().length() == 0));
	}

	/**
	 * Returns false if any element equals name exactly. The loop does not stop early, and a null
	 * name never matches, so null counts as new.
	 */
	public boolean isNewName(Vector data, String name) {
		boolean result = true;
		for (int i = 0; i < data.size(); i++) {
			if (((String) data.get(i)).equals(name)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Converts the chart interval in seconds into the period code sent with workspace saves.
	 */
	public int scale(int seconds) {
		return Util.secondsToPeriodCode(seconds);
	}

	public void dispose() {
		// Clears the references to the context, listener and status label before releasing the
		// window. setButtonsState needs the status label, so it cannot be called after this.
		this.context = null;
		this.chartListener = null;
		statusLabel = null;

		super.dispose();
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String s) {
		// XORs each character with one of five keys, picked by the character's position modulo 5.
		// Applying the method twice returns the input.
		char[] ac = s.toCharArray();
		int i = ac.length;
		for (int j = 0; j < i; j++) {
			int key;
			switch (j % 5) {
				case 0:
					key = 91;
					break;
				case 1:
					key = 13;
					break;
				case 2:
					key = 96;
					break;
				case 3:
					key = 43;
					break;
				default:
					key = 65;
					break;
			}
			ac[j] ^= key;
		}

		return new String(ac);
	}
}
