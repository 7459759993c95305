/*
 * Fixed set of scene kinds, from list and grid layouts through to episodes.
 */
package cn.gardario.proguard;

public enum SceneType {
	TYPE_LIST,
	TYPE_GRID,
	TYPE_LIVE,
	TYPE_TV,
	TYPE_VIDEO,
	TYPE_SEARCH,
	TYPE_EPISODE

}
