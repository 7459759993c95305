/*
 * Parses a contact list from data's semantic.intent.contacts. Each element gives a name and a
 * comma-separated number string that is split into a list.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.common.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YellowPageMode extends Mode {

    private ArrayList contacts;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        // Rebuilt on every parse, so getContacts returns an empty list after a parse that finds no
        // contacts, and null before any parse.
        contacts = new ArrayList();
        JSONObject semantic = JsonTool.getJSONObject(data, "semantic");

        if (semantic != null) {
            JSONObject intent = JsonTool.getJSONObject(semantic, "intent");
            if (intent != null) {
                JSONArray array = JsonTool.getJsonArray(intent, "contacts");
                for (int i = 0; array != null && i < array.length(); i++) {
                    Contact contact = new Contact();
                    ArrayList numberlist = new ArrayList();
                    try {
                        // A JSONException skips only that element, since the contact is added
                        // last; a non-object element throws ClassCastException, which is not
                        // caught.
                        JSONObject obj = (JSONObject) array.get(i);
                        // Splits on commas: "123,456" gives two numbers.
                        String[] numbers = JsonTool.getJsonValue(obj, "numbers").split(",");
                        String name = JsonTool.getJsonValue(obj, "name");

                        for (int j = 0; j < numbers.length; j++) {
                            numberlist.add(numbers[j]);
                        }

                        contact.name = name;
                        contact.numbers = numberlist;
                        contacts.add(contact);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        LogUtil.i("YellowpageMode", contacts.toString());
    }

    public ArrayList getContacts() {
        return contacts;
    }

    /**
     * Inner non-static class, so each Contact is tied to an enclosing YellowPageMode instance.
     */
    public class Contact {
        public String name;
        public ArrayList numbers;

        @Override
        public String toString() {
            return "(name : " + name + " | numberListSize : " + numbers.size()
                    + ")";
        }
    }

}
