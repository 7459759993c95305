/*
 * In-memory store of audio entries (MediaInfo) and video entries (VideoInfo), filled through the
 * add methods and read back as lists of non-empty titles, artists or albums. Both lists start
 * empty, and release clears and nulls them. After release, each add method logs an error and does
 * nothing, and each getter logs and returns null instead of a list. The lists are raw types, so
 * the getters cast them back to typed lists before iterating.
 */
package cn.gardario.vui.modes;

import android.text.TextUtils;

import cn.gardario.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MediaStorage {
    public static final String TAG = "AudioMedia";

    /**
     * Raw list of MediaInfo entries; it becomes null once release runs, which is why each method
     * here checks it for null first.
     */
    private List mAudioList;
    private List mVideoList;

    public MediaStorage() {
        mAudioList = new ArrayList<MediaInfo>();
        mVideoList = new ArrayList<VideoInfo>();
    }

    public void addAudioInfo(MediaInfo info) {
        if (mAudioList == null) {
            LogUtil.e(TAG, "addAudioInfo:mAudioList has been released!");
            return;
        }
        mAudioList.add(info);
    }

    public void addAllAudioInfo(List list) {
        if (mAudioList == null) {
            LogUtil.e(TAG, "addAllAudioInfo:mAudioList has been released!");
            return;
        }
        // A null argument makes ArrayList.addAll throw NullPointerException; an empty list adds
        // nothing.
        mAudioList.addAll(list);
    }

    public void addVideoInfo(VideoInfo info) {
        if (mVideoList == null) {
            LogUtil.e(TAG, "addVideoInfo:mVideoList has been released!");
            return;
        }
        mVideoList.add(info);
    }

    public void addAllVideoInfo(List list) {
        if (mVideoList == null) {
            LogUtil.e(TAG, "addAllVideoInfo:mVideoList has been released!");
            return;
        }
        mVideoList.addAll(list);
    }

    public List getMusicTitle() {
        if (mAudioList == null) {
            LogUtil.e(TAG, "getMusicTitle:mAudioList has been released!");
            return null;
        }
        List list = new ArrayList<String>();
        // Entries whose title is null or empty are skipped, so the result can be shorter than the
        // audio list: three entries, one of them without a title, give two titles. Duplicates are
        // kept in list order.
        for (MediaInfo info : (List<MediaInfo>) mAudioList) {
            if (!TextUtils.isEmpty(info.getTitle())) {
                list.add(info.getTitle());
            }
        }
        return list;
    }

    public List getMusicArtist() {
        if (mAudioList == null) {
            LogUtil.e(TAG, "getMusicArtist:mAudioList has been released!");
            return null;
        }
        List list = new ArrayList<String>();
        for (MediaInfo info : (List<MediaInfo>) mAudioList) {
            // Uses the same filter as the title getter, here applied to the artist field.
            if (!TextUtils.isEmpty(info.getArtist())) {
                list.add(info.getArtist());
            }
        }
        return list;
    }

    public List getMusicAlbum() {
        if (mAudioList == null) {
            LogUtil.e(TAG, "getMusicAlbum:mAudioList has been released!");
            return null;
        }
        List list = new ArrayList<String>();
        for (MediaInfo info : (List<MediaInfo>) mAudioList) {
            if (!TextUtils.isEmpty(info.getAlbum())) {
                list.add(info.getAlbum());
            }
        }
        return list;
    }

    public List getVideoTitle() {
        if (mVideoList == null) {
            LogUtil.e(TAG, "getVideoTitle:mVideoList has been released!");
            return null;
        }
        List list = new ArrayList<String>();
        // Video entries are read through the MediaInfo type, which VideoInfo extends, and filtered
        // on title in the same way as audio.
        for (MediaInfo info : (List<VideoInfo>) mVideoList) {
            if (!TextUtils.isEmpty(info.getTitle())) {
                list.add(info.getTitle());
            }
        }
        return list;
    }

    /**
     * A second call finds both lists null and does nothing. Nothing reassigns the lists
     * afterwards, so a released store cannot be refilled.
     */
    public void release() {
        if (mAudioList != null) {
            mAudioList.clear();
            mAudioList = null;
        }
        if (mVideoList != null) {
            mVideoList.clear();
            mVideoList = null;
        }
    }

}
