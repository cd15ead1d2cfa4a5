/*
 * Shows a dialog that pages through an array of orders one at a time, filling a six-row grid of
 * caption and value labels plus a status line above it. showOrders either replaces the array and
 * shows its first order, or, when the dialog is already visible, appends to the array without
 * changing the order on screen. The Next and Previous buttons move currentIndex and enable or
 * disable each other, and actionPerformed then redraws the order at that index. Prices are floored
 * to the tick grid and rounded to the places given through setPriceRounding.
 */
package indicators;

import blue.chart.strategy.data.Order;
import blue.util.Util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OrderDialog extends BaseDialog implements ActionListener {

	/**
	 * Null until the first setOrders, so appendOrders depends on an earlier showOrders call made
	 * while the dialog was hidden.
	 */
	private Order[] orders;
	/**
	 * Index of the displayed order; setOrders resets it to 0 and only the Next and Previous
	 * buttons move it.
	 */
	private int currentIndex;
	private DateFormat dateFormat;
	private DecimalFormat priceFormat;
	private JLabel executionStatusLabel;
	private JLabel descriptionLabel;
	private JLabel typeLabel;
	private JLabel quantityLabel;
	private JLabel priceLabel;
	private JLabel executionDateLabel;
	private JLabel generatingDateLabel;
	private JPanel navigationPanel;
	private JButton nextButton;
	private JButton previousButton;
	private JButton closeButton;
	private MessageBundle translator;
	/**
	 * Left at 0 until setPriceRounding is called, so prices are floored to whole units by default;
	 * a negative value turns rounding off and prints the raw price.
	 */
	private int decimalPlaces;
	/**
	 * Width of the price grid, starting at 1.0. Zero makes formatPrice produce NaN, and new
	 * BigDecimal(NaN) throws NumberFormatException.
	 */
	private double tickSize;

	public OrderDialog(Frame owner, String title, boolean modal) {

		super(owner, title, modal);

		this.translator = Messages.getProvider();
		this.tickSize = 1.0;
		this.orders = null;
		this.currentIndex = 0;
		this.dateFormat = new SimpleDateFormat(decode(""));
		this.priceFormat = new DecimalFormat(decode(""), new DecimalFormatSymbols(Locale.US));

		// The labels and buttons must exist before setOrders or showOrder touches them, so the
		// layout is built here in the constructor.
		this.buildLayout();

		this.setSize(420, 220);
		Util.centerWindow(this);
		Util.addKeyListenerRecursive(this, new EscapeKeyListener2(this));
	}

	/**
	 * If the dialog is already visible, the new orders go after the current ones and the order on
	 * screen does not change; otherwise they replace the old array and the first one is shown
	 * before the dialog appears. An empty array on the hidden path fails in setOrders when it
	 * reads index 0.
	 */
	public void showOrders(Order[] orders) {

		if (this.isVisible()) {
			this.appendOrders(orders);
		}
		else {
			this.setOrders(orders);
			this.setVisible(true);
		}

		return;
	}

	private void appendOrders(Order[] orders) {

		// The new array holds both parts, e.g. 3 current plus 2 new gives 5 with the new orders at
		// indices 3 and 4; currentIndex is left where it was.
		Order[] newArray = new Order[this.orders.length + orders.length];
		System.arraycopy(this.orders, 0, newArray, 0, this.orders.length);
		System.arraycopy(orders, 0, newArray, this.orders.length, orders.length);
		this.orders = newArray;

		if (!this.navigationPanel.isVisible()) {
			this.navigationPanel.setVisible(true);
		}

		// Next is enabled even if the last old order is on screen, because new orders now follow
		// it.
		this.nextButton.setEnabled(true);
	}

	private void setOrders(Order[] orders) {

		this.currentIndex = 0;
		this.orders = orders;
		// Previous starts disabled since index 0 has nothing before it; with a single order the
		// navigation panel is hidden instead of Next being disabled.
		this.previousButton.setEnabled(false);

		if (this.orders.length > 1) {
			this.nextButton.setEnabled(true);
			this.navigationPanel.setVisible(true);
		}
		else {
			this.navigationPanel.setVisible(false);
		}

		// Needs at least one order; an empty array throws ArrayIndexOutOfBoundsException here.
		this.showOrder(this.orders[this.currentIndex]);

		return;
	}

	private void showOrder(Order order) {

		this.descriptionLabel.setText(order.getDescription());
		this.typeLabel.setText(this.typeText(order.getType()));
		this.quantityLabel.setText(String.valueOf(order.getQuantity()));
		this.priceLabel.setText(this.formatPrice(order));
		this.generatingDateLabel.setText(this.dateFormat.format(order.getGeneratingDate()));

		// Execution method -1 gets the executed title and a visible, formatted execution date; any
		// other value gets the pending title and hides the date label without clearing its text.
		if (order.getExecutionMethod() == -1) {
			this.executionDateLabel.setText(this.dateFormat.format(order.getExecutionDate()));
			this.executionStatusLabel.setText(this.translator.getText(LabelKeys.EXECUTED_ORDER_TITLE));
			this.executionDateLabel.setVisible(true);
		}
		else {
			this.executionStatusLabel.setText(this.translator.getText(LabelKeys.PENDING_ORDER_TITLE));
			this.executionDateLabel.setVisible(false);
		}

		return;
	}

	public void setPriceRounding(int decimalPlaces, double tickSize) {

		this.decimalPlaces = decimalPlaces;
		this.tickSize = tickSize;

		return;
	}

	/**
	 * Picks the text by execution method. Each priced case floors the price to a multiple of
	 * tickSize and then rounds it to decimalPlaces; with 2 places and a tick of 0.25, 101.37 gives
	 * 101.37 / 0.25 = 405.48, floor 405, times 0.25 = 101.25. Any method other than -1, 1, 2, 3 or
	 * 4 returns the empty string.
	 */
	private String formatPrice(Order order) {

		String result = "";

		switch (order.getExecutionMethod()) {
		case -1:
			if (this.decimalPlaces >= 0) {
				// The 1e-9 keeps prices already on the grid from losing a tick: 0.3 / 0.1 is
				// 2.9999999999999996, which floors to 2 without it and to 3 with it.
				BigDecimal price = new BigDecimal(Math.floor(order.getPrice() / this.tickSize + 1e-9) * this.tickSize);
				// setScale removes floating noise left by the multiplication, e.g. 3 * 0.1 =
				// 0.30000000000000004 becomes 0.30 at two places, before priceFormat renders it.
				result = this.priceFormat.format(price.setScale(this.decimalPlaces, BigDecimal.ROUND_HALF_DOWN)
						.doubleValue());
			}
			else {
				result = this.priceFormat.format(order.getPrice());
			}
			break;
		case 1:
			// Method 1 ignores the price and shows only the translated market text.
			result = this.translator.getText(LabelKeys.MARKET_PRICE_TEXT);
			break;
		case 2:
			if (this.decimalPlaces >= 0) {
				BigDecimal price = new BigDecimal(Math.floor(order.getPrice() / this.tickSize + 1e-9) * this.tickSize);
				result = this.priceFormat.format(price.setScale(this.decimalPlaces, BigDecimal.ROUND_HALF_DOWN)
						.doubleValue())
						+ this.translator.getText(LabelKeys.PRICE_SUFFIX);
			}
			else {
				result = this.priceFormat.format(order.getPrice());
			}
			break;
		case 3:
			if (this.decimalPlaces >= 0) {
				BigDecimal price = new BigDecimal(Math.floor(order.getPrice() / this.tickSize + 1e-9) * this.tickSize);
				result = this.priceFormat.format(price.setScale(this.decimalPlaces, BigDecimal.ROUND_HALF_DOWN)
						.doubleValue())
						+ this.translator.getText(LabelKeys.STOP_PRICE_SUFFIX);
			}
			else {
				result = this.priceFormat.format(order.getPrice());
			}
			break;
		case 4:
			if (this.decimalPlaces >= 0) {
				// Types 1 and -2, and types -1 and 2, produce the same prefixed and suffixed text;
				// any other type falls back to the raw, unrounded price.
				if (order.getType() == 1
						|| order.getType() == -2) {
					BigDecimal price = new BigDecimal(Math.floor(order.getPrice() / this.tickSize + 1e-9) * this.tickSize);
					result = this.translator.getText(LabelKeys.STOP_PRICE_PREFIX)
							+ ""
							+ this.priceFormat.format(price.setScale(this.decimalPlaces, BigDecimal.ROUND_HALF_DOWN)
							.doubleValue())
							+ this.translator.getText(LabelKeys.STOP_PRICE_SUFFIX);
				}
				else if (order.getType() == -1
						|| order.getType() == 2) {
					BigDecimal price = new BigDecimal(Math.floor(order.getPrice() / this.tickSize + 1e-9) * this.tickSize);
					result = this.translator.getText(LabelKeys.STOP_PRICE_PREFIX)
							+ ""
							+ this.priceFormat.format(price.setScale(this.decimalPlaces, BigDecimal.ROUND_HALF_DOWN)
							.doubleValue())
							+ this.translator.getText(LabelKeys.STOP_PRICE_SUFFIX);
				}
				else {
					result = this.priceFormat.format(order.getPrice());
				}
			}
			else {
				result = this.priceFormat.format(order.getPrice());
			}
			break;
		}

		return result;
	}

	/**
	 * Maps the four known type codes to translated names; any other code returns an empty string,
	 * which leaves the type label blank.
	 */
	private String typeText(int type) {

		String result = "";

		switch (type) {
		case 1:
			result = this.translator.getText(LabelKeys.ORDER_TYPE_BUY);
			break;
		case -2:
			result = this.translator.getText(LabelKeys.ORDER_TYPE_SELL_SHORT);
			break;
		case 2:
			result = this.translator.getText(LabelKeys.ORDER_TYPE_BUY_TO_COVER);
			break;
		case -1:
			result = this.translator.getText(LabelKeys.ORDER_TYPE_SELL);
			break;
		}

		return result;
	}

	@Override
	public void actionPerformed(ActionEvent event) {


		// Next disables itself once the index reaches the last order and re-enables Previous;
		// Previous mirrors this when the index reaches 0.
		if (event.getSource() == this.nextButton) {
			this.currentIndex++;
			if (this.currentIndex == (this.orders.length - 1)) {
				this.nextButton.setEnabled(false);
			}
			if (!this.previousButton.isEnabled()) {
				this.previousButton.setEnabled(true);
			}
		}
		else if (event.getSource() == this.previousButton) {
			this.currentIndex--;
			if (this.currentIndex == 0) {
				this.previousButton.setEnabled(false);
			}
			if (!this.nextButton.isEnabled()) {
				this.nextButton.setEnabled(true);
			}
		}
		else if (event.getSource() == this.closeButton) {
			this.setVisible(false);
		}

		// Runs for every button, Close included, so the current order is redrawn even while the
		// dialog hides; orders must be non-null here.
		this.showOrder(this.orders[this.currentIndex]);

		return;
	}

	private void buildLayout() {

		JPanel content = new JPanel(new StackingBorderLayout());

		Font boldFont = Util.baseFont.deriveFont(Font.BOLD);
		Font normalFont = Util.baseFont;

		// Six rows of caption and value pairs; GridLayout fills cells left to right, so the order
		// of the add calls below decides which caption sits beside which value.
		JPanel topPanel = new JPanel(new GridLayout(6, 2, 5, 5));
		topPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), this.translator
				.getText(LabelKeys.ORDER_DETAILS_TITLE)));

		this.executionStatusLabel = new JLabel();
		this.executionStatusLabel.setFont(new Font(decode(""), Font.BOLD, 14));
		this.executionStatusLabel.setHorizontalAlignment(JLabel.CENTER);
		// The status label goes directly into the content panel rather than the grid, so it stays
		// apart from the caption and value rows.
		content.add(this.executionStatusLabel, decode(""));

		JLabel label = new JLabel(this.translator.getText(LabelKeys.DESCRIPTION_LABEL));
		label.setFont(boldFont);
		topPanel.add(label);

		this.descriptionLabel = new JLabel();
		this.descriptionLabel.setFont(normalFont);
		topPanel.add(this.descriptionLabel);

		label = new JLabel(this.translator.getText(LabelKeys.TYPE_LABEL));
		label.setFont(boldFont);
		topPanel.add(label);

		this.typeLabel = new JLabel();
		this.typeLabel.setFont(normalFont);
		topPanel.add(this.typeLabel);

		label = new JLabel(this.translator.getText(LabelKeys.QUANTITY_LABEL));
		label.setFont(boldFont);
		topPanel.add(label);

		this.quantityLabel = new JLabel();
		this.quantityLabel.setFont(normalFont);
		topPanel.add(this.quantityLabel);

		label = new JLabel(this.translator.getText(LabelKeys.GENERATING_DATE_LABEL));
		label.setFont(boldFont);
		topPanel.add(label);

		this.generatingDateLabel = new JLabel();
		this.generatingDateLabel.setFont(normalFont);
		topPanel.add(this.generatingDateLabel);

		label = new JLabel(this.translator.getText(LabelKeys.PRICE_LABEL));
		label.setFont(boldFont);
		topPanel.add(label);

		this.priceLabel = new JLabel();
		this.priceLabel.setFont(normalFont);
		topPanel.add(this.priceLabel);

		label = new JLabel(this.translator.getText(LabelKeys.EXECUTION_DATE_LABEL));
		label.setFont(boldFont);
		topPanel.add(label);

		this.executionDateLabel = new JLabel();
		this.executionDateLabel.setFont(normalFont);
		topPanel.add(this.executionDateLabel);

		content.add(topPanel);

		JPanel bottomPanel = new JPanel(new StackingBorderLayout());

		JButton button = new JButton(this.translator.getText(LabelKeys.CLOSE_BUTTON));
		button.setActionCommand(decode(""));
		// All three buttons report to this dialog, and actionPerformed tells them apart by event
		// source, not by action command.
		button.addActionListener(this);
		this.closeButton = button;

		JPanel commandsPanel = new JPanel();
		commandsPanel.add(button);

		bottomPanel.add(commandsPanel, decode(""));

		this.navigationPanel = new JPanel();

		this.previousButton = new JButton(this.translator.getText(LabelKeys.PREVIOUS_BUTTON));
		this.previousButton.setActionCommand(decode(""));
		this.previousButton.addActionListener(this);
		this.navigationPanel.add(this.previousButton);

		this.nextButton = new JButton(this.translator.getText(LabelKeys.NEXT_BUTTON));
		this.nextButton.setActionCommand(decode(""));
		this.nextButton.addActionListener(this);
		this.navigationPanel.add(this.nextButton);

		// Stays hidden until setOrders receives more than one order or appendOrders adds more.
		this.navigationPanel.setVisible(false);
		bottomPanel.add(this.navigationPanel, decode(""));

		content.add(bottomPanel, decode(""));

		super.setContentPane(content);

		return;
	}

	// reverses the XOR obfuscation of string literals
	private static String decode(String str) {

		char[] chars = str.toCharArray();
		int charsLen = chars.length;

		for (int x = 0; x < charsLen; x++) {

			int key;

			// The key depends only on the position modulo 5, and XOR with the same key undoes
			// itself, so the output always has the input's length.
			switch (x % 5) {
			case 0:
				key = 55;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 36;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 114;
				break;
			}

			chars[x] = (char) (chars[x] ^ key);
		}

		return new String(chars);
	}

}
