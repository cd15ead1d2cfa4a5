/*
 * A Swing panel that runs a parameter sweep through four cards in a CardLayout: a status message,
 * a setup card with one checkbox row per sweepable parameter, a progress card and a results table.
 * loadParameters copies chosen entries of a Page into the rows vector, and rebuildRows turns the
 * sweepable part of it into ParameterRowPanel controls. The start button launches a SweepRunner,
 * or a SignalFilterRule in expression mode, on its own thread and observes it. update refreshes
 * the timing labels on each notification and shows the results card once the runner stops. The
 * apply button writes the selected result row back into either the Page or the Input expressions,
 * depending on mode.
 */
package indicators;

import com.ixrilio.interpreter.common.Input;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class OptimizerPanel extends JPanel implements ActionListener, ItemListener, Observer {

	/**
	 * Parent that receives the start click and the event fired after results are applied.
	 */
	private ActionListener listener;
	private JPanel rowsPanel;
	private JCheckBox selectAllBox;
	private JButton startButton;
	private JButton stopButton;
	private JButton applyButton;
	private JButton saveButton;
	private JButton homeButton;
	/**
	 * Index of the card last shown through showCard, so showCurrentCard can return to it after
	 * showHome.
	 */
	private int currentPage;
	/**
	 * One ParameterRowPanel per sweepable row, in rows order; its active flags decide which
	 * results columns belong to which parameter.
	 */
	private Vector rowControls;
	/**
	 * Set while this class changes checkboxes itself, so the item events that raises are ignored
	 * by itemStateChanged.
	 */
	private boolean updating;
	private long startTime;
	private JLabel completedLabel;
	private JLabel iterationLabel;
	private JLabel totalTimeLabel;
	private JLabel remainingLabel;
	private JLabel elapsedLabel;
	private JProgressBar progressBar;
	private SimpleDateFormat timeFormat;
	SweepRunner runner;
	/**
	 * 0 when sweeping Page items (first loadParameters), 1 when sweeping Input expressions (second
	 * loadParameters); chooses the runner type and the apply target.
	 */
	private int mode;
	private Page parameterSet;
	private Input[] inputs;
	/**
	 * Page item 9 at position 0, then items 0 to 7, then sweepable entries; SweepRunner and
	 * rebuildRows both rely on this layout.
	 */
	private Vector rows;
	private StrategyBase context;
	private JTable resultsTable;
	private Vector columnNames;
	TableFormatter tracker;
	JFileChooser fileChooser;

	private MessageBundle messages = Messages.getProvider();
	private SourceStatus settings;

	public OptimizerPanel(ActionListener listener, SourceStatus settings) {
		super();
		this.listener = listener;
		this.settings = settings;
		// The cards are added in the order status (0), setup (1), progress (2), results (3), and
		// showCard counts on that order.
		setLayout(new CardLayout());

		// Initialize the elapsed time format
		timeFormat = new SimpleDateFormat(decodeString(""));
		timeFormat.setTimeZone(TimeZone.getTimeZone(decodeString("")));

		// Build the status panel, setup panel, progress panel, and results panel
		add(buildStatusPanel(), decodeString(""));
		add(buildSetupPanel(), decodeString(""));
		add(buildProgressPanel(), decodeString(""));
		add(buildResultsPanel(), decodeString(""));
		tracker = new TableFormatter();
	}
	
	public synchronized void loadParameters(StrategyBase context, Page parameterSet, boolean reset) {
		// Page mode; an existing runner is only stopped and its results dropped when reset is
		// true.
		mode = 0;
		if ((runner != null) && reset) {
			runner.stop();
			runner = null;
			resultsTable.setModel(new DefaultTableModel());
		}
		this.context = context;
		this.parameterSet = parameterSet;
		rows = new Vector();
		ParamDescriptor temp;
		int intTemp = 0;
		// Walks Page items by consecutive Integer keys until getItem returns null. Items 0 to 7
		// are kept in order, item 9 goes to the front, items 8 and 10 to 12 are dropped, and items
		// from 13 on are kept only when their active value is an IntRange, DoubleRange or
		// ChoiceValue. With items 0 to 14 all ranges, rows becomes [9, 0..7, 13, 14].
		while ((temp = parameterSet.getItem(new Integer(intTemp))) != null) {
			if (intTemp < 8) {
				rows.add(new ParamDescriptor(temp.getKey(), temp.getActive()));
			} else if (intTemp > 12) {
				if ((temp.getActive() instanceof IntRange) || (temp.getActive() instanceof DoubleRange) || (temp.getActive() instanceof ChoiceValue)) {
					rows.add(new ParamDescriptor(temp.getKey(), temp.getActive()));
				}
			} else if (intTemp == 9) {
				rows.add(0, new ParamDescriptor(temp.getKey(), temp.getActive()));
			}
			intTemp++;
		}
		// Without reset the rows vector is replaced but the row controls and the shown card stay
		// as they were.
		if (reset) {
			rebuildRows();
			showCard(1);
		}
	}

	public synchronized void loadParameters(StrategyBase context, Page parameterSet, Input[] written, boolean reset) {
		// Expression mode; unlike the Page overload, any existing runner is stopped regardless of
		// reset.
		mode = 1;
		if (runner != null) {
			runner.stop();
			runner = null;
			resultsTable.setModel(new DefaultTableModel());
		}
		this.context = context;
		this.parameterSet = parameterSet;
		this.inputs = written;
		rows = new Vector();
		ParamDescriptor temp;
		int intTemp = 0;
		while ((temp = parameterSet.getItem(new Integer(intTemp))) != null) {
			if (intTemp < 8) {
				rows.add(new ParamDescriptor(temp.getKey(), temp.getActive()));
			} else if (intTemp > 12) {
				// ChoiceValue entries are not accepted in this mode, only numeric ranges.
				if ((temp.getActive() instanceof IntRange) || (temp.getActive() instanceof DoubleRange)) {
					rows.add(new ParamDescriptor(temp.getKey(), temp.getActive()));
				}
			} else if (intTemp == 9) {
				rows.add(0, new ParamDescriptor(temp.getKey(), temp.getActive()));
			}
			intTemp++;
		}
		// Each Input whose expression parses as an int becomes an IntRange spanning the whole int
		// range. Otherwise it becomes a DoubleRange if the expression parses as a double. Any
		// other expression is skipped without error, so "14" and "0.5" become rows and a
		// non-numeric expression does not.
		for (int i = 0; i < written.length; i++) {
			try {
				int parsedValue = Integer.parseInt(written[i].getExpression());
				rows.add(new ParamDescriptor(written[i].getName(), new IntRange(parsedValue, Integer.MIN_VALUE, Integer.MAX_VALUE)));
			} catch (Throwable tInt) {
				try {
					double parsedValue = Double.parseDouble(written[i].getExpression());
					rows.add(new ParamDescriptor(written[i].getName(), new DoubleRange(parsedValue, -2.147483648E09, 2.147483647E09)));
				} catch (Throwable tDouble) {
				}
			}
		}
		if (reset) {
			rebuildRows();
			showCard(1);
		}
	}
	
	public Input[] getInputs() {
		return inputs;
	}

	// Shows the card at this place in the order the cards were added, and remembers it
	private void showCard(int place) {
		((CardLayout)getLayout()).first(this);
		for (int i = 0; i < place; i++) {
			((CardLayout)getLayout()).next(this);
		}
		currentPage = place;
	}
	
	public synchronized void clear() {
		// rows is cleared before rebuildRows so the setup card comes up empty.
		context = null;
		rows = null;
		if (runner != null) {
			runner.stop();
			// Detaching the observer keeps the runner's final notification from reaching this
			// panel after it has been cleared.
			runner.deleteObserver(this);
			runner = null;
		}
		showCard(0);
		rebuildRows();
		clearLabels();
	}
	
	public void showCurrentCard() {
		showCard(currentPage);
	}
	
	public void showHome() {
		((CardLayout)getLayout()).first(this);
	}
	
	private Component buildStatusPanel() {
		JPanel status = new JPanel(new StackingBorderLayout());
		JLabel message;
		// Only a ready settings object with count 0, 1 or 2 gets a specific message; every other
		// case uses the default text.
		if (settings.isReady() && (0 == settings.getCount())) {
			message = new JLabel(messages.getText(LabelKeys.STATUS_0));
		} else if (settings.isReady() && (2 == settings.getCount())) {
			message = new JLabel(messages.getText(LabelKeys.STATUS_2));
		} else if (settings.isReady() && (1 == settings.getCount())) {
			message = new JLabel(messages.getText(LabelKeys.STATUS_1));
		} else {
			message = new JLabel(messages.getText(LabelKeys.STATUS_DEFAULT));
		}
		message.setHorizontalAlignment(SwingConstants.CENTER);
		message.setVerticalAlignment(SwingConstants.CENTER);
		message.setFont(new Font(decodeString(""), Font.BOLD, 14));
		status.add(message);
		return status;
	}
	
	private Component buildSetupPanel() {
		JPanel setupPanel = new JPanel(new StackingBorderLayout());

		JPanel top = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		startButton = new JButton(messages.getText(LabelKeys.START_BUTTON));
		startButton.setActionCommand(decodeString(""));
		startButton.addActionListener(this);
		// Stays disabled until itemStateChanged sees at least one active row.
		startButton.setEnabled(false);
		top.add(startButton);
		setupPanel.add(top, decodeString(""));

		// The selection panel must be built before rebuildRows below, because rebuildRows resets
		// selectAllBox.
		setupPanel.add(buildSelectionPanel(), decodeString(""));

		// Add rows
		rowsPanel = new JPanel();
		BoxLayout rowsLayout = new BoxLayout(rowsPanel, BoxLayout.PAGE_AXIS);
		rowsPanel.setLayout(rowsLayout);
		// rows is still null during construction, so this only clears the panel and resets
		// selectAllBox.
		rebuildRows();
		JPanel rowWrapper = new JPanel(new StackingBorderLayout());
		rowWrapper.add(rowsPanel, decodeString(""));
		setupPanel.add(rowWrapper);
		
		return setupPanel;
	}

	private Component buildSelectionPanel() {
		JPanel selectionPanel = new JPanel(new GridLayout(1, 4));
		selectionPanel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.darkGray));
		selectAllBox = new JCheckBox(messages.getText(LabelKeys.SELECT_ALL));
		selectAllBox.addItemListener(this);
		selectAllBox.setName(decodeString(""));
		selectionPanel.add(selectAllBox);
		JLabel columnOne = new JLabel(messages.getText(LabelKeys.COLUMN_1));
		columnOne.setHorizontalAlignment(SwingConstants.CENTER);
		selectionPanel.add(columnOne);
		JLabel columnTwo = new JLabel(messages.getText(LabelKeys.COLUMN_2));
		columnTwo.setHorizontalAlignment(SwingConstants.CENTER);
		selectionPanel.add(columnTwo);
		JLabel columnThree = new JLabel(messages.getText(LabelKeys.COLUMN_3));
		columnThree.setHorizontalAlignment(SwingConstants.CENTER);
		selectionPanel.add(columnThree);
		return selectionPanel;
	}

	private void rebuildRows() {
		rowsPanel.removeAll();
		rowControls = new Vector();
		if (rows != null) {
			// Item 9 is taken off the front for the loop, so indexes 0 to 7 are Page items 0 to 7
			// and controls start at index 8 with the sweepable entries. It is put back afterwards
			// so rows keeps the layout SweepRunner expects.
			Object extra1 = rows.remove(0);
			for (int i = 8; i < rows.size(); i++) {
				ParameterRowPanel temp = new ParameterRowPanel((ParamDescriptor)rows.get(i), this);
				rowControls.add(temp);
				rowsPanel.add(temp);
			}
			rows.add(0, extra1);
		}
		selectAllBox.setSelected(false);
		revalidate();
	}

	private void clearLabels() {
		elapsedLabel.setText("");
		remainingLabel.setText("");
		totalTimeLabel.setText("");
		completedLabel.setText("");
		iterationLabel.setText("");
		progressBar.setValue(0);
	}

	private Component buildProgressPanel() {
		JPanel progressPanel = new JPanel(new StackingBorderLayout());

		// Add progress time labels
		JPanel timePanel = new JPanel(new StackingBorderLayout());
		// The five titles line up row by row with the five value labels below: elapsed, remaining,
		// total time, completed and iteration.
		JPanel titles = new JPanel(new GridLayout(5, 1));
		titles.add(new JLabel(messages.getText(LabelKeys.PROGRESS_LABEL_1)));
		titles.add(new JLabel(messages.getText(LabelKeys.PROGRESS_LABEL_2)));
		titles.add(new JLabel(messages.getText(LabelKeys.PROGRESS_LABEL_3)));
		titles.add(new JLabel(messages.getText(LabelKeys.PROGRESS_LABEL_4)));
		titles.add(new JLabel(messages.getText(LabelKeys.PROGRESS_LABEL_5)));
		timePanel.add(titles, decodeString(""));
		JPanel times = new JPanel(new GridLayout(5, 1, 2, 5));
		elapsedLabel = new JLabel();
		times.add(elapsedLabel);
		remainingLabel = new JLabel();
		times.add(remainingLabel);
		totalTimeLabel = new JLabel();
		times.add(totalTimeLabel);
		completedLabel = new JLabel();
		times.add(completedLabel);
		iterationLabel = new JLabel();
		times.add(iterationLabel);
		timePanel.add(times);
		progressPanel.add(timePanel, decodeString(""));

		JPanel progressBarPanel = new JPanel(new StackingBorderLayout());
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		JPanel widthPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		widthPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		widthPanel.add(progressBar);
		widthPanel.setBackground(getBackground());
		progressBarPanel.add(new JLabel(messages.getText(LabelKeys.PROGRESS_BAR)), decodeString(""));
		progressBarPanel.add(widthPanel);
		JPanel stopWrapper = new JPanel();
		stopButton = new JButton(messages.getText(LabelKeys.STOP_BUTTON));
		stopButton.setActionCommand(decodeString(""));
		stopButton.addActionListener(this);
		stopWrapper.add(stopButton);
		progressBarPanel.add(stopWrapper, decodeString(""));

		progressPanel.add(progressBarPanel, decodeString(""));

		return progressPanel;
	}

    private Component buildResultsPanel() {
        JPanel resultsPanel = new JPanel(new StackingBorderLayout());
        JLabel resultsTitle = new JLabel(messages.getText(LabelKeys.RESULTS_TITLE));
        resultsTitle.setHorizontalAlignment(SwingConstants.RIGHT);
        resultsPanel.add(resultsTitle, decodeString(""));
        
        // Build the table
        resultsTable = new JTable();
        resultsTable.getTableHeader().setToolTipText(messages.getText(LabelKeys.RESULTS_TOOLTIP));
        // Single selection, so the apply button always reads exactly one row.
        resultsTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        
        // Add the table to a scroll pane
        JScrollPane tableScrollPane = new JScrollPane(resultsTable);
    	tableScrollPane.setPreferredSize(new Dimension(100, 100));
    	tableScrollPane.setBorder(BorderFactory.createEtchedBorder());
    	resultsPanel.add(tableScrollPane);
    	
    	JPanel buttonPanel = new JPanel(new StackingBorderLayout());
		JPanel leftButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel rightButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		applyButton = new JButton(messages.getText(LabelKeys.BUTTON_1));
		applyButton.setActionCommand(decodeString(""));
		applyButton.addActionListener(this);
		leftButtons.add(applyButton);
		saveButton = new JButton(messages.getText(LabelKeys.BUTTON_2));
		saveButton.setActionCommand(decodeString(""));
		saveButton.addActionListener(this);
		rightButtons.add(saveButton);
		homeButton = new JButton(messages.getText(LabelKeys.BUTTON_3));
		homeButton.setActionCommand(decodeString(""));
		homeButton.addActionListener(this);
		rightButtons.add(homeButton);

		buttonPanel.add(leftButtons, decodeString(""));
		buttonPanel.add(rightButtons, decodeString(""));

        resultsPanel.add(buttonPanel, decodeString(""));
        
        return resultsPanel;
    }
    
    public void actionPerformed(ActionEvent e) {
    	if (e.getSource() == startButton) {
    		// The parent hears about the click before the runner is created.
    		listener.actionPerformed(e);	// Forward changes to parent
			startRun();
    	} else if (e.getSource() == stopButton) {
    		// This only clears the runner's flag; the runner's final notification then reaches
    		// update, which shows the results.
    		runner.stop();
    	} else if (e.getSource() == saveButton) {
    		saveResults();
    	} else if (e.getSource() == homeButton) {
    		// Returns to the setup card, keeping the results table for a later visit.
    		showCard(1);
    	} else if (e.getSource() == applyButton) {
    		if (mode == 0) {
    			applyToParameters();
    		} else {
    			applyToExpressions();
    		}
    	}
    }
    
    private void applyToParameters() {
		// Write all the selected parameters
		int row = resultsTable.getSelectedRow();
		// Page items from 13 on are the sweepable ones, so control i is written back to item 13 +
		// i.
		int listIndex = 13;
		int column = 0;
		if (row != -1) {
			// Results columns hold only the active parameters, in control order, so column moves
			// on only for active rows. With active flags [true, false, true], columns 0 and 1 go
			// to Page items 13 and 15. A value that fails to parse is printed and skipped.
			for (int i = 0; i < rowControls.size(); i++) {
	    		if (((ParameterRowPanel)rowControls.get(i)).isActive()) {
		    		try {
		    			// Assign the parameter
		    			parameterSet.getItem(new Integer(listIndex + i)).parseAndSet((String)resultsTable.getModel().getValueAt(row, column));
		    		} catch (ParameterException pe) {
		    			pe.printStackTrace();
		    		}
	    			column++;
	    		}
	    	}
		}
		// The page is revalidated and the parent notified even when no row is selected.
		parameterSet.revalidate();
		listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, decodeString("")));		
    }
    
    private void applyToExpressions() {
    	int row = resultsTable.getSelectedRow();
		int column = 0;
		if (row != -1) {
			for (int i = 0; i < rowControls.size(); i++) {
	    		ParameterRowPanel temp = (ParameterRowPanel)rowControls.get(i);
	    		if (temp.isActive()) {
	    			String name = temp.getParameter().getKey();
	    			String value = (String)resultsTable.getModel().getValueAt(row, column);
	    			// Names match without regard to case, and every matching Input gets the value,
	    			// not just the first one.
	    			for (int j = 0; j < inputs.length; j++) {
	    				if (inputs[j].getName().equalsIgnoreCase(name)) {
	    					inputs[j].setExpression(value);
	    				}
	    			}
	    			column++;
	    		}
	    	}
		}
		listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, decodeString("")));
    }
    
    public void itemStateChanged(ItemEvent e) {
    	// Events raised below by the code's own setSelected calls come back here, and this guard
    	// makes them return at once.
    	if (updating) return;
		if (e.getSource().equals(selectAllBox)) {
			updating = true;
			for (int i = 0; i < rowsPanel.getComponentCount(); i++) {
				((ParameterRowPanel)rowsPanel.getComponent(i)).setCheckBoxSelected(e.getStateChange() == ItemEvent.SELECTED);
				// Start is enabled together with select-all. When there are no rows the loop never
				// runs and the start button stays as it was.
				startButton.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
			}
			updating = false;
		} else {
			// all stays true when there are no rows, so an empty list checks select-all; none
			// decides whether start is enabled.
			boolean all = true;
			boolean none = true;
			for (int i = 0; i < rowsPanel.getComponentCount(); i++) {
				if (((ParameterRowPanel)rowsPanel.getComponent(i)).isActive()) {
					none = false;
				} else {
					all = false;
				}
			}
			updating = true;
			if (all) {
				selectAllBox.setSelected(true);
			} else {
				selectAllBox.setSelected(false);
			}
			updating = false;
			if (none) {
				startButton.setEnabled(false);
			} else {
				startButton.setEnabled(true);
			}
		}
    }
    
	/**
	 * Called on the sweep thread after every recorded row and once more when the sweep ends.
	 */
	public void update(Observable o, Object arg) {
		// Update the progress
		if (o.equals(runner)) {
			completedLabel.setText(String.valueOf(runner.getTotal()));
			// count starts at 1 and grows after each recorded row, so count - 1 is the number of
			// rows done.
			iterationLabel.setText(String.valueOf(runner.getCount() - 1));
	        long elapsed = System.currentTimeMillis() - startTime;
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(decodeString("")));
			calendar.setTimeInMillis(elapsed);
			elapsedLabel.setText(timeFormat.format(calendar.getTime()));
			// Estimates the total time by scaling elapsed time by total over count. For example,
			// 30000 ms elapsed with total 100 and count 26 gives 115384 ms total and 85384 ms
			// remaining.
			calendar.setTimeInMillis(elapsed * runner.getTotal() / runner.getCount());
			totalTimeLabel.setText(timeFormat.format(calendar.getTime()));
			calendar.setTimeInMillis((elapsed * runner.getTotal() / runner.getCount()) - elapsed);
			remainingLabel.setText(timeFormat.format(calendar.getTime()));
			// The multiplication comes first so the integer division keeps precision: count 26 of
			// total 100 gives 26.
			progressBar.setValue((runner.getCount() * 100) / runner.getTotal());

			// The sweep's final notification arrives with running false, which switches to the
			// results card.
			if (!runner.isRunning()) {
				showResults();
			}
		}
	}
	
	private void startRun() {
		startTime = System.currentTimeMillis();
		if (mode == 0) {
			runner = new SweepRunner(rowControls, rows, context);
		} else {
			runner = new SignalFilterRule(rowControls, rows, context, parameterSet, inputs);
		}
		// The observer is attached before the thread starts so no notification is missed.
		runner.addObserver(this);
		Thread run = new Thread(runner, decodeString(""));
		run.setPriority(Thread.MIN_PRIORITY);
		run.start();
		// The second-to-last card, which is the progress card.
		showCard(getComponentCount() - 2);
	}

	private void showResults() {
    	// The number of active rows equals the number of parameter columns at the left of the
    	// results.
    	int total = 0;
    	for (int i = 0; i < rowControls.size(); i++) {
    		if (((ParameterRowPanel)rowControls.get(i)).isActive()) {
    			total++;
    		}
    	}
    	columnNames = runner.getHeaders();
    	NumberCellRenderer numberRenderer = new NumberCellRenderer(this, 2);
    	SortableTableModel resultsModel = new SortableTableModel(new DefaultTableModel(runner.getResults(), columnNames));
        resultsTable.setModel(resultsModel);
    	// The number renderer goes only on the statistic columns that follow the parameter
    	// columns.
    	for (int i = total; i < resultsTable.getColumnCount(); i++) {
    		resultsTable.getColumn(resultsTable.getColumnName(i)).setCellRenderer(numberRenderer);
    	}
    	resultsModel.setTableHeader(resultsTable.getTableHeader());
    	// Sorts on the first statistic column, index total, with order -1.
    	resultsModel.setSortOrder(total, -1);
		// Preselects the first row so apply has a row to read.
		resultsTable.getSelectionModel().setSelectionInterval(0, 0);
		resultsTable.getTableHeader().setBackground(getBackground());
		// The last card, which is the results card.
		showCard(getComponentCount() - 1);
    }
    
	private void saveResults() {
    	(new Thread(new ExportAction(this))).start();
    }

	// Undoes the per-position XOR masking of string literals
	private static String decodeString(String source) {
		// Each character is XORed with one of five constants chosen by its position modulo 5. XOR
		// is its own inverse, so the same call masks and unmasks, and the length never changes.
		char[] sourceChars = source.toCharArray();
		int sourceLength = sourceChars.length;
		for (int i = 0; i < sourceLength; i++) {
			switch (i % 5) {
				case 0: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x15);
					break;
				}
				case 1: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x4b);
					break;
				}
				case 2: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x76);
					break;
				}
				case 3: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x71);
					break;
				}
				default: {
					sourceChars[i] = (char)(sourceChars[i] ^ 0x6b);
					break;
				}
			}
		}
		return new String(sourceChars);
	}

}
