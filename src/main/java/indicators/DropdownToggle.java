/*
 * Implements a toggle button that shows a small arrow and owns a popup menu of submenus and items.
 * Callers build the menu with addGroup, addCheckItem, addChoiceItem and addEntry, then read or
 * change selections through setSelectedValue, clearSelections and getSelectedValue. Menu items are
 * built with this button as their listener, so selection changes come back through
 * itemStateChanged, which forwards them to the listeners registered with addSelectionListener. The
 * suppressEvents flag is shared by these paths: handling happens only while it is true, and the
 * code that changes selections sets it to false first so its own changes are not handled again.
 */
package indicators;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuListener;

public class DropdownToggle extends JToggleButton implements ItemListener {

    /**
     * Vertices of a downward triangle 7 pixels wide and 4 high, given relative to the point that
     * paintComponent translates to.
     */
    private int[] arrowX = {0, 7, 3};
    private int[] arrowY = {0, 0, 4};

    private static Color arrowColor
            = UIManager.getColor(decrypt(""));

    /**
     * Width reserved for the arrow; half of it (8 pixels) is added to the right inset.
     */
    private static int arrowSize = 16;

    JPopupMenu popupMenu;
    /**
     * One ButtonGroup per submenu, keyed by the ValueMenu, created when that submenu gets its
     * first radio item.
     */
    private HashMap groups;
    /**
     * Events are handled only while this is true; methods that change selections set it to false
     * for the length of the change.
     */
    private boolean suppressEvents;

    private ArrayList itemListeners;

    boolean popupEnabled;
    private boolean showSelectedText;

    /**
     * Same as the three-argument constructor with showSelectedText off, so the button text stays
     * fixed.
     */
    public DropdownToggle(String text, PopupMenuListener listener) {
        this(text, false, listener);
    }

    public DropdownToggle(String text, boolean showSelectedText, PopupMenuListener listener) {
        super(text);
        this.showSelectedText = showSelectedText;

        // Collections and flags are set before any menu is built, because items created later call
        // back into itemStateChanged.
        groups = new HashMap();
        suppressEvents = true;
        itemListeners = new ArrayList();

        popupEnabled = true;

        setFocusPainted(false);

        popupMenu = new JPopupMenu();
        popupMenu.setBorder(BorderFactory.createLineBorder(UiColors.menuColor));
        popupMenu.addPopupMenuListener(listener);
        // Besides the caller's listener, the popup gets a positioner (level 0, while submenus use
        // 1) and a close listener that both refer to this button.
        popupMenu.addPopupMenuListener(new PopupPositioner(this, 0));
        popupMenu.addPopupMenuListener(new OwnerPopupCloseListener(this));

        addMouseListener(new DropdownMouseListener(this));

        // copy a client property from a combo box
        Object flag = new JComboBox().getClientProperty(decrypt(""));
        // The value read from a new combo box is stored on this button under a client property
        // key.
        putClientProperty(decrypt(""), flag);
    }

    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        // Widens only the right inset, so the label text stops before the area where the arrow is
        // drawn.
        return new Insets(insets.top, insets.left, insets.bottom,
                insets.right + arrowSize / 2);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Color colorSave = g.getColor();

        g.setColor(arrowColor);

        // The arrow starts 12 pixels from the right edge and sits about 2 pixels above the
        // vertical center; for a 100-pixel-wide button it spans x 88 to 95.
        int dx = getWidth() - arrowSize / 2 - arrowSize / 4;
        int dy = getHeight() / 2 - 2;

        g.translate(dx, dy);

        g.setColor(arrowColor);

        g.fillPolygon(arrowX, arrowY, 3);

        // The translation and the color are undone so that later painting with the same Graphics
        // is not shifted or recolored.
        g.translate(-dx, -dy);
        g.setColor(colorSave);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // The width comes from the popup menu, so the button is as wide as its dropdown; the
        // height is the button's own.
        return new Dimension(popupMenu.getPreferredSize().width, size.height);
    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum and maximum both equal the preferred size, so layouts that respect them give the
        // button a fixed size.
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    /* process on checked value changed in sub-menu */
    public void itemStateChanged(ItemEvent e) {
        // When suppressEvents is false, a selection change made by this class is in progress and
        // the event is dropped entirely, including forwarding to listeners.
        if (suppressEvents == true) {
            // After a check box or plain value item changes, the first radio item of the first
            // submenu whose KeyedValue key equals LabelKeys.oK is selected; the labelled outer
            // loop stops after that single item.
            if ((e.getSource() instanceof ValueCheckBoxMenuItem) || (e.getSource() instanceof ValueMenuItem)) {
                /* synchronize the radio menu items */
                //AVOID recursive call on itemStateChanged().
                suppressEvents = false;
                int count = popupMenu.getComponentCount();
                outer:
                for (int i = 0; i < count; i++) {
                    Component menu = popupMenu.getComponent(i);
                    if (menu instanceof ValueMenu) {
                        ValueMenu keyValue = (ValueMenu) menu;

                        KeyedValue val = (KeyedValue) keyValue.getValue();
                        if (val.getKey().equals(LabelKeys.oK)) {
                            int keyCount = keyValue.getMenuComponentCount();
                            for (int j = 0; j < keyCount; j++) {
                                JMenuItem mi = keyValue.getItem(j);
                                if (mi instanceof ValueRadioMenuItem) {
                                    ValueRadioMenuItem vrmi = (ValueRadioMenuItem) mi;
                                    vrmi.setSelected(true);
                                    break outer;
                                }
                            }
                        }
                    }
                }
                suppressEvents = true;
            }

            // Listeners are called in the order they were added, while holding the list's lock,
            // which addSelectionListener also takes.
            synchronized (itemListeners) {
                for (int i = 0, l = itemListeners.size(); i < l; i++) {
                    ((ItemListener) itemListeners.get(i)).itemStateChanged(e);
                }

                // Only selections change the text; for a deselection the button keeps its current
                // label.
                if (showSelectedText && e.getStateChange() == ItemEvent.SELECTED) {
                    String text = ((KeyedValue) ((ValueMenuItem) e.getItem()).getValue()).getKey().toString();
                    setText(text);
                }
            }
        }
    }

    public void addSelectionListener(ItemListener l) {
        synchronized (itemListeners) {
            itemListeners.add(l);
        }
    }

    public void addGroup(Object key) {
        // The key becomes the submenu's value, which findGroup later compares with equals to find
        // it.
        addMenu(new ValueMenu(key));
    }

    public void addCheckItem(Object key, boolean value) {
        addMenu(new IndicatorMenu(key, this, value));
    }

    private void addMenu(ValueMenu menu) {
        // Each submenu's popup gets a line border in the default label foreground color and a
        // positioner at level 1.
        menu.getPopupMenu().setBorder(BorderFactory.createLineBorder(new JLabel().getForeground()));
        menu.getPopupMenu().addPopupMenuListener(new PopupPositioner(menu, 1));
        ThemeManager.applyTheme(menu, JMenu.class.getName());

        popupMenu.add(menu);
    }

    /**
     * Choice items go straight into the top-level popup, not into a submenu, which is where
     * setSelectedValue looks for them to update the button text.
     */
    public void addChoiceItem(KeyedValue value, String text, boolean isFirst) {
        ValueMenuItem item = new ValueMenuItem(
                value, text, isFirst, this, true);
        ThemeManager.applyTheme(item, JMenuItem.class.getName());

        popupMenu.add(item);
    }

    public void addEntry(Object key, KeyedValue value, byte type,
            String text, boolean isFirst) {
        // When no submenu has this key the call does nothing.
        ValueMenu root = findGroup(key);
        if (root != null) {
            // Type 0 adds a plain value item, 1 a check box item and 2 a radio item; any other
            // type is ignored.
            switch (type) {
                case 0: {
                    ValueMenuItem item = new ValueMenuItem(value, text, isFirst, this);
                    ThemeManager.applyTheme(item, JMenuItem.class.getName());
                    root.add(item);
                    break;
                }

                case 1: {
                    ValueCheckBoxMenuItem item = new ValueCheckBoxMenuItem(value, text, isFirst, this);
                    ThemeManager.applyTheme(item, JMenuItem.class.getName());
                    root.add(item);
                    break;
                }

                case 2: {
                    ValueRadioMenuItem item = new ValueRadioMenuItem(value, text, isFirst, this);
                    ThemeManager.applyTheme(item, JMenuItem.class.getName());

                    ButtonGroup group = (ButtonGroup) groups.get(root);

                    // the first radio item of a menu starts selected
                    if (group == null) {
                        group = new ButtonGroup();
                        item.setSelected(true);

                        groups.put(root, group);
                    }

                    group.add(item);
                    root.add(item);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Linear search of the top-level popup, returning the first submenu whose value equals the
     * key, or null.
     */
    private ValueMenu findGroup(Object key) {
        int count = popupMenu.getComponentCount();
        for (int i = 0; i < count; i++) {
            if (!(popupMenu.getComponent(i) instanceof ValueMenu)) {
                continue;
            }
            ValueMenu valueMenu = (ValueMenu) popupMenu.getComponent(i);
            if (valueMenu.getValue().equals(key)) {
                return valueMenu;
            }
        }

        return null;
    }

    /**
     * Stops at the first match. In a submenu, a ValueHolder2 item with an equal value gets the
     * state, and a nested ValueMenu with an equal value passes it to its first item. A top-level
     * ValueMenuItem with an equal value only sets the button text. Because suppressEvents is false
     * during the change, neither this class nor its selection listeners see events from it.
     */
    public synchronized void setSelectedValue(Object value, boolean state) {
        //Need to avoid recursive call on itemStateChanged().
        suppressEvents = false;

        int count = popupMenu.getComponentCount();
            outer:
        for (int i = 0; i < count; i++) {
            Component menu = popupMenu.getComponent(i);
            if (menu instanceof ValueMenu) {
                ValueMenu keyValue = (ValueMenu) menu;

                int keyCount = keyValue.getMenuComponentCount();
                for (int j = 0; j < keyCount; j++) {
                    if (keyValue.getItem(j) instanceof ValueHolder2) {
                        ValueHolder2 item = (ValueHolder2) keyValue.getItem(j);

                        if (item.getValue().equals(value)) {
                            item.setSelected(state);
                            break outer;
                        }
                    } else if (keyValue.getItem(j) instanceof ValueMenu) {
                        ValueMenu item = (ValueMenu) keyValue.getItem(j);

                        if (item.getValue().equals(value)) {
                            item.getItem(0).setSelected(state);
                            break outer;
                        }
                    }
                }
            } else if (menu instanceof ValueMenuItem) {
                ValueMenuItem item = (ValueMenuItem) menu;
                if (item.getValue().equals(value)) {
                    setText(value.toString());
                    break;
                }
            }
        }

        // When showSelectedText is on, the text is set even if no item matched, and value must
        // then be a KeyedValue.
        if (showSelectedText) {
            setText(((KeyedValue) value).toString());
        }

        suppressEvents = true;
    }

    /**
     * Each value is applied in array order through setSelectedValue, which sets and resets
     * suppressEvents on its own for every call.
     */
    public void setSelectedValues(Object[] values, boolean state) {
        for (int i = 0; i < values.length; i++) {
            setSelectedValue(values[i], state);
        }
    }

    /**
     * Unchecks every check box item and the first item of every nested submenu, without notifying
     * listeners; radio items keep their selection.
     */
    public synchronized void clearSelections() {
        //Need to avoid recursive call on itemStateChanged().
        suppressEvents = false;

        int count = popupMenu.getComponentCount();
        for (int i = 0; i < count; i++) {
            ValueMenu menu = (ValueMenu) popupMenu.getComponent(i);

            int menuItemCount = menu.getMenuComponentCount();
            for (int j = 0; j < menuItemCount; j++) {
                if (menu.getItem(j) instanceof ValueCheckBoxMenuItem) {
                    ValueCheckBoxMenuItem item = (ValueCheckBoxMenuItem) menu.getItem(j);
                    item.setSelected(false);
                } else if (menu.getItem(j) instanceof ValueMenu) {
                    ValueMenu item = (ValueMenu) menu.getItem(j);
                    item.getItem(0).setSelected(false);
                }

            }
        }

        suppressEvents = true;
    }

    /**
     * Returns the value of the first selected radio item, scanning submenus in menu order, or null
     * when none is selected.
     */
    public Object getSelectedValue() {
        int count = popupMenu.getComponentCount();
        for (int i = 0; i < count; i++) {
            if (!(popupMenu.getComponent(i) instanceof ValueMenu)) {
                continue;
            }
            ValueMenu menu = (ValueMenu) popupMenu.getComponent(i);

            int keyCount = menu.getMenuComponentCount();
            for (int j = 0; j < keyCount; j++) {
                ValueHolder2 item = (ValueHolder2) menu.getItem(j);

                if ((item instanceof ValueRadioMenuItem)
                        && ((ValueRadioMenuItem) item).isSelected()) {
                    return item.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Each character is XORed with the key character at position i mod 5, so applying the method
     * twice gives back the input.
     */
    private static String decrypt(String str) {
        char[] arr1 = str.toCharArray();
        for (int i = 0, l = arr1.length; i < l; i++) {
            arr1[i] = (char) (arr1[i] ^ ("\u001dt X#".charAt(i % 5)));
        }
        return new String(arr1);
    }
}
