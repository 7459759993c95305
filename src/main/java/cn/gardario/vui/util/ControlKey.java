package cn.gardario.vui.util;

/**
 * Remote keys; the string protocol has Home and Menu actions but the integer codes stop at Center.
 */
public enum ControlKey {
	/**
	 * 返回键
	 */
	Back,
	/**
	 * 向上曲线焦点移动键
	 */
	Up,
	/**
	 * 向下曲线焦点移动键
	 */
	Down,
	/**
	 * 向左曲线焦点移动键
	 */
	Left,
	/**
	 * 向右曲线焦点移动键
	 */
	Right,
	/**
	 * 选择/播放
	 */
	Center,
	/**
	 * Home键
	 */
	Home,
	/**
	 * 菜单键
	 */
	Menu
}
