/*
 * A swatch button whose background is the chosen colour: clicking it loads that colour into a
 * ColorChooserPanel shown in a popup below the button, and pressing the panel's OK button hides
 * the popup, takes the preview's colour as the new background and sends it to registered
 * ItemListeners. The button is the action listener of both itself and the OK button, so
 * actionPerformed tells them apart by event source.
 */
package indicators;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ColorButton2 extends JButton implements ItemSelectable, ActionListener {

    private ColorPopup popup;
    private ColorChooserPanel chooser;
    private Vector listeners;

    public ColorButton2(Color initial, String title, boolean hasAlpha) {
        super();
        setBackground(initial);
        setFocusPainted(false);
        popup = new ColorPopup();
        chooser = new ColorChooserPanel(initial, title, hasAlpha);
        chooser.getOkButton().addActionListener(this);
        popup.add(chooser);
        popup.pack();
        addActionListener(this);
    }

    public JComponent getPopup() {
        return popup;
    }

    /**
     * Fixed size, so the button stays a small swatch whatever its layout.
     */
    public Dimension getPreferredSize() {
        return new Dimension(50, 20);
    }

    public Color getColor() {
        return getBackground();
    }

    /**
     * Sets the colour and tells every listener, in the order added, even when the colour is
     * unchanged; the new colour is the event's item.
     */
    public void setSelectedColor(Color color) {

        setBackground(color);

        // External listeners
        if (listeners == null) {
            return;
        }

        // Notify external listeners
        for (Enumeration e = listeners.elements(); e.hasMoreElements(); ) {
            // Send the event
            ((ItemListener) e.nextElement()).itemStateChanged(new ItemEvent(this, 0, color, 0));
        }

    }

    public Object[] getSelectedObjects() {
        return new Object[]{getBackground()};
    }

    public void addItemListener(ItemListener listener) {

        // Create listeners list
        if (listeners == null) {
            // Created on first add, so removeItemListener and setSelectedColor must cope with a
            // null list.
            listeners = new Vector();
        }

        // Add the listener
        listeners.addElement(listener);

    }

    public void removeItemListener(ItemListener listener) {

        // Check for listeners
        if (listeners == null) {
            return;
        }

        // Remove this listener
        listeners.removeElement(listener);

    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == chooser.getOkButton()) {
            popup.setVisible(false);
            setSelectedColor(chooser.getPreview().getBackground());
            return;
        }

        // Display menu
        chooser.setColor(getColor());
        popup.showFor(this, 0, getHeight());
    }

}
