/*
 * Service-side contact lookup that returns a raw ArrayList of matches for a name, or one
 * ContactInfo for a number.
 */
package cn.gardario.vui.interfaces;

import cn.gardario.vui.modes.ContactInfo;

import java.util.ArrayList;

public interface ContactQuery extends ServiceBase {
    ArrayList findContactsByName(String name);
    ContactInfo findContactByNumber (String number);
}
