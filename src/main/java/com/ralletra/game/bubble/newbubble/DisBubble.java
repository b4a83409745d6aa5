package com.ralletra.game.bubble.newbubble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * One flying piece of a popped bubble: a half-size copy that moves off in one of eight directions,
 * 45 degrees apart, for a fixed number of frames.
 */
public class DisBubble {
    private static final int FRAME_COUNT = 20;

    private final Bitmap mBubble;
    private final RectF mRect;
    private final float mDx;
    private final float mDy;
    private int mFrame = 0;

    public DisBubble(Bitmap bubble, int width, int height, int speed, int x, int y,
            int direction) {
        mBubble = bubble;
        mRect = new RectF(x - width / 4, y - height / 4, x + width / 4, y + height / 4);
        double angle = direction * Math.PI / 4;
        mDx = (float) (Math.cos(angle) * speed);
        mDy = (float) (Math.sin(angle) * speed);
    }

    public void display(Canvas canvas) {
        canvas.drawBitmap(mBubble, null, mRect, null);
        mRect.offset(mDx, mDy);
        mFrame++;
    }

    // 1 once the piece has flown its course.
    public int getState() {
        return mFrame >= FRAME_COUNT ? 1 : 0;
    }
}
