/*
 * Tests GrammarStruct against the grammar.mg asset. User data fills named slots, spoken text maps
 * to a JSON protocol array, and tagged offline results with a score map to one protocol object. A
 * scene category added at runtime can be matched and then cleared. Each test gets a freshly loaded
 * grammar, so item values set in one test never reach another.
 */
package cn.gardario.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gardario.preference.PrivatePreference;

@RunWith(RobolectricTestRunner.class)
public class TalkGrammarTest {

	private GrammarStruct grammar;

	@Before
	public void loadShippedGrammar() throws Exception {
		// PrivatePreference is initialised before the grammar is built and loaded.
		PrivatePreference.init(RuntimeEnvironment.getApplication());
		grammar = new GrammarStruct();
		grammar.loadGrammar(RuntimeEnvironment.getApplication().getAssets().open("grammar.mg"));
	}

	/**
	 * A match comes back as a JSON array whose first element is the protocol. A miss returns an
	 * empty string, which this helper cannot parse, so no-match cases compare the string directly.
	 */
	private static JSONObject first(String protocol) throws Exception {
		return new org.json.JSONArray(protocol).getJSONObject(0);
	}

	@Test
	public void userDataFillsTheSlotsAndRecognisedTextMapsToTheSessionProtocol() throws Exception {
		grammar.setItemValues("Contact", Arrays.asList("张三", "李四"));
		grammar.setItemValues("Apps", Arrays.asList("微信"));

		JSONObject call = first(grammar.getGrammarProtocal("打电话给李四"));
		assertEquals("cn.gardario.call", call.getString("service"));
		assertEquals("CALL", call.getString("code"));
		assertEquals("李四", call.getJSONObject("semantic").getJSONObject("intent").getString("name"));

		JSONObject app = first(grammar.getGrammarProtocal("打开微信"));
		assertEquals("APP_LAUNCH", app.getString("code"));
		assertEquals("微信", app.getJSONObject("semantic").getJSONObject("intent").getString("name"));

		// a name nobody put into the user data matches no rule
		assertEquals("", grammar.getGrammarProtocal("打电话给王五"));
	}

	@Test
	public void taggedOfflineResultMapsToTheProtocolAndALowScoreIsUnreliable() throws Exception {
		grammar.setItemValues("Contact", Arrays.asList("张三", "李四"));
		// The offline result is a tagged sentence, a newline, then its score. A score of -2.5 is
		// accepted here, while -20.0 below yields UNRELIABLE_RESULT, and blank input yields
		// NO_RESULT.
		String nbest = "<s><call_>打电话给</call_><_Contact_>李四</_Contact_></s>\n-2.5";
		JSONObject call = new JSONObject(grammar.transToProtocol(nbest));
		assertEquals("CALL", call.getString("code"));
		assertEquals("李四", call.getJSONObject("semantic").getJSONObject("intent").getString("name"));

		assertEquals(GrammarStruct.UNRELIABLE_RESULT, grammar.transToProtocol(
				"<s><call_>打电话给</call_><_Contact_>李四</_Contact_></s>\n-20.0"));
		assertEquals(GrammarStruct.NO_RESULT, grammar.transToProtocol(" "));
	}

	@Test
	public void taggedOfflineResultWithAContactStartingWithAPlusSignMapsToTheCall() throws Exception {
		// A contact value starting with a plus sign must still be read back whole as the intent
		// name.
		grammar.setItemValues("Contact", Arrays.asList("+10086"));
		JSONObject call = new JSONObject(grammar.transToProtocol(
				"<s><call_>打电话给</call_><_Contact_>+10086</_Contact_></s>\n-2.5"));
		assertEquals("CALL", call.getString("code"));
		assertEquals("+10086", call.getJSONObject("semantic").getJSONObject("intent").getString("name"));
	}

	@Test
	public void confirmWordsResolveToTheirNormalisedValue() throws Exception {
		assertEquals("ok", first(grammar.getGrammarProtocal("好的")).getString("confirm"));
		assertEquals("cancel", first(grammar.getGrammarProtocal("取消")).getString("confirm"));
	}

	@Test
	public void sceneCommandsAddedAtRuntimeComeBackAsFullVoiceClicks() throws Exception {
		// The keys list pairs with the template's numbered placeholders. Only the Scene key gets
		// values here, and the asserted tag shows the matched command filling the tag placeholder.
		ArrayList keys = new ArrayList(Arrays.asList("MESSAGE", "Scene"));
		Map items = new HashMap();
		items.put("Scene", new ArrayList(Arrays.asList("下一页", "播放第二集")));
		grammar.addCustomItemWithCategory("scene", "video",
				"[{\"service\":\"DOMAIN_FULLVOICE\",\"text\":\"{0}\",\"code\":\"ACT_VOICE_CLICK\",\"tag\":\"{1}\"}]",
				keys, items);

		JSONObject click = first(grammar.getGrammarProtocal("下一页"));
		assertEquals("DOMAIN_FULLVOICE", click.getString("service"));
		assertEquals("下一页", click.getString("tag"));

		// leaving the scene drops its commands
		grammar.clearByName("scene");
		assertEquals("", grammar.getGrammarProtocal("下一页"));
	}
}
