/*
 * Plays one sound from either a file path or a raw resource id, using a new MediaPlayer for each
 * play. Setting one source clears the other. play releases any current player before preparing a
 * new one, and stop releases it so that isPlaying returns false.
 */
package cn.gardario.asr.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer {
    private OnCompletionListener completionListener;
    private Context context;

    private MediaPlayer player;

    private String filePath;

    private int resourceId;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.resourceId = 0;
        this.filePath = filePath;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.filePath = null;
        this.resourceId = resourceId;
    }

    public AudioPlayer(Context ctx) {
        this.context = ctx;
    }

    public OnCompletionListener getCompletionListener() {
        return completionListener;
    }

    public void setCompletionListener(OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void play() {
        stop();
        try {
            prepare();
            // The listener is read at each play, so setting a new one only affects later plays.
            player.setOnCompletionListener(getCompletionListener());
            player.start();
            player.setLooping(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public boolean isPlaying() {
        if (null != player) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    // Errors propagate to play(), which skips starting the player.
    private void prepare() throws IOException {
        // A file path wins over a resource id; MediaPlayer.create returns an already prepared
        // player, so no prepare call follows it.
        if (getFilePath() != null) {
            player = new MediaPlayer();
            player.setDataSource(
                    new FileInputStream(new File(getFilePath())).getFD());
            player.prepare();
        } else if (getResourceId() != 0) {
            player = MediaPlayer.create(context, getResourceId());
        }
    }
}
