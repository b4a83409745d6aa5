package com.ralletra.game.bubble.newbubble;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the game under Robolectric, its host here (see README): launches Bubble, delivers the
 * taps given as -Dtaps="x,y x,y" (screen pixels), lets the game's clocks run for -Dseconds, and
 * writes the screen to -Dout. The default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class Play {
    @Test
    public void play() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Bubble activity = Robolectric.buildActivity(Bubble.class).setup().get();
        run(30);
        for (String xy : System.getProperty("taps", "").trim().split("\\s+")) {
            if (!xy.isEmpty()) {
                String[] p = xy.split(",");
                BubbleTest.tap(activity, Float.parseFloat(p[0]), Float.parseFloat(p[1]));
                run(30);
            }
        }
        run((long) (Double.parseDouble(System.getProperty("seconds", "0")) * 1000));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String out = System.getProperty("out", "target/screen.png");
        try (FileOutputStream file = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        BBView view = activity.findViewById(R.id.bbview);
        System.out.println("level " + view.mLevel + ", score " + view.mTotalScore + ", mode "
                + view.mMode + ", screen written to " + out);
    }

    // Real time passes too, so the game's one-second java.util.Timer posts its ticks.
    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 30) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
    }
}
