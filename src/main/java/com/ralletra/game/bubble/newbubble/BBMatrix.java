package com.ralletra.game.bubble.newbubble;

import java.util.Arrays;

/**
 * The board: mBubbleGrid[column][row] holds a colour 0..5, or -1 for an empty cell. Row 0 is the
 * top, so bubbles fall towards higher rows.
 */
public class BBMatrix {
    private static final int BUBBLE_SIZE = 40;
    private static final int MAX_TYPE_COUNT = 6;

    public int mXBubbleCount;
    public int mYBubbleCount;
    public int[][] mBubbleGrid;
    public boolean[][] mBubbleMarked;
    public int mSameBubbleCount;

    private int mTypeCount;

    public BBMatrix(int width, int height) {
        mXBubbleCount = width / BUBBLE_SIZE;
        mYBubbleCount = height / BUBBLE_SIZE;
        mBubbleGrid = new int[mXBubbleCount][mYBubbleCount];
        mBubbleMarked = new boolean[mXBubbleCount][mYBubbleCount];
        clearBubbles();
    }

    public void clearBubbles() {
        for (int[] column : mBubbleGrid) {
            Arrays.fill(column, -1);
        }
    }

    // Level 1 uses 3 colours, each level one more, up to all 6.
    public void setTypeCountByLevel(int level) {
        mTypeCount = Math.min(level + 2, MAX_TYPE_COUNT);
    }

    public void fillBBMatrix() {
        for (int[] column : mBubbleGrid) {
            for (int j = 0; j < column.length; j++) {
                column[j] = BBView.mRand.nextInt(mTypeCount);
            }
        }
    }

    private boolean isInside(int x, int y) {
        return x >= 0 && y >= 0 && x < mXBubbleCount && y < mYBubbleCount;
    }

    private boolean isSame(int x, int y, int type) {
        return isInside(x, y) && mBubbleGrid[x][y] == type;
    }

    /**
     * Marks the cell and every cell joined to it up, down, left or right in the same colour,
     * counting them in mSameBubbleCount. A cell off the board or empty marks nothing.
     */
    public void findSameBubble(int x, int y) {
        if (!isInside(x, y) || mBubbleGrid[x][y] == -1 || mBubbleMarked[x][y]) {
            return;
        }
        int type = mBubbleGrid[x][y];
        mBubbleMarked[x][y] = true;
        mSameBubbleCount++;
        if (isSame(x - 1, y, type)) findSameBubble(x - 1, y);
        if (isSame(x + 1, y, type)) findSameBubble(x + 1, y);
        if (isSame(x, y - 1, type)) findSameBubble(x, y - 1);
        if (isSame(x, y + 1, type)) findSameBubble(x, y + 1);
    }

    public boolean isMarked(int x, int y) {
        return mBubbleMarked[x][y];
    }

    public void removeMark() {
        for (boolean[] column : mBubbleMarked) {
            Arrays.fill(column, false);
        }
    }

    /**
     * Empties the marked cells and lets the bubbles above fall into the gaps, each column keeping
     * its order. The count goes back to 0 so the next tap is taken.
     */
    public void removeMarkedBubbles() {
        for (int i = 0; i < mXBubbleCount; i++) {
            int bottom = mYBubbleCount - 1;
            for (int j = mYBubbleCount - 1; j >= 0; j--) {
                if (!mBubbleMarked[i][j] && mBubbleGrid[i][j] != -1) {
                    mBubbleGrid[i][bottom--] = mBubbleGrid[i][j];
                }
            }
            while (bottom >= 0) {
                mBubbleGrid[i][bottom--] = -1;
            }
        }
        mSameBubbleCount = 0;
    }

    // True while two cells side by side or one above the other hold the same colour.
    public boolean isBBMatrixSolvable() {
        for (int i = 0; i < mXBubbleCount; i++) {
            for (int j = 0; j < mYBubbleCount; j++) {
                int type = mBubbleGrid[i][j];
                if (type != -1 && (isSame(i + 1, j, type) || isSame(i, j + 1, type))) {
                    return true;
                }
            }
        }
        return false;
    }
}
