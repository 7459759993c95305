/*
 * Builds a speech grammar from a JSON description and turns recognition results into protocol
 * strings. loadGrammar fills three struct-item lists (main sentence rules, tag word lists, action
 * word lists) and the parameter group `grammar`, which holds grammar items and named word groups.
 * It then copies each main rule's enabled flag and priority onto the parameter items that the rule
 * names as "<name>". Two matchers share that state: transToProtocolList reads scored offline
 * results with delimited slots, and transToProtocolListNoTag matches plain text with regexes built
 * from regex-flagged main rules. Both fill a map from item name to values and pass it, with any
 * matched action name, to matchWithReplacement, then collect buildMessages from each resulting
 * frame.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.FileHelper;
import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.GrammarPreference;
import cn.gardario.preference.PrivatePreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrammarStruct {

    /**
     * Main sentence rules, one per "main" entry of the loaded grammar; their names are lowercased
     * on load.
     */
    private StructItemCollection mainItems = new StructItemCollection();
    /**
     * Tag word lists; addItem puts every item whose type is not "action" here.
     */
    private StructItemSortedList tagItems = new StructItemSortedList();
    private StructItemSortedList actionItems = new StructItemSortedList();

    /**
     * Parameter group: receives grammar items from the "param" section and addCustomItem, word
     * groups from "custom", priorities and enabled flags from the main rules, and performs the
     * final frame building in matchWithReplacement.
     */
    private GrammarParamGroup grammar = new GrammarParamGroup();

    /**
     * Matches any text holding at least one ASCII letter anywhere; [\s\S] also spans newlines, so
     * multi-line results are tested as a whole. "play 3" matches, "123" does not.
     */
    private static final Pattern LETTER_PATTERN = Pattern.compile("^([\\s\\S]*)[A-Za-z]+([\\s\\S]*)$");
    private static final Pattern SENTENCE_PATTERN = Pattern.compile("\\s*<s>.*</s>\\s*");

    /**
     * Sentinel results placed in the protocol list instead of real protocols; transToProtocol
     * returns them directly instead of merging them as JSON.
     */
    public static String NO_RESULT = "##GRAMMAR_NO_RESULT##";
    public static String ERROR_RESULT = "##GRAMMAR_ERROR_RESULT##";
    public static String UNRELIABLE_RESULT = "##GRAMMAR_UNRELIABLE_RESULT##";

    /**
     * GrammarPreference values such as the score benchmarks, debug flag and output paths are read
     * by the methods below, so init is called on construction.
     */
    public GrammarStruct() {
        GrammarPreference.init();
    }

    /**
     * Routes by the item's type string: only "action" items go to actionItems, anything else goes
     * to tagItems. Main rules never pass through here.
     */
    private void addItem(StructItem item) {
        if ("action".equals(item.type)) {
            actionItems.addStructItem(item);
        } else {
            tagItems.addStructItem(item);
        }
    }

    private void addParam(GrammarItem item) {
        grammar.addItem(item);
    }

    /**
     * Delegates to addCustomItem with the remaining arguments; the category does not affect the
     * stored item.
     */
    public void addCustomItemWithCategory(final String category, final String itemName, final String protocal, final ArrayList val, final Map cutParamAndVal) {
        addCustomItem(itemName, protocal, val, cutParamAndVal);
    }

    /**
     * Registers one grammar item at run time: protocal becomes its label, each entry of val a
     * keyword, and each value in cutParamAndVal a separate variant under its key. After adding it,
     * priorities from the main rules are reapplied to all struct items and the list is re-sorted.
     * Enabled flags are not propagated here, unlike in loadGrammar.
     */
    public void addCustomItem(final String name, final String protocal, final ArrayList val, final Map cutParamAndVal) {
        LogUtil.d("GrammarStruct", "addCustomItem name:" + name + "; protocal:" + protocal);
        GrammarItem item = new GrammarItem(name);
        item.label = protocal;

        // Entries are cast to String, so a non-String element throws ClassCastException and the
        // item is never added.
        if (val != null && val.size() > 0) {
            for (int i = 0; i < val.size(); i++) {
                item.addKeyword((String) val.get(i));
            }
        }

        if (cutParamAndVal != null && cutParamAndVal.keySet().size() > 0) {
            for (Object key : cutParamAndVal.keySet()) {
                if (cutParamAndVal.get(key) != null && ((ArrayList) cutParamAndVal.get(key)).size() > 0) {
                    // Each value is wrapped in its own one-element list, so every value becomes a
                    // separate variant. For example, key "city" with ["a", "b"] causes two
                    // addParamValues calls, with ["a"] and then ["b"].
                    for (String itr : (ArrayList<String>) cutParamAndVal.get(key)) {
                        ArrayList arrs = new ArrayList();
                        arrs.add((itr));
                        item.addParamValues((String) key, arrs);
                    }
                }
            }
        }

        addParam(item);

        // Scans every main rule, not just rules related to the new item. For a rule with priority
        // >= 0, each struct item whose "<name>" occurs in the rule text takes that priority. When
        // two rules mention the same item, the later rule's priority stays.
        if (this.mainItems != null && this.mainItems.items != null && this.mainItems.items.size() > 0) {
            for (int i = 0; i < this.mainItems.items.size(); i++) {
                StructItem structItem = (StructItem) this.mainItems.items.get(i);
                String structItemText = structItem.toText();
                if (item != null) {
                    if (structItem.priority >= 0) {
                        StructItemSortedList structItems = this.grammar.getStructItems();
                        for (int j = 0; j < structItems.items.size(); j++) {
                            StructItem temp = (StructItem) structItems.items.get(j);
                            if (structItemText.contains(DataTool.formatString("<{0}>", temp.name))) {
                                this.grammar.setItemPriority(temp.name, structItem.priority);
                            }
                        }
                    }
                }
            }
        }
        // Sorting after the priority updates matters because both matchers walk getStructItems in
        // list order and stop at the first hit.
        this.grammar.sortStructItems();
    }

    /**
     * Reads the whole stream as a UTF-8 JSON object and processes its sections in order: main,
     * tag, action, param, custom. It then gives each param label its word group, propagates rule
     * flags and saves files. "main" and "param" are required. Any exception ends loading with a
     * log line, and the sections already processed stay in place.
     */
    public void loadGrammar(final InputStream input) {
        if (input == null) {
            return;
        }
        try {
            if (input.available() <= 0) {
                return;
            }
            // The buffer is sized from available() and filled by one read call; the stream is
            // closed on this path.
            byte[] buf = new byte[input.available()];
            input.read(buf);
            input.close();

            JSONObject grammarJSON = JsonTool.parseToJSONObject(new String(buf, "utf-8"));
            if (grammarJSON == null) {
                throw new Exception("grammar is not json");
            }

            // An empty object "{}" is rejected as well as unparsable text.
            if (grammarJSON.toString().equals(new JSONObject().toString())) {
                throw new Exception("grammar has error");
            }

            // Collects the param keyword names other than "MESSAGE"; after the custom section each
            // gets a placeholder variant.
            ArrayList labels = new ArrayList();
            if (grammarJSON.has("main")) {
                JSONArray mainArr = grammarJSON.getJSONArray("main");
                for (int i = 0; i < mainArr.length(); i++) {
                    JSONObject mainObj = JsonTool.getJSONObject(mainArr,
                            i);
                    if (mainObj != null) {
                        String name = JsonTool.getJsonValue(mainObj, "name");
                        if (name == null) {
                            name = "";
                        }
                        // Lowercased so that buildJsgf and buildData, which lowercase their
                        // argument, find the rule by name. A missing name becomes "".
                        name = name.toLowerCase();

                        StructItem item = new StructItem("main", name);
                        JSONArray dataArr = JsonTool.getJsonArray(mainObj, "data");
                        if (dataArr != null) {
                            for (int j = 0; j < dataArr.length(); j++) {
                                item.addValue((String) dataArr.get(j));
                            }
                        }
                        String define = JsonTool.getJsonValue(mainObj, "define");
                        // Only the spellings true, True and TRUE set the flag; any other value,
                        // such as "1" or "yes", leaves it unset. "define" sets enabled, which is
                        // later pushed to the referenced struct items.
                        if ("true".equals(define) || "True".equals(define) || "TRUE".equals(define)) {
                            item.enabled = true;
                        }
                        String regexp = JsonTool.getJsonValue(mainObj, "regexp");
                        // "regexp" sets flagged; only flagged main rules are expanded and tried by
                        // transToProtocolListNoTag.
                        if ("true".equals(regexp) || "True".equals(regexp) || "TRUE".equals(regexp)) {
                            item.flagged = true;
                        }
                        String priority = JsonTool.getJsonValue(mainObj, "priority");
                        if (priority != null && !priority.equals("")) {
                            // A non-numeric priority is logged and skipped, leaving the item's
                            // existing priority.
                            try {
                                item.priority = Integer.parseInt(priority);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Every loaded main rule starts enabled for matching; setEnable and
                        // clearByName can switch it off later.
                        item.structEnabled = true;
                        this.mainItems.addItem(item);
                    }
                }
            } else {
                throw new Exception("'main' not found");
            }

            // Tag names are gathered while the tags load and are then handed to
            // mainItems.addValuesToAll in one call.
            ArrayList tagNames = new ArrayList();
            // tag
            if (grammarJSON.has("tag")) {
                JSONArray tagArr = JsonTool.getJsonArray(grammarJSON, "tag");
                if (tagArr != null) {
                    for (int i = 0; i < tagArr.length(); i++) {
                        JSONObject tagObj = JsonTool.getJSONObject(tagArr, i);
                        if (tagObj != null) {
                            String name = JsonTool.getJsonValue(tagObj, "name");
                            StructItem item = new StructItem("tag", name);
                            JSONArray dataArr = JsonTool.getJsonArray(tagObj, "data");
                            if (dataArr != null) {
                                for (int j = 0; j < dataArr.length(); j++) {
                                    item.addValue((String) dataArr.get(j));
                                }
                            }

                            // Values are sorted before the item is stored, so toText and the regex
                            // alternations see them in sorted order.
                            item.sortValues();
                            addItem(item);
                            tagNames.add(name);
                        }
                    }
                }

            }
            if (this.mainItems != null)
                this.mainItems.addValuesToAll(tagNames);

            // action
            if (grammarJSON.has("action")) {
                JSONArray actionArr = JsonTool.getJsonArray(grammarJSON, "action");
                if (actionArr != null) {
                    for (int i = 0; i < actionArr.length(); i++) {
                        JSONObject actionObj = JsonTool.getJSONObject(actionArr, i);
                        if (actionObj != null) {
                            String name = JsonTool.getJsonValue(actionObj, "name");
                            StructItem item = new StructItem("action", name);
                            JSONArray dataArr = JsonTool.getJsonArray(actionObj, "data");
                            if (dataArr != null) {
                                for (int j = 0; j < dataArr.length(); j++) {
                                    item.addValue((String) dataArr.get(j));
                                }
                            }
                            item.sortValues();
                            addItem(item);
                        }
                    }
                }
            }

            // params
            if (grammarJSON.has("param")) {
                JSONArray paramArr = JsonTool.getJsonArray(grammarJSON, "param");
                if (paramArr != null) {
                    for (int i = 0; i < paramArr.length(); i++) {
                        JSONObject paramObj = JsonTool.getJSONObject(paramArr, i);

                        String name = JsonTool.getJsonValue(paramObj, "name");
                        String protocal = JsonTool.getJsonValue(paramObj, "protocal");
                        JSONArray actionArr = JsonTool.getJsonArray(paramObj, "action");
                        JSONArray paramItemArr = JsonTool.getJsonArray(paramObj, "params");

                        GrammarItem item = new GrammarItem(name);
                        item.label = protocal;
                        if (actionArr != null) {
                            for (int j = 0; j < actionArr.length(); j++) {
                                item.addTag((String) actionArr.get(j));
                            }
                        }

                        if (paramItemArr != null) {
                            for (int j = 0; j < paramItemArr.length(); j++) {
                                String val = (String) paramItemArr.get(j);
                                item.addKeyword(val);
                                // MESSAGE is a keyword only: it is not collected as a label and no
                                // variants are read for it.
                                if (!"MESSAGE".equals(val)) {
                                    if (labels.contains(val) == false) {
                                        labels.add(val);
                                    }
                                    if (paramObj.has(val)) {
                                        JSONArray JArr = (JSONArray) paramObj.get(val);
                                        if (JArr != null) {
                                            for (int k = 0; k < JArr.length(); k++) {
                                                JSONArray variants = (JSONArray) JArr.get(k);
                                                ArrayList vals = new ArrayList();
                                                if (variants != null) {
                                                    for (int l = 0; l < variants.length(); l++) {
                                                        vals.add(variants.getString(l));
                                                    }
                                                }
                                                item.addParamValues(val, vals);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        addParam(item);
                    }
                }
            } else {
                throw new Exception("'param' not found");
            }

            // custom
            if (grammarJSON.has("custom")) {
                try {
                    JSONObject customObj = grammarJSON.getJSONObject("custom");
                    Iterator ite = customObj.keys();
                    while (ite.hasNext()) {
                        String groupName = (String) ite.next();
                        JSONArray groupArr = customObj.getJSONArray(groupName);
                        for (int i = 0; i < groupArr.length(); i++) {
                            JSONArray dataArr = (JSONArray) groupArr.get(i);
                            ArrayList vals = new ArrayList();
                            for (int j = 0; j < dataArr.length(); j++) {
                                vals.add(dataArr.getString(j));
                            }
                            this.grammar.addWordGroupVariants(groupName, vals);
                        }
                    }
                } catch (Exception e) {
                    JSONArray customArr = JsonTool.getJsonArray(grammarJSON, "custom");
                    if (customArr != null) {
                        for (int i = 0; i < customArr.length(); i++) {
                            JSONObject customObj = JsonTool.getJSONObject(customArr, i);
                            if (customObj != null) {
                                String name = JsonTool.getJsonValue(customObj, "name");
                                JSONArray dataArr = JsonTool.getJsonArray(customObj, "data");
                                String file = JsonTool.getJsonValue(customObj, "file");

                                // Each element of data is itself an array; its strings form one
                                // variant list of the named group.
                                for (int j = 0; j < dataArr.length(); j++) {
                                    JSONArray variants = (JSONArray) dataArr.get(j);
                                    ArrayList vals = new ArrayList();
                                    for (int k = 0; k < variants.length(); k++) {
                                        vals.add(variants.getString(k));
                                    }
                                    this.grammar.addWordGroupVariants(name, vals);
                                }

                                // The file path goes through PrivatePreference.transPath; a
                                // missing file is skipped. Read errors are swallowed, so a bad
                                // file leaves only the inline data of that group.
                                String customFile = PrivatePreference.transPath(file);
                                File dFile = new File(customFile);
                                if (dFile.exists()) {
                                    try {
                                        FileInputStream fis = new FileInputStream(dFile);
                                        if (fis != null) {
                                            byte[] buffer = new byte[fis.available()];
                                            fis.read(buffer);
                                            fis.close();
                                            String content = new String(buffer, "utf-8");
                                            if (content != null && !content.equals("")) {
                                                // CRLF is folded to LF first so the split on "\n"
                                                // leaves no trailing "\r" on the last value of a
                                                // line.
                                                content = content.replaceAll("\r\n", "\n");
                                                String[] contentArr = content.split("\n");
                                                if (contentArr != null && contentArr.length > 0) {
                                                    for (String itr : contentArr) {
                                                        ArrayList vals = new ArrayList();
                                                        if (itr != null && !itr.equals("")) {
                                                            // Each line is one variant and its comma-separated
                                                            // fields are the words: "a,b" gives ["a","b"]. An
                                                            // empty line still adds an empty variant list.
                                                            String[] valArr = itr.split(",");
                                                            if (valArr != null && valArr.length > 0) {
                                                                for (String val : valArr) {
                                                                    vals.add(val);
                                                                }
                                                            }
                                                        }
                                                        this.grammar.addWordGroupVariants(name, vals);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e1) {
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Adds the one-element list in paramVals as a variant to the word group of each
            // collected label, after all custom groups have been added.
            ArrayList paramVals = new ArrayList();
            paramVals.add("FFFF");
            for (int i = 0; i < labels.size(); i++) {
                this.grammar.addWordGroupVariants((String) labels.get(i), paramVals);
            }

            // Second propagation pass, now that the param items exist. A rule's enabled flag is
            // pushed only when true, so define never disables an item. Priority is pushed when >=
            // 0, and later rules override earlier ones for shared items.
            if (this.mainItems != null && this.mainItems.items != null && this.mainItems.items.size() > 0) {
                for (int i = 0; i < this.mainItems.items.size(); i++) {
                    StructItem structItem = (StructItem) this.mainItems.items.get(i);
                    String structItemText = structItem.toText();
                    if (structItem != null) {
                        if (structItem.enabled) {
                            StructItemSortedList structItems = this.grammar.getStructItems();
                            for (int j = 0; j < structItems.items.size(); j++) {
                                StructItem temp = (StructItem) structItems.items.get(j);
                                if (structItemText.contains(DataTool.formatString("<{0}>", temp.name))) {
                                    this.grammar.setItemEnabled(temp.name, structItem.enabled);
                                }
                            }
                        }
                        if (structItem.priority >= 0) {
                            StructItemSortedList structItems = this.grammar.getStructItems();
                            for (int j = 0; j < structItems.items.size(); j++) {
                                StructItem temp = (StructItem) structItems.items.get(j);
                                if (structItemText.contains(DataTool.formatString("<{0}>", temp.name))) {
                                    this.grammar.setItemPriority(temp.name, structItem.priority);
                                }
                            }
                        }

                        // Runs once per main rule. Files are written only when grammarSavePath is
                        // set, but buildJsgf and buildData inside also overwrite the shared output
                        // and data files each time. Those files therefore end up holding the last
                        // rule's text.
                        saveGrammarFiles(structItem.name);
                    }
                }
            }
            this.grammar.sortStructItems();

        } catch (Exception e) {
            LogUtil.d("Grammar", "grammar file error :" + e.getMessage());
        }
    }

    /**
     * Returns the first protocol produced by the regex matcher, or "" when it produced none.
     */
    public String transToProtocolNoTag(String text) {
        LogUtil.d("GrammarStruct", "trans2ProtocalNoTag");
        List result = transToProtocolListNoTag(text);
        if (result == null || result.size() == 0) {
            return "";
        }
        return (String) result.get(0);
    }

    /**
     * The protocol of a plain recognised text (a remote talk result), or "" when no rule matches.
     */
    public String getGrammarProtocal(String text) {
        return transToProtocolNoTag(text);
    }

    /**
     * Regex matcher for plain text. For each enabled, flagged main rule, and each key of its
     * originalLists, every slot name listed there is replaced in the key's regex. The replacement
     * is a tag alternation, an action named group or a word-group named group. The regex is tried
     * against the normalized text, and the first fully matching key that captures at least one
     * word group wins. Its captures go to matchWithReplacement.
     */
    public List transToProtocolListNoTag(String text) {

        LogUtil.d("GrammarStruct", "trans2ProtocalListNoTag");

        ArrayList protocalList = new ArrayList();

        String matchedName = "";
        // Maps item name to a list of captured strings; it is filled only by a successful match
        // and is the map passed to matchWithReplacement.
        ConcurrentHashMap tempHz = new ConcurrentHashMap();

        SemanticCandidate candidate = new SemanticCandidate();
        candidate.text = text;
        String voiceText = TextUtil.normalizeText(text);
        voiceText = voiceText == null ? "" : voiceText;

        String queryText = voiceText;

        ArrayList rstItems = new ArrayList(this.grammar.getStructItems().items);

        if (candidate.alternatives == null || candidate.alternatives.size() == 0) {

            // Per-call caches of built replacements, keyed by slot name: regExpMap for actions,
            // pinyinMap for tags, replacementMap for word groups. A slot shared by several rules
            // is built once per call.
            ConcurrentHashMap regExpMap = new ConcurrentHashMap();
            ConcurrentHashMap pinyinMap = new ConcurrentHashMap();
            ConcurrentHashMap replacementMap = new ConcurrentHashMap();
            // hzList collects word-group slot names and pinyinBadcaseList action slot names; after
            // a match they tell which named groups to read back.
            ArrayList hzList = new ArrayList();
            ArrayList pinyinBadcaseList = new ArrayList();
            synchronized (this.mainItems.items) {

                for (int i = 0; i < this.mainItems.items.size(); i++) {
                    StructItem item = (StructItem) this.mainItems.items.get(i);
                    if (item.structEnabled && item.flagged) {
                        synchronized (item) {
                            for (Iterator iter = item.originalLists.keySet().iterator(); iter.hasNext(); ) {
                                String key = (String) iter.next();

                                ArrayList values = new ArrayList((Collection) item.originalLists.get(key));
                                String grammarRegex = (String) item.regexes.get(key);

                                if (values != null && values.size() > 0) {
                                    for (String val : (ArrayList<String>) values) {
                                        // An empty replacement means "not resolved yet". Each of
                                        // the three blocks below runs only while it is still
                                        // empty, so tags take precedence over actions, and actions
                                        // over word groups. If no source knows the name, the slot
                                        // is removed from the regex.
                                        String valReplace = "";

                                        // tag values become a plain alternation
                                        if (valReplace.equals("")) {
                                            if (pinyinMap.containsKey(val)) {
                                                valReplace = (String) pinyinMap.get(val);
                                            } else {
                                                if (this.tagItems != null && this.tagItems.items != null && this.tagItems.items.size() > 0) {
                                                    synchronized (this.tagItems.items) {
                                                        for (int k = 0; k < this.tagItems.items.size(); k++) {
                                                            StructItem tag = (StructItem) this.tagItems.items.get(k);
                                                            if (tag != null && tag.name != null && tag.name.equals(val)) {
                                                                if (tag.values.size() > 0) {
                                                                    // Builds a plain, unnamed alternation of the tag's
                                                                    // sanitized values, for example values "x" and "y"
                                                                    // give "(x|y)". The tag's text is therefore not
                                                                    // captured by name.
                                                                    StringBuilder sb = new StringBuilder();
                                                                    for (int n = 0; n < tag.values.size(); n++) {
                                                                        String tmp = (String) tag.values.get(n);
                                                                        tmp = sanitizeToken(tmp);
                                                                        if (sb.length() <= 0) {
                                                                            sb.append(tmp);
                                                                        } else {
                                                                            sb.append("|").append(tmp);
                                                                        }
                                                                    }
                                                                    valReplace = "(" + sb.toString() + ")";
                                                                    pinyinMap.put(val, valReplace);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // action values become a named group
                                        if (valReplace.equals("")) {
                                            if (!regExpMap.containsKey(val)) {
                                                for (int k = 0; k < this.actionItems.items.size(); k++) {
                                                    StructItem action = (StructItem) this.actionItems.items.get(k);
                                                    synchronized (action) {
                                                        if (action != null && action.name != null && action.name.equals(val) && action.values.size() > 0) {
                                                            StringBuilder sb = new StringBuilder();
                                                            for (String word : (ArrayList<String>) action.values) {
                                                                word = sanitizeToken(word);
                                                                if (sb.length() <= 0) {
                                                                    sb.append(word);
                                                                } else {
                                                                    sb.append("|").append(word);
                                                                }
                                                            }
                                                            // The ### markers surround the group name and are
                                                            // stripped before compiling, so
                                                            // "(?<###act###>(go|run))" becomes
                                                            // "(?<act>(go|run))". The action name is recorded so
                                                            // its group can be read after a match.
                                                            valReplace = "(?<###" + val + "###>(" + sb.toString() + "))";
                                                            pinyinBadcaseList.add(val);
                                                            regExpMap.put(val, valReplace);
                                                            break;
                                                        }
                                                    }
                                                }
                                            } else {
                                                // A cached action still has to be recorded for this
                                                // rule so its group is checked after matching.
                                                pinyinBadcaseList.add(val);
                                                valReplace = (String) regExpMap.get(val);
                                            }
                                        }

                                        // word group values become a named group
                                        if (valReplace.equals("")) {
                                            if (replacementMap.containsKey(val)) {
                                                hzList.add(val);
                                                valReplace = (String) replacementMap.get(val);
                                            } else {
                                                synchronized (this.grammar) {
                                                    // Iterates a copy of the word-group keys while
                                                    // holding the grammar's lock, so a concurrent change
                                                    // to the group set cannot disturb the loop.
                                                    HashSet entries = new HashSet(this.grammar.getWordGroupKeys());
                                                    if (entries != null && entries.size() > 0) {
                                                        for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
                                                            String name = (String) iterator.next();
                                                            if (name != null && name.equals(val)) {
                                                                WordGroup wordGroup = this.grammar.getWordGroup(name);
                                                                ArrayList words = new ArrayList(wordGroup.words);
                                                                StringBuilder sb = new StringBuilder();

                                                                for (String word : (ArrayList<String>) words) {
                                                                    word = sanitizeToken(word);
                                                                    if (sb.length() <= 0) {
                                                                        sb.append(word);
                                                                    } else {
                                                                        sb.append("|").append(word);
                                                                    }
                                                                }

                                                                // After the group's plain words, every word of every
                                                                // variant list is appended as a further alternative.
                                                                for (int m = 0; m < wordGroup.groups.size(); m++) {
                                                                    ArrayList gAry = new ArrayList((Collection) wordGroup.groups.get(m));
                                                                    for (Iterator itr = gAry.iterator(); itr.hasNext(); ) {
                                                                        String word = (String) itr.next();
                                                                        word = sanitizeToken(word);
                                                                        if (sb.length() <= 0) {
                                                                            sb.append(word);
                                                                        } else {
                                                                            sb.append("|").append(word);
                                                                        }
                                                                    }
                                                                }

                                                                // Struct items with the slot's name also contribute
                                                                // their valueCounts keys as alternatives. A disabled
                                                                // or differently named item is only logged.
                                                                if (rstItems != null && rstItems.size() > 0) {
                                                                    for (int k = 0; k < rstItems.size(); k++) {
                                                                        StructItem localItem = (StructItem) rstItems.get(k);

                                                                        if (localItem != null && localItem.structEnabled && localItem.name != null && localItem.name.equals(val)) {
                                                                            ArrayList gAry = new ArrayList();

                                                                            if (localItem.valueCounts != null && localItem.valueCounts.size() > 0 && localItem.valueCounts.keySet().size() > 0) {
                                                                                ArrayList temArray = new ArrayList(localItem.valueCounts.keySet());
                                                                                if (temArray != null && temArray.size() > 0) {
                                                                                    for (int n = 0; n < temArray.size(); n++) {
                                                                                        String tmp = (String) temArray.get(n);
                                                                                        tmp = sanitizeToken(tmp);
                                                                                        if (sb.length() <= 0) {
                                                                                            sb.append(tmp);
                                                                                        } else {
                                                                                            sb.append("|").append(tmp);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }

                                                                            if (gAry.size() > 0) {
                                                                                tempHz.put(localItem.name, gAry);
                                                                                break;
                                                                            }

                                                                        } else {
                                                                            LogUtil.d("GrammarStruct", "paramItem '" + localItem.name + "' unenable, skip!");
                                                                        }
                                                                    }
                                                                }

                                                                // The word group becomes a named group, e.g. words
                                                                // "a" and "b" give "(?<###song###>(a|b))", and the
                                                                // name is queued for capture.
                                                                valReplace = "(?<###" + val + "###>(" + sb.toString() + "))";
                                                                hzList.add(val);
                                                                replacementMap.put(val, valReplace);
                                                                System.out.println(valReplace);
                                                                break;
                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Escapes '.' and '+' across the whole replacement before
                                        // it is substituted in.
                                        valReplace = escapeRegex(valReplace);

                                        // replaceAll treats "<val>" as a regex and valReplace as a
                                        // replacement string, so every occurrence of the slot in
                                        // the rule regex gets the same text.
                                        grammarRegex = grammarRegex.replaceAll("<" + val + ">", valReplace);

                                    }
                                }

                                // The ### markers are removed and NamedGroupStripper.strip is
                                // applied before NamedPattern compiles the regex. find() runs on
                                // the normalized text.
                                RegexMatcher m = NamedPattern.compile(NamedGroupStripper.strip(grammarRegex.replaceAll("###", ""))).matcher(queryText);
                                if (m.find()) {
                                    if (pinyinBadcaseList.size() > 0) {
                                        for (Iterator iter1 = pinyinBadcaseList.iterator(); iter1.hasNext(); ) {
                                            String name = (String) iter1.next();
                                            String group = m.groupByName(name);
                                            // A group equal to the string "null" is treated as
                                            // absent, like a null group.
                                            if (group != null && !group.equals("null")) {
                                                // The first action name in the list whose group
                                                // captured text becomes the matched action.
                                                matchedName = name;
                                                break;
                                            }
                                        }
                                    }

                                    if (hzList.size() > 0) {
                                        for (Iterator it = hzList.iterator(); it.hasNext(); ) {
                                            String name = (String) it.next();
                                            String group = m.groupByName(name);
                                            if (group != null && !group.equals("null")) {
                                                ArrayList gAry = new ArrayList();
                                                gAry.add(group);
                                                // Each captured word group is stored as a
                                                // one-element list under its slot name.
                                                tempHz.put(name, gAry);
                                            }
                                        }
                                    }

                                }

                                // find alone is not enough: the whole text must also match, and at
                                // least one word group must be captured. Example: the regex
                                // "(?<act>(play))(?<song>(x|y))" on "playx" matches fully and
                                // gives matchedName "act" and tempHz {song: ["x"]}. Otherwise both
                                // are reset so the next key starts clean.
                                if (!m.matches() || tempHz == null || tempHz.size() <= 0) {
                                    matchedName = "";
                                    tempHz.clear();
                                } else {
                                    break;
                                }

                            }
                            // Stops at the first main rule that produced captures; later rules are
                            // not tried.
                            if (tempHz == null || tempHz.size() <= 0) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
            // Called even when nothing matched, with an empty name and map. Its frames are read
            // back from candidate.alternatives below.
            this.grammar.matchWithReplacement(matchedName, tempHz, voiceText, candidate.alternatives);
        }

        if (candidate.alternatives != null && candidate.alternatives.size() > 0) {
            for (int i = 0; i < candidate.alternatives.size(); i++) {
                SemanticFrame frame = (SemanticFrame) candidate.alternatives.get(i);
                // Each frame can yield several protocol strings; all are returned in frame order.
                protocalList.addAll(frame.buildMessages());
            }
        }
        return protocalList;
    }

    /**
     * Keeps only CJK ideographs in the range U+4E00 to U+9FA5, ASCII letters, digits, '.' and '+',
     * then trims and escapes. Example: "a-b.c d" becomes "ab.cd" and then "ab\.cd". null and ""
     * are returned unchanged.
     */
    private String sanitizeToken(String token) {
        if (token != null && !token.equals("")) {
            token = token.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9\\.\\+])", "").trim();
            return escapeRegex(token);
        } else {
            return token;
        }
    }

    /**
     * Only '.' and '+' are escaped; any other regex metacharacter passes through as is. Example:
     * "1+1.0" becomes "1\+1\.0".
     */
    private String escapeRegex(final String text) {
        if (text != null && !text.equals("")) {
            String result = text;
            result = result.replaceAll("\\.", "\\\\.");
            result = result.replaceAll("\\+", "\\\\+");
            return result;
        } else {
            return text;
        }
    }

    /**
     * Merges the JSON arrays of every protocol from transToProtocolList into one result. The first
     * sentinel met is returned at once, even after earlier protocols were merged. Several objects
     * give an array string, e.g. "[{a}]" and "[{b}]" give "[{a},{b}]". One object gives that
     * object's string. Otherwise the first raw protocol, or "", is returned.
     */
    public String transToProtocol(final String text) {
        LogUtil.d("GrammarStruct", "trans2Protocal: result " + text);

        List prtList = transToProtocolList(text);
        ArrayList reList = new ArrayList();

        for (int i = 0; i < prtList.size(); i++) {
            final String protocal = (String) prtList.get(i);
            if (NO_RESULT.equals(protocal) || ERROR_RESULT.equals(protocal) || UNRELIABLE_RESULT.equals(protocal)) {
                return protocal;
            } else {
                // Protocols that do not parse as a JSON array add nothing to the merge; elements
                // that are not objects are skipped silently.
                JSONArray jsonArr = JsonTool.parseToJSONOArray(protocal);
                if (jsonArr != null) {
                    for (int j = 0; j < jsonArr.length(); j++) {
                        try {
                            if (jsonArr.getJSONObject(j) != null) {
                                reList.add(jsonArr.getJSONObject(j));
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        if (reList.size() > 1) {
            JSONArray jsonArr = new JSONArray();
            for (int i = 0; i < reList.size(); i++) {
                jsonArr.put(reList.get(i));
            }
            return jsonArr.toString();
        } else if (reList.size() == 1) {
            JSONObject jsonObj = (JSONObject) reList.get(0);
            if (jsonObj != null) {
                return jsonObj.toString();
            }
        }
        if (prtList != null && prtList.size() > 0) {
            return (String) prtList.get(0);
        }
        return "";
    }

    /**
     * Slot matcher for offline results: the lines before the last are the recognized text and the
     * last line holds the score. Low scores give UNRELIABLE_RESULT. An exact whole-text match
     * against item values is tried first; failing that, slots are cut out between item prefixes
     * and suffixes, and the action is found by its prefix. The result is rebuilt only if some
     * enabled main rule covers all matched names. No frames give ERROR_RESULT.
     */
    public List transToProtocolList(final String text) {
        LogUtil.d("GrammarStruct", "trans2ProtocalList: result " + text);

        ArrayList protocalList = new ArrayList();

        String matchedName = "";
        String str = "";
        ConcurrentHashMap tempHz = new ConcurrentHashMap();

        SemanticCandidate candidate = new SemanticCandidate();
        candidate.text = text;

        // Null, empty or blank text gives a single NO_RESULT before any parsing.
        if (text == null || text.equals("") || text.trim().equals("")) {
            protocalList.add(NO_RESULT);
            return protocalList;
        }

        String grammar = text.replaceAll("<sil>", "");
        String[] rstItem = grammar.split("\n");
        String score = grammar;
        double scoreValue = -99999.9999;
        // "<sil>" is removed first. With two or more lines, the last one is the score and the rest
        // are rejoined. For example "ab\nc\n-12.5" gives text "ab\nc" and score "-12.5". With one
        // line, the same line is both text and score source.
        if (rstItem != null && rstItem.length >= 2) {
            grammar = rstItem[0];
            for (int i = 1; i < rstItem.length - 1; i++) {
                grammar += "\n";
                grammar += rstItem[i];
            }
            score = rstItem[rstItem.length - 1];
        }
        score = TextUtil.extractNumber(score);

        // If no number can be parsed, the score stays -99999.9999, so the result is reported
        // unreliable unless the benchmark is lower still.
        try {
            scoreValue = Double.parseDouble(score);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        candidate.score = scoreValue;

        // Tags such as "<s>" and "<song>" are removed before the letter test, so tag names never
        // count as letters in the recognized text.
        String ret = grammar.replaceAll("<[a-zA-Z0-9_/]*>", "").trim();
        if (matchesPattern(LETTER_PATTERN, ret)) {
            //如果包含字母，字母遵从low的阈值判断
            if (scoreValue < GrammarPreference.looseOfflineRecognitionBenchmark) {
                LogUtil.d("GrammarStruct", "Score: " + scoreValue + ", LOOSE_OFFLINE_RECOGNITION_BENCHMARK: " + GrammarPreference.looseOfflineRecognitionBenchmark);
                protocalList.add(UNRELIABLE_RESULT);
                return protocalList;
            }
        } else {
            if (scoreValue < GrammarPreference.offlineRecognitionBenchmark) {
                LogUtil.d("GrammarStruct", "Score: " + scoreValue + ", OFFLINE_RECOGNITION_BENCHMARK: " + GrammarPreference.offlineRecognitionBenchmark);
                protocalList.add(UNRELIABLE_RESULT);
                return protocalList;
            }
        }

        String voiceText = TextUtil.normalizeText(grammar);
        voiceText = voiceText == null ? "" : voiceText;

        // Iterates a copy of the struct item list, in its sorted order.
        ArrayList<StructItem> items = new ArrayList<StructItem>(this.grammar.getStructItems().items);

        for (int i = 0; i < items.size(); i++) {
            StructItem item = items.get(i);
            if (item != null) {
                if (item.structEnabled) {
                    if (GrammarPreference.superDebug) {
                        LogUtil.d("GrammarStruct", item.toText());
                    }

                    ArrayList values = new ArrayList();
                    // First pass: the whole normalized text must equal one value of an enabled
                    // item. The first such item in priority order wins, e.g. text "hello" equal to
                    // a value of item "greet" gives {greet: ["hello"]}.
                    if (item.valueCounts != null && item.valueCounts.size() > 0 && item.valueCounts.keySet().size() > 0) {
                        ArrayList array = new ArrayList(item.valueCounts.keySet());
                        if (array != null && array.size() > 0) {
                            for (int j = 0; j < array.size(); j++) {
                                if (voiceText.equals(array.get(j))) {
                                    values.add(voiceText);
                                    break;
                                }
                            }
                        }
                    }

                    if (values != null && values.size() > 0) {
                        tempHz.put(item.name, values);
                        break;
                    }
                }
            }
        }

        this.grammar.matchWithReplacement(matchedName, tempHz, voiceText, candidate.alternatives);
        // The slot-based fallback runs only when the exact-value pass produced no frames.
        if (candidate.alternatives == null || candidate.alternatives.size() <= 0) {
            // find action
            synchronized (actionItems) {
                for (StructItem actionItem : (ArrayList<StructItem>) actionItems.items) {
                    if (GrammarPreference.superDebug) {
                        LogUtil.d("GrammarStruct", "actionItem: name " + actionItem.name + ", JSGF " + actionItem.toText());
                    }
                    // The action is found by its prefix appearing anywhere in the text; the first
                    // action in list order wins.
                    if (grammar.contains(actionItem.getPrefix())) {
                        matchedName = actionItem.name;
                        break;
                    }
                }
            }

            // str becomes a template of the text in which each captured slot's text is replaced by
            // "<name>"; it is used for the second matchWithReplacement call.
            str = grammar;
            synchronized (this.grammar) {
                for (StructItem paramItem : (ArrayList<StructItem>) this.grammar.getStructItems().items) {
                    String startFlag = paramItem.getPrefix();
                    String endFlag = paramItem.getSuffix();
                    // Only the first occurrence of each item's prefix is used, and its suffix is
                    // searched after it. An item whose prefix is absent, or whose suffix does not
                    // follow it, is skipped.
                    int posStart = grammar.indexOf(startFlag);
                    if (posStart >= 0) {
                        posStart += startFlag.length();
                        int posEnd = grammar.indexOf(endFlag, posStart);
                        if (posEnd > posStart) {
                            ArrayList values = new ArrayList();
                            String temp = grammar.substring(posStart, posEnd);

                            temp = temp == null ? "" : temp;

                            if (temp.equals("")) {
                                continue;
                            }

                            String tempName = DataTool.formatString("<{0}>", paramItem.name);
                            // Any "<name>" already in the template is removed first, and then
                            // every literal occurrence of the captured text is replaced. Captured
                            // text that also appears elsewhere in the sentence is replaced there
                            // too.
                            str = str.replaceAll(tempName, "");
                            // The captured text is matched as literal text.
                            str = str.replace(temp, tempName);

                            // A capture spanning lines yields one value per non-empty line.
                            String[] tempArr = temp.split("\n");
                            if (tempArr != null && tempArr.length > 0) {
                                boolean isItemEnabled = this.grammar.isItemEnabled(paramItem.name);
                                for (String itr : tempArr) {
                                    itr = itr == null ? "" : itr;
                                    if (!itr.equals("")) {
                                        String value = itr;
                                        if (!isItemEnabled) {
                                            // For items that are not enabled, each value is mapped
                                            // through TextUtil.findOriginal, and a value with no
                                            // original is dropped. Enabled items keep the
                                            // recognized text, trimmed and with space runs
                                            // collapsed, e.g. "  a   b " becomes "a b".
                                            value = TextUtil.findOriginal(paramItem.name, itr.trim());
                                            if (value == null || value.equals("")) {
                                                continue;
                                            }
                                        } else {
                                            value = value.trim();
                                            value = value.replaceAll("[ ]+", " ");
                                        }
                                        values.add(value);
                                    }
                                }
                            } else {
                                values.add(TextUtil.findOriginal(paramItem.name, temp.trim()));
                            }

                            if (values.size() > 0) {
                                tempHz.put(paramItem.name, values);
                            }
                        }
                    }
                }
            }

            // The second call to matchWithReplacement needs an enabled main rule with a value list
            // holding the action name and every captured item name. For example, with matched
            // names {play, song}, the list [play, song, singer] qualifies and [play] does not.
            boolean wasChanged = false;
            ArrayList matchedItems = new ArrayList();
            if (matchedName != null && !matchedName.equals("")) {
                matchedItems.add(matchedName);
            }
            if (tempHz != null && tempHz.size() > 0) {
                matchedItems.addAll(tempHz.keySet());
            }

            if (matchedItems.size() > 0) {
                synchronized (this.mainItems.items) {
                    for (int i = 0; i < this.mainItems.items.size(); i++) {
                        StructItem item = (StructItem) this.mainItems.items.get(i);
                        if (item.structEnabled) {
                            synchronized (item) {
                                for (Iterator iter = item.valueCounts.keySet().iterator(); iter.hasNext(); ) {
                                    String key = (String) iter.next();
                                    // Keys come from valueCounts, but the names are checked
                                    // against the list stored under the same key in valueLists.
                                    ArrayList array = new ArrayList((Collection) item.valueLists.get(key));

                                    boolean isContain = true;

                                    for (int j = 0; j < matchedItems.size(); j++) {
                                        if (!array.contains(matchedItems.get(j))) {
                                            isContain = false;
                                            break;
                                        }
                                    }

                                    if (isContain) {
                                        wasChanged = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (wasChanged) {
                this.grammar.matchWithReplacement(matchedName, tempHz, str, candidate.alternatives);
            }
        }

        // Protocols from all frames are concatenated; no frame at all yields ERROR_RESULT alone.
        if (candidate.alternatives != null && candidate.alternatives.size() > 0) {
            for (SemanticFrame frame : (ArrayList<SemanticFrame>) candidate.alternatives) {
                protocalList.addAll(frame.buildMessages());
            }
        } else {
            protocalList.add(ERROR_RESULT);
        }

        LogUtil.d("GrammarStruct", "protocol: " + protocalList);
        return protocalList;
    }

    /**
     * Requires the pattern to match the entire string, not just a part of it.
     */
    private boolean matchesPattern(Pattern pattern, String query) {
        if (pattern.matcher(query).matches()) {
            return true;
        }
        return false;
    }


    /**
     * The text is normalized the same way as by the matchers before the synonym lookup.
     */
    public boolean matchesGrammarItem(String key, String text) {
        return grammar.hasSynonym(key, TextUtil.normalizeText(text));
    }

    public void setItemValues(String name, List values) {
        grammar.addWordGroup(name, values);
    }

    /**
     * Clears only the parameter group and the TextUtil cache; the main, tag and action lists stay
     * loaded.
     */
    public void clearParams() {
        LogUtil.d("GrammarStruct", "clearParams");
        grammar.reset();
        TextUtil.clearCache();
    }

    /**
     * Empties the three item lists and then the parameter group, so a new loadGrammar starts from
     * nothing.
     */
    public void clearAll() {
        LogUtil.d("GrammarStruct", "clearAll");
        mainItems.clear();
        tagItems.clear();
        actionItems.clear();
        clearParams();
    }

    /**
     * Disables the named main rule for both matchers and passes each of its value lists to
     * grammar.consumeRules. An unknown name, or a rule without valueCounts, changes nothing.
     */
    public void clearByName(String name) {
        LogUtil.d("GrammarStruct", "clearByName name:" + name);
        StructItem item = mainItems.findItem(name);
        if (item != null && item.valueCounts != null) {
            mainItems.findItem(name).structEnabled = false;
            synchronized (item.valueCounts) {
                for (Iterator iter = item.valueCounts.keySet().iterator(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    grammar.consumeRules(name, (ArrayList) item.valueLists.get(key));
                }
            }
        }
    }

    /**
     * Returns the names of the main rules, not the entries of tagItems; it is empty when no main
     * rule is loaded.
     */
    public ArrayList getTagNames() {
        ArrayList nameAry = new ArrayList();
        if (this.mainItems.items != null && this.mainItems.items != null && this.mainItems.items.size() > 0) {
            for (int i = 0; i < this.mainItems.items.size(); i++) {
                StructItem item = (StructItem) this.mainItems.items.get(i);
                if (item != null) {
                    nameAry.add(item.name);
                }
            }
        }
        return nameAry;
    }

    public boolean hasTag(String tagName) {
        return mainItems.isEnabledFor(tagName);
    }

    /**
     * Sets the main rule's priority and copies it to every struct item named as "<name>" in the
     * rule's text. The struct list is re-sorted whenever main rules exist, even if the name is not
     * found.
     */
    public void setPriority(String tagName, int priority) {
        LogUtil.d("GrammarStruct", "setPriority: tag " + tagName + ", priority " + priority);

        if (this.mainItems.items != null && this.mainItems.items != null && this.mainItems.items.size() > 0) {
            StructItem rstItem = mainItems.findItem(tagName);
            if (rstItem != null) {
                String structItemText = rstItem.toText();

                StructItemSortedList rstItems = this.grammar.getStructItems();
                rstItem.priority = priority;
                for (int j = 0; j < rstItems.items.size(); j++) {
                    StructItem temp = (StructItem) rstItems.items.get(j);
                    if (structItemText.contains(DataTool.formatString("<{0}>", temp.name))) {
                        this.grammar.setItemPriority(temp.name, rstItem.priority);
                    }
                }
            }
            this.grammar.sortStructItems();
        }
    }

    /**
     * Switches a main rule on or off for matching and pushes the same flag to each struct item the
     * rule references. Unlike setPriority, it does not re-sort.
     */
    public void setEnable(String tagName, boolean enable) {
        LogUtil.d("GrammarStruct", "setEnable: tag " + tagName + ", enable " + enable);

        if (this.mainItems.items != null && this.mainItems.items != null && this.mainItems.items.size() > 0) {
            StructItem rstItem = this.mainItems.findItem(tagName);
            if (rstItem != null) {
                String structItemText = rstItem.toText();

                StructItemSortedList rstItems = this.grammar.getStructItems();

                rstItem.structEnabled = enable;
                for (int j = 0; j < rstItems.items.size(); j++) {
                    StructItem temp = (StructItem) rstItems.items.get(j);
                    if (structItemText.contains(DataTool.formatString("<{0}>", temp.name))) {
                        this.grammar.setStructItemEnabled(temp.name, enable);
                    }
                }
            }
        }
    }

    /**
     * Renders JSGF text. {0} holds the rule text (all main rules for "GRAMMAR_MAIN", otherwise the
     * one lowercased rule), {1} tag rules, {2} action rules, {3} is empty and {4} the grammar
     * name. Example: name "Music" gives "grammar music;" and "public <music> = ...". An unknown
     * name returns "" without writing.
     */
    public String buildJsgf(String name) {
        if ("GRAMMAR_MAIN".equals(name)) {
            String result = DataTool.formatString("#JSGF V1.0 utf-8 cn;\ngrammar {4};\npublic <{4}> =( \"<s>\" (\n{0}\n) \"</s>\");\n\n{1}\n\n{2}\n\n{3}\n\n", this.mainItems.toText(), this.tagItems.toText(),
                    this.actionItems.toText(), "", "main");
            // Every call overwrites the file at grammarOutFile when that path is set.
            writeMainJsgf(result);
            return result;
        } else {
            name = name == null ? "" : name;
            name = name.toLowerCase();
            String temp = this.mainItems.toTextFor(name);
            if (temp == null || temp.equals("")) {
                return "";
            }
            String result = DataTool.formatString("#JSGF V1.0 utf-8 cn;\ngrammar {4};\npublic <{4}> =( \"<s>\" (\n{0}\n) \"</s>\");\n\n{1}\n\n{2}\n\n{3}\n\n", temp, this.tagItems.toText(),
                    this.actionItems.toText(), "", name);
            writeMainJsgf(result);
            return result;
        }
    }

    /**
     * Renders data text: all struct items for "GRAMMAR_MAIN", otherwise only the struct items
     * whose "<name>" occurs in the named rule's text. The result also overwrites grammarDataFile
     * when that path is set.
     */
    public String buildData(String name) {
        if ("GRAMMAR_MAIN".equals(name)) {
            String result = this.grammar.getStructText();
            writeDataFile(result);
            return result;
        } else {
            name = name == null ? "" : name;
            name = name.toLowerCase();

            // Indexing by name keeps one item per name; when names repeat, the later item in list
            // order is the one kept.
            HashMap innerMap = new HashMap();
            StructItemSortedList identifArray = this.grammar.getStructItems();
            synchronized (identifArray) {
                if (identifArray != null && identifArray.items != null && identifArray.items.size() > 0) {
                    for (int i = 0; i < identifArray.items.size(); i++) {
                        StructItem item = (StructItem) identifArray.items.get(i);
                        if (item != null) {
                            innerMap.put(item.name, item);
                        }
                    }
                }
            }
            String temp = this.mainItems.toTextFor(name);
            StructItemSortedList structs = new StructItemSortedList();
            synchronized (innerMap) {
                for (Iterator iter = innerMap.keySet().iterator(); iter.hasNext(); ) {
                    String key = (String) iter.next();
                    if (temp.contains(DataTool.formatString("<{0}>", key))) {
                        structs.addStructItem((StructItem) innerMap.get(key));
                    }
                }
            }
            String result = structs.toText();
            writeDataFile(result);
            return result;
        }
    }

    /**
     * The save path is joined directly to the file name, so it must end with a separator; files
     * are named after the rule, e.g. "music.jsgf" and "music.data".
     */
    private void saveGrammarFiles(String name) {
        if (GrammarPreference.grammarSavePath != null && !GrammarPreference.grammarSavePath.equals("")) {
            String jsgf = buildJsgf(name);
            String data = buildData(name);
            writeFile(jsgf, name + ".jsgf");
            writeFile(data, name + ".data");
        }
    }

    private void writeFile(String content, String fileName) {
        if (GrammarPreference.grammarSavePath != null && !GrammarPreference.grammarSavePath.equals("")) {
            // Each write targets the file named by the save path plus fileName.
            FileHelper helper = new FileHelper(GrammarPreference.grammarSavePath + fileName);
            helper.writeToFile(content, false);
        }
    }

    private void writeMainJsgf(String content) {
        if (GrammarPreference.grammarOutFile != null && !GrammarPreference.grammarOutFile.equals("")) {
            FileHelper helper = new FileHelper(GrammarPreference.grammarOutFile);
            helper.writeToFile(content, false);
        }
    }

    private void writeDataFile(String content) {
        if (GrammarPreference.grammarDataFile != null && !GrammarPreference.grammarDataFile.equals("")) {
            FileHelper helper = new FileHelper(GrammarPreference.grammarDataFile);
            helper.writeToFile(content, false);
        }
    }
}
