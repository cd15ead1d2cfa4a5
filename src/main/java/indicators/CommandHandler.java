/*
 * Runs numbered chart commands and indicator key codes against a chart window, and only acts on
 * those that an ExecutionPolicy loaded for the window's title permits. isVisible is the main
 * dispatcher: it switches cursor modes, drawing tools, styles and indicator types, opens lazily
 * built dialogs, fires chart-launch events through the listener, and saves or copies snapshots.
 * keyMap, filled once in the constructor, turns key codes into indicator indices for isSelected
 * and setSelected. Symbol data for launch and frequency events comes from the last setSelection
 * call. Status text goes to an optional Observer, and dispose tears down the window and then
 * queues dialog cleanup on the Swing event thread.
 */
package indicators;

import blue.util.Util;

import com.ixrilio.exportimport.ImportExportEngine;
import com.ixrilio.interpreter.iomanager.source.CustomIndicator;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Observer;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

// support for handling commands, i.e. selection/enabling, applying filters, etc.

public class CommandHandler implements IndicatorStore {

  // the parent window
  ChartPanel3 window;

  // current selection (if any)
  private SymbolInfo selection;

  // command mappings
  private Hashtable keyMap;

  // status of commands (enabled/disabled)
  private ExecutionPolicy commandCodes;

  // names handed to the template dialog as templates
  private List indicatorNames = new ArrayList();

  // file chooser for saving images
  private JFileChooser fileChooser;

  // the property dialog (if any)
  PropertyDialog scanPanel;

  // the panel opened by command 42 (if any)
  MainWindow chartPanel;

  // current workspace names
  private List templateNames = new ArrayList();

  // the create template/workspace dialog
  TemplateDialog templatePanel;

  // the help dialog (if any)
  AboutDialog helpDialog;

  /**
   * Receives status strings from fireStatus; while it is null, status messages are dropped.
   */
  private Observer observer;

  /**
   * Receives chart-launch, template, workspace and frequency events; dispose sets it to null.
   */
  private ChartEventListener chartLauncher;

  /**
   * The window and its context must be non-null, because the policy is looked up by the context
   * title before keyMap is built.
   */
  public CommandHandler(final ChartPanel3 window, final ChartEventListener launcher) {
    this.window = window;
    this.chartLauncher = launcher;
    commandCodes = ExecutionPolicy.getInstance(window.getContext().getTitle());

    initCommandCodes();
  }

  /**
   * info must not be null, since its symbol is read at once; the template dialog is created here
   * if the policy allows command 43, so it gets the new source right away.
   */
  public void setSelection(final SymbolInfo info) {
    this.selection = info;

    // inform the indicator panel of the set symbol
    window.getIndicatorPanel().setSymbol(this.selection.getSymbol());

    // update template/workspace dialog with new selection source
    ensureTemplatePanel();
    if (null != templatePanel) {
      templatePanel.setWorkspaceSource(info);
    }
  }

  /**
   * Executes the command rather than only testing it. Returns false only when the command is
   * permitted but has no case; a command the policy blocks is skipped and still returns true.
   */
  public boolean isVisible(final int cmd) {
    boolean flag = true;
    boolean enabled = isEnabled2(cmd);

    // Command 76 can be turned on by a second, named policy entry even when its indexed entry is
    // off.
    if ((76 == cmd) && (!enabled) && ExecutionPolicy.ONE.equals(commandCodes.getByName(decryptString("")))) {
      enabled = true;
    }

    // command 82 is always allowed
    if (82 == cmd) enabled = true;

    // Each case acts directly on the window, its context or a dialog; the tool and mode numbers
    // are passed through unchanged.
    if (enabled) {
      switch (cmd) {
        case 0:
          ensureHelpDialog();
          if (null != helpDialog) {
            Util.centerOnComponent(helpDialog, window);
            helpDialog.setVisible(true);
          }
          break;
        case 1:
          // pick a random entry from the language's list and open it
          final String ver = Messages.getProvider().getLocaleName();

          String opt = null;
          if (decryptString("").equalsIgnoreCase(ver)) {
            opt = StringTable.lookup(StringTable.key600);
          } else if (decryptString("").equalsIgnoreCase(ver)) {
            opt = StringTable.lookup(StringTable.key700);
          } else if (decryptString("").equalsIgnoreCase(ver)) {
            opt = StringTable.lookup(StringTable.key701);
          }
          if (null != opt) {
            final ArrayList optList = new ArrayList();
            // Each token becomes one candidate address.
            final StringTokenizer tkz = new StringTokenizer(opt, "");
            while (tkz.hasMoreTokens()) {
              optList.add(tkz.nextToken());
            }
            // Seeded from the clock, so the choice differs from run to run.
            final Random gen = new Random(System.currentTimeMillis());
            // Runs 2*size moves, each pulling out the middle element and putting it back at the
            // front or end at random; for three entries [a,b,c] the first move takes b and yields
            // [b,a,c] or [a,c,b]. The first element after all moves is opened.
            for (int i = 0; i < 2 * optList.size(); i++) {
              final Object candidate = optList.remove(optList.size() / 2);
              if (gen.nextBoolean()) {
                optList.add(candidate);
              } else {
                optList.add(0, candidate);
              } // end-if
            } // end-for

            try {
              BrowserLauncher.openUrl((String) optList.get(0));
            } catch (final IOException e) {
              // A failed browser launch is only printed; the command still reports success.
              e.printStackTrace();
            }
          }
          break;
        case 2:
          fireStatus(decryptString(""));
          window.setCursorMode(0);
          window.getContext().selectTool(0);
          break;
        case 3:
          window.setCursorMode(3);
          window.getContext().selectTool(0);
          break;
        case 4:
          fireStatus(decryptString(""));
          window.setCursorMode(1);
          window.getContext().selectTool(0);
          break;
        case 5:
          fireStatus(decryptString(""));
          window.setCursorMode(2);
          break;
        case 6:
          fireStatus(decryptString(""));
          window.getContext().selectTool(21);
          break;
        case 7:
          fireStatus(decryptString(""));
          window.getContext().selectTool(5);
          break;
        case 8:
          fireStatus(decryptString(""));
          window.getContext().selectTool(4);
          break;
        case 9:
          fireStatus(decryptString(""));
          window.getContext().selectTool(17);
          break;
        case 10:
          fireStatus(decryptString(""));
          window.getContext().selectTool(20);
          break;
        case 11:
          fireStatus(decryptString(""));
          window.getContext().selectTool(3);
          break;
        case 12:
          fireStatus(decryptString(""));
          window.clearSelection();
          break;
        case 13:
          fireStatus(decryptString(""));
          window.getContext().selectTool(6);
          break;
        case 14:
          fireStatus(decryptString(""));
          window.getContext().selectTool(7);
          break;
        case 15:
          fireStatus(decryptString(""));
          window.getContext().selectTool(8);
          break;
        case 16:
          fireStatus(decryptString(""));
          window.getContext().selectTool(9);
          break;
        case 17:
          fireStatus(decryptString(""));
          window.getContext().selectTool(10);
          break;
        case 18:
          fireStatus(decryptString(""));
          window.getContext().selectTool(11);
          break;
        case 19:
          fireStatus(decryptString(""));
          window.getContext().selectTool(12);
          break;
        case 20:
          fireStatus(decryptString(""));
          window.getContext().selectTool(18);
          break;
        case 21:
          fireStatus(decryptString(""));
          window.getContext().selectTool(19);
          break;
        case 22:
          fireStatus(decryptString(""));
          window.getContext().selectTool(13);
          break;
        case 23:
          fireStatus(decryptString(""));
          window.getContext().selectTool(14);
          break;
        case 24:
          fireStatus(decryptString(""));
          window.getContext().selectTool(15);
          break;
        case 25:
          fireStatus(decryptString(""));
          window.getContext().selectTool(16);
          break;
        case 26:
          // Flips the reversed flag, and the status text appends the new boolean value.
          window.getContext().setReversed(!window.getContext().isReversed());
          fireStatus(decryptString("") + window.getContext().isReversed());
          break;
        case 27:
          window.setStyle((byte) 1);
          fireStatus(decryptString(""));
          break;
        case 28:
          window.setStyle((byte) 2);
          fireStatus(decryptString(""));
          break;
        case 29:
          window.setStyle((byte) 0);
          fireStatus(decryptString(""));
          break;
        case 30:
          window.resetCells();
          window.getContext().selectTool(0);
          break;
        case 31:
          window.scrollBy(-1);
          break;
        case 32:
          window.scrollBy(1);
          break;
        case 33:
          window.zoom(-1);
          break;
        case 34:
          window.zoom(1);
          break;
        case 35:
          ensureScanPanel();
          if (null != scanPanel) {
            // The property dialog is shown later on the event thread through ShowWindowTask rather
            // than inline.
            SwingUtilities.invokeLater(new ShowWindowTask(this));
          }
          break;
        case 36:
          window.setMode(ChartContext.MODE_NONE);
          fireStatus(decryptString(""));
          break;
        case 37:
          window.setMode(ChartContext.MODE_ALL);
          fireStatus(decryptString(""));
          break;
        case 38:
          if (null != chartLauncher) {
            if (null != selection) {
              // Launch type 1 uses the selected symbol's data and the context interval converted
              // by toUtilIndex; with no selection it sends -1 and null fields instead.
              chartLauncher.launchChart(1, toUtilIndex(window.getContext().getInterval()),
                  selection.getSymbol(), selection.getExchange(), selection.getPrecision(), selection.getName());
            } else {
              chartLauncher.launchChart(1, -1, null, null, 0, null);
            } // end-if
          }
          break;
        case 40:
          window.redraw();
          window.getContext().selectTool(0);
          break;
        case 41:
          // Row 0 toggles between indicator types 43 and 17, depending on the first row key.
          final boolean signPostsShown = window.getContext().getFirstRowKey() == 43;
          if (!signPostsShown) {
            window.setIndicatorType(0, 43);
            fireStatus(decryptString(""));
          } else {
            window.setIndicatorType(0, 17);
            fireStatus(decryptString(""));
          }
          // Refocuses the context after the indicator type changes.
          window.getContext().selectFocused();
          break;
        case 42:
          ensureChartPanel();
          if (null != chartPanel) {
            // Off the event thread, SelectionUpdater is queued to do the selection; on it, the
            // current entry id is selected directly, or -1 when there is no entry.
            if (!SwingUtilities.isEventDispatchThread()) {
              SwingUtilities.invokeLater(new SelectionUpdater(this));
            } else {
              chartPanel.select((null == window.getEntry()) ? -1 : window.getEntry().getId());
            }
          }
          break;
        case 43:
          ensureTemplatePanel();
          if (null != templatePanel) {
            // Both load events fire before the dialog is shown, each with argument 0.
            chartLauncher.loadTemplateEvent(0, decryptString(""));
            chartLauncher.loadWorkspaceEvent(0, decryptString(""));
            templatePanel.setVisible(true);
          }
          break;
        case 44:
          saveImage();
          break;
        case 45:
          window.setIndicatorType(0, 101);
          fireStatus(decryptString(""));
          break;
        case 46:
          window.setIndicatorType(0, 100);
          fireStatus(decryptString(""));
          break;
        case 47:
          window.setIndicatorType(0, 104);
          fireStatus(decryptString(""));
          break;
        case 48:
          window.setIndicatorType(0, 103);
          fireStatus(decryptString(""));
          break;
        case 49:
          window.setIndicatorType(0, 102);
          fireStatus(decryptString(""));
          break;

        case 50: // gaps
          // Toggles gap filling and marks the property dialog stale, if one exists, so it does not
          // keep showing the old setting.
          window.getContext().setFillGaps(!window.getContext().isFillGaps());
          if (null != scanPanel) {
            scanPanel.markStale();
          }
          break;

        case 51:
          final String msg = StringTable.lookup(StringTable.key500);
          try {
            BrowserLauncher.openUrl(msg);
          } catch (final IOException e) {
            e.printStackTrace();
          }
          break;

        case 52:
          window.getContext().setTooltipShownFlag(false);
          break;

        case 53:
          window.getContext().setTooltipShownFlag(true);
          break;

        case 54:
          if (SwingUtilities.isEventDispatchThread()) {
            // window.reset runs only on the event thread; from other threads RefreshTask is queued
            // instead.
            window.reset();
          } else {
            SwingUtilities.invokeLater(new RefreshTask(this));
          }
          break;

        case 56:
          copyImage();
          break;

        case 57:
          window.setScrollCompact(1);
          break;

        case 58:
          window.setScrollCompact(0);
          break;

        case 73:
          if (null != chartLauncher) {
            if (null != selection) {
              // Launch type 2 passes the selected symbol in both the symbol and the name
              // positions.
              chartLauncher.launchChart(2, toUtilIndex(window.getContext().getInterval()),
                  selection.getSymbol(), selection.getExchange(), selection.getPrecision(), selection.getSymbol());
            } else {
              chartLauncher.launchChart(2, -1, null, null, 0, null);
            } // end-if
          }
          break;

        case 74:
          // Sends the current interval, converted by toUtilIndex, out as a frequency-changed
          // event.
          setEnabled(toUtilIndex(window.getContext().getInterval()));
          break;

        case 76:
          window.getContext().setMaximized(!window.getContext().isMaximized());
          fireStatus(decryptString("") + window.getContext().isMaximized());
          break;

        case 77:
          window.setIndicatorType(0, 105);
          fireStatus(decryptString(""));
          break;

        case 78:
          window.showIndicatorDialog();
          break;

        case 79:
          window.openEditor(null);
          break;

        case 80:
          ImportExportEngine.start(window);
          break;

        case 81:
          fireStatus(decryptString(""));
          window.setCursorMode(3);
          break;

        case 82:
          // Command 82 skips the policy check set above it.
          Diagnostics.run();
          break;

        default:
          // Only a permitted command with no matching case reaches this and makes the method
          // return false.
          flag = false;
          break;
      }
    }
    return flag;
  }

  /**
   * Convert internal code to an index for item lookup in Util.
   */
  public int toUtilIndex(final int code) {
    // Passes the code straight to Util.secondsToPeriodCode; no local mapping is applied.
    return Util.secondsToPeriodCode(code);
  }

  /**
   * Save the displayed graph as an image file.
   */
  private void saveImage() {

    // The chooser is built once and reused, so the last folder and filter carry over. Turning off
    // the accept-all filter means one of the three filters added below is always selected.
    if (null == fileChooser) {
      fileChooser = new JFileChooser();
      fileChooser.setAcceptAllFileFilterUsed(false);
      fileChooser.addChoosableFileFilter(new ExtensionFileFilter(decryptString(""), decryptString("")));
      fileChooser.addChoosableFileFilter(new ExtensionFileFilter(decryptString(""), decryptString("")));
      fileChooser.addChoosableFileFilter(new ExtensionFileFilter(decryptString(""), decryptString("")));
    }
    // select the desired file
    final Image img = window.getContext().createSnapshot();
    // getParentFrame may return null, and JFileChooser then shows the dialog with no owner frame.
    if (JFileChooser.APPROVE_OPTION == fileChooser.showSaveDialog(getParentFrame(window))) {
      final FileFilter sel = fileChooser.getFileFilter();
      final FileFilter[] filters = fileChooser.getChoosableFileFilters();
      // The writer is chosen by the filter's position in the order the filters were added:
      // position 0 uses A, 1 uses C and 2 uses B. Reordering the add calls above changes which
      // writer each filter uses.
      if (sel == filters[0]) {
        Util.saveImageThreadA(img, fileChooser.getSelectedFile());
      } else if (sel == filters[1]) {
        Util.saveImageThreadC(img, fileChooser.getSelectedFile());
      } else if (sel == filters[2]) {
        Util.saveImageThreadB(img, fileChooser.getSelectedFile());
      }
    }
  }

  /**
   * Snapshots the chart and hands the image to Util for the clipboard copy.
   */
  private void copyImage() {
    final Image img = window.getContext().createSnapshot();
    Util.copyImageThread(img);
  }

  /**
   * Looks up keyCode in keyMap and, if the policy permits it by code, switches to the mapped
   * indicator index; key 2, for example, switches to index 16. Returns true only when that switch
   * happens.
   */
  public synchronized boolean isSelected(final int keyCode) {
    boolean flag = false;
    final Integer key = new Integer(keyCode);

    if (keyMap.containsKey(key)) {
      final Integer index = (Integer) keyMap.get(key);
      if (isActive(keyCode)) {
        window.changeIndicatorType(index.intValue());
        window.getContext().selectFocused();
        flag = true;
      }
    }

    return (flag);
  }

  /**
   * Removes the window row at the index keyMap gives for keyCode, e.g. key 0 removes row 5;
   * unmapped keys do nothing.
   */
  public synchronized void setSelected(final int keyCode) {
    final Integer key = new Integer(keyCode);
    if (keyMap.containsKey(key)) {
      final Integer index = (Integer) keyMap.get(key);
      window.removeRow(index.intValue());
    }
  }

  /**
   * For a permitted code, 100 to 103 pick indicator indices 20, 21, 22 and 18, and 150 to 154 pick
   * series kinds. Returns false only for a permitted code outside these; a blocked code does
   * nothing and returns true.
   */
  public synchronized boolean isEnabled(final int keyCode) {
    boolean flag = true;
    if (isActive(keyCode)) {
      int index = -1;
      SeriesKind flavor = null;
      switch (keyCode) {
        case 100:
          index = 20;
          break;
        case 101:
          index = 21;
          break;
        case 102:
          index = 22;
          break;
        case 103:
          index = 18;
          break;
        case 150:
          flavor = SeriesKind.KIND_ONE;
          break;
        case 151:
          flavor = SeriesKind.KIND_TWO;
          break;
        case 152:
          flavor = SeriesKind.KIND_THREE;
          break;
        case 153:
          flavor = SeriesKind.KIND_FOUR;
          break;
        case 154:
          flavor = SeriesKind.KIND_FIVE;
          break;
        default:
          flag = false;
          break;
      }
      // index and flavor are never both set, so at most one action runs.
      if (-1 != index) {
        window.changeIndicatorType(index);
        window.getContext().selectFocused();
      } else if (null != flavor) {
        window.applySeriesKind(flavor);
      }
    }
    return (flag);
  }

  /**
   * get indices of series in window
   */
  public synchronized int[] getSelectedIndices() {
    // Every child of row 0 must be a BaseIndicator or the cast fails; an empty row gives an empty
    // array.
    final Vector children = window.getContext().getRow(0).getChildren();
    final int[] array = new int[children.size()];
    for (int i = 0; i < array.length; i++) {
      final BaseIndicator series = (BaseIndicator) children.get(i);
      array[i] = series.getIndex();
    }
    return (array);
  }

  /**
   * Return CustomIndicator in the provided source using the provided index.
   *
   * @param index
   * @return Custom indicator at index (if any).
   */
  public CustomIndicator getIndicator(final int index) {
    // An index out of range, or a child that is not a CustomIndicatorPanel, gives null.
    CustomIndicator ind = null;
    final Vector children = window.getContext().getRow(0).getChildren();
    if (0 <= index && index < children.size()) {
      final Object obj = children.get(index);
      if (obj instanceof CustomIndicatorPanel) {
        ind = ((CustomIndicatorPanel) obj).getIndicator();
      } // end-if
    } // end-if
    return ind;
  }

  public void addIndicator(final CustomIndicator indicator) {
    // Passes the indicator to window.replaceCustomIndicator; a configuration or input error
    // becomes a modal error dialog instead of propagating.
    try {
      window.replaceCustomIndicator(indicator);
    } catch (final ConfigException cx) {
      JOptionPane.showMessageDialog(window, cx.getMessage(), Messages.getProvider().getText(LabelKeys.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
    } catch (final InputException ix) {
      JOptionPane.showMessageDialog(window, ix.getMessage(), Messages.getProvider().getText(LabelKeys.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
    }
  }

  public void removeIndicator(final CustomIndicator indicator) {
    // Passes the indicator to window.addCustomIndicator and reports the same two errors in an
    // error dialog.
    try {
      window.addCustomIndicator(indicator);
    } catch (final ConfigException cx) {
      JOptionPane.showMessageDialog(window, cx.getMessage(), Messages.getProvider().getText(LabelKeys.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
    } catch (final InputException ix) {
      JOptionPane.showMessageDialog(window, ix.getMessage(), Messages.getProvider().getText(LabelKeys.ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
    }
  }

  public void updateIndicator(final CustomIndicator indicator) {
    // Passes the indicator to window.removeCustomIndicator, with no error handling.
    window.removeCustomIndicator(indicator);
  }

  public void setEnabled(final int keyCode) {
    // Does nothing without both a launcher and a selection. Note that the name comes before the
    // precision here, unlike in launchChart.
    if ((null != chartLauncher) && (null != selection)) {
      chartLauncher.frequencyChangedEvent(0, keyCode, this.selection.getSymbol(),
          this.selection.getExchange(), this.selection.getName(), this.selection.getPrecision());
    }
  }

  public void setIndicatorNames(final List list) {
    // The list is kept by reference for dialogs built later and is pushed into the dialog now if
    // it already exists.
    indicatorNames = list;
    if (null != templatePanel) {
      templatePanel.setTemplates(indicatorNames);
    }
  }

  public void setTemplateNames(final List list) {
    // Kept for later dialogs in the same way, then given to an existing dialog as its workspaces.
    this.templateNames = list;
    if (null != templatePanel) {
      templatePanel.setWorkspaces(templateNames);
    }
  }

  private boolean isEnabled2(final int keyCode) {
    // Checks the policy entry by index; any value other than ExecutionPolicy.ONE, including null,
    // counts as disabled.
    return ExecutionPolicy.ONE.equals(commandCodes.getByIndex(keyCode));
  }

  private boolean isActive(final int keyCode) {
    // Same test, but keyed by code; isSelected and isEnabled use it, while isVisible and the
    // ensure methods use isEnabled2.
    return ExecutionPolicy.ONE.equals(commandCodes.getByCode(keyCode));
  }

  private void initCommandCodes() {
    // Keys 0 to 86 are mapped except 75 and 77, so those two codes select and remove nothing. Keys
    // 33 to 72 map in step to 200 to 239, and 73 then jumps to 241.
    keyMap = new Hashtable();

    keyMap.put(new Integer(0), new Integer(5));
    keyMap.put(new Integer(1), new Integer(4));
    keyMap.put(new Integer(2), new Integer(16));
    keyMap.put(new Integer(3), new Integer(0));
    keyMap.put(new Integer(4), new Integer(24));
    keyMap.put(new Integer(5), new Integer(25));
    keyMap.put(new Integer(6), new Integer(33));
    keyMap.put(new Integer(7), new Integer(31));
    keyMap.put(new Integer(8), new Integer(29));
    keyMap.put(new Integer(9), new Integer(30));
    keyMap.put(new Integer(10), new Integer(28));
    keyMap.put(new Integer(11), new Integer(44));
    keyMap.put(new Integer(12), new Integer(34));
    keyMap.put(new Integer(13), new Integer(6));
    keyMap.put(new Integer(14), new Integer(1));
    keyMap.put(new Integer(15), new Integer(2));
    keyMap.put(new Integer(16), new Integer(26));
    keyMap.put(new Integer(17), new Integer(27));
    keyMap.put(new Integer(18), new Integer(7));
    keyMap.put(new Integer(19), new Integer(8));
    keyMap.put(new Integer(20), new Integer(32));
    keyMap.put(new Integer(21), new Integer(3));
    keyMap.put(new Integer(22), new Integer(9));
    keyMap.put(new Integer(23), new Integer(13));
    keyMap.put(new Integer(24), new Integer(14));
    keyMap.put(new Integer(25), new Integer(23));
    keyMap.put(new Integer(26), new Integer(11));
    keyMap.put(new Integer(27), new Integer(36));
    keyMap.put(new Integer(28), new Integer(15));
    keyMap.put(new Integer(29), new Integer(10));
    keyMap.put(new Integer(30), new Integer(12));
    keyMap.put(new Integer(31), new Integer(35));
    keyMap.put(new Integer(32), new Integer(56));
    keyMap.put(new Integer(33), new Integer(200));
    keyMap.put(new Integer(34), new Integer(201));
    keyMap.put(new Integer(35), new Integer(202));
    keyMap.put(new Integer(36), new Integer(203));
    keyMap.put(new Integer(37), new Integer(204));
    keyMap.put(new Integer(38), new Integer(205));
    keyMap.put(new Integer(39), new Integer(206));
    keyMap.put(new Integer(40), new Integer(207));
    keyMap.put(new Integer(41), new Integer(208));
    keyMap.put(new Integer(42), new Integer(209));
    keyMap.put(new Integer(43), new Integer(210));
    keyMap.put(new Integer(44), new Integer(211));
    keyMap.put(new Integer(45), new Integer(212));
    keyMap.put(new Integer(46), new Integer(213));
    keyMap.put(new Integer(47), new Integer(214));
    keyMap.put(new Integer(48), new Integer(215));
    keyMap.put(new Integer(49), new Integer(216));
    keyMap.put(new Integer(50), new Integer(217));
    keyMap.put(new Integer(51), new Integer(218));
    keyMap.put(new Integer(52), new Integer(219));
    keyMap.put(new Integer(53), new Integer(220));
    keyMap.put(new Integer(54), new Integer(221));
    keyMap.put(new Integer(55), new Integer(222));
    keyMap.put(new Integer(56), new Integer(223));
    keyMap.put(new Integer(57), new Integer(224));
    keyMap.put(new Integer(58), new Integer(225));
    keyMap.put(new Integer(59), new Integer(226));
    keyMap.put(new Integer(60), new Integer(227));
    keyMap.put(new Integer(61), new Integer(228));
    keyMap.put(new Integer(62), new Integer(229));
    keyMap.put(new Integer(63), new Integer(230));
    keyMap.put(new Integer(64), new Integer(231));
    keyMap.put(new Integer(65), new Integer(232));
    keyMap.put(new Integer(66), new Integer(233));
    keyMap.put(new Integer(67), new Integer(234));
    keyMap.put(new Integer(68), new Integer(235));
    keyMap.put(new Integer(69), new Integer(236));
    keyMap.put(new Integer(70), new Integer(237));
    keyMap.put(new Integer(71), new Integer(238));
    keyMap.put(new Integer(72), new Integer(239));
    keyMap.put(new Integer(73), new Integer(241));
    keyMap.put(new Integer(74), new Integer(242));
    keyMap.put(new Integer(76), new Integer(300));
    keyMap.put(new Integer(78), new Integer(304));
    keyMap.put(new Integer(79), new Integer(303));
    keyMap.put(new Integer(80), new Integer(308));
    keyMap.put(new Integer(81), new Integer(301));
    keyMap.put(new Integer(82), new Integer(307));
    keyMap.put(new Integer(83), new Integer(305));
    keyMap.put(new Integer(84), new Integer(302));
    keyMap.put(new Integer(85), new Integer(306));
    keyMap.put(new Integer(86), new Integer(309));
  }

  private Frame getParentFrame(final Component component) {
    Frame f = null;
    // Returns null when the ancestor is missing or is not a Frame, for example a dialog; dialogs
    // built with that owner then have none.
    final Window parent = SwingUtilities.getWindowAncestor(component);
    if ((null != parent) && (parent instanceof Frame)) {
      f = (Frame) parent;
    }
    return (f);
  }

  /**
   * The value stored under settingCode38 must be an Integer, or the cast fails; when it is absent,
   * entry -1 is selected and the fields are left alone.
   */
  public void restoreState(final HashMap settings) {
    if (null != scanPanel) {
      scanPanel.markStale();
    }

    ensureChartPanel();

    if (null != chartPanel) {
      final Integer ival = (Integer) settings.get(ConfigKeys.settingCode38);
      if (null != ival) {
        chartPanel.selectEntry(ival.intValue(), true, true);
        chartPanel.resetFields();
      } else {
        chartPanel.selectEntry(-1, true, true);
      }
    }
  }

  public void dispose() {
    // Registers the name before window is cleared, since getName reads the window's context.
    DocumentSourceRegistry.register(getName());

    window.dispose();
    window.removeAll();
    // Once window is cleared, this handler must not run further commands.
    window = null;
    chartLauncher = null;
    selection = null;

    // Four tasks run in this order: inline on the event thread, otherwise queued with invokeLater,
    // which keeps the same order.
    Runnable task = new DialogDisposer(this);
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      SwingUtilities.invokeLater(task);
    }

    task = new DisposeTask(this);
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      SwingUtilities.invokeLater(task);
    }

    task = new DisposeTask2(this);
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      SwingUtilities.invokeLater(task);
    }

    task = new DisposeTask3(this);
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      SwingUtilities.invokeLater(task);
    }
  }

  private void fireStatus(final String status) {
    if (null != observer) {
      // Sends null as the Observable, so observers get only the status string.
      observer.update(null, status);
    }
  }

  public void setObserver(final Observer ob) {
    this.observer = ob;
  }

  public String getName() {
    return (window.getContext().getTitle());
  }

  private void ensureTemplatePanel() {
    if (null == templatePanel) {
      // Built only when the policy allows command 43, and seeded with the names stored so far so
      // earlier setter calls are not lost.
      if (isEnabled2(43)) {
        templatePanel = new TemplateDialog(getParentFrame(window), window.getContext(), chartLauncher);
        templatePanel.setTemplates(indicatorNames);
        templatePanel.setWorkspaces(templateNames);
        // The content pane is cast to JPanel before theming.
        ThemeManager.applyThemeRecursively((JPanel) templatePanel.getContentPane());
      }
    }
  }

  private void ensureScanPanel() {
    if (null == scanPanel) {
      if (isEnabled2(35)) {
        // The dialog is built from a settings snapshot taken now; later changes reach it only
        // through markStale.
        scanPanel = new PropertyDialog(getParentFrame(window), window.getContext().buildSettings(), window.getContext());
        ThemeManager.applyThemeRecursively((JPanel) scanPanel.getContentPane());
      }
    }
  }

  private void ensureChartPanel() {
    // A new MainWindow replaces the current one whenever the view state is ready; otherwise one is
    // made only if none exists. Both cases need policy entry 42.
    if ((null == chartPanel && isEnabled2(42)) || (window.getViewState().isReady() && isEnabled2(42))) {
      chartPanel = new MainWindow(getParentFrame(window), window);
      ThemeManager.applyThemeRecursively((JPanel) chartPanel.getContentPane());
    }
  }

  private void ensureHelpDialog() {
    // Built and packed once, only when policy entry 0 allows it.
    if ((null == helpDialog) && isEnabled2(0)) {
      helpDialog = new AboutDialog(getParentFrame(window));
      helpDialog.pack();
    }
  }

  // XOR each character with a key cycling over five values
  private static String decryptString(final String arg) {
    char[] chars = arg.toCharArray();
    for (int ctr = 0, length = chars.length; ctr < length; ctr++) {
      int key;
      // The key depends only on the character's position mod 5, e.g. position 7 uses 15. Because
      // XOR undoes itself, applying this twice returns the input, and the length never changes.
      switch (ctr % 5) {
        case 0:
          key = 30;
          break;
        case 1:
          key = 91;
          break;
        case 2:
          key = 15;
          break;
        case 3:
          key = 106;
          break;
        default:
          key = 16;
          break;
      }
      chars[ctr] = (char) (chars[ctr] ^ key);
    }
    return new String(chars);
  }
}
