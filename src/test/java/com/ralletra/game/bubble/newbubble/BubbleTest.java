/*
 * Drives the real Bubble activity under Robolectric, writing boards straight into the view's grid
 * and tapping cell centres through the activity window. Time moves only by hand: drawTick idles
 * the main looper 30 ms, and secondTicks runs the view's per-second task directly, so no test
 * waits in real time. launch runs before each test, so every test starts from a fresh level 1.
 */
package com.ralletra.game.bubble.newbubble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp")
public class BubbleTest {
    // Two colours alternate, so the only groups are three 2s in column 2 (rows 5 to 7) and a
    // pair of 3s at the top right.
    private static final String[] BOARD = { "01010133", "10101010", "01010101", "10101010",
            "01010101", "10201010", "01210101", "10201010" };
    // One pair of 3s at the top left; removing it leaves no group.
    private static final String[] LAST_PAIR = { "33010101", "10101010", "01010101", "10101010",
            "01010101", "10101010", "01010101", "10101010" };

    private ActivityController<Bubble> controller;
    private Bubble activity;
    private BBView view;

    @Before
    public void launch() {
        // Robolectric's MediaPlayer needs media info for each data source; a 500 ms length with no
        // preparation delay lets the launch music be created and played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        start(Robolectric.buildActivity(Bubble.class).setup());
    }

    private void start(ActivityController<Bubble> newController) {
        controller = newController;
        activity = controller.get();
        view = activity.findViewById(R.id.bbview);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch down and up at a screen pixel, through the activity's window. */
    static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tapCell(int column, int row) {
        // Cells are 40 px and +20 hits the middle: column 2, row 6 is at mXOffset + 100, mYOffset
        // + 260.
        tap(activity, BBView.mXOffset + column * 40 + 20, BBView.mYOffset + row * 40 + 20);
    }

    private void drawTick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
    }

    private void secondTicks(int count) {
        for (int i = 0; i < count; i++) {
            // Runs the task itself instead of waiting for its timer, then drains the main looper
            // so any work queued there runs.
            view.mTask.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int passTime() throws Exception {
        Field field = BBView.class.getDeclaredField("mTaskPassTime");
        field.setAccessible(true);
        return field.getInt(view);
    }

    // Rows from the top, a character a column: a digit is a colour, '.' an empty cell.
    private void setBoard(String... rows) {
        // Only the given rows and columns are written; other cells keep their values, which the
        // solvable test uses to rewrite row 0 alone.
        for (int j = 0; j < rows.length; j++) {
            for (int i = 0; i < rows[j].length(); i++) {
                char c = rows[j].charAt(i);
                view.mBBMatrix.mBubbleGrid[i][j] = c == '.' ? -1 : c - '0';
            }
        }
    }

    private int[][] board() {
        return Arrays.stream(view.mBBMatrix.mBubbleGrid).map(int[]::clone).toArray(int[][]::new);
    }

    private boolean played(int resId) {
        return shadowOf(activity.mSoundEffect.mSoundPool).wasResourcePlayed(resId);
    }

    private IntStream cells() {
        return Arrays.stream(view.mBBMatrix.mBubbleGrid).flatMapToInt(Arrays::stream);
    }

    private void assertFullBoard() {
        assertEquals(8, view.mBBMatrix.mYBubbleCount);
        assertTrue(cells().allMatch(bubble -> bubble >= 0 && bubble < 6));
    }

    @Test
    public void launchStartsLevelOne() throws Exception {
        assertEquals(2, view.mMode);
        assertEquals(1, view.mLevel);
        assertEquals(0, view.mTotalScore);
        assertEquals(0, passTime());
        assertFullBoard();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_band).getVisibility());
        assertTrue(activity.mSoundEffect.mMusic.isPlaying());
    }

    @Test
    public void tapOnGroupPopsItOnNextDrawTick() throws Exception {
        // Column 2 of BOARD reads 0,1,0,1,0,2,2,2 from the top, and the 2s are ringed by 0s and
        // 1s, so a tap at row 6 marks three.
        setBoard(BOARD);
        secondTicks(20);
        tapCell(2, 6);
        assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(played(R.raw.pop));
        // Vibration and sound come with the tap; the group goes only on the next draw tick.
        drawTick();

        // The five bubbles above fall three rows, keeping their order.
        assertArrayEquals(new int[] { -1, -1, -1, 0, 1, 0, 1, 0 }, view.mBBMatrix.mBubbleGrid[2]);
        assertEquals(0, view.mBBMatrix.mSameBubbleCount);
        assertEquals(view.calculateScore(3), view.mTotalScore);
        assertEquals(3, view.mScore);
        assertEquals(5, passTime());
        // Three pops leave twelve flying pieces, all finished and dropped within a second.
        assertEquals(12, view.mDisList.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.mDisList.isEmpty());

        // The removal reset the count, so tapping the top-right 3s counts just their pair.
        tapCell(7, 0);
        assertEquals(2, view.mBBMatrix.mSameBubbleCount);
    }

    @Test
    public void tapThatPopsNothingChangesNothing() {
        setBoard(BOARD);
        view.mBBMatrix.mBubbleGrid[0][0] = -1;
        int[][] before = board();
        float[][] taps = { { 141, 201 }, { 21, 101 }, { 301, 60 }, { 300, 460 } };
        // After each tap and draw tick, the board, score and pieces must be unchanged.
        for (float[] xy : taps) {
            tap(activity, xy[0], xy[1]);
            drawTick();
            assertArrayEquals(before, view.mBBMatrix.mBubbleGrid);
            assertEquals(0, view.mTotalScore);
            assertTrue(view.mDisList.isEmpty());
        }
    }

    @Test
    public void lastGroupFinishesLevelAndNextTapStartsNext() {
        setBoard(LAST_PAIR);
        // Clearing the only pair ends level 1 on the next draw tick, with mode 4.
        tapCell(0, 0);
        drawTick();
        assertEquals(4, view.mMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_band).getVisibility());
        assertTrue(played(R.raw.level_done));
        assertNull(activity.mSoundEffect.mMusic);
        assertTrue(view.mDisList.isEmpty());
        drawTick();

        tap(activity, 160, 240);
        assertEquals(2, view.mMode);
        assertEquals(2, view.mLevel);
        assertEquals(0, view.mScore);
        // The total keeps the 2 scored at level 1, while the same pair at level 2 would score 10.
        assertEquals(2, view.mTotalScore);
        assertEquals(10, view.calculateScore(2));
        assertFullBoard();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_band).getVisibility());
    }

    @Test
    public void timeRunsOutToGameOverDialog() {
        setBoard(BOARD);
        // One pop of three scores 3 at level 1, the figure the dialog and the submitted score
        // show.
        tapCell(2, 6);
        drawTick();
        // After the pop, 91 ticks leave the game running and the 92nd ends it.
        secondTicks(91);
        assertEquals(2, view.mMode);
        secondTicks(1);
        assertEquals(5, view.mMode);
        assertTrue(played(R.raw.game_over));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game Over", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("(3)"));

        int[][] before = board();
        // After game over, a tap neither removes nor marks anything.
        tapCell(7, 0);
        drawTick();
        assertArrayEquals(before, view.mBBMatrix.mBubbleGrid);
        assertEquals(0, view.mBBMatrix.mSameBubbleCount);

        // The score list is static and outlives each test, so it is emptied before Yes is clicked.
        GlobalHighScores.mScores.clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, (int) GlobalHighScores.mScores.get(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenResumesSavedGame() throws Exception {
        // From target 24 on, world-readable preferences throw; the saved game must still work.
        activity.getApplicationInfo().targetSdkVersion = 24;
        setBoard(BOARD);
        tapCell(2, 6);
        drawTick();
        secondTicks(10);
        int[][] before = board();

        // recreate goes through saved state, so onCreate gets a bundle and resumes the board,
        // scores, level and elapsed time.
        start(controller.recreate());
        assertArrayEquals(before, view.mBBMatrix.mBubbleGrid);
        assertEquals(3, view.mTotalScore);
        assertEquals(3, view.mScore);
        assertEquals(1, view.mLevel);
        assertEquals(10, passTime());

        setBoard(LAST_PAIR);
        tapCell(0, 0);
        drawTick();
        assertEquals(4, view.mMode);
        // Recreated on the level-done screen, the game resumes at level 2 with a total of 5: the
        // earlier 3 plus the pair's 2.
        start(controller.recreate());
        assertEquals(2, view.mMode);
        assertEquals(2, view.mLevel);
        assertEquals(5, view.mTotalScore);
        assertEquals(0, view.mScore);
        assertFullBoard();

        // A new launch has no saved state and starts over.
        start(Robolectric.buildActivity(Bubble.class).setup());
        assertEquals(1, view.mLevel);
        assertEquals(0, view.mTotalScore);
    }

    @Test
    public void drawHelpersDrawTimeAndAdStrip() {
        Bitmap scoreBoard = view.mBitmap1;
        // RefeshDrawTime must swap in a new mBitmap1 and draw something within x 0 to 99, y 25 to
        // 44.
        view.RefeshDrawTime();
        assertNotSame(scoreBoard, view.mBitmap1);
        boolean drawn = false;
        for (int x = 0; x < 100 && !drawn; x++) {
            for (int y = 25; y < 45; y++) {
                drawn |= view.mBitmap1.getPixel(x, y) != 0;
            }
        }
        assertTrue(drawn);

        Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        // On a 320 by 480 canvas, RefeshDrawPush paints y 470 but leaves y 420 clear.
        view.RefeshDrawPush(new Canvas(screen));
        assertEquals(0, screen.getPixel(100, 420));
        assertNotEquals(0, screen.getPixel(100, 470));
    }

    @Test
    public void groupStopsAtOtherColoursAndEdges() {
        // The grid is [column][row]: from (0,0) the group takes (1,0) and (1,1) below it, 3 in
        // all; the 1 at (2,0) cuts off (3,0), and the empty (0,1) cuts off (0,2).
        setBoard("0010....", ".01.....", "0......0", "........", "........", "........",
                "........", "........");
        BBMatrix matrix = view.mBBMatrix;
        matrix.findSameBubble(0, 0);
        assertEquals(3, matrix.mSameBubbleCount);
        assertTrue(matrix.isMarked(1, 1));
        assertFalse(matrix.isMarked(3, 0));
        assertFalse(matrix.isMarked(0, 2));

        // findSameBubble skips marked cells and only adds to the count, so both are reset by hand
        // before the next search.
        matrix.removeMark();
        matrix.mSameBubbleCount = 0;
        // (7,2) has only empty cells and the right edge around it.
        matrix.findSameBubble(7, 2);
        assertEquals(1, matrix.mSameBubbleCount);
    }

    @Test
    public void removedBubblesLetColumnFallInOrder() {
        setBoard("0.......", "1.......", "2.......", "3.......", "4.......", "5.......",
                "0.......", "1.......");
        BBMatrix matrix = view.mBBMatrix;
        // Removing rows 2 and 5 of 0,1,2,3,4,5,0,1 drops the 0 and 1 two rows and the 3 and 4 one
        // row.
        matrix.mBubbleMarked[0][2] = true;
        matrix.mBubbleMarked[0][5] = true;
        matrix.mSameBubbleCount = 2;
        matrix.removeMarkedBubbles();
        assertArrayEquals(new int[] { -1, -1, 0, 1, 3, 4, 0, 1 }, matrix.mBubbleGrid[0]);
        assertEquals(0, matrix.mSameBubbleCount);
    }

    @Test
    public void solvableOnlyWhileTwoNeighboursShareColour() {
        BBMatrix matrix = view.mBBMatrix;
        setBoard(LAST_PAIR);
        assertTrue(matrix.isBBMatrixSolvable());
        // Rewriting row 0 alone leaves a checkerboard with no equal neighbours.
        setBoard("01010101");
        assertFalse(matrix.isBBMatrixSolvable());
        matrix.mBubbleGrid[7][6] = 2;
        matrix.mBubbleGrid[7][7] = 2;
        assertTrue(matrix.isBBMatrixSolvable());
        // Empty cells never make a pair, so a cleared board is not solvable.
        matrix.clearBubbles();
        assertFalse(matrix.isBBMatrixSolvable());
    }

    @Test
    public void coloursGrowWithLevelUpToSix() {
        // Level 1 gives min(3, 6) = 3 colours, so 2 is the top value; level 20 gives min(22, 6) =
        // 6, so 5.
        view.mBBMatrix.setTypeCountByLevel(1);
        view.mBBMatrix.fillBBMatrix();
        assertEquals(2, cells().max().getAsInt());
        view.mBBMatrix.setTypeCountByLevel(20);
        view.mBBMatrix.fillBBMatrix();
        assertEquals(5, cells().max().getAsInt());
    }
}
