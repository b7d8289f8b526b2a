/*
 * Runs the main game screen as a single activity that forwards everything to one shared game
 * thread obtained from the layout's GameView. Touch events become aiming, cue-release and
 * screen-tap calls on that thread, and an options menu is rebuilt each time it opens from the
 * thread's current mode and settings. Selecting a menu item writes the opposite of the state that
 * item displayed, or moves a level setting to its next value. The Achievements list is read from
 * shared preferences and shown in a dialog. The lifecycle callbacks close the thread's database
 * helper and interrupt the thread.
 */
package com.lansalia.poollite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the view and the thread once onCreate has run; every other method reads mGameThread and
 * assumes onCreate set it.
 */
public class PoolLite extends Activity {

    /**
     * Menu item IDs are offsets from Menu.FIRST and are all distinct, so one switch in
     * onOptionsItemSelected can map each ID back to its action; a new ID must not reuse any of
     * these offsets.
     */
    private static final int MENU_EXIT = Menu.FIRST;

    private static final int MENU_SOUNDSON = Menu.FIRST + 2;

    private static final int MENU_SPLASHSCREEN = Menu.FIRST + 18;
    private static final int MENU_CLEAR_SCORES = Menu.FIRST + 19;
    private static final int MENU_CLEAR_2PFIRST4 = Menu.FIRST + 20;
    private static final int MENU_CLEAR_2PFIRST8 = Menu.FIRST + 21;
    private static final int MENU_CLEAR_2P8BALL = Menu.FIRST + 22;
    private static final int MENU_CLEAR_2P9BALL = Menu.FIRST + 23;

    private static final int MENU_SOUNDSOFF = Menu.FIRST + 4;
    private static final int MENU_ANIMATIONSON = Menu.FIRST + 71;
    private static final int MENU_ANIMATIONSOFF = Menu.FIRST + 72;
    private static final int MENU_SHADOWSON = Menu.FIRST + 73;
    private static final int MENU_SHADOWSOFF = Menu.FIRST + 74;
    private static final int MENU_RULES = Menu.FIRST + 84;
    private static final int MENU_HELP = Menu.FIRST + 85;
    private static final int MENU_AIMHELPON = Menu.FIRST + 169;
    private static final int MENU_AIMHELPOFF = Menu.FIRST + 170;
    private static final int MENU_REFACEON = Menu.FIRST + 69;
    private static final int MENU_REFACEOFF = Menu.FIRST + 70;
    private static final int MENU_FLICKON = Menu.FIRST + 209;
    private static final int MENU_FLICKOFF = Menu.FIRST + 210;
    private static final int MENU_FRICTIONLOW = Menu.FIRST + 499;
    private static final int MENU_FRICTIONNORMAL = Menu.FIRST + 500;
    private static final int MENU_FRICTIONHIGH = Menu.FIRST + 501;
    private static final int MENU_RESTITUTIONLOW = Menu.FIRST + 599;
    private static final int MENU_RESTITUTIONNORMAL = Menu.FIRST + 600;
    private static final int MENU_RESTITUTIONHIGH = Menu.FIRST + 601;

    private static final int MENU_VIEWTOS = Menu.FIRST + 800;
    private static final int MENU_VIEWUPDATES = Menu.FIRST + 801;


    private GameView mGameView;
    private GameView.GameThread mGameThread;
    /**
     * Set while the achievements dialog is requested from a tap, so repeated taps in mode 18 open
     * only one dialog until it is closed.
     */
    private boolean mListOpen = false;

    public static final String PREFS_NAME = "SelticePoolLite";

    /**
     * True when no touch is in progress; ACTION_DOWN clears it and ACTION_UP sets it again, so
     * doMakeMove runs once per press.
     */
    private boolean mReleased = true;
    /**
     * Holds the boolean returned by UserAgreement.show in onCreate, which is passed on to the game
     * thread.
     */
    private boolean mFirstRun = true;

    /**
     * Guards showAchievements itself, so a second call while its dialog is up does nothing; only
     * the dialog's Close button resets it.
     */
    private boolean mShowingMessage = false;

    /**
     * Each entry is "id___game___text" split on the triple underscore; the id selects the
     * preference key "ach_" + id, so ids need not follow array order, and the order here is the
     * order shown in the list.
     */
    private static final String[] Achievements = {
            "1___Any Game___Play Touch Pool 2D Lite",
            "8___Any Game___Finish 1 Game",
            "2___Any Game___Finish 3 Games",
            "3___Any Game___Finish 5 Games",
            "4___Make 8___Win in 8 Shots or Less",
            "5___Make 8___Pocket Balls 1 to 8",
            "6___Make 8___Pocket Balls 8 to 15",
            "7___Make 8___Win Without Scratching",
            "9___Make 8___Win Without Missing",
            "10___Make 8___Pocket 9 Balls",
            "11___Make 8___Pocket 10 or More Balls",
            "12___Make 15___Win in 15 Shots or Less",
            "13___Make 15___Win Without Scratching",
            "14___Make 15___Win Without Missing",
    };


    /**
     * Rebuilds the whole menu on every opening, since menu.clear() drops the previous items; which
     * items appear depends on the thread's game mode at that moment.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.clear();

        // Each on/off pair adds only the item that matches the current setting, and
        // onOptionsItemSelected turns the shown state into its opposite, e.g. with sounds on
        // MENU_SOUNDSON is shown and selecting it calls setSounds(false).
        if (mGameThread.getGameMode() == 3) {

            mGameThread.getBreak();

            if (mGameThread.getAimHelp()) {
                menu.add(0, MENU_AIMHELPON, 0, R.string.menu_aimhelpon);
            } else {
                menu.add(0, MENU_AIMHELPOFF, 0, R.string.menu_aimhelpoff);
            }

            if (mGameThread.getAnimations()) {
                menu.add(0, MENU_ANIMATIONSON, 0, R.string.menu_animationson);
            } else {
                menu.add(0, MENU_ANIMATIONSOFF, 0, R.string.menu_animationsoff);
            }

            if (mGameThread.getFlick()) {
                menu.add(0, MENU_FLICKON, 0, R.string.menu_flickon);
            } else {
                menu.add(0, MENU_FLICKOFF, 0, R.string.menu_flickoff);
            }

            if (mGameThread.getSounds()) {
                menu.add(0, MENU_SOUNDSON, 0, R.string.menu_soundson);
            } else {
                menu.add(0, MENU_SOUNDSOFF, 0, R.string.menu_soundsoff);
            }

            menu.add(0, MENU_RULES, 0, R.string.menu_rules);
            menu.add(0, MENU_HELP, 0, R.string.menu_help);

            if (mGameThread.getDropshadows()) {
                menu.add(0, MENU_SHADOWSON, 0, R.string.menu_dropshadowson);
            } else {
                menu.add(0, MENU_SHADOWSOFF, 0, R.string.menu_dropshadowsoff);
            }


            if (mGameThread.getReFace()) {
                menu.add(0, MENU_REFACEON, 0, R.string.menu_refaceon);
            } else {
                menu.add(0, MENU_REFACEOFF, 0, R.string.menu_refaceoff);
            }

            // Friction 0 shows the low item, 1 the normal item and any other value the high item.
            if (mGameThread.getFriction() == 0) {
                menu.add(0, MENU_FRICTIONLOW, 0, R.string.menu_frictionlow);
            } else if (mGameThread.getFriction() == 1) {
                menu.add(0, MENU_FRICTIONNORMAL, 0, R.string.menu_frictionnormal);
            } else {
                menu.add(0, MENU_FRICTIONHIGH, 0, R.string.menu_frictionhigh);
            }

            // Restitution uses the same 0, 1, other mapping as friction.
            if (mGameThread.getRestitution() == 0) {
                menu.add(0, MENU_RESTITUTIONLOW, 0, R.string.menu_restitutionlow);
            } else if (mGameThread.getRestitution() == 1) {
                menu.add(0, MENU_RESTITUTIONNORMAL, 0, R.string.menu_restitutionnormal);
            } else {
                menu.add(0, MENU_RESTITUTIONHIGH, 0, R.string.menu_restitutionhigh);
            }

            menu.add(0, MENU_SPLASHSCREEN, 0, R.string.menu_splashscreen);

        } else if (mGameThread.getGameMode() == 4 ||
                mGameThread.getGameMode() == 12 ||
                mGameThread.getGameMode() == 14
                ) {
            // Modes 4, 12 and 14 share one clear-scores item, which clears score set 0.
            menu.add(0, MENU_CLEAR_SCORES, 0, R.string.menu_clearchallenge);
            menu.add(0, MENU_SPLASHSCREEN, 0, R.string.menu_splashscreen);
        } else if (mGameThread.getGameMode() == 10) {
            // In mode 10 the four clear items map to score sets 5, 6, 7 and 8 in that order.
            menu.add(0, MENU_CLEAR_2PFIRST4, 0, R.string.menu_clear6);
            menu.add(0, MENU_CLEAR_2PFIRST8, 0, R.string.menu_clear7);
            menu.add(0, MENU_CLEAR_2P8BALL, 0, R.string.menu_clear8);
            menu.add(0, MENU_CLEAR_2P9BALL, 0, R.string.menu_clear9);
            menu.add(0, MENU_SPLASHSCREEN, 0, R.string.menu_splashscreen);
        }

        // Mode 1 is also the mode that the splash-screen item, the back button and the
        // achievements dialog switch to; only there are the terms and updates items offered.
        if (mGameThread.getGameMode() == 1) {
            menu.add(0, MENU_VIEWTOS, 0, R.string.viewtos);
            menu.add(0, MENU_VIEWUPDATES, 0, R.string.viewupdates);
        }

        // Exit is added last in every mode, so it is the one item that is always present.
        menu.add(0, MENU_EXIT, 0, R.string.menu_exit);

        return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every known ID and false otherwise, so the framework gets unhandled
        // items back.
        switch (item.getItemId()) {
            case MENU_EXIT:
                finish();
                return true;
            case MENU_VIEWTOS:
                UserAgreement.show(this, true);
                return true;
            case MENU_VIEWUPDATES:
                Updates.show(this, true);
                return true;
            // Each toggle writes the opposite of the state its item stood for, because
            // onPrepareOptionsMenu shows the item matching the current state.
            case MENU_SOUNDSOFF:
                mGameThread.setSounds(true);
                return true;
            case MENU_SOUNDSON:
                mGameThread.setSounds(false);
                return true;
            case MENU_RULES:
                mGameThread.showRules();
                return true;
            case MENU_ANIMATIONSON:
                mGameThread.setAnimations(false);
                return true;
            case MENU_ANIMATIONSOFF:
                mGameThread.setAnimations(true);
                return true;
            case MENU_SHADOWSON:
                mGameThread.setDropshadows(false);
                return true;
            case MENU_SHADOWSOFF:
                mGameThread.setDropshadows(true);
                return true;
            case MENU_HELP:
                mGameThread.setInstScreens();
                return true;
            case MENU_SPLASHSCREEN:
                mGameThread.setGameMode(1);
                return true;
            case MENU_CLEAR_SCORES:
                mGameThread.clearScores(0);
                return true;
            case MENU_CLEAR_2PFIRST4:
                mGameThread.clearScores(5);
                return true;
            case MENU_CLEAR_2PFIRST8:
                mGameThread.clearScores(6);
                return true;
            case MENU_CLEAR_2P8BALL:
                mGameThread.clearScores(7);
                return true;
            case MENU_CLEAR_2P9BALL:
                mGameThread.clearScores(8);
                return true;
            case MENU_AIMHELPON:
                mGameThread.setAimHelp(false);
                return true;
            case MENU_AIMHELPOFF:
                mGameThread.setAimHelp(true);
                return true;
            case MENU_REFACEON:
                mGameThread.setReFace(false);
                return true;
            case MENU_REFACEOFF:
                mGameThread.setReFace(true);
                return true;
            case MENU_FLICKON:
                mGameThread.setFlick(false);
                return true;
            case MENU_FLICKOFF:
                mGameThread.setFlick(true);
                return true;
            // Friction cycles rather than being picked directly: the item shown for level 0 sets
            // 1, the one for 1 sets 2, and the one for any other level sets 0, so low goes to
            // normal, normal to high and high to low.
            case MENU_FRICTIONLOW:
                mGameThread.setFriction(1);
                return true;
            case MENU_FRICTIONNORMAL:
                mGameThread.setFriction(2);
                return true;
            case MENU_FRICTIONHIGH:
                mGameThread.setFriction(0);
                return true;
            // Restitution cycles in the same order as friction: 0 to 1, 1 to 2, other to 0.
            case MENU_RESTITUTIONLOW:
                mGameThread.setRestitution(1);
                return true;
            case MENU_RESTITUTIONNORMAL:
                mGameThread.setRestitution(2);
                return true;
            case MENU_RESTITUTIONHIGH:
                mGameThread.setRestitution(0);
                return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Show the terms of service

        mFirstRun = UserAgreement.show(this, false);
        // Starts out released, so the first ACTION_DOWN is accepted.
        mReleased = true;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // Get the view from the XML

        mGameView = findViewById(R.id.gameview);
        mGameThread = mGameView.getThread();
        // The thread gets the first-run flag before any touch or menu event can reach it.
        mGameThread.setFirstRun(mFirstRun);

        // The window is made fullscreen only when the thread reports the toolbar as off.
        if (!mGameThread.getToolbar())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Passes the display's pixel size and density, so the thread can size its drawing from the
        // real screen rather than waiting for a surface callback.
        mGameThread.setSurfaceSizeNew(dm.widthPixels, dm.heightPixels, dm.density);

        // Handle touch events

        mGameView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Without this guard a second ACTION_DOWN before ACTION_UP would call
                    // doMakeMove again for the same press.
                    if (mReleased) {
                        mReleased = false;
                        mGameThread.doMakeMove(event.getX(), event.getY());
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mGameThread.moveFXY(event.getX(), event.getY(), false);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mGameThread.doDropCue(event.getX(), event.getY());
                    // The mode is read after doDropCue, so a tap that changed the mode is already
                    // reflected here.
                    int gm = mGameThread.getGameMode();

                    // The bundle flag is tested before the single-app flag, so if both were set
                    // only the bundle page opens on this release, and its flag is cleared before
                    // the store listing is opened through an ACTION_VIEW intent.
                    if (mGameThread.getLoadMarketBundle()) {
                        mGameThread.setLoadMarketBundle(false);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lansalia.gamebundle")));
                    } else if (mGameThread.getLoadMarket()) {
                        mGameThread.setLoadMarket(false);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lansalia.pool")));
                    } else if (gm == 18) {
                        if (!mListOpen) {
                            mListOpen = true;
                            showAchievements();
                        }
                    }

                    // Reset on every ACTION_UP, whatever branch ran, so the next press is
                    // accepted.
                    mReleased = true;
                }

                return true;
            }

        });
    }

    /**
     * Fills one list row per Achievements entry and shows it in a dialog that cannot be dismissed
     * except through its Close button.
     */
    public void showAchievements() {
        if (!mShowingMessage) {
            mShowingMessage = true;

            LayoutInflater factory = LayoutInflater.from(this);
            factory.inflate(R.layout.achievements, null);

            SimpleAdapter adapter;

            // The keys in from are matched by position to the view IDs in to, so "completed" goes
            // to TextView03, "game" to TextView01 and "achievement" to TextView02 in the row
            // layout.
            String[] from = { "completed", "game", "achievement" };
            int[] to = { R.id.TextView03, R.id.TextView01, R.id.TextView02 };

            ListView lv = findViewById(R.id.ListView01);

            List<HashMap<String, String>> fillMaps;

            SharedPreferences settings = getSharedPreferences("Achievements", MODE_PRIVATE);
            mGameThread.getIsNewVer();
            String[] all;

            fillMaps = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < Achievements.length; i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                // For "4___Make 8___Win in 8 Shots or Less" this gives all = {"4", "Make 8", "Win
                // in 8 Shots or Less"}, and the row is marked when the boolean "ach_4" is true.
                all = Achievements[i].split("___");

                // Row 0 is always marked "+", whatever its stored flag; a missing key counts as
                // not completed because the default passed is false.
                if (settings.getBoolean("ach_" + all[0], false) || i == 0)
                    map.put("completed", "+");
                else
                    map.put("completed", " ");

                map.put("game", all[1]);
                map.put("achievement", all[2]);
                fillMaps.add(map);
            }


            // Each map in fillMaps becomes one row of R.layout.listview, in array order.
            adapter = new SimpleAdapter(this, fillMaps, R.layout.listview, from, to);

            // The adapter gets a null click listener, so tapping a row does nothing; only the
            // button closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Achievements")
                    .setCancelable(false)
                    .setAdapter(adapter, null)
                    .setPositiveButton("Close",
                    new DialogInterface.OnClickListener() {
                        // Clears both guards so the list can be opened again, and returns the game
                        // to mode 1.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mShowingMessage = false;
                            mGameThread.setGameMode(1);
                            mListOpen = false;
                        }
                    }
            )
                    .show();
        }
    }

    public void onDestroy() {
        super.onDestroy();
        mGameThread.myDbHelper.close();
        mGameThread.interrupt();
        System.exit(0);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mGameThread.myDbHelper.close();
        mGameThread.interrupt();
    }

    public void onStop() {
        super.onStop();
        mGameThread.myDbHelper.close();
        mGameThread.interrupt();
        System.exit(0);
    }

    protected void onPause() {
        super.onPause();
        mGameThread.myDbHelper.close();
        mGameThread.interrupt();
        System.exit(0);
    }

    /**
     * Only handles the first back-key event of a press; a repeat count above 0 falls through to
     * the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            int gm = mGameThread.getGameMode();

            // In mode 1 back is passed to the default handler, so it behaves as the platform's
            // back action for the activity.
            if (gm == 1) {
                return super.onKeyDown(keyCode, event);
            } else if (gm == 3) {
                mGameThread.backButton();
            } else {
                // In any other mode the countdown is stopped before the mode is set to 1, and true
                // is returned so the activity stays open.
                mGameThread.stopCountdown();
                mGameThread.setGameMode(1);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
