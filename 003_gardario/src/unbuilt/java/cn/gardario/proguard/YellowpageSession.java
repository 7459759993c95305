/*
 * Runs a dialog for calling a number found either in a hotline lookup result or through a local
 * contact search. handle is the single entry point. A hotline result is answered from matching
 * local contacts (handleContacts) or from the hotline list itself, and later DOMAIN_LOCAL requests
 * carry the user's numbered selection or ok/cancel confirmation. Each step's JSON answer comes
 * from one of the build methods and goes out through deliver. The step reached is kept in fields
 * that the next request reads: state for the hotline path and stage for the local path.
 * setContactProvider must be called before a hotline request arrives, and finish ends the session
 * after a terminal answer.
 */
package cn.gardario.proguard;

import cn.gardario.common.NumberAttribution;
import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SessionPrompts;
import cn.gardario.vui.interfaces.ContactSearcher;
import cn.gardario.vui.modes.ContactInfo;
import cn.gardario.vui.modes.PhoneNumberInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YellowpageSession extends BaseSession {

  /**
   * accepts compares a request's domain against exactly these three strings with equals, so the
   * match is case-sensitive.
   */
  private static final String[] DOMAINS = new String[] {
      "cn.gardario.hotline", "UNKNOWN", "DOMAIN_LOCAL" };

  /**
   * Name and number chosen on the hotline path; buildDialingResponse reads both when the call is
   * confirmed.
   */
  private String phoneNumber;
  private String contactName;
  /**
   * Numbers of the hotline person currently offered, where a selection n picks index n - 1; set by
   * buildLookupResponse and overwritten by buildNumberChoiceResponse.
   */
  private ArrayList phoneNumbers;
  /**
   * Hotline people offered by buildPersonChoiceResponse, indexed by the selection made in the
   * MUTIPLE_CONTACTS step.
   */
  private ArrayList hotlineContacts;
  /**
   * Set to true once any hotline name matches a local contact; nothing in this class resets it, so
   * later requests on the same object take the local-contact path.
   */
  private boolean hasLocalContacts;

  private ContactSearcher contactProvider;

  /**
   * serviceName and sessionId are passed to each deliver call and stamped on the outgoing messages
   * as originType and originCode.
   */
  private String serviceName;
  private String sessionId;
  /**
   * Hotline-path step (MUTIPLE_CONTACTS, MUTIPLE_NUMBERS or CONFIRM_CALL); shouldInterrupt reads
   * only this field, not stage.
   */
  private String state;
  /**
   * Local-path step, using the same step names as state.
   */
  String stage;

  /**
   * Details of the chosen local contact, filled by handleContacts or by a MUTIPLE_CONTACTS
   * selection, and read by buildLocalDialingResponse and buildNoContactResponse.
   */
  String displayName;
  String contactId;
  String photoId;

  /**
   * contacts is the local search result for the first hotline name that matched, phones holds the
   * chosen contact's numbers, and selectedNumber is the one to dial.
   */
  ArrayList contacts;
  ArrayList phones;
  String selectedNumber;

  /**
   * Must be called before a hotline request reaches handle, which calls searchContacts on this
   * provider for each hotline name.
   */
  public void setContactProvider(ContactSearcher provider) {
    contactProvider = provider;
  }

  @Override
  public boolean accepts(Request request) {
    for (String domain : DOMAINS) {
      if (request.domain.equals(domain))
        return true;
    }
    return false;
  }

  /**
   * Routes by domain: hotline results start the dialog, DOMAIN_LOCAL requests advance it, and
   * UNKNOWN or MAYBE_SEARCH end it with a fallback answer; any other domain gets no reply.
   */
  @Override
  public void handle(Request request) {
    LogUtil.i("YellowpageSession",
        ".putMode.YellowpageSession." + request.domain);
    // Set on every request, so local follow-up requests also reply under the hotline service name.
    serviceName = "cn.gardario.hotline";
    if ("cn.gardario.hotline".equals(request.domain)) {
      saveRequest(request);
      // The hotline request's sessionId serves both as the command, checked against YP_CALL and
      // YP_SEARCH below, and as the id that later deliveries carry.
      sessionId = request.sessionId;
      ArrayList contactList = ((ContactsResult) request).getContacts();
      if (contactList != null) {
        // Hotline names are searched locally in order, and the first non-empty result stops the
        // loop. contacts is overwritten on every try, so when no name matches it holds the last
        // search's null or empty result.
        for (int i = 0; i < contactList.size(); i++) {
          ContactsResult.Contact _contactsResult = (ContactsResult.Contact) contactList
              .get(i);
          String contactName = _contactsResult.name;
          contacts = contactProvider.searchContacts(contactName);
          if (contacts != null && contacts.size() > 0) {
            hasLocalContacts = true;
            break;
          }
        }
      }
      // Local matches take priority over the hotline list. Without them, YP_CALL opens a dialog
      // that continues with later requests, YP_SEARCH answers once and finishes, and any other
      // sessionId sends nothing.
      if (hasLocalContacts == true && contacts != null) {
        handleContacts(contacts);
      } else if ("YP_CALL".equals(request.sessionId)) {
        deliver(buildLookupResponse(request).toString(), serviceName, sessionId);
      } else if ("YP_SEARCH".equals(request.sessionId)) {
        deliver(buildSearchResponse(request).toString(), serviceName, sessionId);
        finish();
      }

    } else if ("DOMAIN_LOCAL".equals(request.domain)) {
      LocalRequest localRequest = (LocalRequest) request;
      int type = localRequest.getType();
      // When the request type does not fit the current state, shouldInterrupt has already sent a
      // reprompt, and nothing else happens for this request.
      if (shouldInterrupt(type)) {
        return;
      }
      // Case 0 handles an ok/cancel confirmation and case 2 a numbered selection; other types pass
      // through the switch without a reply.
      switch (type) {
      case 0:
        BaseOutMode intent = new BaseOutMode();
        intent.domain = "SESSION_END";
        intent.originType = serviceName;

        // The dialing payload comes from the path that chose the number: the local fields when
        // hasLocalContacts is set, otherwise contactName and phoneNumber. A confirm value other
        // than ok or cancel sends nothing, but finish still runs below.
        if (localRequest.getConfirm().equals("ok")) {
          intent.type = "CALL_OK";
          if (hasLocalContacts) {
            intent.data = buildLocalDialingResponse();
          } else {
            intent.data = buildDialingResponse();
          }
          deliver(intent.toString(), serviceName, sessionId);

        } else if (localRequest.getConfirm().equals("cancel")) {
          intent.type = "CALL_CANCEL";

          JSONObject result = new JSONObject();
          putString(result, "answer", SessionPrompts.ANSWER_CALL_CANCEL);
          intent.data = result;
          deliver(intent.toString(), serviceName, sessionId);
        }
        finish();
        break;
      case 2:
        JSONObject json = null;
        BaseOutMode selectOutMode = new BaseOutMode();
        selectOutMode.domain = "SESSION_SHOW";
        selectOutMode.originType = serviceName;
        selectOutMode.originCode = sessionId;
        // Selections are 1-based, matching the onSelected strings that number entries from 1. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException out of handle.
        int selection = Integer.valueOf(localRequest.getSelection()).intValue();
        if (hasLocalContacts) {
          LogUtil.i("YellowpageSession", "Use.local.contact");
          // On the local path a picked contact goes on as a single match does in handleContacts:
          // several phones ask for a number, one phone goes to confirmation, and no phones end the
          // session.
          if ("MUTIPLE_CONTACTS".equals(stage)) {
            // An index past the end of the list sends no reply and leaves stage unchanged, so the
            // next selection is handled in the same step.
            if (selection > contacts.size())
              break;
            ContactInfo contact = (ContactInfo) contacts.get(selection - 1);
            displayName = contact.getDisplayName();
            photoId = String.valueOf(contact.getPhotoId());
            phones = contact.getPhones();
            contactId = String.valueOf(contact.getId());
            if (phones != null && phones.size() > 0) {
              if (phones.size() > 1) {
                stage = "MUTIPLE_NUMBERS";
                selectOutMode.type = stage;
                json = buildMultiNumberResponse(phones, displayName, photoId,
                    contactId);
              } else if (phones.size() == 1) {
                stage = "CONFIRM_CALL";
                selectOutMode.type = stage;
                PhoneNumberInfo phone = (PhoneNumberInfo) phones.get(0);
                selectedNumber = phone.getNumber();
                json = buildConfirmContactResponse(contactId, displayName,
                    photoId, selectedNumber);
              }
            } else {
              selectOutMode.type = "TALK_SHOW";
              selectOutMode.data = buildNoContactResponse();
              deliver(selectOutMode.toString(), serviceName, sessionId);
              // The session ends here, so the delivery below is not reached.
              finish();
              return;
            }
            selectOutMode.data = json;
            deliver(selectOutMode.toString(), serviceName, sessionId);
          } else if ("MUTIPLE_NUMBERS".equals(stage)) {
            if (selection > phones.size()) {
              selectOutMode.domain = "SESSION_END";
              String answer = SessionPrompts.ANSWER_RESELECT_CONTACT;
              selectOutMode.type = "TALK_SHOW";
              JSONObject obj = new JSONObject();
              putString(obj, "answer", answer);
              selectOutMode.data = obj;
              deliver(selectOutMode.toString(), serviceName, sessionId);
              finish();
              return;
            }
            stage = "CONFIRM_CALL";
            selectOutMode.type = stage;
            PhoneNumberInfo phone = (PhoneNumberInfo) phones.get(selection - 1);
            selectedNumber = phone.getNumber();
            json = buildConfirmContactResponse(contactId, displayName, photoId,
                selectedNumber);
            selectOutMode.data = json;
            deliver(selectOutMode.toString(), serviceName, sessionId);
          }
        } else {
          LogUtil.i("YellowpageSession", "Use.hotline..");
          // A picked hotline person goes on as a single match does: to its number list, or to
          // the call confirmation of its one number.
          if ("MUTIPLE_CONTACTS".equals(state) && selection <= hotlineContacts.size()) {
            ContactsResult.Contact picked = (ContactsResult.Contact) hotlineContacts
                .get(selection - 1);
            if (picked.numbers.size() > 1) {
              selectOutMode.data = buildNumberChoiceResponse(picked.numbers, picked.name,
                  "找到" + picked.name + "的" + picked.numbers.size() + "个号码，请选择需要拨打的号码");
            } else {
              state = "CONFIRM_CALL";
              contactName = picked.name;
              phoneNumber = (String) picked.numbers.get(0);
              selectOutMode.data = buildConfirmCallResponse(contactName, phoneNumber);
            }
            // state is read after the builders run: buildNumberChoiceResponse sets it to
            // MUTIPLE_NUMBERS when the person has more than one number, so the type follows the
            // new step.
            selectOutMode.type = state;
            deliver(selectOutMode.toString(), serviceName, sessionId);
            return;
          } else if ("MUTIPLE_NUMBERS".equals(state)) {
            // A fresh message replaces the one built above, and its domain, origin and type are
            // filled again after the branch. An out-of-range pick keeps state at MUTIPLE_NUMBERS
            // and only repeats the reselect prompt, while the local path ends the session in that
            // case.
            selectOutMode = new BaseOutMode();
            if (selection > phoneNumbers.size()) {
              JSONObject obj = new JSONObject();
              putString(obj, "answer", SessionPrompts.ANSWER_RESELECT_CONTACT);

              selectOutMode.data = obj;
            } else {
              state = "CONFIRM_CALL";
              selectOutMode.type = state;
              phoneNumber = (String) phoneNumbers.get(selection - 1);
              json = buildConfirmCallResponse(contactName, phoneNumber);
              selectOutMode.data = json;
            }
            selectOutMode.domain = "SESSION_SHOW";
            selectOutMode.type = state;
            selectOutMode.originCode = sessionId;
            selectOutMode.originType = serviceName;
            deliver(selectOutMode.toString(), serviceName, sessionId);
            return;
          }
        }
        // Both hotline branches return before this point. Reaching it from the hotline path means
        // no step matched, for example an out-of-range pick in MUTIPLE_CONTACTS, and no reply was
        // sent.
        break;
      }
    } else if ("UNKNOWN".equals(request.domain)
        || "MAYBE_SEARCH".equals(request.domain)) {
      // Fallback answer that ends the session whatever step had been reached.
      BaseOutMode result = new BaseOutMode();
      result.domain = "SESSION_END";
      result.originType = serviceName;
      result.originCode = sessionId;
      result.type = "TALK_SHOW";
      JSONObject json = new JSONObject();
      putString(json, "answer", SessionPrompts.ANSWER_UNKNOWN);
      result.data = json;
      deliver(result.toString(), serviceName, sessionId);
      finish();
      return;
    }
  }

  /**
   * Turns the hotline list into the first dialog step. Several people lead to a MUTIPLE_CONTACTS
   * choice; one person with several numbers leads to a MUTIPLE_NUMBERS choice; one number leads to
   * CONFIRM_CALL; no numbers give a not-found answer. Example: one person with two numbers yields
   * domain SESSION_SHOW and a prompt counting 2 numbers.
   */
  private BaseOutMode buildLookupResponse(Request request) {
    ArrayList contactList = ((ContactsResult) request).getContacts();
    BaseOutMode result = new BaseOutMode();
    result.originType = serviceName;

    // An empty or missing list returns before this method sets any domain.
    if (contactList == null || contactList.size() == 0) {
      result.type = "TALK_SHOW";
      result.data = buildNotFoundResponse(null);
      return result;
    }
    if (contactList != null) {
      if (contactList.size() > 1) {
        state = "MUTIPLE_CONTACTS";
        result.domain = "SESSION_SHOW";
        result.type = state;
        result.data = buildPersonChoiceResponse(contactList);
        result.originType = serviceName;
      } else if (contactList.size() == 1) {
        // One person defaults to SESSION_END, and only the several-numbers case switches back to
        // SESSION_SHOW.
        result.domain = "SESSION_END";
        ContactsResult.Contact _contactsResult = (ContactsResult.Contact) contactList
            .get(0);
        contactName = _contactsResult.name;

        phoneNumbers = _contactsResult.numbers;

        if (phoneNumbers != null) {
          if (phoneNumbers.size() > 1) {
            result.domain = "SESSION_SHOW";
            state = "MUTIPLE_NUMBERS";
            result.type = state;

            String resultStr = "找到" + contactName + "的" + phoneNumbers.size()
                + "个号码，请选择需要拨打的号码";
            result.data = buildNumberChoiceResponse(phoneNumbers, contactName,
                resultStr);
          } else if (phoneNumbers.size() == 1) {
            // The confirmation goes out with SESSION_END, yet state stays CONFIRM_CALL for the
            // ok/cancel request that follows.
            result.domain = "SESSION_END";
            state = "CONFIRM_CALL";
            result.type = state;
            phoneNumber = (String) phoneNumbers.get(0);
            result.data = buildConfirmCallResponse(contactName, phoneNumber);
          } else if (phoneNumbers.size() == 0) {
            result.domain = "SESSION_END";
            result.type = "TALK_SHOW";
            result.data = buildNotFoundResponse(contactName);
          }
        } else {
          result.domain = "SESSION_END";
          result.type = "TALK_SHOW";
          result.data = buildNotFoundResponse(contactName);
        }
      } else {
        result.domain = "SESSION_END";
        result.type = "TALK_SHOW";
        result.data = buildNotFoundResponse(null);
      }
    }
    return result;
  }

  /**
   * Answers a one-shot search using only the first hotline person and listing all of their
   * numbers, since handle finishes right after. buildNumberChoiceResponse still stores that person
   * in phoneNumbers and contactName, and sets state when there are several numbers.
   */
  private BaseOutMode buildSearchResponse(Request request) {
    BaseOutMode result = new BaseOutMode();
    result.domain = "SESSION_END";
    result.type = "CONTACT_SHOW";
    result.originType = "cn.gardario.hotline";

    ArrayList contacts = ((ContactsResult) request).getContacts();
    if (contacts == null || contacts.size() == 0) {
      result.type = "TALK_SHOW";
      result.data = buildNotFoundResponse(null);
      return result;
    } else {
      result.type = "CONTACT_SHOW";

      ContactsResult.Contact _contactsResult = (ContactsResult.Contact) contacts
          .get(0);
      if (_contactsResult != null) {
        if (_contactsResult.numbers != null
            && _contactsResult.numbers.size() > 0) {
          // The prompt counts the person's numbers; for example, three numbers put 3 into the
          // text.
          String resultStr = "找到" + _contactsResult.name + "的"
              + _contactsResult.numbers.size() + "个号码，";
          result.data = buildNumberChoiceResponse(_contactsResult.numbers,
              _contactsResult.name, resultStr);
        } else {
          result.type = "TALK_SHOW";
          result.data = buildNotFoundResponse(_contactsResult.name);
        }
      } else {
        result.type = "TALK_SHOW";
        result.data = buildNotFoundResponse(null);
      }
    }
    return result;
  }

  /**
   * Builds the confirmation payload for a hotline number: answer text plus a result person holding
   * name, number and two action strings. onOK and onCancel are JSON text stored as string values,
   * carrying the DOMAIN_LOCAL service and the ok or cancel value that handle's confirmation case
   * compares.
   */
  private JSONObject buildConfirmCallResponse(String name,
      String phonenumberStr) {
    String answer = "为您找到" + name + "的号码，请确定拨打或取消电话";
    JSONObject result = new JSONObject();
    putString(result, "answer", answer);

    JSONObject person = new JSONObject();
    putString(person, "name", name);
    putString(person, "number", phonenumberStr);

    String onOk = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}";

    putString(person, "onOK", onOk);
    String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";

    putString(person, "onCancel", onCancel);

    putObject(result, "result", person);

    return result;
  }

  /**
   * Lists the numbers for choice and records them as the current hotline person by overwriting
   * phoneNumbers and contactName. state moves to MUTIPLE_NUMBERS only when there is more than one
   * number, and callers that read state afterwards depend on this.
   */
  private JSONObject buildNumberChoiceResponse(ArrayList numbers, String name,
      String answerText) {
    JSONObject result = new JSONObject();
    JSONArray multiNum = new JSONArray();

    phoneNumbers = numbers;
    contactName = name;

    if (numbers.size() > 1) {
      state = "MUTIPLE_NUMBERS";
    }

    for (int i = 0; i < numbers.size(); i++) {
      String number = (String) numbers.get(i);
      // Entries are numbered from 1: index 0 carries select 1, which matches the selection - 1
      // lookup in handle.
      String onSelect = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\""
          + (i + 1) + "\"}";
      JSONObject numJson = new JSONObject();
      putString(numJson, "number", number);
      putString(numJson, "onSelected", onSelect);
      addToArray(multiNum, numJson);
    }
    JSONObject person = new JSONObject();
    putObject(person, "numbers", multiNum);
    putString(person, "name", name);
    String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";

    // The number list offers a cancel action but no ok action.
    putString(person, "onCancel", onCancel);

    putString(result, "answer", answerText);
    putObject(result, "result", person);

    return result;
  }

  /**
   * Builds the person choice: each hotline person gets a name, all numbers joined by commas and a
   * 1-based select action. Example: numbers a, b and c become the single string a,b,c with no
   * trailing comma.
   */
  private JSONObject buildPersonChoiceResponse(ArrayList contactList) {
    // The list is kept, so a later selection picks from it.
    hotlineContacts = contactList;
    JSONArray multiPerson = new JSONArray();
    JSONObject result = new JSONObject();

    for (int i = 0; i < contactList.size(); i++) {
      String name = ((ContactsResult.Contact) contactList.get(i)).name;
      ArrayList numbers = ((ContactsResult.Contact) contactList.get(i)).numbers;
      StringBuilder numberStr = new StringBuilder();
      for (int j = 0; j < numbers.size(); j++) {
        numberStr.append((String) numbers.get(j));
        if (j + 1 != numbers.size()) {
          numberStr.append(",");
        }
      }

      JSONObject personJson = new JSONObject();
      putString(personJson, "name", name);
      putString(personJson, "number", numberStr.toString());

      String onSelect = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\""
          + (i + 1) + "\"}";

      putString(personJson, "onSelected", onSelect);
      addToArray(multiPerson, personJson);
    }
    JSONObject person = new JSONObject();
    putObject(person, "person", multiPerson);

    String answerStr = SessionPrompts.ANSWER_SELECT_PERSON;

    putString(result, "answer", answerStr);
    putObject(result, "result", person);

    return result;
  }

  /**
   * A null name gives the generic not-found answer; otherwise the name is placed into the text.
   */
  private JSONObject buildNotFoundResponse(String name) {
    JSONObject result = new JSONObject();
    if (name == null) {
      putString(result, "answer", "没有找到你要的号码");
    } else {
      putString(result, "answer", "没有找到" + name + "的号码");
    }

    return result;
  }

  /**
   * Checks a DOMAIN_LOCAL request against the step in state: a selection step admits only type 2,
   * CONFIRM_CALL admits only type 0, and INPUT_CONTACT admits only type 1. On a mismatch it
   * delivers a reprompt that keeps the session shown and returns true so handle stops. Any other
   * state, including null, lets every type through.
   */
  private boolean shouldInterrupt(int pType) {
    System.out.println("type--------: " + pType + "  " + state);
    if (("MUTIPLE_CONTACTS".equals(state) || "MUTIPLE_NUMBERS".equals(state))
        && pType != 2) {
      BaseOutMode result = new BaseOutMode();
      result.domain = "SESSION_SHOW";
      result.type = "TALK_SHOW";
      result.originType = serviceName;
      result.originCode = sessionId;
      JSONObject json = new JSONObject();
      String answer;
      // The reprompt asks the user to reselect a contact in MUTIPLE_CONTACTS, or to pick a number
      // in MUTIPLE_NUMBERS.
      if ("MUTIPLE_CONTACTS".equals(state))
        answer = SessionPrompts.ANSWER_RESELECT_CONTACT;
      else {
        answer = SessionPrompts.ANSWER_SELECT_NUMBER;
      }
      putString(json, "answer", answer);
      result.data = json;
      deliver(result.toString(), serviceName, sessionId);
      return true;
    }

    if (("CONFIRM_CALL".equals(state)) && pType != 0) {
      BaseOutMode result = new BaseOutMode();
      result.domain = "SESSION_SHOW";
      result.type = "TALK_SHOW";
      result.originType = serviceName;
      result.originCode = sessionId;
      JSONObject json = new JSONObject();
      String answer = SessionPrompts.ANSWER_CONFIRM_CALL;
      putString(json, "answer", answer);
      result.data = json;
      deliver(result.toString(), serviceName, sessionId);
      return true;
    }
    if ("INPUT_CONTACT".equals(state)) {
      System.out.println("--INPUT_CONTACT--");
      if (pType != 1) {
        BaseOutMode result = new BaseOutMode();
        result.domain = "SESSION_SHOW";
        result.type = "TALK_SHOW";
        result.originType = serviceName;
        result.originCode = sessionId;
        JSONObject json = new JSONObject();
        String answer = SessionPrompts.ANSWER_INPUT_CONTACT;
        putString(json, "answer", answer);
        result.data = json;
        deliver(result.toString(), serviceName, sessionId);
        return true;
      }
    }

    return false;
  }

  /**
   * Starts the local-contact dialog and stores the chosen contact's details in fields read later.
   * Several contacts give a MUTIPLE_CONTACTS list; one contact with several phones gives
   * MUTIPLE_NUMBERS; one phone gives CONFIRM_CALL with selectedNumber set; no phones end the
   * session. An empty list sends nothing, and only stage is updated, never state.
   */
  private void handleContacts(ArrayList contactList) {
    BaseOutMode result = new BaseOutMode();
    result.domain = "SESSION_SHOW";
    result.originType = serviceName;
    result.originCode = sessionId;
    if (contactList.size() > 1) {
      stage = "MUTIPLE_CONTACTS";
      result.type = stage;
      result.data = buildContactListResponse(contactList);
      deliver(result.toString(), serviceName, sessionId);
    } else if (contactList.size() == 1) {
      ContactInfo contact = (ContactInfo) contactList.get(0);
      displayName = contact.getDisplayName();
      contactId = String.valueOf(contact.getId());
      photoId = String.valueOf(contact.getPhotoId());
      phones = contact.getPhones();
      if (phones != null && phones.size() > 0) {
        if (phones.size() > 1) {
          stage = "MUTIPLE_NUMBERS";
          result.type = stage;
          result.data = buildMultiNumberResponse(phones, displayName, photoId,
              contactId);
          deliver(result.toString(), serviceName, sessionId);
        } else if (phones.size() == 1) {
          stage = "CONFIRM_CALL";
          result.type = stage;
          PhoneNumberInfo phone = (PhoneNumberInfo) phones.get(0);
          selectedNumber = phone.getNumber();
          result.data = buildConfirmContactResponse(contactId, displayName,
              photoId, selectedNumber);
          deliver(result.toString(), serviceName, sessionId);
        }
      } else {
        result.domain = "SESSION_END";
        result.type = "TALK_SHOW";
        result.data = buildNoContactResponse();
        deliver(result.toString(), serviceName, sessionId);
        finish();
        return;
      }

    }
  }

  /**
   * Builds the hotline-path dialing payload from contactName and phoneNumber, as last set by a
   * choice or confirmation.
   */
  private JSONObject buildDialingResponse() {
    String answer = "正在为您接通" + contactName + "的电话";
    JSONObject result = new JSONObject();
    putString(result, "answer", answer);

    JSONObject person = new JSONObject();
    putString(person, "name", contactName);
    putString(person, "number", phoneNumber);

    putObject(result, "result", person);

    return result;
  }

  /**
   * Builds the local-path dialing payload, adding the id, picture id and the number's attribution
   * text from NumberAttribution.
   */
  private JSONObject buildLocalDialingResponse() {
    String answer = "正在为您接通" + displayName + "的电话";
    JSONObject result = new JSONObject();
    putString(result, "answer", answer);

    String attribution = NumberAttribution.getAttributionAndVendor(selectedNumber);
    JSONObject person = new JSONObject();
    putString(person, "id", contactId);
    putString(person, "name", displayName);
    putString(person, "pic", photoId);
    putString(person, "number", selectedNumber);
    putString(person, "numberAttribution", attribution);

    putObject(result, "result", person);

    return result;
  }

  /**
   * Builds the local contact list, giving each contact an id, name, picture id, comma-joined
   * numbers and a 1-based select action. photoId and phones here are local variables that hide the
   * fields of the same name, so the fields stay untouched.
   */
  private JSONObject buildContactListResponse(ArrayList contactList) {
    JSONArray multiPerson = new JSONArray();
    JSONObject result = new JSONObject();

    for (int i = 0; i < contactList.size(); i++) {
      ContactInfo contact = (ContactInfo) contactList.get(i);
      String name = contact.getDisplayName();
      String photoId = String.valueOf(contact.getPhotoId());
      String id = String.valueOf(contact.getId());
      ArrayList phones = contact.getPhones();
      StringBuilder numberStr = new StringBuilder();
      for (int j = 0; j < phones.size(); j++) {
        PhoneNumberInfo phone = (PhoneNumberInfo) phones.get(j);
        numberStr.append(phone.getNumber());
        if (j + 1 != phones.size()) {
          numberStr.append(",");
        }
      }

      String onSelect = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\""
          + (i + 1) + "\"}";

      JSONObject personJson = new JSONObject();
      putString(personJson, "id", id);
      putString(personJson, "name", name);
      putString(personJson, "pic", photoId);
      putString(personJson, "number", numberStr.toString());
      putString(personJson, "onSelected", onSelect);
      addToArray(multiPerson, personJson);
    }
    JSONObject person = new JSONObject();
    putObject(person, "person", multiPerson);
    String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";

    putString(person, "onCancel", onCancel);

    // The contact list reuses the number-selection prompt as its answer.
    String answerStr = SessionPrompts.ANSWER_SELECT_NUMBER;

    putString(result, "answer", answerStr);
    putObject(result, "result", person);

    return result;
  }

  /**
   * Lists one local contact's numbers for choice, each with attribution text and a 1-based select
   * action, and the answer counts them; for example, three phones give 3. Unlike
   * buildNumberChoiceResponse it changes no fields, so callers set stage themselves.
   */
  private JSONObject buildMultiNumberResponse(ArrayList numbers, String name,
      String pic, String id) {
    JSONObject result = new JSONObject();
    JSONArray multiNum = new JSONArray();
    for (int i = 0; i < numbers.size(); i++) {
      PhoneNumberInfo number = (PhoneNumberInfo) numbers.get(i);
      String numberStr = number.getNumber();
      String onSelect = "{\"service\":\"DOMAIN_LOCAL\" , \"select\":\""
          + (i + 1) + "\"}";
      // This list uses getVendorAndAttribution, while the confirm and dialing payloads call
      // getAttributionAndVendor.
      String attribution = NumberAttribution
          .getVendorAndAttribution(numberStr);
      JSONObject numJson = new JSONObject();
      putString(numJson, "number", numberStr);
      putString(numJson, "numberAttribution", attribution);
      putString(numJson, "onSelected", onSelect);
      addToArray(multiNum, numJson);
    }
    JSONObject person = new JSONObject();
    putObject(person, "numbers", multiNum);
    putString(person, "name", name);
    putString(person, "id", id);
    putString(person, "pic", pic);
    String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";

    putString(person, "onCancel", onCancel);
    String answer = "找到" + name + "的" + numbers.size() + "个号码，请选择需要拨打的号码";
    putString(result, "answer", answer);
    putObject(result, "result", person);

    return result;
  }

  /**
   * Builds the local-contact confirmation payload: it matches buildConfirmCallResponse but adds
   * id, picture id and attribution, with the same ok and cancel action strings.
   */
  private JSONObject buildConfirmContactResponse(String id, String name,
      String pic, String confirmedNumber) {
    String answer = "为您找到" + name + "的号码，请确定拨打或取消电话";
    String attribution = NumberAttribution
        .getAttributionAndVendor(confirmedNumber);
    JSONObject result = new JSONObject();
    putString(result, "answer", answer);

    JSONObject person = new JSONObject();
    putString(person, "id", id);
    putString(person, "name", name);
    putString(person, "pic", pic);
    putString(person, "number", confirmedNumber);
    putString(person, "numberAttribution", attribution);

    String onOk = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}";
    putString(person, "onOK", onOk);

    String onCancel = "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }";
    putString(person, "onCancel", onCancel);

    putObject(result, "result", person);

    return result;
  }

  /**
   * Reads the displayName field, which both callers set from the contact before calling.
   */
  private JSONObject buildNoContactResponse() {
    JSONObject result = new JSONObject();
    putString(result, "answer", "没有找到联系人" + displayName + "的号码");

    return result;
  }

  private void addToArray(JSONArray array, Object element) {
    array.put(element);
  }
}
