/*
 * Plays short effects through a SoundPool and one looping music track through a MediaPlayer. The
 * constructor loads effects 1, 7 and 8 and keeps each returned sample id under its effect number,
 * which play then looks up. playMusic replaces any running track, and release frees both players.
 */
package com.ralletra.game.bubble.newbubble;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Effects by number: 1 pop, 7 game over, 8 level done. Music 2 loops under the game.
 */
public class SoundEffect {
    private final Context mContext;
    final SoundPool mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    private final SparseIntArray mSoundIds = new SparseIntArray();
    MediaPlayer mMusic;

    public SoundEffect(Context context) {
        mContext = context;
        for (int effect : new int[] { 1, 7, 8 }) {
            mSoundIds.put(effect, mSoundPool.load(context, getResId(effect), 1));
        }
    }

    private static int getResId(int sound) {
        // Any number other than 1, 2 or 7 maps to the level_done sound, effect 8 included.
        switch (sound) {
        case 1:
            return R.raw.pop;
        case 2:
            return R.raw.music;
        case 7:
            return R.raw.game_over;
        default:
            return R.raw.level_done;
        }
    }

    public void play(int effect) {
        mSoundPool.play(mSoundIds.get(effect), 1f, 1f, 1, 0, 1f);
    }

    public void playMusic(int music) {
        musicStop();
        mMusic = MediaPlayer.create(mContext, getResId(music));
        mMusic.setLooping(true);
        mMusic.start();
    }

    public void musicStop() {
        // The field is null after a stop, so calling this again, or from release, does nothing
        // more.
        if (mMusic != null) {
            mMusic.stop();
            mMusic.release();
            mMusic = null;
        }
    }

    public void release() {
        musicStop();
        mSoundPool.release();
    }
}
