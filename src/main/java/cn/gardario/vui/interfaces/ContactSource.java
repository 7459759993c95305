/*
 * Holder-side contact provider: setup takes an Android Context and a DatabaseOperateCenter, and
 * the interface adds the contact list and a per-number lookup to the ServiceHolder lifecycle.
 */
package cn.gardario.vui.interfaces;

import android.content.Context;

import cn.gardario.vui.database.operation.DatabaseOperateCenter;
import cn.gardario.vui.modes.ContactInfo;

import java.util.ArrayList;

public interface ContactSource extends ServiceHolder {
    void setup(Context context, DatabaseOperateCenter databaseOperateCenter);

    ArrayList getContacts();

    ContactInfo findContact(String number);
}
