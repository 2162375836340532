/*
 * Shows a table of per-hand scores for four seats, read from the app preferences with the newest
 * hand first, followed by a blank spacer row and a totals row. The content is shown only when two
 * stages have both finished: decoding the background image on a worker thread, and handling the
 * first screen-size broadcast, which sizes the layout and fills the table. finishParallelStage
 * counts the two stages on the UI thread and shows the layout on the second. The back key is
 * ignored until a table has been built.
 */
package com.quameto.android.hearts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;

import java.util.Vector;

public class ScoreTableV3 extends SolitaireStubActivity {
    Context ctx;
    TableLayout scoresTable;
    TableLayout scoresTableTotal;
    ScrollView scrollView;
    MaterialButton buttonOK;
    DisplayMetrics metrics;

    ConstraintLayout mainLayout;
    CardGameApplication.SolitairePreferences prefs;
    /**
     * Set for each row in displayResults and read in createAddTableRow, so only the newest hand's
     * row gets the rounded border background.
     */
    boolean isFirstRow = false;
    boolean isPlayerWon = false;
    Handler handler = new Handler();
    /**
     * Index 0 is the user, then west, north and east, in the order getResults reads them.
     */
    String names[] = {null,null,null,null};
    int total[] = { 0, 0, 0, 0 };
    /**
     * Each entry is the hand number followed by the scores in display order: stored seat 3 in the
     * player column, then seats 0, 1 and 2.
     */
    Vector<int[]> scoresVector = new Vector<>();
    /**
     * When true, the OK button is given the next-deal label; the click still only closes the
     * activity.
     */
    boolean needRenameOK = false;
    private static final float textSizeMinimal = 8;
    /**
     * Static and shared by all instances. tuneLayout sets it and createColumnTextView reads it, so
     * tuneLayout must run before displayResults.
     */
    private static float textSizeTable;
    Bitmap backgroundBitmap;
    /**
     * The width and height are set only from broadcast extras and stay 0 until then, which would
     * give zero-width columns.
     */
    private int SCREEN_WIDTH;
    private int SCREEN_HEIGHT;

    private final Runnable _handleScreenSizeChange = this::handleScreenSizeChange;
    /**
     * False by default, so back presses are swallowed until the first size change has rebuilt the
     * table.
     */
    boolean _isBackKeyEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ctx is assigned before loadBackground because the worker thread passes ctx when it
        // decodes the file.
        ctx = this;
        prefs = CardGameApplication.getAppPrefs();
        loadBackground();

        Window window = getWindow();
        window.setNavigationBarColor(0x01fffFFf);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final WindowManager.LayoutParams attributes = window.getAttributes();
            // On P and later, content may extend into the display cutout on the short edges.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                needRenameOK = extras.getBoolean("SCORE_NEEDRENAMEOK");
            } catch (Exception e) {
                // ignore
            }
        }

        // This transparent placeholder is replaced right away by tuneLayoutAndFillTable.
        View initView = new View(ctx);
        initView.setBackgroundColor(0x00000000); //transparent background for initial view
        initView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(initView);
        // All table sizing and filling is done from this receiver; it is unregistered in
        // onDestroy.
        CardGameApplication.getLbm().registerReceiver(screenSizeChangedReceiver, new IntentFilter("com.quameto.android.hearts.changedConstraint"));
        tuneLayoutAndFillTable();
    }

    @Override
    protected void onPause() {
        View progressView = findViewById(R.id.startProgress);
        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dropping the reference lets the decoded bitmap be collected if it was never handed to
        // the window.
        backgroundBitmap = null;
        CardGameApplication.getLbm().unregisterReceiver(screenSizeChangedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press, so the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && !_isBackKeyEnabled)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Created on first use and refreshed on every broadcast; createAddTableRow reads
            // metrics.xdpi for the totals rows.
            if (metrics == null) {
                metrics = new DisplayMetrics();
            }
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Bundle b = intent.getExtras();
            if (b != null) {
                try {
                    // getInt returns 0 for a missing key. When the bundle is null, the old width
                    // and height are kept.
                    SCREEN_WIDTH =  b.getInt("width");
                    SCREEN_HEIGHT = b.getInt("height");
                } catch (Exception e) {}
            }
            _handleScreenSizeChange.run();
        }
    };

    private void handleScreenSizeChange() {
        // Back is blocked while the rows are being rebuilt.
        _isBackKeyEnabled = false;
        tuneLayout(SCREEN_WIDTH, SCREEN_HEIGHT);
        // Both tables are cleared because displayResults only appends rows. Without this, every
        // size change would add the rows again. The scores themselves were loaded once, in
        // onCreate.
        scoresTable.removeAllViews();
        scoresTableTotal.removeAllViews();
        displayResults();

        _isBackKeyEnabled = true;
        // Only the first size change counts as a stage; later ones skip the reveal step.
        if (!screenSizeStageFinished) {
            screenSizeStageFinished = true;
            finishParallelStage();
        }
    }
    /**
     * Counts finished stages. The background thread and the first size change each add one, in
     * either order, both on the UI thread.
     */
    private int parallelInitStageCount = 0;
    private boolean screenSizeStageFinished = false;

    private void finishParallelStage() {
        // Only the call that brings the count to exactly 2 shows the content. Later calls raise it
        // past 2 and do nothing.
        if (++parallelInitStageCount == 2) {
            // Both tasks finished
            if (backgroundBitmap != null) {
                // The decoded image becomes the window background. The field is then cleared so
                // onDestroy has nothing left to release.
                getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
                backgroundBitmap = null;
            }

            //everything is set, displaying content
            mainLayout.setVisibility(View.VISIBLE);
            View progressView = findViewById(R.id.startProgress);
            if (progressView != null) {
                progressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void tuneLayoutAndFillTable() {
        /* layout setup */

        setContentView(R.layout.activity_scoretablev3);
        mainLayout = findViewById(R.id.scoretableLayoutV3);
        scoresTable = findViewById(R.id.tableContent);
        scoresTableTotal = findViewById(R.id.tableContentTotal);
        scrollView = findViewById(R.id.scrollView);
        buttonOK = findViewById(R.id.buttonOK);
        // OK always closes the activity, whatever label it shows.
        buttonOK.setOnClickListener(view -> closeActivity());

        //fill the table
        if (needRenameOK) {
            buttonOK.setText(R.string.nextDealBut);
        } else {
            buttonOK.setText(R.string.okBut);
        }
        // Only loads names, scores and totals into fields; the rows are drawn later, when a size
        // change arrives.
        getResults();
    }

    private void loadBackground() {
        new Thread("Hearts.ScoreTableV3.loadBackground") {
            @Override
            public void run() {
                try {
                    // The backup file is preferred. An empty name means neither file exists and
                    // there is no custom background.
                    String filename = "";
                    if (getFileStreamPath("customBackgroundBackup2.jpg").exists()) {
                        filename = "customBackgroundBackup2.jpg";
                    } else if (getFileStreamPath("customBackground.jpg").exists()) {
                        filename = "customBackground.jpg";
                    }
                    if (!filename.equals("")) {
                        backgroundBitmap = MyBitmap.decodeFile(ctx,filename);
                    } else {
                        backgroundBitmap = null;
                    }
                } catch (Throwable e) {
                    backgroundBitmap = null;
                }
                // finishParallelStage changes views and the shared counter, so it is posted to the
                // UI thread.
                runOnUiThread(() -> finishParallelStage());
            }
        }.start();
    }

    private void setAdaptiveTextSizeTextView(View v, float textSize) {
        if (v == null) {
            return;
        }
        // Any non-null view passed in must be an AppCompatTextView, or the cast throws.
        AppCompatTextView view = (AppCompatTextView) v;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
    private void tuneLayout(int width, int height) {
        int screenSize = Math.max(width, height);
        int screenSmallSize = Math.min(width, height);

        // The text size follows the longer side. At 1080x2340 (portrait) the scale is 7.3125,
        // giving 8*1.25*7.3125 = 73.125 px; at 2340x1080 (landscape) it gives 58.5 px.
        final float scale = screenSize / 320f;
        textSizeTable = width>height ?
                textSizeMinimal * scale : textSizeMinimal * 1.25f * scale;

        AppCompatTextView headerView[] = {
                findViewById(R.id.tableHeaderHand),
                findViewById(R.id.tableHeaderPlayer),
                findViewById(R.id.tableHeaderWest),
                findViewById(R.id.tableHeaderNorth),
                findViewById(R.id.tableHeaderEast)
        };

        for (int i=0; i< headerView.length; i++) {
            setAdaptiveTextSizeTextView(headerView[i], textSizeTable);
        }

        MaterialButton okButView = findViewById(R.id.buttonOK);
        // The button follows the shorter side: 1080/320 = 3.375 gives 54 px text, padding
        // round(10.8) = 11 and a corner radius of 27.
        final float scaleButton = screenSmallSize / 320f;
        float buttonTextSize = 16f * scaleButton;
        float buttonPaddingNorm = buttonTextSize * 0.2f;
        int buttonPaddingLeft = Math.round(buttonPaddingNorm);
        int buttonPaddingRight = Math.round(buttonPaddingNorm);

        okButView.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        okButView.setPadding(buttonPaddingLeft,0, buttonPaddingRight,0);
        okButView.setCornerRadius(Math.round(8 * scaleButton));

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) okButView.getLayoutParams();
        // At 1080x2340 the button is (int)177.12 = 177 px wide and (int)112.32 = 112 px high.
        lp.width = (int)(0.164f * width);
        lp.height = (int)(0.104f * screenSmallSize);
        okButView.setLayoutParams(lp);
    }

    /**
     * turn is the 1-based hand number, but the preference keys are 0-based, hence the decrement
     * after storing it. Missing keys read as 0.
     */
    void addScoresToVector(int turn) {
        int[] scores = new int[5];
        scores[0] = turn;
        turn--;
        final int score0 = prefs.getInt("Score0Turn" + turn, 0);
        final int score1 = prefs.getInt("Score1Turn" + turn, 0);
        final int score2 = prefs.getInt("Score2Turn" + turn, 0);
        scores[1] = prefs.getInt("Score3Turn" + turn, 0);
        scores[2] = score0;
        scores[3] = score1;
        scores[4] = score2;

        scoresVector.add(scores);
    }

    void getScoresByTurns() {
        // With no stored count, one hand is shown. Counting down puts the newest hand first in the
        // vector.
        int turn = prefs.getInt("Turns", 1);

        for (int i = turn; i >= 1; i--) {
            addScoresToVector(i);
        }
    }

    private void getResults() {
        String name;

        // Each name falls back to its default string resource when no name is stored.
        name = prefs.getString(getString(R.string.prefsUserName),getString(R.string.pref_NameHumanDef));
        names[0] = name;
        name = prefs.getString(getString(R.string.prefsWestName),getString(R.string.pref_NameWestDef));
        names[1] = name;
        name = prefs.getString(getString(R.string.prefsNorthName),getString(R.string.pref_NameNorthDef));
        names[2] = name;
        name = prefs.getString(getString(R.string.prefsEastName),getString(R.string.pref_NameEastDef));
        names[3] = name;

        getScoresByTurns();

        for (int i = 0; i < 4; i++) {
            total[i] = prefs.getInt(String.format("Total%d", i), 0);
        }
    }

    void createAddTableRow(
            AppCompatTextView hand,
            AppCompatTextView player,
            AppCompatTextView west,
            AppCompatTextView north,
            AppCompatTextView east,
            boolean isTotal) {
        createAddTableRow(hand, player, west, north, east, isTotal, false);
    }

    void createAddTableRow(
            AppCompatTextView hand,
            AppCompatTextView player,
            AppCompatTextView west,
            AppCompatTextView north,
            AppCompatTextView east,
            boolean isTotal, boolean extend) {
        final TableRow row = new TableRow(this);

        if (hand != null) {
            hand.setGravity(Gravity.CENTER);
            // The hand column takes 10% of the width and each seat 20.9%, 93.6% in total; at a
            // width of 1080 that is 108 and 225 px.
            hand.setMinimumWidth((int)(0.1*SCREEN_WIDTH));
            hand.setMaxWidth((int)(0.1*SCREEN_WIDTH));
            if (isTotal) {
                hand.setMaxLines(1);
            }
            row.addView(hand);
        }

        if (player != null) {
            player.setGravity(Gravity.CENTER);
            player.setMinimumWidth((int)(0.209*SCREEN_WIDTH));
            player.setMaxWidth((int)(0.209*SCREEN_WIDTH));
            row.addView(player);
        }

        if (west != null) {
            west.setGravity(Gravity.CENTER);
            west.setMinimumWidth((int)(0.209*SCREEN_WIDTH));
            west.setMaxWidth((int)(0.209*SCREEN_WIDTH));
            row.addView(west);
        }

        if (north != null) {
            north.setGravity(Gravity.CENTER);
            north.setMinimumWidth((int)(0.209*SCREEN_WIDTH));
            north.setMaxWidth((int)(0.209*SCREEN_WIDTH));
            row.addView(north);
        }

        if (east != null) {
            east.setGravity(Gravity.CENTER);
            east.setMinimumWidth((int)(0.209*SCREEN_WIDTH));
            east.setMaxWidth((int)(0.209*SCREEN_WIDTH));
            row.addView(east);
        }

        if (isTotal) {
            // xdpi/160 is rounded and then tripled: xdpi 420 gives round(2.625) = 3, so 9 px. Only
            // the extended totals row gets this as negative top padding.
            final int dp = 3 * Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
            if (extend) {
                row.setPadding(0, -dp, 0, 0);
            }
            scoresTableTotal.addView(row);
        } else {
            if(isFirstRow) {
                row.setBackgroundResource(R.drawable.table_rounded_border_textview);
                row.setContentDescription("the first row");
            }
            // The 8 px vertical padding is in raw pixels and does not scale with density.
            row.setPadding(0, 8, 0, 8);
            scoresTable.addView(row);
        }
    }

    AppCompatTextView createColumnTextView(String column) {
        AppCompatTextView view = new AppCompatTextView(this);
        view.setText(column);
        TextViewCompat.setTextAppearance(view, R.style.StatTableMainText);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTable);
        return view;
    }


    private void displayPlayerName(int index, int viewId) {
        final AppCompatTextView textView = findViewById(viewId);
        if (textView == null) {
            return;
        }

        textView.setText(names[index]);
    }

    private void displayResults() {
        int[] scores;
        int j, size;

        displayPlayerName(0, R.id.tableHeaderPlayer);
        displayPlayerName(1, R.id.tableHeaderWest);
        displayPlayerName(2, R.id.tableHeaderNorth);
        displayPlayerName(3, R.id.tableHeaderEast);

        // With an empty vector only the header names are shown; there is no spacer or totals row.
        size = scoresVector.size();
        if(size > 0) {
            for (int i = 0; i < size; i++) {
                isFirstRow = i == 0;
                scores = scoresVector.elementAt(i);
                // j reaches 5 only when the player-column score is not greater than any seat's
                // score, that is, the lowest or tied for lowest; j = 1 compares the score with
                // itself.
                for (j = 1; j < 5; j++) {
                    if (scores[1] > scores[j]) {
                        break;
                    }
                }
                isPlayerWon = (j == 5);
                AppCompatTextView turnColumn = createColumnTextView(Integer.toString(scores[0]));
                AppCompatTextView score0Column = createColumnTextView(Integer.toString(scores[1]));
                AppCompatTextView score1Column = createColumnTextView(Integer.toString(scores[2]));
                AppCompatTextView score2Column = createColumnTextView(Integer.toString(scores[3]));
                AppCompatTextView score3Column = createColumnTextView(Integer.toString(scores[4]));

                createAddTableRow(turnColumn, score0Column, score1Column, score2Column, score3Column,
                        false);
            }
            // The blank spacer row and the totals row go to the separate totals table, so they do
            // not scroll with the hand rows.
            createAddTableRow(
                    createColumnTextView(" "), createColumnTextView(" "),
                    createColumnTextView(" "), createColumnTextView(" "),
                    createColumnTextView(" "),
                    true);
            // The totals follow the same column mapping as the hands: stored total 3 goes under
            // the player and totals 0 to 2 under west, north and east.
            createAddTableRow(
                    createColumnTextView(getString(R.string.gameover_sum)),
                    createColumnTextView(String.format("%d", total[3])),
                    createColumnTextView(String.format("%d", total[0])),
                    createColumnTextView(String.format("%d", total[1])),
                    createColumnTextView(String.format("%d", total[2])),
                    true, true);
        }
    }

    private void closeActivity() {
        finish();
    }
}
