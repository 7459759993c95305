/*
 * Scene kinds; checkIsFullVoiceScene compares their names against the sceneType entries.
 */
package cn.gardario.proguard;

public enum SceneType {
    TYPE_LIST, TYPE_GRID, TYPE_LIVE, TYPE_TV, TYPE_VIDEO, TYPE_SEARCH, TYPE_EPISODE;
}
