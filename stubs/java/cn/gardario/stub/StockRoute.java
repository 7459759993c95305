package cn.gardario.stub;

import java.util.Locale;

/**
 * Stand-in for the stock quote page (prog/wapsite/stock/v2/daily.php): an HTML page with the
 * markers the SDK reads. The figures are computed from the code: the price is the code's last
 * four digits / 100, and the day moved up 1%.
 */
public class StockRoute implements StubServer.Route {
	public static final String PATH = "/prog/wapsite/stock/v2/daily.php";

	public StubServer.Response answer(StubServer.Request request) {
		String code = request.query.get("code");
		if (code == null || !code.matches("[a-z]*[0-9]{4,}")) {
			return StubServer.Response.text(404, "text/html", "<html><title>无此股票</title></html>");
		}
		String digits = code.replaceAll("[^0-9]", "");
		double price = Integer.parseInt(digits.substring(digits.length() - 4)) / 100.0 + 1;
		double yesterday = price / 1.01;
		String page = "<html><head><title>股票" + code + "-行情</title></head><body>"
				+ "<div class=\"msg\"><img alt=\"k\" src=\"http://127.0.0.1/chart/" + code + ".gif\"/></div>"
				+ "当前价:<span class=\"p\">" + f(price) + "</span><br/>"
				+ "涨跌额:<span class=\"p\">" + f(price - yesterday) + "</span><br/>"
				+ "涨跌幅:<span class=\"p\">1.00%</span><br/>"
				+ "换手率:0.50%<br/>"
				+ "最高价:" + f(price) + " 最低价:" + f(yesterday) + "<br/>"
				+ "昨收盘:" + f(yesterday) + " 今开盘:" + f(yesterday) + "<br/>"
				+ "更新时间:2026-12-14 15:00:00<br/></body></html>";
		return StubServer.Response.text(200, "text/html", page);
	}

	private static String f(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}
}
