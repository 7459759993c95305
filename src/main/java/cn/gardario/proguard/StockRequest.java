/*
 * Turns a stock answer into a StockInfo: the spoken text comes from the general text, and every
 * quote field comes from the result object. All fields are strings except changeAmount.
 */
package cn.gardario.proguard;

import cn.gardario.common.JsonTool;
import cn.gardario.vui.modes.StockInfo;

import org.json.JSONObject;

/**
 * Stock quote: the quote from data.result, the tts from general.
 */
public class StockRequest extends Mode {

    public boolean hasResult;
    public StockInfo stockInfo;
    public String tts;

    @Override
    public void parseIntent(JSONObject jsonObject) {
        super.parseIntent(jsonObject);
        tts = generalText();
        JSONObject result = resultObject();
        // hasResult lets callers tell an answer without quote data from one with it; stockInfo
        // stays null when there is no quote data.
        hasResult = result != null;
        if (result != null) {
            stockInfo = new StockInfo();
            // Each string field is copied with JsonTool under the key that matches its StockInfo
            // setter.
            stockInfo.setCode(JsonTool.getJsonValue(result, "code"));
            stockInfo.setName(JsonTool.getJsonValue(result, "name"));
            stockInfo.setCurrentPrice(JsonTool.getJsonValue(result, "currentPrice"));
            // changeAmount is read as a number; a missing or non-numeric value becomes 0 through
            // optDouble.
            stockInfo.setChangeAmount(result.optDouble("changeAmount", 0));
            stockInfo.setChangeRate(JsonTool.getJsonValue(result, "changeRate"));
            stockInfo.setTurnover(JsonTool.getJsonValue(result, "turnover"));
            stockInfo.setHighestPrice(JsonTool.getJsonValue(result, "highestPrice"));
            stockInfo.setLowestPrice(JsonTool.getJsonValue(result, "lowestPrice"));
            stockInfo.setYesterdayClosingPrice(JsonTool.getJsonValue(result, "yesterdayClosingPrice"));
            stockInfo.setTodayOpeningPrice(JsonTool.getJsonValue(result, "todayOpeningPrice"));
            stockInfo.setUpdateTime(JsonTool.getJsonValue(result, "updateTime"));
            stockInfo.setChartImgUrl(JsonTool.getJsonValue(result, "chartImgUrl"));
            stockInfo.setExchange(JsonTool.getJsonValue(result, "exchange"));
        }
    }
}
