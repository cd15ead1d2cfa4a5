/*
 * Builds a paged menu of custom indicators and keeps it in step with CustomObjectsManager, which
 * it registers with on construction. The indicator load, add and remove callbacks update a
 * name-sorted list. rebuildItems turns that list into one ValueMenu per indicator, each holding a
 * check item and an action item wired to the shared ItemListener, then resetPage shows the first
 * page. When there are more than pageSize entries, refreshItems shows a window of pageSize
 * submenus between two ArrowMenuItems, which call back through Pager.
 */
package indicators;

import com.ixrilio.interpreter.iomanager.CustomObjectsManager;
import com.ixrilio.interpreter.iomanager.listener.CustomObjectsListener;
import com.ixrilio.interpreter.iomanager.source.CustomFunction;
import com.ixrilio.interpreter.iomanager.source.CustomIndicator;
import com.ixrilio.interpreter.iomanager.source.CustomObject;
import com.ixrilio.interpreter.iomanager.source.CustomSignal;

import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class IndicatorMenu extends ValueMenu implements Pager, CustomObjectsListener {

    /**
     * The arrows are created once and re-added on each refresh; removeAll only detaches them.
     */
    private final JMenuItem previousButton, nextButton;
    /**
     * pageSize is fixed at 20. pageOffset is the index of the first visible indicator and moves by
     * one entry per click, not by a whole page.
     */
    private int pageSize;
    private int pageOffset = 0;
    /**
     * pageItems is built only by rebuildItems, from the sorted indicators list, so it stays null
     * until the first indicator callback.
     */
    private JMenu[] pageItems;
    private ArrayList indicators;
    private ItemListener listener;

    public IndicatorMenu(Object value, ItemListener listener, boolean enabled) {
        super(value);
        setEnabled(enabled);
        this.listener = listener;
        pageSize = 20;
        previousButton = new ArrowMenuItem(ArrowMenuItem.UP, this);
        nextButton = new ArrowMenuItem(ArrowMenuItem.DOWN, this);

        // After registration, the manager's indicator callbacks are what build and rebuild the
        // items.
        CustomObjectsManager.getInstance().addListener(this);
    }

    private void resetPage() {
        pageOffset = 0;
        refreshItems();
    }

    private void refreshItems() {
        removeAll();

        // Arrows appear only when the list is longer than a page. With 25 indicators, offsets 0 to
        // 5 are reachable: at 0 the up arrow is disabled, and at 5 (25 - 20) the down arrow is.
        if (pageItems.length > pageSize) {
            add(previousButton);
            for (int i = pageOffset; i < pageOffset + pageSize; i++) {
                add(pageItems[i]);
            }
            add(nextButton);

            previousButton.setEnabled(pageOffset != 0);
            nextButton.setEnabled(pageOffset != pageItems.length - pageSize);
        } else {
            for (int i = pageOffset; i < pageItems.length; i++) {
                add(pageItems[i]);
            }
        }

        // Each visible item is revalidated and repainted so swapped entries lay out and draw at
        // once.
        for (int i = 0; i < getItemCount(); i++) {
            getItem(i).revalidate();
            getItem(i).repaint();
        }

        // The theme is reapplied to every submenu, including those off the current page.
        for (int i = 0; i < pageItems.length; i++) {
            ThemeManager.applyTheme(pageItems[i], JMenu.class.getName());
        }

        revalidate();
    }

    public void previousPage() {
        // There is no bounds check here. Disabled ArrowMenuItems ignore clicks, so the arrows'
        // enabled state keeps the offset between 0 and length minus pageSize.
        pageOffset--;
        refreshItems();
    }

    public void nextPage() {
        pageOffset++;
        refreshItems();
    }

    public void indicatorsLoaded(CustomIndicator[] indicators) {
        // A full load replaces the list and sorts it with CustomObject.NAME_COMPARATOR before
        // rebuilding.
        this.indicators = new ArrayList();
        for (int i = 0; i < indicators.length; i++) {
            this.indicators.add(indicators[i]);
        }
        Collections.sort(this.indicators, CustomObject.NAME_COMPARATOR);
        rebuildItems();
    }

    public void indicatorAdded(CustomIndicator indicator) {
        // The whole list is re-sorted so the new indicator lands in name order.
        indicators.add(indicator);
        Collections.sort(indicators, CustomObject.NAME_COMPARATOR);
        rebuildItems();
    }

    public void indicatorRemoved(CustomIndicator indicator) {
        // Removing keeps the order, so no re-sort is needed; ArrayList.remove matches by equals.
        indicators.remove(indicator);
        rebuildItems();
    }

    private void rebuildItems() {
        // Every submenu is built anew on each change, so check states held by the old items are
        // not carried over.
        pageItems = new JMenu[indicators.size()];
        for (int i = 0; i < indicators.size(); i++) {
        	// The submenu and both child items wrap the same indicator as KeyedValue keys. They
        	// therefore compare equal and differ only by label and component type.
        	pageItems[i] = new ValueMenu(new KeyedValue(indicators.get(i), indicators.get(i).toString()));
            // The popup border takes a fresh JLabel's foreground colour, and PopupPositioner opens
            // the popup to the right of its submenu.
            pageItems[i].getPopupMenu().setBorder(BorderFactory.createLineBorder(new JLabel().getForeground()));
            pageItems[i].getPopupMenu().addPopupMenuListener(new PopupPositioner(pageItems[i], PopupPositioner.RIGHT));
            KeyedValue keyPrice =  new KeyedValue(indicators.get(i), Messages.getProvider().getText(LabelKeys.CHECK_ITEM_LABEL));
            KeyedValue keyFixed =  new KeyedValue(indicators.get(i), Messages.getProvider().getText(LabelKeys.ACTION_ITEM_LABEL));
            
            // Both items start enabled and report to the shared listener: the check item toggles
            // on release, and the action item sends SELECTED on each release.
            ValueCheckBoxMenuItem item0 = new ValueCheckBoxMenuItem(keyPrice, decode(""), true, listener);
            ThemeManager.applyTheme(item0, JMenuItem.class.getName());
            pageItems[i].add(item0);
            
            ValueMenuItem item1 = new ValueMenuItem(keyFixed, decode(""), true, listener);
            ThemeManager.applyTheme(item1, JMenuItem.class.getName());
            pageItems[i].add(item1);
        }
        // A rebuild always returns to the first page.
        resetPage();
    }

    /**
     * Only indicator load, add and remove matter here; the other CustomObjectsListener callbacks,
     * including indicatorUpdated and indicatorChecked, are empty.
     */
    public void functionsLoaded(CustomFunction[] functions) {
    }

    public void signalsLoaded(CustomSignal[] signals) {
    }

    public void functionAdded(CustomFunction function) {
    }

    public void signalAdded(CustomSignal signal) {
    }

    public void functionRemoved(CustomFunction function) {
    }

    public void signalRemoved(CustomSignal signal) {
    }

    public void functionUpdated(CustomFunction oldFunction, CustomFunction newFunction) {
    }

    public void indicatorUpdated(CustomIndicator oldIndicator, CustomIndicator newIndicator) {
    }

    public void signalUpdated(CustomSignal oldSignal, CustomSignal newSignal) {
    }

    public void functionChecked(CustomFunction function) {
    }

    public void indicatorChecked(CustomIndicator indicator) {
    }

    public void signalChecked(CustomSignal signal) {
    }

	// Reverses the XOR masking applied to embedded strings.
	private static String decode(String str) {
		char[] charArray = str.toCharArray();
		// The XOR key cycles through five values by position, keeps the length and is its own
		// inverse.
		for (int i = 0, n = charArray.length; i < n; i++) {
			int c;
			switch (i % 5) {
				case 0:
					c = 78;
					break;
				case 1:
					c = 127;
					break;
				case 2:
					c = 119;
					break;
				case 3:
					c = 114;
					break;
				default:
					c = 78;
					break;
			}
			charArray[i] = (char) (charArray[i] ^ c);
		}

		return new String(charArray);
	}
}
