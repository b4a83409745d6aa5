/*
 * Runs a timed tap-to-clear bubble puzzle as an Android view that paints every frame into an
 * offscreen bitmap and copies it to the screen in onDraw. initBBView loads the images and starts
 * two timers: a frame timer that calls timerCallBack, and a one-second TimerTask whose message
 * reaches doJob through a Handler. It then starts or resumes a level through newGame. A tap in
 * onTouchEvent marks a group of equal bubbles in BBMatrix, scores it and gives back time. The next
 * refreshPlayground turns the marked cells into flying DisBubble pieces, removes them, and enters
 * the level-complete mode when isBBMatrixSolvable returns false. The integer mMode decides which
 * of these paths run, and exitView saves score and grid to SharedPreferences, which loadLevelData
 * and loadBBMatrixData read back on resume.
 */
package com.ralletra.game.bubble.newbubble;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BBView extends View implements MyTimer.CallBack {
    /**
     * Length of a level in one-second doJob ticks; mTaskPassTime counts up toward it and the time
     * bar shrinks as it does.
     */
    private static final int MAX_GAME_TIME = 90;
    /**
     * Pixel height of the strip at the bottom of the screen that the board stays clear of; used
     * for the board height and by RefeshDrawPush.
     */
    public static final int mAdsHeight = 45;
    /**
     * Pixel height of the score board at the top; the grid starts one pixel below it, so mYOffset
     * becomes 81.
     */
    public static final int mScoreBoardHeight = 80;
    public static Random mRand = new Random();
    /**
     * Wall-clock start of the current level, set by newGame and read by RefeshDrawTime.
     */
    public static long mStartTime;

    /**
     * Screen size taken from the default display in the constructor; these fields are static, so
     * every BBView instance shares the latest values.
     */
    public static int mViewHeight;
    public static int mViewWidth;
    /**
     * Pixel origin of the bubble grid, set in initBBView to (1, 81); cell (i, j) is drawn at this
     * origin plus 40 times each index.
     */
    public static int mXOffset;
    public static int mYOffset;

    /**
     * Six bubble bitmaps, indexed by the type values held in BBMatrix.mBubbleGrid.
     */
    public Bitmap[] mBubbleArray;
    public BBMatrix mBBMatrix;

    public int mScore;
    public int mTotalScore;
    public int mLevel;

    /**
     * Game state: 2 running, 4 level complete, 5 game over; timerCallBack, doJob and onTouchEvent
     * each branch on it.
     */
    public int mMode = 1;

    /**
     * Full-screen offscreen frame that mCanvas paints into and onDraw copies to the screen.
     */
    public Bitmap mBitmap;
    /**
     * Score board header, built from mBmpTop in newGame and copied to the top of every frame.
     */
    public Bitmap mBitmap1;
    /**
     * Background of the current level; it points at one of the mBmpBG entries instead of holding
     * its own copy.
     */
    public Bitmap mBitmap2;
    /**
     * Shared drawing target; newGame points it at mBitmap, so each refresh method that draws
     * through it paints the frame.
     */
    public Canvas mCanvas;
    public Bitmap mSelectmp;
    public final Paint mPaint = new Paint();
    public Paint mpt;

    /**
     * Set by loadLevelData from the saved IsNewLevel flag; true means the saved level was already
     * finished, so resuming builds a fresh grid.
     */
    private boolean mIsResumeNewLevel = false;

    public SoundPool snd = null;
    public boolean bSound = true;
    public int longhit;
    public int hitOkSfx;
    public int streamVolume;
    /**
     * Time of the last wave frame change; the value 0 makes drawTvWave restart at frame 0.
     */
    private long mWaveChangeTime = 0;
    private int mWaveImgIdx = 0;

    private ScoreBubble mScoreBubble;

    /**
     * Cleared by exitView; the handler, timerCallBack and onDraw check it so that nothing draws
     * after the bitmaps are freed.
     */
    private boolean mAlive = true;

    /**
     * Pieces of cleared bubbles still in flight; refreshPlayground adds to this list, draws it and
     * drops entries whose state is 1.
     */
    public LinkedList<DisBubble> mDisList = null;

    Timer mTimerJob = new Timer();
    /**
     * Receives the once-per-second message posted by mTask and runs doJob on this handler's looper
     * thread rather than on the Timer thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && mAlive) {
                doJob();
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Runs on the Timer's own thread, so it only posts a message and leaves the view state
     * untouched.
     */
    TimerTask mTask = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);

        }
    };

    public View mOverView;
    public Bubble mRefMain;

    public Bitmap[] mBmpBG;
    private Bitmap mBmpWellDone;

    private Drawable mBmpTop;
    private Bitmap mBmpTvWave;

    private Bitmap mBmpMask;

    private Bitmap mBmpTimebar;
    private Bitmap mBmpTimebarFill;
    /**
     * Seconds used in the current level; it rises once per doJob tick, is lowered by gameTimeAdd
     * and is saved under "Time".
     */
    private int mTaskPassTime;

    private Typeface fontGame;
    private Typeface fontDefault;

    private static final int TVWAVE_WIDTH = 83;
    private static final int TVWAVE_HEIGHT = 59;
    private static final int TVWAVE_IMAGE_HEIGHT = 59;
    /**
     * The wave image is a strip of four 83-pixel frames side by side (4 × 83 = 332).
     */
    private static final int TVWAVE_IMAGE_WIDTH = 332;

    private static final int NUMBER_WIDTH = 24;
    private static final int NUMBER_HEIGHT = 38;
    private static final int NUMBER_IMAGE_HEIGHT = 38;
    /**
     * Digit glyphs sit side by side in one strip, each 24 pixels wide, so digit n starts at x =
     * 24n.
     */
    private static final int NUMBER_IMAGE_WIDTH = NUMBER_WIDTH * 11;

    private Bitmap imgNum;
    private Bitmap imgLevel;
    Paint paint = new Paint();

    /**
     * Only records the display size; images, timers and the grid are set up later in initBBView,
     * which must run before the view is drawn or touched.
     */
    public BBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAlive = true;
        mCanvas = new Canvas();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        mViewWidth = display.getWidth();
        mViewHeight = display.getHeight();
    }

    // Called once per second; ends the game when the time runs out.
    private void doJob() {
        // Outside mode 2 the clock does not advance, so no time is used while the level-complete
        // panel or the game-over dialog is up.
        if (mMode == 2) {
            // The post-increment compares the old value. Without time bonuses, t climbs to 91; the
            // 92nd tick then finds 91 > 90, clamps t back to 90 so the bar's fill edge reaches 0,
            // and ends the game.
            if (mTaskPassTime++ > MAX_GAME_TIME) {
                mTaskPassTime = MAX_GAME_TIME;
                setMode(5);
                return;
            }
        } else {
            return;
        }
    }

    @Override
    public void timerCallBack() {
        // Called by MyTimer. In mode 2 it rebuilds the whole frame, in mode 4 it paints the
        // level-complete panel over the last frame, and in every mode it requests a redraw.
        if (mAlive) {
            if (mMode == 2) {
                refreshPlayground();
            } else if (mMode == 4) {
                drawUpgradeImg(mCanvas);
            }
            invalidate();
        }
    }

    public void RefeshScoreAndLevel(Canvas pCan) {
        // The prebuilt header is copied first so the score digits and level text land on top of
        // it; mBitmap1 must already exist, which newGame ensures.
        pCan.drawBitmap(mBitmap1, 0, 0, mPaint);

        mpt.setColor(Color.WHITE);
        mpt.setTextSize(14);
        drawNumber(pCan, mTotalScore);

        pCan.drawBitmap(imgLevel, 28, 31, mpt);
        pCan.drawText(mLevel + "", 75, 50, mpt);
    }

    /**
     * Replaces mBitmap1 with a new blank header and points mCanvas at it, so afterwards mCanvas no
     * longer draws into mBitmap. The text shows whole seconds since mStartTime; for example,
     * 12,500 ms gives "Time:12 second".
     */
    public void RefeshDrawTime() {
        if (2 == mMode) {
            mBitmap1 = Bitmap.createBitmap(mViewWidth, mScoreBoardHeight,
                    Config.ARGB_8888);
            mCanvas.setBitmap(mBitmap1);
            if (mBitmap1 != null) {
                mCanvas.drawBitmap(mBitmap1, 0, 0, null);
            }


            Paint pt = new Paint();
            pt.setColor(Color.RED);
            pt.setTextSize(14);
            mCanvas.drawText(
                    "Time:"
                            + ((System.currentTimeMillis() - mStartTime) / 1000)
                            + " second", 5, 40, pt);
            invalidate();
        }
    }

    public void RefeshDrawPush(Canvas pCan) {
        // Fills a translucent band from 35 pixels above the bottom (45 − 10) down to the bottom
        // edge; on a 480-pixel screen that is y 445 to 480.
        mpt.setARGB(77, 77, 128, 179);

        pCan.drawRect(1, mViewHeight - mAdsHeight + 10, mViewWidth,
                mViewHeight, mpt);
    }

    /**
     * Draws the empty bar, then the fill. The fill's left edge stays at 7 and its right edge is
     * the absolute x 306 × (90 − t) / 90, not a width; with t = 45 the fill ends at x 153, and at
     * t = 90 its right edge reaches 0.
     */
    private void drawTimeBar(Canvas c) 
    {
    
        int left = 6;
        int top = 55;
        
        BitmapDrawable d1 = new BitmapDrawable(mBmpTimebar);
        d1.setBounds(left, top, 308, top+12);
        d1.draw(c);
        
        BitmapDrawable d2 = new BitmapDrawable(mBmpTimebarFill);
        float w = (306 * (MAX_GAME_TIME-mTaskPassTime) / (float)MAX_GAME_TIME);
        d2.setBounds(left + 1, top, (int)w, top+12);
        d2.draw(c);
    }
    
    /**
     * Sets up everything the game needs, starts both timers and then begins a level. It expects to
     * run once per view, because a TimerTask can be scheduled only once and mTimerJob is a single
     * Timer.
     */
    public void initBBView(boolean isResume) {
        setFocusable(true);
        loadResImage();
        snd = null;
        mpt = new Paint();
        mpt.setFlags(Paint.ANTI_ALIAS_FLAG);
        mpt.setTextSize(20);
        mpt.setColor(Color.GREEN);

        // A reused list is emptied so that pieces from an earlier run are not drawn.
        if (null == mDisList) {
            mDisList = new LinkedList<DisBubble>();
        } else {
            mDisList.clear();
        }
        mTimerDraw = new MyTimer(30, this);
        mTimerDraw.startTimer();

        mTimerJob.schedule(mTask, 1000, 1000);

        mXOffset = 1;
        mYOffset = mScoreBoardHeight + 1;

        // Nulling these makes newGame build a fresh frame and header.
        mBitmap = null;
        mBitmap1 = null;
        mBitmap2 = null;

        fontGame = Typeface.createFromAsset(this.getContext().getAssets(),
                "fonts/ARCENA.ttf");
        this.mScoreBubble = new ScoreBubble(320, 480);
        this.mScoreBubble.setFont(fontGame);

        boolean isNewGame = true;
        boolean isLoadData = false;

        // Three starts are possible. Without saved data the game starts at level 1 with score 0.
        // Saved data for a finished level (IsNewLevel true) keeps the stored level and total but
        // builds a new grid. Saved mid-level data restores the grid, level score and time.
        if (!isResume) {
            mTotalScore = 0;
            mLevel = 1;
        } else {
            isNewGame = !loadLevelData();
            if (isNewGame) {
                mTotalScore = 0;
                mLevel = 1;
            } else if (!mIsResumeNewLevel) {
                isLoadData = true;
            }
        }

        // The board height leaves room for the score board and the bottom strip: 480 − 80 − 45 =
        // 355 on a 480-pixel screen. On any other height 30 more pixels stay free, so 800 gives
        // 645.
        int h = 0;
        if (mViewHeight == 480) {
            h = mViewHeight - mScoreBoardHeight - mAdsHeight;
        } else {
            h = mViewHeight - mScoreBoardHeight - mAdsHeight - 30;
        }
        mBBMatrix = new BBMatrix(mViewWidth, h); 

        // The saved grid is loaded only after mBBMatrix exists, so loadBBMatrixData can fill its
        // cells; newGame(true) then skips refilling them.
        if (isLoadData) {
            loadBBMatrixData();
            newGame(true);
        } else {
            newGame(false);
        }
    }

    public void clearsound() {
        // Releases the SoundPool, if there is one, and nulls it so that a second call does
        // nothing.
        if (null != snd) {
            snd.release();
            snd = null;
        }
    }

    private void updateLevel() {
        mLevel++;
    }

    // Modes: 0 wait, 1 ready, 2 running, 4 new level, 5 game over.
    public void setMode(int newMode) {
        // The old mode is kept so that only a move into mode 2 from another mode hides the ad;
        // calling setMode(2) while already running does nothing else.
        int oldMode = mMode;
        mMode = newMode;

        if (newMode == 2 & oldMode != 2) {
            mRefMain.showAd(false);
            Log.v("BBView", "setMode():newMode = RUNNING");
        } else {
            // Entering mode 4 shows the ad, stops the music and plays effect 8. Entering mode 5
            // plays effect 7 and asks whether to submit mTotalScore. These actions repeat on every
            // such call, even when the mode was already set.
            if (newMode == 4) {
                mRefMain.showAd(true);
                mRefMain.mSoundEffect.musicStop();
                mRefMain.mSoundEffect.play(8);
            } else if (newMode == 5) {
                mRefMain.mSoundEffect.musicStop();
                mRefMain.mSoundEffect.play(7);

                String sMsg = "Do you want to submit your score ("
                        + this.mTotalScore
                        + ") to the global high scores list?"; 
                mRefMain.showSubmitScoreDlg("Game Over", sMsg);
            }
        }
    }


    /**
     * Recycles the frame, header, level-complete and background bitmaps, so all of them must be
     * non-null by then. The isRecycled checks matter because mBitmap2 is one of the mBmpBG
     * entries, so that entry is already recycled when the loop reaches it.
     */
    private void freeAlloc() {
        if (!mBitmap2.isRecycled()) {
            mBitmap2.recycle();
            mBitmap2 = null;
        }
        if (!mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (!mBitmap1.isRecycled()) {
            mBitmap1.recycle();
            mBitmap1 = null;
        }
        if (!mBmpWellDone.isRecycled()) {
            mBmpWellDone.recycle();
            mBmpWellDone = null;
        }

        if (mBmpBG != null) {
            int c = mBmpBG.length;
            for (int i = 0; i < c; ++i) {
                if (!mBmpBG[i].isRecycled()) {
                    mBmpBG[i].recycle();
                    mBmpBG[i] = null;
                }
            }
        }
        System.gc();
    }

    /**
     * Fades digits by position: the units digit (idx 0) uses 225, tens 200, and so on down to 120
     * at idx 7; any index without a case also gets 225.
     */
    private int getAlphaByIndex(int idx) {
        int alpha = 225;
        switch (idx) {
        case 1:
            alpha = 200;
            break;
        case 2:
            alpha = 190;
            break;
        case 3:
            alpha = 180;
            break;
        case 4:
            alpha = 170;
            break;
        case 5:
            alpha = 150;
            break;
        case 6:
            alpha = 140;
            break;
        case 7:
            alpha = 120;
            break;
        case 8:
            alpha = 100;
            break;
        default:
            break;
        }
        return alpha;
    }

    /**
     * Splits num into eight decimal digits, lowest first, then draws from the highest position
     * down. isDrawZero is never cleared, so leading zeros are drawn too and 1234 shows as
     * 00001234; only the lowest eight digits appear.
     */
    private void drawNumber(Canvas canvas, int num) {
        int[] numList = new int[8];
        numList[0] = num % 10;
        numList[1] = (num / 10) % 10;
        numList[2] = (num / 100) % 10;
        numList[3] = (num / 1000) % 10;
        numList[4] = (num / 10000) % 10;
        numList[5] = (num / 100000) % 10;
        numList[6] = (num / 1000000) % 10;
        numList[7] = (num / 10000000) % 10;
 
        int destY = 5;
        Rect sRect = new Rect();
        Rect dRect = new Rect();
        int w = 20;
        int h = 45;

        boolean isDrawZero = true;
        for (int i = numList.length-1; i >= 0; i--) {
            int n = numList[i];
            if (n != 0 || isDrawZero) {
                isDrawZero = true;

                int srcX = n * NUMBER_WIDTH;
                sRect.set(srcX, 0, srcX + NUMBER_WIDTH, NUMBER_HEIGHT);

                // Position 7 lands at x 166 and each lower position sits 16 pixels further right,
                // ending at 278 for the units digit; each glyph is stretched from 24×38 to 20×40.
                int left = (8 - i) * 16 + 150;
                dRect.set(left, destY + 5, left + w, destY + h);

                paint.setAlpha(getAlphaByIndex(i));
                canvas.drawBitmap(imgNum, sRect, dRect, paint);
            }
        }

        // Restores the shared paint's alpha after the fade, since paint is reused elsewhere.
        paint.setAlpha(225);
    }

    /**
     * With isResume false it zeroes the level score and time and refills the grid for mLevel; with
     * true it keeps the values loadLevelData and loadBBMatrixData set. Either way it picks the
     * background, creates the frame and header if missing, points mCanvas at the frame, draws,
     * starts the music and enters mode 2.
     */
    public void newGame(boolean isResume) {
        mStartTime = System.currentTimeMillis();
        if (!isResume) {
            mScore = 0;
            gameTimeInit(mLevel);
            mBBMatrix.clearBubbles();
            mBBMatrix.setTypeCountByLevel(mLevel);
            mBBMatrix.fillBBMatrix();
        }
        
        // Backgrounds cycle every three levels: level 4 uses index 0 and level 5 uses index 1. A
        // level of 0 or less gives a negative remainder (for example −1), which the check resets
        // to 0.
        int idx = (mLevel-1) % mBmpBG.length; 
        if (idx < 0 || idx >= mBmpBG.length) {
            idx = 0; 
        }
        mBitmap2 = mBmpBG[idx];
        // The frame and header are created only when null, so later levels reuse them.
        if (mBitmap == null) {
            mBitmap = Bitmap.createBitmap(mViewWidth, mViewHeight,
                    Config.ARGB_8888);
        }

        if (null == mBitmap1) {
            Bitmap bitmap = Bitmap.createBitmap(mViewWidth, mScoreBoardHeight,
                    Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mBmpTop.setBounds(0, 0, mViewWidth, mScoreBoardHeight);
            mBmpTop.draw(canvas);
            mBitmap1 = bitmap;
        }

        // Must come before refreshPlayground, which draws through mCanvas.
        mCanvas.setBitmap(mBitmap);

        refreshPlayground();
        mRefMain.mSoundEffect.playMusic(2); 
        mWaveChangeTime = 0;
        setMode(2);
    }

    /**
     * Reached when the player taps in mode 4; newGame(false) resets the level score and time and
     * fills a new grid for the raised level.
     */
    private void gameUpgrade() {
        mLevel++;
        newGame(false);
    }

    /**
     * Only the elapsed time is reset; the level has no effect on it.
     */
    private void gameTimeInit(int level) {
        mTaskPassTime = 0;
    }
    
    // Each removed bubble gives back 5 seconds.
    private void gameTimeAdd(int sameCount) {
        // For example, with t = 60, clearing 3 bubbles gives 45. With t = 10, clearing 4 gives
        // −10, which is clamped to 0, so the bar never goes past full.
        mTaskPassTime -= (sameCount * 5);
        if (mTaskPassTime < 0) {
            mTaskPassTime = 0;
        }
    }

    /**
     * Pulse animation step: −1 means off, and 0 to 8 step through the table in getScaleSize.
     */
    private int mScaleIdx = -1;
    private long mScaleLastTime = -1;
    
    /**
     * Returns 1 while mScaleIdx is −1. Otherwise, when change is true, it first advances the
     * index, then maps it to a scale: from 0.9 down to 0.5 at step 4 and back up. Step 8 returns
     * 1.1 and wraps the index to 0, and index 0 returns 1.
     */
    private float getScaleSize(boolean change) {
        float r = 1f;
        if (mScaleIdx == -1) {
            return r;
        }

        if (change) {
            mScaleIdx ++;
        }

        switch(mScaleIdx) {
        case 1:
        case 7:
            r = 0.9f;
            break;
        case 2:
        case 6:
            r = 0.8f;
            break;
        case 3:
        case 5:
            r = 0.7f;
            break;
        case 4:
            r = 0.5f;
            break;
        case 8:
            mScaleIdx = 0;
            r = 1.1f;
            break;
        }
        
        return r;
    }
    
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up events act, and nothing happens in mode 5. A tap in mode 4 moves to the
        // next level; in any other mode it counts as a move. Returning true keeps the view
        // receiving the gesture.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP && mMode != 5) {
            if (mMode == 4) {
                gameUpgrade();
            } else {
                int curX = (int) Math.floor(event.getX());
                int curY = (int) Math.floor(event.getY());
                // Converts the tap to a 40-pixel grid cell relative to the board origin; a tap at
                // (125, 250) gives floor(124/40) and floor(169/40), which is cell (3, 4).
                int bubbleX = (int) Math.floor((curX - mXOffset) / 40f);
                int bubbleY = (int) Math.floor((curY - mYOffset) / 40f);

                // A tap is handled only when the previous search left at most one bubble counted;
                // old marks are cleared and the count is reset before a new search.
                if (mBBMatrix.mSameBubbleCount <= 1) {
                    mBBMatrix.removeMark();
                    mBBMatrix.mSameBubbleCount = 0;
                    mBBMatrix.findSameBubble(bubbleX, bubbleY);

                    // A group needs at least two bubbles. Its score then goes to both the level
                    // and the total score, time is given back, the pulse starts and a floating
                    // score appears at the tap point. A single bubble stops the pulse instead.
                    if (mBBMatrix.mSameBubbleCount > 1) {
                        mScaleIdx = 0;
                        int hitCount = mBBMatrix.mSameBubbleCount;
                        mRefMain.mSoundEffect.play(1);

                        int nowScore = calculateScore(hitCount);
                        this.mScoreBubble.Add(curX, curY, hitCount, nowScore);
                        gameTimeAdd(hitCount);

                        mScore += nowScore;
                        mTotalScore += nowScore;

                        mRefMain.playVibrate();
                    } else {
                        mScaleIdx = -1;
                    }
                }

            } 
        }
        return true;
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // All game drawing goes into mBitmap elsewhere; onDraw only copies it to the screen and
        // stops once exitView clears mAlive.
        if (mAlive) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }

        }
    }

    // Cycles through the 4 frames of the wave image every 200 ms.
    private void drawTvWave(Canvas c) {
        // The first call after newGame shows frame 0 and starts the clock; later calls move on
        // only after 200 ms, wrapping after frame 3.
        if (mWaveChangeTime == 0) {
            mWaveImgIdx = 0;
            mWaveChangeTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - mWaveChangeTime >= 200) {
            mWaveImgIdx++;
            if (mWaveImgIdx >= 4) {
                mWaveImgIdx = 0;
            }
            mWaveChangeTime = System.currentTimeMillis();
        }

        // Frame k is cut from x = 83k, so frame 2 spans 166 to 249, and it is drawn at (120, 40).
        int srcX = mWaveImgIdx * TVWAVE_WIDTH;
        Rect sRect = new Rect(srcX, 0, srcX + TVWAVE_WIDTH, TVWAVE_HEIGHT);

        int destX = 120, destY = 40;
        Rect dRect = new Rect(destX, destY, destX + TVWAVE_WIDTH, destY + TVWAVE_HEIGHT);
        c.drawBitmap(mBmpTvWave, sRect, dRect, null);
    }

    /**
     * Paints the level-complete picture over the frame, then the level and the level score, each
     * centred in a 320-pixel band shifted 20 pixels right; text 30 pixels wide starts at 20 + 145
     * = 165.
     */
    private void drawUpgradeImg(Canvas c) {
        c.drawBitmap(mBmpWellDone, 0, 0, null);
        mpt.setColor(Color.WHITE);
        mpt.setTextSize(18);

        float addLeft = 20.0f;
        
        String s =  Integer.toString(mLevel);
        float left =  addLeft + (320.0f - mpt.measureText(s)) / 2.0f;
        c.drawText(s, left, 219.0f, mpt);
        
        s =  Integer.toString(mScore);
        left =  addLeft + (320.0f - mpt.measureText(s)) / 2.0f;
        c.drawText(s, left, 260.0f, mpt);
    }

    /**
     * Returns a new bitmap scaled by the same factor in both directions, with filtering; 0.5 turns
     * a 38×38 bubble into 19×19.
     */
    private Bitmap getScaleBmp(Bitmap bmp, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap dstBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), 
                bmp.getHeight(), matrix, true);
        return dstBmp;
    }
    
    /**
     * Looks up the bitmap for a bubble type; idx plays no part in the result.
     */
    private Bitmap getCurBmp(int bubbleKey, int idx) {
        Bitmap bmp = mBubbleArray[bubbleKey];
        return bmp;
    }

    private int bubbleShowIdx = 0;
    public MyTimer mTimerDraw = null;

    /**
     * Rebuilds one whole frame in mCanvas, back to front: background, score board and mask; then
     * removal of any marked group; then the remaining bubbles, floating scores, flying pieces and
     * finally the time bar. It runs from timerCallBack in mode 2 and once from newGame.
     */
    public void refreshPlayground() { 
        mCanvas.drawBitmap(mBitmap2, 0, 0, mPaint);
        
        RefeshScoreAndLevel(mCanvas);
        mCanvas.drawBitmap(mBmpMask, 0, mScoreBoardHeight, mPaint);
        
        DisBubble dbubble; 
        // A pending group of two or more is removed here rather than in onTouchEvent, so its
        // bubbles break apart on the next frame.
        if (this.mBBMatrix.mSameBubbleCount > 1) {
            // Break each marked bubble into 4 flying pieces.
            for (int i = 0; i < mBBMatrix.mXBubbleCount; i++) {
                for (int j = 0; j < mBBMatrix.mYBubbleCount; j++) {
                    if (mBBMatrix.mBubbleMarked[i][j]) {
                        // Adding 19 starts the pieces near the middle of the 38-pixel bubble in
                        // its 40-pixel cell; each of the four gets mRand.nextInt(5) + m, a value
                        // from 0 to 7, as its last argument.
                        int left = mXOffset + i * 40 + 19;
                        int top = mYOffset + j * 40 + 19;
                        for (int m = 0; m < 4; m++) {
                            dbubble = new DisBubble(mBubbleArray[mBBMatrix.mBubbleGrid[i][j]],
                                    40, 40, 2, left, top, mRand.nextInt(5)+m);
                            mDisList.add(dbubble);
                        }
                        
                    }
                }
            } 
            
            // The pieces are built first because they read each marked cell's type, which must
            // still be in the grid at that point.
            mBBMatrix.removeMarkedBubbles();
            mBBMatrix.removeMark();

            // When isBBMatrixSolvable returns false the level ends: mode 4 stops the per-frame
            // refresh, and the pieces are dropped so that none carry over into the next level.
            if (!mBBMatrix.isBBMatrixSolvable()) {
                Log.v("BBView", "isBBMatrixSolvable() is false, Next Level now");
                setMode(4);
                mDisList.clear();
            }
        }

        // Empty cells hold −1 and are skipped; cell (2, 3), for example, is drawn at (81, 201).
        for (int i = 0; i < mBBMatrix.mXBubbleCount; i++) {
            for (int j = 0; j < mBBMatrix.mYBubbleCount; j++) {
                if (mBBMatrix.mBubbleGrid[i][j] == -1)
                    continue;
                float left = mXOffset + i * 40;
                float top = mYOffset + j * 40;

                Bitmap bmp = null;
                if (mBBMatrix.isMarked(i, j) && this.mBBMatrix.mSameBubbleCount > 1) {
                    bmp = mBubbleArray[mBBMatrix.mBubbleGrid[i][j]];
                } else {
                    bmp = mBubbleArray[mBBMatrix.mBubbleGrid[i][j]];
                }
                mCanvas.drawBitmap(bmp, left, top, mPaint);
            }
        }

        mScoreBubble.show(mCanvas, mPaint);
        // Uses the iterator's remove so that finished pieces can be dropped while the list is
        // being walked.
        Iterator<DisBubble> itBubble = mDisList.iterator();
        while (itBubble.hasNext()) {
            dbubble = itBubble.next();
            if(dbubble.getState() != 1){
                dbubble.display(mCanvas);
            }else{
                itBubble.remove();
            }
        } 
        drawTimeBar(mCanvas);
    }

    /**
     * Points per bubble: 1 on level 1, then 5 for each level above 1, so level 3 gives 10.
     */
    private int getBonus() {
        return (mLevel == 1) ? 1 : (mLevel - 1) * 5;
    }

    /**
     * A group of one bubble or none scores 0; otherwise the score is the bonus times the group
     * size, so 4 bubbles on level 3 give 40.
     */
    public int calculateScore(int pSameBubbleCount) {
        int result = 0;
        if (pSameBubbleCount <= 1) {
            result = 0;
        } else {
            result = getBonus() * pSameBubbleCount;
        }
        return result;
    }
    
    public void setMain(Bubble newMain) {
        mRefMain = newMain;
    }

    public void exitView() {
        // Order matters here: mAlive is cleared first so that pending timer and handler calls stop
        // drawing, then both timers stop and progress is saved, and only after that are the sounds
        // and bitmaps released.
        mAlive = false;
        mTimerDraw.stopTimer();
        mTimerJob.cancel();
        saveResumeData();
        clearsound();
        freeAlloc();
    }

    private void loadResImage() {
        // Decodes every image on each initBBView. Bubbles are scaled to 38×38 so they fit the
        // 40-pixel cells with a gap, and the second mask is chosen for screens taller than 480
        // pixels.
        System.gc();
        mBubbleArray = new Bitmap[6];

        Resources res = getContext().getResources();
        Log.v("BBView", "initResImg(): init....");

        mBmpWellDone = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                R.drawable.bg_welldone));
        mBmpTop = res.getDrawable(R.drawable.top);

        mBubbleArray[0] = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.a1), 38, 38, true);
        mBubbleArray[1] = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.a2), 38, 38, true);
        mBubbleArray[2] = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.a3), 38, 38, true);
        mBubbleArray[3] = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.a4), 38, 38, true);
        mBubbleArray[4] = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.a5), 38, 38, true);
        mBubbleArray[5] = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(res, R.drawable.a6), 38, 38, true);


        mBmpTimebar = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                R.drawable.timebar));
        mBmpTimebarFill = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                R.drawable.timebar_fill));
        
        mBmpBG = new Bitmap[3];
        mBmpBG[0] = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                R.drawable.bg1));
        mBmpBG[1] = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                R.drawable.bg2));
        mBmpBG[2] = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                R.drawable.bg3));
        
        mBmpTvWave = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                R.drawable.tv_wave));


        imgNum = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                R.drawable.num));

        imgLevel = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                R.drawable.level));
        
        int resId = R.drawable.bg_mask;
        if (mViewHeight > 480) {
            resId = R.drawable.bg_mask2; 
        }
        mBmpMask = Bitmap.createBitmap(BitmapFactory.decodeResource(res,
                resId));  
    }

    private void saveResumeData() {
        // Writes the total score and the whole grid under keys "matrix_i_j". If isBBMatrixSolvable
        // returns false, the level counts as finished: the next level is stored with IsNewLevel
        // true and zero level score and time. Otherwise the current level, level score and elapsed
        // time are stored.
        if (mBBMatrix != null) {
            SharedPreferences gamePreferences = mRefMain.getSharedPreferences(
                    "com.moose.game.bubble.glowbubble", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = gamePreferences.edit();

            int bId = 0;
            editor.putInt("TotalScore", mTotalScore);

            if (!mBBMatrix.isBBMatrixSolvable()) {
                editor.putBoolean("IsNewLevel", true);
                editor.putInt("Level", mLevel + 1);
                editor.putInt("CurScore", 0);
                editor.putInt("Time", 0);
            } else {
                editor.putBoolean("IsNewLevel", false);
                editor.putInt("Level", mLevel);
                editor.putInt("CurScore", mScore);
                editor.putInt("Time", mTaskPassTime);
            }

            String keyName;

            for (int i = 0; i < mBBMatrix.mXBubbleCount; ++i) {
                for (int j = 0; j < mBBMatrix.mYBubbleCount; ++j) {
                    bId = mBBMatrix.mBubbleGrid[i][j];
                    keyName = "matrix_" + i + "_" + j;
                    editor.putInt(keyName, bId);
                }
            }
            editor.commit();

            Log.v("BBView", "saveResumeData(): save finish.");

        } else {
            return;
        }
    }

    public boolean loadLevelData() {
        // Restores score, level, time and the IsNewLevel flag only when all four numbers were
        // stored (a missing key reads as −1), and returns whether it did; the grid is read
        // separately by loadBBMatrixData.
        SharedPreferences gamePreferences = mRefMain.getSharedPreferences(
                "com.moose.game.bubble.glowbubble", Context.MODE_PRIVATE);

        int totalScore = gamePreferences.getInt("TotalScore", -1);
        int curScore = gamePreferences.getInt("CurScore", -1);
        int curLevel = gamePreferences.getInt("Level", -1);
        boolean isNewLevel = gamePreferences.getBoolean("IsNewLevel", true);
        int passTime = gamePreferences.getInt("Time", -1);
        if (totalScore != -1 && curScore != -1 && curLevel != -1 && passTime != -1) {
            mTotalScore = totalScore;
            mScore = curScore;
            mLevel = curLevel;
            mIsResumeNewLevel = isNewLevel;
            mTaskPassTime = passTime;
            
            Log.v("BBView", "loadLevelData(): passTime="+mTaskPassTime);
            return true;
        } else {
            return false;
        }
    }

    public boolean loadBBMatrixData() {
        // Fills the existing grid cell by cell from the saved keys, so mBBMatrix must already have
        // its final size; a cell with no saved key becomes empty (−1). Returns false only when
        // there is no matrix.
        if (mBBMatrix != null) {
            Log.v("BBView", "loadBBMatrixData()....");
            SharedPreferences gamePreferences = mRefMain.getSharedPreferences(
                    "com.moose.game.bubble.glowbubble", Context.MODE_PRIVATE);

            int bId = 0;
            String keyName;

            for (int i = 0; i < mBBMatrix.mXBubbleCount; ++i) {
                for (int j = 0; j < mBBMatrix.mYBubbleCount; ++j) {
                    keyName = "matrix_" + i + "_" + j;
                    bId = gamePreferences.getInt(keyName, -1);
                    // -1 marks an empty cell; anything outside the 6 types is treated as empty
                    if (bId < -1 || bId >= 6) {
                        bId = -1;
                    }
                    mBBMatrix.mBubbleGrid[i][j] = bId;
                }
            }

            return true;
        }

        return false;
    }

}
