/*
 * Builds up to four Swing toolbar panels (top, left, right, bottom) from an XML layout resource
 * read from the class path. The constructor parses the layout, walks the root's children, and
 * hands each recognised panel element to buildPanel, which creates three JToolBars per panel and
 * routes each child component to one of them by a position attribute. Child elements become plain,
 * toggle or grouped buttons, a drop-down rating button, a font menu, the main menu, an image label
 * or a coloured panel. A per-store ExecutionPolicy decides, by name, index or key, whether each
 * item is hidden (ZERO), disabled (MINUS_ONE) or enabled. Tag and attribute names are produced by
 * decryptString.
 */
package indicators;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuListener;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ToolbarBuilder {
  /**
   * Class-path location of the layout XML: a base taken from the string table plus a decoded
   * suffix, computed once when the class loads.
   */
  private static final String xmlPath = StringTable.lookup(StringTable.key200) + decryptString("");
  /**
   * Tag name that selects the bottom panel; compared to node names with equals.
   */
  private static final Object bottomTag = decryptString("");
  /**
   * Group key to ButtonGroup. It is shared by every panel this instance builds, so buttons in
   * different panels with the same key are mutually exclusive.
   */
  private HashMap buttonGroups;
  private JPanel topPanel;
  private JPanel leftPanel;
  private JPanel rightPanel;
  private JPanel bottomPanel;
  /**
   * Package-private so LabelComparator can look up label text through the owning builder.
   */
  MessageBundle stringTable;
  /**
   * Policy for the store passed to the constructor; every create method asks it whether an item is
   * hidden, disabled or enabled.
   */
  private ExecutionPolicy visibilityRules;
  /**
   * Prefix prepended to every icon resource name in loadIcons.
   */
  private String iconPath;
  /**
   * Set as a side effect of createComponent when the main-menu tag is met; it stays null until
   * then, and a second such tag replaces the first.
   */
  private DropdownToggle dropdownButton;

  public ToolbarBuilder(ActionListener actionListener, ItemListener itemListener,
                        PopupMenuListener popupListener, IndicatorStore store) {
    Object o = null;
    // These fields must be set before parsing and building, because every create method reads the
    // string table, icon path, policy and group map.
    this.stringTable = Messages.getProvider();
    this.iconPath = StringTable.lookup(StringTable.key100);
    this.visibilityRules = ExecutionPolicy.getInstance(store.getName());
    this.buttonGroups = new HashMap();
    // parseDocument returns null on any parse or I/O failure; all four panels then stay null and
    // their getters return null.
    Document document = this.parseDocument(xmlPath, false);
    if (document != null) {
      // The document's first child is taken as the root element, and its children are the panel
      // elements.
      NodeList childNodes = document.getChildNodes().item(0).getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        Node node = childNodes.item(i);
        String nodeName = node.getNodeName();
        if (!nodeName.startsWith("")) {
          // Each recognised tag fills one panel field, so a repeated tag replaces the earlier
          // panel; unrecognised tags are ignored.
          if (decryptString("").equals(nodeName)) {
            this.topPanel = this.buildPanel(node, actionListener, itemListener, popupListener);
          } else if (decryptString("").equals(nodeName)) {
            this.leftPanel = this.buildPanel(node, actionListener, itemListener, popupListener);
          } else if (decryptString("").equals(nodeName)) {
            this.rightPanel = this.buildPanel(node, actionListener, itemListener, popupListener);
          } else if (bottomTag.equals(nodeName)) {
            this.bottomPanel = this.buildPanel(node, actionListener, itemListener, popupListener);
          }
        }
      }
    }
  }

  /**
   * Like the other panel getters, this returns null when the layout had no matching element or
   * could not be parsed.
   */
  public JPanel getBottomPanel() {
    return this.bottomPanel;
  }

  public JPanel getTopPanel() {
    return this.topPanel;
  }

  public JPanel getLeftPanel() {
    return this.leftPanel;
  }

  public JPanel getRightPanel() {
    return this.rightPanel;
  }

  public DropdownToggle getDropdownButton() {
    return this.dropdownButton;
  }

  /**
   * The panel element's position attribute is the default for its children; if it is absent, a
   * decoded default is used.
   */
  private JPanel buildPanel(Node node, ActionListener actionListener, ItemListener itemListener, PopupMenuListener popupListener) {
    String attr = this.getAttribute(node, decryptString(""));
    String defaultPosition = attr != null ? attr : decryptString("");
    String nodeName = node.getNodeName();
    JPanel panel;
    // One tag gives orientation 0 (JToolBar.HORIZONTAL); every other panel tag gives 1 (VERTICAL).
    if (decryptString("").equals(nodeName)) {
      panel = this.createPanel(0, node);
    } else {
      panel = this.createPanel(1, node);
    }
    NodeList childNodes = node.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node node1 = childNodes.item(i);
      if (!node1.getNodeName().startsWith("")) {
        // A child's own position attribute overrides the panel default.
        String childPosition = this.getAttribute(node1, decryptString(""));
        JComponent component = this.createComponent(node1, actionListener, itemListener, popupListener);
        ThemeManager.applyTheme(component, JButton.class.getName());
        // Null components (hidden or unbuilt items) are dropped by addComponentToPanel.
        this.addComponentToPanel(panel, component, childPosition != null ? childPosition : defaultPosition);
      }
    }
    return panel;
  }

  /**
   * The order of the add calls fixes the child indexes that addComponentToPanel depends on: bar is
   * 0, thirdBar is 1 and secondBar is 2.
   */
  private JPanel createPanel(int orientation, Node node) {
    JPanel panel = new JPanel(new StackingBorderLayout());
    JToolBar bar = new JToolBar(orientation);
    JToolBar secondBar = new JToolBar(orientation);
    JToolBar thirdBar = new JToolBar(orientation);
    ThemeManager.applyTheme(bar);
    ThemeManager.applyTheme(secondBar);
    ThemeManager.applyTheme(thirdBar);
    // Both flags are true only when the attribute is present and equals the decoded value; a
    // missing attribute gives false.
    String floatableValue = this.getAttribute(node, decryptString(""));
    boolean floatable = floatableValue != null && decryptString("").equals(floatableValue);
    String rolloverValue = this.getAttribute(node, decryptString(""));
    boolean rollover = rolloverValue != null && decryptString("").equals(rolloverValue);
    this.configureToolBar(bar, floatable, rollover);
    this.configureToolBar(secondBar, floatable, rollover);
    this.configureToolBar(thirdBar, floatable, rollover);
    // Horizontal and vertical panels place the two outer toolbars with different layout
    // constraints.
    if (orientation == 0) {
      panel.add(bar, decryptString(""));
      panel.add(thirdBar, decryptString(""));
    } else {
      panel.add(bar, decryptString(""));
      panel.add(thirdBar, decryptString(""));
    }
    // Added last and without a constraint, so secondBar is child index 2.
    panel.add(secondBar);
    return panel;
  }

  /**
   * Chooses a builder by tag name; any tag not matched becomes an ordinary button named after the
   * tag.
   */
  private JComponent createComponent(Node node, ActionListener actionListener, ItemListener itemListener, PopupMenuListener popupListener) {
    String nodeName = node.getNodeName();
    Object o = null;
    JComponent component;
    if (decryptString("").equals(nodeName)) {
      // Also records the menu in the field so getDropdownButton can return it.
      this.dropdownButton = this.createMainMenu(itemListener, popupListener);
      if (this.dropdownButton != null) {}
      component = this.dropdownButton;
    } else if (decryptString("").equals(nodeName)) {
      component = this.createFontMenu(itemListener);
    } else if (decryptString("").equals(nodeName)) {
      component = this.createColoredPanel();
    } else if (decryptString("").equals(nodeName)) {
      // The tag name is passed as the side, which createDropDownButton uses to choose the popup
      // direction.
      component = this.createDropDownButton(node, node.getNodeName(), actionListener);
    } else if (decryptString("").equals(nodeName)) {
      // Image label loaded from a class resource, with padding taken from createBorder.
      JLabel label = new JLabel(new ImageIcon(this.getClass().getResource(decryptString(""))));
      label.setBorder(this.createBorder(node));
      component = label;
    } else {
      component = this.createButton(node, actionListener);
      if (component != null) {
        component.setName(nodeName);
      }
    }
    return component;
  }

  /**
   * Each side is -1 when its attribute is missing or not numeric.
   */
  private Border createBorder(Node node) {
    int top = this.getIntAttribute(node, decryptString(""));
    int left = this.getIntAttribute(node, decryptString(""));
    int bottom = this.getIntAttribute(node, decryptString(""));
    int right = this.getIntAttribute(node, decryptString(""));
    // The single all-sides attribute is used only when all four sides are absent. For example,
    // with no side set and all-sides 4 the border is 4,4,4,4; with only top=2 set it is 2,0,0,0.
    if (top == -1 && left == -1 && bottom == -1 && right == -1) {
      int all = this.getIntAttribute(node, decryptString(""));
      right = all;
      bottom = all;
      left = all;
      top = all;
    }
    // Any side still at -1 becomes 0.
    return BorderFactory.createEmptyBorder(top == -1 ? 0 : top, left == -1 ? 0 : left, bottom == -1 ? 0 : bottom, right == -1 ? 0 : right);
  }

  /**
   * Position values map to toolbar indexes: one value goes to 2, two others go to 0 and two more
   * go to 1. Any other value, or a null component, is not added.
   */
  private void addComponentToPanel(JPanel panel, JComponent component, String position) {
    if (component != null) {
      if (decryptString("").equals(position)) {
        ((JToolBar) panel.getComponent(2)).add(component);
      } else if (!decryptString("").equals(position) && !decryptString("").equals(position)) {
        if (decryptString("").equals(position) || decryptString("").equals(position)) {
          ((JToolBar) panel.getComponent(1)).add(component);
        }
      } else {
        ((JToolBar) panel.getComponent(0)).add(component);
      }
    }
  }

  private void configureToolBar(JToolBar bar, boolean floatable, boolean rollover) {
    bar.setFloatable(floatable);
    bar.setRollover(rollover);
  }

  private JComponent createButton(Node node, ActionListener listener) {
    AbstractButton button = null;
    // The policy is keyed by tag name; a null result counts as neither hidden nor disabled.
    Integer integer = this.visibilityRules.getByName(node.getNodeName());
    if (ExecutionPolicy.ZERO.equals(integer)) {
      return null;
    }
    ImageIcon[] icons = this.loadIcons(node);
    if (icons != null) {
      // A group attribute, even an empty one, makes the button a toggle in a shared ButtonGroup.
      // An empty value uses the tag name as the key, so group="" on tag X joins group X.
      String groupName = this.getAttribute(node, decryptString(""));
      String style = this.getAttribute(node, decryptString(""));
      if (groupName != null) {
        button = new JToggleButton(icons[0]);
        String groupKey = groupName.length() == 0 ? node.getNodeName() : groupName;
        ButtonGroup group = (ButtonGroup) this.buttonGroups.get(groupKey);
        if (group == null) {
          group = new ButtonGroup();
          this.buttonGroups.put(groupKey, group);
        }
        group.add(button);
      } else if (decryptString("").equals(style)) {
        button = new JToggleButton(icons[0]);
        ((JToggleButton) button).setSelectedIcon(icons[4]);
      } else {
        button = new JButton(icons[0]);
      }
      if (button != null) {
        button.setRolloverIcon(icons[1]);
        button.setPressedIcon(icons[2]);
        button.setDisabledIcon(icons[3]);
        // One number sets equal padding on all four sides and turns off border painting.
        int borderSize = this.getIntAttribute(node, decryptString(""));
        if (borderSize != -1) {
          button.setBorder(BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));
          button.setBorderPainted(false);
        }
        button.setFocusPainted(false);
        button.setName(node.getNodeName());
        // The attribute must hold a numeric message key because it is parsed with new Long; a
        // missing or non-numeric value throws NumberFormatException.
        button.setToolTipText(this.stringTable.getText(new Long(this.getAttribute(node, decryptString("")))));
        // The tag name is the action command, so one shared listener can tell the buttons apart.
        button.setActionCommand(node.getNodeName());
        button.addActionListener(listener);
        // Cursor type 12 is Cursor.HAND_CURSOR.
        button.setCursor(new Cursor(12));
        button.setOpaque(true);
        // Only MINUS_ONE disables the button; ZERO never reaches this point.
        button.setEnabled(!ExecutionPolicy.MINUS_ONE.equals(integer));
      }
    }
    return button;
  }

  /**
   * The first visible child that has icons becomes the RatingButton, and each later one is added
   * as an item. If no child qualifies, the method returns null.
   */
  private JComponent createDropDownButton(Node node, String side, ActionListener listener) {
    NodeList childNodes = node.getChildNodes();
    RatingButton ratingButton = null;
    for (int i = 0; i < childNodes.getLength(); i++) {
      Node node1 = childNodes.item(i);
      // Children the policy marks ZERO are skipped entirely.
      if (!node1.getNodeName().startsWith("") && !ExecutionPolicy.ZERO.equals(this.visibilityRules.getByName(node1.getNodeName()))) {
        String nodeName = node1.getNodeName();
        boolean enabled = !ExecutionPolicy.MINUS_ONE.equals(this.visibilityRules.getByName(nodeName));
        ImageIcon[] icons = this.loadIcons(node1);
        if (icons != null) {
          if (ratingButton == null) {
            String label = this.stringTable.getText(new Long(this.getAttribute(node1, decryptString(""))));
            // The icon slots are passed in the order 0, 3, 1, 2.
            ratingButton = new RatingButton(icons[0], icons[3], icons[1], icons[2], nodeName, label, nodeName, enabled);
            ratingButton.setOpaque(false);
            // The popup opens on side -1 for the matching tag and on side 1 otherwise.
            ratingButton.setPopupSide(decryptString("").equals(side) ? -1 : 1);
            int borderSize = this.getIntAttribute(node1, decryptString(""));
            if (borderSize != -1) {
              ratingButton.setBorder(BorderFactory.createEmptyBorder(borderSize, borderSize, borderSize, borderSize));
              ratingButton.setBorderPainted(false);
            }
            // The margin is read from the parent drop-down element, not from the child.
            int marginSize = this.getIntAttribute(node, decryptString(""));
            if (marginSize != -1) {
              ratingButton.setMargin(new Insets(marginSize, marginSize, marginSize, marginSize));
            }
            ratingButton.addActionListener(listener);
          } else {
            // Later children are added as menu items with their full icon array and their own
            // enabled state.
            ratingButton.addItem(icons, nodeName, this.stringTable.getText(new Long(this.getAttribute(node1, decryptString("")))), nodeName, enabled);
          }
        }
      }
    }
    return ratingButton;
  }

  /**
   * Returns a five-slot array: slot 0 is the normal icon, slot 4 is the optional selected icon,
   * and the other slots are left null here.
   */
  private ImageIcon[] loadIcons(Node node) {
    ImageIcon[] icons = new ImageIcon[5];
    String value = this.getAttribute(node, decryptString(""));
    String baseName;
    String extension;
    // Without an icon attribute the tag name is the base name and a default extension is added.
    // Otherwise the value is split at the last separator, and the extension keeps the separator.
    if (value == null) {
      baseName = node.getNodeName();
      extension = decryptString("");
    } else {
      int lastIndexOf = value.lastIndexOf("");
      if (lastIndexOf != -1) {
        baseName = value.substring(0, lastIndexOf);
        extension = value.substring(lastIndexOf);
      } else {
        baseName = value;
        extension = decryptString("");
      }
    }
    // Resource paths are the icon prefix plus the base name, plus the extension for the normal
    // icon.
    String path = this.iconPath + baseName;
    icons[0] = new ImageIcon(this.getClass().getResource(path + extension));
    // The selected icon name is used as given, with no extension added.
    String selectedName = this.getAttribute(node, decryptString(""));
    if (selectedName != null) {
      icons[4] = new ImageIcon(this.getClass().getResource(this.iconPath + selectedName));
    }
    return icons[0] == null ? null : icons;
  }

  /**
   * Returns a plain JPanel with a blue background and no listeners.
   */
  private JComponent createColoredPanel() {
    JPanel panel = new JPanel();
    panel.setBackground(Color.blue);
    return panel;
  }

  /**
   * Offers 16 font choices, each checked against the policy by integer index. ZERO hides a choice,
   * MINUS_ONE adds it disabled, and the first enabled choice becomes the button text.
   */
  private DropdownToggle createFontMenu(ItemListener itemListener) {
    MessageBundle messages = Messages.getProvider();
    DropdownToggle menu = new DropdownToggle("", true, null);
    ThemeManager.applyTheme(menu, JButton.class.getName());
    int visible = 0;
    int first = 0;
    Long[] keys = {LabelKeys.FONT_CHOICE_1, LabelKeys.FONT_CHOICE_2, LabelKeys.FONT_CHOICE_3, LabelKeys.FONT_CHOICE_4, LabelKeys.FONT_CHOICE_5, LabelKeys.FONT_CHOICE_6, LabelKeys.FONT_CHOICE_7, LabelKeys.FONT_CHOICE_8, LabelKeys.FONT_CHOICE_9, LabelKeys.FONT_CHOICE_10, LabelKeys.FONT_CHOICE_11, LabelKeys.FONT_CHOICE_12, LabelKeys.FONT_CHOICE_13, LabelKeys.FONT_CHOICE_14, LabelKeys.FONT_CHOICE_15, LabelKeys.FONT_CHOICE_16};
    for (int index = 0; index < keys.length; index++) {
      Integer integer = this.visibilityRules.getByIndex(keys[index].intValue());
      if (!ExecutionPolicy.ZERO.equals(integer)) {
        visible = 1;
        // The displayed text serves as both key and value, so selections report the text itself.
        KeyedValue item = new KeyedValue(messages.getText(keys[index]), messages.getText(keys[index]));
        menu.addChoiceItem(item, decryptString(""), !ExecutionPolicy.MINUS_ONE.equals(integer));
        if (!ExecutionPolicy.MINUS_ONE.equals(integer) && first == 0) {
          first = 1;
          menu.setText(item.getKey().toString());
        }
      }
    }
    // If every choice is hidden, no menu is returned, and addComponentToPanel skips the null.
    if (visible != 0) {
      menu.addSelectionListener(itemListener);
      menu.setName(decryptString(""));
      menu.setPreferredSize(new Dimension(100, 28));
      return menu;
    }
    return null;
  }

  /**
   * Builds six groups from fixed key lists, checked against the policy by Long key. A group header
   * is added only before its first visible entry, so a fully hidden group adds no header.
   */
  private DropdownToggle createMainMenu(ItemListener itemListener, PopupMenuListener popupListener) {
    new LabelComparator(this);
    DropdownToggle menu = new DropdownToggle(this.stringTable.getText(LabelKeys.MAIN_MENU_TITLE), popupListener);
    Long[] keys1 = {LabelKeys.MENU_GROUP_1_ITEM_1, LabelKeys.MENU_GROUP_1_ITEM_2, LabelKeys.MENU_GROUP_1_ITEM_3, LabelKeys.MENU_GROUP_1_ITEM_4, LabelKeys.MENU_GROUP_1_ITEM_5, LabelKeys.MENU_GROUP_1_ITEM_6, LabelKeys.MENU_GROUP_1_ITEM_7, LabelKeys.MENU_GROUP_1_ITEM_8, LabelKeys.MENU_GROUP_1_ITEM_9, LabelKeys.MENU_GROUP_1_ITEM_10, LabelKeys.MENU_GROUP_1_ITEM_11, LabelKeys.MENU_GROUP_1_ITEM_12};
    KeyedValue header1 = new KeyedValue(LabelKeys.MENU_GROUP_1_TITLE, this.stringTable.getText(LabelKeys.MENU_GROUP_1_TITLE));
    int first1 = 1;
    for (int idx1 = 0; idx1 < keys1.length; idx1++) {
      Integer integer = this.visibilityRules.getByLong(keys1[idx1]);
      if (!ExecutionPolicy.ZERO.equals(integer)) {
        if (first1 != 0) {
          first1 = 0;
          menu.addGroup(header1);
        }
        // Only ONE counts as true for the entry flag here; a null policy result gives false.
        menu.addEntry(header1, new KeyedValue(keys1[idx1], this.stringTable.getText(keys1[idx1])), (byte) 1, decryptString(""), ExecutionPolicy.ONE.equals(integer));
      }
    }
    Long[] keys2 = {LabelKeys.MENU_GROUP_2_ITEM_1, LabelKeys.MENU_GROUP_2_ITEM_2, LabelKeys.MENU_GROUP_2_ITEM_3, LabelKeys.MENU_GROUP_2_ITEM_4, LabelKeys.MENU_GROUP_2_ITEM_5, LabelKeys.MENU_GROUP_2_ITEM_6, LabelKeys.MENU_GROUP_2_ITEM_7, LabelKeys.MENU_GROUP_2_ITEM_8, LabelKeys.MENU_GROUP_2_ITEM_9, LabelKeys.MENU_GROUP_2_ITEM_10, LabelKeys.MENU_GROUP_2_ITEM_11, LabelKeys.MENU_GROUP_2_ITEM_12, LabelKeys.MENU_GROUP_2_ITEM_13, LabelKeys.MENU_GROUP_2_ITEM_14, LabelKeys.MENU_GROUP_2_ITEM_15, LabelKeys.MENU_GROUP_2_ITEM_16, LabelKeys.MENU_GROUP_2_ITEM_17, LabelKeys.MENU_GROUP_2_ITEM_18, LabelKeys.MENU_GROUP_2_ITEM_19, LabelKeys.MENU_GROUP_2_ITEM_20, LabelKeys.MENU_GROUP_2_ITEM_21, LabelKeys.MENU_GROUP_2_ITEM_22, LabelKeys.MENU_GROUP_2_ITEM_23, LabelKeys.MENU_GROUP_2_ITEM_24, LabelKeys.MENU_GROUP_2_ITEM_25};
    KeyedValue header2 = new KeyedValue(LabelKeys.MENU_GROUP_2_TITLE, this.stringTable.getText(LabelKeys.MENU_GROUP_2_TITLE));
    int first2 = 1;
    for (int idx2 = 0; idx2 < keys2.length; idx2++) {
      Integer integer = this.visibilityRules.getByLong(keys2[idx2]);
      if (!ExecutionPolicy.ZERO.equals(integer)) {
        if (first2 != 0) {
          first2 = 0;
          menu.addGroup(header2);
        }
        menu.addEntry(header2, new KeyedValue(keys2[idx2], this.stringTable.getText(keys2[idx2])), (byte) 0, decryptString(""), ExecutionPolicy.ONE.equals(integer));
      }
    }
    Long[] keys3 = {LabelKeys.MENU_GROUP_3_ITEM_1, LabelKeys.MENU_GROUP_3_ITEM_2, LabelKeys.MENU_GROUP_3_ITEM_3, LabelKeys.MENU_GROUP_3_ITEM_4, LabelKeys.MENU_GROUP_3_ITEM_5, LabelKeys.MENU_GROUP_3_ITEM_6, LabelKeys.MENU_GROUP_3_ITEM_7, LabelKeys.MENU_GROUP_3_ITEM_8, LabelKeys.MENU_GROUP_3_ITEM_9, LabelKeys.MENU_GROUP_3_ITEM_10, LabelKeys.MENU_GROUP_3_ITEM_11, LabelKeys.MENU_GROUP_3_ITEM_12, LabelKeys.MENU_GROUP_3_ITEM_13, LabelKeys.MENU_GROUP_3_ITEM_14, LabelKeys.MENU_GROUP_3_ITEM_15, LabelKeys.MENU_GROUP_3_ITEM_16, LabelKeys.MENU_GROUP_3_ITEM_17, LabelKeys.MENU_GROUP_3_ITEM_18, LabelKeys.MENU_GROUP_3_ITEM_19, LabelKeys.MENU_GROUP_3_ITEM_20, LabelKeys.MENU_GROUP_3_ITEM_21, LabelKeys.MENU_GROUP_3_ITEM_22, LabelKeys.MENU_GROUP_3_ITEM_23, LabelKeys.MENU_GROUP_3_ITEM_24, LabelKeys.MENU_GROUP_3_ITEM_25, LabelKeys.MENU_GROUP_3_ITEM_26};
    KeyedValue header3 = new KeyedValue(LabelKeys.MENU_GROUP_3_TITLE, this.stringTable.getText(LabelKeys.MENU_GROUP_3_TITLE));
    int first3 = 1;
    for (int idx3 = 0; idx3 < keys3.length; idx3++) {
      Integer integer = this.visibilityRules.getByLong(keys3[idx3]);
      if (!ExecutionPolicy.ZERO.equals(integer)) {
        if (first3 != 0) {
          first3 = 0;
          menu.addGroup(header3);
        }
        menu.addEntry(header3, new KeyedValue(keys3[idx3], this.stringTable.getText(keys3[idx3])), (byte) 0, decryptString(""), ExecutionPolicy.ONE.equals(integer));
      }
    }
    Long[] keys4 = {LabelKeys.MENU_GROUP_4_ITEM_1, LabelKeys.MENU_GROUP_4_ITEM_2, LabelKeys.MENU_GROUP_4_ITEM_3, LabelKeys.MENU_GROUP_4_ITEM_4, LabelKeys.MENU_GROUP_4_ITEM_5, LabelKeys.MENU_GROUP_4_ITEM_6, LabelKeys.MENU_GROUP_4_ITEM_7, LabelKeys.MENU_GROUP_4_ITEM_8, LabelKeys.MENU_GROUP_4_ITEM_9, LabelKeys.MENU_GROUP_4_ITEM_10, LabelKeys.MENU_GROUP_4_ITEM_11, LabelKeys.MENU_GROUP_4_ITEM_12};
    KeyedValue header4 = new KeyedValue(LabelKeys.MENU_GROUP_4_TITLE, this.stringTable.getText(LabelKeys.MENU_GROUP_4_TITLE));
    int first4 = 1;
    for (int idx4 = 0; idx4 < keys4.length; idx4++) {
      Integer integer = this.visibilityRules.getByLong(keys4[idx4]);
      if (!ExecutionPolicy.ZERO.equals(integer)) {
        if (first4 != 0) {
          first4 = 0;
          menu.addGroup(header4);
        }
        menu.addEntry(header4, new KeyedValue(keys4[idx4], this.stringTable.getText(keys4[idx4])), (byte) 1, decryptString(""), ExecutionPolicy.ONE.equals(integer));
      }
    }
    Long[] keys5 = {LabelKeys.MENU_GROUP_5_ITEM_1, LabelKeys.MENU_GROUP_5_ITEM_2, LabelKeys.MENU_GROUP_5_ITEM_3, LabelKeys.MENU_GROUP_5_ITEM_4, LabelKeys.MENU_GROUP_5_ITEM_5, LabelKeys.MENU_GROUP_5_ITEM_6, LabelKeys.MENU_GROUP_5_ITEM_7, LabelKeys.MENU_GROUP_5_ITEM_8, LabelKeys.MENU_GROUP_5_ITEM_9};
    KeyedValue header5 = new KeyedValue(LabelKeys.MENU_GROUP_5_TITLE, this.stringTable.getText(LabelKeys.MENU_GROUP_5_TITLE));
    int first5 = 1;
    for (int idx5 = 0; idx5 < keys5.length; idx5++) {
      Integer integer = this.visibilityRules.getByLong(keys5[idx5]);
      if (!ExecutionPolicy.ZERO.equals(integer)) {
        if (first5 != 0) {
          first5 = 0;
          menu.addGroup(header5);
        }
        menu.addEntry(header5, new KeyedValue(keys5[idx5], this.stringTable.getText(keys5[idx5])), (byte) 2, decryptString(""), ExecutionPolicy.ONE.equals(integer));
      }
    }
    Long[] keys6 = {LabelKeys.MENU_GROUP_6_ITEM_1, LabelKeys.MENU_GROUP_6_ITEM_2, LabelKeys.MENU_GROUP_6_ITEM_3, LabelKeys.MENU_GROUP_6_ITEM_4, LabelKeys.MENU_GROUP_6_ITEM_5, LabelKeys.MENU_GROUP_6_ITEM_6, LabelKeys.MENU_GROUP_6_ITEM_7, LabelKeys.MENU_GROUP_6_ITEM_8, LabelKeys.MENU_GROUP_6_ITEM_9, LabelKeys.MENU_GROUP_6_ITEM_10};
    KeyedValue header6 = new KeyedValue(LabelKeys.MENU_GROUP_6_TITLE, this.stringTable.getText(LabelKeys.MENU_GROUP_6_TITLE));
    int first6 = 1;
    for (int idx6 = 0; idx6 < keys6.length; idx6++) {
      Integer integer = this.visibilityRules.getByLong(keys6[idx6]);
      if (!ExecutionPolicy.ZERO.equals(integer)) {
        if (first6 != 0) {
          first6 = 0;
          menu.addGroup(header6);
        }
        menu.addEntry(header6, new KeyedValue(keys6[idx6], this.stringTable.getText(keys6[idx6])), (byte) 1, decryptString(""), ExecutionPolicy.ONE.equals(integer));
      }
    }
    // The check item comes after all groups, and its initial state is true only when the policy
    // returns ONE.
    if (!ExecutionPolicy.ZERO.equals(this.visibilityRules.getByLong(LabelKeys.MAIN_MENU_CHECK_ITEM))) {
      menu.addCheckItem(new KeyedValue(LabelKeys.MAIN_MENU_CHECK_ITEM, this.stringTable.getText(LabelKeys.MAIN_MENU_CHECK_ITEM)), ExecutionPolicy.ONE.equals(this.visibilityRules.getByLong(LabelKeys.MAIN_MENU_CHECK_ITEM)));
    }
    menu.addSelectionListener(itemListener);
    // The fixed preferred size matches the font menu's 100 by 28.
    menu.setPreferredSize(new Dimension(100, 28));
    return menu;
  }

  /**
   * Reads a class-path resource and returns the DOM document, or null after printing the stack
   * trace if parsing or reading fails.
   */
  public Document parseDocument(String path, boolean validating) {
    Document document = null;
    InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
    try {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validating);
        // Comments are dropped and CDATA is merged into text. Element-content whitespace is
        // dropped only when validating, because the parser needs the content model for that.
        factory.setNamespaceAware(false);
        factory.setCoalescing(true);
        factory.setIgnoringComments(true);
        factory.setIgnoringElementContentWhitespace(true);
        document = factory.newDocumentBuilder().parse(resourceAsStream);
      } catch (SAXException e) {
        e.printStackTrace();
      } catch (ParserConfigurationException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    } finally {
      // The stream is closed whether or not parsing succeeded; errors from close are ignored.
      try {
        resourceAsStream.close();
      } catch (IOException e) {
      }
    }
    return document;
  }

  /**
   * Returns null for nodes without attributes, such as text nodes, and for missing attributes.
   */
  private String getAttribute(Node node, String name) {
    NamedNodeMap attributes = node.getAttributes();
    if (attributes != null) {
      Node namedItem = attributes.getNamedItem(name);
      if (namedItem != null) {
        return namedItem.getNodeValue();
      }
    }
    return null;
  }

  /**
   * -1 is the sentinel for a missing or non-numeric value, e.g. "abc" gives -1, so an explicit
   * "-1" cannot be told apart from an absent attribute.
   */
  private int getIntAttribute(Node node, String name) {
    int result = -1;
    try {
      String text = this.getAttribute(node, name);
      if (text != null) {
        result = Integer.parseInt(text);
      }
    } catch (NumberFormatException e) {
    }
    return result;
  }

  // XORs each character with a repeating five-value key
  private static String decryptString(String s) {
    // XORing twice with the same key restores the input, so this one routine both encodes and
    // decodes.
    char[] cs = s.toCharArray();
    int length = cs.length;
    for (int index = 0; index < length; index++) {
      int position = index;
      char ch = cs[position];
      int key;
      // The key depends on the position: index 7 gives 7 % 5 = 2, so key 56.
      switch (index % 5) {
        case 0:
          key = 106;
          break;
        case 1:
          key = 53;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 59;
          break;
        default:
          key = 49;
          break;
      }
      // Every key is below 128, so only the low seven bits of each char change.
      cs[position] = (char) (ch ^ key);
    }
    return new String(cs);
  }
}
