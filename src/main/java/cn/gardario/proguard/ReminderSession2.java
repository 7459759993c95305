/*
 * Offers a reminder built from a reminder-domain mode for confirmation and then finishes it on a
 * local confirm or cancel command. putMode keeps the time, repeat rule and content in fields, so
 * the confirm step and any redisplay rebuild the same reminder. The first display carries OK and
 * cancel commands. An "ok" confirm sends REMINDER_OK with the stored values, "cancel" sends a
 * cancel answer, and every confirm releases the session. Recognizer text is echoed back as a
 * question without ending the session.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.LogUtil;
import cn.gardario.preference.SpeechPrefs;

import org.json.JSONObject;

public class ReminderSession2
  extends BaseSession
{
  private static final String[] domains;
  /**
   * Empty defaults let a local or recognizer mode that arrives before any reminder mode still
   * build a result without nulls.
   */
  private String content = "";
  private String domainName = "";
  private String repeatRule = "";
  private String time = "";
  
  static
  {
    String[] domainList = new String[4];
    domainList[0] = "cn.gardario.reminder";
    domainList[1] = "DOMAIN_RECOGNIZER";
    domainList[2] = "DOMAIN_LOCAL";
    domainList[3] = "UNKNOWN";
    domains = domainList;
  }
  
  /**
   * With awaitConfirm the result carries onOK and onCancel commands and the create prompt; without
   * it there are no buttons and the creating text is used, as in the final REMINDER_OK reply.
   */
  private JSONObject buildReminderResult(String timeText, String repeatText, String contentText, boolean awaitConfirm)
  {
    JSONObject response = new JSONObject();
    JSONObject result = new JSONObject();
    putStringIfPresent(result, "time", timeText);
    putStringIfPresent(result, "repeat", repeatText);
    putStringIfPresent(result, "content", contentText);
    String answer;
    if (awaitConfirm)
    {
      putStringIfPresent(result, "onOK", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"ok\" ,\"message\":\"确定\"}");
      putStringIfPresent(result, "onCancel", "{\"service\":\"DOMAIN_LOCAL\" , \"confirm\":\"cancel\" , \"message\":\"取消\" }");
      answer = SpeechPrefs.getString("reminder_create_tts");
    }
    else
    {
      answer = SpeechPrefs.getString("reminder_creating_tts");
    }
    putStringIfPresent(response, "answer", answer);
    putStringIfPresent(response, "tts", answer);
    putJson(response, "result", result);
    return response;
  }
  
  /**
   * Sent as SESSION_SHOW, so the session stays open to wait for the confirm command.
   */
  private void showReminder(String timeText, String repeatText, String contentText)
  {
    BaseOutMode outMode = new BaseOutMode();
    outMode.domain = "SESSION_SHOW";
    outMode.type = "REMINDER_SHOW";
    outMode.originType = this.domainName;
    outMode.originCode = this.requestId;
    outMode.data = buildReminderResult(timeText, repeatText, contentText, true);
    outputProtocol(outMode.toString(), this.domainName, this.requestId);
  }
  
  @Override
  public boolean canHandle(Mode mode)
  {
    for (String domain : domains) {
      if (mode.domain.equals(domain)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public void putMode(Mode mode)
  {
    LogUtil.d("ReminderSession", "putMode----------");
    // Set on every call, so replies are tagged with the reminder domain even when the first mode
    // is local or recognizer input; SessionCenter passes follow-ups on by the source name.
    this.domainName = "cn.gardario.reminder";
    this.sourceName = this.domainName;
    if ("cn.gardario.reminder".equals(mode.domain))
    {
      storeMode(mode);
      ReminderMode reminderMode = (ReminderMode)mode;
      // Stored so a later confirm or a redisplay rebuilds exactly this reminder.
      this.requestId = reminderMode.requestId;
      this.content = reminderMode.content;
      this.time = reminderMode.time;
      this.repeatRule = reminderMode.repeatRule;
      showReminder(this.time, this.repeatRule, this.content);
      return;
    }
    if ("DOMAIN_LOCAL".equals(mode.domain))
    {
      LocalMode localMode = (LocalMode)mode;
      BaseOutMode endMode = new BaseOutMode();
      endMode.domain = "SESSION_END";
      endMode.originType = this.domainName;
      endMode.originCode = this.requestId;
      switch (localMode.getLocalType())
      {
      case 0: 
        // confirm / cancel command
        if (localMode.getConfirm().equals("ok"))
        {
          endMode.type = "REMINDER_OK";
          endMode.data = buildReminderResult(this.time, this.repeatRule, this.content, false);
          outputProtocol(endMode.toString(), this.domainName, this.requestId);
        }
        else if (localMode.getConfirm().equals("cancel"))
        {
          endMode.type = "REMINDER_CANCEL";
          JSONObject data = new JSONObject();
          putStringIfPresent(data, "answer", SpeechPrefs.getString("cancel_operation_tts"));
          putStringIfPresent(data, "tts", SpeechPrefs.getString("cancel_operation_tts"));
          endMode.data = data;
          outputProtocol(endMode.toString(), this.domainName, this.requestId);
        }
        release();
        break;
      default: 
        // Any other local command redisplays the pending reminder with its confirm buttons.
        showReminder(this.time, this.repeatRule, this.content);
        break;
      }
      return;
    }
    if ("DOMAIN_RECOGNIZER".equals(mode.domain))
    {
      BaseOutMode showMode = new BaseOutMode();
      showMode.domain = "SESSION_SHOW";
      showMode.type = "TALK_SHOW";
      showMode.originType = this.domainName;
      showMode.originCode = this.requestId;
      JSONObject data = new JSONObject();
      putStringIfPresent(data, "question", mode.text);
      showMode.data = data;
      LogUtil.d("ReminderSession", " ReminderSession :-----" + mode.text);
      outputProtocol(showMode.toString(), this.domainName, this.requestId);
    }
  }
}
