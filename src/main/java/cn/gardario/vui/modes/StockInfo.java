/*
 * Holds one quote as a mutable bean with only getters and setters. Every price, rate and time is a
 * String kept as received, with no arithmetic or parsing here; changeAmount alone is a double.
 */
package cn.gardario.vui.modes;

/**
 * A stock quote.
 */
public class StockInfo {

	/**
	 * Not checked or normalised; whatever the setter received.
	 */
	private String code;
	private String name;
	private String currentPrice;
	/**
	 * The only numeric field; defaults to 0.0, so an unset change reads the same as no change.
	 */
	private double changeAmount;
	/**
	 * Text, unlike changeAmount; nothing here converts or checks one against the other.
	 */
	private String changeRate;
	private String turnover;
	private String highestPrice;
	private String lowestPrice;
	private String yesterdayClosingPrice;
	private String todayOpeningPrice;
	/**
	 * A string, not parsed; its format is whatever the setter received.
	 */
	private String updateTime;
	/**
	 * Stored as given; nothing here loads or checks it.
	 */
	private String chartImgUrl;
	private String exchange;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCurrentPrice() {
		return currentPrice;
	}

	public void setCurrentPrice(String currentPrice) {
		this.currentPrice = currentPrice;
	}

	public double getChangeAmount() {
		return changeAmount;
	}

	public void setChangeAmount(double changeAmount) {
		this.changeAmount = changeAmount;
	}

	public String getChangeRate() {
		return changeRate;
	}

	public void setChangeRate(String changeRate) {
		this.changeRate = changeRate;
	}

	public String getTurnover() {
		return turnover;
	}

	public void setTurnover(String turnover) {
		this.turnover = turnover;
	}

	public String getHighestPrice() {
		return highestPrice;
	}

	public void setHighestPrice(String highestPrice) {
		this.highestPrice = highestPrice;
	}

	public String getLowestPrice() {
		return lowestPrice;
	}

	public void setLowestPrice(String lowestPrice) {
		this.lowestPrice = lowestPrice;
	}

	public String getYesterdayClosingPrice() {
		return yesterdayClosingPrice;
	}

	public void setYesterdayClosingPrice(String yesterdayClosingPrice) {
		this.yesterdayClosingPrice = yesterdayClosingPrice;
	}

	public String getTodayOpeningPrice() {
		return todayOpeningPrice;
	}

	public void setTodayOpeningPrice(String todayOpeningPrice) {
		this.todayOpeningPrice = todayOpeningPrice;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getChartImgUrl() {
		return chartImgUrl;
	}

	public void setChartImgUrl(String chartImgUrl) {
		this.chartImgUrl = chartImgUrl;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

}
