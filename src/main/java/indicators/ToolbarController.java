/*
 * Connects the Swing toolbar widgets built by ToolbarBuilder to an IndicatorStore in both
 * directions. As the action, item, key and popup listener handed to the builder, it turns button
 * commands, combo and menu selections and key presses into integer codes passed to chart. In the
 * other direction, restoreState, setPeriod and the Observer update push values back into the
 * widgets through applyValue, which finds a component by name. The constructor builds lookup
 * tables from localized label text to codes, and the header and footer collapse bars are only
 * created on the first call to their getters. An ExecutionPolicy, loaded lazily for the chart's
 * name, decides how the bars behave and which branches isEnabled lets run.
 */
package indicators;

import blue.util.Util;

import com.ixrilio.interpreter.iomanager.source.CustomIndicator;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolbarController
    implements ActionListener, ItemListener, KeyListener, Observer, PopupMenuListener
{
    /**
     * Receives every code produced by the listeners below; dispose sets it to null, so nothing
     * that reads it may run afterwards.
     */
    private IndicatorStore chart;
    /**
     * Owns the top, left, right and bottom panels and the dropdown button; applyValue searches its
     * top, left and right panels in that order.
     */
    private ToolbarBuilder panels;
    /**
     * Turns Long label keys into display text, both for building the lookup maps and for the text
     * shown in each KeyedValue.
     */
    private MessageBundle nameResolver;
    private CollapseBar headerBar;
    private CollapseBar footerBar;
    private CollapseBar toolBar;
    /**
     * Maps a combo item's text to a code; itemStateChanged checks it before nameIds when an item
     * is selected.
     */
    private HashMap intervalIds;
    /**
     * Maps indicator label text to indicator type codes; used for the indicator menu items.
     */
    private HashMap indicatorIds;
    /**
     * Maps event label text to codes 100-103 and 150-154; used for the event menu items.
     */
    private HashMap eventIds;
    /**
     * Maps name label text to codes; the fallback for selections and the only table used for
     * deselections.
     */
    private HashMap nameIds;
    /**
     * Loaded on first use by createBar or isEnabled for the chart's name, so those two calls share
     * one instance; dispose clears it.
     */
    private ExecutionPolicy layoutMode;

    /**
     * Order matters: nameResolver has to be set before the three init methods, because each one
     * resolves label keys through it. This controller is passed three times so the builder can
     * wire it in as a listener.
     */
    public ToolbarController(IndicatorStore chart)
    {
        this.chart = chart;
        nameResolver = Messages.getProvider();
        panels = new ToolbarBuilder(this, this, this, chart);
        initIntervalIds();
        initIndicatorIds();
        initEventIds();
    }

    /**
     * Picks the bar setup from the policy's value: ONE gives a bar with 6 that keeps listening to
     * its own mouse events. MINUS_ONE gives the same 6 but takes that self-listener off. Any other
     * value gives 0 with no self-listener.
     */
    private CollapseBar createBar(Side side) {
        if (layoutMode == null) {
            layoutMode = ExecutionPolicy.getInstance(chart.getName());
        }

        if (layoutMode.getByName(decodeString("")).equals(ExecutionPolicy.ONE)) {
            return new CollapseBar(side, 6);
        } else if (layoutMode.getByName(decodeString("")).equals(ExecutionPolicy.MINUS_ONE)) {
            CollapseBar bar = new CollapseBar(side, 6);
            bar.removeMouseListener(bar);
            return bar;
        } else {
            CollapseBar bar = new CollapseBar(side, 0);
            bar.removeMouseListener(bar);
            return bar;
        }
    }

    /**
     * Built once, on the first call that finds a top panel; later calls return that same bar. The
     * result is null while the builder has no top panel.
     */
    public JPanel getHeaderPanel() {
        if (headerBar == null && panels.getTopPanel() != null) {
            headerBar = createBar(CollapseBar.TOP);
            headerBar.setContent(panels.getTopPanel());
            headerBar.setSecondComponent(Box.createGlue());

            // Added to every child so that keyPressed gets shortcuts whichever toolbar component
            // has focus; dispose removes them again.
            Util.addKeyListenerRecursive(headerBar, this);
        }

        return headerBar;
    }

    /**
     * Same lazy pattern as the header, but it wraps the builder's right panel on the LEFT side.
     */
    public JPanel getFooterPanel() {
        if (footerBar == null && panels.getRightPanel() != null) {
            footerBar = createBar(CollapseBar.LEFT);
            footerBar.setContent(panels.getRightPanel());
            footerBar.setSecondComponent(Box.createGlue());

            Util.addKeyListenerRecursive(footerBar, this);
        }

        return footerBar;
    }

    /**
     * Passed straight through; the bottom panel is never built into a bar and applyValue never
     * searches it.
     */
    public JPanel getMainPanel() {
        return panels.getBottomPanel();
    }

    /**
     * The selected key is only saved when a dropdown button exists. The bar flags are only saved
     * once the header bar has been built, with 0 for an expanded bar and 1 for a collapsed one.
     */
    public HashMap getState() {
        HashMap toolbarState = new HashMap();
        if (panels.getDropdownButton() != null) {
            KeyedValue dropdownButtonValue = (KeyedValue) panels.getDropdownButton().getSelectedValue();
            toolbarState.put(ChartKeys.selectedKey, dropdownButtonValue.getKey());
        }
        if (headerBar != null) {
            toolbarState.put(ChartKeys.headerStateKey, new Byte(headerBar.isExpanded() ? ((byte) 0) : ((byte) 1)));
            toolbarState.put(ChartKeys.footerStateKey, new Byte(footerBar.isExpanded() ? ((byte) 0) : ((byte) 1)));
        }

        return toolbarState;
    }

    /**
     * The state must hold an Integer under modeKey, Bytes under styleKey and toggleKey, and a List
     * under layersKey whose first element is a HashMap holding Integers under layerStyleKey and
     * typeKey. If any is missing or has another type, the unboxing or cast throws. Only
     * selectedKey and the two bar flags are optional.
     */
    public void restoreState(HashMap state) {
        // With no stored flag the bar is expanded; otherwise the bar is expanded only when the
        // stored byte is 1.
        Byte flag = (Byte) state.get(ChartKeys.headerStateKey);
        if (headerBar != null && flag == null) {
            headerBar.setExpanded(true);
        } else if (headerBar != null) {
            headerBar.setExpanded(flag.byteValue() == 1);
        }

        flag = (Byte) state.get(ChartKeys.footerStateKey);
        if (footerBar != null && flag == null) {
            footerBar.setExpanded(true);
        } else if (footerBar != null) {
            footerBar.setExpanded(flag.byteValue() == 1);
        }

        // In each block below, a command the policy enables takes precedence over the stored
        // value. The stored value is only used when none of the leading isEnabled checks pass.
        int recordId = ((Integer) state.get(ChartKeys.modeKey)).intValue();

        // CHECKSTYLE:OFF
        if (isEnabled(decodeString(""))) {
            applyValue(decodeString(""), decodeString(""));
        } else if (isEnabled(decodeString(""))) {
            applyValue(decodeString(""), decodeString(""));
        } else if (recordId == ChartContext.MODE_ALL) {
            applyValue(decodeString(""), decodeString(""));
        } else if (recordId == ChartContext.MODE_NONE) {
            applyValue(decodeString(""), decodeString(""));
        }

        // A second pass that can set one more value depending on the mode, but only when the
        // policy also enables it.
        if (recordId == ChartContext.MODE_NONE && isEnabled(decodeString(""))) {
            applyValue(decodeString(""), decodeString(""));
        } else if (recordId == ChartContext.MODE_ALL && isEnabled(decodeString(""))) {
            applyValue(decodeString(""), decodeString(""));
        }
        // CHECKSTYLE:ON

        recordId = ((Byte) state.get(ChartKeys.styleKey)).intValue();
        // CHECKSTYLE:OFF
        if (isEnabled(decodeString("")))
            setFlag(decodeString(""));
        else if (isEnabled(decodeString("")))
            setFlag(decodeString(""));
        else if (isEnabled(decodeString("")))
            setFlag(decodeString(""));
        else if (recordId == 2)
            setFlag(decodeString(""));
        else if (recordId == 1)
            setFlag(decodeString(""));
        else if (recordId == 0)
            setFlag(decodeString(""));
        // CHECKSTYLE:ON

        switch (recordId) {
            // Each case adds one more flag on top of the chain above when the policy enables it.
            // For example, a stored 1 with none of the first three checks enabled sets the flag
            // from the recordId == 1 branch, and then the case 1 flag if that one is enabled.
            case 0:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 1:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 2:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
        }

        // Only the first layer's style is used; codes 100 to 105 are handled and any other code
        // sets nothing.
        recordId = ((Integer) ((HashMap) ((List) state.get(ChartKeys.layersKey)).get(0))
                .get(ChartKeys.layerStyleKey)).intValue();
        // CHECKSTYLE:OFF
        if (isEnabled(decodeString(""))) {
            setFlag(decodeString(""));
        } else if (isEnabled(decodeString(""))) {
            setFlag(decodeString(""));
        } else if (isEnabled(decodeString(""))) {
            setFlag(decodeString(""));
        } else if (isEnabled(decodeString(""))) {
            setFlag(decodeString(""));
        } else if (isEnabled(decodeString(""))) {
            setFlag(decodeString(""));
        } else if (recordId == 101) {
            setFlag(decodeString(""));
        } else if (recordId == 100) {
            setFlag(decodeString(""));
        } else if (recordId == 102) {
            setFlag(decodeString(""));
        } else if (recordId == 103) {
            setFlag(decodeString(""));
        } else if (recordId == 104) {
            setFlag(decodeString(""));
        } else if (recordId == 105) {
            setFlag(decodeString(""));
        }
        // CHECKSTYLE:ON

        switch (recordId) {
            // The same extra per-value flag as in the style switch, here for layer styles 100 to
            // 105.
            case 100:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 101:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 102:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 103:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 104:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 105:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
        }

        // The scale code is handled for 0 to 3 only, following the same precedence as the blocks
        // above.
        recordId = ((Integer) state.get(ChartKeys.scaleKey)).intValue();
        // CHECKSTYLE:OFF
        if (isEnabled(decodeString(""))) {
            setFlag(decodeString(""));
        } else if (isEnabled(decodeString(""))) {
            setFlag(decodeString(""));
        } else if (isEnabled(decodeString(""))) {
            setFlag(decodeString(""));
        } else if (isEnabled(decodeString(""))) {
            setFlag(decodeString(""));
        } else if (recordId == 1) {
            setFlag(decodeString(""));
        } else if (recordId == 0) {
            setFlag(decodeString(""));
        } else if (recordId == 2) {
            setFlag(decodeString(""));
        } else if (recordId == 3) {
            setFlag(decodeString(""));
        }
        // CHECKSTYLE:ON

        switch (recordId) {
            // The extra per-scale flag, set only when the policy enables it.
            case 0:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 1:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 2:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
            case 3:
                // CHECKSTYLE:OFF
                if (isEnabled(decodeString(""))) {
                    setFlag(decodeString(""));
                }
                // CHECKSTYLE:ON
                break;
        }

        // The selection is restored only when a key was saved and the dropdown button exists; its
        // text is resolved again from the key.
        Long key = (Long) state.get(ChartKeys.selectedKey);
        if (key != null) {
            if (panels.getDropdownButton() != null) {
                panels.getDropdownButton().setSelectedValue(new KeyedValue(key, nameResolver.getText(key)), true);
            }
        }

        // This applies one of two values, so the toggle widget is always set, whatever the stored
        // byte is.
        if (((Byte) state.get(ChartKeys.toggleKey)).intValue() == 1)
            applyValue(decodeString(""), decodeString(""));
        else
            applyValue(decodeString(""), decodeString(""));

        // Only the first layer's type is checked: type 43 picks the first value and any other type
        // picks the second.
        if (((Integer) ((HashMap) ((List) state.get(ChartKeys.layersKey)).get(0))
                .get(ChartKeys.typeKey)).intValue() == 43)
            applyValue(decodeString(""), decodeString(""));
        else
            applyValue(decodeString(""), decodeString(""));
    }

    /**
     * Maps a period code to its label key and pushes that Long into the widget. A DropdownToggle
     * target turns it into a KeyedValue with the resolved text. Codes not listed here, such as 0
     * or 11, change nothing.
     */
    public void setPeriod(int period) {
        switch (period) {
            case 1:
                applyValue(decodeString(""), LabelKeys.indicatorLabel1);
                break;
            case 2:
                applyValue(decodeString(""), LabelKeys.indicatorLabel2);
                break;
            case 3:
                applyValue(decodeString(""), LabelKeys.indicatorLabel3);
                break;
            case 4:
                applyValue(decodeString(""), LabelKeys.indicatorLabel4);
                break;
            case 5:
                applyValue(decodeString(""), LabelKeys.indicatorLabel5);
                break;
            case 6:
                applyValue(decodeString(""), LabelKeys.indicatorLabel6);
                break;
            case 7:
                applyValue(decodeString(""), LabelKeys.indicatorLabel7);
                break;
            case 8:
                applyValue(decodeString(""), LabelKeys.indicatorLabel8);
                break;
            case 9:
                applyValue(decodeString(""), LabelKeys.indicatorLabel9);
                break;
            case 10:
                applyValue(decodeString(""), LabelKeys.indicatorLabel10);
                break;
            case 101:
                applyValue(decodeString(""), LabelKeys.indicatorLabel101);
                break;
            case 105:
                applyValue(decodeString(""), LabelKeys.indicatorLabel105);
                break;
            case 110:
                applyValue(decodeString(""), LabelKeys.indicatorLabel110);
                break;
            case 115:
                applyValue(decodeString(""), LabelKeys.indicatorLabel115);
                break;
            case 130:
                applyValue(decodeString(""), LabelKeys.indicatorLabel130);
                break;
        }
    }

    /**
     * Compares the command with each command string in turn and passes the code of the first match
     * to chart.isVisible; a command that matches none does nothing. The command must not be null.
     * Two different commands both lead to code 0.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
         // CHECKSTYLE:OFF
        if (cmd.equals(decodeString(""))) {
            chart.isVisible(45);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(46);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(49);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(48);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(47);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(77);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(41);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(0);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(1);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(42);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(2);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(5);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(4);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(81);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(6);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(7);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(8);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(9);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(10);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(11);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(12);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(13);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(14);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(15);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(16);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(17);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(18);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(19);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(20);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(21);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(22);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(23);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(24);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(25);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(26);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(27);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(28);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(29);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(30);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(40);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(31);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(32);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(33);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(34);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(35);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(78);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(36);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(37);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(43);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(0);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(44);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(56);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(38);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(73);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(51);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(75);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(55);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(76);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(79);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(80);
        } else if (cmd.equals(decodeString(""))) {
            chart.isVisible(74);
        }
        // CHECKSTYLE:ON

    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Picks the action from the source component's name. The first branch that matches wins,
        // and selections and deselections go to different handlers.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // CHECKSTYLE:OFF
            if (decodeString("").equals(((Component) e.getSource()).getName())) {
                // The item text is looked up in intervalIds first and then in nameIds; text found
                // in neither is ignored. For example, the text for nameLabel13 is found in nameIds
                // at code 32 (binIds[12]) and is passed to chart.isSelected(32).
                String item = e.getItem().toString();
                Integer eventID = (Integer) intervalIds.get(item);
                if (eventID == null) {
                    eventID = (Integer) nameIds.get(item);
                }
                if (eventID != null) {
                    chart.isSelected(eventID.intValue());
                }
            } else if (decodeString("").equals(((Component) e.getSource()).getName())) {
                // Selecting a check-box menu item adds its indicator, and any other ValueHolder2
                // source removes it. Either way the value's key must be a CustomIndicator.
                ValueHolder2 vb = (ValueHolder2) e.getSource();
                if (vb instanceof ValueCheckBoxMenuItem) {
                    chart.addIndicator((CustomIndicator) ((KeyedValue) vb.getValue()).getKey());
                } else {
                    chart.removeIndicator((CustomIndicator) ((KeyedValue) vb.getValue()).getKey());
                }
            } else if (decodeString("").equals(((Component) e.getSource()).getName())) {
                // The value's key must be present in indicatorIds, or the unboxing throws.
                Object key = ((KeyedValue) ((ValueMenuItem) e.getSource()).getValue()).getKey();
                chart.setEnabled(((Integer) indicatorIds.get(key)).intValue());
            } else if (decodeString("").equals(((Component) e.getSource()).getName())) {
                // The source's text must be in eventIds, because the switch unboxes the Integer.
                // Codes 150, 151 and 153 share one flag, 152 and 154 each have their own, and 100
                // to 103 set no flag but are still passed on.
                Integer index = (Integer) eventIds.get(e.getSource().toString());
                switch (index) {
                    case 150:
                    case 151:
                    case 153:
                        setFlag(decodeString(""));
                        break;
                    case 152:
                        setFlag(decodeString(""));
                        break;
                    case 154:
                        setFlag(decodeString(""));
                        break;
                }

                // This runs for every event code after any flag has been set, and then one more
                // value is applied.
                chart.isEnabled(index.intValue());
                applyValue(decodeString(""), decodeString(""));
            }
            // CHECKSTYLE:ON
        } else {
            // CHECKSTYLE:OFF
            if (decodeString("").equals(((Component) e.getSource()).getName())) {
                // A deselected combo item is only looked up in nameIds, so interval text here is
                // ignored.
                String item = e.getItem().toString();
                Integer indicatorId = (Integer) nameIds.get(item);
                if (indicatorId != null) {
                    chart.setSelected(indicatorId.intValue());
                }
            } else if (decodeString("").equals(((Component) e.getSource()).getName())) {
            // CHECKSTYLE:ON
                ValueHolder2 vb = (ValueHolder2) e.getSource();
                // Deselecting a check-box menu item only updates its indicator; the item is not
                // removed.
                if (vb instanceof ValueCheckBoxMenuItem) {
                    chart.updateIndicator((CustomIndicator) ((KeyedValue) vb.getValue()).getKey());
                }
            }
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Skips events a component has already consumed, so a key that a widget handled does not
        // also fire a chart code.
        if (e.isConsumed()) {
            return;
        }

        // CHECKSTYLE:OFF
        if (e.getModifiers() == 0 && e.getKeyCode() == 127) {
            chart.isVisible(40);
        } else if (e.getModifiers() == 8 && e.getKeyCode() == 127) {
            chart.isVisible(30);
        } else if (e.getKeyCode() == 37) {
            chart.isVisible(31);
        } else if (e.getKeyCode() == 39) {
            chart.isVisible(32);
        } else if (e.getKeyCode() == 112) {
            chart.isVisible(1);
        } else if (e.getKeyCode() == 113) {
            chart.isVisible(45);
        } else if (e.getKeyCode() == 114) {
            chart.isVisible(46);
        } else if (e.getKeyCode() == 115) {
            chart.isVisible(49);
        } else if (e.getKeyCode() == 116) {
            chart.isVisible(48);
        } else if (e.getKeyCode() == 117) {
            chart.isVisible(47);
        } else if (e.getKeyCode() == 118) {
            chart.isVisible(77);
        } else if (e.getKeyCode() == 84) {
            setFlag(decodeString(""));
            chart.isVisible(11);
        } else if (e.getKeyCode() == 86) {
            setFlag(decodeString(""));
            chart.isVisible(14);
        } else if (e.getKeyCode() == 79) {
            setFlag(decodeString(""));
            chart.isVisible(13);
        } else if (e.getKeyCode() == 80 && (e.getModifiers() & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK) {
            chart.isVisible(56);
        } else if (e.getKeyCode() == 80) {
            chart.isVisible(12);
        } else if (e.getKeyCode() != 82) {

            if (e.getKeyCode() == KeyEvent.VK_1) {
                chart.isVisible(2);
            } else if (e.getKeyCode() == KeyEvent.VK_2) {
                chart.isVisible(4);
            } else if (e.getKeyCode() == KeyEvent.VK_3) {
                chart.isVisible(5);
            } else if (e.getKeyCode() == KeyEvent.VK_S && ((e.getModifiers() & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK)){
                chart.isVisible(44);
            }
        }
        // CHECKSTYLE:ON
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Two parallel arrays: the label at position i is paired with indicetorTypes[i], so both must
     * stay the same length (16) and in the same order. For example, firstIndicatorLabel maps to 0
     * and indicatorLabel101 to 101. Keys are the resolved text, so if two labels resolve to the
     * same text, the later one replaces the earlier.
     */
    private void initIndicatorIds() {
        Long[] ids = new Long[] {
            // CHECKSTYLE:OFF
            LabelKeys.firstIndicatorLabel,
            LabelKeys.indicatorLabel101,
            LabelKeys.indicatorLabel105,
            LabelKeys.indicatorLabel110,
            LabelKeys.indicatorLabel115,
            LabelKeys.indicatorLabel130,
            LabelKeys.indicatorLabel1,
            LabelKeys.indicatorLabel2,
            LabelKeys.indicatorLabel3,
            LabelKeys.indicatorLabel4,
            LabelKeys.indicatorLabel5,
            LabelKeys.indicatorLabel6,
            LabelKeys.indicatorLabel7,
            LabelKeys.indicatorLabel8,
            LabelKeys.indicatorLabel9,
            LabelKeys.indicatorLabel10
            // CHECKSTYLE:ON
        };

        int[] indicetorTypes = new int[] {0, 101, 105, 110, 115, 130, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

        indicatorIds = new HashMap();
        for (int i = 0; i < ids.length; i++) {
            indicatorIds.put(nameResolver.getText(ids[i]), new Integer(indicetorTypes[i]));
        }
    }

    /**
     * binIds holds 34 codes for the 34 name labels followed by 51 codes for the 51 interval
     * labels, 85 in all. Interval label i (counting from 0) takes binIds[i + 34]. For example,
     * intervalLabel1 maps to 12 and intervalLabel21 to 50. Adding a label means inserting its code
     * at the matching offset.
     */
    private void initIntervalIds() {
        Long[] ids = new Long[] {
            LabelKeys.nameLabel1, LabelKeys.nameLabel2, LabelKeys.nameLabel3, LabelKeys.nameLabel4,
            LabelKeys.nameLabel5, LabelKeys.nameLabel6, LabelKeys.nameLabel7, LabelKeys.nameLabel8,
            LabelKeys.nameLabel9, LabelKeys.nameLabel10, LabelKeys.nameLabel11, LabelKeys.nameLabel12,
            LabelKeys.nameLabel13, LabelKeys.nameLabel14, LabelKeys.nameLabel15, LabelKeys.nameLabel16,
            LabelKeys.nameLabel17, LabelKeys.nameLabel18, LabelKeys.nameLabel19, LabelKeys.nameLabel20,
            LabelKeys.nameLabel21, LabelKeys.nameLabel22, LabelKeys.nameLabel23, LabelKeys.nameLabel24,
            LabelKeys.nameLabel25, LabelKeys.nameLabel26, LabelKeys.nameLabel27, LabelKeys.nameLabel28,
            LabelKeys.nameLabel29, LabelKeys.nameLabel30, LabelKeys.nameLabel31, LabelKeys.nameLabel32,
            LabelKeys.nameLabel33, LabelKeys.nameLabel34
        };

        Long[] intIds = new Long[] {
            LabelKeys.intervalLabel1, LabelKeys.intervalLabel2, LabelKeys.intervalLabel3,
            LabelKeys.intervalLabel4, LabelKeys.intervalLabel5, LabelKeys.intervalLabel6,
            LabelKeys.intervalLabel7, LabelKeys.intervalLabel8, LabelKeys.intervalLabel9,
            LabelKeys.intervalLabel10, LabelKeys.intervalLabel11, LabelKeys.intervalLabel12,
            LabelKeys.intervalLabel13, LabelKeys.intervalLabel14, LabelKeys.intervalLabel15,
            LabelKeys.intervalLabel16, LabelKeys.intervalLabel17, LabelKeys.intervalLabel18,
            LabelKeys.intervalLabel19, LabelKeys.intervalLabel20, LabelKeys.intervalLabel21,
            LabelKeys.intervalLabel22, LabelKeys.intervalLabel23, LabelKeys.intervalLabel24,
            LabelKeys.intervalLabel25, LabelKeys.intervalLabel26, LabelKeys.intervalLabel27,
            LabelKeys.intervalLabel28, LabelKeys.intervalLabel29, LabelKeys.intervalLabel30,
            LabelKeys.intervalLabel31, LabelKeys.intervalLabel32, LabelKeys.intervalLabel33,
            LabelKeys.intervalLabel34, LabelKeys.intervalLabel35, LabelKeys.intervalLabel36,
            LabelKeys.intervalLabel37, LabelKeys.intervalLabel38, LabelKeys.intervalLabel39,
            LabelKeys.intervalLabel40, LabelKeys.intervalLabel41, LabelKeys.intervalLabel42,
            LabelKeys.intervalLabel43, LabelKeys.intervalLabel44, LabelKeys.intervalLabel45,
            LabelKeys.intervalLabel46, LabelKeys.intervalLabel47, LabelKeys.intervalLabel48,
            LabelKeys.intervalLabel49, LabelKeys.intervalLabel50, LabelKeys.intervalLabel51
        };

        int length = ids.length;
        // ids for both lists; the interval entries follow the name entries
        int[] binIds = new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45,
            46, 47, 48, 49, 74, 76, 81, 84,
            12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 50, 51, 52,
            53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 78, 79,
            80, 82, 83, 85, 86
        };

        nameIds = new HashMap();
        for (int i = 0; i < ids.length; i++) {
            nameIds.put(nameResolver.getText(ids[i]), new Integer(binIds[i]));
        }

        intervalIds = new HashMap();
        for (int i = 0; i < intIds.length; i++) {
            intervalIds.put(nameResolver.getText(intIds[i]), new Integer(binIds[i + length]));
        }
    }

    /**
     * Pairs the nine event labels with 100, 101, 102, 103, 150, 151, 152, 153 and 154 in order.
     */
    private void initEventIds() {
        Long[] ids = new Long[] { LabelKeys.eventLabel1, LabelKeys.eventLabel2, LabelKeys.eventLabel3,
            LabelKeys.eventLabel4, LabelKeys.eventLabel5, LabelKeys.eventLabel6, LabelKeys.eventLabel7,
            LabelKeys.eventLabel8, LabelKeys.eventLabel9 };

        int[] eventType = new int[] {100, 101, 102, 103, 150, 151, 152, 153, 154};

        eventIds = new HashMap();
        for (int i = 0; i < ids.length; i++) {
            eventIds.put(nameResolver.getText(ids[i]), new Integer(eventType[i]));
        }
    }

    /**
     * Sends a null value. For a plain button this always clears the selection, because
     * String.equals(null) is false.
     */
    private void setFlag(String command) {
        applyValue(command, null);
    }

    /**
     * Stops at the first panel that takes the command, so a command found in the top panel is
     * never applied in the left or right panel.
     */
    private void applyValue(String command, Object value) {
        if (applyToComponents(panels.getTopPanel(), command, value)) return;
        if (applyToComponents(panels.getLeftPanel(), command, value)) return;
        if (applyToComponents(panels.getRightPanel(), command, value)) return;
    }

    /**
     * Searches depth-first in component order and returns true once a component has taken the
     * command. A null container or command returns false. A RatingButton returning -1 means it had
     * no match, so the search goes on.
     */
    private boolean applyToComponents(Container container, String command, Object value) {
        if (container == null || command == null) {
            return false;
        }

        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            if (c instanceof RatingButton) {
                if (((RatingButton) c).selectByCommand(command) != -1) {
                    return true;
                }
            } else if (c instanceof AbstractButton && !(c instanceof DropdownToggle) &&
                    command.equals(c.getName())) {
                ((AbstractButton) c).setSelected(decodeString("").equals(value));
                return true;
            } else if (c instanceof DropdownToggle && command.equals(c.getName())) {
                ((DropdownToggle) c).setSelectedValue(new KeyedValue((Long) value,
                        nameResolver.getText((Long) value)), true);
                return true;
            } else if (c instanceof JComboBox && command.equals(c.getName())) {
                // The value is compared as text with the current item. If it differs, every item
                // with that text is selected in turn, so the last match wins. The combo still
                // counts as handled when no item matches.
                if (!value.equals(((JComboBox) c).getSelectedItem().toString())) {
                    JComboBox combo = (JComboBox) c;
                    for (int j = 0; j < combo.getItemCount(); j++) {
                        if (combo.getItemAt(j).toString().equals(value)) {
                            combo.setSelectedIndex(j);
                        }
                    }
                }

                return true;
            } else if (c instanceof JToolBar || c instanceof JPanel) {
                if (applyToComponents((Container) c, command, value)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
        // The popup's invoker must be a DropdownToggle. Its selections are cleared and then
        // rebuilt from the chart, so the menu always shows the chart's current state.
        DropdownToggle invoker = (DropdownToggle) ((JPopupMenu) event.getSource()).getInvoker();
        invoker.clearSelections();
        int[] values = chart.getSelectedIndices();
        Object[] selVal = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            // Any index other than 1000 becomes a label key through Util.getDataKey. For 1000, the
            // indicator at the same array position is used. For example, indices {3, 1000} give
            // slot 0 from getDataKey(3) and slot 1 from chart.getIndicator(1). A null indicator
            // leaves its slot null.
            if (values[i] != 1000) {
                Long key = Util.getDataKey(values[i]);
                selVal[i] = new KeyedValue(key, nameResolver.getText(key));
            } else {
                CustomIndicator ci = chart.getIndicator(i);
                if (ci != null) {
                    selVal[i] = new KeyedValue(ci, ci.toString());
                }
            }
        }

        invoker.setSelectedValues(selVal, true);
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent event) {
    }

    /**
     * Key listeners are removed before each bar is emptied and dropped. Since chart, layoutMode
     * and panels become null, no listener or getter that reads them may run after this.
     */
    public void dispose() {
        if (toolBar != null) {
            Util.removeKeyListenerRecursive(toolBar, this);
            toolBar.removeAll();
            toolBar = null;
        }

        if (footerBar != null) {
            Util.removeKeyListenerRecursive(footerBar, this);
            footerBar.removeAll();
            footerBar = null;
        }

        if (headerBar != null) {
            Util.removeKeyListenerRecursive(headerBar, this);
            headerBar.removeAll();
            headerBar = null;
        }

        chart = null;
        layoutMode = null;
        panels = null;
    }

    @Override
    public void update(Observable source, Object message) {
        // A message that gives one part is applied as a flag. Otherwise the first part is the
        // command and the second is its value, and any further parts are ignored.
        String[] bindings = message.toString().split("");
        if (bindings.length < 2) {
            setFlag(bindings[0]);
        } else {
            applyValue(bindings[0], bindings[1]);
        }
    }

    /**
     * Loads the policy lazily the same way createBar does. A command counts as enabled unless the
     * policy returns ZERO for its name.
     */
    public boolean isEnabled(String command) {
        if (layoutMode == null) {
            layoutMode = ExecutionPolicy.getInstance(chart.getName());
        }
        return !ExecutionPolicy.ZERO.equals(layoutMode.getByName(command));
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5, so the output has the same
     * length as the input. For example, index 7 uses 7 % 5 = 2, mask 109. Because XOR undoes
     * itself, applying the method twice returns the input.
     */
    private static String decodeString(String input) {
        int i;
        int len;
        char[] data;
        int mask;

        data = input.toCharArray();
        for (i = 0, len = data.length; i < len; i++) {
            // CHECKSTYLE:OFF
            switch (i%5) {
                case 0: mask = 71; break;
                case 1: mask = 17; break;
                case 2: mask = 109; break;
                case 3: mask = 79; break;
                default: mask = 36;
            }
            // CHECKSTYLE:ON
            data[i] = (char) (data[i] ^ mask);
        }

        return new String(data);
    }
}
