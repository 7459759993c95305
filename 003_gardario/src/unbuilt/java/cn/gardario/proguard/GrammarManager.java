/*
 * Turns speech-recognizer output into protocol results by matching it against a grammar loaded
 * from JSON. loadGrammar fills three rule collections (main rules, tag word lists and action word
 * lists) and a shared ParamStore with parameter items and their values. It then copies each main
 * rule's define flag and priority onto the parameters that its rule text mentions as <name>, and
 * writes JSGF and data files. transToProtocolList and transToProtocolListNoTag both try an exact
 * lookup of the normalized text among parameter values first, then fall back to rule-based
 * extraction, and pass what they found to ParamStore.match, whose MatchResult lists become the
 * returned strings. A grammar must be loaded, or custom items added, before translation can match
 * anything.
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
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrammarManager {

    /**
     * True only for strings holding at least one ASCII letter. The [\s\S] groups on both sides
     * accept any characters, line breaks included, so the letter may sit anywhere. Example: "打开tv"
     * matches, "123 打开" does not.
     */
    private static final Pattern letterPattern =
            Pattern.compile("^([\\s\\S]*)[A-Za-z]+([\\s\\S]*)$");


    /**
     * transToProtocolList returns this as its only element when the input is null, empty or only
     * whitespace; transToProtocol passes it through unchanged.
     */
    public static String NO_RESULT = "##GRAMMAR_NO_RESULT##";
    /**
     * transToProtocolList adds this when neither matching stage produced a MatchResult.
     */
    public static String ERROR_RESULT = "##GRAMMAR_ERROR_RESULT##";
    /**
     * transToProtocolList adds this when the score taken from the input's last line is below the
     * matching threshold in GrammarPreference.
     */
    public static String UNRELIABLE_RESULT = "##GRAMMAR_UNRELIABLE_RESULT##";

    /**
     * Main rules come from the grammar's "main" array. Their rule text names tags, actions and
     * parameters as <name> placeholders, and their paramMap entries decide which combinations of
     * found names the tagged path accepts.
     */
    private ItemGroup mainGroup; // 多个命令集合
    private ItemSet tagSet; // 公共组
    private ItemSet actionSet; // 行为组

    /**
     * Holds parameter items, their value lists, priorities, define flags and enabled flags.
     * Loading, custom items and both translation paths share it, and the translation paths also
     * lock on it.
     */
    private ParamStore paramStore; // 参数组

    /**
     * Creates empty collections, so nothing can be matched until loadGrammar or addCustomItem has
     * filled them. GrammarPreference.init() runs on every construction, before this class reads
     * any threshold or path from GrammarPreference.
     */
    public GrammarManager() {
        mainGroup = new ItemGroup();
        tagSet = new ItemSet();
        actionSet = new ItemSet();
        paramStore = new ParamStore();
        

        GrammarPreference.init();
        
    }
    
    /**
     * Routes a compiled item by its type: "action" items go to actionSet and every other type goes
     * to tagSet. loadGrammar calls this only with "tag" and "action" items.
     */
    private void addItem(GrammarItem item) {
        if ("action".equals(item.type)) {
            actionSet.add(item);
        } else {
            tagSet.add(item);
        }
    }
    
    /**
     * Parameters go straight into the store; priorities and flags are copied onto them separately
     * afterwards.
     */
    private void addParam(ParamItem item) {
        paramStore.addParam(item);
    }
    
    /**
     * Behaves like addCustomItem; the key argument takes no part in it.
     */
    public void addCustomItemKeyed(String key, String protocal, String tip,
            ArrayList wordList, Map customMap) {

        addCustomItem(protocal, tip, wordList, customMap);
    }

    /**
     * Registers one parameter at run time: the first argument becomes the ParamItem name and the
     * second its protocol. wordList entries are cast to String and added one by one. Each value of
     * every customMap list becomes its own one-element value list, so {"k": ["a", "b"]} yields
     * addValues("k", ["a"]) and addValues("k", ["b"]). Keys mapped to null or to empty lists are
     * skipped. The parameter is then stored, priorities are spread again from the main rules, and
     * the store is updated.
     */
    public void addCustomItem(String protocal, String tip, ArrayList wordList,
            Map customMap) {
    	LogUtil.d("GrammarStruct","addCustomItem name:" + protocal + "; protocal:" + tip);
    	
        ParamItem param = new ParamItem(protocal);
        param.protocol = tip;

        if (wordList != null && wordList.size() > 0) {
            for (int i = 0; i < wordList.size(); i++) {
                param.addParam(((String) wordList.get(i)));
            }
        }

        if (customMap != null && customMap.keySet().size() > 0) {
            Iterator it = customMap.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (customMap.get(key) == null
                        || ((ArrayList) customMap.get(key)).size() <= 0) {
                    continue;
                }
                Iterator it1 = ((ArrayList) customMap.get(key)).iterator();
                while (it1.hasNext()) {
                    String value = (String) it1.next();
                    ArrayList valueList = new ArrayList();
                    valueList.add(value);
                    param.addValues(key, valueList);
                }
            }
        }

        // The parameter is added before the priority loop because that loop walks paramStore's
        // item set. A main rule that already mentions <name> therefore passes its priority to the
        // new parameter as well.
        addParam(param);

        // 查找以param包含在item中的item
        // 并设置priority
        if (mainGroup.items != null && mainGroup.items.size() > 0) {

            // Every main rule with priority 0 or more copies that priority to every stored
            // parameter whose <name> appears in its rule text, not only to the new one. Rules are
            // visited in list order, so the later rule wins when two rules mention the same
            // parameter. Example: rules A (priority 1) and B (priority 3) both contain "<city>",
            // which leaves city at 3.
            for (int i = 0; i < mainGroup.items.size(); i++) {
                GrammarItem grammarItem = (GrammarItem) mainGroup.items.get(i);
                String str = grammarItem.getRule();

                if (param != null && grammarItem.priority >= 0) {
                    // 查找以 param 为 key的item封装成param为key itemgroup;
                    ItemSet paramItemSet = paramStore.getItemSet();

                    for (int l = 0; l < paramItemSet.items.size(); l++) {
                        GrammarItem paramGrammarItem = (GrammarItem) paramItemSet.items
                                .get(l);
                        if (str
                                .contains(DataTool.formatString(
                                        "<{0}>",
                                        paramGrammarItem.name))) {
                            paramStore.setPriority(paramGrammarItem.name,
                                    grammarItem.priority);

                        }
                    }

                }
            }
        }

        // Runs once, after all value and priority changes above; loadGrammar and setPriority also
        // end with this call.
        paramStore.update();

    }

    /**
     * Reads the whole stream as UTF-8 JSON and adds its content to the existing collections;
     * nothing is cleared here, because clearAll does that. "main" and "param" are required, while
     * "tag", "action" and "custom" are optional. Any exception, including one thrown for a missing
     * required key, is caught at the end and only logged. Everything added before the exception
     * stays in place. A null stream returns at once.
     */
    public void loadGrammar(InputStream in) {
        if (in == null) {
            return;
        }

        try {
            // The byte count from available() sizes the buffer; a count of zero or less ends the
            // method without parsing.
            int len = in.available();

            if (len <= 0) {
                return;
            }

            byte[] src = new byte[len];

            in.read(src);

            in.close();

            String data = new String(src, "utf-8");

            JSONObject jsonObject = JsonTool.parseToJSONObject(data);

            if (jsonObject == null) {
                throw (new Exception("grammar is not json"));
            }

            // An empty object {} is rejected the same way as text that is not JSON.
            if (jsonObject.toString().equals(new JSONObject().toString()))
                throw (new Exception("grammar has error"));

            ArrayList paramAllList = new ArrayList();

            // "main" is checked before anything is added, so a grammar without it leaves every
            // collection untouched.
            if (!jsonObject.has("main")) {
                throw (new Exception("'main' not found"));
            }

            JSONArray mainArray = jsonObject.getJSONArray("main");

            // Each entry has "name", "data", "define" and "priority". "name" is lowercased and
            // becomes "" when missing. "data" strings become rule lines. "define" counts as true
            // only for "true", "True" or "TRUE". "priority" is parsed as an int; an unparsable
            // value is printed and the item keeps its default priority. Null entries are skipped,
            // main items are not compiled here (unlike tags and actions), and every main item
            // starts enabled.
            for (int i = 0; i < mainArray.length(); i++) {

                JSONObject obj = JsonTool.getJSONObject(mainArray, i);
                if (obj == null) {
                    continue;
                }
                String name = JsonTool.getJsonValue(obj, "name");
                name = (name == null ? "" : name).toLowerCase();
                GrammarItem lv1GrammarItem = new GrammarItem("main", name);
                JSONArray dataArray = JsonTool.getJsonArray(obj, "data");
                if (dataArray != null) {
                    for (int j = 0; j < dataArray.length(); j++) {

                        // A non-string entry in "data" makes this cast throw, which ends the whole
                        // load through the outer catch.
                        String item = (String) dataArray.get(j);
                        lv1GrammarItem.addData(item);
                    }
                }
                String define = JsonTool.getJsonValue(obj, "define");
                if ("true".equals(define) || "True".equals(define)
                        || "TRUE".equals(define)) {
                    lv1GrammarItem.define = true;
                }
                String priority = JsonTool.getJsonValue(obj, "priority");
                if (priority != null && !priority.equals("")) {
                    try {
                        lv1GrammarItem.priority = Integer.parseInt(priority);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                lv1GrammarItem.enabled = true;
                mainGroup.add(lv1GrammarItem);

            }

            // tagAllList collects tag names in file order. It is handed to mainGroup even when
            // there is no "tag" key, and is then empty.
            ArrayList tagAllList = new ArrayList();

            if (jsonObject.has("tag")) {

                JSONArray tagArray = JsonTool.getJsonArray(jsonObject, "tag");
                if (tagArray != null) {
                    for (int i = 0; i < tagArray.length(); i++) {

                        // Tag names keep their case, unlike main names. Each tag is compiled
                        // before addItem stores it.
                        JSONObject obj = JsonTool.getJSONObject(tagArray, i);
                        if (obj != null) {
                            String name = JsonTool.getJsonValue(obj, "name");
                            GrammarItem lv1GrammarItem = new GrammarItem(
                                    "tag", name);
                            JSONArray dataArray = JsonTool.getJsonArray(obj,
                                    "data");
                            if (dataArray != null) {
                                for (int k = 0; k < dataArray.length(); k++) {
                                    String item = (String) dataArray.get(k);
                                    lv1GrammarItem.addData(item);
                                }
                            }

                            lv1GrammarItem.compile();
                            addItem(lv1GrammarItem);
                            tagAllList.add(name);
                        }

                    }
                }
            }

            // mainGroup receives the tag names after all tags are read but before actions and
            // parameters are loaded.
            if (mainGroup != null) {
                mainGroup.setTags(tagAllList);
            }

            // Action entries have the same shape as tags and are compiled and routed to actionSet;
            // their names are not collected into any list.
            if (jsonObject.has("action")) {
                JSONArray actionArray = JsonTool.getJsonArray(jsonObject,
                        "action");
                if (actionArray != null) {
                    for (int i = 0; i < actionArray.length(); i++) {

                        JSONObject obj = JsonTool.getJSONObject(actionArray, i);
                        if (obj != null) {
                            String name = JsonTool.getJsonValue(obj, "name");
                            GrammarItem lv1GrammarItem = new GrammarItem(
                                    "action", name);
                            JSONArray dataArray = JsonTool.getJsonArray(obj,
                                    "data");
                            if (dataArray != null) {
                                for (int k = 0; k < dataArray.length(); k++) {
                                    String item = (String) dataArray.get(k);
                                    lv1GrammarItem.addData(item);
                                }
                            }

                            lv1GrammarItem.compile();
                            addItem(lv1GrammarItem);
                        }

                    }
                }
            }

            // This check comes only after main, tag and action items were added, so a missing
            // "param" key leaves those items in place with no parameters.
            if (!jsonObject.has("param")) {
                throw (new Exception("'param' not found"));
            }

            JSONArray paramArray = JsonTool.getJsonArray(jsonObject, "param");
            if (paramArray != null) {
                // Each entry holds "name", "protocal" (stored as the protocol), "action" strings
                // and "params" names. For each name in "params" other than "MESSAGE", the entry
                // may hold a key of the same name whose value is an array of arrays. Each inner
                // array becomes one value list, so "k": [["a", "b"], ["c"]] gives addValues("k",
                // ["a", "b"]) and addValues("k", ["c"]).
                for (int i = 0; i < paramArray.length(); i++) {

                    JSONObject obj = JsonTool.getJSONObject(paramArray, i);
                    String name = JsonTool.getJsonValue(obj, "name");
                    String protocal = JsonTool.getJsonValue(obj, "protocal");
                    JSONArray actionArray = JsonTool.getJsonArray(obj,
                            "action");
                    JSONArray paramsArray = JsonTool
                            .getJsonArray(obj, "params");

                    ParamItem param = new ParamItem(name);
                    param.protocol = protocal;

                    if (actionArray != null) {
                        for (int j = 0; j < actionArray.length(); j++) {
                            String item = (String) actionArray.get(j);
                            param.addAction(item);
                        }
                    }

                    if (paramsArray != null) {
                        for (int j = 0; j < paramsArray.length(); j++) {
                            String item = (String) paramsArray.get(j);
                            param.addParam(item);

                            // "MESSAGE" is added to the param item but gets no values here and is
                            // left out of paramAllList.
                            if (!"MESSAGE".equals(item)) {
                                if (!paramAllList.contains(item)) {
                                    paramAllList.add(item);
                                }

                                if (obj.has(item)) {

                                    JSONArray pJsonArray = (JSONArray) obj
                                            .get(item);

                                    if (pJsonArray != null) {
                                        for (int k = 0; k < pJsonArray.length(); k++) {

                                            JSONArray vJSONArray = (JSONArray) pJsonArray
                                                    .get(k);

                                            ArrayList paramList = new ArrayList();

                                            if (vJSONArray != null) {
                                                for (int l = 0; l < vJSONArray
                                                        .length(); l++) {

                                                    paramList.add(vJSONArray
                                                            .getString(l));
                                                }
                                            }

                                            param.addValues(item, paramList);
                                        }
                                    }

                                }
                            }
                        }
                    }

                    addParam(param);
                }

            }
            
            // "custom" can have two shapes. As an object, each key is a parameter name whose value
            // is an array of word arrays, and each word array is passed to paramStore.addValues.
            // If getJSONObject throws because "custom" is an array, the catch reads it as entries
            // holding "name", "data" (word arrays) and "file" (a path translated by
            // PrivatePreference.transPath). Values that the object branch added before a failure
            // stay in place.
            if (jsonObject.has("custom")) {
                try {
                    JSONObject tmp_customTOnline2 = jsonObject
                            .getJSONObject("custom");
                    Iterator it = tmp_customTOnline2.keys();

                    while (it.hasNext()) {
                        String paramName = (String) it.next();
                        JSONArray paramJson = tmp_customTOnline2
                                .getJSONArray(paramName);

                        for (int j = 0; j < paramJson.length(); j++) {
                            JSONArray tmp_wordJson = (JSONArray) paramJson
                                    .get(j);
                            ArrayList wordList = new ArrayList();
                            for (int k = 0; k < tmp_wordJson.length(); k++) {
                                wordList.add(tmp_wordJson.getString(k));
                            }

                            // Each word array becomes one value list under the key, the same way
                            // an inline param array is stored.
                            paramStore.addValues(paramName, wordList);
                        }
                    }

                } catch (Exception e) {
                    JSONArray customArray = JsonTool.getJsonArray(jsonObject,
                            "custom");
                    if (customArray != null) {
                        for (int i = 0; i < customArray.length(); i++) {

                            JSONObject obj = JsonTool.getJSONObject(
                                    customArray, i);
                            if (obj == null) {
                                continue;
                            }
                            String name = JsonTool.getJsonValue(obj, "name");
                            JSONArray dataArray = JsonTool.getJsonArray(obj,
                                    "data");

                            String fileUrl = JsonTool
                                    .getJsonValue(obj, "file");
                            for (int j = 0; j < dataArray.length(); j++) {

                                JSONArray vJSONArray = (JSONArray) dataArray
                                        .get(j);

                                ArrayList paramList = new ArrayList();

                                for (int l = 0; l < vJSONArray.length(); l++) {

                                    paramList.add(vJSONArray
                                            .getString(l));
                                }

                                paramStore.addValues(name, paramList);
                            }

                            // If the file exists, it is read whole as UTF-8, CRLF is turned into
                            // LF, and each line is split on commas into one value list. Example:
                            // "a,b\nc" gives ["a", "b"] and ["c"]. An empty line between others
                            // still yields an empty list, which is passed to addValues. Any
                            // failure while reading is swallowed, and values already added from
                            // the file stay.
                            String localPath = PrivatePreference.transPath(fileUrl);

                            File dataFile = new File(localPath);

                            String fileData = null;
                            if (dataFile.exists()) {
                                InputStream dataIn = null;
                                try {
                                    dataIn = new FileInputStream(dataFile);

                                    if (dataIn != null) {
                                        byte[] dataBuf = new byte[dataIn
                                                .available()];
                                        dataIn.read(dataBuf);
                                        dataIn.close();

                                        fileData = new String(dataBuf, "utf-8");

                                        if (fileData != null && !fileData.equals("")) {
                                            fileData = fileData
                                                    .replaceAll(
                                                            "\r\n", "\n");
                                            String[] dataLines = fileData
                                                    .split("\n");

                                            if (dataLines != null
                                                    && dataLines.length > 0) {
                                                String line = null;
                                                String[] words = null;

                                                for (int l = 0; l < dataLines.length; l++) {
                                                    line = dataLines[l];
                                                    ArrayList paramList = new ArrayList();
                                                    if (line != null
                                                            && !line.equals("")) {
                                                        words = line
                                                                .split(",");

                                                        if (words != null
                                                                && words.length > 0) {

                                                            String[] pStrings = words;
                                                            for (String p : pStrings) {

                                                                paramList
                                                                        .add(p);
                                                            }

                                                        }
                                                    }

                                                    // Called once for every line, including lines that
                                                    // left paramList empty.
                                                    paramStore.addValues(name, paramList);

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

            // Each parameter name collected from "params" receives one more value list, holding
            // the single string "cccc". The same list instance is passed in every one of these
            // calls.
            ArrayList paramAllValueList = new ArrayList();
            paramAllValueList.add("cccc");

            for (int i = 0; i < paramAllList.size(); i++) {
                paramStore.addValues((String) paramAllList.get(i),
                        paramAllValueList);
            }

            // 查找以param包含在item中的item
            // 并设置priority
            if (mainGroup.items != null && mainGroup.items.size() > 0) {

                // For each main rule, a define flag of true is copied to every parameter whose
                // <name> appears in the rule text. A priority of 0 or more is then copied the same
                // way, with later rules winning as in addCustomItem. Finally, saveGrammar writes
                // the rule's files. The saving happens inside this loop, so it runs before
                // paramStore.update() at the end.
                for (int i = 0; i < mainGroup.items.size(); i++) {
                    GrammarItem grammarItem = (GrammarItem) mainGroup.items.get(i);
                    String str = grammarItem.getRule();
                    if (grammarItem != null) {

                        // Only true is copied; a rule with define false leaves its parameters'
                        // flags as they are.
                        if (grammarItem.define) {
                            // 查找以 param 为 key的item封装成param为key itemgroup;
                            ItemSet paramItemSet = paramStore.getItemSet();

                            for (int l = 0; l < paramItemSet.items.size(); l++) {
                                GrammarItem paramGrammarItem = (GrammarItem) paramItemSet.items
                                        .get(l);
                                if (str
                                        .contains(DataTool.formatString(
                                                "<{0}>",
                                                paramGrammarItem.name))) {
                                    paramStore.setDefine(paramGrammarItem.name,
                                            grammarItem.define);

                                }
                            }

                        }
                        // A negative priority leaves the priorities of the rule's parameters
                        // untouched.
                        if (grammarItem.priority >= 0) {
                            // 查找以 param 为 key的item封装成param为key itemgroup;
                            ItemSet paramItemSet = paramStore.getItemSet();

                            for (int l = 0; l < paramItemSet.items.size(); l++) {
                                GrammarItem paramGrammarItem = (GrammarItem) paramItemSet.items
                                        .get(l);
                                if (str
                                        .contains(DataTool.formatString(
                                                "<{0}>",
                                                paramGrammarItem.name))) {
                                    paramStore.setPriority(paramGrammarItem.name,
                                            grammarItem.priority);

                                }
                            }

                        }

                        // 保存static语法
                        saveGrammar(grammarItem.name);
                    }
                }
            }

            // The store is updated only if the load got this far; an exception earlier skips this
            // call.
            paramStore.update();

        } catch (Exception e) {
            LogUtil.d("Grammar","grammar file error :" + e.getMessage());
        }
    }
    
    /**
     * Returns the first string from transToProtocolListNoTag, or "" when it found nothing. This
     * path parses no score line and produces none of the sentinel strings.
     */
    public String transToProtocolNoTag(String result) {
    	LogUtil.d("GrammarStruct","trans2ProtocalNoTag");

        List list = transToProtocolListNoTag(result);

        if (list != null && list.size() > 0) {
            return (String) list.get(0);
        }

        return "";
    }

	/**
	 * Matches plain text that has no tags and no score line. Stage one looks up the normalized
	 * text as a whole among each enabled parameter's value keys, and the first parameter holding
	 * it gives mMap {name: [text]}. If paramStore.match then yields nothing, stage two builds full
	 * patterns from each enabled main rule's regex entries by filling in the <name> placeholders.
	 * It keeps the first full match that captures at least one parameter value. The result
	 * concatenates the MatchResult lists and is empty when nothing matched.
	 */
	public List transToProtocolListNoTag(String result) {
		LogUtil.d("GrammarStruct","trans2ProtocalListNoTag");
		
		        ArrayList arrayList = new ArrayList();
		        // itemName stays "" unless an action group captures a value in stage two; it is
		        // passed to paramStore.match as the matched action.
		        String itemName = "";

		        HashMap mMap = new HashMap();

		        ResultHolder2 resultHolder2 = new ResultHolder2();
		        resultHolder2.text = result;

		        String result_1 = TextNormalizer.normalize(result);
		        if (result_1 == null) {
		            result_1 = "";
		        }

		        // The item list is copied into a new ArrayList, so the loop walks a snapshot
		        // rather than the store's own list.
		        List paramList = new ArrayList(paramStore.getItemSet().items);

		        for (int l = 0; l < paramList.size(); l++) {
		            GrammarItem curGrammar = (GrammarItem) paramList
		                    .get(l);
		            if(curGrammar==null||!curGrammar.enabled){
		            	continue;
		            }
		            ArrayList wordList = new ArrayList();
		            // Only whole-text equality with a value key counts. Example: with keys {"a",
		            // "b"}, the text "a" gives mMap {name: ["a"]}, while "a b" finds nothing here.
		            List keySet = new ArrayList(curGrammar.valueMap.keySet());

		            Iterator myIterator1 = keySet.iterator();
		            while (myIterator1.hasNext()) {
		                String tmpKey = (String) myIterator1.next();

		                if (result_1.equals(tmpKey)) {

		                    wordList.add(result_1);
		                    break;
		                }
		            }

		            // The first matching parameter ends the lookup, so when two parameters share a
		            // value, the one earlier in the store's list wins.
		            if (wordList.size() > 0) {
		                mMap.put(curGrammar.name, wordList);
		                break;
		            }
		        }

		        paramStore.match(itemName, mMap, result_1, resultHolder2.results);

		        if (resultHolder2.results == null || resultHolder2.results.size() <= 0) {

		            // These maps cache data within one call: tag names map to plain alternations,
		            // and action and parameter names map to named-group patterns. actionList and
		            // paramWordList record the names of inserted named groups. Both lists grow
		            // across all rules of the call, and a cached name is added again each time it
		            // is reused.
		            HashMap tagNameRegexMap = new HashMap();
		            HashMap actionMap = new HashMap();
		            HashMap paramsMap = new HashMap();

		            ArrayList actionList = new ArrayList();
		            ArrayList paramWordList = new ArrayList();
		            // This path locks mainGroup.items, then each rule, each action item and
		            // paramStore while reading them.
		            synchronized (mainGroup.items) {
		                for (int grammarIndex = 0; grammarIndex < mainGroup.items.size(); grammarIndex++) {
		                    GrammarItem grammarItem = (GrammarItem)mainGroup.items.get(grammarIndex);
		                    if(!grammarItem.enabled){
		                    	continue;
		                    }
		                    synchronized (grammarItem) {
		                        // refMap gives, for each regex entry key, the placeholder names
		                        // used in it. regexMap gives that entry's regex text with the
		                        // <name> placeholders still in place.
		                        List itemKeySet = new ArrayList(
		                        		grammarItem.refMap.keySet());
		                        Iterator itemKeySetIterator = itemKeySet.iterator();
		                     
		                        while (itemKeySetIterator.hasNext()) {
		                            String itemKey = (String) itemKeySetIterator
		                                    .next();
		                            List oplist = new ArrayList(
		                            		(Collection) grammarItem.refMap.get(itemKey));
		                            
		                            String itemRegex = (String) grammarItem.regexMap.get(itemKey);

		                            if (oplist != null && oplist.size() > 0) {
		                                Iterator opIterator = oplist.iterator();
		                                while (opIterator.hasNext() == true) {

		                                    // Each placeholder is looked up as a tag first, then
		                                    // as an action, then as a parameter. The first kind
		                                    // with a non-empty word list supplies the text. A name
		                                    // found in none of them leaves currentRegex "", so the
		                                    // placeholder is simply removed from the pattern.
		                                    String itemName1 = (String) opIterator
		                                            .next();

		                                    String currentRegex = "";

		                                    if (currentRegex.equals("")) {
		                                        if (tagNameRegexMap
		                                                .containsKey(itemName1)) {
		                                            currentRegex = (String) tagNameRegexMap
		                                                    .get(itemName1);
		                                        } else if (tagSet != null && tagSet.items != null
		                                                && tagSet.items.size() > 0) {
		                                            for (int i = 0; i < tagSet.items
		                                                    .size(); i++) {
		                                                GrammarItem curGrammar = (GrammarItem) tagSet.items
		                                                        .get(i);
		                                                if (curGrammar == null ||
		                                                		curGrammar.name == null ||
		                                                		!curGrammar.name
		                                                        .equals(itemName1))
		                                                    continue;
		                                                
		                                                	
		                                                // A tag with no words is skipped and the search goes
		                                                // on. Tags become an unnamed group, so the pattern
		                                                // requires their text but never reports it. Example:
		                                                // words ["开 灯", "打开"] become "(开灯|打开)", because
		                                                // cleanToken drops the space.
		                                                if(curGrammar.words.size()<=0){
		                                                	continue;
		                                                }
		                                                	
		                                                    StringBuilder sb = new StringBuilder();
		                                                    for (String word : (ArrayList<String>) curGrammar.words) {
		                                                    	word = cleanToken(word);
		                                                    	
		                                                        if (sb.length() <= 0) {
		                                                            sb.append(word);
		                                                        } else {
		                                                            sb.append("|").append(word);
		                                                        }
		                                                    }

		                                                    currentRegex = "(" + sb.toString() + ")";
		                                                    tagNameRegexMap.put(itemName1, currentRegex);
		                                                    break;
		                                                
		                                                
		                                            }
		                                        }
		                                    }

		                                    if (currentRegex.equals("")) {
		                                        if (actionMap.containsKey(itemName1)) {
		                                        	actionList.add(itemName1);
		                                        	
		                                            currentRegex = (String) actionMap
		                                                    .get(itemName1);
		                                        } else {
		                                            boolean isBreak = false;
		                                            for (int i = 0; i < actionSet.items
		                                                    .size(); i++) {
		                                                GrammarItem curGrammar = null;

		                                                synchronized (actionSet.items.get(i)) {
		                                                    curGrammar = (GrammarItem) actionSet.items
		                                                            .get(i);
		                                                    if (curGrammar == null) {
		                                                        continue;
		                                                    }

		                                                    if (curGrammar.name == null) {
		                                                        continue;
		                                                    }

		                                                    if (!curGrammar.name
		                                                            .equals(itemName1)) {
		                                                        continue;
		                                                    }

		                                                    if (curGrammar.words
		                                                            .size() > 0) {
		                                                        StringBuilder sb = new StringBuilder();
		                                                        for (String word : (ArrayList<String>) curGrammar.words) {
		                                                            word = cleanToken(word);

		                                                            if (sb.length() <= 0) {
		                                                                sb.append(word);
		                                                            } else {
		                                                                sb.append("|").append(word);
		                                                            }
		                                                        }

		                                                        // Actions become named groups so that a full match
		                                                        // can report which action fired. The ### markers
		                                                        // keep the "<name>" inside the group header from
		                                                        // looking like a placeholder to later replaceAll
		                                                        // calls on the same regex. They are removed once
		                                                        // every placeholder is filled. Example: action
		                                                        // "open" with words ["开"] gives
		                                                        // "(?<###open###>(开))".
		                                                        currentRegex = "(?<###"
		                                                                + itemName1
		                                                                + "###"
		                                                                + ">("
		                                                                + sb.toString()
		                                                                + "))";
		                                                        
		                                                        actionList.add(itemName1);
		                                                        

		                                                        actionMap.put(itemName1,
		                                                                currentRegex);

		                                                        isBreak = true;
		                                                        break;
		                                                    }
		                                                }
		                                                if (isBreak) {
		                                                    break;
		                                                }

		                                            }

		                                        }

		                                    }

		                                    if (currentRegex.equals("")) {
		                                        if (paramsMap
		                                                .containsKey(itemName1)) {
		                                        	paramWordList.add(itemName1);

		                                            currentRegex = (String) paramsMap
		                                                    .get(itemName1);
		                                        } else {
		                                        	// The parameter alternation joins the RuleSet's
		                                        	// words first, then every entry of each of its
		                                        	// wordLists, all passed through cleanToken, inside a
		                                        	// named group like the one built for actions. The
		                                        	// parameter names are copied into a HashSet first,
		                                        	// so the loop does not walk the store's own
		                                        	// collection.
		                                        	synchronized (paramStore) {
		                                                Set paramNameSet = new HashSet(paramStore
		                                                        .getParamNames());

		                                                if (paramNameSet != null
		                                                        && paramNameSet.size() > 0) {

		                                                    Iterator myParamIterator1 = paramNameSet
		                                                            .iterator();

		                                                    while (myParamIterator1
		                                                            .hasNext() == true) {

		                                                        String paramName = (String) myParamIterator1
		                                                                .next();

		                                                        if (paramName != null
		                                                                && paramName
		                                                                        .equals(itemName1)) {

		                                                            RuleSet myParamItem = (RuleSet) paramStore
		                                                                    .getRuleSet(paramName);

		                                                            List myParamItemKeyList = new ArrayList(
		                                                                    myParamItem.words);

		                                                            StringBuilder sb = new StringBuilder();
		                                                            Iterator pIterator2List = myParamItemKeyList
		                                                                    .iterator();

		                                                            while (pIterator2List
		                                                                    .hasNext() == true) {
		                                                                String stringItem = (String) pIterator2List
		                                                                        .next();

		                                                                stringItem = cleanToken(stringItem);

		                                                                if (sb.length() <= 0) {
		                                                                    sb.append(stringItem);
		                                                                } else {
		                                                                    sb.append("|")
		                                                                            .append(stringItem);
		                                                                }
		                                                            }

		                                                            for (int z = 0; z < myParamItem.wordLists
		                                                                    .size(); z++) {
		                                                                Collection itemList = (Collection) myParamItem.wordLists
		                                                                        .get(z);
		                                                                List myItemList = new ArrayList(
		                                                                        itemList);

		                                                                Iterator pIterator1List = myItemList
		                                                                        .iterator();

		                                                                while (pIterator1List
		                                                                        .hasNext() == true) {
		                                                                    String stringItem = (String) pIterator1List
		                                                                            .next();
		                                                                    stringItem = cleanToken(stringItem);

		                                                                    if (sb.length() <= 0) {
		                                                                        sb.append(stringItem);
		                                                                    } else {
		                                                                        sb.append("|")
		                                                                                .append(stringItem);
		                                                                    }
		                                                                }

		                                                            }

		                                                            currentRegex = "(?<###"
		                                                                    + itemName1
		                                                                    + "###"
		                                                                    + ">("
		                                                                    + sb.toString()
		                                                                    + "))";
		                                                            
		                                                            paramWordList.add(itemName1);

		                                                            paramsMap.put(itemName1,
		                                                                    currentRegex);
		                                                            break;
		                                                        }
		                                                    }

		                                                }
		                                            }

		                                        }

		                                    }
		                                    // escapeRegex runs a second time because replaceAll
		                                    // treats backslashes in its replacement string as
		                                    // escapes. For the word "a.b", cleanToken gives
		                                    // "a\.b", this call gives "a\\.b", and replaceAll
		                                    // inserts "a\.b" again. Without this call the dot
		                                    // would be inserted unescaped.
		                                    currentRegex = escapeRegex(currentRegex);

		                                    itemRegex = itemRegex.replaceAll("<"
		                                            + itemName1 + ">",
		                                            currentRegex);

		                                }
		                            }

		                            // Once the markers are stripped, GroupConverter.convert and
		                            // NamedRegex turn the finished text into a matcher with named
		                            // groups. The whole normalized text must match, not just a
		                            // part of it.
		                            itemRegex = itemRegex.replaceAll("###", "");

		                            itemRegex = GroupConverter.convert(itemRegex);

		                            NamedRegex namedRegex = NamedRegex
		                                    .compile(itemRegex);

		                            PatternMatcher matcherMain = namedRegex.matcher(result_1);
		                            
		                            // On a full match, the first recorded action whose group
		                            // captured a value becomes itemName. Every recorded parameter
		                            // whose group captured a value goes into mMap as a one-element
		                            // list. A group value of "null" counts as no value.
		                            if (matcherMain.matches()) {
		                            	
		                            	if(actionList.size()>0){
		                            		Iterator myIteruor = actionList.iterator();
		                            		
		                            		while (myIteruor.hasNext() == true) {
		                            			String tmpString = (String)myIteruor.next();
		                            			
		                            			String val = matcherMain.group(tmpString);
			                            		if(val==null||val.equals("null")){
			                            			continue;
			                            		}
			                            		
			                            		itemName = tmpString;
			                            		break;
		                            		}
		                            		
		                            	}
		                            	

		                                
		                                
		                            	if(paramWordList.size()>0){
		                            		Iterator myIteruor = paramWordList.iterator();
		                            		
		                            		while (myIteruor.hasNext() == true) {
		                            			String tmpString = (String)myIteruor.next();
		                            			
		                            			String val = matcherMain.group(tmpString);
			                            		if(val==null||val.equals("null")){
			                            			continue;
			                            		}
			                            		ArrayList tmpList = new ArrayList();
			                            		
			                            		tmpList.add(val);

			                                    mMap.put(tmpString, tmpList);
		                            		}
		                            		
		                            	}
		                            }

		                            // An entry counts only if it captured at least one parameter.
		                            // A match with just an action, or no match at all, resets
		                            // itemName and mMap before the next regex entry, so a partial
		                            // result from one entry never carries into the next.
		                            if (matcherMain.found() == true) {

		                                if (mMap != null
		                                        && mMap.size() > 0) {
		                                    break;
		                                }

		                            }
		                            itemName = "";
		                            mMap.clear();

		                        }// end while

		                        // The outer break stops at the first rule that produced
		                        // parameters, so rule order in mainGroup decides between competing
		                        // rules.
		                        if (mMap != null && mMap.size() > 0) {
		                            break;
		                        }
		                    }
		                }
		            }

		            // Stage two's findings go to the same match call that stage one used; if this
		            // also yields nothing, the returned list is empty.
		            paramStore.match(itemName, mMap, result_1, resultHolder2.results);
		        }

		        if (resultHolder2.results != null && resultHolder2.results.size() > 0) {
		            Iterator matchIterator = resultHolder2.results.iterator();

		            while (matchIterator.hasNext() == true) {
		                MatchResult matchResult = (MatchResult) matchIterator
		                        .next();
		                arrayList.addAll(matchResult.getResults());
		            }
		        }

		        return arrayList;
	}

    /**
     * Keeps only CJK ideographs in the U+4E00 to U+9FA5 range, ASCII letters, digits, '.' and '+',
     * then trims the text and escapes '.' and '+'. Example: "打开 (灯)!" gives "打开灯" and "v1.2" gives
     * "v1\.2". Null and "" come back unchanged.
     */
    private String cleanToken(String directToken) {
		if(directToken==null||directToken.equals("")){
			return directToken;
		}
		directToken = directToken.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9\\.\\+])", "");
		directToken = escapeRegex(directToken.trim());
		
		return directToken;
	}
    
    /**
     * Puts a backslash before every '.' and '+' so they match literally. Other regex characters
     * are left alone; for text that went through cleanToken these two are the only ones that
     * survive.
     */
    private String escapeRegex(String text) {
    	if(text==null||text.equals("")){
    		return text;
    	}
    	text = text.replaceAll("\\.", "\\\\.");
    	text = text.replaceAll("\\+", "\\\\+");
    	
    	return text;
	}

	/**
	 * Turns the result list into one string, and a sentinel anywhere in the list is returned at
	 * once. Otherwise each entry is parsed as a JSON array and all its objects are collected. Two
	 * or more objects become one JSON array string, and exactly one object is returned as an
	 * object string. Example: entries "[{"a":1}]" and "[{"b":2}]" give "[{"a":1},{"b":2}]". If no
	 * objects were found, the first raw entry is returned, or "" for an empty list.
	 */
	public String transToProtocol(String result) {
    	LogUtil.d("GrammarStruct","trans2Protocal");

        List list = transToProtocolList(result);
        ArrayList jsonArrayList = new ArrayList();
        JSONObject jsonObject = null;

        String item = null;
        for (int i = 0; i < list.size(); i++) {
            item = (String) list.get(i);
            if (NO_RESULT.equals(item) || ERROR_RESULT.equals(item)
                    || UNRELIABLE_RESULT.equals(item)) {
                return item;
            }

            // Entries that are not JSON arrays, and array elements that are not objects, are
            // skipped without notice.
            JSONArray tmpJson = JsonTool.parseToJSONOArray(item);
            if (tmpJson != null) {
                for (int j = 0; j < tmpJson.length(); j++) {
                    try {
                        JSONObject obj = (JSONObject) tmpJson
                                .getJSONObject(j);
                        if (obj != null) {
                            jsonArrayList.add(obj);
                        }
                    } catch (Exception e) {

                    }
                }
            }

        }

        if (jsonArrayList.size() > 1) {
            JSONArray tmpJson = new JSONArray();

            for (int i = 0; i < jsonArrayList.size(); i++) {
                tmpJson.put((JSONObject) jsonArrayList.get(i));
            }

            return tmpJson.toString();

        } else if (jsonArrayList.size() == 1) {
            jsonObject = (JSONObject) jsonArrayList.get(0);
            if (jsonObject != null) {
                return jsonObject.toString();
            }

        }

        if (list != null && list.size() > 0) {
            return (String) list.get(0);
        }

        return "";
    }

    /**
     * Translates full recognizer output. Empty input gives NO_RESULT. With two or more lines, the
     * last line is the score and the others are the text, and a score below the threshold gives
     * UNRELIABLE_RESULT. The whole-text value lookup from the no-tag path runs next. If it fails,
     * values are cut out from between each parameter's start and end tokens, and ParamStore.match
     * runs on the text with each value replaced by <name>, but only when some main rule accepts
     * all found names together. No match at all gives ERROR_RESULT.
     */
    public List transToProtocolList(String result) {
    	LogUtil.d("GrammarStruct","trans2ProtocalList result:" + result);

    	ArrayList arrayList = new ArrayList();
        // This default applies when the score line is not a number, so the threshold check rejects
        // such input unless GrammarPreference's minimum lies even lower.
        double segmentConfidence = -99999.9999;
        String itemName = "";

        HashMap mMap = new HashMap();

        ResultHolder2 resultHolder2 = new ResultHolder2();
        resultHolder2.text = result;

        if (result == null || result.equals("") || result.trim().equals("")) {
            arrayList.add(NO_RESULT);
            return arrayList;
        }

        // "<sil>" markers are removed before splitting, so they affect neither the text nor the
        // score line.
        result = result.replaceAll("<sil>", "");

        // 多行时最后一行为得分，其余行为识别文本
        String[] resultLines = result.split("\n");
        String lastLine = result;
        // Example: "a\nb\n-1.5" gives the text "a\nb" and the score line "-1.5". With a single
        // line, the whole input also serves as the score line, so it must parse as a number itself
        // or the default score applies.
        if (resultLines != null && resultLines.length >= 2) {
            String secondLastLine = resultLines[0];
            for (int i = 1; i < resultLines.length - 1; i++) {
            	secondLastLine += "\n";
            	secondLastLine += resultLines[i];
            }
            lastLine = resultLines[resultLines.length - 1];

            result = secondLastLine;
        }

        lastLine = TextNormalizer.normalizeScore(lastLine);

        try {
            segmentConfidence = Double.parseDouble(lastLine);
        } catch (NumberFormatException e) {
            segmentConfidence = -99999.9999;
        }

        // The parsed score is stored on the holder next to the raw input; this class does not read
        // it again.
        resultHolder2.score = segmentConfidence;

        String param4Val = null;

        // The threshold depends on the text. Markers of the form <...> made of letters, digits,
        // '_' and '/' are stripped first. If any ASCII letter remains, minScoreWithLetters
        // applies, otherwise minScore. Example: "<a>打开</a>" is checked against minScore and "打开tv"
        // against minScoreWithLetters.
        if(containsLetters(result.replaceAll("<[a-zA-Z0-9_/]*>", "").trim())){
        	if(segmentConfidence<GrammarPreference.minScoreWithLetters){
	        	arrayList.add(UNRELIABLE_RESULT);
	
	            return arrayList;
        	}
        }
        else
        {
        	if(segmentConfidence<GrammarPreference.minScore){
	        	arrayList.add(UNRELIABLE_RESULT);
	
	            return arrayList;
        	}
        }

        // From here to the first match call, the steps repeat transToProtocolListNoTag's
        // whole-text lookup, including its first-parameter-wins rule.
        String result_1 = TextNormalizer.normalize(result);
        if (result_1 == null) {
            result_1 = "";
        }

        List paramList = new ArrayList(paramStore.getItemSet().items);

        for (int l = 0; l < paramList.size(); l++) {
            GrammarItem curGrammar = (GrammarItem) paramList.get(l);
            if(curGrammar==null||!curGrammar.enabled){
            	continue;
            }
            ArrayList wordList = new ArrayList();
            List keySet = new ArrayList(curGrammar.valueMap.keySet());

            Iterator myIterator1 = keySet.iterator();
            while (myIterator1.hasNext()) {
                String tmpKey = (String) myIterator1.next();

                if (result_1.equals(tmpKey)) {

                    wordList.add(result_1);
                    break;
                }
            }

            if (wordList.size() > 0) {
                mMap.put(curGrammar.name, wordList);
                break;
            }
        }

        paramStore.match(itemName, mMap, result_1, resultHolder2.results);

        if (resultHolder2.results == null || resultHolder2.results.size() <= 0) {

            // The first action whose start token occurs in the text names the action; the text
            // still has its tags and is not normalized, and later actions are not checked.
            synchronized (actionSet) {
                for (int actionIndex = 0; actionIndex < actionSet.items.size(); actionIndex++) {
                    GrammarItem grammarItem = (GrammarItem)actionSet.items.get(actionIndex);
                    if (result.contains(grammarItem.getStartToken())) {
                        itemName = grammarItem.name;
                        break;
                    }
                }
            }

            ArrayList wordList = null;

            // 将参数值替换为<参数名>后的文本
            String taggedResult = result;
            
            // For each parameter item, its value is the text between its start token and the next
            // end token, and only the first occurrence of the start token counts. Example with
            // start token S and end token E: "xSabEy" gives the value "ab" and turns taggedResult
            // into "xS<name>Ey". Every occurrence of the value text in taggedResult is replaced,
            // not only the one between the tokens.
            synchronized(paramStore)
            {
	            for (GrammarItem grammarItem : (ArrayList<GrammarItem>) paramStore.getItemSet().items) {
	
	            	String token_keyStart = grammarItem.getStartToken();
	                String token_keyEnd = grammarItem.getEndToken();
	                // keyEndIndex must lie strictly after valueStartIndex, so a start token
	                // followed directly by an end token yields no value.
	                int keyValuePairIndex = result.indexOf(token_keyStart);
	                if (keyValuePairIndex >= 0) {
	                    int valueStartIndex = keyValuePairIndex + token_keyStart.length();
	                    int keyEndIndex = result.indexOf(token_keyEnd,
	                            valueStartIndex);
	
	                    if (keyEndIndex > valueStartIndex) {
	
	                        wordList = new ArrayList();
	
	                        param4Val = result.substring(valueStartIndex, keyEndIndex);
	
	                        if (param4Val == null) {
	                            param4Val = "";
	                        }
	
	                        if (param4Val.equals("")) {
	                            continue;
	                        }
	
	                        String tmpString = param4Val;
	
	                        String tmpRegex = DataTool.formatString("<{0}>",
	                                grammarItem.name);
	
	                        // Any tag already present for this parameter is removed before the
	                        // value is replaced by its tag; the value is matched as literal
	                        // text.
	                        taggedResult = taggedResult
	                                .replaceAll(tmpRegex, "").replace(
	                                        tmpString, tmpRegex);
	
	                        // A value spanning several lines yields one entry per non-empty line.
	                        // Unless the store says the parameter skips normalization, each line
	                        // goes through TextNormalizer.normalizeParam and is dropped if that
	                        // returns null or "". Lines of skipping parameters are only trimmed
	                        // and have runs of spaces reduced to one, so " a   b " becomes "a b".
	                        String[] pStrings = param4Val.split("\n");
	                        if (pStrings != null && pStrings.length > 0) {
	                            boolean isNotNormalization = paramStore
	                                    .skipsNormalization(grammarItem.name);
	
	                            for (String s : pStrings) {
	                                String param4Val1 = s == null ? "" : s;

	                                if (param4Val1.equals("")) {
	                                    continue;
	                                }

	                                if (!isNotNormalization) {
	                                    param4Val1 = TextNormalizer.normalizeParam(
	                                            grammarItem.name, param4Val1.trim());
	
	                                    if (param4Val1 == null || param4Val1.equals("")) {
	                                        continue;
	                                    }
	                                } else {
	                                    param4Val1 = param4Val1
	                                            .trim().replaceAll("[ ]+", " ");
	                                }
	
	                                wordList.add(param4Val1);
	                            }
	                        } else {
	                            wordList.add(TextNormalizer.normalizeParam(
	                                    grammarItem.name, param4Val.trim()));
	                        }
	
	                        // mMap receives the parameter only if at least one cleaned line
	                        // survived.
	                        if (wordList.size() > 0) {
	                            mMap.put(grammarItem.name, wordList);
	                        }
	
	                    }
	                }
	            }
            }

            // keyArray lists the action name, if there is one, followed by every parameter name
            // found. flag becomes true once some enabled main rule has a paramMap entry that
            // contains all of these names. Example: the keys [open, city] pass an entry listing
            // [open, city, time] but fail one listing only [open].
            boolean flag = false;

            ArrayList keyArray = new ArrayList();

            if (itemName != null && !itemName.equals("")) {
                keyArray.add(itemName);
            }

            if (mMap != null && mMap.size() > 0) {
                List p4keylist = new ArrayList(mMap.keySet());

                Iterator p4keyiterator = p4keylist.iterator();
                while (p4keyiterator.hasNext()) {
                    keyArray.add(p4keyiterator.next());
                }

            }

            // If nothing was found, keyArray is empty, flag stays false and no match is attempted,
            // so the call ends with ERROR_RESULT.
            if (keyArray.size() > 0) {
                synchronized (mainGroup.items) {
                    for (int i = 0; i < mainGroup.items.size(); i++) {
                        GrammarItem grammarItem = (GrammarItem) mainGroup.items.get(i);
                        
                        if(!grammarItem.enabled){
                        	continue;
                        }

                        synchronized (grammarItem) {
                            List itemKeySet = new ArrayList(
                            		grammarItem.paramMap.keySet());
                            Iterator itemKeySetIterator = itemKeySet.iterator();
                            while (itemKeySetIterator.hasNext()) {
                                String itemKey = (String) itemKeySetIterator
                                        .next();

                                ArrayList paramWordList = new ArrayList(
                                		(Collection) grammarItem.paramMap.get(itemKey));

                                // 所有识别出的键都在该规则中
                                boolean missing = false;
                                for (int k = 0; k < keyArray.size(); k++) {
                                    if (!paramWordList.contains(keyArray.get(k))) {
                                        missing = true;
                                        break;
                                    }
                                }

                                if (!missing) {
                                    flag = true;
                                    break;
                                }

                            }
                        }

                    }

                }
            }

            // match receives taggedResult, where each value has been replaced by its <name>,
            // together with mMap holding the cleaned values.
            if (flag) {
                paramStore.match(itemName, mMap, taggedResult, resultHolder2.results);
            }

        }

		// Results from whichever stage matched are concatenated in order; ERROR_RESULT is returned
		// only when there are none.
		if (resultHolder2.results != null && resultHolder2.results.size() > 0) {
            Iterator matchIterator = resultHolder2.results.iterator();

            while (matchIterator.hasNext() == true) {
                MatchResult matchResult = (MatchResult) matchIterator
                        .next();
                arrayList.addAll(matchResult.getResults());
            }
        } else {
            arrayList.add(ERROR_RESULT);
        }

        return arrayList;
    }

    /**
     * Only the score check uses this, and it strips tag markers from the text first.
     */
    private boolean containsLetters(String test) {
    	if(letterPattern.matcher(test).matches()){
    		return true;
    	}
    	
    	return false;
	}

	/**
	 * The value is normalized the same way as recognized text before the store is asked, so
	 * callers can pass raw text.
	 */
	public boolean containsParamValue(String paramName, String paramValue) {

        return paramStore.containsValue(paramName, TextNormalizer
                .normalize(paramValue));

    }

    /**
     * Hands the values to the store with no update() call afterwards, unlike addCustomItem and
     * setPriority.
     */
    public void setParamValues(String paramName, List values) {
        paramStore.setValues(paramName, values);
    }

    /**
     * Drops all parameters and their values and resets TextNormalizer; the rules in mainGroup,
     * tagSet and actionSet stay.
     */
    public void clearParams() {
    	LogUtil.d("GrammarStruct","clearParams");
        paramStore.clear();

        TextNormalizer.reset();

    }

    /**
     * Clears rules, tags, actions and parameters, so the next loadGrammar starts from empty.
     */
    public void clearAll() {
    	LogUtil.d("GrammarStruct","clearAll");
        mainGroup.clear();

        tagSet.clear();

        actionSet.clear();

        clearParams();
    }

    /**
     * Disables the named main rule and asks the store to remove, under the rule's name, each value
     * list in the rule's paramMap. The rule stays in mainGroup, so setEnabled(name, true) can
     * enable it again, though the removed values are not restored. An unknown name, or a rule
     * without a paramMap, changes nothing.
     */
    public void clearByName(String itemName) {
    	LogUtil.d("GrammarStruct","clearByName name:" + itemName);
        GrammarItem item = mainGroup.get(itemName);
        if (item != null && item.paramMap != null) {

            GrammarItem item_clear = mainGroup
                    .get(itemName);
            item_clear.enabled = false;

            synchronized (item.paramMap) {
                List keyList = new ArrayList(item.paramMap
                        .keySet());

                Iterator keyIterator = keyList.iterator();

                while (keyIterator.hasNext() == true) {
                    String key = (String) keyIterator.next();
                    paramStore.removeValues(itemName, (ArrayList) item.paramMap
                            .get(key));
                }

            }
        }
    }

    /**
     * 返回所有主语法项的名称
     */
    public ArrayList getItemNames() {
        // Names come back in mainGroup order, lowercased as loadGrammar stored them; null entries
        // are skipped.
        ArrayList arrayList = new ArrayList();

        if (mainGroup.items == null || mainGroup.items.size() <= 0) {

            return arrayList;
        }

        for (int i = 0; i < mainGroup.items.size(); i++) {
            GrammarItem item = (GrammarItem) mainGroup.items.get(i);

            if (item == null) {
                continue;
            }
            arrayList.add(item.name);
        }

        return arrayList;
    }

    /**
     * Only mainGroup is searched; tags, actions and parameters are not.
     */
    public boolean hasItem(String keyName) {

        return mainGroup.contains(keyName);

    }

    /**
     * priority
     * 
     * @param itemName
     * @param priority
     */
    public void setPriority(String itemName, int priority) {
        // Sets the rule's priority and copies it to every parameter whose <name> appears in the
        // rule text, then updates the store. An unknown name changes nothing but still triggers
        // update(), while an empty mainGroup returns before it.
        if (mainGroup.items == null || mainGroup.items.size() <= 0) {

            return;
        }

        GrammarItem item = mainGroup.get(itemName);
        if (item != null) {

            String reg = item.getRule();
            ItemSet itemSet = null;
            item.priority = priority;

            itemSet = paramStore.getItemSet();

            for (int j = 0; j < itemSet.items.size(); j++) {
                GrammarItem grammarItem1 = (GrammarItem) itemSet.items
                        .get(j);
                if (reg.contains(DataTool.formatString(
                        "<{0}>", grammarItem1.name))) {
                    paramStore.setPriority(grammarItem1.name,
                            item.priority);
                }
            }

        }
        paramStore.update();
    }

    /**
     * Switches the rule and every parameter that its rule text mentions as <name>. Both
     * translation paths skip disabled main rules, and the whole-text lookup skips disabled
     * parameters. A parameter shared by several rules follows the last call, even if another rule
     * still uses it. No store update follows.
     */
    public void setEnabled(String itemName, boolean flag) {

        if (mainGroup.items == null || mainGroup.items.size() <= 0) {

            return;
        }

        GrammarItem item = mainGroup.get(itemName);
        if (item != null) {

            String reg = item.getRule();
            ItemSet itemSet = null;

            item.enabled = flag;

            itemSet = paramStore.getItemSet();

            for (int j = 0; j < itemSet.items.size(); j++) {
                GrammarItem grammarItem1 = (GrammarItem) itemSet.items
                        .get(j);
                if (reg.contains(DataTool.formatString(
                        "<{0}>", grammarItem1.name))) {
                    paramStore.setEnabled(grammarItem1.name, flag);
                }

            }
        }
    }

    /**
     * "GRAMMAR_MAIN" builds a JSGF grammar named "main" whose public rule wraps the text of all
     * main rules between "<s>" and "</s>", followed by the tag and action rule text. Any other
     * name is lowercased and builds a grammar named after that rule, holding only that rule's
     * text. An unknown rule gives "". Every grammar built is also passed to saveJsgfFile.
     */
    public String getJsgf(String item) {
        if ("GRAMMAR_MAIN".equals(item)) {
            String jsgf = DataTool
                    .formatString(
                            "#JSGF V1.0 utf-8 cn;\ngrammar {4};\npublic <{4}> =( \"<s>\" (\n{0}\n) \"</s>\");\n\n{1}\n\n{2}\n\n{3}\n\n",
                            mainGroup.getText(), tagSet.getText(), actionSet.getText(), "",
                            "main");
            saveJsgfFile(jsgf);
            return jsgf;
        } else {
            item = (item == null ? "" : item).toLowerCase();
            String subgroup = mainGroup.getRule(item);
            if (subgroup != null && !subgroup.equals("")) {
                String jsgf = DataTool
                        .formatString(
                                "#JSGF V1.0 utf-8 cn;\ngrammar {4};\npublic <{4}> =( \"<s>\" (\n{0}\n) \"</s>\");\n\n{1}\n\n{2}\n\n{3}\n\n",
                                subgroup, tagSet.getText(), actionSet.getText(), "", item);
                saveJsgfFile(jsgf);
                return jsgf;
            }
            return "";
        }
    }

    /**
     * Returns the full parameter data only when GrammarPreference.version is "3.0", and ""
     * otherwise.
     */
    public String getMainData() {
        if("3.0".equals(GrammarPreference.version)){
            return getGrammarData("GRAMMAR_MAIN");
        }
        
        return "";
    }

    /**
     * "GRAMMAR_MAIN" returns all parameter data from the store. For a single rule, only parameters
     * whose <name> appears in the rule's text are gathered into a fresh ItemSet, so its text lists
     * just the values that rule can use. Both results are passed to saveDataFile.
     */
    public String getGrammarData(String item) {
        if ("GRAMMAR_MAIN".equals(item)) {
            String data = paramStore.getData();
            saveDataFile(data);
            return data;
        } else {
            item = (item == null ? "" : item).toLowerCase();
            HashMap tmpItemMap = new HashMap();

            ItemSet tmpItemSet = paramStore.getItemSet();

            // Parameter items are indexed by name, and a later item with the same name replaces an
            // earlier one.
            synchronized (tmpItemSet) {
                if (tmpItemSet != null && tmpItemSet.items != null
                        && tmpItemSet.items.size() > 0) {
                    for (int j = 0; j < tmpItemSet.items.size(); j++) {
                        GrammarItem paramItem = (GrammarItem) tmpItemSet.items
                                .get(j);
                        if (paramItem != null) {
                            tmpItemMap.put(paramItem.name, paramItem);
                        }
                    }
                }
            }
            String subgroup = mainGroup.getRule(item);
            ItemSet itemSet = new ItemSet();

            synchronized (tmpItemMap) {
                List keyList = new ArrayList(tmpItemMap.keySet());
                String key = null;
                for (int j = 0; j < keyList.size(); j++) {
                    key = (String) keyList.get(j);
                    if (subgroup.contains(DataTool.formatString("<{0}>",
                            key))) {
                        itemSet.add((GrammarItem) tmpItemMap.get(key));
                    }
                }
            }
            String data = itemSet.getText();
            saveDataFile(data);
            return data;
        }
    }

    /**
     * Writes "<item>.jsgf" and "<item>.data" into grammarDir. As a side effect, getJsgf and
     * getGrammarData also pass their text to jsgfPath and dataPath, so those two paths receive
     * every saved rule in turn.
     */
    private void saveGrammar(String item) {
        if (GrammarPreference.grammarDir == null || GrammarPreference.grammarDir.equals("")) {
            return;
        }

        String jsgf = getJsgf(item);
        String data = getGrammarData(item);

        writeGrammarFile(jsgf, item + ".jsgf");
        writeGrammarFile(data, item + ".data");
    }

    private void writeGrammarFile(String data, String fileName) {
        if (GrammarPreference.grammarDir == null || GrammarPreference.grammarDir.equals("")) {
            return;
        }

        // The directory and the file name are joined with no separator in between, so grammarDir
        // must end with one.
        FileHelper fh = new FileHelper(GrammarPreference.grammarDir + fileName);
        fh.writeToFile(data, false);

    }

    /**
     * Does nothing unless GrammarPreference.jsgfPath is set; getJsgf calls this for every grammar
     * it builds.
     */
    private void saveJsgfFile(String data) {
        if (GrammarPreference.jsgfPath == null || GrammarPreference.jsgfPath.equals("")) {
            return;
        }

        FileHelper fh = new FileHelper(GrammarPreference.jsgfPath);
        fh.writeToFile(data, false);

    }
    
    /**
     * Does nothing unless GrammarPreference.dataPath is set; getGrammarData calls this for every
     * result it builds.
     */
    private void saveDataFile(String data) {
        if (GrammarPreference.dataPath == null || GrammarPreference.dataPath.equals("")) {
            return;
        }

        FileHelper fh = new FileHelper(GrammarPreference.dataPath);
        fh.writeToFile(data, false);
    }
    

}
