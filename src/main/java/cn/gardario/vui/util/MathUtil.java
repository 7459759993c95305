/*
 * Static helpers: concatenating every combination of choices from a list of String arrays, listing
 * permutations of an array by recursive swapping, and formatting the current time of day.
 */
package cn.gardario.vui.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MathUtil {
	
	/**
	 * Each entry of listD must be a String[]. The last array changes fastest; for
	 * [{"a","b"},{"x","y","z"}] the result is ax, ay, az, bx, by, bz.
	 */
	public static String[] calcOrderedComb(List listD) {
		int size = getAllSize(listD);
		
		String listE[] = new String[size];
		
		String listF[][] = new String[listD.size()][size];
		
		for (int i = listD.size() - 1; i > -1; i--) {
			String subList[] = (String[]) listD.get(i);
			
			int modeValue = getModeValue(listD, i);
			for (int j = 0; j < subList.length; j++) {
				// For the last array modeValue is 1, so this branch gives the same result as the
				// general formula: k%3 gives x,y,z,x,y,z.
				if (i == listD.size() - 1) {
					for (int k = 0; k < size; k++) {
						if (k % subList.length == j) {
							listF[i][k] = subList[j];
						}
					}
				} else {
					for (int k = 0; k < size; k++) {
						// For the first array in the example, modeValue is 3, so (k%6)/3 gives
						// a,a,a,b,b,b.
						if ((k % (subList.length * modeValue)) / modeValue == j) {
							listF[i][k] = subList[j];
						}
					}
				}
			}
		}

		for (int i = 0; i < size; i++) {
			listE[i] = "";
			for (int j = 0; j < listD.size(); j++) {
				listE[i] = listE[i] + listF[j][i];
			}
		}
		return listE;
	}

	/**
	 * 统计有几种种组合
	 */
	private static int getAllSize(List listD) {
		int size = 1;
		if (listD == null) {
			return size;
		}
		
		synchronized (listD) {
			for (int i = 0; i < listD.size(); i++) {
				// An empty array makes the product 0, so calcOrderedComb returns an empty array.
				size = size * ((String[]) listD.get(i)).length;
			}
		}
		
		return size;
	}

	/**
	 * 计算类似二进制的模
	 */
	private static int getModeValue(List listD, int i) {
		int result = 1;
		for (int j = listD.size() - 1; j > i; j--) {
			result = result * ((String[]) listD.get(j)).length;
		}
		return result;
	}

	/**
	 * 全排列算法
	 * 
	 * @param str 字符串数组
	 * @param start 起始位置
	 * @param len 需要排列的长度
	 * @param result 排列后返回值
	 */
	public static void perm(String[] str, int start, int len, List result) {
		String[] temp;
		if (start == len) {
			// Each result is a new array, so later swaps do not change it; slots from len onward
			// stay null.
			temp = new String[str.length];
			for (int i = 0; i < len; i++) {
				temp[i] = str[i];
			}
			result.add(temp);
		} else {
			// Swapping back after each recursive call restores the order, so the next i starts
			// from the same arrangement.
			for (int i = start; i < len; i++) {
				swap(str, start, i);
				perm(str, start + 1, len, result);
				swap(str, start, i);
			}
		}

	}

	/**
	 * 交换数组中的字符
	 * 
	 * @param str 数组
	 * @param i 交换位置
	 * @param j 交换位置
	 */
	private static void swap(String[] str, int i, int j) {
		String temp;
		temp = str[i];
		str[i] = str[j];
		str[j] = temp;
	}
	
	public static String getNowTime(){
		Date date=new Date();
		SimpleDateFormat format = null;
		// A new formatter on each call; the output looks like 14:03:07.125.
		format=new SimpleDateFormat("HH:mm:ss.SSS");
		return format.format(date);
	}
}
