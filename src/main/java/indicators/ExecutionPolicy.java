/*
 * Holds integer settings read from an XML document obtained through DocumentSourceRegistry for a
 * source name, and serves them through lookup maps keyed by name, index, code, long key, alternate
 * code and attribute value. The constructor walks the children of the document's first node and
 * passes matching sections to loadValues, loadEntries or loadSettings; these fill the maps and
 * register some text nodes in StringTable. Element and attribute names are compared against
 * results of decryptString. getInstance keeps one shared instance and rebuilds it whenever a
 * different source name is requested. Every getter returns ZERO for an absent key, so callers
 * never receive null.
 */
package indicators;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/// SingletonClass: manager Execution Policy settings
public class ExecutionPolicy {
    /**
     * These shared objects are the getters' defaults, and loadEntries compares the result of
     * getByIndex(42) against ONE and ZERO with == and !=, so object identity matters, not only
     * value.
     */
    public static final Integer MINUS_ONE = new Integer(-1);

    public static final Integer ZERO = new Integer(0);

    public static final Integer ONE = new Integer(1);

    /**
     * Filled only by loadEntries, keyed by a Long parsed from an entry attribute.
     */
    private HashMap byLongKey;

    /**
     * Maps a tag attribute to its value; filled by loadValues, plus one fixed name written by
     * loadEntries.
     */
    private HashMap namedValues;

    /**
     * Filled only by loadEntries, keyed by the parsed code attribute.
     */
    private HashMap byCode;

    /**
     * Written by both loaders; a later write with the same key replaces the earlier value.
     */
    private HashMap byAttrValue;

    /**
     * Filled only by loadValues.
     */
    private HashMap byAltCode;

    /**
     * Created at declaration, unlike the other maps; loadValues fills it, and loadEntries may
     * overwrite key 42.
     */
    private HashMap byIndex = new HashMap();

    /**
     * Compared in getInstance to decide whether to rebuild; it may be null.
     */
    private String sourceName;

    private static ExecutionPolicy instance = null;

    /**
     * Reachable only through getInstance. If the document is null, every map stays empty and each
     * getter returns its default.
     */
    private ExecutionPolicy(String sourceName) {
        this.namedValues = new HashMap();
        this.byLongKey = new HashMap();
        this.byCode = new HashMap();
        this.byAttrValue = new HashMap();
        this.byAltCode = new HashMap();

        this.sourceName = sourceName;
        Document doc = DocumentSourceRegistry.acquire(sourceName, false).getDocument();

        if (doc != null) {
            NodeList lstRoot = doc.getChildNodes();
            // Assumes the document's first child node is the settings root.
            Node nRoot = lstRoot.item(0);
            NodeList lstSettings = nRoot.getChildNodes();
            String sName;

            for (int i = 0; i < lstSettings.getLength(); i++) {
                sName = lstSettings.item(i).getNodeName();

                if (sName.startsWith(""))
                    continue;

                if (sName.equals(decryptString("")))
                    loadValues(lstSettings.item(i).getChildNodes());
                else if (sName.equals(decryptString("")))
                    loadEntries(lstSettings.item(i).getChildNodes());
                else if (sName.equals(decryptString("")))
                    loadSettings(lstSettings.item(i).getChildNodes());
			}
		}
	}

    /**
     * Each matching setting element must carry the looked-up attribute, otherwise getNodeValue is
     * called on null. Its children are scanned, and the first text child of each match is
     * registered under key800, key900 or key1000; the three checks are separate ifs, not else-ifs.
     */
    private void loadSettings(NodeList list) {
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            String nodeName = node.getNodeName();

            if (nodeName.startsWith("") || !nodeName.equals(decryptString("")))
                continue;

            Node oAttr = node.getAttributes().getNamedItem(decryptString(""));
            String sTag = oAttr.getNodeValue();
            NodeList lstValues = node.getChildNodes();

            for (int j = 0; j < lstValues.getLength(); j++) {
                node = lstValues.item(j);

                if (!node.getNodeName().equals(decryptString("")))
                    continue;

                oAttr = node.getAttributes().getNamedItem(decryptString(""));

                if (oAttr != null) {
                    if (oAttr.getNodeValue().equals(decryptString("")))
                        StringTable.register(StringTable.key800, node.getChildNodes().item(0).getNodeValue());
                    if (oAttr.getNodeValue().equals(decryptString("")))
                        StringTable.register(StringTable.key900, node.getChildNodes().item(0).getNodeValue());
                    if (oAttr.getNodeValue().equals(decryptString("")))
                        StringTable.register(StringTable.key1000, node.getChildNodes().item(0).getNodeValue());
                }
            }
        }
    }

    /**
     * Each value element yields one Integer, stored under its tag and, when present, under its
     * index, alternate code and attribute value; nested group elements are handled by recursion
     * into the same maps.
     */
    private void loadValues(NodeList list) {
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            String nodeType = node.getNodeName();

            if (nodeType.startsWith(""))
                continue;

            if (nodeType.equals(decryptString(""))) {
                Node oAttr = node.getAttributes().getNamedItem(decryptString(""));
                String sTag = oAttr.getNodeValue();

                oAttr = node.getAttributes().getNamedItem(decryptString(""));
                String sIndex = oAttr != null ? oAttr.getNodeValue() : null;

                oAttr = node.getAttributes().getNamedItem(decryptString(""));
                String sValue = oAttr != null ? oAttr.getNodeValue() : null;

                oAttr = node.getAttributes().getNamedItem(decryptString(""));
                String sAltCode = oAttr != null ? oAttr.getNodeValue() : null;

                NodeList lstValues = node.getChildNodes();
                // Stays ZERO when no child matches or the child's text does not parse.
                Integer iValue = ExecutionPolicy.ZERO;

                for (int j = 0; j < lstValues.getLength(); j++) {
                    node = lstValues.item(j);

                    // The loop does not stop at a match, so when several children match, the last
                    // one that parses wins.
                    if (node.getNodeName().equals(decryptString("")))
                        try {
                            // new Integer(String) throws NumberFormatException for non-numeric
                            // text; it is swallowed here and iValue keeps its previous value.
                            iValue = new Integer(lstValues.item(j).getChildNodes().item(0).getNodeValue());
                        } catch (NumberFormatException ex) {
                        }

                    if (node.getNodeName().equals(decryptString(""))) {
                        oAttr = node.getAttributes().getNamedItem(decryptString(""));

                        if (oAttr != null) {
                            if (oAttr.getNodeValue().equals(decryptString("").toString())) {
                                StringTable.register(StringTable.key500, node.getChildNodes().item(0).getNodeValue());
                            } else if (oAttr.getNodeValue().equals("")) {
                                StringTable.register(StringTable.key600, node.getChildNodes().item(0).getNodeValue());
                            } else if (oAttr.getNodeValue().equals("")) {
                                StringTable.register(StringTable.key700, node.getChildNodes().item(0).getNodeValue());
                            } else if (oAttr.getNodeValue().equals("")) {
                                StringTable.register(StringTable.key701, node.getChildNodes().item(0).getNodeValue());
                            } else if (oAttr.getNodeValue().equals(decryptString(""))) {
                                StringTable.register(StringTable.key1100, node.getChildNodes().item(0).getNodeValue());
                            }
                        }
                    } else if (node.getNodeName().equals(decryptString(""))) {
                        oAttr = node.getAttributes().getNamedItem(decryptString(""));

                        if (oAttr != null && oAttr.getNodeValue().equals(decryptString("")))
                            StringTable.register(StringTable.key1100, node.getChildNodes().item(0).getNodeValue());
                    }
                }

                namedValues.put(sTag, iValue);

                // Unlike the value text, these attribute parses are not guarded, so a non-numeric
                // attribute throws out of the constructor.
                if (sIndex != null)
                    byIndex.put(new Integer(sIndex), iValue);

                if (sAltCode != null)
                    byAltCode.put(new Integer(sAltCode), iValue);

                if (sValue != null)
                    byAttrValue.put(new Integer(sValue), iValue);
            } else if (nodeType.equals(decryptString("")))
                loadValues(list.item(i).getChildNodes());
        }
    }

    /**
     * The code and long-key attributes are required; both are parsed without a guard, so a missing
     * or non-numeric one aborts loading.
     */
    private void loadEntries(NodeList list) {
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            String nodeType = node.getNodeName();

            if (nodeType.startsWith(""))
                continue;

            if (nodeType.equals(decryptString(""))) {
                Node oAttr = node.getAttributes().getNamedItem(decryptString(""));
                String sCode = oAttr.getNodeValue();

                oAttr = node.getAttributes().getNamedItem(decryptString(""));
                String sLongKey = oAttr.getNodeValue();

                oAttr = node.getAttributes().getNamedItem(decryptString(""));
                String sValue = oAttr != null ? oAttr.getNodeValue() : null;

                Integer iValue = ExecutionPolicy.ZERO;
                NodeList lstValues = node.getChildNodes();

                for (int j = 0; j < lstValues.getLength(); j++) {
                    if (lstValues.item(j).getNodeName().equals(decryptString(""))) {
                        try {
                            iValue = new Integer(lstValues.item(j).getChildNodes().item(0).getNodeValue());
                        } catch (NumberFormatException ex) {
                        }
                        // Stops at the first matching child, unlike loadValues, which keeps the
                        // last one.
                        break;
                    }
                }

                // Entries whose parent carries a particular attribute value may also update index
                // 42 and one fixed name. Example: if nothing is stored under 42, getByIndex
                // returns the shared ZERO, so an entry value of -1 is written; a value of 1 is
                // written whenever the stored object is not the shared ONE. The parent must have
                // that attribute, otherwise getNodeValue is called on null.
                if (decryptString("").equals(node.getParentNode().getAttributes().getNamedItem(decryptString("")).getNodeValue())) {
                    Integer iOne = getByIndex(42);
                    // && binds tighter than ||, so this reads as two separate conditions joined by
                    // or.
                    if (iOne != ONE && iValue.equals(ONE) ||
                            iOne == ZERO && iValue.equals(MINUS_ONE)) {
                        byIndex.put(new Integer(42), iValue);
                        namedValues.put(decryptString(""), iValue);
                    }
                }

                byCode.put(new Integer(sCode), iValue);
                byLongKey.put(new Long(sLongKey), iValue);

                if (sValue != null)
                    byAttrValue.put(new Integer(sValue), iValue);
            } else if (nodeType.equals(decryptString("")))
                loadEntries(list.item(i).getChildNodes());
        }
    }

    public Integer getByName(String sTag) {
        Integer index = (Integer) namedValues.get(sTag);
        return index != null ? index : ExecutionPolicy.ZERO;
    }

    public Integer getByIndex(int iIndex) {
        Integer index = (Integer) byIndex.get(new Integer(iIndex));
        return index != null ? index : ExecutionPolicy.ZERO;
    }

    public Integer getByCode(int iCode) {
        Integer index = (Integer) byCode.get(new Integer(iCode));
        return index != null ? index : ExecutionPolicy.ZERO;
    }

    public Integer getByLong(Long iCode) {
        Integer index = (Integer) byLongKey.get(iCode);
        return index != null ? index : ExecutionPolicy.ZERO;
    }

    public Object getByAltCode(int iCode) {
        Integer index = (Integer) byAltCode.get(new Integer(iCode));
        return index != null ? index : ExecutionPolicy.ZERO;
    }

    /**
     * Codes 45, 55 and 46 skip the map, and the answer depends only on bFlag: true gives ONE and
     * false gives ZERO. Every other code is looked up in byAttrValue.
     */
    public Object getByAttrFlag(int iCode, boolean bFlag) {
        if (bFlag && (iCode == 45 || iCode == 55 || iCode == 46))
            return ExecutionPolicy.ONE;
        else if (!bFlag && (iCode == 45 || iCode == 55 || iCode == 46))
            return ExecutionPolicy.ZERO;
        Integer index = (Integer) byAttrValue.get(new Integer(iCode));
        return index != null ? index : ExecutionPolicy.ZERO;
    }

    /// ------------------------------------------------------------------------
    /// Singleton implementation
    /// ------------------------------------------------------------------------
    public static synchronized ExecutionPolicy getInstance(String sourceName) {
        // Synchronized so that concurrent first calls build a single instance. A call with a
        // different name replaces the shared instance, while callers already holding the old one
        // keep it. Example: getInstance("a") then getInstance("b") builds twice, and a second
        // getInstance("b") returns the same object.
        ExecutionPolicy result = ExecutionPolicy.instance;

        // Null-safe comparison: two nulls reuse the instance, and null against a non-null name
        // rebuilds it.
        if (result == null ||
                (result.sourceName == null && sourceName != null) ||
                (result.sourceName != null && !result.sourceName.equals(sourceName))) {
            result = new ExecutionPolicy(sourceName);
            ExecutionPolicy.instance = result;
        }

        return result;
    }

    ///
    /// METODO PER DECODIFICARE LA STRINGA CODIFICATA IN XOR
    ///
    private static String decryptString(String encrString) {
        // XORs each character with one of five masks, chosen by position modulo 5 and cycling;
        // applying the method twice gives back the input.
        char[] enc = encrString.toCharArray();
        int len = enc.length;
        char mask;

        for (int i = 0; i < len; i++) {
            // Example: the character at position 7 takes case 2, since 7 % 5 = 2.
            switch (i % 5) {
                case 0:
                    mask = 113;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 70;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 105;
            }

            enc[i] = (char) (enc[i] ^ mask);
        }

        return new String(enc);
    }
}
