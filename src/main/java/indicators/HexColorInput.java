/*
 * Links text fields to a colour: a six-digit RGB hex field and, when alpha is enabled, a two-digit
 * alpha field, both length-limited by MaxLengthDocument. Each edit is parsed and the colour is
 * pushed to the ColorChooserPanel. Colours arriving through setColor or item events are written
 * back as upper-case hex. The textUpdatable and fromSelection flags stop writing text from
 * triggering parsing, and parsing from triggering another write.
 */
package indicators;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HexColorInput implements ItemListener, DocumentListener {
	private boolean fromSelection;
	private boolean textUpdatable;
	private ColorChooserPanel colorListener;
	private final boolean hasAlpha;
	private JTextField hexField;
	private JTextField alphaField;
	private List listeners;

	public static String padLeft(String text, int length) {
		String result;
		// Prepends zeros until the length is reached; text that is already that long or longer is
		// returned unchanged.
		for (result = text; result.length() < length; result = "0" + result) {
		}

		return result;
	}

	public static String padRight(String text, int length) {
		String result;
		// Appends zeros, so partial input "F" is read as "F00000" while the user types.
		for (result = text; result.length() < length; result = result + "0") {
		}

		return result;
	}

	public HexColorInput(ColorChooserPanel listener, boolean withAlpha) {
		colorListener = listener;
		hasAlpha = withAlpha;
		fromSelection = false;
		textUpdatable = true;
		hexField = new JTextField(6);
		alphaField = new JTextField(2);
		MaxLengthDocument hexDocument = new MaxLengthDocument(6);
		hexDocument.addDocumentListener(this);
		hexField.setDocument(hexDocument);
		// Without alpha, the alpha field keeps its default document and gets no listener.
		if (withAlpha) {
			MaxLengthDocument alphaDocument = new MaxLengthDocument(2);
			alphaDocument.addDocumentListener(this);
			alphaField.setDocument(alphaDocument);
		}

		listeners = new ArrayList();
	}

	public JTextField getHexField() {
		return hexField;
	}

	public JTextField getAlphaField() {
		return alphaField;
	}

	public void setColor(Color c) {
		// Skipped while updateColor is handing a parsed colour to the panel, so the panel's echo
		// does not rewrite the field being typed in.
		if (textUpdatable) {
			textUpdatable = false;
			// The mask keeps only RGB: 0x80FF0000 gives "ff0000", and blue 0xFF gives "ff", which
			// is padded to "0000FF".
			String hex = padLeft(Integer.toHexString(c.getRGB() & 16777215), 6);
			hexField.setText(hex.toUpperCase());
			if (hasAlpha) {
				String alphaHex = padLeft(Integer.toHexString(c.getAlpha() & 255), 2);
				alphaField.setText(alphaHex.toUpperCase());
			}

			textUpdatable = true;
		}

	}

	public void insertUpdate(DocumentEvent e) {
		updateColor();
	}

	public void removeUpdate(DocumentEvent e) {
		updateColor();
	}

	public void changedUpdate(DocumentEvent e) {
		updateColor();
	}

	private void updateColor() {
		// Ignored while itemStateChanged writes the fields, since setText itself fires document
		// events.
		if (!fromSelection) {
			String hex = padRight(hexField.getText(), 6);
			// An empty field pads to "000000", which gives black.
			int rgb = Integer.parseInt(hex, 16);
			int red = rgb >> 16 & 255;
			int green = rgb >> 8 & 255;
			int blue = rgb & 255;
			// The colour is opaque unless an alpha field is in use.
			int alpha = 255;
			if (hasAlpha) {
				String alphaHex = padRight(alphaField.getText(), 2);
				alpha = Integer.parseInt(alphaHex, 16);
			}

			Color c = new Color(red, green, blue, alpha);
			textUpdatable = false;
			colorListener.setColor(c);
			textUpdatable = true;
		}

	}

	public void itemStateChanged(ItemEvent e) {
		fromSelection = true;
		setColor((Color) e.getItem());
		fromSelection = false;
	}
}
