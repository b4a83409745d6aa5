package com.ralletra.game.bubble.newbubble;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the global high-score list: no server behind it, it only keeps the submitted
 * scores for as long as the process runs.
 */
public class GlobalHighScores {
    public static final List<Integer> mScores = new ArrayList<Integer>();

    public static void submit(int score) {
        mScores.add(score);
    }
}
