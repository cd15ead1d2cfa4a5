/*
 * Settings dialog for one indicator. It builds input components from a vector of parameter items
 * and lays them out in label and component columns. It also creates a Remove button wired to a
 * ConfirmListener, disabled when the chart is a BaseIndicator2. refresh only marks the content
 * dirty, and the items are re-read from the chart and the panel rebuilt on the next
 * setVisible(true) or refreshIfDirty call. saveItems pushes edited items back to the chart and
 * repaints both the chart and the target.
 */
package indicators;

import blue.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings dialog - a dialog with two parts - the text labels of the items on
 * the left and their components on the right.
 */
public class SeriesDialog extends ParameterDialog implements ActionListener {
	protected BaseIndicator chart;

	/**
	 * ConfirmListener removes the chart's index from this indicator when it is a BaseIndicator2.
	 */
	protected BaseIndicator target;

	/**
	 * Set by refresh and cleared once the content has been rebuilt from the chart's current items.
	 */
	protected boolean dirty;

	private JPanel contentPanel;

	private ActionListener okListener;

	private JPanel buttonBar;

	public SeriesDialog(Frame sw, BaseIndicator chart, BaseIndicator target,
			Vector vector) {
		super(sw);
		this.chart = chart;
		this.target = target;
		this.items = vector;
		// Closing hides the dialog, so it can be shown again with its components kept.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		if (chart != null)
			setTitle(Messages.getProvider().getText(Util.getDataKey(chart.getIndex())));

		// The content is built and shown before the button bar exists, so the bar is not part of
		// it. setButtonsVisible(false) adds the bar later and setButtonsVisible(true) removes it.
		buildComponents();
		showDialog();

		okListener = new ConfirmListener(this);
		buttonBar = new JPanel(new StackingBorderLayout());
		Vector vector1 = new Vector(1);
		Vector vector2 = new Vector(1);
		vector1.add(LabelKeys.REMOVE);
		vector2.addElement(xorString(""));
		JButton components[] = (JButton[]) (JButton[]) createButtons(vector1,
				null, vector2, okListener);
		if (chart instanceof BaseIndicator2)
			components[0].setEnabled(false);
		buttonBar.add(components[0]);
	}

	public void refresh() {
		dirty = true;
	}

	@Override
	public void setVisible(boolean flag) {
		// The rebuild happens only when the dialog is being shown, so hidden dialogs don't re-read
		// items on every refresh.
		if (dirty && flag) {
			items = chart.getSubItems();
			rebuildContent();
			dirty = false;
		}
		super.setVisible(flag);
	}

	public void refreshIfDirty() {
		if (dirty) {
			items = chart.getSubItems();
			rebuildContent();
			dirty = false;
		}
	}

	protected void rebuildContent() {
		buildComponents();
		Container container = getContentPane();
		// Old content panels, recognised by a name suffix, are removed before the new input panel
		// is inserted at position 0.
		for (int i = 0; i < container.getComponentCount(); i++) {
			String s = container
					.getComponent(i).getName();
			if (s != null && s.endsWith(xorString("")))
				container.remove(i);
		}

		container.add(createInputPanel(), xorString(""), 0);
		pack();
	}

	@Override
	public JComponent createInputPanel() {

		// Primary labels fill the left column pair and secondary labels the right pair. Each
		// GridLayout gets as many rows as its label list.
		int inCount = primaryLabels.size();
		int spCount = secondaryLabels.size();

		JPanel labelNarrow = new JPanel(new GridLayout(inCount, 1, 10, 10));
		labelNarrow.setOpaque(false);
		JPanel comboNarrow = new JPanel(new GridLayout(inCount, 1, 10, 10));
		comboNarrow.setOpaque(false);

		JPanel labelEnd = new JPanel(new GridLayout(spCount, 1, 10, 10));
		labelEnd.setOpaque(false);
		JPanel comboEnd = new JPanel(new GridLayout(spCount, 1, 10, 10));
		comboEnd.setOpaque(false);

		JPanel inputPanel = new JPanel(new StackingBorderLayout(5, 5));
		inputPanel.setOpaque(false);
		JPanel specPanel = new JPanel(new StackingBorderLayout(5, 5));
		specPanel.setOpaque(false);

		inputPanel.add(labelNarrow, xorString(""));
		inputPanel.add(comboNarrow, xorString(""));
		specPanel.add(labelEnd, xorString(""));
		specPanel.add(comboEnd, xorString(""));

		JPanel checkPanel = new JPanel();

		checkPanel.setLayout(new BoxLayout(checkPanel, BoxLayout.Y_AXIS));

		inputPanel.add(checkPanel, xorString(""));

		int indexIn = 0;
		int indexSp = 0;

		// Each component takes its label from the list of the column it joins. Panels placed in
		// the check column still advance indexIn, so the later primary labels stay aligned with
		// their components.
		for (int i = 0; i < components.size(); i++) {
			Component component = (Component) components.elementAt(i);

			// colour inputs go to the right column and panels to the check column; the kind of component decides, as the hidden names are all alike
			if ((component instanceof ColorButton2 || component instanceof javax.swing.JComboBox && ((javax.swing.JComboBox) component).getRenderer() instanceof ColorListCellRenderer) && (xorString("").equals(
					component.getName())
					|| xorString("")
							.equals(component.getName()))) {
				labelEnd.add((JLabel) secondaryLabels.elementAt(indexSp++));
				comboEnd.add(component);

			} else if ((component instanceof JPanel || component instanceof InputTablePane) && (xorString("").equals(
					component.getName())
					|| xorString("")
							.equals(component.getName())
					|| xorString("")
							.equals(component.getName()))) {

				indexIn++;
				checkPanel.add(component);

			} else {

				labelNarrow.add((JLabel) primaryLabels.elementAt(indexIn++));
				comboNarrow.add(component);
			}
		}

		contentPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
		contentPanel.setOpaque(false);
		contentPanel
				.setName(xorString(""));

		// A column group with no labels is left out of the content panel.
		if (inCount > 0) {
			contentPanel.add(inputPanel);
		}
		if (spCount > 0) {
			contentPanel.add(specPanel);
		}

		return contentPanel;
	}

	public void setButtonsVisible(boolean flag) {
		if (flag)
			((JPanel) buttonPanel.getComponent(0)).remove(buttonBar);
		else
			((JPanel) buttonPanel.getComponent(0)).add(buttonBar);
		buttonPanel.validate();
		pack();
	}

	@Override
	public void saveItems(Vector vector) {
		// The items go to the chart first, then the dialog's components are refreshed before both
		// indicators repaint.
		chart.refreshItems(vector);
		refreshComponents();
		chart.repaint();
		target.repaint();
	}

	@Override
	public void collectItem(Vector vector, ParamDescriptor paramdescriptor) {
		vector.add(paramdescriptor);
	}

    @Override
    public void dispose() {
        // Empties the content panel before the window is disposed. The null check skips this on a
        // second call.
        if (contentPanel != null) {
            contentPanel.removeAll();
            contentPanel = null;
        }
        super.dispose();
    }
    
    /**
     * XORs each character with a five-value key cycled by position, so applying it twice gives
     * back the input.
     */
    private static String xorString(String s) {
        char[] chars = s.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int m = k % 5;
            char key;
            switch (m) {
                case 0: key = 0x38; break;
                case 1: key = 0x69; break;
                case 2: key = 0x7D; break;
                case 3: key = 0x35; break;
                default: key = 0x2E; break;
            }
            chars[k] = (char) (chars[k] ^ key);
        }
        return new String(chars);
    }
}
