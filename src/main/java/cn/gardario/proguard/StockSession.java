/*
 * Turns a stock request into one SESSION_END reply and then releases the session. putMode acts
 * only when the mode's domain is cn.gardario.stock. A request with no result gets a talk message
 * built from its tts or the default stock text. A request with a result gets a STOCK_SHOW reply
 * whose data comes from buildStockResult, or from buildErrorResult when stockInfo is null. The
 * reply is sent through outputProtocol before release, and release also calls the Reloader given
 * to setCallback, so setCallback must run before any stock mode is put.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.SpeechPrefs;
import cn.gardario.vui.interfaces.Reloader;
import cn.gardario.vui.modes.StockInfo;

import org.json.JSONObject;

public class StockSession extends BaseSession {
    /**
     * The single entry means canHandle and the domain check in putMode accept exactly the same
     * modes.
     */
    private static final String[] domains = { "cn.gardario.stock" };

    /**
     * Set by setCallback and read by release; if it is still null when release runs, the reload
     * call throws a NullPointerException.
     */
    private Reloader callback;

    @Override
    public void putMode(Mode mode) {
        // sourceName and modeId are set before the domain check, so they change even for a mode
        // that gets no reply.
        this.sourceName = "cn.gardario.stock";
        this.modeId = String.valueOf(mode.resultCode);

        if ("cn.gardario.stock".equals(mode.domain)) {
            storeMode(mode);

            // The cast holds only if every mode with this domain is a StockRequest; any other type
            // throws ClassCastException here.
            StockRequest request = (StockRequest) mode;
            this.requestId = request.code;

            // No result yet, so the reply is a spoken message instead of quote data.
            if (!request.hasResult) {
                String tts = request.tts;
                // Only a null tts falls back to the configured default; an empty string is kept as
                // it is.
                if (tts == null)
                    tts = SpeechPrefs.stockDefaultTts;

                // The message combines the tts with the request code and is tagged with this
                // session's source and modeId.
                String text = TalkOutSession.showTalkMessage(sourceName, modeId, new String[] { tts, this.requestId }).toString();

                outputProtocol(text, sourceName, requestId);
                release();
            } else {
                BaseOutMode out = new BaseOutMode();
                out.domain = "SESSION_END";
                out.type = "STOCK_SHOW";
                out.originType = sourceName;
                out.originCode = requestId;

                // A result with no stockInfo still gets a STOCK_SHOW reply, but its data holds
                // only the no-result answer and tts.
                if (request.stockInfo == null)
                    out.data = buildErrorResult(null);
                else
                    out.data = buildStockResult(request.stockInfo);

                String text = out.toString();

                outputProtocol(text, sourceName, requestId);
                release();
            }
        }
    }

    public void setCallback(Reloader callback) {
        this.callback = callback;
    }

    /**
     * Both answer and tts take the same no-result text, and the error code key is written only for
     * a non-null errorUtil.
     */
    private JSONObject buildErrorResult(ErrorUtil errorUtil) {
        JSONObject json = new JSONObject();

        putStringIfPresent(json, "answer", SpeechPrefs.getString("stock_no_result_tts"));
        putStringIfPresent(json, "tts", SpeechPrefs.getString("stock_no_result_tts"));

        if (errorUtil != null) {
            int errorCode = errorUtil.code;
            putStringIfPresent(json, SpeechPrefs.errorCodeKey, String.valueOf(errorCode));
        }

        return json;
    }

    /**
     * Copies the quote fields into an inner object and builds one spoken sentence from name, price
     * and change. The outer object carries that sentence as answer and tts, and holds the inner
     * object under result.
     */
    private JSONObject buildStockResult(StockInfo stockInfo) {
        String chartImageUrl = stockInfo.getChartImgUrl();
        String stockName = stockInfo.getName();
        String stockCode = stockInfo.getCode();
        String currentPrice = stockInfo.getCurrentPrice();
        double changeAmount = stockInfo.getChangeAmount();
        String changeRate = stockInfo.getChangeRate();
        String turnOver = stockInfo.getTurnover();
        String highestPrice = stockInfo.getHighestPrice();
        String lowestPrice = stockInfo.getLowestPrice();
        String updateTime = stockInfo.getUpdateTime();
        String yesterdayClosePrice = stockInfo.getYesterdayClosingPrice();
        String todayOpenPrice = stockInfo.getTodayOpeningPrice();
        String exchange = stockInfo.getExchange();

        JSONObject json = new JSONObject();
        putStringIfPresent(json, "imageUrl", chartImageUrl);
        putStringIfPresent(json, "name", stockName);
        putStringIfPresent(json, "code", stockCode);
        putStringIfPresent(json, "currentPrice", currentPrice);
        // changeAmount is a primitive double, so it is always converted to text such as "0.0" or
        // "-1.25".
        putStringIfPresent(json, "changeAmount", String.valueOf(changeAmount));
        putStringIfPresent(json, "changeRate", changeRate);
        putStringIfPresent(json, "turnOver", turnOver);
        putStringIfPresent(json, "highestPrice", highestPrice);
        putStringIfPresent(json, "lowestPrice", lowestPrice);
        putStringIfPresent(json, "updateTime", updateTime);
        putStringIfPresent(json, "yesterdayClosePrice", yesterdayClosePrice);
        putStringIfPresent(json, "todayOpenPrice", todayOpenPrice);

        // With a null or empty price nothing is appended, and the spoken text is just the name.
        String tts = stockName;
        if (currentPrice != null && currentPrice.length() > 0) {
            // The price must parse as a float, and a non-numeric string throws
            // NumberFormatException. A price of 0 or below gets only the fixed suspended-trading
            // suffix, with no change figures.
            float price = Float.valueOf(currentPrice);
            if (price <= 0) {
                tts += "已停牌";
            } else {

                // With a null or empty stock code, a positive price adds nothing to the sentence.
                if (stockCode != null && stockCode.length() > 0) {
                    // market indexes are read in points, single stocks in their currency
                    if (stockCode.equals("sh000001")
                            || stockCode.equals("sz399001")
                            || stockCode.equals("sh000300")) {

                        tts += "当前是" + currentPrice + "点，";
                        // A change of exactly zero speaks the level alone; changeRate is spoken
                        // only with a nonzero change.
                        if (changeAmount > 0) {
                            tts += "上涨" + changeAmount + "点";
                            tts += "，" + " 涨幅为" + changeRate;
                        } else if (changeAmount < 0) {
                            tts += "下跌" + changeAmount + "点";
                            tts += "，" + " 跌幅为" + changeRate;
                        }

                    } else {

                        // The unit is chosen by exchange. hk and us get their own currency words,
                        // while sh, a null or empty exchange, and any other value keep the
                        // default.
                        String unit = "元";
                        if (exchange != null && exchange.length() > 0) {
                            if (exchange.equals("sh")) {
                                unit = "元";
                            } else if (exchange.equals("hk")) {
                                unit = "港元";
                            } else if (exchange.equals("us")) {
                                unit = "美元";
                            }
                        }

                        // Example: price "12.5", exchange "hk", changeAmount 0.3 and changeRate
                        // "2.5%" append the price with the hk unit, then a rise of 0.3 in that
                        // unit, then the rate 2.5%.
                        tts += "当前的股价是" + currentPrice + unit + "，";
                        if (changeAmount > 0) {
                            tts += "上涨" + changeAmount + unit;
                            tts += "，" + " 涨幅为" + changeRate;
                        } else if (changeAmount < 0) {
                            tts += "下跌" + changeAmount + unit;
                            tts += "，" + " 跌幅为" + changeRate;
                        }
                    }
                }
            }
        }

        JSONObject result = new JSONObject();
        putStringIfPresent(result, "answer", tts);
        putStringIfPresent(result, "tts", tts);
        putJson(result, "result", json);

        return result;
    }

    @Override
    public boolean canHandle(Mode mode) {
        for (String s : domains) {
            if (mode.domain.equals(s))
                return true;
        }
        return false;
    }

    /**
     * The base session is released first and then the callback reloads, so every reply sent by
     * putMode ends with this reload too.
     */
    @Override
    public void release() {
        super.release();
        this.callback.reload();
    }

    @Override
    public String getType() {
        return "StockSession";
    }

}
