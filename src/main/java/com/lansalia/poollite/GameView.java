/*
 * Runs a pool game on a SurfaceView. A thread steps the physics and redraws about every 16 ms,
 * while touch methods called from outside pick rows on the menu screens and aim and shoot on the
 * table. Both the frame step and those methods hold the thread's monitor, so a press never lands
 * halfway through a frame. Ball state lives in parallel arrays indexed by ball number: move()
 * advances it, and endShot() applies the rules of the mode once everything stops. Best scores are
 * kept in SQLite and mirrored in mScores, achievements in their own preferences, and settings are
 * read from preferences on every use.
 */
package com.lansalia.poollite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;

/** The table and the screens of the game, which its thread runs and draws. */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    // In table units: the cloth, a ball's radius, a pocket's reach.
    private static final float W = 100, L = 200, BALL = 2.5f, P = 6;
    /**
     * Four corners and the middle of each long side; a ball whose centre comes within P of one is
     * pocketed.
     */
    private static final float[] POCKET_X = { 0, W, 0, W, 0, W }, POCKET_Y = { 0, 0, L / 2, L / 2, L, L };
    // Speed lost each step; speed kept off a cushion.
    private static final float[] FRICTION = { 0.005f, 0.01f, 0.02f }, RESTITUTION = { 0.5f, 0.75f, 0.9f };
    /**
     * Rows of the title screen, in the order doMakeMove maps tapped rows to them; the result
     * screen uses TITLE[mChallenge / 8 + 1], so challenge 4 shows Make 8 and challenge 12 shows
     * Make 15.
     */
    private static final String[] TITLE = { "Practice", "Make 8", "Make 15", "Two Players", "Achievements",
            "Full Version", "More Games" };
    /**
     * Two-player games by mTwo, whose wins are counted in score slot 5 + mTwo.
     */
    private static final String[] TWO = { "First to 4", "First to 8", "8 Ball", "9 Ball" };

    private final GameThread mThread;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        // The thread is made with the view but is started only when the surface first exists.
        mThread = new GameThread(getHolder(), context);
    }

    public GameThread getThread() { return mThread; }

    public void surfaceCreated(SurfaceHolder holder) {
        // A Java thread can be started once, so a surface created again leaves the running thread
        // alone.
        if (mThread.getState() == Thread.State.NEW)
            mThread.start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public class GameThread extends Thread {

        public final SQLiteOpenHelper myDbHelper;

        private final SurfaceHolder mHolder;
        private final SharedPreferences mPrefs, mAch;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ToneGenerator mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        private final String[] mHelp;
        /**
         * Slot 0 holds the fewest shots of a won challenge at item 4 or 12; slots 5 to 8 count
         * two-player wins at item 1 or 2.
         */
        final int[][] mScores = new int[9][13]; // [slot][item], as stored

        /**
         * mMode is 1 for the title, 10 for the two-player list, 3 for the practice or two-player
         * table, 4 and 12 for the timed challenges, 14 for the result and 18 after the
         * Achievements row; mInst above 0 shows help page mInst - 1 over any screen.
         */
        int mMode = 1, mInst;
        private boolean mLoadMarket, mLoadMarketBundle;
        /**
         * These start at 1, so the row arithmetic never divides by zero before setSurfaceSizeNew
         * runs.
         */
        private float mW = 1, mH = 1, mDensity = 1, mScale = 1, mOX, mOY;

        // Balls by number, 0 being the cue ball.
        final float[] mX = new float[16], mY = new float[16], mVX = new float[16], mVY = new float[16];
        /**
         * Only balls with mIn set move, collide or are drawn; a pocketed ball keeps its last
         * position.
         */
        final boolean[] mIn = new boolean[16];
        /**
         * Set by nearest() as a side effect; endShot reads it to re-face the aim.
         */
        private int mNear;

        // The aim (a unit vector), the finger's pull, the press; the shot.
        private float mAimX, mAimY = -1, mPull, mPressX, mPressY;
        /**
         * mBreak holds from a rack until the next shot; mShotKey records whether this shot
         * pocketed the key ball, the 9 in 9-ball and the 8 otherwise.
         */
        private boolean mAiming, mShooting, mBreak, mShotKey;
        private int mShotPots;

        // mTwo: -1 for one player, else the two-player game.
        int mTwo = -1, mChallenge, mPlayer, mWinner, mShots, mPocketed, mMin, mMax;
        /**
         * Balls pocketed by each player, at index 1 or 2.
         */
        private final int[] mPots = new int[3];
        /**
         * Once a shot scratches or pockets nothing, these stay true for the rest of the game.
         */
        boolean mScratched, mMissed, mWon;
        /**
         * Uptime in ms at which a challenge's clock runs out; 0 means no clock.
         */
        long mEnd;

        GameThread(SurfaceHolder holder, Context context) {
            mHolder = holder;
            mHelp = context.getResources().getStringArray(R.array.help);
            mPrefs = context.getSharedPreferences(PoolLite.PREFS_NAME, Context.MODE_PRIVATE);
            mAch = context.getSharedPreferences("Achievements", Context.MODE_PRIVATE);
            myDbHelper = new SQLiteOpenHelper(context, "scores.db", null, 1) {
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE scores (slot INTEGER, item INTEGER, value INTEGER, PRIMARY KEY (slot, item))");
                }

                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            // The first database access runs onCreate, so the table exists before this query;
            // every stored cell is copied into mScores.
            Cursor c = myDbHelper.getReadableDatabase().rawQuery("SELECT slot, item, value FROM scores", null);
            while (c.moveToNext())
                mScores[c.getInt(0)][c.getInt(1)] = c.getInt(2);
            c.close();
            // A full rack is laid out so the table has balls before any game is chosen.
            rack(15);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                // lockCanvas can return null while the surface is not ready; physics still
                // advances then, and only drawing and posting are skipped.
                Canvas c = mHolder.lockCanvas();
                synchronized (this) {
                    checkTime();
                    // Four physics steps per frame, so the speeds in move() are per step, not per
                    // frame.
                    for (int i = 0; i < 4 && mShooting; i++)
                        move();
                    // A shot ends on the first frame in which every ball on the table is at rest.
                    if (mShooting && !moving())
                        endShot();
                    if (c != null)
                        doDraw(c);
                }
                if (c != null)
                    mHolder.unlockCanvasAndPost(c);
                try {
                    sleep(16);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public boolean getAimHelp() { return mPrefs.getBoolean("aimhelp", true); }
        public void setAimHelp(boolean b) { mPrefs.edit().putBoolean("aimhelp", b).commit(); }
        public boolean getAnimations() { return mPrefs.getBoolean("animations", true); }
        public void setAnimations(boolean b) { mPrefs.edit().putBoolean("animations", b).commit(); }
        public boolean getFlick() { return mPrefs.getBoolean("flick", false); }
        public void setFlick(boolean b) { mPrefs.edit().putBoolean("flick", b).commit(); }
        public boolean getSounds() { return mPrefs.getBoolean("sounds", true); }
        public void setSounds(boolean b) { mPrefs.edit().putBoolean("sounds", b).commit(); }
        public boolean getDropshadows() { return mPrefs.getBoolean("dropshadows", true); }
        public void setDropshadows(boolean b) { mPrefs.edit().putBoolean("dropshadows", b).commit(); }
        public boolean getReFace() { return mPrefs.getBoolean("reface", false); }
        public void setReFace(boolean b) { mPrefs.edit().putBoolean("reface", b).commit(); }
        /**
         * These index FRICTION and RESTITUTION and are read afresh on every move().
         */
        public int getFriction() { return mPrefs.getInt("friction", 1); }
        public void setFriction(int f) { mPrefs.edit().putInt("friction", f).commit(); }
        public int getRestitution() { return mPrefs.getInt("restitution", 1); }
        public void setRestitution(int r) { mPrefs.edit().putInt("restitution", r).commit(); }
        public boolean getToolbar() { return mPrefs.getBoolean("toolbar", false); }
        public boolean getLoadMarket() { return mLoadMarket; }
        public void setLoadMarket(boolean b) { mLoadMarket = b; }
        public boolean getLoadMarketBundle() { return mLoadMarketBundle; }
        public void setLoadMarketBundle(boolean b) { mLoadMarketBundle = b; }
        public synchronized int getGameMode() { return mMode; }
        public synchronized void setGameMode(int mode) { mMode = mode; }
        public synchronized boolean getBreak() { return mBreak; }
        public synchronized void stopCountdown() { mEnd = 0; }
        public synchronized void setInstScreens() { mInst = 1; }

        public void setFirstRun(boolean firstRun) {
            if (firstRun)
                setInstScreens();
        }

        /**
         * True while the stored version differs from the installed versionCode; Updates.show
         * stores the new one.
         */
        public boolean getIsNewVer() { return mPrefs.getInt("version", 0) != Updates.version(getContext()); }

        public void showRules() { new AlertDialog.Builder(getContext()).setMessage(R.string.rules).show(); }

        public synchronized void setSurfaceSizeNew(int width, int height, float density) {
            mW = width;
            mH = height;
            mDensity = density;
            // The cloth and a rail of 6 fill the screen.
            mScale = Math.min(width / (W + 12), height / (L + 12));
            // Centres the cloth; for example, a 320 by 470 surface gives a scale of min(2.86,
            // 2.22) = 2.22, a cloth of 222 by 443 px, mOX 49 and mOY 13.
            mOX = (width - W * mScale) / 2;
            mOY = (height - L * mScale) / 2;
        }

        /** Goes back to where the game was chosen. */
        public synchronized void backButton() { mMode = mTwo < 0 ? 1 : 10; }

        /**
         * Zeroes one slot in memory and deletes its rows, so the two stay in step.
         */
        public synchronized void clearScores(int slot) {
            Arrays.fill(mScores[slot], 0);
            myDbHelper.getWritableDatabase().delete("scores", "slot=?", new String[] { "" + slot });
        }

        /**
         * Writes memory and database together; INSERT OR REPLACE on the (slot, item) key keeps one
         * row per cell.
         */
        private void setScore(int slot, int item, int value) {
            mScores[slot][item] = value;
            myDbHelper.getWritableDatabase().execSQL("INSERT OR REPLACE INTO scores VALUES (?, ?, ?)",
                    new Object[] { slot, item, value });
        }

        /** A press pages the help, picks a row, or starts aiming. */
        public synchronized void doMakeMove(float x, float y) {
            // The screen is cut into tenths and the menu rows start at the third, so with mH 470 a
            // press at y 117 gives 117 * 10 / 470 = 2, which is row 0; presses above it give
            // negative rows, which match nothing.
            int row = (int) (y * 10 / mH) - 2;
            // An expired challenge is ended first and the press is consumed, so it never starts a
            // shot on a finished table.
            if (checkTime()) {
                return;
            } else if (mInst > 0) {
                // Pages 1 to mHelp.length in turn; the tap after the last page wraps to 0 and
                // hides the overlay.
                mInst = (mInst + 1) % (mHelp.length + 1);
            } else if (mMode == 1) {
                switch (row) {
                    // Rows 0 to 2 start practice and the two challenges, all with mTwo -1.
                    case 0: start(3, -1); break;
                    case 1: start(4, -1); break;
                    case 2: start(12, -1); break;
                    case 3: mMode = 10; break;
                    case 4: mMode = 18; break;
                    // These only record the request; the getters expose it to the caller.
                    case 5: mLoadMarket = true; break;
                    case 6: mLoadMarketBundle = true; break;
                }
            } else if (mMode == 10) {
                // Only rows within TWO start a game, and mode 3 with mTwo set marks two-player
                // play.
                if (row >= 0 && row < TWO.length)
                    start(3, row);
            } else if (mMode == 14) {
                mMode = 1;
            } else if (mMode == 3 && mWinner > 0) {
                mMode = 10;
            } else if ((mMode == 3 || mMode == 4 || mMode == 12) && !mShooting) {
                // Presses during a shot are ignored; the press point is kept in table units for
                // flick aiming.
                mAiming = true;
                mPressX = (x - mOX) / mScale;
                mPressY = (y - mOY) / mScale;
                moveFXY(x, y, false);
            }
        }

        /** A drag aims at the finger, or along the drag with flick on. */
        public synchronized void moveFXY(float x, float y, boolean b) {
            // Without flick, the vector runs from the cue ball to the finger, so the shot heads at
            // the finger and the pull is their distance; with flick, it runs from the press point,
            // so the drag's direction and length set the shot.
            if (mAiming)
                aim((x - mOX) / mScale - (getFlick() ? mPressX : mX[0]), (y - mOY) / mScale - (getFlick() ? mPressY : mY[0]));
        }

        private void aim(float dx, float dy) {
            // A zero pull leaves the previous aim in place instead of dividing by zero.
            mPull = (float) Math.hypot(dx, dy);
            if (mPull > 0) {
                mAimX = dx / mPull;
                mAimY = dy / mPull;
            }
        }

        /** A release shoots as aimed, the harder the longer the pull. */
        public synchronized void doDropCue(float x, float y) {
            if (!mAiming)
                return;
            // The release point gives the final aim, as if the finger had dragged there.
            moveFXY(x, y, false);
            mAiming = false;
            // Pulls under one table unit are dropped as taps; aiming has already ended.
            if (mPull < 1)
                return;
            // Speed per step is 0.025 per unit of pull, capped at 2: a 40-unit pull gives 1, and
            // any pull of 80 or more gives 2.
            float v = Math.min(mPull * 0.025f, 2);
            mVX[0] = mAimX * v;
            mVY[0] = mAimY * v;
            mShooting = true;
            mBreak = mShotKey = false;
            mShots++;
            mShotPots = 0;
            // With animations off, the whole shot runs here and is over when this returns;
            // otherwise the thread's loop runs it frame by frame.
            while (!getAnimations() && mShooting) {
                move();
                if (!moving())
                    endShot();
            }
        }

        private void start(int mode, int two) {
            // mChallenge keeps the mode for scoring and for the result title after mMode moves on
            // to 14.
            mMode = mChallenge = mode;
            mTwo = two;
            mPlayer = 1;
            mWinner = mShots = mPocketed = mMax = 0;
            // 99 is above any ball number, so the first pocketed ball sets mMin.
            mMin = 99;
            Arrays.fill(mPots, 0);
            mScratched = mMissed = false;
            // Challenges get three minutes of uptime; practice and two-player play are untimed.
            mEnd = mode == 3 ? 0 : SystemClock.uptimeMillis() + 180000;
            // Only 9-ball, mTwo 3, racks nine balls.
            rack(two == 3 ? 9 : 15);
        }

        /** Racks n balls, a triangle or a diamond, the 8 or the 9 in the middle. */
        private void rack(int n) {
            // Clearing mIn first leaves balls 10 to 15 off the table in a nine-ball rack.
            Arrays.fill(mIn, false);
            Arrays.fill(mVX, 0);
            Arrays.fill(mVY, 0);
            int key = n == 9 ? 9 : 8;
            for (int row = 0, ball = 1; row < 5; row++) {
                // Rows hold 1 to 5 balls for a triangle; for nine balls the last two rows shrink
                // to 2 and 1, giving a 1-2-3-2-1 diamond.
                int count = n == 9 && row > 2 ? 5 - row : row + 1;
                for (int i = 0; i < count; i++, ball++) {
                    // The fifth ball placed is the middle of the third row, so the key ball trades
                    // places with ball 5 to sit there.
                    int b = ball == 5 ? key : ball == key ? 5 : ball;
                    // Neighbours sit 5.1 units apart, a diameter plus a small gap, centred on the
                    // long axis.
                    mX[b] = W / 2 + (i - (count - 1) / 2f) * (2 * BALL + 0.1f);
                    // Rows step 0.866, about sqrt(3)/2, of that spacing toward y 0 from the apex
                    // at L / 4 = 50, so the rows nest.
                    mY[b] = L / 4 - row * (2 * BALL + 0.1f) * 0.866f;
                    mIn[b] = true;
                }
            }
            // The cue ball is placed after the rack so that spot() can keep clear of the racked
            // balls.
            spot();
            mBreak = true;
        }

        /** Puts the cue ball on the head spot, or behind it. */
        private void spot() {
            mIn[0] = true;
            mX[0] = W / 2;
            // Starts at y 150 and steps back a diameter while an object ball is within a diameter,
            // giving up once y passes 192.5, so it stays inside the end cushion even if it still
            // touches a ball.
            for (mY[0] = L * 3 / 4; mY[0] < L - 3 * BALL && nearest(0) < 2 * BALL; mY[0] += 2 * BALL)
                ;
        }

        /** The distance to the nearest object ball, left in mNear. */
        private float nearest(int i) {
            float best = Float.MAX_VALUE;
            // Distances are computed for every ball, but only balls on the table count; with none
            // left the result stays Float.MAX_VALUE, which endShot reads as a cleared table.
            for (int j = 1; j < 16; j++) {
                float d = (float) Math.hypot(mX[j] - mX[i], mY[j] - mY[i]);
                if (mIn[j] && j != i && d < best) {
                    best = d;
                    mNear = j;
                }
            }
            return best;
        }

        private boolean moving() {
            for (int i = 0; i < 16; i++)
                if (mIn[i] && (mVX[i] != 0 || mVY[i] != 0))
                    return true;
            return false;
        }

        private void move() {
            float f = FRICTION[getFriction()], e = RESTITUTION[getRestitution()];
            for (int i = 0; i < 16; i++) {
                float v = (float) Math.hypot(mVX[i], mVY[i]);
                if (!mIn[i] || v == 0)
                    continue;
                // Scaling both components by 1 - f / v cuts the speed by exactly f each step and
                // stops the ball once its speed is under f; for example, v 1 and f 0.01 stop in
                // 100 steps after about 49.5 units.
                mVX[i] *= Math.max(0, 1 - f / v);
                mVY[i] *= Math.max(0, 1 - f / v);
                mX[i] += mVX[i];
                mY[i] += mVY[i];
                // Pockets are checked before the cushion clamp, so a ball within reach of a pocket
                // past the rail line still drops; the loop stops once it has dropped.
                for (int p = 0; p < 6 && mIn[i]; p++)
                    if (Math.hypot(mX[i] - POCKET_X[p], mY[i] - POCKET_Y[p]) < P)
                        pocket(i);
                // A ball past a cushion line is put back on it, and its speed across that cushion
                // is reversed and scaled by restitution.
                if (mX[i] < BALL || mX[i] > W - BALL) {
                    mX[i] = Math.max(BALL, Math.min(W - BALL, mX[i]));
                    mVX[i] *= -e;
                }
                if (mY[i] < BALL || mY[i] > L - BALL) {
                    mY[i] = Math.max(BALL, Math.min(L - BALL, mY[i]));
                    mVY[i] *= -e;
                }
            }
            // Collisions are handled after every ball has moved, once for each pair on the table.
            for (int i = 0; i < 16; i++) {
                for (int j = i + 1; j < 16 && mIn[i]; j++) {
                    if (!mIn[j])
                        continue;
                    float dx = mX[j] - mX[i], dy = mY[j] - mY[i], d = (float) Math.hypot(dx, dy);
                    // Only overlapping pairs collide; coincident centres are skipped because they
                    // give no direction.
                    if (d >= 2 * BALL || d == 0)
                        continue;
                    // o is half the overlap, so pushing each ball o apart along the line of
                    // centres leaves them exactly a diameter apart.
                    float nx = dx / d, ny = dy / d, o = BALL - d / 2;
                    // Equal balls trade the speed along the line of centres.
                    mX[i] -= nx * o;
                    mY[i] -= ny * o;
                    mX[j] += nx * o;
                    mY[j] += ny * o;
                    // vn is the closing speed along the line of centres; only a positive vn,
                    // meaning the balls approach, trades speed and beeps, so a pair already moving
                    // apart is left alone.
                    float vn = (mVX[i] - mVX[j]) * nx + (mVY[i] - mVY[j]) * ny;
                    if (vn > 0) {
                        mVX[i] -= vn * nx;
                        mVY[i] -= vn * ny;
                        mVX[j] += vn * nx;
                        mVY[j] += vn * ny;
                        beep();
                    }
                }
            }
        }

        private void pocket(int i) {
            // A pocketed ball stops at once; for the cue ball, endShot does the respotting.
            mIn[i] = false;
            mVX[i] = mVY[i] = 0;
            beep();
            // Only object balls count toward the shot, the totals and the lowest and highest
            // numbers pocketed.
            if (i > 0) {
                mShotPots++;
                mPocketed++;
                mMin = Math.min(mMin, i);
                mMax = Math.max(mMax, i);
                mShotKey |= i == (mTwo == 3 ? 9 : 8);
            }
        }

        private void beep() {
            if (getSounds())
                mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 30);
        }

        /** All balls have stopped: the rules of the game played. */
        private void endShot() {
            mShooting = false;
            // The scratch is read before spot() puts the cue ball back.
            boolean scratch = !mIn[0];
            mScratched |= scratch;
            mMissed |= mShotPots == 0;
            if (scratch)
                spot();
            // Measured after the respot; besides marking a cleared table, it leaves mNear on the
            // ball closest to the cue ball for re-facing below.
            boolean cleared = nearest(0) == Float.MAX_VALUE;
            if (mMode != 3) {
                // Challenges end on the count of pocketed balls, not on a cleared table: 8 for
                // Make 8 and 15 for Make 15.
                if (mPocketed >= (mMode == 4 ? 8 : 15))
                    finishChallenge(true);
            } else if (mTwo < 0) {
                if (cleared) {
                    finished();
                    rack(15);
                }
            } else {
                // First to 4 and first to 8 go by the shooter's total; in 9-ball the key ball wins
                // for the shooter, while in 8-ball it wins only if the table is then clear, so
                // player 1 pocketing the 8 with ball 15 left makes player 2 the winner.
                int p = mPlayer, w = 0;
                mPots[p] += mShotPots;
                if (mTwo < 2 && mPots[p] >= (mTwo == 0 ? 4 : 8))
                    w = p;
                else if (mTwo >= 2 && mShotKey)
                    w = mTwo == 3 || cleared ? p : 3 - p;
                if (w > 0) {
                    mWinner = w;
                    setScore(5 + mTwo, w, mScores[5 + mTwo][w] + 1);
                    finished();
                } else if (mShotPots == 0 || scratch) {
                    // The turn passes from 1 to 2 or back on a shot that pockets nothing or
                    // scratches; a winning shot leaves mPlayer as it is.
                    mPlayer = 3 - p;
                }
            }
            // The aim turns to the nearest object ball; on a cleared table mNear names no ball on
            // the table, so this is skipped.
            if (getReFace() && !cleared)
                aim(mX[mNear] - mX[0], mY[mNear] - mY[0]);
        }

        private boolean checkTime() {
            // Only timed challenges with a running clock expire, and expiry zeroes mEnd, so this
            // fires once.
            boolean up = (mMode == 4 || mMode == 12) && mEnd > 0 && SystemClock.uptimeMillis() >= mEnd;
            if (up)
                finishChallenge(false);
            return up;
        }

        private void finishChallenge(boolean won) {
            mEnd = 0;
            mWon = won;
            mMode = 14;
            finished();
            if (!won)
                return;
            // A best of 0 means none yet; after that, only fewer shots replace it.
            if (mScores[0][mChallenge] == 0 || mShots < mScores[0][mChallenge])
                setScore(0, mChallenge, mShots);
            if (mChallenge == 4) {
                ach(4, mShots <= 8);
                ach(5, mMax <= 8);
                ach(6, mMin >= 8);
                ach(7, !mScratched);
                ach(9, !mMissed);
                ach(10, mPocketed == 9);
                ach(11, mPocketed >= 10);
            } else {
                ach(12, mShots <= 15);
                ach(13, !mScratched);
                ach(14, !mMissed);
            }
        }

        private void finished() {
            // Counts every finished game, won or lost, toward the game-count achievements.
            int games = mAch.getInt("games", 0) + 1;
            mAch.edit().putInt("games", games).commit();
            ach(8, true);
            ach(2, games >= 3);
            ach(3, games >= 5);
        }

        private void ach(int key, boolean earned) {
            // Achievements are only ever set, never cleared, so a later game can't remove one.
            if (earned)
                mAch.edit().putBoolean("ach_" + key, true).commit();
        }

        /**
         * Table units to screen pixels; PoolLiteTest also uses these to touch table points.
         */
        float sx(float x) { return mOX + x * mScale; }

        float sy(float y) { return mOY + y * mScale; }

        private void text(Canvas c, String s, float row) {
            // Each line is centred at mW / 2, the first on a baseline at (row + 0.6) tenths of the
            // height, the rest 1.3 text heights apart.
            String[] lines = s.split("\n");
            for (int i = 0; i < lines.length; i++)
                c.drawText(lines[i], mW / 2, (row + 0.6f) * mH / 10 + i * mPaint.getTextSize() * 1.3f, mPaint);
        }

        public void doDraw(Canvas c) {
            c.drawColor(Color.BLACK);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(18 * mDensity);
            // Mode 18 shows the same title list.
            if (mMode == 1 || mMode == 18) {
                for (int i = 0; i < TITLE.length; i++)
                    text(c, TITLE[i], i + 2);
            } else if (mMode == 10) {
                for (int i = 0; i < TWO.length; i++)
                    text(c, TWO[i] + "   P1: " + mScores[5 + i][1] + "   P2: " + mScores[5 + i][2], i + 2);
            } else if (mMode == 14) {
                int best = mScores[0][mChallenge];
                text(c, TITLE[mChallenge / 8 + 1] + (mWon ? "\nWon in " + mShots + " shots" : "\nTime up")
                        + "\nBest: " + (best == 0 ? "none" : best + " shots") + "\n\nTap to go on", 2);
            } else {
                drawTable(c);
            }
            if (mInst > 0) {
                // The help page dims whatever screen is under it.
                c.drawColor(0xC0000000);
                text(c, mHelp[mInst - 1] + "\n\nTap to go on", 3);
            }
        }

        private void drawTable(Canvas c) {
            mPaint.setColor(0xFF6B3A1E);
            c.drawRect(sx(-6), sy(-6), sx(W + 6), sy(L + 6), mPaint);
            mPaint.setColor(0xFF0A7A2A);
            c.drawRect(sx(0), sy(0), sx(W), sy(L), mPaint);
            mPaint.setColor(Color.BLACK);
            for (int p = 0; p < 6; p++)
                c.drawCircle(sx(POCKET_X[p]), sy(POCKET_Y[p]), P * mScale * 0.8f, mPaint);
            // The guide runs from the cue ball along the aim until its centre would reach a
            // cushion line, ignoring balls in the way; from (50, 150) aiming (0, -1), it ends at y
            // 2.5, a 147.5-unit line.
            if (getAimHelp() && !mShooting) {
                float t = mAimX == 0 ? Float.MAX_VALUE : ((mAimX > 0 ? W - BALL : BALL) - mX[0]) / mAimX;
                if (mAimY != 0)
                    t = Math.min(t, ((mAimY > 0 ? L - BALL : BALL) - mY[0]) / mAimY);
                mPaint.setColor(Color.WHITE);
                mPaint.setStrokeWidth(mDensity);
                c.drawLine(sx(mX[0]), sy(mY[0]), sx(mX[0] + mAimX * t), sy(mY[0] + mAimY * t), mPaint);
            }
            mPaint.setTextSize(BALL * mScale);
            boolean shadows = getDropshadows();
            for (int i = 0; i < 16; i++) {
                if (!mIn[i])
                    continue;
                mPaint.setColor(0x80000000);
                if (shadows)
                    c.drawCircle(sx(mX[i] + 0.8f), sy(mY[i] + 0.8f), BALL * mScale, mPaint);
                // Object balls take a hue of 24 degrees times their number, so 1 to 15 span 24 to
                // 360; the 8 is black.
                mPaint.setColor(i == 0 ? Color.WHITE : i == 8 ? Color.BLACK : Color.HSVToColor(new float[] { i * 24, 1, 1 }));
                c.drawCircle(sx(mX[i]), sy(mY[i]), BALL * mScale, mPaint);
                mPaint.setColor(i == 8 ? Color.WHITE : Color.BLACK);
                // Text one radius high, with its baseline half a radius below the centre, puts the
                // number about in the middle of the ball.
                c.drawText(i == 0 ? "" : "" + i, sx(mX[i]), sy(mY[i] + BALL / 2), mPaint);
            }
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(12 * mDensity);
            // Whole seconds left: 125 s shows 2:05, and with no clock it shows 0:00.
            long left = Math.max(0, mEnd - SystemClock.uptimeMillis()) / 1000;
            String s = mMode != 3 ? String.format("%d:%02d  Shots %d  In %d", left / 60, left % 60, mShots, mPocketed)
                    : mTwo < 0 ? "Practice" : "P1: " + mPots[1] + "  P2: " + mPots[2]
                    + (mWinner > 0 ? "  P" + mWinner + " wins!" : "  Turn: P" + mPlayer);
            c.drawText(s, mW / 2, mPaint.getTextSize(), mPaint);
        }
    }
}
