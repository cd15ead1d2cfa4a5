/*
 * Builds and drives a Swing window where the user picks one of a fixed set of numbered strategies,
 * edits its parameters, runs it against the host chart's bars, and views a formatted source report
 * and results. The constructor filters two parallel tables through an ExecutionPolicy and builds
 * the selector, five tabs and a log bar. It then maps each kept strategy id to its selector
 * position and creates one strategy object per position, so selector index, captionIds, itemValues
 * and entries all share one index. Events flip several two-card CardLayout panels between a
 * placeholder and content, depending on whether the selected entry is the host's current one. Slow
 * work is started on separate thread objects. Id 114 is the custom-script entry, whose page items
 * 13 to 15 hold the script identifier, the engine result and the chart view value.
 */
package indicators;

import blue.util.Util;

import com.ixrilio.interpreter.common.Input;
import com.ixrilio.interpreter.iomanager.CustomObjectsManager;
import com.ixrilio.interpreter.iomanager.source.CustomObject;
import com.ixrilio.interpreter.signal.SignalEngine;
import com.ixrilio.interpreter.signal.SignalEngineResponse;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

/**
 * One instance listens to buttons, combo boxes and the tab pane, and each handler works out which
 * control fired by comparing the event source against the stored fields.
 */
public class MainWindow extends BaseWindow implements ActionListener, ItemListener, ChangeListener {

   /**
    * Static, so it is shared by every window instance. It is only taken around construction of the
    * source editor pane.
    */
   private final static Object editorLock = new Object();
   /**
    * Holds every editable parameter control built for every page, in creation order, so that
    * resetFields can re-send each control's current state to its listeners.
    */
   private Vector components;
   /**
    * The host's page table. Pages are looked up by strategy id through findPage, and each page's
    * items are keyed by small Integer indices.
    */
   protected PageTable parameters;
   protected JComboBox selector;
   protected JPanel parameterCards;
   protected JPanel inputCards;
   protected JPanel outputCards;
   protected JPanel resultCards;
   protected JEditorPane sourcePane;
   ChartPanel3 host;
   /**
    * Maps a strategy id (Integer, e.g. 103) to its position in the selector, so that callers
    * passing ids can be translated to indices into entries and captionIds.
    */
   private Hashtable indexByEntry;
   MessageBundle messages;
   private AboutDialog helpDialog;
   /**
    * Paired with defaultValues by position: position 4 holds STRATEGY_NAME_6 with id 106 and
    * position 5 holds STRATEGY_NAME_5 with id 105. Reordering one array without the other would
    * attach names to the wrong strategy ids.
    */
   private final static Long captionKeys[] = {
         TextKeys.STRATEGY_NAME_1, TextKeys.STRATEGY_NAME_2, TextKeys.STRATEGY_NAME_3, TextKeys.STRATEGY_NAME_4, TextKeys.STRATEGY_NAME_6,
         TextKeys.STRATEGY_NAME_5, TextKeys.STRATEGY_NAME_7, TextKeys.STRATEGY_NAME_8, TextKeys.STRATEGY_NAME_9, TextKeys.STRATEGY_NAME_10,
         TextKeys.STRATEGY_NAME_11, TextKeys.STRATEGY_NAME_12, TextKeys.STRATEGY_NAME_13, TextKeys.STRATEGY_NAME_14, TextKeys.CUSTOM_STRATEGY_NAME
   };
   private final static int defaultValues[] = {
         101, 102, 103, 104, 106, 105, 107, 108, 109, 110, 111, 112, 113, 115, 114
   };
   /**
    * Filtered copies of captionKeys and defaultValues with the same length and order. A position
    * here equals a selector index.
    */
   private Vector captionIds;                       
   private Vector itemValues;
   List entries;
   OptimizerPanel runPanel;
   ChartPanel inputTable;
   private JButton runButton;
   private JButton runButtonEdit;
   JButton actionButton;
   private JButton stepButton;
   private JButton stopButton;
   private JButton pauseButton;

   private JButton resetButton;
   private JButton helpButton;
   private JButton aboutButton;
   private JButton firstSourceButton;
   private JButton secondSourceButton;

   ReportTemplate sourceFormatter;
   TradeReportFormatter resultHelper;
   JFileChooser openChooser;
   JFileChooser saveChooser;
   private JTabbedPane tabs ;
   private ExecutionPolicy paramTable;
   SignalResult signalResult;
   InputTable inputsView;
   JComboBox customObjectBox;
   /**
    * Null whenever no custom script is active. When set, it is compared with the custom box's
    * selection to decide whether the action button reads STOP or RUN.
    */
   CustomObject selectedCustomObject = null;
   /**
    * Starts at the pair (0, 0). Its value is written into page 114 item 15 after a successful
    * custom check.
    */
   IntSettingPanel chartView = new IntSettingPanel(new IntPair (0, 0));

   JScrollPane inputsScroll;

   /**
    * Receives progress callbacks from the host chart, engine error text, and progress resets when
    * an entry is deactivated.
    */
   StatusProgressBar logPanel = new StatusProgressBar();

   /**
    * The order of steps matters. The policy table must exist before filtering. The caption and id
    * vectors, host and parameters must all be set before buildLayout, because the selector and
    * tabs read them. The index map and entry list are built from itemValues only after the layout
    * exists.
    */
   public MainWindow(Frame aFrame, ChartPanel3 chartPanel) {

      chartPanel.setCallback(logPanel);
      paramTable = ExecutionPolicy.getInstance(chartPanel.getContext().getTitle());
      captionIds = new Vector();
      itemValues = new Vector();
      for (int i = 0; i < captionKeys.length; i++) {
          // A key whose policy value equals ZERO is dropped from the selector entirely. Other
          // values keep it, and createSelectorPanel later marks MINUS_ONE entries unselectable.
          if (!ExecutionPolicy.ZERO.equals(paramTable.getByLong(captionKeys[i]))) {
              itemValues.add(new Integer(defaultValues[i]));
              captionIds.add(captionKeys[i]);
          }
       }
      messages = Messages.getProvider();
      setTitle(messages.getText(TextKeys.WINDOW_TITLE));
      setIconImage(new ImageIcon(getClass().getResource(
            (StringTable.lookup(StringTable.key100) + decrypt("")))).getImage());
      host = chartPanel;
      parameters = chartPanel.getSettings();
      components = new Vector();
      buildLayout();
      // Packing before centring gives the window its preferred size, so centring uses the real
      // dimensions.
      pack();

       Util.centerWindow(this);
      
      addWindowListener(new WindowCloseHandler(this));
      
      indexByEntry = buildIndexMap();
      entries = buildEntryList();
      sourceFormatter = new ReportTemplate();
      resultHelper = new TradeReportFormatter();
      Util.addKeyListenerRecursive(this, new EscapeKeyListener3 (this));
      
      new SignalListener(this);
      
   }

   /**
    * Takes a strategy id, not a selector position. It selects that entry without forcing a
    * calculation or rechecking, then shows the window.
    */
   public void select(int strategyId) {
      this.selectEntry(strategyId, false, false);
      setVisible(true);
   }

   /**
    * index is a strategy id translated through indexByEntry. An id that is unknown or was filtered
    * out takes the else branch: every card panel returns to its placeholder, the run panel is
    * cleared, the action button reads RUN, and the edit buttons are disabled.
    */
   public void selectEntry (int index, boolean forceCalculate, boolean recheck) {
      Integer key = new Integer(index);
      Integer sIndex = (Integer) indexByEntry.get(key);
      if (sIndex != null) {
          // On recheck, the custom entry (114) re-resolves its stored script and validates it with
          // the signal engine. If validation fails, it returns before host.setEntry, so the host
          // keeps its previous entry and no cards are switched.
          if (recheck) {
              logPanel.reset();
              SeriesStrategy strategy = (SeriesStrategy) entries.get(sIndex.intValue());
              if (strategy.getId() == 114) {
                  Page strategyPage = parameters.findPage(114);
                  // Page 114 item 13 holds the active value as a string that the custom objects
                  // manager turns back into a CustomObject.
                  String customCode = (String)strategyPage.getItem(new Integer(13)).getActive().getValue();
                  CustomObjectsManager customObjectsManager = CustomObjectsManager.getInstance();
                  CustomObject item = customObjectsManager.toCustomObject(customCode);
                  if (item != null) {
                      selectedCustomObject = item;
                      customObjectBox.setSelectedItem(selectedCustomObject);
                      String code = customObjectsManager.getCode (selectedCustomObject);
                      Util.clearEditorConsoles();
                      SignalEngineResponse engineResponse = SignalEngine.check(code, null);
                      // signalResult is replaced even when the check fails, so a later loadInputs
                      // sees the inputs from the most recent check whatever its outcome.
                      signalResult = new SignalResult(engineResponse, engineResponse.getResultValue(), engineResponse.getInputs());
                      if (!engineResponse.isOk()) {
                          selectedCustomObject = null;
                          logPanel.onError(engineResponse.getResultValue());
                          return;
                      }

                      // After a successful check, the identifier, the engine's result value and
                      // the fixed chart view value are written back into items 13, 14 and 15.
                      // loadInputs then rebuilds the input table from the new response.
                      strategyPage.getItem(new Integer(13)).parseAndSet( (Object) customObjectsManager.toIdentifier(selectedCustomObject) );
                      strategyPage.getItem(new Integer(14)).parseAndSet(engineResponse.getResultValue());
                      chartView.selectFixed();
                      strategyPage.getItem(new Integer(15)).parseAndSet( chartView.getValue() );
                      strategyPage.revalidate();
                      loadInputs();
                  }   
              }

              // After this call, entries.get(selectedIndex).equals(host.getEntry()) holds for this
              // entry. itemStateChanged, stateChanged and updateSource test exactly that to decide
              // between placeholder and content.
              this.host.setEntry(strategy);
          }
          // Changing the selection fires itemStateChanged first, and then the strategy is
          // recalculated. If the entry was already selected, recalculation happens only when
          // forceCalculate is true.
          if (selector.getSelectedIndex() != sIndex.intValue()) {
              selector.setSelectedIndex(sIndex.intValue());
              runSignal(true);
          } else if (forceCalculate) {
              runSignal(true);
          }
          ((CardLayout) outputCards.getLayout()).last(outputCards);
          updateSource();
          // Each context row with index 46 is treated as a PriceOverlay, and its dataset is shown
          // alongside the host's bar data. When several rows match, the last one set stays on
          // screen.
          for (int i = 0; i < host.getContext().getRowCount(); i++) {
             if (host.getContext().getRow(i).getIndex() == 46) {
                inputTable.setData(((PriceOverlay )host.getContext().getRow(i)).getDataset(),
                                   host.getContext().getDataSet());
             }
          }
          ((CardLayout)resultCards.getLayout()).last(resultCards);
          // STOP marks the entry as active. actionPerformed decides what a click does by comparing
          // this text with the localized RUN and STOP labels.
          actionButton.setText(messages.getText(TextKeys.STOP_LABEL)); 
          setButtonsEnabled(true);
          
      } else {
          ((CardLayout) outputCards.getLayout()).first(outputCards);
          runPanel.clear();
          ((CardLayout) resultCards.getLayout()).first(resultCards);
          actionButton.setText(messages.getText(TextKeys.RUN_LABEL)); 
          setButtonsEnabled(false);
      }
   }

   /**
    * Propagates the new colour down the whole component tree, not just the window.
    */
   public void setBackground(Color bg) {
      super.setBackground(bg);
      applyBackground(this, bg);
   }

   /**
    * Text components and combo boxes keep their own colours. They are still recursed into, because
    * JComboBox is itself a Container, so their children are recoloured.
    */
   private void applyBackground(Container aContainer, Color bg) {
      for (int i = 0; i < aContainer.getComponentCount(); i++) {
         Component c = aContainer.getComponent(i);
         if (!(c instanceof JTextComponent) &&
             !(c instanceof JComboBox)) {
             // do not modify the colors of text components and combo boxes
             c.setBackground(bg);
         }
         if (c instanceof Container) {
            applyBackground((Container)c, bg);
         }
      }
   }

   /**
    * Dispatches on the event source. The action button branch returns immediately. The remaining
    * buttons fall into one else-if chain, so at most one of those branches runs per event.
    */
   public void actionPerformed(ActionEvent e) {

      // The action button behaves as a two-state toggle driven by its label. RUN starts a
      // background check with the button disabled, and STOP deactivates the current entry.
      if (e.getSource() == actionButton) {

          if (actionButton.getText().equals(messages.getText(TextKeys.RUN_LABEL))) {
              actionButton.setEnabled(false);
              SignalCheckThread signalCheck = new SignalCheckThread(this);
              signalCheck.start();

          } else if (actionButton.getText().equals(messages.getText(TextKeys.STOP_LABEL))) {

              // remove custom object selection
              SeriesStrategy strategy = (SeriesStrategy) entries.get(selector.getSelectedIndex());
              if (strategy.getId() == 114) {
                  selectedCustomObject = null;
              }
              // Deactivation resets the host to KIND_ONE, returns the output and result panels to
              // their placeholders, shows the run panel's home view, and empties the custom inputs
              // view.
              host.applySeriesKind(SeriesKind.KIND_ONE);
              actionButton.setText(messages.getText(TextKeys.RUN_LABEL)); 
              ((CardLayout) outputCards.getLayout()).first(outputCards);
              runPanel.showHome();
              ((CardLayout)resultCards.getLayout()).first(resultCards);
              setButtonsEnabled(false);
              inputsScroll.getViewport().setView(null);
              inputsScroll.revalidate();

              logPanel.resetProgress();
          }

          return;
      }

      // The help address comes from an AppConfig property. An IOException from the browser launch
      // is ignored, and no message is shown.
      if (e.getSource() == helpButton) {
         try {
             BrowserLauncher.openUrl( AppConfig.getInstance().getProperty(decrypt("")) );
         } catch (IOException ioe) {
         }
      }

      if (e.getSource() == aboutButton) {
         if (helpDialog == null) {
            helpDialog = new AboutDialog(this);
         }
         Util.centerOnComponent(helpDialog, this);
         helpDialog.setVisible(true);
         
         return;
      }

      // Step and stop both validate every pending parameter edit via setRunning(true), then hide
      // the window. Pause, below, discards pending edits and resets the fields instead.
      if (e.getSource() == stepButton || e.getSource() == stopButton) {
         setRunning(true);
         setVisible(false);

      } else if (e.getSource() == runButton || e.getSource() == runButtonEdit) {
         // The buttons are disabled before the recheck thread starts, so a second click cannot
         // start another thread while the first is running.
         actionButton.setEnabled(false);
         setButtonsEnabled(false);
           
         SignalRecheckThread signalRecheckThread = new SignalRecheckThread(this);
         signalRecheckThread.start();

      } else if (e.getSource() == pauseButton) { 
         
         setRunning(false);
         setVisible(false);

      } else if(e.getSource() == resetButton){

          actionButton.setEnabled(false);
          setButtonsEnabled(false);

          InputsReloadThread inputsReloadThread = new InputsReloadThread(this);
          inputsReloadThread.start();
          
      } else if (e.getSource() == firstSourceButton) {
         runInBackground(0);
      
      } else if (e.getSource() == secondSourceButton) {
         runInBackground(1);

      } else if (e.getSource() == runPanel && ((SeriesStrategy) entries.get(selector.getSelectedIndex())).getId() != 114) {
          
          resetFields();
          host.repaint();
          
      } else if (e.getSource() == runPanel) {
         resetFields();
         inputsView = new InputTable(this.runPanel.getInputs());
         inputsScroll.getViewport().setView(inputsView);
         inputsScroll.revalidate();

         actionButton.setEnabled(false);
         setButtonsEnabled(false);

         SignalRunThread signalRunThread = new SignalRunThread(this);
         signalRunThread.start();
             
      } else if (runPanel.isAncestorOf((Component) e.getSource())) {
         runSignal(false);
      }
   }

   /**
    * Covers the six buttons on the parameter and input tabs only. The action button and the two
    * source buttons are managed separately.
    */
   void setButtonsEnabled(boolean enabled) {
       runButton.setEnabled(enabled);
       stepButton.setEnabled(enabled);
       pauseButton.setEnabled(enabled);
       runButtonEdit.setEnabled(enabled);
       stopButton.setEnabled(enabled);
       resetButton.setEnabled(enabled);
   }

   /**
    * Only SELECTED events are handled. A selection change also delivers DESELECTED for the
    * previous item, which is ignored here.
    */
   public void itemStateChanged(ItemEvent e) {

      // Cards are shown by localized caption text, while createParametersTab and createInputsPanel
      // register them under page titles. The two must match, because CardLayout.show ignores
      // unknown names and leaves the old card visible.
      if (e.getSource().equals(selector) &&
          e.getStateChange() == ItemEvent.SELECTED) {
         
         ((CardLayout)parameterCards.getLayout())
             .show(parameterCards, messages.getText((Long) captionIds.get(selector.getSelectedIndex())));

          ((CardLayout)inputCards.getLayout())
                  .show(inputCards, messages.getText((Long) captionIds.get(selector.getSelectedIndex())));

          // Content cards and STOP are shown only when the newly selected entry is the host's
          // current one. Otherwise placeholders and RUN are shown.
          if (entries.get(selector.getSelectedIndex()).equals(host.getEntry())) {

            ((CardLayout)outputCards.getLayout()).last(outputCards);         
            updateSource();
            runPanel.showCurrentCard();
            ((CardLayout)resultCards.getLayout()).last(resultCards);
            
            for (int i = 0; i < host.getContext().getRowCount(); i++) {
               if (host.getContext().getRow(i).getIndex() == 46) {
                  inputTable.setData(((PriceOverlay )host.getContext().getRow(i)).getDataset(),
                                     host.getContext().getDataSet());
               }
            }
            actionButton.setText(messages.getText(TextKeys.STOP_LABEL)); 
            setButtonsEnabled(true);
            
          } else {
              ((CardLayout)outputCards.getLayout()).first(outputCards);
              runPanel.showHome();
             ((CardLayout)resultCards.getLayout())
                 .first(resultCards);
             actionButton.setText(messages.getText(TextKeys.RUN_LABEL)); 
             setButtonsEnabled(false);
          }

          // Entries whose policy value is MINUS_ONE were built as unselectable ListItems. For
          // those the action button stays disabled whatever the branch above set.
          if (!((ListItem) selector.getSelectedItem()).isSelectable()) {
             actionButton.setEnabled(false);
          } else {
             actionButton.setEnabled(true);
          }

          // The custom object box appears only for strategy 114. With no custom objects loaded,
          // there is nothing to run, so the action button is disabled.
          if (((SeriesKind) entries.get(selector.getSelectedIndex())).getId() == 114) {
             customObjectBox.setVisible(true);
             if (customObjectBox.getItemCount() <= 0 && actionButton != null) {
                 actionButton.setEnabled(false);
             }
         } else {
             customObjectBox.setVisible(false);
         }
          
      } else if (e.getSource().equals(customObjectBox) && e.getStateChange() == ItemEvent.SELECTED) {

          // Re-selecting the active custom object shows STOP. Picking a different one shows RUN,
          // so the next click checks the new object.
          if (selectedCustomObject != null && selectedCustomObject.equals(customObjectBox.getSelectedItem())) {
              actionButton.setText(messages.getText(TextKeys.STOP_LABEL));
          } else {
              actionButton.setText(messages.getText(TextKeys.RUN_LABEL));
          }
      }
   }

   /**
    * Tab positions follow the add order in createTabs: 2 is the source tab and 4 is the results
    * tab. Their content is refreshed when those tabs become visible.
    */
   public void stateChanged(ChangeEvent e) {

      int index = ((JTabbedPane)e.getSource()).getSelectedIndex();
      if (index  == 2) {

         if (!entries.get(selector.getSelectedIndex()).equals(host.getEntry())) {

            ((CardLayout)outputCards.getLayout()).first(outputCards);         
            runPanel.showHome();
         } else {
        	 updateSource();
         }
      }
      if (index  == 4) {
         if (!entries.get(selector.getSelectedIndex()).equals(host.getEntry())) {
            
        	 ((CardLayout)resultCards.getLayout()).first(resultCards);
         } else
        	 for (int i = 0; i < host.getContext().getRowCount(); i++) {
        		 if (host.getContext().getRow(i).getIndex() == 46) {
        			 inputTable.setData(((PriceOverlay )host.getContext().getRow(i)).getDataset(),
        		          		 host.getContext().getDataSet());
        		 }
        	 }
      }
   }

   /**
    * The selector must be created before the card calls, because they read its selected index.
    * createTabs creates parameterCards and inputCards, which those calls then flip to the
    * initially selected entry.
    */
   private void buildLayout() {
      
      JPanel pane = (JPanel) getContentPane();
      pane.setLayout(new StackingBorderLayout());
      Component panel1 = createSelectorPanel();
      Component panel2 = createTabs();
      ((CardLayout)parameterCards.getLayout())
          .show(parameterCards, messages.getText((Long) captionIds.get(selector.getSelectedIndex())));
      ((CardLayout)inputCards.getLayout())
          .show(inputCards, messages.getText((Long) captionIds.get(selector.getSelectedIndex())));
      pane.add(panel1, decrypt(""));
      pane.add(panel2, decrypt(""));
   }

   /**
    * The three buttons start disabled. setButtonsEnabled turns them on once an entry is active.
    */
   private JPanel createRunButtons() {

      JPanel bottomPanel = new JPanel(new StackingBorderLayout());
      JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));

      stepButton = new JButton(messages.getText(TextKeys.STEP_LABEL));
      stepButton.setActionCommand(decrypt(""));
      stepButton.addActionListener(this);
      stepButton.setEnabled(false);
      buttonRow.add(stepButton);

      runButton = new JButton(messages.getText(TextKeys.RUN_LABEL));
      runButton.setActionCommand(decrypt(""));
      runButton.addActionListener(this);
      runButton.setEnabled(false);
      buttonRow.add(runButton);

      pauseButton = new JButton(messages.getText(TextKeys.PAUSE_LABEL));
      pauseButton.setActionCommand(decrypt(""));
      pauseButton.addActionListener(this);
      pauseButton.setEnabled(false);
      buttonRow.add(pauseButton);

      bottomPanel.add(buttonRow);
      return bottomPanel;
   }


   /**
    * Built like the run buttons but placed under the inputs tab. These buttons also start
    * disabled.
    */
   private JPanel createEditButtons() {
      JPanel bottomPanel = new JPanel(new StackingBorderLayout());
      JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));

      stopButton = new JButton(messages.getText(TextKeys.STEP_LABEL));
      stopButton.setActionCommand(decrypt(""));
      stopButton.addActionListener(this);
      stopButton.setEnabled(false);
      buttonRow.add(stopButton);

      runButtonEdit = new JButton(messages.getText(TextKeys.RUN_LABEL));
      runButtonEdit.setActionCommand(decrypt(""));
      runButtonEdit.addActionListener(this);
      runButtonEdit.setEnabled(false);
      buttonRow.add(runButtonEdit);

      resetButton = new JButton(messages.getText(TextKeys.PAUSE_LABEL));
      resetButton.setActionCommand(decrypt(""));
      resetButton.addActionListener(this);
      resetButton.setEnabled(false);
      buttonRow.add(resetButton);

      bottomPanel.add(buttonRow);

      return bottomPanel;
   }
   
   /**
    * Each kept caption becomes a ListItem that is selectable unless its policy value is MINUS_ONE.
    * The action button starts enabled only when the first entry's policy value is ONE, and is then
    * disabled again if the host's view state is already ready.
    */
   private JPanel createSelectorPanel() {
      JPanel topPanel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      topPanel1.setBorder(BorderFactory.createEmptyBorder());
      Font small = new Font(decrypt(""), Font.PLAIN, 12);
      JLabel headerLbl = new JLabel(messages.getText(TextKeys.SELECTOR_LABEL));
      headerLbl.setFont(small);
      topPanel1.add(headerLbl);
      
      List items = new ArrayList();
      boolean isCurrOn = false;
      for (int i = 0; i < captionIds.size(); i++) {
         Integer curr = paramTable.getByLong((Long) captionIds.get(i));
         items.add(new ListItem(messages.getText((Long) captionIds.get(i)),
                               !ExecutionPolicy.MINUS_ONE.equals(curr)));
         // Only position 0 is examined, because the combo box initially selects its first item.
         if (i == 0 && ExecutionPolicy.ONE.equals(curr)) {
            isCurrOn = true;
         }
      }
      Object[] selectorItems = items.toArray();

      selector = new JComboBox(selectorItems);
      selector.setFont(new Font(decrypt(""), Font.PLAIN, 12));
      selector.setRenderer(new ListItemRenderer());
      if (selectorItems.length > 0) {
         selector.addActionListener(new ComboSelectionTracker(selector));
      }
      selector.addItemListener(this);
      topPanel1.add(selector);

      customObjectBox = new JComboBox();
      customObjectBox.setFont(new Font(decrypt(""), Font.PLAIN, 12));
      customObjectBox.addItemListener(this);
      // Policy key 425 set to MINUS_ONE disables the custom object box, although it can still be
      // shown.
      if (ExecutionPolicy.MINUS_ONE.equals(paramTable.getByLong(new Long(425L)))) {
          customObjectBox.setEnabled(false);
      }
      topPanel1.add(customObjectBox);

      // The custom box starts hidden unless the initially selected caption is the custom strategy
      // name. itemStateChanged handles visibility after that.
      if (!selector.getSelectedItem().toString().equals(messages.getText(TextKeys.CUSTOM_STRATEGY_NAME))) {
          customObjectBox.setVisible(false);
      }
      
      actionButton = new JButton(messages.getText(TextKeys.RUN_LABEL));
      actionButton.setActionCommand(decrypt(""));
      actionButton.addActionListener(this);
      actionButton.setEnabled(isCurrOn);

      if (host.getViewState().isReady()) {
          actionButton.setEnabled(false);
      }
      topPanel1.add(actionButton);
      JPanel topPanel2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      topPanel2.setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
      JButton button = new JButton(new ImageIcon(getClass().getResource(decrypt("")))); 
      button.setActionCommand(decrypt(""));
      button.addActionListener(this);
      topPanel2.add(button);
      helpButton = button;

      button = new JButton(new ImageIcon(getClass().getResource(decrypt("")))); 
      button.setActionCommand(decrypt(""));
      button.addActionListener(this);
      topPanel2.add(button);
      aboutButton = button;
      
      JPanel panel =  new JPanel(new GridLayout(2, 1, 0, 0));
      panel.setBorder(BorderFactory.createTitledBorder(
            messages.getText(TextKeys.SELECTOR_LABEL)));
      
      topPanel1.setOpaque(true);
      panel.add(topPanel1);

      JPanel pane = new JPanel(new StackingBorderLayout());
      pane.add(panel, decrypt(""));
      pane.add(topPanel2, decrypt(""));
      return pane;
   }

   /**
    * The order of the five tabs fixes the indices that stateChanged tests (2 and 4).
    */
   private Component createTabs() {
	   tabs = new JTabbedPane(JTabbedPane.TOP);
	   tabs.addChangeListener(this);
	   tabs.add(createParametersTab(), messages.getText(TextKeys.PARAMETERS_TAB));
	   tabs.add(createInputsPanel(),  messages.getText(TextKeys.INPUTS_TAB));      
	   tabs.add(createSourcePanel(), messages.getText(TextKeys.SOURCE_TAB));
	   tabs.add(createRunPanel(), messages.getText(TextKeys.RUN_TAB));
	   tabs.add(createResultPanel(), messages.getText(TextKeys.RESULTS_TAB));

      JPanel pane = new JPanel(new StackingBorderLayout());
      pane.add(tabs, decrypt(""));
      pane.add(logPanel, decrypt(""));

      return pane;

   }
   
   /**
    * Two cards are added: first a placeholder label chosen by view state (ready with count 0, 2 or
    * 1, otherwise not applied), then the chart. The first() and last() calls elsewhere depend on
    * exactly this order.
    */
   private Component createResultPanel() {
	   
	  resultCards = new JPanel(new CardLayout());
      SourceStatus status = host.getViewState();
      JLabel l;
      if (status.isReady() && 0 == status.getCount()) {
          l = new JLabel(messages.getText(TextKeys.STATUS_COUNT_ZERO));
      } else if (status.isReady() && 2 == status.getCount()) {
          l = new JLabel(messages.getText(TextKeys.STATUS_COUNT_TWO));
      } else if (status.isReady() && 1 == status.getCount()) {
          l = new JLabel(messages.getText(TextKeys.STATUS_COUNT_ONE));
      } else {
          l = new JLabel(messages.getText(TextKeys.NOT_APPLIED_MESSAGE));
      }
      l.setHorizontalAlignment(JLabel.CENTER);
      l.setFont(new Font(decrypt(""), Font.BOLD, 14));
      resultCards.add(l, decrypt(""));

      // Created without an overlay dataset. Row 46 data is attached later through setData.
      inputTable = new ChartPanel(null, host.getContext().getDataSet());
      resultCards.add(inputTable, decrypt(""));
      return resultCards;
   }
   
   private Component createRunPanel() {
      runPanel = new OptimizerPanel(this, host.getViewState()); 
      return runPanel;
   }

   /**
    * Uses the same two-card pattern as the result panel: the placeholder label first, then the
    * read-only source editor with its buttons last.
    */
   private Component createSourcePanel() {

      // report source
      outputCards = new JPanel(new CardLayout());
      SourceStatus status = host.getViewState();
      JLabel l;
      if (status.isReady() && 0 == status.getCount()) {
          l = new JLabel(messages.getText(TextKeys.STATUS_COUNT_ZERO));
      } else if (status.isReady() && 2 == status.getCount()) {
          l = new JLabel(messages.getText(TextKeys.STATUS_COUNT_TWO));
      } else if (status.isReady() && 1 == status.getCount()) {
          l = new JLabel(messages.getText(TextKeys.STATUS_COUNT_ONE));
      } else {
          l = new JLabel(messages.getText(TextKeys.NOT_APPLIED_MESSAGE));
      }
      l.setHorizontalAlignment(JLabel.CENTER);
      l.setFont(new Font(decrypt(""), Font.BOLD, 14));
      outputCards.add(l, decrypt(""));

      JPanel sourcePanel = new JPanel(new StackingBorderLayout());
      synchronized (editorLock) {
          sourcePane = new JEditorPane();
          sourcePane.setContentType(decrypt(""));
          sourcePane.setEditable(false);
          sourcePane.setAutoscrolls(false);
      }
      JScrollPane scroll = new JScrollPane(sourcePane);
      scroll.setAutoscrolls(false);
      
      sourcePanel.add(scroll);
      sourcePanel.add(createSourceButtons(), decrypt(""));

      outputCards.add(sourcePanel, decrypt(""));
      return outputCards;
   }

   /**
    * The two buttons start background save actions with style 0 and style 1 respectively.
    */
   private Component createSourceButtons() {
      JPanel bottomPanel = new JPanel(new StackingBorderLayout());
      JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));

      JButton b;
      b = new JButton(messages.getText(TextKeys.SOURCE_FIRST_BUTTON));
      b.setActionCommand(decrypt(""));
      b.addActionListener(this);
      buttonRow.add(b);
      firstSourceButton = b;

      b = new JButton(messages.getText(TextKeys.SOURCE_SECOND_BUTTON));
      b.setActionCommand(decrypt(""));
      b.addActionListener(this);
      buttonRow.add(b);
      secondSourceButton = b;

      bottomPanel.add(buttonRow);

      return bottomPanel;
   }

   /**
    * One card per page, registered under the page title. Page 114 gets the chart view setting and
    * a scroll pane for script inputs in place of the numbered parameter fields. inputsScroll is
    * assigned only in that branch.
    */
   private JPanel createInputsPanel() {

       JPanel inputSelector = new JPanel(new StackingBorderLayout());

       inputCards = new JPanel(new CardLayout());
       Enumeration en = parameters.getTable().elements();
       while (en.hasMoreElements()) {
           
           Page page = (Page) en.nextElement();
           Hashtable params = page.getItems();

           JPanel pane = new JPanel(new StackingBorderLayout());
           pane.add(createFlagsPanel(params), decrypt(""));
           
           if (page.getPageId() == 114) {
               JPanel newpanel = new JPanel(new StackingBorderLayout());
               newpanel.add(chartView, decrypt(""));
               inputsScroll = new JScrollPane();
               inputsScroll.setBorder(BorderFactory.createTitledBorder(
                       BorderFactory.createEtchedBorder(), decrypt("")));
               newpanel.add(inputsScroll , decrypt(""));

               pane.add(newpanel, decrypt(""));

           } else {
               pane.add(createParameterPanel(params));
           }

           inputCards.add (pane, page.getTitle()) ;
       }
       inputSelector.add(inputCards, decrypt(""));
       inputSelector.add(createEditButtons(), decrypt(""));
       return inputSelector;
   }

   /**
    * Page items 10, 11 and 12 become checkboxes, ticked when their active value equals
    * BooleanValue.TRUE. Each checkbox is registered in components so that resetFields can re-fire
    * its listener.
    */
   private Component createFlagsPanel(Hashtable params) {

      JPanel flags = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      flags.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), messages.getText(TextKeys.FLAGS_TITLE)));

      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(0, 5, 0, 5);

      ParamDescriptor paramSKP = (ParamDescriptor) params.get(new Integer(10));
      ControlListener lSKP = new ControlListener(paramSKP);
      JCheckBox skpf = new JCheckBox(paramSKP.getKey());
      skpf.setSelected(paramSKP.getActive().equals(BooleanValue.TRUE));
      skpf.addItemListener(lSKP);
      components.add(skpf);
      flags.add(skpf, gbc);
      gbc.gridy++;

      ParamDescriptor paramRVM = (ParamDescriptor) params.get(new Integer(11));
      ControlListener lRVM = new ControlListener(paramRVM);
      JCheckBox rvmf = new JCheckBox(paramRVM.getKey());
      rvmf.setSelected(paramRVM.getActive().equals(BooleanValue.TRUE));
      rvmf.addItemListener(lRVM);
      components.add(rvmf);
      flags.add(rvmf, gbc);
      gbc.gridy++;

      ParamDescriptor paramPI = (ParamDescriptor) params.get(new Integer(12));
      ControlListener lPI = new ControlListener(paramPI);
      JCheckBox pif = new JCheckBox(paramPI.getKey());
      pif.setSelected(paramPI.getActive().equals(BooleanValue.TRUE));
      pif.addItemListener(lPI);
      components.add(pif);
      flags.add(pif, gbc);

      return flags;
   }

   /**
    * Adds fields for consecutive item keys from 13 upward and stops at the first missing key. For
    * example, with items 13, 14, 15 and 17 only 13 to 15 appear. The null measure means no unit
    * label is added.
    */
   private Component createParameterPanel(Hashtable params) {

    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    panel.setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createEtchedBorder(), messages.getText(TextKeys.PARAMETERS_TITLE)));

    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 0.3;
    gbc.insets = new Insets(0, 5, 0, 5);
    int index = 13;
    while (params.get(new Integer(index)) != null) {

       addLabeledField(panel, (ParamDescriptor) params.get(new Integer(index)), gbc, null);
       gbc.gridy++;
       gbc.gridx = 0;
       index++;
    }
    return panel;
   }

   /**
    * Each page card is a 2x2 grid: items 0 to 3 in options, items 4 to 7 in the grid panel, and
    * items 8 and 9 as radio groups.
    */
   private JPanel createParametersTab() {
	   JPanel paramSelector = new JPanel(new StackingBorderLayout());
	   parameterCards = new JPanel(new CardLayout());
	   Enumeration en = parameters.getTable().elements();
	   while (en.hasMoreElements()) {

		   Page page = (Page) en.nextElement();
		   Hashtable params = page.getItems();

		   JPanel pane = new JPanel(new GridLayout(2, 2));
		   pane.add(createOptionsPanel(params));
		   pane.add(createGridPanel(params));
		   pane.add(createOptionGroup8(params));
		   pane.add(createOptionGroup9(params));

		   parameterCards.add(pane, page.getTitle());
	   }
	   paramSelector.add(parameterCards);
	   paramSelector.add(createRunButtons(), decrypt(""));

	   return paramSelector;

   }

   /**
    * Creates one radio button per choice label in column 1. The caption label spans as many rows
    * as there are labels. The button at the ChoiceValue's current index starts selected. If item 8
    * is not a ChoiceValue, the panel stays empty apart from its titled border.
    */
   private JPanel createOptionGroup8(Hashtable params) {
      JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), messages.getText(TextKeys.OPTION_GROUP_8_TITLE)));

      ParamDescriptor srcModeParam = (ParamDescriptor) params.get(new Integer(8));
      if (srcModeParam.getActive() instanceof ChoiceValue) {
         ChoiceValue udfMode = (ChoiceValue) srcModeParam.getActive();
         Vector labels = udfMode.getLabels();
         gbc.gridy = 0;
         gbc.gridx = 0;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 0.3;
         gbc.insets = new Insets(0, 5, 0, 5);
         gbc.gridheight = labels.size();
         panel.add(new JLabel(srcModeParam.getKey()), gbc);
         gbc.gridx = 1;
         gbc.weightx = 0.7;
         gbc.gridheight = 1;
         ButtonGroup group = new ButtonGroup();
         for (int i = 0; i < labels.size(); i++) {
            gbc.gridy = i;
            JRadioButton rb = new JRadioButton(labels.get(i).toString());
            rb.setName(labels.get(i).toString());
            rb.setSelected(i == udfMode.getIndex());
            // Each radio button gets its own listener bound to the same descriptor. Group 9 below
            // shares a single listener instead.
            rb.addItemListener(new ControlListener(srcModeParam));
            group.add(rb);
            panel.add(rb, gbc);
            components.add(rb);
         }
      }
      return panel;
   }

   private JPanel createOptionGroup9(Hashtable params) {
      JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), messages.getText(TextKeys.OPTION_GROUP_9_TITLE)));

      // Same layout as group 8, applied to item 9.
      ParamDescriptor colorModeParam = (ParamDescriptor) params.get(new Integer(9));
      if (colorModeParam.getActive() instanceof ChoiceValue) {
         ChoiceValue udfMode = (ChoiceValue) colorModeParam.getActive();
         Vector labels = udfMode.getLabels();
         gbc.gridy = 0;
         gbc.gridx = 0;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 0.3;
         gbc.insets = new Insets(0, 5, 0, 5);
         gbc.gridheight = labels.size();
         panel.add(new JLabel(colorModeParam.getKey()), gbc);
         gbc.gridx = 1;
         gbc.weightx = 0.7;
         gbc.gridheight = 1;
         ButtonGroup group = new ButtonGroup();
         ControlListener subListener = new ControlListener(colorModeParam);
         for (int i = 0; i < labels.size(); i++) {
            gbc.gridy = i;
            JRadioButton rb = new JRadioButton(labels.get(i).toString());
            rb.setName(labels.get(i).toString());
            rb.setSelected(i == udfMode.getIndex());
            rb.addItemListener(subListener);
            group.add(rb);
            panel.add(rb, gbc);
            components.add(rb);
         }
      }
      return panel;
   }

   /**
    * Radio buttons for item 4 fill column 0. Items 5 to 7 go in rows 0 to 2 starting at column 1,
    * and addLabeledField then places each label at column 1, its field at 2 and any unit at 3.
    */
   private Component createGridPanel(Hashtable params) {
      JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), messages.getText(TextKeys.GRID_TITLE)));

      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 0.2;
      gbc.insets = new Insets(0, 5, 0, 5);
      ParamDescriptor gridModeParam = (ParamDescriptor) params.get(new Integer(4));
      if (gridModeParam.getActive() instanceof ChoiceValue) {
         ChoiceValue udfMode = (ChoiceValue) gridModeParam.getActive();
         Vector labels = udfMode.getLabels();
         ButtonGroup group = new ButtonGroup();
         ControlListener subListener = new ControlListener(gridModeParam);
         for (int i = 0; i < labels.size(); i++) {
            gbc.gridy = i;
            JRadioButton rb = new JRadioButton(labels.get(i).toString());
            rb.setName(labels.get(i).toString());
            rb.setSelected(i == udfMode.getIndex());
            rb.addItemListener(subListener);
            group.add(rb);
            panel.add(rb, gbc);
            components.add(rb);
         }
         String aux = AppConfig.getInstance().isEnabled() ?
                      "" : "";
         gbc.gridx = 1;
         gbc.gridy = 0;
         gbc.weightx = 0.8;
         addLabeledField(panel, (ParamDescriptor) params.get(new Integer(5)),
                         gbc, messages.getText(TextKeys.UNIT_LABEL));
         gbc.gridy = 1;
         gbc.gridx = 1;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 0.8;
         addLabeledField(panel, (ParamDescriptor) params.get(new Integer(6)),
                         gbc, aux);
         gbc.gridy = 2;
         gbc.gridx = 1;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 0.8;
         addLabeledField(panel, (ParamDescriptor) params.get(new Integer(7)),
                         gbc, aux);
      }
      return panel;
   }

   /**
    * Items 0 to 3 go one per row. Each row holds the label in column 0, the field in 1 and the
    * unit text in 2.
    */
   private Component createOptionsPanel(Hashtable params) {
      JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      panel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), messages.getText(TextKeys.OPTIONS_TITLE)));
      String aux =
           AppConfig.getInstance().isEnabled() ?
           "" : "";

      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 0.5;
      gbc.insets = new Insets(0, 5, 0, 5);
      addLabeledField(panel, (ParamDescriptor) params.get(new Integer(0)),
                      gbc, aux);
      gbc.gridy = 1;
      gbc.gridx = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 0.5;
      addLabeledField(panel, (ParamDescriptor) params.get(new Integer(1)),
                      gbc, aux);
      gbc.gridy = 2;
      gbc.gridx = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 0.5;
      addLabeledField(panel, (ParamDescriptor) params.get(new Integer(2)),
                      gbc, aux);

      gbc.gridy = 3;
      gbc.gridx = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 0.5;
      addLabeledField(panel, (ParamDescriptor) params.get(new Integer(3)),
                      gbc, "");

      return panel;
   }

   /**
    * Leaves gbc.gridx two or three columns past the starting column, and leaves fill and weightx
    * changed. Callers therefore reset those before the next row. Starting at gridx 1 puts the
    * label at 1, the field at 2 and the unit at 3.
    */
   private void addLabeledField(JPanel panel, ParamDescriptor param,
                                GridBagConstraints gbc, String measure) {

      double weight = gbc.weightx;
      JLabel l = new JLabel(param.getKey(), JLabel.RIGHT);
      // Zero weight on the label lets spare width go to the field. The caller's weight is restored
      // just before the field is added.
      gbc.weightx = 0.0;
      panel.add(l, gbc);
      gbc.gridx++;

      ControlListener cl = new ControlListener(param);
      JComponent comp;
      // A ChoiceValue becomes a combo box preselected at its index. Any other value becomes a
      // 10-column text field whose listener hears both Enter and focus changes.
      if (param.getActive() instanceof ChoiceValue) {
         JComboBox f = new JComboBox();
         f.setName(decrypt(""));
         Enumeration en = ((ChoiceValue) param.getActive()).getLabels().elements();
         while (en.hasMoreElements()) {
            f.addItem(en.nextElement());
         }
         f.setSelectedIndex(((ChoiceValue) param.getActive()).getIndex());
         f.addItemListener(cl);
         comp = f;
      } else {
         JTextField f = new JTextField(param.toText(), 10);
         comp =f;
         f.addActionListener(cl);
         f.addFocusListener(cl);
      }
      components.addElement(comp);
      gbc.weightx = weight;
      panel.add(comp, gbc);
      gbc.gridx++;

      if (measure != null) {
         JLabel unit = new JLabel(measure, JLabel.LEFT);
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 0.0;
         panel.add(unit, gbc);
      }
   }

   /**
    * Example: if the policy hides the second caption, itemValues starts [101, 103, ...] and the
    * map holds 101 -> 0 and 103 -> 1. Because defaultValues has no repeated ids, each key is
    * distinct.
    */
   private Hashtable buildIndexMap() {
      Hashtable result = new Hashtable();
      for (int i = 0; i < itemValues.size(); i++) {
         result.put(itemValues.get(i), new Integer(i));
      }
      return result;
   }
   
   /**
    * One strategy object is created per kept id, in selector order, so
    * entries.get(selector.getSelectedIndex()) is the selected strategy.
    */
   private List buildEntryList() {
      List result = new ArrayList();
      for (int i = 0; i < itemValues.size(); i++) {
         result.add(StrategyFactory2.createStrategy(((Integer) itemValues.get(i)).intValue()));
      }
      return result;
   }

   /**
    * true validates every pending edit in the page table. false discards them and pushes the
    * stored values back into the controls.
    */
   void setRunning(boolean running) {

      if (running) {
         parameters.validateAll();
      } else {
         parameters.discardAllPending();
         resetFields();
      }
   }

   /**
    * Replays each registered control's state through its own listeners. Text fields are emptied
    * and then fire an action event, and toggle buttons and combo boxes receive a synthetic event
    * that always reports SELECTED whatever the control's actual state.
    */
   public void resetFields() {

      for (int i = 0; i < components.size(); i++) {

    	  // A scroll pane wrapping a text area is refilled from page 114 item 13.
    	  if (components.elementAt(i) instanceof JScrollPane) {
    		  Component comp = (Component) ((JScrollPane)components.elementAt(i)).getViewport().getView();
    		  if (comp instanceof JTextArea) {
    			  Page customPage = parameters.findPage(114);
    			  
    			  ((JTextArea) comp).setText(customPage.getItem(new Integer(13)).getActive().toString());
    		  }
    	  } else if (components.elementAt(i) instanceof JTextField) {
             JTextField fld = (JTextField) components.elementAt(i);
             fld.setText(null);
             fld.postActionEvent();
          } else if (components.elementAt(i) instanceof Choice) {
             Choice chc = (Choice) components.elementAt(i);
             chc.dispatchEvent(new ItemEvent(chc, ItemEvent.ITEM_STATE_CHANGED,
                                             null, ItemEvent.SELECTED));
          } else if (components.elementAt(i) instanceof JRadioButton) {
             JRadioButton rb = (JRadioButton) components.elementAt(i);
             ItemListener[] listeners = (ItemListener[]) rb.getListeners(ItemListener.class);
             ItemEvent ev = new ItemEvent(rb, ItemEvent.ITEM_STATE_CHANGED,
                                          null, ItemEvent.SELECTED);
             for (int j = 0; j < listeners.length; j++) {
                listeners[j].itemStateChanged(ev);
             }
          } else if (components.elementAt(i) instanceof JCheckBox) {
             JCheckBox rb = (JCheckBox) components.elementAt(i);
             ItemListener[] listeners = (ItemListener[]) rb.getListeners(ItemListener.class);
             ItemEvent ev = new ItemEvent(rb, ItemEvent.ITEM_STATE_CHANGED,
                                          null, ItemEvent.SELECTED);
             for (int j = 0; j < listeners.length; j++) {
                listeners[j].itemStateChanged(ev);
             }
          } else if (components.elementAt(i) instanceof JComboBox) {
             JComboBox cb = (JComboBox) components.elementAt(i);
             ItemListener[] listeners = (ItemListener[]) cb.getListeners(ItemListener.class);
             ItemEvent ev = new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED,
                                          null, ItemEvent.SELECTED);
             for (int j = 0; j < listeners.length; j++) {
                listeners[j].itemStateChanged(ev);
             }
          }
      }
      this.repaint();
   }

   /**
    * Refreshes only when the selected entry is the host's current one. Otherwise the editor keeps
    * its previous text. The caret is moved to 0 so the report is shown from the top.
    */
   final void updateSource() {

      if (entries.get(selector.getSelectedIndex()).equals(host.getEntry())) {

         OrderOverlay source1 = ((SeriesStrategy)
                                 entries.get(selector.getSelectedIndex())).getOutput();
         
         StringBuffer source = sourceFormatter.fillTemplate(source1.getSeries());
         sourcePane.setText(source.toString());
         sourcePane.setCaretPosition(0);
      }
   }

   /**
    * Each call starts a new thread. The style value (0 or 1) comes from the two source buttons.
    */
   private void runInBackground(int style) {
      SaveChartAction action = new SaveChartAction(this, style, this);
      Thread thread = new Thread(action);
      thread.start();
   }

   /**
    * Drops references to the host, panels, entries, formatters and choosers, and removes all
    * children before the superclass disposes the window.
    */
   public void dispose() {

      host = null;
      runPanel = null;
      parameterCards = null;
      inputCards = null;
      outputCards = null;
      resultCards = null;
      inputTable = null;
      if (entries != null) {
         entries.clear();
         entries = null;
      }
      sourceFormatter = null;
      resultHelper = null;
      openChooser = null;
      saveChooser = null;
      parameters = null;
      removeAll();
      super.dispose();
   }

   /**
    * Copies the host's bar series into an array and calculates a fresh strategy with the context
    * threshold. The result goes to the run panel together with the strategy's page. For id 114,
    * the current inputs from inputsView are also passed after going through
    * Input.cloneInputsArray, so inputsView must already be built.
    */
   void runSignal(boolean checkTop) {
       SeriesStrategy strategy = (SeriesStrategy)entries.get(selector.getSelectedIndex());
       StrategyBase calcStrategy = StrategyFactory.createStrategy(strategy.getOutput().getIndex(), host.getContext().getTitle(), logPanel);
       BarSeries barSeries = host.getContext().getDataSet();
       Bar[] bars = new Bar[barSeries.getSize()];
       for (int i = 0; i < barSeries.getSize(); i++) {
           bars[i] = barSeries.getBar(i);
       }
       calcStrategy.calculate(bars, host.getContext().getThreshold());

       if (strategy.getId() != 114) {
           runPanel.loadParameters(calcStrategy, parameters.findPage(strategy.getId()), checkTop);
       } else {
           runPanel.loadParameters(calcStrategy, parameters.findPage(strategy.getId()), Input.cloneInputsArray(inputsView.getInputs()), checkTop);
       }

    }

    /**
     * Shows the inputs from the last engine response in a new table inside the custom inputs
     * scroll pane. The array is passed through Input.cloneInputsArray before the table receives
     * it.
     */
    public void loadInputs() {

    	   Input[] inputs = Input.cloneInputsArray(signalResult.getResponse().getInputs());
           inputsView = new InputTable(inputs);
           inputsScroll.getViewport().setView(inputsView);
           inputsScroll.revalidate();
    }

    // XOR-decodes an obfuscated string literal with a five-value repeating key
    private static String decrypt(String str) {
        char[] chars = str.toCharArray();
        int charsLength = chars.length;

        // Position i uses key i mod 5, so positions 0, 5 and 10 all use 7. The length is
        // unchanged, and applying the method twice returns the original text because XOR undoes
        // itself.
        for (int i = 0; i < charsLength; i++) {
            switch (i % 5) {
                case 0: {
                    chars[i] ^= 7;
                    break;
                }
                case 1: {
                    chars[i] ^= 'c';
                    break;
                }
                case 2: {
                    chars[i] ^= 'a';
                    break;
                }
                case 3: {
                    chars[i] ^= 20;
                    break;
                }
                default: {
                    chars[i] ^= 'w';
                    break;
                }
            }
        }

        return new String(chars);
    }
}
