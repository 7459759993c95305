/*
 * Builds an in-memory speech grammar from a JSON description and turns recognizer output into
 * protocol strings. loadGrammar fills mainItems, tagRules, actionRules and paramStore from the
 * "main", "tag", "action", "param" and "custom" sections. It then copies the define and priority
 * settings of each main entry onto every paramStore entry referenced as <name> in it, and writes
 * grammar files. transToProtocolList checks the recognizer score, pulls an action tag and
 * parameter values out of the tagged text, and hands them with the candidate's list rcd.c to
 * paramStore.a; transToProtocol merges the resulting strings into one JSON string. Translation
 * reads only what the loaders stored, so loadGrammar or addCustomItem must run first.
 */
package cn.gardario.proguard;

import cn.gardario.common.DataTool;
import cn.gardario.common.FileHelper;
import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.PrivatePreference;
import cn.gardario.preference.RecognizerConfig;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrammarStruct {

	/**
	 * Strings returned in place of a protocol. noResultMarker is returned for blank input,
	 * errorResultMarker when rcd.c holds nothing, and unreliableResultMarker when the score is
	 * below the benchmark. transToProtocol passes any of them through unchanged.
	 */
	public static String noResultMarker = "##GRAMMAR_NO_RESULT##";
	public static String errorResultMarker = "##GRAMMAR_ERROR_RESULT##";
	public static String unreliableResultMarker = "##GRAMMAR_UNRELIABLE_RESULT##";
	
	/**
	 * Matches a whole string that contains at least one ASCII letter. For example "play abc"
	 * matches, but text made only of CJK characters and digits does not. transToProtocolList uses
	 * the match to choose which score benchmark applies.
	 */
	private static final Pattern latinWordPattern = Pattern.compile("^([\\s\\S]*)[A-Za-z]+([\\s\\S]*)$");
	private static final Pattern sentencePattern = Pattern.compile("\\s*<s>.*</s>\\s*");

	
	/**
	 * Holds the "main" items in load order. Translation skips any item whose f is false.
	 */
	private TagList mainItems = new TagList();
	/**
	 * Receives every item that addItem does not route to actionRules.
	 */
	private GrammarTable tagRules = new GrammarTable();
	private GrammarTable actionRules = new GrammarTable();
	/**
	 * Receives the GrammarRules built from "param" entries and custom items, plus "custom" value
	 * rows. Its entry table, read through c(), is what main items are searched against for <name>
	 * references.
	 */
	private GrammarManager paramStore = new GrammarManager();

	/**
	 * Calls RecognizerConfig.a() on every construction, before any grammar is loaded.
	 */
	public GrammarStruct()
	{
		RecognizerConfig.a();
	}
	
	/**
	 * Routes an item to actionRules only when its a field equals "action"; any other value,
	 * including null, sends it to tagRules.
	 */
	private void addItem(GrammarItem item)
	{
		if("action".equals(item.a))
			actionRules.a(item);
		else
			tagRules.a(item);
	}		
	
	private void addParam(GrammarRule rule)
	{
		paramStore.addRule(rule);
	}
	
	/**
	 * Delegates to addCustomItem, passing protocal as the rule name and jsgf as the rule's
	 * protocol string. uniqueCode is not forwarded.
	 */
	public void addCustomItemWithProtocol(String uniqueCode, String protocal, String jsgf, ArrayList<String> data, Map<String, ArrayList<String>> paramsValue)
	{
		addCustomItem(protocal, jsgf, data, paramsValue);
	}

	/**
	 * Builds one GrammarRule called name and stores protocal in its b field. Each data entry is
	 * passed through b(String) and each parameter value through a(key, list). The rule is added to
	 * paramStore before the priority propagation below, so the new rule can itself receive a
	 * priority.
	 */
	public void addCustomItem(String name, String protocal, ArrayList<String> data, Map<String, ArrayList<String>> paramsValue)
	{
		LogUtil.d("GrammarStruct","addCustomItem name:"+name+"; protocal:"+protocal);
		GrammarRule customRule = new GrammarRule(name);

		customRule.b = protocal;
		
		if (data != null && data.size() > 0) {
			for (int k = 0; k < data.size(); k++) {
				customRule.b(data.get(k));
			}
		}
		
		if (paramsValue != null && paramsValue.keySet().size() > 0) {
			Iterator<String> itrKey = paramsValue.keySet().iterator();
			while (itrKey.hasNext()) {
				String sKey = itrKey.next();
				if (paramsValue.get(sKey) != null && paramsValue.get(sKey).size() > 0) {
					for (String sValue : paramsValue.get(sKey)) {
						// Each value gets its own one-element list. A key with values
						// ["red","crimson"] therefore causes two a(key, ...) calls, not one call
						// with a two-element list.
						ArrayList<String> arrValue = new ArrayList<String>();
						arrValue.add(sValue);
						customRule.a(sKey, arrValue);
					}
				}
			}
		}
		
		addParam(customRule);
		
		// Repeats loadGrammar's priority step. Each main item with e >= 0 passes its e to every
		// paramStore entry whose "<name>" occurs in the item's b() text, because main items loaded
		// earlier may reference the rule just added.
		if (mainItems != null && mainItems.a != null && mainItems.a.size() > 0) {
			for (int i = 0; i < mainItems.a.size(); i++) {
				GrammarItem mainItem = (GrammarItem) mainItems.a.get(i);
				String mainItemJsgf = mainItem.b();
				if (customRule != null && mainItem.e >= 0) {
					GrammarTable hintTable = paramStore.c();
					for (int j = 0; j < hintTable.a.size(); j++) {
						GrammarItem hintItem = (GrammarItem) hintTable.a.get(j);
						// This is a plain substring test. A main text containing "<city>" matches
						// an entry named city, but not one named cit.
						if (mainItemJsgf.contains(DataTool.formatString("<{0}>", hintItem.b))) {
							paramStore.a(hintItem.b, mainItem.e);
						}
					}
				}
			}
		}
		
		// Called once, after all the per-entry updates, in the same order loadGrammar and
		// setPriority use.
		paramStore.a();
	}
	
	/**
	 * Reads the whole stream as UTF-8 JSON and processes the sections in a fixed order: main, tag,
	 * action, param, custom, then the "FFFF" rows, per-main propagation and file output. A null
	 * stream, or one reporting nothing available, returns at once. Any exception stops the
	 * remaining steps and is only logged, so sections processed before the failure stay loaded.
	 */
	public void loadGrammar(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}

		try {
			// The value of available() is taken as the total size. A single read fills a buffer of
			// that length, and a stream reporting 0 counts as empty.
			if (inputStream.available() <= 0) {
				return;
			}

			byte[] readBytes = new byte[inputStream.available()];
			inputStream.read(readBytes);
			inputStream.close();
			String result = new String(readBytes, "utf-8");
			
			JSONObject jContent = JsonTool.parseToJSONObject(result);
			if (jContent == null)
				throw new Exception("grammar is not json");
			// An object that serializes the same as a new JSONObject, meaning {}, is rejected.
			if (jContent.toString().equals(new JSONObject().toString()))
				throw new Exception("grammar has error");

			// Collects each parameter name listed in "param" entries once, skipping MESSAGE. Each
			// collected name later receives the ["FFFF"] row.
			ArrayList<String> arrParamName = new ArrayList<String>();

			if (jContent.has("main") != true) {
				throw new Exception("'main' not found");
			}
			JSONArray jMain = jContent.getJSONArray("main");
			for (int i = 0; i < jMain.length(); i++) {
				JSONObject jo = JsonTool.getJSONObject(jMain, i);
				if (jo != null) {
					String mainTitle = JsonTool.getJsonValue(jo, "name");
					// Main names are lower-cased, and a missing name becomes an empty string.
					// buildJsgf and buildGrammarData lower-case the requested tag before looking
					// it up.
					mainTitle = (mainTitle == null ? "" : mainTitle).toLowerCase();
					GrammarItem tag = new GrammarItem("main", mainTitle);

					JSONArray jTagData = JsonTool.getJsonArray(jo, "data");
					if (jTagData != null) {
						for (int j = 0; j < jTagData.length(); j++) {
							tag.a((String) jTagData.get(j));
						}
					}
					
					String defineG = JsonTool.getJsonValue(jo, "define");
					// Only the spellings true, True and TRUE set the flag; any other value leaves
					// it unchanged. The same applies to "regexp" below.
					if ("true".equals(defineG) || "True".equals(defineG) || "TRUE".equals(defineG)) {
						tag.c = true;
					}
												
					String regexpG = JsonTool.getJsonValue(jo, "regexp");
					if ("true".equals(regexpG) || "True".equals(regexpG) || "TRUE".equals(regexpG)) {
						tag.d = true;
					}
												
					// A priority that does not parse as an int is printed and ignored, which
					// leaves e as constructed. Propagation to parameters later happens only when e
					// >= 0.
					String priorityG = JsonTool.getJsonValue(jo, "priority");
					if (priorityG != null && !priorityG.equals("")) {
						try {
							tag.e = Integer.parseInt(priorityG);
						} catch (Exception e) {
							e.printStackTrace();
						}									
					}
					
					// Every loaded main item starts with f set to true. setEnable and clearByName
					// change it later.
					tag.f = true;
					mainItems.a(tag);
				}
			}

			
			ArrayList<String> arrTagName = new ArrayList<String>();
			if (jContent.has("tag") == true) {				
				JSONArray jTag = JsonTool.getJsonArray(jContent, "tag");
				if (jTag != null) {
					for (int i = 0; i < jTag.length(); i++) {
						JSONObject jo = JsonTool.getJSONObject(jTag, i);
						if (jo != null) {
							String tagTitle = JsonTool.getJsonValue(jo, "name");
							// Tag names keep their original case, unlike main names.
							GrammarItem tag = new GrammarItem("tag", tagTitle);

							JSONArray jTagData = JsonTool.getJsonArray(jo, "data");
							if (jTagData != null) {
								for (int j = 0; j < jTagData.length(); j++) {
									tag.a((String) jTagData.get(j));
								}
							}

							// e() is called once on each tag item, after all its data has been
							// added and before the item is stored. Action items get the same
							// treatment.
							tag.e();
							addItem(tag);

							arrTagName.add(tagTitle);
						}
					}
				}
			}

			if (mainItems != null) {
				// All tag names are passed to mainItems in one call, after every tag has been
				// read.
				mainItems.a(arrTagName);
			}

			if (jContent.has("action") == true) {
				JSONArray jAction = JsonTool.getJsonArray(jContent, "action");
				if (jAction != null) {
					for (int i = 0; i < jAction.length(); i++) {
						JSONObject jo = JsonTool.getJSONObject(jAction, i);
						if (jo != null) {
							String actionTitle = JsonTool.getJsonValue(jo, "name");
							GrammarItem action = new GrammarItem("action", actionTitle);

							JSONArray jActionData = JsonTool.getJsonArray(jo, "data");
							if (jActionData != null) {
								for (int j = 0; j < jActionData.length(); j++) {
									action.a((String) jActionData.get(j));
								}
							}

							action.e();
							addItem(action);
						}
					}
				}
			}
			
			// A missing "param" section aborts loading. Unlike a missing tag, action or custom
			// section, this happens after main, tag and action have already been stored.
			if (jContent.has("param") != true) {
				throw new Exception("'param' not found");
			}
			JSONArray jParam = JsonTool.getJsonArray(jContent, "param");
			if (jParam != null) {
				for (int i = 0; i < jParam.length(); i++) {
					JSONObject jo = JsonTool.getJSONObject(jParam, i);
					// Each param entry supplies name, protocal, an "action" list, a "params" list,
					// and optionally a key for each listed parameter holding an array of arrays.
					// For example, {"name":"paint","params":["color"],"color":[["red","crimson"]]}
					// leads to rule.b("color") and then rule.a("color", ["red","crimson"]).
					String paramTitle = JsonTool.getJsonValue(jo, "name");
					String paramProtocal = JsonTool.getJsonValue(jo, "protocal");
					JSONArray jActionData = JsonTool.getJsonArray(jo, "action");
					JSONArray jParamData = JsonTool.getJsonArray(jo, "params");
					GrammarRule rule = new GrammarRule(paramTitle);
					rule.b = paramProtocal;
					if (jActionData != null) {
						for (int j = 0; j < jActionData.length(); j++) {
							rule.a((String) jActionData.get(j));
						}
					}
					if (jParamData != null) {
						for (int j = 0; j < jParamData.length(); j++) {
							String paramName = (String) jParamData.get(j);
							
							// rule.b runs before the MESSAGE check. MESSAGE is therefore still
							// registered on the rule, but it gets neither the ["FFFF"] row nor
							// inline values.
							rule.b(paramName);
							
							if ("MESSAGE".equals(paramName)) {
								continue;
							}

							if (arrParamName.contains(paramName) == false) {
								arrParamName.add(paramName);
							}

							if (jo.has(paramName)) {
								// The casts require an array of arrays here. Any other shape
								// throws, and the exception ends the whole load.
								JSONArray jCombinedParamData = (JSONArray)jo.get(paramName);
								if (jCombinedParamData != null) {
									for (int k = 0; k < jCombinedParamData.length(); k++) {
										JSONArray jSingleParamData = (JSONArray)jCombinedParamData.get(k);
										ArrayList<String> arrSingleParamData = new ArrayList<String>();
										if (jSingleParamData != null) {
											for (int m = 0; m < jSingleParamData.length(); m++) {
												arrSingleParamData.add(jSingleParamData.getString(m));
											}
										}
										rule.a(paramName, arrSingleParamData);
									}
								}
							}
						}
					}
					addParam(rule);

				}
			}
			
			// "custom" is first read as an object that maps each name to an array of arrays. Any
			// exception in that attempt, not only a type mismatch, falls through to the array form
			// handled in the catch.
			if (jContent.has("custom") == true) {
				try {
					JSONObject jCustom = jContent.getJSONObject("custom");
					Iterator<String> itrKey = jCustom.keys();
					while(itrKey.hasNext()) {
						String sKey = itrKey.next();
						String paramTitle = sKey;
						JSONArray jCustomData = jCustom.getJSONArray(sKey);
						for(int i=0; i<jCustomData.length(); i++) {
							JSONArray jSingleCustomData = (JSONArray)jCustomData.get(i);
							ArrayList<String> arrSingleActionData = new ArrayList<String>();
							for (int j=0; j<jSingleCustomData.length(); j++) {
								arrSingleActionData.add(jSingleCustomData.getString(j));
							}
							// Each inner array becomes one value row for paramTitle through
							// paramStore.b.
							paramStore.b(paramTitle, arrSingleActionData);
						}
					}
				} catch (Exception e) {
					// "custom" may also be given as an array of objects with inline data and an optional file
					JSONArray jCustom = JsonTool.getJsonArray(jContent, "custom");
					if (jCustom != null) {
						for (int i = 0; i < jCustom.length(); i++) {
							JSONObject jo = JsonTool.getJSONObject(jCustom, i);
							if (jo != null) {
								String paramTitle = JsonTool.getJsonValue(jo, "name");
								JSONArray jCustomData = JsonTool.getJsonArray(jo, "data");
								String customFile = JsonTool.getJsonValue(jo, "file");
								// Inline data rows are added before the rows read from the file,
								// so in paramStore the file rows come after them.
								for (int j = 0; j < jCustomData.length(); j++) {
									JSONArray jSingleCustomData = (JSONArray)jCustomData.get(j);
									ArrayList<String> arrSingleCustomData = new ArrayList<String>();
									for (int k = 0; k < jSingleCustomData.length(); k++) {
										arrSingleCustomData.add(jSingleCustomData.getString(k));
									}
									paramStore.b(paramTitle, arrSingleCustomData);
								}
								
								// The file path first goes through PrivatePreference.transPath. A
								// file that does not exist is skipped, and any read error is
								// swallowed without removing inline rows already added.
								String fileName = PrivatePreference.transPath(customFile);
								File customFileHandle = new File(fileName);
								if (customFileHandle.exists()) {
									FileInputStream fis = null;
									try {
										fis = new FileInputStream(customFileHandle);
										if (fis != null) {
											byte[] arrByte = new byte[fis.available()];
											fis.read(arrByte);
											fis.close();
											String sContent = new String(arrByte, "utf-8");
											
											if (sContent != null && !sContent.equals("")) {
												// Line endings are normalized, then each line
												// becomes one row split on commas. A line
												// "red,crimson" gives ["red","crimson"]. An empty
												// line gives an empty list, which is still passed to
												// paramStore.b.
												sContent = sContent.replaceAll("\r\n", "\n");
												String []arrSContent = sContent.split("\n");
												if (arrSContent != null && arrSContent.length > 0) {
													for (String item : arrSContent) {
														ArrayList<String> arrSingleCustomData = new ArrayList<String>();
														if (item != null && !item.equals("")) {
															String []arrSingleLine = item.split(",");
															if (arrSingleLine != null && arrSingleLine.length > 0) {
																for (String singleedItem : arrSingleLine) {
																	arrSingleCustomData.add(singleedItem);
																}
															}
														}
														paramStore.b(paramTitle, arrSingleCustomData);
													}
												}
											}
										}
									} catch (Exception exceedFile) {}
								}
							}
						}
					}
				}
			}
			
			// Adds one extra row, ["FFFF"], for every parameter name collected from "param". These
			// rows come after all custom values.
			ArrayList<String> arrEnable = new ArrayList<String>();
			arrEnable.add("FFFF");
			for (int i = 0; i < arrParamName.size(); i++) {
				paramStore.b(arrParamName.get(i), arrEnable);
			}

			// For each main item: if c (set from "define") is true, c is passed to every
			// paramStore entry referenced in the item's b() text. If e >= 0, e is passed the same
			// way. Grammar files are then saved under the item's b name.
			if (mainItems != null && mainItems.a != null && mainItems.a.size() > 0) {
				for (int i = 0; i < mainItems.a.size(); i++) {
					GrammarItem mainItem = (GrammarItem) mainItems.a.get(i);
					String mainItemJsgf = mainItem.b();
					if (mainItem != null) {						
						if (mainItem.c) {
							GrammarTable hintTable = paramStore.c();
							for (int j = 0; j < hintTable.a.size(); j++) {
								GrammarItem hintItem = (GrammarItem) hintTable.a.get(j);
								if (mainItemJsgf.contains(DataTool.formatString("<{0}>", hintItem.b))) {
									paramStore.a(hintItem.b, mainItem.c);
								}
							}
						}
						
						if (mainItem.e >= 0) {
							GrammarTable hintTable = paramStore.c();
							for (int j = 0; j < hintTable.a.size(); j++) {
								GrammarItem hintItem = (GrammarItem) hintTable.a.get(j);
								if (mainItemJsgf.contains(DataTool.formatString("<{0}>", hintItem.b))) {
									paramStore.a(hintItem.b, mainItem.e);
								}
							}
						}
						
						// Writes <name>.jsgf and <name>.data only when RecognizerConfig.e is set.
						// The build calls it makes also rewrite the shared main JSGF and data
						// files, so after loading those files hold the last main item's output.
						saveGrammarFiles(mainItem.b);
					}
				}
			}

			paramStore.a();
			
		} catch (Exception e) {
			LogUtil.d("Grammar","grammar file error :"+e.getMessage());
		}
	}
	
	/**
	 * Returns the first string from transToProtocolListNoTag, or an empty string when that list is
	 * empty.
	 */
	public String transToProtocolNoTag(String recognitionResult) {
		LogUtil.d("GrammarStruct","trans2ProtocalNoTag");
		List<String> lsResult = transToProtocolListNoTag(recognitionResult);
		if (lsResult == null || lsResult.size() == 0) {
			return "";
		} else {
			return lsResult.get(0);
		}
	}
	
	/**
	 * Matches plain, untagged text against regexes built from main items whose f and d (set from
	 * "regexp") are both true. Each <name> in an item's k pattern is replaced by an alternation of
	 * that name's values, and named groups then yield the action tag and parameter values.
	 * Matching stops at the first key that captures any parameter value.
	 */
	public List<String> transToProtocolListNoTag(String recognitionResult) {
		LogUtil.d("GrammarStruct","trans2ProtocalListNoTag");
		List<String> lsResult = new ArrayList<String>();
		
		String recognitionResultTag = "";
		ConcurrentHashMap<String, ArrayList<String>> hsParamValue = new ConcurrentHashMap<String, ArrayList<String>>();

		RecognitionCandidate rcd = new RecognitionCandidate();
		rcd.a = recognitionResult;
		
		String recognitionResultReplace = null;
		
		// The text is normalized with TextHelper.a; a null result becomes an empty string, so the
		// matching below never receives null.
		recognitionResultReplace = TextHelper.a(recognitionResult);
		if (recognitionResultReplace == null) {
			recognitionResultReplace = "";
		}
		
		// Copies paramStore's entry list so it can be scanned without holding a lock.
		ArrayList<GrammarItem> arrParamName = new ArrayList<GrammarItem>(paramStore.c().a);	
		
		// Regex matching runs only while rcd.c is null or empty.
		if (rcd.c == null || rcd.c.size() == 0) {
			ConcurrentHashMap<String, String> hsPrecompile = new ConcurrentHashMap<String, String>();
			
			ConcurrentHashMap<String, String> hsPrecompileAction = new ConcurrentHashMap<String, String>();
			
			ConcurrentHashMap<String, String> hsPrecompileParam = new ConcurrentHashMap<String, String>();
			
			ArrayList<String> arrParamAction = new ArrayList<String>();
			
			ArrayList<String> arrParamParam = new ArrayList<String>();
			
			// Both the main list and each item are locked while the j and k maps are iterated. For
			// each key, j.get(key) gives the names to substitute and k.get(key) gives the pattern
			// they are substituted into.
			synchronized (mainItems.a) {
				for (int i=0; i<mainItems.a.size(); i++) {
					GrammarItem mainItem = (GrammarItem) mainItems.a.get(i);
					if (mainItem.f && mainItem.d) {
						synchronized (mainItem) {
							Iterator<String> grammarItemKeys = mainItem.j.keySet().iterator();
							while (grammarItemKeys.hasNext()) {
								String key = grammarItemKeys.next();
								
								ArrayList<String> arrMainItemJsgf = new ArrayList<String>((Collection<String>) mainItem.j.get(key));
								String jsgfMain = (String) mainItem.k.get(key);
								
								String jsgfLeaf = "";
								String jsgf = "";
								if (arrMainItemJsgf != null && arrMainItemJsgf.size() > 0) {
									// replace each <name> reference with a regex alternation of its values
									for (String sParamName: arrMainItemJsgf) {
										// Each name is resolved in order. Tag items produce a
										// plain alternation with no group, action items a named
										// group recorded in arrParamAction, and paramStore entries
										// a named group recorded in arrParamParam. The three
										// hsPrecompile maps reuse a built fragment for the rest of
										// this call.
										jsgfLeaf = "";
										
										if (jsgfLeaf.equals("")) {
											if (hsPrecompile.containsKey(sParamName)) {
												jsgfLeaf = hsPrecompile.get(sParamName);
												
											} else {									
												if (tagRules != null && tagRules.a != null && tagRules.a.size() > 0) {
													synchronized (tagRules.a) {
														for (int ii=0; ii<tagRules.a.size(); ii++) {
															GrammarItem tagItem = (GrammarItem) tagRules.a.get(ii);
															
															if (tagItem != null && tagItem.b != null && tagItem.b.equals(sParamName)) {		
																if (tagItem.g.size() > 0) {
																	StringBuilder sb = new StringBuilder();
																	for (int iii=0; iii<tagItem.g.size(); iii++) {
																		String sValue = (String) tagItem.g.get(iii);
																		
																		sValue = cleanToken(sValue);
																		
																		if (sb.length() <= 0) {
																			sb.append(sValue); 
																			
																		} else {
																			sb.append("|");
																			sb.append(sValue);
																		}
																	}
																	
																	// For example, a tag color with values red and blue
																	// becomes "(red|blue)".
																	jsgfLeaf = "("+sb.toString()+")";														
																	hsPrecompile.put(sParamName, jsgfLeaf);
																	break;
																}
															}
														}
													}
												}
											}
										}
										
										if (jsgfLeaf.equals("")) {
											if (!hsPrecompileAction.containsKey(sParamName)) {		
												for (int j=0; j<actionRules.a.size(); j++) {
													GrammarItem item = (GrammarItem) actionRules.a.get(j);
													
													synchronized (item) {
														if (item != null && item.b != null && item.b.equals(sParamName)) {
															if (item.g.size() > 0) {
																StringBuilder sb = new StringBuilder();
																for (String sAction: (ArrayList<String>) item.g) {
																	String sItem = sAction;
																	
																	sItem = cleanToken(sItem);
																	
																	if (sb.length() <= 0) {
																		sb.append(sItem);
																	
																	} else {
																		sb.append("|");
																		sb.append(sItem);
																	}
																}
																
																// For example, an action open with values open and
																// start becomes "(?<###open###>(open|start))". The
																// ### markers are removed just before compiling,
																// which leaves a group named open.
																jsgfLeaf = "(?<"+"###"+sParamName+"###"+">"+"("+sb.toString()+"))";																
																arrParamAction.add(sParamName);																
																hsPrecompileAction.put(sParamName, jsgfLeaf);
																break;
															}
														}
													}
												}
											
											} else {
												// A cached fragment still records the name, so that
												// its group is read after matching.
												arrParamAction.add(sParamName);
												jsgfLeaf = hsPrecompileAction.get(sParamName);
											}
										}
										
										if (jsgfLeaf.equals("")) {
											if (hsPrecompileParam.containsKey(sParamName)) {
												arrParamParam.add(sParamName);
												jsgfLeaf = hsPrecompileParam.get(sParamName);
												
											} else {
												synchronized (paramStore) {
													// Copies paramStore's names while holding its lock.
													// The matching entry's fragment combines the values
													// of itemWordGroup.a, every list in itemWordGroup.b,
													// and the h keys of enabled paramStore entries with
													// the same name.
													Set<String> hsParamName = new HashSet<String>(paramStore.b());
													if (hsParamName != null && hsParamName.size() > 0) {
														for (String item: hsParamName) {
															if (item != null && item.equals(sParamName)) {
																WordGroup itemWordGroup = paramStore.b(item);
																ArrayList<String> itemWordGroupAction = new ArrayList<String>(itemWordGroup.a);
																
																StringBuilder sb = new StringBuilder();
																for (String sAction: itemWordGroupAction) {
																	String sItem = sAction;
																	
																	sItem = cleanToken(sItem);
																	
																	if (sb.length() <= 0) {
																		sb.append(sItem);
																	
																	} else {
																		sb.append("|");
																		sb.append(sItem);
																	}
																}
																
																for (int v=0; v<itemWordGroup.b.size(); v++) {
																	ArrayList<String> arr = new ArrayList<String>((Collection<String>) itemWordGroup.b.get(v));
																	Iterator<String> sAction = arr.iterator();																	
																	while(sAction.hasNext()) {
																		String sItem = sAction.next();
																		
																		sItem = cleanToken(sItem);
																		
																		if (sb.length() <= 0) {
																			sb.append(sItem);
																		
																		} else {
																			sb.append("|");
																			sb.append(sItem);
																		}
																	}
																}

																if (arrParamName != null && arrParamName.size() > 0) {
																	for (int ii=0; ii<arrParamName.size(); ii++) {
																		GrammarItem paramItem = arrParamName.get(ii);
																		if (paramItem != null && paramItem.f && paramItem.b != null && paramItem.b.equals(sParamName)) {																			
																			ArrayList<String> arrParamValue = new ArrayList<String>();
																			
																			if (paramItem.h != null && paramItem.h.size() > 0 && paramItem.h.keySet().size() > 0) {
																				ArrayList<String> arrParamValueCount = new ArrayList<String>(paramItem.h.keySet());
																				
																				if (arrParamValueCount != null && arrParamValueCount.size() > 0) {
																					for (int vi=0; vi<arrParamValueCount.size(); vi++) {
																						String sItem = arrParamValueCount.get(vi);																						
																						sItem = cleanToken(sItem);																						
																						if (sb.length() <= 0) {
																							sb.append(sItem);
																						
																						} else {
																							sb.append("|");
																							sb.append(sItem);
																						}
																					}
																				}
																			}
																			if (arrParamValue.size() > 0) {
																				hsParamValue.put(paramItem.b, arrParamValue);
																				break;
																			}
																		
																		} else {
																			// Logs every entry that is disabled or whose name
																			// differs from sParamName, not only disabled ones.
																			LogUtil.d("GrammarStruct", "paramItem '"+paramItem.b+"' unenable, skip!");
																		}
																	}
																}
																
																jsgfLeaf = "(?<"+"###"+sParamName+"###"+">"+"("+sb.toString()+"))";
																
																arrParamParam.add(sParamName);																
																hsPrecompileParam.put(sParamName, jsgfLeaf);
																System.out.println(jsgfLeaf);
																break;
															}
														}
													}
												}
											}
										}
										
										// replaceAll treats backslashes in its replacement as
										// escape characters, so this second escaping is consumed
										// by the substitution below. A value "v1.0" leaves
										// cleanToken as v1\.0 and reaches the pattern still as
										// v1\.0.
										jsgfLeaf = escapeRegex(jsgfLeaf);
										
										// Replaces every occurrence of "<name>". jsgfMain
										// accumulates the substitutions across all names of this
										// key.
										jsgf =  jsgfMain.replaceAll("<"+sParamName+">", jsgfLeaf);
										
										jsgfMain = jsgf;
									}
								}

								// The ### markers are stripped, and the compiled pattern is
								// applied to the normalized text.
								MatchResult mxParam = RegexCompiler.a(PatternSource.a(jsgfMain.replaceAll("###", ""))).a((CharSequence) recognitionResultReplace);
								
								// When mxParam.b() is true, the first action whose group value is
								// non-null and not the string "null" becomes the tag. Every
								// parameter group with such a value is stored as a one-element
								// list.
								if (mxParam.b()) {
									if (arrParamAction.size() > 0) {
										Iterator<String> iterParamAction = arrParamAction.iterator();
										String paramActionName = "";
										String paramActionValue = "";
										while(iterParamAction.hasNext())
										{
											paramActionName = iterParamAction.next();
											paramActionValue = mxParam.a(paramActionName);
											if (paramActionValue != null && !paramActionValue.equals("null")) {
												recognitionResultTag = paramActionName;
												break;
											}
										}
									}
									
									if (arrParamParam.size() > 0) {
										for (String paramParamName : arrParamParam) {
											String paramParamValue = "";
											paramParamValue = mxParam.a(paramParamName);
											if (paramParamValue != null && !paramParamValue.equals("null")) {
												ArrayList<String> arrParamValue = new ArrayList<String>();
												arrParamValue.add(paramParamValue);
												hsParamValue.put(paramParamName, arrParamValue);
											}
										}
									}
								}
								
								// A key's result is kept only when mxParam.a() is true and at
								// least one parameter value was captured. Otherwise the tag and
								// values are reset before the next key is tried.
								if (mxParam.a() && hsParamValue != null && hsParamValue.size() > 0) {
									break;
									
								} else {
									recognitionResultTag = "";
									hsParamValue.clear();
								}
							}
						}
						if (hsParamValue != null && hsParamValue.size() > 0) {
							break;
						}
					}
				}
			}
			
			// Hands the tag, values and normalized text to paramStore.a together with rcd.c.
			// Output strings are then gathered from the SemanticResult entries in rcd.c.
			paramStore.a(recognitionResultTag, hsParamValue, recognitionResultReplace, rcd.c);
		}
		
		if (rcd.c != null && rcd.c.size() > 0) {
			for (int i=0; i<rcd.c.size(); i++) {
				SemanticResult nlu = (SemanticResult) rcd.c.get(i);
				lsResult.addAll(nlu.b());
			}
		}

		return lsResult;
	}
	
	/**
	 * Deletes every character other than CJK ideographs U+4E00 to U+9FA5, ASCII letters, digits,
	 * '.' and '+', then escapes the result. For example, "Wi-Fi 6" becomes "WiFi6" and "C++"
	 * becomes C\+\+.
	 */
	private String cleanToken(String in)
	{
		if(in == null || in.equals(""))
		{
			return in;
		}
		String out = in.replaceAll("([^\u4e00-\u9fa5a-zA-Z0-9\\.\\+])", "").trim();
		out = escapeRegex(out);
		return out;
	}
	
	/**
	 * Only '.' and '+' get a backslash. cleanToken has already removed every other character these
	 * values could hold.
	 */
	private String escapeRegex(String in)
	{
		if(in == null || in.equals(""))
		{
			return in;
		}
		String out = in;
		out = out.replaceAll("\\.", "\\\\.");
		out = out.replaceAll("\\+", "\\\\+");
		return out;
	}
	
	/**
	 * Flattens transToProtocolList's strings. If any string is a marker, that marker is returned
	 * immediately. Other strings are parsed as JSON arrays and their objects collected: two or
	 * more objects give an array string, exactly one gives that object's string, and none gives
	 * the first raw string or an empty string. For example, "[{a}]" and "[{b}]" give "[{a},{b}]".
	 */
	public String transToProtocol(String text) {
		LogUtil.d("GrammarStruct","trans2Protocal: result "+text);
		List<String> lsResultJSONString = transToProtocolList(text);
		
		ArrayList<JSONObject> lsResultJSON = new ArrayList<JSONObject>();

		for (int i = 0; i < lsResultJSONString.size(); i++) {
			String result = lsResultJSONString.get(i);
			if (noResultMarker.equals(result) || errorResultMarker.equals(result) || unreliableResultMarker.equals(result)) {
				return result;
			}
			
			// A string that does not parse as an array adds nothing here. If it comes first, it
			// can still be returned by the fallback at the end.
			JSONArray jResult = JsonTool.parseToJSONOArray(result);
			if (jResult != null) {
				for (int j = 0; j < jResult.length(); j++) {
					try {
						if (jResult.getJSONObject(j) != null) {
							lsResultJSON.add(jResult.getJSONObject(j));
						}
					} catch (Exception e) {
												
					}
				}
			}
		}
		
		if (lsResultJSON.size() > 1) {
			JSONArray jResult = new JSONArray();
			for (int i = 0; i < lsResultJSON.size(); i++) {
				jResult.put(lsResultJSON.get(i));
			}
			return jResult.toString();
			
		} else if (lsResultJSON.size() == 1) {
			JSONObject jObj = lsResultJSON.get(0);
			if (jObj != null) {
				return jObj.toString();
			}
		}

		if (lsResultJSONString != null && lsResultJSONString.size() > 0) {
			return lsResultJSONString.get(0);
		} else {
			return "";
		}
	}
	
	/**
	 * Rejects blank input and low scores with markers. It then tries an exact match of the whole
	 * normalized text against parameter values and calls paramStore.a. If rcd.c is still empty, it
	 * extracts an action tag and tagged parameter values from grammarID and calls paramStore.a
	 * again, but only if some enabled main entry covers all of them. An empty rcd.c at the end
	 * yields errorResultMarker.
	 */
	public List<String> transToProtocolList(String recognitionResult) {
		LogUtil.d("GrammarStruct","trans2ProtocalList: result "+recognitionResult);
		List<String> lsResult = new ArrayList<String>();
		
		String recognitionResultTag = "";
		ConcurrentHashMap<String, ArrayList<String>> hsParamValue = new ConcurrentHashMap<String, ArrayList<String>>();

		RecognitionCandidate rcd = new RecognitionCandidate();
		rcd.a = recognitionResult;										
		
		if (recognitionResult == null || recognitionResult.equals("") || recognitionResult.trim().equals("")) {
			lsResult.add(noResultMarker);
			return lsResult;
		}

		// Removes "<sil>" before anything else, so it affects neither the grammar text nor the
		// score line.
		recognitionResult = recognitionResult.replaceAll("<sil>", "");
		String grammarID = recognitionResult;
		// a multi-line result carries the score in its last line
		if (recognitionResult != null && recognitionResult.split("\n") != null && recognitionResult.split("\n").length >= 2) {
			String[] lineResults = recognitionResult.split("\n");
       		grammarID = lineResults[0];
       		
       		// Every line except the last is rejoined with "\n" to form grammarID, and the last
       		// line alone is passed to TextHelper.d. For single-line input, the whole text is used
       		// for both.
       		for (int i = 1; i< lineResults.length - 1; i++) {
       			grammarID += "\n";
       			grammarID += lineResults[i];
       		}
       		
       		recognitionResult = lineResults[lineResults.length-1];
       		
		}
		String scoreText = TextHelper.d(recognitionResult);
       	
		// A score that does not parse falls back to -99999.9999. It then passes only a benchmark
		// that is lower still.
		double singleScore = -99999.9999;
       	try {
       		singleScore = Double.parseDouble(scoreText);
        } catch (NumberFormatException e) {
           	e.printStackTrace();
           	singleScore = -99999.9999;
        }
       	
       	rcd.b = singleScore;
       	
       	// Removes tags made of letters, digits, '_' and '/' before the Latin test. Tags such as
       	// <s> would otherwise make every tagged result look Latin. For example, "<s>play
       	// <song>abc</song></s>" becomes "play abc", which is checked against RecognizerConfig.b;
       	// text without Latin letters is checked against RecognizerConfig.a instead.
       	String strippedGrammarID = grammarID.replaceAll("<[a-zA-Z0-9_/]*>", "");
       	strippedGrammarID = strippedGrammarID.trim();
       	
       	if (matchesPattern(latinWordPattern, strippedGrammarID)) {
       		if (singleScore < RecognizerConfig.b) {
       			LogUtil.d("GrammarStruct", "Score: "+singleScore+", LOOSE_OFFLINE_RECOGNITION_BENCHMARK: "+RecognizerConfig.b);
       			lsResult.add(unreliableResultMarker);
       			return lsResult;
			}
			
		} else if (singleScore < RecognizerConfig.a) {
			LogUtil.d("GrammarStruct", "Score: "+singleScore+", OFFLINE_RECOGNITION_BENCHMARK: "+RecognizerConfig.a);				
			lsResult.add(unreliableResultMarker);
			return lsResult;
		}
		
		String recognitionResultBySeverGrammar = TextHelper.a(grammarID);
		
		if (recognitionResultBySeverGrammar == null) {
			recognitionResultBySeverGrammar = "";
		}
		
        // First pass: the whole normalized text must equal one of the h keys of an enabled
        // paramStore entry. The first entry that matches gets a one-element list, and the scan
        // stops there.
        ArrayList<GrammarItem> arrParamName = new ArrayList<GrammarItem>(paramStore.c().a);
		for(int i=0; i<arrParamName.size(); i++) {
			GrammarItem paramItem = arrParamName.get(i);
			if (paramItem != null && paramItem.f) {
				if (RecognizerConfig.g) {
					LogUtil.d("GrammarStruct", paramItem.b());
				}
				ArrayList<String> arrParamValue = new ArrayList<String>();
				
				if (paramItem.h != null && paramItem.h.size() > 0 && paramItem.h.keySet().size() > 0) {
					ArrayList<String> arrParamValueCount = new ArrayList<String>(paramItem.h.keySet());
					
					if (arrParamValueCount != null && arrParamValueCount.size() > 0) {
						for (int j = 0; j < arrParamValueCount.size(); j++) {
							if (recognitionResultBySeverGrammar.equals(arrParamValueCount.get(j))) {
								arrParamValue.add(recognitionResultBySeverGrammar);
								break;
							}
						}
					}
				}
				if (arrParamValue.size() > 0) {
					hsParamValue.put(paramItem.b, arrParamValue);
					break;
				}
			}
		}
		paramStore.a(recognitionResultTag, hsParamValue, recognitionResultBySeverGrammar, rcd.c);
		
		// The tagged extraction below runs only when the first paramStore.a call left rcd.c empty.
		if (rcd.c == null || rcd.c.size() <= 0) {
			synchronized (actionRules) {
				for(GrammarItem actionItem : (ArrayList<GrammarItem>) actionRules.a) {
					if (RecognizerConfig.g) {
						LogUtil.d("GrammarStruct", "actionItem: name "+actionItem.b+", JSGF "+actionItem.b());
					}
					// The first action item whose c() text occurs in grammarID supplies the tag,
					// so the order of actionRules decides between overlapping actions.
					if (grammarID.contains(actionItem.c())) {						
						recognitionResultTag = actionItem.b;
						break;
					}
				}
			}

			String taggedResult = grammarID;
			synchronized (paramStore) {
				// extract parameter values enclosed by each parameter's start and end tokens
				for(GrammarItem paramItem : (ArrayList<GrammarItem>) paramStore.c().a) {
					String startToken = paramItem.c();
					String endToken = paramItem.d();
					
					// The value is the text between the first occurrence of c() and the next d()
					// after it; an empty value is skipped. In taggedResult, any existing "<name>"
					// is removed and then every occurrence of the value is replaced by "<name>".
					int start = grammarID.indexOf(startToken);
					
					if (start >= 0) {
					
						start += startToken.length();
						
						int end = grammarID.indexOf(endToken, start);
						if (end > start) {
							ArrayList<String> arrParamValue = new ArrayList<String>();
							
							String paramValue = grammarID.substring(start, end);
							paramValue = paramValue == null ? "" : paramValue;
							if (paramValue.equals("")) {
								continue;
							}
							
							String placeholder = DataTool.formatString("<{0}>", paramItem.b);
							taggedResult = taggedResult.replaceAll(placeholder, "");
							taggedResult = taggedResult.replaceAll(paramValue, placeholder);
							
							// A value spanning several lines yields one entry per non-empty line.
							// When paramStore.a(name) is true, inner spaces are collapsed;
							// otherwise each line is mapped through TextHelper.b, and lines that
							// map to null or an empty string are dropped.
							String[] arrParamValue2 = paramValue.split("\n");
							if (arrParamValue2 != null && arrParamValue2.length > 0) {
								boolean hasRegex = paramStore.a(paramItem.b);
								for (String pv : arrParamValue2) {
									pv = pv == null ? "" : pv;
									if (!pv.equals("")) {
										String resToken = pv;
										if (hasRegex) {
											resToken = pv.trim().replaceAll("[ ]+", " ");
										} else {
											resToken = TextHelper.b(paramItem.b, pv.trim());
											if (resToken != null && !resToken.equals("")) {
												
											} else {
												continue;
											}
										}
										arrParamValue.add(resToken);
									}
								}
							} else {
								arrParamValue.add(TextHelper.b(paramItem.b, paramValue.trim()));
							}
							
							if (arrParamValue.size() > 0) {
								hsParamValue.put(paramItem.b, arrParamValue);
							}
						}
					}
				}
			}
			
			// Collects the tag plus the captured parameter names. bParamChanged becomes true when
			// some enabled main item has an i list containing all of them. For example, tag paint
			// and parameter color need an i list that contains both paint and color.
			boolean bParamChanged = false;
			ArrayList<String> arrParamValue = new ArrayList<String>();
			if (recognitionResultTag != null && !recognitionResultTag.equals("")) {
				arrParamValue.add(recognitionResultTag);
			}
			if (hsParamValue != null && hsParamValue.size() > 0) {
				arrParamValue.addAll(hsParamValue.keySet());
			}
			
			if (arrParamValue.size() > 0) {
				synchronized (mainItems.a) {
					for (int i = 0; i < mainItems.a.size(); i++) {
						GrammarItem item = (GrammarItem) mainItems.a.get(i);
						if (item.f) {
							synchronized (item) {
								Iterator<String> grammarItemKeys = item.i.keySet().iterator();
								while (grammarItemKeys.hasNext()) {
									String key = grammarItemKeys.next();
									ArrayList<String> arrItem = new ArrayList<String>((Collection<String>) item.i.get(key));
									
									boolean bExist = true;
									for (int j = 0; j < arrParamValue.size(); j++) {
										if (!arrItem.contains(arrParamValue.get(j))) {
											bExist = false;
											break;
										}
									}
									
									if (bExist) {
										bParamChanged = true;
										break;
									}
								}
							}
						}
					}
				}
			}
			
			// The second paramStore.a call receives taggedResult instead of the normalized text.
			if (bParamChanged) {
				paramStore.a(recognitionResultTag, hsParamValue, taggedResult, rcd.c);
			}
		}
		
		if (rcd.c != null && rcd.c.size() > 0) {
			for (int i=0; i<rcd.c.size(); i++) {
				SemanticResult nlu = (SemanticResult) rcd.c.get(i);
				lsResult.addAll(nlu.b());
			}
		} else {
			// Reached whenever neither call left anything in rcd.c.
			lsResult.add(errorResultMarker);
		}
		LogUtil.d("GrammarStruct", "protocol: "+lsResult);
		return lsResult;
	}
	
	/**
	 * Requires the whole token to match, not just a part of it.
	 */
	private boolean matchesPattern(Pattern pattern, String token) {
        Matcher m = pattern.matcher(token);
        if (m.matches()) {
            return true;
        }
        return false;
	}
	
	/**
	 * Normalizes the value with TextHelper.a, the same way the translate methods normalize text,
	 * before delegating to paramStore.a.
	 */
	public boolean matchesGrammar(String paramName, String paramValue)
	{
		paramValue = TextHelper.a(paramValue);
		return paramStore.a(paramName, paramValue);
	}
	
	public void addParamValues(String paramTitle, List<String> arrParamValue)
	{
		paramStore.a(paramTitle, arrParamValue);
	}
	
	/**
	 * Calls paramStore.e() and then the static TextHelper.a(). clearAll ends with this call.
	 */
	public void clearParams()
	{
		LogUtil.d("GrammarStruct", "clearParams");
		paramStore.e();
		TextHelper.a();
	}
	
	/**
	 * Runs mainItems.b(), tagRules.a() and actionRules.a(), then clearParams.
	 */
	public void clearAll()
	{
		LogUtil.d("GrammarStruct", "clearAll");
		mainItems.b();
		tagRules.a();
		actionRules.a();
		clearParams();		
	}
	
	/**
	 * Sets the named main item's f to false, so both translate paths skip it. Each list in its i
	 * map is then passed with the name to paramStore.a.
	 */
	public void clearByName(String name)
	{
		LogUtil.d("GrammarStruct", "clearByName name:"+name);
		GrammarItem gi = mainItems.a(name);
		if(gi!=null&&gi.i!=null)
		{
			mainItems.a(name).f = false;
			synchronized (gi.i) {
				Iterator<String> grammarItemKeys = gi.i.keySet().iterator();
				while(grammarItemKeys.hasNext()) {
					String key = grammarItemKeys.next();		
					paramStore.a(name, (ArrayList<String>) gi.i.get(key));
				}
			}
		}
	}
	
	/**
	 * Returns the b names of the non-null main items in list order; loadGrammar stores these
	 * lower-cased.
	 */
	public ArrayList<String> getTagNames()
	{
		ArrayList<String> result = new ArrayList<String>();
		if (mainItems.a != null && mainItems != null && mainItems.a.size() > 0) {
			for(int i =0;i < mainItems.a.size(); i++)
			{
				GrammarItem gi = (GrammarItem) mainItems.a.get(i);
				if(gi!=null)
					result.add(gi.b);
			}
		}
		return result;
	}
	
	public boolean hasTag(String tagName)
	{
		return mainItems.c(tagName);
	}
	
	/**
	 * Stores the priority in e and passes it to every paramStore entry referenced in the item's
	 * b() text. paramStore.a() is called whenever the main list is non-empty, even if no item has
	 * that name.
	 */
	public void setPriority(String name, int priority) {
		LogUtil.d("GrammarStruct", "setPriority: tag "  + name +", priority " + priority);
		if (mainItems.a != null && mainItems != null && mainItems.a.size() > 0) {
			
			GrammarItem mainItem = mainItems.a(name);
			if (mainItem != null) {
				String mainItemJsgf = mainItem.b();
				GrammarTable hintTable = paramStore.c();
				
				mainItem.e = priority;
				
				for (int j = 0; j < hintTable.a.size(); j++) {
					GrammarItem hintItem = (GrammarItem) hintTable.a.get(j);
					if (mainItemJsgf.contains(DataTool.formatString("<{0}>", hintItem.b))) {
						paramStore.a(hintItem.b, mainItem.e);
					}
				}
			}
			
			paramStore.a();
		}
	}
	
	/**
	 * Sets f and passes bEnable to every referenced paramStore entry through paramStore.b. Unlike
	 * setPriority, it does not call paramStore.a() afterward.
	 */
	public void setEnable(String name, boolean bEnable) {
		LogUtil.d("GrammarStruct", "setEnable: tag "  + name +", enable " + bEnable);
		
		if (mainItems.a != null && mainItems != null && mainItems.a.size() > 0) {			
			GrammarItem mainItem = mainItems.a(name);
			if (mainItem != null) {
				String mainItemJsgf = mainItem.b();
				GrammarTable hintTable = paramStore.c();
				
				mainItem.f = bEnable;
				
				for (int j = 0; j < hintTable.a.size(); j++) {
					GrammarItem hintItem = (GrammarItem) hintTable.a.get(j);
					if (mainItemJsgf.contains(DataTool.formatString("<{0}>", hintItem.b))) {
						paramStore.b(hintItem.b, bEnable);
					}
				}
			}
		}
	}
	
	/**
	 * Fills the template with {0} as the rule body, {1} and {2} as the c() text of tagRules and
	 * actionRules, {3} left empty, and {4} as the grammar name. "GRAMMAR_MAIN" uses all main items
	 * under the name main. Any other tag is lower-cased first, so "Music" yields grammar music. An
	 * unknown tag returns an empty string and writes nothing.
	 */
	public String buildJsgf(String tag) {
		String format = "#JSGF V1.0 utf-8 cn;\ngrammar {4};\npublic <{4}> =( \"<s>\" (\n{0}\n) \"</s>\");\n\n{1}\n\n{2}\n\n{3}\n\n";
		if("GRAMMAR_MAIN".equals(tag))
		{
			String str = DataTool.formatString(format, mainItems.a(), tagRules.c(), actionRules.c(), "", "main");
			writeMainJsgf(str);
			return str;
		}
		else
		{
			String jsgf_tag = tag == null ? "" : tag.toLowerCase();
			String main = mainItems.b(jsgf_tag);
			if(main == null || main.equals(""))
				return "";
			else
			{	
				String str = DataTool.formatString(format, main, tagRules.c(), actionRules.c(), "", jsgf_tag);
				writeMainJsgf(str);
				return str;
			}
		}
	}
	
	/**
	 * "GRAMMAR_MAIN" returns paramStore.d(). Any other tag collects the paramStore entries whose
	 * "<name>" occurs in that tag's main text into a new GrammarTable and returns its c() text.
	 * When two entries share a name, the HashMap keeps the later one.
	 */
	public String buildGrammarData(String tag) {
		if("GRAMMAR_MAIN".equals(tag))
		{
			String str = paramStore.d();
			writeMainData(str);
			return str;
		}
		else
		{
			String jsgf_tag = tag == null ? "" : tag.toLowerCase();
			HashMap<String, GrammarItem> dicParamItems = new HashMap<String, GrammarItem>();
			GrammarTable dicParams = paramStore.c();
			synchronized (dicParams) {
				if (dicParams != null && dicParams.a != null && dicParams.a.size() > 0) {
					for (int i =0;i < dicParams.a.size(); i++) {
						GrammarItem param = (GrammarItem) dicParams.a.get(i);
						if (param != null) {
							dicParamItems.put(param.b, param);
						}
					}
				}
			}			
			String mainJsgf = mainItems.b(jsgf_tag);			
			GrammarTable paramTable = new GrammarTable();			
			synchronized (dicParamItems) {
    			Iterator<String> paramKeys = dicParamItems.keySet().iterator();
    			while(paramKeys.hasNext()) {
    				String key = paramKeys.next();
    				if (mainJsgf.contains(DataTool.formatString("<{0}>", key))) {
    					paramTable.a(dicParamItems.get(key));							
    				}
    			}
			}
			String str = paramTable.c();
			writeMainData(str);
			return str;
		}
	}
	
	/**
	 * RecognizerConfig.e is joined directly with "<tag>.jsgf" and "<tag>.data", so it must end
	 * with its own path separator.
	 */
	private void saveGrammarFiles(String tag) {
		if (RecognizerConfig.e == null || RecognizerConfig.e.equals("")) {
			
		} else {
			String jsgf = buildJsgf(tag);
			String data = buildGrammarData(tag);
			writeGrammarFile(jsgf, tag+".jsgf");
			writeGrammarFile(data, tag+".data");
		}
	}
	
	private void writeGrammarFile(String sContent, String sFileName) {
		if (RecognizerConfig.e == null || RecognizerConfig.e.equals("")) {
			
		} else {
			FileHelper fh = new FileHelper(RecognizerConfig.e + sFileName);
			fh.writeToFile(sContent, false);
		}
	}
	
	/**
	 * Writes to the single path in RecognizerConfig.c; a null or empty path writes nothing.
	 * writeMainData behaves the same way with RecognizerConfig.d.
	 */
	private void writeMainJsgf(String sContent) {
		if (RecognizerConfig.c == null || RecognizerConfig.c.equals("")) {
			return;
			
		} else {
			FileHelper fhJsgf = new FileHelper(RecognizerConfig.c);
			fhJsgf.writeToFile(sContent, false);
		}		
	}
	
	private void writeMainData(String sContent) {
		if (RecognizerConfig.d == null || RecognizerConfig.d.equals("")) {
			return;
			
		} else {
			FileHelper fhData = new FileHelper(RecognizerConfig.d);
			fhData.writeToFile(sContent, false);
		}
	}
}
