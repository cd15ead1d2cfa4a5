/*
 * Upgrades an older configuration map in place by turning its positional option lists into maps
 * with fixed integer keys. upgrade is the entry point: it converts each series's options under key
 * 25, each axis's options under key 36, the tech-note list and the timebase list under key 35.
 * Axes are handled by convertAxis, which fills in missing entries with addIfAbsent or
 * createDefaults and then hands the result to storeIndexedValues or storeEntries. storeEntries
 * stores the map and then calls convertAxis again for any nested axes under key 33, so the
 * conversion walks the whole axis tree. Every helper changes the caller's maps and lists directly
 * and returns nothing, except toIntegerList and createDefaults.
 */
package indicators;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ConfigUpgrader {
  // Converts the list-based settings of an older configuration into keyed maps.
  public void upgrade(HashMap hashCfg) {
    hashCfg.put(ConfigKeys.version, new Integer(1));
    // Key 0 holds the list of plot maps. Each plot map is keyed by Integer 0 through size-1, and
    // each value is a series map.
    List plotList = (List)hashCfg.get(new Integer(0));
    if (plotList != null) {
      for (int i = 0; i < plotList.size(); i++) {
        HashMap hashPlot = (HashMap)plotList.get(i);
        // Null plot entries are skipped. The inner loop expects the keys of a plot to run from 0
        // up to its size minus one.
        if (hashPlot != null)
          for (int j = 0; j < hashPlot.size(); j++)
            convertSeries((HashMap)hashPlot.get(new Integer(j)));
      } 
    }
    // Only top-level axes are converted here. Their nested axes are reached through storeEntries.
    List axisList = (List)hashCfg.get(new Integer(33));
    for (int j = 0; j < axisList.size(); j++)
      convertAxis((HashMap)axisList.get(j)); 
    HashMap hashTechNote = (HashMap)hashCfg.get(new Integer(26));
    if (hashTechNote != null) {
      // Only the first element of the tech-note list is kept. It is stored under key 20000 of a
      // new map, which replaces the list at key 36, so the list must have at least one element.
      List listTechNote = (List)hashTechNote.get(new Integer(36));
      HashMap hashTechNoteNew = new HashMap();
      hashTechNoteNew.put(new Integer(20000), listTechNote.get(0));
      hashTechNote.put(new Integer(36), hashTechNoteNew);
    } 
    HashMap hM = new HashMap();
    List listTimebase = (List)hashCfg.get(new Integer(35));
    // Without a timebase list, key 35 is left unchanged, but the series, axes and tech note above
    // have already been converted.
    if (listTimebase == null)
      return; 
    hM = new HashMap();
    if (listTimebase != null) {
      // The first sixteen entries are required, and index i maps to key 101 + i, so
      // listTimebase.get(4) is stored under 105.
      hM.put(new Integer(101), listTimebase.get(0));
      hM.put(new Integer(102), listTimebase.get(1));
      hM.put(new Integer(103), listTimebase.get(2));
      hM.put(new Integer(104), listTimebase.get(3));
      hM.put(new Integer(105), listTimebase.get(4));
      hM.put(new Integer(106), listTimebase.get(5));
      hM.put(new Integer(107), listTimebase.get(6));
      hM.put(new Integer(108), listTimebase.get(7));
      hM.put(new Integer(109), listTimebase.get(8));
      hM.put(new Integer(110), listTimebase.get(9));
      hM.put(new Integer(111), listTimebase.get(10));
      hM.put(new Integer(112), listTimebase.get(11));
      hM.put(new Integer(113), listTimebase.get(12));
      hM.put(new Integer(114), listTimebase.get(13));
      hM.put(new Integer(115), listTimebase.get(14));
      hM.put(new Integer(116), listTimebase.get(15));
      // Entries missing from older configurations get default values.
      if (listTimebase.size() > 16) {
        // Each extra index that is present maps to key 101 + index. The first missing one and all
        // keys after it, up to 121, get a default: Byte 0, except key 119, which gets Integer 0.
        // For a list of size 18, keys 117 and 118 are copied, 119 becomes Integer 0, and 120 and
        // 121 become Byte 0. Entries past index 20 are not copied.
        hM.put(new Integer(117), listTimebase.get(16));
        if (listTimebase.size() > 17) {
          hM.put(new Integer(118), listTimebase.get(17));
          if (listTimebase.size() > 18) {
            hM.put(new Integer(119), listTimebase.get(18));
            if (listTimebase.size() > 19) {
              hM.put(new Integer(120), listTimebase.get(19));
              if (listTimebase.size() > 20) {
                hM.put(new Integer(121), listTimebase.get(20));
              } else {
                hM.put(new Integer(121), new Byte((byte)0));
              } 
            } else {
              hM.put(new Integer(120), new Byte((byte)0));
              hM.put(new Integer(121), new Byte((byte)0));
            } 
          } else {
            hM.put(new Integer(119), new Integer(0));
            hM.put(new Integer(120), new Byte((byte)0));
            hM.put(new Integer(121), new Byte((byte)0));
          } 
        } else {
          hM.put(new Integer(118), new Byte((byte)0));
          hM.put(new Integer(119), new Integer(0));
          hM.put(new Integer(120), new Byte((byte)0));
          hM.put(new Integer(121), new Byte((byte)0));
        } 
      } else {
        hM.put(new Integer(117), new Byte((byte)0));
        hM.put(new Integer(118), new Byte((byte)0));
        hM.put(new Integer(119), new Integer(0));
        hM.put(new Integer(120), new Byte((byte)0));
        hM.put(new Integer(121), new Byte((byte)0));
      } 
    } 
    // The keyed map replaces the list under the same key 35.
    hashCfg.put(new Integer(35), hM);
  }
  
  /**
   * Reads the series type from key 13 and the positional options from key 25, copies the options
   * into a new map keyed from 200 upward according to the type, and puts that map back under key
   * 25. Key 200 always receives a new list holding the first one or two options. For a type with
   * no case, the options list is replaced by an empty map. Each case needs the options list to
   * hold every index it reads.
   */
  private void convertSeries(HashMap hashSeries) {
    int seriesType = ((Integer)hashSeries.get(new Integer(13))).intValue();
    List listOptions = (List)hashSeries.get(new Integer(25));
    HashMap<Integer, Object> hashSeriesNew = new HashMap<Integer, Object>();
    ArrayList firstValues;
    ArrayList L;
    ArrayList D;
    switch (seriesType) {
      case 3:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(201), listOptions.get(1));
        hashSeriesNew.put(new Integer(202), listOptions.get(2));
        hashSeriesNew.put(new Integer(203), listOptions.get(3));
        hashSeriesNew.put(new Integer(204), listOptions.get(4));
        hashSeriesNew.put(new Integer(205), listOptions.get(5));
        // Index 6 is optional for type 3 and defaults to Byte 0.
        if (listOptions.size() > 6) {
          hashSeriesNew.put(new Integer(206), listOptions.get(6));
        } else {
          hashSeriesNew.put(new Integer(206), new Byte((byte)0));
        } 
        break;
      case 4:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(201), listOptions.get(1));
        hashSeriesNew.put(new Integer(202), listOptions.get(2));
        hashSeriesNew.put(new Integer(203), listOptions.get(3));
        hashSeriesNew.put(new Integer(204), listOptions.get(4));
        L = new ArrayList();
        D = new ArrayList();
        // Indices 5 to 22 are split in pairs: the odd index goes to L and the following even index
        // to D. This gives nine entries each under keys 207 and 208, with index 23 under 209, so
        // at least 24 options are needed.
        L.add(listOptions.get(5));
        D.add(listOptions.get(6));
        L.add(listOptions.get(7));
        D.add(listOptions.get(8));
        L.add(listOptions.get(9));
        D.add(listOptions.get(10));
        L.add(listOptions.get(11));
        D.add(listOptions.get(12));
        L.add(listOptions.get(13));
        D.add(listOptions.get(14));
        L.add(listOptions.get(15));
        D.add(listOptions.get(16));
        L.add(listOptions.get(17));
        D.add(listOptions.get(18));
        L.add(listOptions.get(19));
        D.add(listOptions.get(20));
        L.add(listOptions.get(21));
        D.add(listOptions.get(22));
        hashSeriesNew.put(new Integer(207), L);
        hashSeriesNew.put(new Integer(208), D);
        hashSeriesNew.put(new Integer(209), listOptions.get(23));
        break;
      case 5:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        firstValues.add(listOptions.get(1));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(201), listOptions.get(2));
        break;
      case 6:
      case 7:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        hashSeriesNew.put(new Integer(200), firstValues);
        // For types 6 and 7, index 1 goes to key 210 and index 2 to key 201. This is the reverse
        // of the order used for types 8 and 9.
        hashSeriesNew.put(new Integer(210), listOptions.get(1));
        hashSeriesNew.put(new Integer(201), listOptions.get(2));
        break;
      case 8:
      case 9:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        firstValues.add(listOptions.get(1));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(201), listOptions.get(2));
        hashSeriesNew.put(new Integer(210), listOptions.get(3));
        break;
      case 10:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(211), listOptions.get(1));
        hashSeriesNew.put(new Integer(212), listOptions.get(2));
        break;
      case 11:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(201), listOptions.get(1));
        // Type 11 has no entry under key 202, and its indices 2 and 3 go to keys 203 and 204.
        hashSeriesNew.put(new Integer(203), listOptions.get(2));
        hashSeriesNew.put(new Integer(204), listOptions.get(3));
        break;
      case 12:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(201), listOptions.get(1));
        hashSeriesNew.put(new Integer(203), listOptions.get(2));
        hashSeriesNew.put(new Integer(204), listOptions.get(3));
        hashSeriesNew.put(new Integer(213), listOptions.get(4));
        break;
      case 13:
      case 14:
      case 15:
      case 16:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(201), listOptions.get(1));
        hashSeriesNew.put(new Integer(202), listOptions.get(2));
        hashSeriesNew.put(new Integer(203), listOptions.get(3));
        hashSeriesNew.put(new Integer(204), listOptions.get(4));
        // Types 13 to 16 share the layout of type 3 for indices 0 to 4 and then add keys 214 and
        // 215.
        hashSeriesNew.put(new Integer(214), listOptions.get(5));
        hashSeriesNew.put(new Integer(215), listOptions.get(6));
        break;
      case 17:
      case 18:
      case 19:
      case 20:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(201), listOptions.get(1));
        hashSeriesNew.put(new Integer(202), listOptions.get(2));
        hashSeriesNew.put(new Integer(203), listOptions.get(3));
        hashSeriesNew.put(new Integer(204), listOptions.get(4));
        L = new ArrayList();
        D = new ArrayList();
        // Three L/D pairs come from indices 5 to 10, and index 11 goes to key 209, so these types
        // need at least 12 options.
        L.add(listOptions.get(5));
        D.add(listOptions.get(6));
        L.add(listOptions.get(7));
        D.add(listOptions.get(8));
        L.add(listOptions.get(9));
        D.add(listOptions.get(10));
        hashSeriesNew.put(new Integer(207), L);
        hashSeriesNew.put(new Integer(208), D);
        hashSeriesNew.put(new Integer(209), listOptions.get(11));
        break;
      case 21:
        firstValues = new ArrayList();
        firstValues.add(listOptions.get(0));
        hashSeriesNew.put(new Integer(200), firstValues);
        hashSeriesNew.put(new Integer(201), listOptions.get(1));
        hashSeriesNew.put(new Integer(202), listOptions.get(2));
        hashSeriesNew.put(new Integer(203), listOptions.get(3));
        hashSeriesNew.put(new Integer(204), listOptions.get(4));
        L = new ArrayList();
        // Type 21 puts nine consecutive options, indices 5 to 13, into one list under key 208 and
        // sets no key 207.
        L.add(listOptions.get(5));
        L.add(listOptions.get(6));
        L.add(listOptions.get(7));
        L.add(listOptions.get(8));
        L.add(listOptions.get(9));
        L.add(listOptions.get(10));
        L.add(listOptions.get(11));
        L.add(listOptions.get(12));
        L.add(listOptions.get(13));
        hashSeriesNew.put(new Integer(208), L);
        break;
    } 
    hashSeries.put(new Integer(25), hashSeriesNew);
  }
  
  /**
   * Reads the axis type from key 11 and the option list from key 36. Most types fill in a missing
   * colour setting at a type-specific index and then store the list under keys 20000 + index.
   * Types 17, 18, 20, 21, 22, 37, 43, 45 and 55 instead go through createDefaults. Key 11 must
   * hold an Integer.
   */
  private void convertAxis(HashMap hashAxis) {
    int typeGrid = ((Integer)hashAxis.get(new Integer(11))).intValue();
    List listOptions = (List)hashAxis.get(new Integer(36));
    if (listOptions == null)
      return; 
    HashMap<Integer, Object> hashAxisNew = new HashMap<Integer, Object>();
    Object data;
    int[][] intM;
    List newD;
    List internalL;
    switch (typeGrid) {
      case 0:
        data = listOptions.get(0);
        if (data instanceof int[])
          listOptions.set(0, toIntegerList((int[])data)); 
        addIfAbsent(listOptions, 2, data);
        data = listOptions.get(2);
        if (data instanceof int[])
          listOptions.set(2, toIntegerList((int[])data)); 
        addIfAbsent(listOptions, 3, new Color[] { Color.red, Color.yellow, Color.magenta, new Color(3236863) });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 1:
        addIfAbsent(listOptions, 1, new Color[] { Color.white });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 2:
        addIfAbsent(listOptions, 2, new Color[] { Color.red, Color.white, new Color(3236863) });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 3:
        addIfAbsent(listOptions, 0, new Color[] { Color.white });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 4:
        data = listOptions.get(0);
        if (data instanceof int[])
          listOptions.set(0, toIntegerList((int[])data)); 
        addIfAbsent(listOptions, 2, data);
        data = listOptions.get(2);
        if (data instanceof int[])
          listOptions.set(2, toIntegerList((int[])data)); 
        addIfAbsent(listOptions, 3, new Color[] { Color.red, Color.yellow, Color.magenta, new Color(3236863) });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 5:
        addIfAbsent(listOptions, 3, new Color[] { Color.red, new Color(16762880), new Color(3236863) });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 6:
        addIfAbsent(listOptions, 3, new Color[] { Color.white });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 7:
        addIfAbsent(listOptions, 4, new Color[] { Color.white, new Color(3236863), Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 9:
        addIfAbsent(listOptions, 3, new Color[] { Color.white });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 10:
        addIfAbsent(listOptions, 2, new Color[] { Color.white });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 11:
        addIfAbsent(listOptions, 4, new Color[] { Color.white, Color.red, Color.green, Color.magenta });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 12:
        addIfAbsent(listOptions, 3, new Color[] { Color.white, new Color(65280), new Color(255, 0, 255) });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 13:
        addIfAbsent(listOptions, 2, new Color[] { Color.white });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 14:
        addIfAbsent(listOptions, 5, new Color[] { Color.white, Color.red, Color.green, Color.magenta });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 15:
        addIfAbsent(listOptions, 2, new Color[] { Color.white, Color.red, new Color(12632256) });
        addIfAbsent(listOptions, 3, new Byte((byte)0));
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 16:
        addIfAbsent(listOptions, 1, new Color[] { Color.white });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 17:
        // For type 17, the defaults map itself replaces key 36, with no extra 20000 wrapper.
        storeEntries(hashAxis, createDefaults(listOptions));
        break;
      case 18:
      case 37:
      case 43:
      case 55:
        // For these types, the whole defaults map sits under key 20000 of the new options map.
        hashAxisNew.put(new Integer(20000), createDefaults(listOptions));
        storeEntries(hashAxis, hashAxisNew);
        break;
      case 20:
      case 21:
      case 22:
      case 45:
        // remove(0) is called twice, which takes the first two options and shifts the rest down by
        // two. The indices that createDefaults fills in therefore refer to the original indices 4
        // and up. The list needs at least two elements.
        hashAxisNew.put(new Integer(20000), listOptions.remove(0));
        hashAxisNew.put(new Integer(20001), listOptions.remove(0));
        hashAxisNew.put(new Integer(20002), createDefaults(listOptions));
        storeEntries(hashAxis, hashAxisNew);
        break;
      case 23:
        addIfAbsent(listOptions, 4, new Color[] { Color.white, Color.red, Color.green, Color.magenta });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 24:
        data = listOptions.get(0);
        if (data instanceof int[])
          listOptions.set(0, toIntegerList((int[])data)); 
        addIfAbsent(listOptions, 1, new Color[] { Color.green, new Color(3236863), Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 25:
        addIfAbsent(listOptions, 2, new Color[] { new Color(3236863), Color.red, Color.green });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 26:
        addIfAbsent(listOptions, 1, new Color[] { Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 27:
        addIfAbsent(listOptions, 1, new Color[] { new Color(16228864), Color.magenta, new Color(3236863), Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 28:
        addIfAbsent(listOptions, 2, new Color[] { Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 29:
        addIfAbsent(listOptions, 5, new Color[] { Color.red, new Color(3236863) });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 30:
        addIfAbsent(listOptions, 2, new Color[] { Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 31:
        addIfAbsent(listOptions, 2, new Color[] { Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 32:
        addIfAbsent(listOptions, 3, new Color[] { Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 33:
        addIfAbsent(listOptions, 3, new Color[] { new Color(3236863), Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 34:
        addIfAbsent(listOptions, 1, new Color[] { Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 35:
        addIfAbsent(listOptions, 1, new Color[] { Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 44:
        data = listOptions.get(0);
        // Replaces an int matrix by a list of Integer lists.
        if (data instanceof int[][]) {
          intM = (int[][])data;
          newD = new ArrayList();
          internalL = null;
          // Each row keeps its own length, so ragged matrices keep their shape.
          for (int ij = 0; ij < intM.length; ij++) {
            internalL = new ArrayList();
            for (int jk = 0; jk < intM[ij].length; jk++)
              internalL.add(new Integer(intM[ij][jk])); 
            newD.add(internalL);
          } 
          listOptions.set(0, newD);
        } 
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 56:
        addIfAbsent(listOptions, 0, new Color[] { new Color(16228864) });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 211:
        addIfAbsent(listOptions, 0, new Color[] { new Color(3236351), Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 215:
        addIfAbsent(listOptions, 2, new Color[] { Color.red, new Color(3236351) });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 219:
        addIfAbsent(listOptions, 4, new Color[] { Color.red });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      case 223:
        addIfAbsent(listOptions, 2, new Color[] { Color.white });
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
      default:
        // Types with no case of their own, such as 8 or 19, are stored by index with no defaults
        // added.
        storeIndexedValues(hashAxis, hashAxisNew, listOptions);
        break;
    } 
  }
  
  // Appends the value only when the list has no element at the given index yet.
  private void addIfAbsent(List l, int index, Object data) {
    // The value is appended at the end, so it lands at the given index only when the list size
    // equals that index. With size 1 and index 3, it becomes index 1. A list already longer than
    // the index is left untouched.
    if (l.size() - 1 < index)
      l.add(data); 
  }
  
  /**
   * Boxes each element in order. An empty array gives an empty list.
   */
  private List toIntegerList(int[] intArr) {
    List<Integer> listInteger = new ArrayList();
    for (int i = 0; i < intArr.length; i++)
      listInteger.add(new Integer(intArr[i])); 
    return listInteger;
  }
  
  // Stores each list element under key 20000 plus its index.
  private void storeIndexedValues(HashMap hashAxis, HashMap hashAxisNew, List listOptions) {
    // Keys follow list positions, so index 3 is stored under 20003. Any addIfAbsent calls must
    // therefore run before this step.
    for (int i = 0; i < listOptions.size(); i++) {
      Object currentObj = listOptions.get(i);
      hashAxisNew.put(new Integer(20000 + i), currentObj);
    } 
    storeEntries(hashAxis, hashAxisNew);
  }
  
  // Stores the converted options and converts any nested axes.
  private void storeEntries(HashMap hashAxis, HashMap hashAxisNew) {
    hashAxis.put(new Integer(36), hashAxisNew);
    // Each nested axis goes back through convertAxis, so the recursion goes as deep as the axis
    // tree, and each nested axis needs its own key 11.
    if (hashAxis.get(new Integer(33)) != null) {
      List listAxis = (List)hashAxis.get(new Integer(33));
      for (int k = 0; k < listAxis.size(); k++)
        convertAxis((HashMap)listAxis.get(k)); 
    } 
  }
  
  /**
   * Fills missing option indices 2 to 9 with defaults, makes the colour setting at index 3 an
   * eight-entry list when it is shorter, and returns a new map keyed 20000 + index. The given list
   * is also changed in place, which callers such as the type 20 case rely on for nothing beyond
   * the returned map.
   */
  private HashMap createDefaults(List listOptions) {
    addIfAbsent(listOptions, 2, new Byte((byte)0));
    // Arrays.asList gives a fixed-size list that allows set but not add. A new one is built on
    // each call, so overwriting its entries does not affect later calls.
    List defaultColorList = Arrays.asList(new Color[] { Color.white, Color.green, Color.red, Color.green, Color.red, Color.white, new Color(13565951), new Color(132) });
    addIfAbsent(listOptions, 3, defaultColorList);
    Object colorsList = listOptions.get(3);
    // Shorter color settings are completed with the default colors.
    if (colorsList instanceof Color[]) {
      Color[] colors = (Color[])colorsList;
      // Stored colours overwrite the defaults from the front, so a three-colour array keeps its
      // three colours followed by the last five defaults. An array of eight or more colours is
      // left as it is, still an array.
      if (defaultColorList.size() > colors.length) {
        for (int u = 0; u < colors.length; u++)
          defaultColorList.set(u, colors[u]); 
        listOptions.set(3, defaultColorList);
      } 
    } else if (colorsList instanceof List) {
      List list = (List)colorsList;
      int size = list.size();
      if (defaultColorList.size() > size) {
        for (int u = 0; u < size; u++)
          defaultColorList.set(u, (Color)list.get(u)); 
        listOptions.set(3, defaultColorList);
      } 
    } else {
      // Any other value at index 3, including null, is replaced by the full default list.
      listOptions.set(3, defaultColorList);
    } 
    // Indices 4 to 9 get defaults only when absent, and each appends at the end, as addIfAbsent
    // does.
    addIfAbsent(listOptions, 4, new Boolean(true));
    addIfAbsent(listOptions, 5, new Double(Double.POSITIVE_INFINITY));
    addIfAbsent(listOptions, 6, new Double(Double.NEGATIVE_INFINITY));
    addIfAbsent(listOptions, 7, new Boolean(true));
    addIfAbsent(listOptions, 8, new Integer(1));
    addIfAbsent(listOptions, 9, new Integer(4));
    HashMap<Object, Object> timebase = new HashMap<Object, Object>();
    // A list of ten options gives keys 20000 to 20009.
    for (int i = 0; i < listOptions.size(); i++) {
      Object currentObj = listOptions.get(i);
      timebase.put(new Integer(20000 + i), currentObj);
    } 
    return timebase;
  }
}
