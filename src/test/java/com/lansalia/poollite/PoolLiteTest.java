/*
 * Drives the whole app under Robolectric: each test launches the activity, answers the terms and
 * pages off the help, then taps rows, shoots on the table and picks menu items by title, asserting
 * on the game thread's package-visible fields. Each touch also redraws to an off-screen 320 by 470
 * bitmap, so doDraw runs on every state a test reaches. Shots usually run with animations off, so
 * a release finishes the shot before the next assertion.
 */
package com.lansalia.poollite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class PoolLiteTest {

    private PoolLite activity;
    private GameView view;
    private GameView.GameThread game;

    /** Starts the app as the launcher does, answers any terms, pages through any help. */
    private AlertDialog launch(int answer) {
        ShadowAlertDialog.reset();
        activity = Robolectric.buildActivity(PoolLite.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        view = activity.findViewById(R.id.gameview);
        game = view.getThread();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        if (terms != null)
            click(terms, answer);
        // Any tap advances the help, and the count wraps to 0 after the last page.
        while (game.mInst > 0)
            tap(0, 0);
        return terms;
    }

    private AlertDialog launch() {
        return launch(AlertDialog.BUTTON_POSITIVE);
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        game.doDraw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void row(int i) {
        // With the view 470 px high, y = (i + 2.5) * 47 lands in the middle of tenth i + 2, which
        // doMakeMove reads as row i.
        tap(160, (i + 2.5f) * 47);
    }

    private void shoot(float x, float y) {
        // Press, drag and release all at one point: with flick off, this aims from the cue ball at
        // that point and shoots with their distance as the pull.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
            touch(action, game.sx(x), game.sy(y));
    }

    /** Pockets ball b in a corner, ball 15 left on the table. */
    private void pot(int b) {
        // With only ball 15 elsewhere, the line from the cue ball at (25, 175) through ball b at
        // (12, 188) runs into the corner pocket at (0, 200), and the pull of about 35 units gives
        // a speed of 0.88; ball 15 keeps the table from being cleared, unless b is 15 itself.
        Arrays.fill(game.mIn, false);
        place(15, 50, 50);
        place(b, 12, 188);
        place(0, 25, 175);
        shoot(0, 200);
    }

    private void place(int b, float x, float y) {
        game.mIn[b] = true;
        game.mX[b] = x;
        game.mY[b] = y;
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The menu as it opens, by title. */
    private Map<String, MenuItem> menu() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        Map<String, MenuItem> items = new LinkedHashMap<>();
        for (int i = 0; i < menu.size(); i++)
            items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        return items;
    }

    private void select(String title) {
        assertTrue(title, activity.onOptionsItemSelected(menu().get(title)));
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launchShowsTermsThenTitleAndItsMenu() {
        assertNotNull(launch());
        assertEquals(1, game.getGameMode());
        assertEquals(Arrays.asList("View terms", "View updates", "Exit"), new ArrayList<>(menu().keySet()));
        select("View updates");
        assertEquals(activity.getString(R.string.updates), message());
    }

    @Test
    public void termsStayInForceUntilAccepted() {
        launch(AlertDialog.BUTTON_NEGATIVE);
        // Declining finishes the activity and stores nothing, so the next launch shows the terms
        // again; once they are accepted, a third launch shows none.
        assertTrue(activity.isFinishing());
        assertNotNull(launch());
        assertNull(launch());
        assertEquals(0, game.mInst);
    }

    @Test
    public void tableMenuSettingsRulesHelpAndBack() {
        launch();
        row(0);
        List<String> settings = new ArrayList<>(menu().keySet());
        // Toggles every setting listed as name: value; after a relaunch none of those titles
        // should reappear, since each new value was stored.
        for (String title : settings)
            if (title.contains(": "))
                select(title);
        select("Rules");
        assertEquals(activity.getString(R.string.rules), message());
        select("Help");
        assertEquals(1, game.mInst);
        launch();
        row(0);
        for (String title : menu().keySet())
            assertFalse(title, title.contains(": ") && settings.contains(title));
        back();
        assertEquals(1, game.getGameMode());
    }

    @Test
    public void aimedShotPocketsABall() {
        launch();
        row(0);
        // The checks below need the shot over on release, which happens only with animations off.
        select("Animations: on");
        assertTrue(game.getBreak());
        pot(1);
        assertFalse(game.mIn[1]);
        assertTrue(game.mIn[0] && !game.getBreak());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        pot(15); // the last ball: a new rack
        assertTrue(game.mIn[1] && game.getBreak());
    }

    @Test
    public void shotRules() {
        launch();
        row(0);
        game.setAnimations(false);
        Arrays.fill(game.mIn, false);
        place(15, 50, 50);
        // A pocketed cue ball is respotted on the head spot.
        place(0, 10, 190);
        // The cue ball drops into the corner pocket at (0, 200) and is respotted at (50, 150),
        // ball 15 being far from the spot.
        shoot(-5, 205);
        assertTrue(game.mIn[0] && game.mScratched);
        assertEquals(150, game.mY[0], 0);
        // More friction stops the same shot sooner.
        float[] run = new float[3];
        for (int f = 0; f < 3; f++) {
            game.setFriction(f);
            place(0, 50, 150);
            // A 20-unit pull gives a speed of 0.5, which runs 24.75, 12.25 and 6 units at the
            // three friction values.
            shoot(50, 130);
            run[f] = 150 - game.mY[0];
        }
        assertTrue(run[0] > run[1] && run[1] > run[2] && run[2] > 0);
        // Less restitution keeps less speed off the cushion.
        for (int r = 0; r < 3; r += 2) {
            // Friction stays at its highest from the loop above; a 40-unit pull sends the cue ball
            // left at speed 1, and the lower restitution keeps less of what is left at the
            // cushion.
            game.setRestitution(r);
            place(0, 20, 150);
            shoot(-20, 150);
            run[r] = game.mX[0];
        }
        assertTrue(run[0] > 2.5f && run[0] < run[2]);
    }

    @Test
    public void make8WonRecordedClearedAndListed() {
        launch();
        row(1);
        game.setAnimations(false);
        // Each pot is one shot pocketing one ball, so the challenge is won in 8 shots, and 8
        // becomes the stored best.
        for (int b = 1; b <= 8; b++)
            pot(b);
        assertEquals(14, game.getGameMode());
        assertEquals(8, game.mScores[0][4]);
        select("Clear challenge scores");
        assertEquals(0, game.mScores[0][4]);
        tap(0, 0);
        row(4);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = list.getListView().getAdapter();
        String marks = "";
        for (int i = 0; i < rows.getCount(); i++)
            marks += ((Map<?, ?>) rows.getItem(i)).get("completed");
        assertEquals("++  ++ ++     ", marks);
        click(list, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, game.getGameMode());
    }

    @Test
    public void backStopsTheCountdownAndTimeRunsOut() {
        launch();
        row(1);
        back();
        assertEquals(1, game.getGameMode());
        assertEquals(0, game.mEnd);
        row(2);
        // Three minutes of uptime reach mEnd, so the next tap's checkTime ends the challenge as
        // lost.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        tap(0, 0);
        assertEquals(14, game.getGameMode());
        assertFalse(game.mWon);
    }

    @Test
    public void twoPlayerGamesWonRecordedAndCleared() {
        launch();
        // Row 3 opens the two-player list, whose row 0 starts first to 4 with player 1 to shoot.
        row(3);
        row(0);
        game.setAnimations(false);
        // At the default friction, a 10-unit pull gives a speed of 0.25, which stops about 3 units
        // on, short of the rack, so nothing is pocketed.
        shoot(50, 140);
        assertEquals(2, game.mPlayer); // a miss passes the turn
        // Player 2 keeps the turn while potting, reaching 4 balls and a win counted in slot 5.
        for (int b = 1; b <= 4; b++)
            pot(b);
        assertEquals(1, game.mScores[5][2]);
        tap(0, 0);
        select("Clear 2P first to 4");
        assertEquals(0, game.mScores[5][2]);
        // Row 2 starts 8-ball with player 1 to shoot, so the win goes to player 2.
        row(2);
        pot(8); // the 8 before the rest loses
        assertEquals(1, game.mScores[7][2]);
    }
}
