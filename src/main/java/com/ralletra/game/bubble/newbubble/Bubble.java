/*
 * Hosts the game screen: builds the main layout and the sound player, hands itself to the board
 * view through setMain, then starts that view. The view calls back through the public methods here
 * to show or hide the ad_band view, vibrate for 50 ms, and ask in a dialog whether to submit the
 * total score. On destroy the view's exitView runs before the sounds are released.
 */
package com.ralletra.game.bubble.newbubble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

public class Bubble extends Activity {
    public SoundEffect mSoundEffect;
    private BBView mBBView;
    private View mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mSoundEffect = new SoundEffect(this);
        mAdView = findViewById(R.id.ad_band);
        mBBView = findViewById(R.id.bbview);
        mBBView.setMain(this);
        // Android hands back saved state only when it re-creates the screen; a fresh launch is a
        // new game.
        mBBView.initBBView(savedInstanceState != null);
    }

    @Override
    protected void onDestroy() {
        mBBView.exitView();
        mSoundEffect.release();
        super.onDestroy();
    }

    public void showAd(boolean show) {
        // GONE also frees the band's space in the layout, unlike INVISIBLE.
        mAdView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void playVibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    public void showSubmitScoreDlg(String title, String msg) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons close the screen; only Yes sends the view's total score, read at
                // the moment of the click.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    GlobalHighScores.submit(mBBView.mTotalScore);
                }
                finish();
            }
        };
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
    }
}
