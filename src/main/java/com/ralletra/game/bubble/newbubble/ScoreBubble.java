package com.ralletra.game.bubble.newbubble;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Floating "+score" texts: each starts at a tap, rises a little every frame and is dropped after
 * a short while.
 */
public class ScoreBubble {
    private static final int FRAME_COUNT = 30;
    private static final int TEXT_SIZE = 20;

    private static class Item {
        String text;
        float x;
        float y;
        int frame;
    }

    private final int mWidth;
    private final int mHeight;
    private Typeface mFont;
    private final LinkedList<Item> mItems = new LinkedList<Item>();

    public ScoreBubble(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setFont(Typeface font) {
        mFont = font;
    }

    public void Add(int x, int y, int count, int score) {
        Item item = new Item();
        item.text = "+" + score;
        // Kept inside the screen, so a tap at an edge still shows the whole text.
        item.x = Math.max(0, Math.min(x, mWidth - TEXT_SIZE * item.text.length()));
        item.y = Math.max(TEXT_SIZE, Math.min(y, mHeight));
        mItems.add(item);
    }

    public void show(Canvas canvas, Paint paint) {
        if (mItems.isEmpty()) {
            return;
        }
        // Opaque, so bitmaps drawn later with the same paint keep their alpha.
        paint.setColor(Color.WHITE);
        paint.setTypeface(mFont);
        paint.setTextSize(TEXT_SIZE);
        Iterator<Item> it = mItems.iterator();
        while (it.hasNext()) {
            Item item = it.next();
            canvas.drawText(item.text, item.x, item.y - item.frame * 2, paint);
            if (++item.frame >= FRAME_COUNT) {
                it.remove();
            }
        }
    }
}
