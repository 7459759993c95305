/*
 * Reads an operation request from the inherited data field after super.parse: the code value, plus
 * the intent name, url and function from semantic.intent. protocolType is derived from these: a
 * non-empty url gives 0, otherwise a non-empty function gives 1, otherwise 2, so url wins when
 * both are present.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;

import org.json.JSONObject;

public class OperationMode extends Mode {

  private int protocolType;

  private String intentName;

  private String operation;

  private String url;

  private String function;

  @Override
  public void parse(JSONObject jobject) {

    super.parse(jobject);
    if (data != null) {
      JSONObject semObj = JsonTool.getJSONObject(data, "semantic");

      // The operation code is read from the data even when semantic is missing.
      operation = JsonTool.getJsonValue(data, "code");

      if (semObj != null) {
        JSONObject intentObj = JsonTool.getJSONObject(semObj, "intent");
        if (intentObj != null) {
          intentName = JsonTool.getJsonValue(intentObj, "name");
          url = JsonTool.getJsonValue(intentObj, "url");
          function = JsonTool.getJsonValue(intentObj, "function");

          // Without semantic or intent, protocolType keeps the int default 0, the same value a url
          // sets, while url stays null.
          if (url != null && !("".equals(url))) {
            protocolType = 0;
          } else if (function != null && !function.equals("")) {
            protocolType = 1;
          } else {
            protocolType = 2;
          }
          System.out.println("name: " + intentName + " operation: "
              + operation + " pProtocalType: " + protocolType);
        }
      }
    }
  }

  public String getIntentName() {
    return intentName;
  }

  public String getOperation() {
    return operation;
  }

  public int getProtocolType() {
    return protocolType;
  }

  public String getUrl() {
    return url;
  }

  public String getFunction() {
    return function;
  }
}
