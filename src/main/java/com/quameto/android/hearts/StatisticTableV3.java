/*
 * Shows a table of win and game counts with win ratios for four rule sets and a total row, read
 * from the app preferences, and lets the user erase them. Startup runs three stages side by side:
 * a thread decodes a custom background image, a posted runnable inflates the layout and fills the
 * table, and a local broadcast delivers the screen size. Each stage reports to
 * finishParallelStage, which reveals the layout after the third report. tuneLayout scales text and
 * buttons from the screen size. Clearing removes the preference keys and posts a refill, and the
 * back key is blocked until that refill has run.
 */
package com.quameto.android.hearts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;

import java.text.DecimalFormat;
import java.util.Arrays;

public class StatisticTableV3 extends SolitaireStubActivity {

    /**
     * While false, the back key is swallowed. fillTable sets it true, while showTable and
     * clearStatistics reset it, so onResume also reads it as a sign that a refill has not yet run.
     */
    boolean _isBackKeyEnabled = false;
    Bitmap backgroundBitmap;
    ConstraintLayout mainLayout;

    MaterialButton buttonOK, buttonClear;

    Context ctx;

    /**
     * STATNUM counts only the summed columns (win, total), so statTotal has no percent slot. The
     * string arrays get STATNUM+1 slots so that FIELD_STAT_PERCENT (2) fits.
     */
    final int STATNUM = 2, FIELD_STAT_WIN = 0, FIELD_STAT_TOTAL = 1, FIELD_STAT_PERCENT = 2;

    /**
     * Rows 0..3 follow the order of the getStatistics calls, and columns are indexed by the
     * FIELD_STAT_* constants.
     */
    String[][] statArray = new String[4][STATNUM+1];
    int[] statTotal = new int[STATNUM];
    String[] statTotalStr = new String[STATNUM+1];

    Handler handler = new Handler();

    SharedPreferences.Editor editor;
    CardGameApplication.SolitairePreferences prefs;

    private final Runnable _handleScreenSizeChange = this::handleScreenSizeChange;

    private int SCREEN_WIDTH, SCREEN_HEIGHT;

    /**
     * Without extras, the previous size values are kept (zero before the first broadcast) and the
     * layout is still retuned with them.
     */
    private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                try {
                    // Bundle.getInt returns 0 for an absent key, so a partial bundle can yield a
                    // zero dimension.
                    SCREEN_WIDTH  = extra.getInt("width");
                    SCREEN_HEIGHT = extra.getInt("height");
                } catch (Exception ignored) { }
            }
            _handleScreenSizeChange.run();
        }
    };

    /**
     * Each of the three stages calls finishParallelStage once: the background thread,
     * tuneLayoutAndFillTable, and the first size change guarded by screenSizeStageFinished. The
     * count therefore reaches 3 once.
     */
    private int parallelInitStageCount = 0;
    private boolean screenSizeStageFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ctx = this;
        prefs = CardGameApplication.getAppPrefs();
        editor = CardGameApplication.getAppPrefsEditor();
        // Decoding starts before super.onCreate so it overlaps the rest of setup, and its
        // completion is posted back to the UI thread.
        loadBackground();
        Window window = getWindow();
        window.setNavigationBarColor(0x01FFFFFF);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Cutout mode exists only from API 28, hence the version check.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        super.onCreate(savedInstanceState);
        // Transparent placeholder until the real layout is inflated
        View contentView = new View(ctx);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(contentView);
        // The registration is balanced by the unregister call in onDestroy.
        CardGameApplication.getLbm().registerReceiver(screenSizeChangedReceiver, new IntentFilter("com.quameto.android.hearts.changedConstraint"));
        // Posting defers inflation until after onCreate returns, so the placeholder is shown
        // first.
        handler.post(_tuneLayoutAndFillTable);
    }

    private final Runnable _tuneLayoutAndFillTable = this::tuneLayoutAndFillTable;
    private final Runnable _fillTable = this::fillTable;

    @Override
    protected void onPause() {
        // Drops a refill queued by clearStatistics. onResume posts it again when _isBackKeyEnabled
        // shows it never ran.
        handler.removeCallbacks(_fillTable);
        View startProgress = findViewById(R.id.startProgress);
        if (startProgress != null) startProgress.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts again a refill that onPause dropped after a clear.
        if (buttonClear != null && !_isBackKeyEnabled) handler.post(_fillTable);
    }

    @Override
    protected void onDestroy() {
        backgroundBitmap = null;
        CardGameApplication.getLbm().unregisterReceiver(screenSizeChangedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the press keeps the activity open until fillTable has completed.
        if (keyCode == KeyEvent.KEYCODE_BACK && !_isBackKeyEnabled) return true;
        return super.onKeyDown(keyCode, event);
    }

    private void handleScreenSizeChange() {
        // Every broadcast retunes the layout, but only the first one counts as a finished stage.
        tuneLayout(SCREEN_WIDTH, SCREEN_HEIGHT);
        if (!screenSizeStageFinished) {
            screenSizeStageFinished = true;
            finishParallelStage();
        }
    }

    // Shows the layout once background loading, layout inflation and the first size change are all done
    private void finishParallelStage() {
        // The pre-increment with an equality test means the reveal runs on exactly the third call.
        if (++parallelInitStageCount == 3) {
            if (backgroundBitmap != null) {
                getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
                // The field is cleared once the drawable holds the bitmap.
                backgroundBitmap = null;
            }
            // mainLayout is assigned in tuneLayoutAndFillTable, which is itself one of the three
            // stages, so it is set by the time the count reaches 3.
            mainLayout.setVisibility(View.VISIBLE);
            View startProgress = findViewById(R.id.startProgress);
            if (startProgress != null) startProgress.setVisibility(View.INVISIBLE);
        }
    }

    private void tuneLayoutAndFillTable() {
        // Replaces the transparent placeholder. Any earlier tuneLayout call found none of these
        // views.
        setContentView(R.layout.activity_statistictablev3);
        mainLayout = findViewById(R.id.statisticsLayout);
        // A size broadcast that came before inflation found no views to tune.
        if (screenSizeStageFinished) tuneLayout(SCREEN_WIDTH, SCREEN_HEIGHT);

        buttonOK = findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(a -> closeActivity());

        buttonClear = findViewById(R.id.buttonClear);
        // Kept disabled until fillTable enables it.
        buttonClear.setEnabled(false);
        buttonClear.setOnClickListener(a -> {

            // Only the positive button clears the statistics. The neutral button has no listener
            // and just dismisses the dialog.
            MyAlertDialogBuilder builder = new MyAlertDialogBuilder(StatisticTableV3.this, null);
            builder
                    .setTitle(this.getTitle())
                    .setMessage(this.getString(R.string.stat_clearconfirm))
                    .setPositiveButton(this.getString(R.string.stat_clearyes), (a1, b1) -> clearStatistics())
                    .setNeutralButton(this.getString(R.string.stat_clearno), null);

            builder.show();

        });

        // showTable fills the table synchronously, so the clear button and back key are usable
        // before the layout is revealed.
        showTable();

        finishParallelStage();
    }

    private void loadBackground() {
        Thread bgThread = new Thread("Hearts.StatisticTableV3.loadBackground") {
            @Override
            public void run() {
                String imgPath = "";
                try {
                    // customBackgroundBackup2.jpg wins over customBackground.jpg. If neither
                    // exists, imgPath stays empty, nothing is decoded and the window keeps its
                    // default background.
                    if (!getFileStreamPath("customBackgroundBackup2.jpg").exists()) {
                        if (!getFileStreamPath("customBackground.jpg").exists()) {
                            backgroundBitmap = null;
                        } else {
                            imgPath = "customBackground.jpg";
                        }
                    } else {
                        imgPath = "customBackgroundBackup2.jpg";
                    }
                    if (!imgPath.equals("")) {
                        backgroundBitmap = MyBitmap.decodeFile(ctx, imgPath);
                    }
                } catch (Throwable e ) {
                    backgroundBitmap = null;
                }
                // Completion is reported even after a failure, so the stage count can still reach
                // 3.
                runOnUiThread(() -> finishParallelStage());
            }
        };
        bgThread.start();
    }

    private void setAdaptiveTextSizeTextView(int res_id, float textSize) {
        AppCompatTextView t = findViewById(res_id);
        // Ids absent from the current content view, including when a size broadcast arrives before
        // inflation, are skipped.
        if (t == null) return;
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private void setAdaptiveTextSizeButton(View el, float textSize, float h_add, float h_sub, float c_add) {

        if (el == null) return;

        MaterialButton tv = (MaterialButton) el;

        // Padding scales with the font. A 40px font with factor 0.2 gives 8px at start and end,
        // and vertical padding is 0 with c_add 0.
        int hPaddingStart = Math.round(h_add * textSize);
        int hPaddingEnd   = Math.round(h_sub * textSize);
        int vPadding      = Math.round(c_add * textSize);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setPadding(hPaddingStart, vPadding, hPaddingEnd, vPadding);

    }

    private void setAdaptiveButtonSize(View el, int width, int height, int corners) {

        if (el == null) return;

        MaterialButton btn = (MaterialButton) el;

        // The cast requires the button's parent to be a ConstraintLayout.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) btn.getLayoutParams();

        params.width = width;
        params.height = height;

        btn.setLayoutParams(params);
        btn.setCornerRadius(corners);

    }

    private void tuneLayout(int screenWidth, int screenHeight) {

        // w is the long side and h the short side, whatever the orientation.
        int w = Math.max(screenWidth, screenHeight);
        int h = Math.min(screenWidth, screenHeight);

        float textSize;

        // Landscape uses 8 and portrait 10 per 320px of the long side. For 1920x1080 landscape
        // that is 8*1920/320 = 48px, and for 1080x1920 portrait 10*1920/320 = 60px.
        if (screenWidth > screenHeight) {
            textSize = (8.f * ((float) w / 320.f));
        } else {
            textSize = (10.f * ((float) w / 320.f));
        }

        int[] textsBase = {
                R.id.textStats,
                R.id.textTitleWin,
                R.id.textTitleTotal,
                R.id.textTitlePct        };
        int[] textsValues = {
                R.id.textStand,
                R.id.textStandWin,
                R.id.textStandTotal,
                R.id.textStandPct,
                R.id.text01,
                R.id.text01Win,
                R.id.text01Total,
                R.id.text01Pct,
                R.id.text10,
                R.id.text10Win,
                R.id.text10Total,
                R.id.text10Pct,
                R.id.text11,
                R.id.text11Win,
                R.id.text11Total,
                R.id.text11Pct,
                R.id.textTotal,
                R.id.textTotalWin,
                R.id.textTotalTotal,
                R.id.textTotalPct             };

        for (int item : textsBase) {
            setAdaptiveTextSizeTextView(item, textSize);
        }

        for (int item : textsValues) {
            setAdaptiveTextSizeTextView(item, textSize);
        }

        // BUTTONS
        float corners = (8.f * ((float) h / 320.f));
        float buttonFontSize = 16.f * ((float) h / 320.f);

        setAdaptiveTextSizeButton(
                findViewById(R.id.buttonOK),
                buttonFontSize,
                0.2f,
                0.2f,
                0.0f
        );
        setAdaptiveTextSizeButton(
                findViewById(R.id.buttonClear),
                buttonFontSize,
                0.2f,
                0.2f,
                0.0f
        );

        // Width follows screenWidth, so it changes with orientation, while height uses the short
        // side. For 1920x1080 that is width 314 and height 112.
        int buttonWidth  = (int) (0.164f * (float) screenWidth);
        int buttonHeight = (int) (0.104f * (float) h);

        setAdaptiveButtonSize(
                findViewById(R.id.buttonOK),
                buttonWidth,
                buttonHeight,
                Math.round(corners)
        );

        setAdaptiveButtonSize(
                findViewById(R.id.buttonClear),
                buttonWidth,
                buttonHeight,
                Math.round(corners)
        );

    }

    /**
     * A positive stored total is reduced by one, then raised to at least the win count. Win 2 with
     * total 5 gives total 4 and ".500". Win 3 with total 3 gives 2, which is raised back to 3 and
     * shows "1.000". Both counts are also added to statTotal.
     */
    private void getStatsForRules(int i, String winKey, String totalKey, String notPlay) {
        int winSize, totalSize;
        float percentSize;
        winSize = prefs.getInt(winKey, 0);
        totalSize = prefs.getInt(totalKey, 0);
        if (totalSize > 0) totalSize--;
        if (winSize > totalSize) totalSize = winSize;
        statTotal[FIELD_STAT_WIN] += winSize;
        statTotal[FIELD_STAT_TOTAL] += totalSize;
        statArray[i][FIELD_STAT_WIN] = String.valueOf(winSize);
        statArray[i][FIELD_STAT_TOTAL] = String.valueOf(totalSize);
        // A zero total shows the notPlay text instead of dividing by zero.
        if (totalSize == 0) {
            statArray[i][FIELD_STAT_PERCENT] = notPlay;
        } else if (winSize == totalSize) {
            percentSize = (float) 1.000;
            statArray[i][FIELD_STAT_PERCENT] = new DecimalFormat(".000").format(percentSize);
        } else {
            percentSize = (float) winSize / (float) totalSize;
            statArray[i][FIELD_STAT_PERCENT] = new DecimalFormat(".000").format(percentSize);
        }
    }

    /**
     * Applies the same three-way choice to the summed counts, so it must run after all four
     * getStatsForRules calls.
     */
    void getStatsTotal(String notPlay) {
        float percentSize;

        statTotalStr[FIELD_STAT_WIN] = String.valueOf(statTotal[FIELD_STAT_WIN]);
        statTotalStr[FIELD_STAT_TOTAL] = String.valueOf(statTotal[FIELD_STAT_TOTAL]);

        if (statTotal[FIELD_STAT_TOTAL] == 0) {
            statTotalStr[FIELD_STAT_PERCENT] = notPlay;
        } else if (statTotal[FIELD_STAT_WIN] == statTotal[FIELD_STAT_TOTAL]) {
            percentSize = (float) 1.000;
            statTotalStr[FIELD_STAT_PERCENT] = new DecimalFormat(".000").format(percentSize);
        } else {
            percentSize = (float) statTotal[FIELD_STAT_WIN] / (float) statTotal[FIELD_STAT_TOTAL];
            statTotalStr[FIELD_STAT_PERCENT] = new DecimalFormat(".000").format(percentSize);
        }
    }

    private void getStatistics() {
        String notPlay = getString(R.string.stat_notplay);
        // getStatsForRules adds to statTotal with +=, so without this reset every refill would add
        // the counts on top of the previous sums.
        Arrays.fill(statTotal, 0);

        getStatsForRules(0, "statWin00", "statTotal00", notPlay);
        getStatsForRules(1, "statWin01", "statTotal01", notPlay);
        getStatsForRules(2, "statWin10", "statTotal10", notPlay);
        getStatsForRules(3, "statWin11", "statTotal11", notPlay);

        getStatsTotal(notPlay);
    }

    /**
     * Row i must match the row index used for the same rule set in getStatistics.
     */
    private void displayStatsForRules(int i, int resWin, int resTotal, int resPercent) {
        AppCompatTextView statTextWin = findViewById(resWin);
        statTextWin.setText(statArray[i][FIELD_STAT_WIN]);
        AppCompatTextView statTextTotal = findViewById(resTotal);
        statTextTotal.setText(statArray[i][FIELD_STAT_TOTAL]);
        AppCompatTextView statTextPct = findViewById(resPercent);
        statTextPct.setText(statArray[i][FIELD_STAT_PERCENT]);
    }

    private void displayStatsTotal(int resWin, int resTotal, int resPercent) {
        AppCompatTextView statTextTotalWin = findViewById(resWin);
        statTextTotalWin.setText(statTotalStr[FIELD_STAT_WIN]);
        AppCompatTextView statTextTotalTotal = findViewById(resTotal);
        statTextTotalTotal.setText(statTotalStr[FIELD_STAT_TOTAL]);
        AppCompatTextView statTextTotalPct = findViewById(resPercent);
        statTextTotalPct.setText(statTotalStr[FIELD_STAT_PERCENT]);
    }

    private void displayStatistics() {

        displayStatsForRules(0, R.id.textStandWin, R.id.textStandTotal, R.id.textStandPct);
        displayStatsForRules(1, R.id.text01Win, R.id.text01Total, R.id.text01Pct);
        displayStatsForRules(2, R.id.text10Win, R.id.text10Total, R.id.text10Pct);
        displayStatsForRules(3, R.id.text11Win, R.id.text11Total, R.id.text11Pct);

        displayStatsTotal(R.id.textTotalWin, R.id.textTotalTotal, R.id.textTotalPct);

    }

    /**
     * Removed keys read back as 0 through the getInt defaults, so the next refill shows zero
     * counts and the notPlay text.
     */
    private void clearStatisticsPrefs() {
        editor.remove("statTotal00");
        editor.remove("statWin00");
        editor.remove("statTotal01");
        editor.remove("statWin01");
        editor.remove("statTotal10");
        editor.remove("statWin10");
        editor.remove("statTotal11");
        editor.remove("statWin11");
        editor.apply();
    }

    private void showTable() {

        _isBackKeyEnabled = false;

        fillTable();

    }

    private void fillTable() {

        getStatistics();

        displayStatistics();

        // The clear button becomes usable only once the table shows current values.
        buttonClear.setEnabled(true);

        _isBackKeyEnabled = true;

    }

    private void closeActivity() {
        finish();
    }

    private void clearStatistics() {

        clearStatisticsPrefs();

        AnalyticsUtils.sendAnalytics_GameMenu(
                AnalyticsUtils.menuItems.get(5),
                AnalyticsUtils.ingameActions.get(0)
        );

        // Stays disabled until the posted refill runs and enables it again.
        buttonClear.setEnabled(false);

        _isBackKeyEnabled = false;

        // Removing before posting keeps repeated confirmations from queuing more than one refill.
        handler.removeCallbacks(_fillTable);
        handler.post(_fillTable);

    }

}
