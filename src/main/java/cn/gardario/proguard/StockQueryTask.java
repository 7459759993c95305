/*
 * Fetches a stock page in the background and turns its HTML into a StockInfo by scanning for fixed
 * labels. doInBackground fetches and parses; onPostExecute reports the result or a failure code to
 * a StockCallback. Any error while fetching or parsing ends as a null result, which is reported as
 * failure.
 */
package cn.gardario.proguard;

import android.os.AsyncTask;
import android.text.TextUtils;

import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.preference.PreferenceConfig;
import cn.gardario.vui.interfaces.StockCallback;
import cn.gardario.vui.modes.StockInfo;

public class StockQueryTask extends AsyncTask {
	private StockCallback callback;

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchStock((String[]) params);
	}

	/**
	 * Only the first argument, the stock code, is used. Parse errors such as
	 * StringIndexOutOfBoundsException or NumberFormatException are caught here like network errors
	 * and turn into a null return.
	 */
	protected StockInfo fetchStock(String... params) {
		if (params == null || params.length <= 0) {
			return null;
		}
		String urlString = buildStockUrl(params[0]);
		String response = null;
		try {
			response = DefaultHttpRequest.getHttpResponse(urlString,
					"GET", 30000);
			return parseStockPage(params[0], response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyStockResult((StockInfo) result);
	}

	/**
	 * Skipped when no callback is set or the task is cancelled. A null StockInfo reports -102000,
	 * otherwise code 0.
	 */
	protected void notifyStockResult(StockInfo stockInfo) {
		super.onPostExecute(stockInfo);
		if (callback != null && !this.isCancelled()) {
			if (stockInfo != null) {
				callback.onStockResult(stockInfo,
						ErrorResult.fromCode(0));
			} else {
				callback.onStockResult(stockInfo,
						ErrorResult.fromCode(-102000));
			}
		}
	}

	/**
	 * Each field is cut from the text between a label and the next terminator. When an outer
	 * indexOf returns -1, the inner search starts from index 0, because Java treats a negative
	 * fromIndex as 0. A missing terminator gives -1 as substring's end and throws.
	 */
	private StockInfo parseStockPage(String code, String page) {
		StockInfo stockInfo = new StockInfo();
		String tag1 = "<div class=\"msg\">";
		String tag2 = "<img";
		String tag3 = "src=\"";
		// The chart URL is the quoted src of the first img after the msg div: for src="a.png", it
		// takes a.png up to the closing quote.
		stockInfo
				.setChartImgUrl(page.substring(
						page.indexOf(tag3, page.indexOf(tag2, page.indexOf(tag1)))
								+ tag3.length(), page.indexOf("\"", page
								.indexOf(tag3, page.indexOf(tag2,
										page.indexOf(tag1)))
								+ tag3.length())));

		stockInfo.setCode(code);

		String tagt1 = "<title>";

		// Name is the title text up to the first hyphen: for <title>ABC-xyz, it gives ABC.
		stockInfo.setName(page.substring(page.indexOf(tagt1) + tagt1.length(),
				page.indexOf("-", page.indexOf(tagt1) + tagt1.length())));

		tagt1 = "当前价:";
		String tagt2 = "\">";
		// Price is the text after the first "\"> following the label, up to the next <: for a span
		// holding 12.30, it gives "12.30".
		stockInfo.setCurrentPrice(page.substring(
				page.indexOf(tagt2, page.indexOf(tagt1)) + tagt2.length(),
				page.indexOf("<", page.indexOf(tagt2, page.indexOf(tagt1))
						+ tagt2.length())));

		tagt1 = "涨跌额:";
		String tagt3 = "\">";
		String changeAmount = page.substring(
				page.indexOf(tagt3, page.indexOf(tagt1)) + tagt3.length(),
				page.indexOf("<",
						page.indexOf(tagt3, page.indexOf(tagt1))
								+ tagt3.length()));
		// An empty amount becomes "0.00" so parseDouble gets a number; any other non-numeric text
		// throws NumberFormatException.
		if(TextUtils.isEmpty(changeAmount)){
			changeAmount = "0.00";
		}
		stockInfo.setChangeAmount(Double.parseDouble(changeAmount));

		tagt1 = "涨跌幅:";
		String tagt4 = "\">";
		stockInfo.setChangeRate(page.substring(
				page.indexOf(tagt4, page.indexOf(tagt1)) + tagt4.length(),
				page.indexOf("<", page.indexOf(tagt4, page.indexOf(tagt1))
						+ tagt4.length())));

		tagt1 = "换手率:";
		// Turnover, lowest price, opening price and update time end at the next <br/>, while
		// highest price and previous close end at the next space.
		stockInfo.setTurnover(page.substring(
				page.indexOf(tagt1) + tagt1.length(),
				page.indexOf("<br/>", page.indexOf(tagt1) + tagt1.length())));

		tagt1 = "最高价:";
		stockInfo.setHighestPrice(page.substring(
				page.indexOf(tagt1) + tagt1.length(),
				page.indexOf(" ", page.indexOf(tagt1) + tagt1.length())));

		tagt1 = "最低价:";
		stockInfo.setLowestPrice(page.substring(
				page.indexOf(tagt1) + tagt1.length(),
				page.indexOf("<br/>", page.indexOf(tagt1) + tagt1.length())));

		tagt1 = "昨收盘:";
		stockInfo
				.setYesterdayClosingPrice(page.substring(page
						.indexOf(tagt1) + tagt1.length(), page.indexOf(" ",
						page.indexOf(tagt1) + tagt1.length())));

		tagt1 = "今开盘:";
		stockInfo.setTodayOpeningPrice(page.substring(
				page.indexOf(tagt1) + tagt1.length(),
				page.indexOf("<br/>", page.indexOf(tagt1) + tagt1.length())));

		tagt1 = "更新时间:";
		stockInfo.setUpdateTime(page
				.substring(page.indexOf(tagt1) + tagt1.length(), page
						.indexOf("<br/>", page.indexOf(tagt1) + tagt1.length())));

		return stockInfo;
	}

	/**
	 * Appends the code unencoded: with a base of B and code 600000, it gives B?code=600000&vt=4.
	 */
	private String buildStockUrl(String code) {
		String response = String.format(
				"%1$s?code=%2$s&vt=4", PreferenceConfig.stockUrl,
				code);
		return response;
	}

	public void setCallback(StockCallback callback) {
		this.callback = callback;
	}

}
