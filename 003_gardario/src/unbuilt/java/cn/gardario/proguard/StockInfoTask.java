/*
 * Downloads a stock quote page for a code on a background thread and scrapes it into a StockInfo.
 * fetchStock builds the page URL from the first parameter, fetches the page and parses it, and any
 * exception during download or parsing yields null. deliverResult then reports a non-null result
 * with code 0, or null with code -102000, unless there is no listener or the task was cancelled.
 */
package cn.gardario.proguard;

import android.os.AsyncTask;

import cn.gardario.common.net.DefaultHttpRequest;
import cn.gardario.vui.interfaces.StockCallback;
import cn.gardario.vui.modes.StockInfo;

public class StockInfoTask extends AsyncTask<String, Integer, StockInfo> {

	private StockCallback listener;

	@Override
	protected StockInfo doInBackground(String... params) {
		return fetchStock(params);
	}

	@Override
	protected void onPostExecute(StockInfo result) {
		super.onPostExecute(result);
		deliverResult(result);
	}

	protected StockInfo fetchStock(String... params) {
		if (null != params && params.length > 0) {
			String code = params[0];
			String url = buildStockUrl(code);
			try {
				String html = DefaultHttpRequest.getHttpResponse(url, "GET", 30000);
				// A marker missing from the page can make substring or parseDouble throw, and the
				// catch below turns that into a null result.
				return parseStockInfo(params[0], html);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	protected void deliverResult(StockInfo result){
		if (null != listener && !isCancelled()) {
			if (result != null) {
				listener.onStockResult(result, ErrorCodeMapper.getError(0));
			} else {
				listener.onStockResult(result, ErrorCodeMapper.getError(-102000));
			}
		}
	}
	
	/**
	 * Each field is found from its label and cut from just after it, or just after a following
	 * "\">", up to a terminator such as "<", "<br/>" or a space. Every label is searched from the
	 * start of the page, so the fields can appear in any order. The image URL is the exception,
	 * since it chains three searches.
	 */
	private StockInfo parseStockInfo(String code, String html) {
		StockInfo info = new StockInfo();
		String heard = "<div class=\"msg\">";
		String imgStart = "<img";
		String srcStart = "src=\"";
		//img url
		int index =  html.indexOf(srcStart, html.indexOf(imgStart, html.indexOf(heard))) + srcStart.length();
		int imgEndIndex = html.indexOf("\"", index);
		info.setChartImgUrl(html.substring(index, imgEndIndex));
		
		//code
		info.setCode(code);
		
		//name
		String nameStart = "<title>";
		// The name is the title text up to the first hyphen, so <title>ABC-x gives ABC.
		int nameEndIndex = html.indexOf(nameStart) + nameStart.length();
		int endIndex = html.indexOf("-", nameEndIndex);
		info.setName(html.substring(nameEndIndex, endIndex));
		
		//当前价
		String currentPriceKey = "当前价:";
		String cpReverseKey = "\">";
		// The value lies between the first "\"> after the label and the next "<", so 当前价:<b
		// class="u">12.3</b> gives 12.3.
		int cpEndIndex = html.indexOf(cpReverseKey, html.indexOf(currentPriceKey)) + cpReverseKey.length();
		int pEndIndex = html.indexOf("<", cpEndIndex);
		info.setCurrentPrice(html.substring(cpEndIndex, pEndIndex));
		
		//涨跌额
		String changeAmountKey = "涨跌额:";
		String caReverseKey = "\">";
		int caEndIndex = html.indexOf(caReverseKey, html.indexOf(changeAmountKey)) + caReverseKey.length();
		int aEndIndex = html.indexOf("<", caEndIndex);
		// This is the only field converted to a number, so a non-numeric value throws
		// NumberFormatException and the whole result becomes null.
		info.setChangeAmount(Double.parseDouble(html.substring(caEndIndex, aEndIndex)));
		
		//涨跌幅
		String changeRateKey = "涨跌幅:";
		String crReverseKey = "\">";
		int crEndIndex = html.indexOf(crReverseKey, html.indexOf(changeRateKey)) + crReverseKey.length();
		int rEndIndex = html.indexOf("<", crEndIndex);
		info.setChangeRate(html.substring(crEndIndex, rEndIndex));
		
		//换手率
		String turnoverKey = "换手率:";
		String tReverseKey = "<br/>";
		// The value here begins right after the label, so 换手率:1.2%<br/> gives 1.2%.
		int tStartIndex = html.indexOf(turnoverKey) + turnoverKey.length();
		int tEndIndex = html.indexOf(tReverseKey, tStartIndex);
		info.setTurnover(html.substring(tStartIndex, tEndIndex));
		
		//最高价
		String highestPriceKey = "最高价:";
		String hpReverseKey = " ";
		int hpStartIndex = html.indexOf(highestPriceKey) + turnoverKey.length();
		int hpEndIndex = html.indexOf(hpReverseKey, hpStartIndex);
		info.setHighestPrice(html.substring(hpStartIndex, hpEndIndex));
		
		//最低价
		String lowestPriceKey = "最低价:";
		String lpReverseKey = "<br/>";
		int lpStartIndex = html.indexOf(lowestPriceKey) + lowestPriceKey.length();
		int lpEndIndex = html.indexOf(lpReverseKey, lpStartIndex);
		info.setLowestPrice(html.substring(lpStartIndex, lpEndIndex));
		
		//昨收盘
		String ycpKey = "昨收盘:";
		String ycpReverseKey = " ";
		int ycpStartIndex = html.indexOf(ycpKey) + ycpKey.length();
		int ycpEndIndex = html.indexOf(ycpReverseKey, ycpStartIndex);
		info.setYesterdayClosingPrice(html.substring(ycpStartIndex, ycpEndIndex));
		
		//今开盘
		String tcpKey = "今开盘:";
		String tcpReverseKey = "<br/>";
		int tcpStartIndex = html.indexOf(tcpKey) + tcpKey.length();
		int tcpEndIndex = html.indexOf(tcpReverseKey, tcpStartIndex);
		info.setTodayOpeningPrice(html.substring(tcpStartIndex, tcpEndIndex));
		
		//更新时间
		String updateTimeKey = "更新时间:";
		String utReverseKey = "<br/>";
		int utStartIndex = html.indexOf(updateTimeKey) + updateTimeKey.length();
		int utEndIndex = html.indexOf(utReverseKey, utStartIndex);
		info.setUpdateTime(html.substring(utStartIndex, utEndIndex));
		
		return info;
	}

	private String buildStockUrl(String code) {
		// The code is inserted into a fixed URL template as given, without encoding.
		return String.format("http://stock1.sina.cn/prog/wapsite/stock/v2/daily.php?code=%1$s&vt=4", code);
	}
	
	public void setListener(StockCallback l) {
		listener = l;
	}

}
