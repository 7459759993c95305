/*
 * Answers a stock query in one step from data already carried in the request. An unresolved
 * request ends with its own message or a default failure answer. A resolved one sends STOCK_SHOW
 * with the quote fields and a spoken summary, or a failure answer when no quote is attached.
 * finish is overridden to also call the refresh listener, so setStockListener must be called
 * before handle.
 */
package cn.gardario.proguard;

import cn.gardario.common.util.ErrorUtil;
import cn.gardario.preference.SessionPreference;
import cn.gardario.vui.interfaces.RefreshOperate;
import cn.gardario.vui.modes.StockInfo;

import org.json.JSONObject;

public class StockSession extends BaseSession {

	private String sessionDomain;
	private String sessionId;
	/**
	 * Called on every finish; required before any request is handled.
	 */
	private RefreshOperate stockListener;

	private static final String[] domains = new String[] { "cn.gardario.stock" };

	public StockSession() {
	}

	@Override
	public void handle(Request request) {
		sessionDomain = "cn.gardario.stock";
		// requestCode is an inherited field; it is used only in the session-end message of the
		// unresolved branch.
		requestCode = String.valueOf(request.code);
		if ("cn.gardario.stock".equals(request.domain)) {
			saveRequest(request);

			StockRequest stockRequest = (StockRequest) request;
			sessionId = stockRequest.sessionId;

			if (!stockRequest.resolved) {
				String message = stockRequest.message;
				// A null message falls back to the default failure answer.
				message = (message != null) ? message : SessionPreference.STOCK_FAILED_ANSWER;
				deliver(OutModeFactory.createSessionEnd(sessionDomain, requestCode, message, sessionId).toString(),
						sessionDomain, sessionId);
				finish();
			} else {
				BaseOutMode baseOutMode = new BaseOutMode();
				baseOutMode._act = "SESSION_END";
				baseOutMode._op = "STOCK_SHOW";
				baseOutMode.sid = sessionDomain;
				baseOutMode._sid = sessionId;

				if (stockRequest.stockInfo == null) {
					ErrorUtil error = null;
					// Passing null means the result carries only the failure answer, with no
					// error-code key.
					baseOutMode.data = buildErrorResult(error);
				} else {
					baseOutMode.data = buildStockResult(stockRequest
							.stockInfo);
				}

				deliver(baseOutMode.toString(), sessionDomain, sessionId);

				finish();
			}
		}
	}

	public void setStockListener(RefreshOperate stockListener) {
		this.stockListener = stockListener;
	}

	private JSONObject buildErrorResult(ErrorUtil error) {
		JSONObject json = new JSONObject();
		putString(json,"answer", SessionPreference.STOCK_FAILED_ANSWER);

		int code = -1;
		if (error != null) {
			code = error.code;
			// The code is added only when an error object is given, as a string, e.g. 404 becomes
			// "404".
			putString(json,SessionPreference.ERROR_CODE_KEY,code + "");
		}

		return json;
	}

	private JSONObject buildStockResult(StockInfo stockInfo) {
		String imgUrl = stockInfo.getChartImgUrl();
		String name = stockInfo.getName();
		String code = stockInfo.getCode();
		String currentPrice = stockInfo.getCurrentPrice();
		double changeAmount = stockInfo.getChangeAmount();
		String changeRate = stockInfo.getChangeRate();
		String turnOver = stockInfo.getTurnover();
		String highestPrice = stockInfo.getHighestPrice();
		String lowestPrice = stockInfo.getLowestPrice();
		String updateTime = stockInfo.getUpdateTime();
		String yesterdayClosePrice = stockInfo.getYesterdayClosingPrice();
		String todayOpenPrice = stockInfo.getTodayOpeningPrice();

		JSONObject json = new JSONObject();
		putString(json,"imageUrl", imgUrl);
		putString(json,"name", name);
		putString(json,"code", code);
		putString(json,"currentPrice", currentPrice);
		// Sent as text through String.valueOf, e.g. 1.5 becomes "1.5".
		putString(json,"changeAmount", String.valueOf(changeAmount));
		putString(json,"changeRate", changeRate);
		putString(json,"turnOver", turnOver);
		putString(json,"highestPrice", highestPrice);
		putString(json,"lowestPrice", lowestPrice);
		putString(json,"updateTime", updateTime);
		putString(json,"yesterdayClosePrice", yesterdayClosePrice);
		putString(json,"todayOpenPrice", todayOpenPrice);

		// The rise or fall part is added only for a non-zero change. With a change of 0 the answer
		// stops after the price and a trailing comma.
		String answer = name + "当前的股价是" + currentPrice + "元，";
		if (changeAmount > 0) {
			answer += "上涨" + changeAmount + "元";
			answer += "， 涨幅为" + changeRate;
		} else if (changeAmount < 0) {
			answer += "下跌" + changeAmount + "元";
			answer += "， 跌幅为" + changeRate;
		}

		JSONObject dataJson = new JSONObject();
		putString(dataJson,"answer", answer);
		putObject(dataJson,"result", json);
		return dataJson;
	}

	@Override
	public void finish() {
		// Parent cleanup runs first, then the listener is refreshed; both happen on every path
		// that ends the session.
		super.finish();
		stockListener.refresh();
	}

	@Override
	public String getDomain() {
		return "StockSession";
	}
	
	@Override
	public boolean accepts(Request request) {
		for (String domain : domains) {
			if (request.domain.equals(domain)) {
				return true;
			}
		}
		return false;
	}

}
