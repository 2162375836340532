/*
 * Runs the Hearts card table screen. It lays the table out for the measured screen, turns touches
 * into card taps or drags, and writes the rules and the full deal to private files so a game can
 * resume. Trick ends, score screens, ads and new deals are chained through Runnables posted to one
 * main-thread Handler, and onPause removes every pending one. Start-up has two stages, the
 * background bitmap decoded on a worker thread and the layout measured in delayedStart;
 * finishParallelStage begins play only after both have reported. Game rules sit in hook methods at
 * the end, which here do nothing or return false or -1. Bit flags in CardGameApplication's
 * modified state tell which settings changed and must be applied.
 */
package com.quameto.android.hearts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.rive.runtime.kotlin.RiveAnimationView;
import app.rive.runtime.kotlin.core.Direction;
import app.rive.runtime.kotlin.core.Loop;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.InterstitialAdManager;
import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.DeviceInfoUtils;
import com.galdeRel.UserPurchasesState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * Through the two InterstitialAdManager interfaces, the ad manager calls onInterstitialAdShown and
 * reportAdClosed, which switch the window's cutout mode. Through MenuTouchEventFilter, the menu
 * asks mustIgnoreMenuTouchEvent whether a press belongs to the human hand.
 */
public class CardGameActivity extends SolitaireStubActivity
    implements InterstitialAdManager.OnAdClosed, InterstitialAdManager.OnAdShown, MenuTouchEventFilter {

    /**
     * Horizontal scale against a 480-pixel-wide base layout, so a 1920-pixel width gives 4.0. It
     * is set in delayedStart from the display width and recomputed from SCREEN_WIDTH in
     * handleScreenSizeChange.
     */
    public static float kX;       /* coordinates scale */
    /**
     * Vertical scale against a 320-pixel-high base layout, so a 1080-pixel height gives 3.375.
     * getDestinationDeck multiplies CARD_HEIGHT by it to inset the table drop area.
     */
    public static float kY;       /* coordinates scale */
    /**
     * Read from metrics.density right after delayedStart forces that value to 1.0, so it holds 1.0
     * after start-up.
     */
    public static float k;       /* coordinates scale */

    /**
     * Set by _showResultTable when it fires while the activity is inactive, and cleared when the
     * table is actually opened.
     */
    static boolean _delayedResultTable;
    public static boolean _gameControlHints = true;
    public static boolean _gameRulesHints = true;

    /**
     * These three flags are true while West, North or East uses the built-in avatar. They are read
     * from userAvatarDef0 to userAvatarDef2 and decide whether setAvatars decodes a custom image.
     */
    private static boolean _isDefaultAvatarWest = true;
    private static boolean _isDefaultAvatarNorth = true;
    private static boolean _isDefaultAvatarEast = true;
    

    static int originX;
    static int originY;

    /**
     * Size of mainLayout. It is set at start-up from the display width and the root layout height,
     * and replaced by screenSizeChangedReceiver. A nonzero width or height extra in that broadcast
     * wins over the measured size.
     */
    public static int SCREEN_HEIGHT;
    public static int SCREEN_WIDTH;

    /**
     * Size of the window's decor root view, read once in delayedStart.
     */
    public static int WINDOW_HEIGHT;
    public static int WINDOW_WIDTH;

    /**
     * Card image size reported by CardsParameters2 for the chosen resolution index.
     * initCardGraphics sets it, and launchActivityAfterMenuCollapse passes it to settings as
     * extras.
     */
    public static int CARD_WIDTH;
    public static int CARD_HEIGHT;

    /**
     * Table centre in screen pixels. X is half of SCREEN_WIDTH, and Y is computed in tuneUpTable
     * from the space left above the human hand.
     */
    static int tableCenterX;
    static int tableCenterY;

    /**
     * Top edge of the human hand: the height of mainLayout minus the card height and one table
     * margin.
     */
    static int playerCardsY;

    /**
     * Measured size of the West avatar view, saved by onFourthButtonClick just before settings
     * open.
     */
    static int avatarHeight;
    static int avatarWidth;
    
    /**
     * Index of the enabled launcher alias in ci_activity_aliases, or -1 when it could not be
     * found.
     */
    static int launcherActivity = -1;

    /**
     * Shared by all instances. It is null until initAd runs with ads enabled, and every use in
     * this class checks it for null first.
     */
    public static InterstitialADEventReceiver interstitialAdReceiver;

    /**
     * This activity, kept for Runnables and listeners, where this would mean the inner object.
     */
    private CardGameActivity _activity;
    /**
     * Card-back drawable. initCardGraphics replaces it with the one for the current resolution
     * index.
     */
    int gbId = R.drawable.gb0;
    public SolitaireCardRef _draggingCard;// dragging card
    public SolitaireCardRef _takenCard;// taken card (was touched but not moved enough to be dragging)
    public int _cardOriginX,// top-left corner coordinates of the card before dragging
                  _cardOriginY;
    public int _clickPointX,// finger position when touched the screen
                  _clickPointY;
    public int _dragPointX,// finger position at dragging step
                  _dragPointY;
    public int _dragShiftsX,// shift on X axis between finger and top-left corner of picked cards
                  _dragShiftsY;
    boolean _dragStarted;// true if first dragging by taken cards have done, but card not dropped 
    /**
     * true if the taken card can't be dragged
     */
    boolean _dragDisabled;
    public boolean _gameFinished;// true if game finished (used to block game until 'NewGame' or 'undo' selected)

    public boolean _omnibus;       /* omnibus rule */
    /**
     * The *Prefs fields are a snapshot taken by storeCurrentImportantPrefs just before settings
     * open. updatePreferences compares the new settings against this snapshot, not against the
     * live rule fields.
     */
    boolean _omnibusPrefs;       /* omnibus rule stored when settings were opened */
    public boolean _queenBreaks;       /* queen breaks heart rule */
    boolean _queenBreaksPrefs;       /* queen breaks heart rule stored when settings were opened */
    public boolean _aceLowest;       /* ace low */
    boolean _aceLowestPrefs;       /* ace low stored when settings were opened */
    public boolean _moonType;       /* moon type */
    boolean _moonTypePrefs;       /* moon type stored when settings were opened */
    /**
     * Holds 50, 100 or 150, from getEndScore. saveState stores it as one byte.
     */
    public int  _endScore;       /* score to end the game */
    int _endScorePrefs;       /* score to end the game stored when settings were opened */
    int _exchangeTypePrefs;       /* pass rule stored when settings were opened */
    /**
     * overrideAnimation changes this flag for a while and restoreAnimation puts it back, so during
     * a deal it can differ from the stored preference.
     */
    public boolean _canAnimate = true;      /* enable animation */
    public boolean _animationEffects = true;       /* enable animation effects */
    /**
     * While true, onTouchEvent swallows every touch. It is set while a trick is being cleared and
     * cleared by _prepareForHumanTurn or at the start of a deal.
     */
    public boolean _isInteractionPaused = false;       /* block human interaction */
    public boolean _autoMoveInProgress = false;
    /**
     * Value of _canAnimate saved by overrideAnimation. A second override before restoreAnimation
     * overwrites it.
     */
    private boolean _savedAnimation;      /* store original value */

    private boolean _isSoundEnabled = true;      /* sound switch */

    // current pass direction (3 - no passing)
    public int _passTo;
    /**
     * Set on finger up when the move will animate. The drop sound then plays in
     * OnAnimationFinished instead of immediately.
     */
    private boolean _cardDropped;
    /**
     * dropCards sets this to false when the human plays to the table. It becomes true again after
     * the trick is cleared or when a fresh game starts.
     */
    public boolean isPreviousDealDropped;
    /**
     * When true, a touch on a card is a tap: handleFingerDown disables dragging, so handleFingerUp
     * calls onCardClick. When false, cards are dragged.
     */
    public boolean _isTouchControl = true;     // control mode
    private boolean _isBackgroundEnabled = true;
    private boolean _isBackgroundCustom = true;

    public String _playerHumanName;
    public String _playerWestName;
    public String _playerNorthName;
    public String _playerEastName;
    public boolean _highlightCards = true;          // enable/disable cards highlighting

    public TextView playerHumanLabel;
    public TextView playerWestLabel;
    public TextView playerNorthLabel;
    public TextView playerEastLabel;

    public boolean _ascCardOrder;   // true - ascending user cards order, false - descending user card order

    /**
     * Colour shown when backgrounds are off or no background bitmap is loaded.
     */
    public int _backGroundColor;
    /**
     * Holds 0, 1 or 2. Any stored value other than "0" or "1" maps to 2.
     */
    int _cardSet = 0;
    /**
     * Set only by finishParallelStage. Until then, touches go to the superclass, and screen
     * results and resize broadcasts are ignored.
     */
    private boolean _initialized = false;

    /**
     * Display metrics with density forced to 1.0 and densityDpi to 160. The Resources objects that
     * decode card bitmaps are built on these metrics.
     */
    public DisplayMetrics metrics;

    /**
     * Whether the settings menu item is highlighted. It is cleared and stored as false the first
     * time settings are opened from the menu.
     */
    public boolean _preferencesAttention = false;

    /**
     * True between onResume and onPause. Most posted Runnables check it and return immediately
     * when it is false.
     */
    private boolean _isActive = false;

    /**
     * Seed of the current deal. random is reseeded with it, so the shuffle and the player levels
     * follow from it.
     */
    private long _seed;
    boolean isShowGottenCards = false;
    /**
     * True while a trick's points label is on screen. It lets onTouchEvent clear the table early
     * even when dragging is disabled.
     */
    boolean isHandResultDisplayed = false;

    /**
     * Bound to the thread that creates the activity. All delayed game steps are posted here, and
     * onPause removes every pending one.
     */
    private final Handler mHandler = new Handler();

    /**
     * Receives the local config-changed broadcast registered in onCreate. It re-reads the app
     * configuration and passes the change on to the ad receiver when one exists.
     */
    private BroadcastReceiver configChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent)
        {
            applyApplicationConfiguration();

            // Inform IAd instance about configuration change
            if (CardGameActivity.interstitialAdReceiver != null) {
                CardGameActivity.interstitialAdReceiver.updateConfiguration();
            }
        }
    };

    /**
     * Lets the resize receiver and other callers run handleScreenSizeChange as a Runnable.
     */
    private final Runnable _handleScreenSizeChange = new Runnable()
    {
        @Override
        public void run()
        {
            handleScreenSizeChange();
        }
    };

    /**
     * Receives the local size-changed broadcast. It sets SCREEN_WIDTH and SCREEN_HEIGHT, then
     * rebuilds the layout for them.
     */
    private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Sizes and decks do not exist before initialization, so a change that arrives earlier
            // is dropped.
            if (!_initialized)
                return;
            
            SCREEN_WIDTH = mainLayout.getWidth();
            SCREEN_HEIGHT = mainLayout.getHeight();
    
            int w = SCREEN_WIDTH;
            int h = SCREEN_HEIGHT;
    
            // Extras override the measured size. A missing key reads as 0 and keeps the measured
            // value, so extras holding only a width of 1600 give 1600 by the measured height.
            Bundle bundle = intent.getExtras();
    
            if (bundle != null) {
                try {
                    w = bundle.getInt("width", 0);
                    h = bundle.getInt("height", 0);
                } catch (Exception e) {
                }
            }

            if (w != 0)
                SCREEN_WIDTH = w;
            if (h != 0)
                SCREEN_HEIGHT = h;

            _handleScreenSizeChange.run();
        }
    };

    /**
     * Number of running card animations. OnAnimationStart adds one and OnAnimationFinished
     * subtracts one, and onTouchEvent ignores touches while the count is nonzero. onResume and
     * onPause reset it, because removeAllCallbacks drops queued start and finish posts.
     */
    public int _animationsCount;
    /**
     * One row per player, 0 West, 1 North, 2 East, 3 human. Each row holds the score view id and
     * the last value from scoreCalcPlayer. A zero id makes displayPlayerScore skip that player.
     */
    private int[][] playersIdScores = new int[][]{
        {R.id.west_scores, 0},
        {R.id.north_scores, 0},
        {R.id.east_scores, 0},
        {R.id.player_scores, 0}
    };

    /**
     * Ends the wait after a trick. Computer players who lead before the human play their cards,
     * the remembered touched view is dropped and touch input is enabled again. The menu is enabled
     * only while the deal is not finished.
     */
    private final Runnable _prepareForHumanTurn = new Runnable()
    {
        @Override
        public void run()
        {
            if (!_isActive)
                return;

            if (hint != null)
                hint.cancel();

            playDecksBeforeHuman();

            clickedView = null;

            _isInteractionPaused = false;

            if (!isDealFinished)
                mMenu.setEnabled(true);
        }
    };    

    /**
     * Shows the trick's points label and schedules the table to clear 3 seconds later. Removing
     * any pending clear first keeps only one scheduled.
     */
    private final Runnable _displayAddScores = new Runnable()
    {
        @Override
        public void run()
        {
            isHandResultDisplayed = true; 
            calculateAddScores(turnStartDeck);
            // clear cards in 3 secs
            mHandler.removeCallbacks(_clearTableAfterDeal);
            mHandler.postDelayed(_clearTableAfterDeal, 3000);
           
        }
    };
    
    /**
     * Ends a trick. It moves the four table cards to the winner's home deck, updates the score
     * labels and hands play on. autoHomeMove sets turnStartDeck to the winner; the human turn then
     * follows after 444 ms, or at once when the human (index 3) won.
     */
    private final Runnable _clearTableAfterDeal = new Runnable()
    {
        @Override
        public void run()
        {
            if (!_isActive)
                return;

            showBrokenHeart(false);
            
            if (isFirstTurn) {
                isFirstTurn = false;
            }

            _isPlayBeforeHuman = false;
            _countPlayBeforeHuman = 0;
            _isPlayAfterHuman = false;
            _countPlayAfterHuman = 0;

            // reset animation delay for cards
            for (int idx=0; idx < 4; ++idx) {
                // Clears any delay left on each table card before autoHomeMove sets fresh delays
                // of 0, 74, 148 and 222 ms. A failure on one deck is only printed.
                try {
                    ((SolitaireCardRef) tableDecks[idx]._cards.get(0)).setAnimationDelay(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Sound 4 also plays for each card lifted in handleFingerMove and for each computer
            // card in OnAnimationFinished.
            playSound(4);
            
            // move cards
            autoHomeMove(turnStartDeck);
            
            isHandResultDisplayed = false;
            isPreviousDealDropped = true;

            // During play the labels show totals from scoreCalcPlayer. Once the deal or the game
            // is over they show pointsByTurn instead.
            if(!isDealFinished && !isGameCompleted) {
                displayPlayersScores();
            } else { 
                showActualPlayersPoints();
            }
            
            hideAddScoresViews();

            // A computer winner leads next, so its play is delayed by 444 ms. When the human
            // (index 3) won there is nothing to wait for.
            long hum_turn_delay;
            if (turnStartDeck != 3) {
                hum_turn_delay = 444;
            } else {
                hum_turn_delay = 0;
            }

            mHandler.postDelayed(_prepareForHumanTurn, hum_turn_delay);
        }
    };    

    /**
     * The points label made visible by calculateAddScores, kept so hideAddScoresViews can hide it
     * again.
     */
    View addScoreView = null;

    /**
     * Points label ids in player order West, North, East, human, indexed by the trick winner.
     */
    final int[] scoresAddResIds = {R.id.west_scores_add, R.id.north_scores_add, R.id.east_scores_add, R.id.player_scores_add};

    /**
     * Opens the game-over table (request 16059) when the game is complete, and the score table
     * (request 16058) otherwise. onActivityResult continues from either one.
     */
    private final Runnable _showResultTable = new Runnable()
    {
        @Override
        public void run()
        {
            // While inactive, it only records the missed call in _delayedResultTable and returns
            // without opening a screen.
            if (!_isActive) {
                _delayedResultTable = true;
                return;
            }

            _delayedResultTable = false;

            if (hint != null)
                hint.cancel();

            if (isGameCompleted) {
                boolean isHumanWinGame = isHumanWinGame();

                AnalyticsUtils.sendAnalytics_EndGame(isHumanWinGame, totalPoints[3], 
                                                     totalPoints[0], totalPoints[1], totalPoints[2]);
                
                // Counts a won game for the current rule variant. A loss changes nothing, because
                // updatePlayerStats returns when both of its flags are false.
                updatePlayerStats(isHumanWinGame, false, _omnibus, _queenBreaks);

                final Intent intent = new Intent(_activity, GameoverTableV3.class);

                // The win flag is passed only when the human won and animation effects are on.
                intent.putExtra("isHumanWinGame_extras", isHumanWinGame && _animationEffects);
                ActivityCompat.startActivityForResult(_activity, intent, 16059, null);
            } else {
                final Intent intent = new Intent(_activity, ScoreTableV3.class);

                intent.putExtra("SCORE_NEEDRENAMEOK", true);

                ActivityCompat.startActivityForResult(_activity, intent, 16058, null);
            }
        }
    };
    
    /**
     * Decides what follows a finished deal, checking in this order. A completed game, no ad
     * receiver, ads disabled, or consent not yet initialized all go straight to the result table.
     * A pending consent question opens the consent screen. Otherwise the ad receiver is told a new
     * game starts, and reportAdClosed later opens the result table.
     */
    private final Runnable _showAds = new Runnable() {
        @Override
        public void run() {
            if (!_isActive)
                return;

            if (hint != null)
                hint.cancel();

            if (isGameCompleted) {
                showResultTable();
                return;
            }

            if (interstitialAdReceiver == null ||
                isAdDisabled() || !CardGameApplication.isConsentInited) {
                showResultTable();
                return;
            }

            if (CardGameApplication.isConsentNeedAsk) {
                showConsent();
                return;
            }

            interstitialAdReceiver.onNewGame();
        }
    };

    /**
     * Opens the privacy screen with request 16078. onActivityResult may then open settings.
     */
    private final Runnable _showConsent = new Runnable() {
        @Override
        public void run() {
            final Intent intent = new Intent(_activity, PrivacyActivity.class);

            ActivityCompat.startActivityForResult(_activity, intent, 16078, null);
        }
    };

    /**
     * Set when settings are opened after the consent screen. The settings result (15083) then
     * opens the result table instead of applying preferences.
     */
    boolean isPrefsAfterConsent = false;
    
    /**
     * Starts the next deal only while the activity is active. It is posted when the score table
     * returns.
     */
    private final Runnable _startNewDeal = ()-> {
        if (!_isActive)
                return;
            
            startNewDeal(); 
    };    

    public final LinearInterpolator _linearInterpolator = new LinearInterpolator();
    private final OnAnimationFinished _onAnimationFinished = new OnAnimationFinished();
    private final OnAnimationStart _onAnimationStart = new OnAnimationStart();

    final CardAnimationListener _cardAnimationListener = new CardAnimationListener();
    
    /**
     * Forwards animation start and end to the Handler instead of acting inside the animation
     * callback. removeAllCallbacks drops these queued posts, and onResume and onPause reset
     * _animationsCount to match.
     */
    private final class CardAnimationListener implements Animation.AnimationListener
    {
        @Override
        public void onAnimationEnd(Animation animation)
        {
            mHandler.post(_onAnimationFinished);
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            mHandler.post(_onAnimationStart);
        }
    };

    /**
     * Finishes one card animation. It plays the deferred drop sound, lowers the running count and,
     * while computer players play before or after the human, plays a card sound for each finished
     * animation until the matching counter runs out. For example, with _countPlayAfterHuman at 2,
     * two finishes play a sound each and the second clears _isPlayAfterHuman.
     */
    private final class OnAnimationFinished implements Runnable
    {
        @Override
        public void run()
        {
            if (!_isActive)
                return;

            if (_cardDropped) {
                _cardDropped = false;
                playSound(0);
            }
            
            _animationsCount--;

            if (_isPlayBeforeHuman) {

                // A zero counter means no more computer cards were expected, so the flag is
                // dropped without a sound.
                if (_countPlayBeforeHuman == 0) {
                    _isPlayBeforeHuman = false;
                    return;
                }

                playSound(4);

                if (--_countPlayBeforeHuman <= 0)
                    _isPlayBeforeHuman = false;

            } else if (_isPlayAfterHuman) {

                if (_countPlayAfterHuman == 0) {
                    _isPlayAfterHuman = false;
                    return;
                }

                playSound(4);

                if (--_countPlayAfterHuman <= 0)
                    _isPlayAfterHuman = false;
            }
        }
    };

    /**
     * Counts an animation as running. Together with OnAnimationFinished it keeps _animationsCount
     * balanced.
     */
    private final class OnAnimationStart implements Runnable {
        @Override
        public void run() {
            _animationsCount++;
        }
    };

    /**
     * First start-up stage, posted from onResume. It replaces the placeholder view with the real
     * layout, builds the menu, keeps the screen on, and then posts delayedStart, which waits until
     * the layout has been placed.
     */
    private final Runnable delayedStart0 = new Runnable() {
        @Override
        public void run() {
            setContentView(R.layout.activity_rootv2);

            rootLayout = (MyCoordinatorLayout) findViewById(R.id.rootLayout);

            mMenu = new HeartsMenu(_activity, rootLayout, rootLayout.findViewById(R.id.buttonsFlex), _activity);
            mMenu.setGripButtonEnabled(true);
            mMenu.setLeftHandled(true);
            mMenu.updatePreferencesItem(_preferencesAttention, true);

            // Sets both the view flag and the window flag that keep the screen on. A failure is
            // only printed.
            try {
                rootLayout.setKeepScreenOn(true);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mainLayout = (MyAbsoluteLayout) findViewById(R.id.mainLayout);

            mHandler.post(delayedStart);
        }
    };

    /**
     * Second start-up stage. Once the layout has a position, it fixes the metrics and scale
     * factors, loads avatars and card graphics, sizes every table element, builds the decks and
     * reports to finishParallelStage.
     */
    private final Runnable delayedStart = new Runnable() {
        @Override
        public void run() {
            if (!_isActive)
                return;

            if (_initialized)
                return;

            int[] loc = new int[2];
            findViewById(R.id.fake_player_cards).getLocationInWindow(loc);

            // layout is not placed yet, try again later
            if (loc[1] == 0) {
                mHandler.postDelayed(delayedStart, 100);
                return;
            }

            // The density fields are forced to baseline values, and densityDpi is set through
            // reflection. If the reflection fails, the real dpi stays and the error is only
            // printed.
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.density = 1.0f;
            metrics.scaledDensity = 1.0f;
            try {
                metrics.getClass().getField("densityDpi").setInt(metrics, 160);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The width comes from the display metrics, but the height is the root layout's
            // measured height.
            SCREEN_WIDTH = metrics.widthPixels;
            SCREEN_HEIGHT = rootLayout.getMeasuredHeight();

            WINDOW_WIDTH = 0;
            WINDOW_HEIGHT = 0;
            View rootView = getWindow().getDecorView().getRootView();
            WINDOW_WIDTH = rootView.getWidth();
            WINDOW_HEIGHT = rootView.getHeight();

            // Example: a 1920 by 1080 display gives kX 4.0 and kY 3.375.
            kX = metrics.widthPixels / 480.0f;
            kY = metrics.heightPixels / 320.0f;
            k = metrics.density;

            // Scales the gap in place, so a base value of 10 with kY 3.375 becomes 33 pixels.
            // Running this line a second time would scale it again.
            DECKS_GAP_Y = (int) (kY * DECKS_GAP_Y);

            _dragDisabled = false;
            _dragStarted = false;
            _takenCard = null;
            _draggingCard = null;
            _hideGaps = false;

            // all avatars
            CardGameApplication.setModifiedState(28);
            // The value 28 sets the West, North and East avatar bits (4 + 8 + 16), so setAvatars
            // decodes all three.
            setAvatars(true);

            initCardsetOnStart();

            tuneUpTable();
            tuneUpPassButton();
            tuneUpCorners();
            tuneUpStrokes();
            tuneUpTextSizes();

            // Builds _allDecks. Its order is the deck index that saveUndo writes and loadUndo
            // reads back.
            createDecks();

            findViewById(R.id.fake_player_cards).bringToFront();

            if (hint == null)
                hint = new CustomHint(_activity.getApplicationContext(), _activity);

            findViewById(R.id.riveAV_heartBig).setVisibility(View.INVISIBLE);

            // Stores the launcher alias index both in launcherActivity and in analytics.
            AnalyticsUtils.sendAnalytics_PropertyIcon(launcherActivity = getLauncherActivity());

            // One of the two stages counted by finishParallelStage. The other is the background
            // load started in onCreate.
            finishParallelStage();
        }
    };

    /**
     * Starts ads once the app configuration exists and the device is online, retrying every 10
     * seconds while offline. Without a configuration it stops and does not retry; the next
     * onResume posts it again.
     */
    private Runnable initAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (CardGameApplication.getAppConfig() == null)
                return;

            if (DeviceInfoUtils.isOnline())
                initAd();
            else
                mHandler.postDelayed(initAdRunnable, 10000);
        }
    };

    /**
     * Reads the activity section of the app configuration when it exists and logs an error
     * otherwise. It runs on create, on every resume and on each config-changed broadcast.
     */
    public void applyApplicationConfiguration() {
        CardAppConfig cardAppConfig = CardGameApplication.getAppConfig();
        if (cardAppConfig != null) {
            cardAppConfig.getCardGameActivityConfig();
        } else{
            Log.e("HeartsCGA", "applyApplicationConfiguration. Config is not available");
        }
    }

    /**
     * Rebuilds everything that depends on size: scale factors, card bitmaps, gaps, the pass
     * button, table, corners, strokes, text sizes and decks, then spreads the human hand again.
     * SCREEN_WIDTH and SCREEN_HEIGHT must already be set, as screenSizeChangedReceiver does.
     */
    private void handleScreenSizeChange() {
        if (metrics == null)
            metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The real density is saved to CardGameApplication.density before metrics.density is
        // forced to 1.0. DECKS_GAP_X below uses the saved value.
        CardGameApplication.density = metrics.density;
        metrics.density = 1.0f;
        metrics.scaledDensity = 1.0f;
        try {
            metrics.getClass().getField("densityDpi").setInt(metrics, 160);
        } catch (Exception e) {
            e.printStackTrace();
        }

        kX = SCREEN_WIDTH / 480.0f;
        kY = SCREEN_HEIGHT / 320.0f;

        initCardGraphics();
        initCardset(new Resources(getAssets(), metrics, getResources().getConfiguration()));
        isCardsetInited = true;

        // Example: density 2.75 gives (int)(132 + 0.5) = 132, and 132 times 1.1 gives 145.2
        // pixels.
        DECKS_GAP_X = (int) (CardGameApplication.density * 48.0f + 0.5f) * 1.1f;

        tuneUpPassButtonSize();
        tuneUpTable();
        tuneUpCorners();
        tuneUpStrokes();
        tuneUpTextSizes();

        // decks are rebuilt for the new screen size
        CardGameApplication.setModifiedState(1024);
        // Bit 1024 is set just before onCreateDecks and consumed right after, so it is set only
        // while the decks are rebuilt.
        onCreateDecks();
        CardGameApplication.consumeModifiedState(1024);

        spreadUserDeck();
    }

    /**
     * While set, OnAnimationFinished plays a card sound for each finished animation. The two
     * counters below say how many animations are still expected.
     */
    boolean _isPlayBeforeHuman = false;

    boolean _isPlayAfterHuman = false;

    int _countPlayBeforeHuman = 0;
    int _countPlayAfterHuman = 0;

    /**
     * Value 0 rotates _passTo every deal, 1 keeps _passTo at 0, and 2 sets _passTo to 3, which
     * means no passing.
     */
    public int _exchangeType = 0;
    /**
     * The card view under the current touch. ACTION_DOWN goes to the superclass when it is null,
     * and ACTION_UP clears it.
     */
    SolitaireImageView clickedView;
    /**
     * Deck whose highlight handleFingerUp resets to state 0 on release.
     */
    private SolitaireDeckRef _prevDestinationDeck;
    public SolitaireDeckRef openedBaseDeck,
    // closed deck - use for deal cards
    baseDeck,
    // table drop target
    tableFakeDeck,
    // each player deck for cards in game
    dealedDecks[],
    // decks for display played cards
    tableDecks[],
    // decks for finally displays dealed cards
    endDecks[],
    // arrays of all decks
    _allDecks[],
    // decks for display passed or received cards on current turn
    exchangeDecks[],
    // arrays of home decks, each player home deck for collecting cards after turn
    homeDecks[];

    /**
     * Temporary list filled by onCreateDecks. createDecks copies it into _allDecks and then drops
     * it.
     */
    public Vector<SolitaireDeckRef> allDecks;

    /**
     * Prefix of the names of the saved state and undo files.
     */
    public String PREFIX;

    /**
     * Holds a base-layout value until delayedStart multiplies it by kY, and a pixel value after
     * that.
     */
    public int DECKS_GAP_Y;
    
    public float DECKS_GAP_X;
    public int VALUES_COUNT;
    public int SUITS_COUNT;
    /**
     * Sizes the undo buffer in initUndo at 8 bytes per card plus 24. loadUndo reads exactly this
     * many card records.
     */
    public int CARDS_COUNT;
    public int DEALED_DECKS;
    
    public int TABLE_DECKS;
    public int END_DECKS;
    public int HOME_DECKS;
    public int EXCHANGE_DECKS;
    boolean _hideGaps;

    SolitaireCardRef[] storedCardsForExchange;


    /**
     * The undo header stores exchangeState and then these four flags, one byte each, in this
     * order.
     */
    boolean isFirstTurn, isHeartBroken, isDealFinished, isGameCompleted;

    int currentTurn;

    /**
     * Total points earned by each player (0 - west, 1 - north, 2- east, 3 - player)
     */
    int[] totalPoints;

    /**
     * Points get by each player for last deal (0 - west, 1 - north, 2- east, 3 - player).
     */
    int[] pointsByTurn;

    /**
     * Levels (0..2) of the three computer players, assigned randomly for each game
     */
    byte[] playerLevels;

    /**
     * Index of the player who leads the current trick, 0 West to 3 human. autoHomeMove sets it to
     * each trick's winner.
     */
    int turnStartDeck;

    CustomHint hint = null;

    /**
     * Scratch rectangles for hit tests in getDestinationDeck and mustIgnoreMenuTouchEvent.
     * getDestinationDeck replaces rectT on every call.
     */
    public Rect cardRect = new Rect();
    public Rect rectB = new Rect();
    public Rect rectT = new Rect();
    public Rect rectResult = new Rect();

    /**
     * Written by the loadBackground worker thread and read by setBackground on the UI thread after
     * runOnUiThread.
     */
    Bitmap backgroundBitmapRef = null;

    /**
     * Fixed-size image of the undo file; initUndo describes its layout.
     */
    private ByteBuffer _undoBuffer;
    ByteBuffer _stateBuffer;

    /**
     * Both files live in the app's private files directory and are named after PREFIX.
     */
    File _undoName;
    File _stateName;

    public CardGameActivity() {
        super();
    }

    /**
     * custom avatar images of computer players
     */
    private Bitmap avatarWestBmp = null;
    private Bitmap avatarNorthBmp = null;
    private Bitmap avatarEastBmp = null;

    /**
     * Sets up everything that does not need a measured layout: cutout mode, the background load,
     * the local receivers, preferences, undo buffers and sounds. An empty transparent view fills
     * the window until delayedStart0 installs the real layout on the first resume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setNavigationBarColor(0x01FFFFFF);

        allowExtendScreen(true);

        super.onCreate(savedInstanceState);
        // First of the two start-up stages. When it completes, it calls finishParallelStage on the
        // UI thread.
        loadBackground(true);

        _activity = this;

        applyApplicationConfiguration();

        CardGameApplication.getLbm().registerReceiver(configChangeReceiver, new IntentFilter("com.quameto.hearts.config.changed"));
        CardGameApplication.getLbm().registerReceiver(screenSizeChangedReceiver, new IntentFilter("com.quameto.android.hearts.changed"));
        
        // Use not null empty layout
        View view = new View(getApplicationContext());
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(view);

        // Makes the volume keys control the music stream. Any failure is ignored.
        try{
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        catch(Throwable e)
        {

        }
        
        loadPreferences();
        initUndo();
        SoundManager.initSounds();

    }
    
    /**
     * Removes the saved per-deal scores and totals for players 0 to 4, and the deal count. For
     * example, Turns = 3 removes Score0Turn0 through Score4Turn2 (15 keys), then Total0 to Total4
     * and Turns. With no stored Turns, only deal 0 is cleared.
     */
    void clearScores() {
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        int maxTurns = prefs.getInt("Turns", 1);
        // Clear current scores if present
        for (int player = 0; player <= 4; player++) {
            for (int deal = 0; deal < maxTurns; deal++) {
                String key = String.format("Score%dTurn%d", player, deal);
                editor.remove(key);
            }
            String key = String.format("Total%d", player);
            editor.remove(key);
        }
        editor.remove("Turns");
        editor.apply();
    }

    /**
     * Refreshes each player's cached score from scoreCalcPlayer, which returns -1 in this class.
     */
    void calculatePlayersScores() {
        for (int i=0; i < 4; ++i)
            playersIdScores[i][1] = scoreCalcPlayer(i);
    }
    
    /**
     * Recomputes all four scores, then writes the one for idx to its label.
     */
    void displayPlayerScore(int idx) {
        calculatePlayersScores();
        
        int id = playersIdScores[idx][0];
        if (id == 0)
            return;
        TextView layoutScore = (TextView) findViewById(id);

        layoutScore.setText(Integer.toString(playersIdScores[idx][1]));
    }

    void displayPlayersScores() {
        for (int i=0; i < 4; ++i)
            displayPlayerScore(i);
        
    }

    /**
     * Reports whether the game is over, without any UI. A finish already latched in _gameFinished
     * stays true. Otherwise it asks isGameFinished: a false answer clears the latch, and a true
     * answer latches it only when useSkip is true. dealSavedCards passes true, so a finished game
     * restored from disk blocks input and is replaced by a new one.
     */
    boolean checkForFinishSilently(boolean useSkip) {
        if (_gameFinished)
            return true;

        if (!isGameFinished()) {
            _gameFinished = false;
            return false;
        }
        
        if (useSkip)
            _gameFinished = true;

        return true;
    }

    /**
     * The human (index 3) wins unless some computer player has strictly fewer total points, so
     * ties count as a win. Totals 40, 60, 80 with the human on 40 are a win; 39, 60, 80 with the
     * human on 40 are not. The loop covers DEALED_DECKS - 1 players, indexes 0 to 2 when there are
     * four.
     */
    boolean isHumanWinGame() {
        boolean isWin = true;
        for (int i = 0; i < DEALED_DECKS - 1; i++) {
            if (totalPoints[i] < totalPoints[3]) {
                isWin = false;
                break;
            }
        }
        return isWin;
    }
    
    /**
     * True once any player's total reaches or passes _endScore. With 100, a total of exactly 100
     * already ends the game.
     */
    boolean isMaxPointsReached() {
        return _endScore <= totalPoints[0] ||
               _endScore <= totalPoints[1] ||
               _endScore <= totalPoints[2] ||
               _endScore <= totalPoints[3];
    }
    
    /**
     * True when each table deck holds exactly one card, that is, a full trick lies on the table. A
     * table deck whose card list is null also counts as filled.
     */
    boolean isTableDecksFilled() {
       
       if (tableDecks[0]._cards == null || tableDecks[1]._cards == null ||
           tableDecks[2]._cards == null || tableDecks[3]._cards == null)
           return true;

       return (tableDecks[0]._cards.size() == 1) &&
              (tableDecks[1]._cards.size() == 1) &&
              (tableDecks[2]._cards.size() == 1) &&
              (tableDecks[3]._cards.size() == 1);
    }
    
    /**
     * Moves the card from whatever deck holds it into homeDeck, then re-checks for a finish
     * without latching it.
     */
    void moveCardToHome(SolitaireDeckRef homeDeck, SolitaireCardRef card) {
        SolitaireDeckRef sourceDeck = card._deckRef;
        sourceDeck.moveCard(card, homeDeck);
        checkForFinishSilently(false);
    }

    /**
     * Finds the trick winner and moves all four table cards to the winner's home deck. Only cards
     * of the led suit (the top card of firstCardsDeck) count; other cards score -1, below a low ace
     * (0), so an off-suit card never wins. Ties keep the lower index because the comparison is
     * strict. Nothing happens if any table deck is empty.
     */
    void autoHomeMove(int firstCardsDeck) {
        int cardValues[] = new int[4];
        
        for (int i=0; i < TABLE_DECKS; ++i) {
            if (tableDecks[i]._cards.size() == 0)
                return;
        }
 
        for (int i=0; i < TABLE_DECKS; ++i) {
            if (tableDecks[i].getTopCard()._suit != tableDecks[firstCardsDeck].getTopCard()._suit)
                cardValues[i] = -1;                
            else 
                cardValues[i] = tableDecks[i].getTopCard()._realValue;
        }
        
        int maxValue = cardValues[0];
        int maxDeck = 0;
        
        for (int i=1; i < TABLE_DECKS; ++i) {
            if (cardValues[i] > maxValue) {
                maxValue = cardValues[i];
                maxDeck  = i; 
            }            
        }
                        
        for (int i=0; i < TABLE_DECKS; ++i) {
            SolitaireCardRef card = tableDecks[i].getTopCard();
            moveCardToHome(homeDecks[maxDeck], card);
            // Staggers the four cards: table decks 0 to 3 get delays of 0, 74, 148 and 222 ms (i *
            // 222 / 3 in long arithmetic).
            card.setAnimationDelay(i * 222L / 3L);
        }
        
        // The winner leads the next trick. _clearTableAfterDeal reads this value to pick the
        // human-turn delay.
        turnStartDeck = maxDeck;
    }

    /**
     * Starts a touch on a card: it remembers the card as taken and decides whether it may be
     * dragged. Dragging is off in tap mode, when the source deck does not allow it, and for a
     * face-down card in a deck of type 3 or 5. Only a draggable card gets its start position
     * recorded and becomes _draggingCard.
     */
    public void handleFingerDown(SolitaireCardRef card) {
        if (card == null)
            return;

        if (_gameFinished)
            return;

        int deckType;
        SolitaireDeckRef sourceDeck;

        _draggingCard = null;
        _dragStarted = false;

        sourceDeck = card._deckRef;
        deckType = sourceDeck._deckType; 
        _takenCard = card;
        boolean isDisabled = _isTouchControl ||
                !sourceDeck._dragEnabled || 
                (!card._isFacedUp && (deckType == 3 || 
                                       deckType == 5));
        _dragDisabled = isDisabled;
        if (!isDisabled) {
            AbsoluteLayout.LayoutParams params = card._imageView._params;
            _cardOriginX = params.x;
            _cardOriginY = params.y;
            _draggingCard = card;
        } 
    }


    /**
     * Ends a touch. A card that could not be dragged counts as a tap and goes to onCardClick; a
     * card that was moved is dropped through dropCards. The taken card is cleared at the end, so
     * the next touch starts fresh.
     */
    public void handleFingerUp() {
        if (_prevDestinationDeck != null) {
            _prevDestinationDeck.setDeckState(0);
            _prevDestinationDeck = null;
        }

        SolitaireCardRef savedDraggingCard = _draggingCard;
        _draggingCard = null;

        if (_takenCard == null || _gameFinished)
            return;

        if (_canAnimate)// sound is played when the move animation finishes
            _cardDropped = true;
        else            // simple move
            playSound(0);

        
        Log.e("????", "......_dragDisabled: " + _dragDisabled);
        
        if (_dragDisabled) {
            onCardClick(_takenCard);
        }

        _dragDisabled = false;

        if (_dragStarted) {
            _dragStarted = false;
            _draggingCard = savedDraggingCard;
            dropCards(_takenCard);
        }

        _takenCard = null;
      
    }

    public void handleFingerMove() {
        if (_takenCard == null)
            return;

        // D.EMPTY_BASE_REF is never moved.
        if (_takenCard == D.EMPTY_BASE_REF)
            return;

        if (_dragDisabled)
            return;

        if (_gameFinished)
            return;

        SolitaireCardRef dragCard = _draggingCard;
        AbsoluteLayout.LayoutParams params = dragCard._imageView._params;
        int initialDragX = params.x;
        int initialDragY = params.y;
        SolitaireDeckRef sourceDeck = dragCard._deckRef;

        if (!_dragStarted) {
            _dragStarted = true;
            // If lifting the card fails, the failure is reported with a dump of all decks and the
            // drag continues.
            try {
                sourceDeck.takeCards(dragCard);
            } catch (Throwable e) {
                collectReportWithDecks("handleFingerMove. takeCards failed");
            }
            
            playSound(4);

            // shift between finger position and card top-left corner
            _dragShiftsX = _clickPointX - initialDragX;
            _dragShiftsY = _clickPointY - initialDragY;
        }

        // set top position to touched
        int newDragY = _dragPointY - _dragShiftsY;
        // get left-top corner for first card of touched deck
        int leftX = _dragPointX - _dragShiftsX;

        // set card highlight
        handleDragOver();
        
        // set new position
        _draggingCard.setPosition(leftX, newDragY);
    }

    /**
     * Highlights the dragged card by where it could land. It asks getDestinationDeck for the best
     * deck under the card, ignoring acceptance, and sets a state on the card.
     */
    public void handleDragOver() {
        if (_gameFinished)
            return;

        int state = 0;

        SolitaireDeckRef overDeck = getDestinationDeck(_draggingCard, false);
        SolitaireDeckRef dragDeck = _draggingCard._deckRef;
        int dragIndex = dragDeck._cards.indexOf(_draggingCard);

        boolean isPlayerMoveAcceptable;

        // isPlayerMoveAcceptable holds the opposite of isHumanMoveAcceptable, so it is true when
        // the human may not play this card. During the pass phase it is false, and only deck
        // acceptance counts.
        if (exchangeState)
            isPlayerMoveAcceptable = false;
        else
            isPlayerMoveAcceptable = !isHumanMoveAcceptable(_draggingCard);

        // State 1 means the deck under the card accepts it and the play is allowed, state 3 means
        // the play is not allowed, and 0 means neither.
        if (isCardAcceptable(overDeck, _draggingCard) && !isPlayerMoveAcceptable)
            state = 1;
        else if (isPlayerMoveAcceptable)
                state = 3;
    
        try {
            // If the card is missing from its own deck, the decks are reported instead of the
            // state being set.
            if (dragIndex < 0)
                collectReportWithDecks("handleDragOver. " + "dragIndex " + dragIndex + ", deck size " + dragDeck._cards.size());
            else 
                ((SolitaireCardRef) dragDeck._cards.elementAt(dragIndex)).setCardState(state);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
    }
    
    /**
     * Picks the deck the card would land on by overlap. Each deck that accepts cards is scored by
     * the area it shares with the card's rectangle, and a deck that accepts this particular card
     * gets a large bonus. With checkOnly set, only accepting decks can be chosen. Returns null
     * when nothing overlaps.
     */
    public SolitaireDeckRef getDestinationDeck(SolitaireCardRef takenCard, boolean checkOnly) {
        int[] loc = new int[2];
        // calculate precise table boundaries
        cardTable.getLocationInWindow(loc);
        // The table target is the table view inset by half a card width times kX on the left and
        // right, and half a card height times kY on the top and bottom.
        rectT = new Rect((int)(loc[0] + CARD_WIDTH * kX / 2.f),
                         (int)(loc[1] + CARD_HEIGHT * kY / 2.0f),
                         (int)(loc[0] + cardTable.getWidth() - CARD_WIDTH * kX / 2.0f),
                         (int)(loc[1] + cardTable.getHeight() - CARD_HEIGHT * kY / 2.0f));
       
        SolitaireDeckRef overDeck = null;
        SolitaireDeckRef dragDeck, deck;

        int deckSize = 0;
        SolitaireCardRef dragCard = _draggingCard;
        if (dragCard == null)
            dragCard = takenCard;

        dragCard._imageView.getRect(cardRect);
        dragDeck = dragCard._deckRef;
        deckSize = dragDeck._cards.size();
        
        // Extends the card's rectangle down over the cards below it in the same deck. For example,
        // the card at index 1 of 4 with _shiftFacedY 20 adds (4 - 1 - 1) * 20 = 40 pixels.
        int deckShift = (int) ((deckSize  - dragDeck._cards.indexOf(dragCard) - 1) * dragDeck._shiftFacedY + 0.5);
        cardRect.bottom += deckShift;

        int overDeckS = 0;
        for (int i = 0; i < _allDecks.length; ++i) {
            deck = _allDecks[i];

            // Decks that never accept cards are left out of the hit test.
            if (!deck._acceptsCards)
                continue;

            if (deck != tableFakeDeck) {
                deck.getRect(rectB);
            } else {
                rectB = rectT;
            }
            
            if (rectResult.setIntersect(cardRect, rectB)) {

                // The shared table target stands for the human's table deck during play. During
                // the pass phase it stands for an empty exchange deck, or for the source deck once
                // the human hand is down to 10 cards.
                if (deck == tableFakeDeck && !exchangeState) {
                    deck = tableDecks[3];
                } else if (deck == tableFakeDeck && exchangeState) {
                    if (dealedDecks[3]._cards.size() <= 10) {
                        deck = dragDeck;
                    } else {
                        // The loop overwrites deck on every match, so the last empty exchange deck
                        // wins.
                        for (int j = 0; j < EXCHANGE_DECKS; ++j) {
                            if (exchangeDecks[j]._cards.size() == 0) {
                                deck = exchangeDecks[j];
                            }
                        }
                    }
                }

                boolean isCardAcceptable = deck.isCardAcceptable(takenCard);
                // An accepting deck gets the whole screen area added. Since no overlap can exceed
                // the screen area, any accepting overlap beats any overlap with a deck that
                // refuses the card.
                int intersectS = rectResult.width() * rectResult.height();
                
                // if card can be dropped to this deck then value increased by screen area
                if (isCardAcceptable)
                    intersectS += SCREEN_HEIGHT * SCREEN_WIDTH;
               
                
                // Because of the <= test, a later deck with an equal score replaces an earlier
                // one.
                if (( overDeckS <= intersectS) && 
                    (!checkOnly || (isCardAcceptable))) {
                    overDeck = deck;
                    overDeckS = intersectS;
                }

            }
        }
        
        return overDeck;        
    }

    /**
     * Completes a drag. If the card lands on its own deck or on nothing, the deck is lined up
     * again. Otherwise the card moves to the chosen deck, a play to the table starts the computer
     * players' replies, and the undo file is rewritten. Returns false only when the game is
     * already finished.
     */
    public boolean dropCards(SolitaireCardRef passedCard){
        _draggingCard = null;
        if (_gameFinished)
            return false;

        SolitaireDeckRef dragDeck = passedCard._deckRef;
        SolitaireDeckRef updateDeck = getDestinationDeck(passedCard, true);

        // On a drop back or a miss, the card's highlight is reset: by the play rules outside the
        // pass phase, and to 0 during it.
        if (dragDeck == updateDeck || updateDeck == null){

            dragDeck.lineUpCards();

            if(!exchangeState) {
                setCardAvailableStatus(passedCard);
            } else {
                passedCard.setCardState(0);
            }

        } else {

            int dragIndex = dragDeck._cards.indexOf(passedCard);
            SolitaireCardRef dragCard = (SolitaireCardRef) dragDeck._cards.elementAt(dragIndex);
            dragCard.setCardState(0);
            dragDeck.moveCard(dragIndex, updateDeck);
            dragDeck.lineUpCards();
             
            // The destination deck's type is compared with TABLE_DECKS. A match counts as a play
            // to the table; on the first turn the exchange cards' state is restored before the
            // computer players reply.
            if (updateDeck._deckType == TABLE_DECKS) {

                if (isFirstTurn) {
                    restoreExchangeCardsState();
                }

                playDecksAfterHuman();
                isPreviousDealDropped = false;
            }

            // Only a real move is written to the undo file.
            saveUndo();

        }

        // In both cases the human hand is sorted and lined up again, and the finish check runs
        // without latching.
        arrangeDeckCards(dealedDecks[3]);
        dealedDecks[3].lineUpCards();
        checkForFinishSilently(false);
        
        return true;
    }

    public ImageView cardTable;

    public boolean _isInteractionDisabled;

    /**
     * Arrow drawables for the pass directions, filled by initCardsetOnStart. Slot 3 is null.
     */
    public Drawable[] elementsExchange; 

    /**
     * True during the pass phase of a deal. It changes which decks the table target stands for and
     * how dragged cards are highlighted.
     */
    public boolean exchangeState;

    public int deckBrokenHearts = -1;

    /**
     * "0" gives 50, "2" gives 150, and any other string gives 100.
     */
    int getEndScore(String scr) {
        int score = 100;
        if (scr.equals("0")) {
            score = 50;
        } else if (scr.equals("2")) {
            score = 150;
        }

        return score;
    }

    /**
     * "1" gives 1, "2" gives 2, and any other string gives 0.
     */
    int getExchangeType(String scr) {
        int type = 0;
        if (scr.equals("1")) {
            type = 1;
        } else if (scr.equals("2")) {
            type = 2;
        }

        return type;
    }
    
    /**
     * Copies every stored setting into fields, using the defaults shown. An end score of "1" gives
     * 100, a moonType of "0" sets _moonType true, and a cardsOrder of "1" means ascending.
     * dealSavedCards calls it at the start of each game, which is where changed rules take effect.
     */
    void loadPreferences() {
        final CardGameApplication.SolitairePreferences p = CardGameApplication.getAppPrefs();
    
    _omnibus = p.getBoolean("omnibus", false);
    _queenBreaks = p.getBoolean("queenBreaks", false);
    _aceLowest = p.getBoolean("aceLowest", false);
    String moonType = p.getString("moonType", "0");
    String endScore = p.getString("endScore", "1");
    String exchangeType = p.getString("exchangeType", "0");
    _moonType = moonType.equals("0");
    _endScore = getEndScore(endScore);
    _exchangeType = getExchangeType(exchangeType);
    _canAnimate = p.getBoolean("animationOn", true);
    _animationEffects = p.getBoolean("animationEffects", true);
    _isSoundEnabled = p.getBoolean("soundOn", true);
    _isTouchControl = p.getBoolean("touchControl", true);
    _highlightCards = p.getBoolean("highlightCards", true);
    String tmp = p.getString("cardsOrder", "1");
    _ascCardOrder = tmp.equals("1");
    String cardset = p.getString("cardset", "0");
    if (cardset.equals("0")) {
        _cardSet = 0;
    } else if (cardset.equals("1")) {
        _cardSet = 1;
    } else {
        _cardSet = 2;
    }
    _isBackgroundEnabled = p.getBoolean("backgroundOn", true);
    _isBackgroundCustom = p.getBoolean("backgroundCustom", false);
    _backGroundColor = p.getInt("backGroundColor", 0xFF531A13);
    
    _playerHumanName = p.getString(getString(R.string.prefsUserName),
                                   getString(R.string.pref_NameHumanDef));
    _playerWestName = p.getString(getString(R.string.prefsWestName),
                                  getString(R.string.pref_NameWestDef));  
    _playerNorthName = p.getString(getString(R.string.prefsNorthName),
                                   getString(R.string.pref_NameNorthDef));
    _playerEastName = p.getString(getString(R.string.prefsEastName),
                                  getString(R.string.pref_NameEastDef)); 
    
    _gameControlHints = p.getBoolean("gamePlayHints", true);
    _gameRulesHints = p.getBoolean("gameRulesHints", true);
    
    _isDefaultAvatarWest = p.getBoolean("userAvatarDef0", true);
    _isDefaultAvatarNorth = p.getBoolean("userAvatarDef1", true);
    _isDefaultAvatarEast = p.getBoolean("userAvatarDef2", true);

    _preferencesAttention = p.getBoolean("prefs_attention", true);
    }

    /**
     * Writes a player name to its label only when that player's bit is set, and consumes the bit:
     * 256 human, 32 West, 64 North, 128 East, or 480 for all four. A label missing from the layout
     * is skipped, but its bit is still consumed.
     */
    void applyPreferences() {

    // human name changed
    if (CardGameApplication.consumeModifiedState(256)) {
        playerHumanLabel = (TextView) findViewById(R.id.player_name);
        if (playerHumanLabel != null)
            playerHumanLabel.setText(_playerHumanName);
    }

    // west name changed
    if (CardGameApplication.consumeModifiedState(32)) {
        playerWestLabel = (TextView) findViewById(R.id.west_name);
        if (playerWestLabel != null)
            playerWestLabel.setText(_playerWestName);
    }
    
    // north name changed
    if (CardGameApplication.consumeModifiedState(64)) {
        playerNorthLabel = (TextView) findViewById(R.id.north_name);
        if (playerNorthLabel != null)
            playerNorthLabel.setText(_playerNorthName);
    }
    
    // east name changed
    if (CardGameApplication.consumeModifiedState(128)) {
        playerEastLabel = (TextView) findViewById(R.id.east_name);
        if (playerEastLabel != null)
            playerEastLabel.setText(_playerEastName);
    }
    }

    /**
     * Applies settings when the settings screen returns (request 15083). Rule settings are only
     * compared with the snapshot taken before the screen opened, and a difference shows a warning
     * toast. Card set, card order, highlighting, sound, control mode, names, background and
     * avatars take effect immediately.
     */
    void updatePreferences() {
        final CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();

        // omnibus, queenBreaks, aceLowest, moonType, endScore rules changed,
        // but not commited. Result can differ from shown in UI
        boolean newOmnibus = prefs.getBoolean("omnibus", _omnibus);
        boolean newQueenBreaks = prefs.getBoolean("queenBreaks", _queenBreaks);
        boolean newAceLowest = prefs.getBoolean("aceLowest", _aceLowest);
        boolean newHighlightCards = prefs.getBoolean("highlightCards", _highlightCards);

        boolean newMoonType = prefs.getString("moonType", "0").equals("0");
        int newEndScore = getEndScore(prefs.getString("endScore", "1"));
        int newExchangeType = getExchangeType(prefs.getString("exchangeType", "0"));

        // Rules have been modified and can't be applied to the current game
        if (newOmnibus != _omnibusPrefs || newQueenBreaks != _queenBreaksPrefs
            || newAceLowest != _aceLowestPrefs || newMoonType != _moonTypePrefs
            || newEndScore != _endScorePrefs || newExchangeType != _exchangeTypePrefs) {

          AdWhirlUtil.NonFatalError.showLongUIToast(R.string.cantApply);
        }

        // tmp starts at 2, so a card set value other than "0" or "1" selects set 2. Bitmaps are
        // rebuilt only when the set actually changes.
        int tmp = 2;

        // cardset changed
        if (CardGameApplication.consumeModifiedState(2)) {
            String cardset = prefs.getString("cardset", "0");
            if(cardset.equals("0")){
                tmp = 0;
            }else if(cardset.equals("1")){
                tmp = 1;
            }

            if(tmp != _cardSet){
                _cardSet = tmp;
                initCardGraphics();
                initCardset(new Resources(getAssets(), metrics, getResources().getConfiguration()));
                isCardsetInited = true;
            }
        }

        // card order changed
        if (CardGameApplication.consumeModifiedState(512)) {
            // The human hand is re-sorted, lined up and written to the undo file only when the
            // order actually flips.
            tmp = 0;
            if(prefs.getString("cardsOrder", "1").equals("1")){
                tmp = 1;
            }

            if(tmp == 0){
                if(_ascCardOrder) {
                    _ascCardOrder = false;
                    arrangeDeckCards(dealedDecks[3]);
                    dealedDecks[3].lineUpCards();
                    saveUndo();
                }
            }else if(tmp == 1){
                if(!_ascCardOrder) {
                    _ascCardOrder = true;
                    arrangeDeckCards(dealedDecks[3]);
                    dealedDecks[3].lineUpCards();
                    saveUndo();
                }
            }
        }

        _canAnimate = prefs.getBoolean("animationOn", true);
        _animationEffects = prefs.getBoolean("animationEffects", true);
        _isSoundEnabled = prefs.getBoolean("soundOn", true);
        _isTouchControl = prefs.getBoolean("touchControl", true);

        _isBackgroundEnabled = prefs.getBoolean("backgroundOn", true);
        _isBackgroundCustom = prefs.getBoolean("backgroundCustom", false);
        _backGroundColor = prefs.getInt("backGroundColor", 0xFF531A13);

        _playerHumanName = prefs.getString(getString(R.string.prefsUserName),
                                           getString(R.string.pref_NameHumanDef));
        _playerWestName = prefs.getString(getString(R.string.prefsWestName),
                                          getString(R.string.pref_NameWestDef));
        _playerNorthName = prefs.getString(getString(R.string.prefsNorthName),
                                           getString(R.string.pref_NameNorthDef));
        _playerEastName = prefs.getString(getString(R.string.prefsEastName),
                                          getString(R.string.pref_NameEastDef));
        
        _gameControlHints = prefs.getBoolean("gamePlayHints", true);
        _gameRulesHints = prefs.getBoolean("gameRulesHints", true);

            _isDefaultAvatarWest = prefs.getBoolean("userAvatarDef0", true);
            _isDefaultAvatarNorth = prefs.getBoolean("userAvatarDef1", true);
            _isDefaultAvatarEast = prefs.getBoolean("userAvatarDef2", true);

            // Switching highlighting on calls setCardsAvailableStatus2, and switching it off calls
            // setCardsAvailableStatus, both with false.
            if (_highlightCards != newHighlightCards) {

                _highlightCards = newHighlightCards;

                if (newHighlightCards) {
                    setCardsAvailableStatus2(false);
                } else {
                    setCardsAvailableStatus(false);
                }
            }

            applyPreferences();
        // The rules are saved before the background and avatar checks. Avatars reload only when
        // one of the bits 4, 8 or 16 (28 in all) is set, and those bits stay set until
        // applyAvatar2 consumes them.
        saveState();

            // background changed
            if (CardGameApplication.consumeModifiedState(1)) {
                // Bit 1 marks a background change. An enabled background is decoded again on a
                // worker thread; a disabled one is replaced by the plain colour immediately.
                if (_isBackgroundEnabled)
                    loadBackground();
                else
                    setBackground();
            }
            
            // any avatar changed
            if(CardGameApplication.getModifiedState(28) != 0)
                setAvatars();
    }

    /**
     * Example: 52 cards give 52 * 8 + 24 = 440 bytes, the capacity that saveUndo checks for.
     */
    void initUndo() {
        // state: queenBreaks, omnibus, aceLowest, moonType, endScore, exchangeType - one byte each
        _stateBuffer = ByteBuffer.allocate(6);
        // header 24 bytes (passTo, flags, turn start deck and card, player levels), then 8 bytes per card
        _undoBuffer = ByteBuffer.allocate(CARDS_COUNT * 8 + 24);
        _stateName = getFileStreamPath(PREFIX + "_gameState");
        _undoName = getFileStreamPath(PREFIX + "_undo");
    }

    /**
     * Writes the whole deal to the undo file. The 24-byte header holds the pass direction as an
     * int, five flag bytes, the lead deck, the lead card's suit and value, and three player
     * levels. Then come 8 bytes per card, in deck order. The checks in the middle only report
     * unexpected counts, positions or capacities; they do not stop the write.
     */
    void saveUndo() {
        ByteBuffer _undoStream = _undoBuffer;
        _undoStream.rewind();
        _undoStream.putInt(_passTo);
        _undoStream.put((byte) (exchangeState ? 1 : 0));
        _undoStream.put((byte) (isFirstTurn ? 1 : 0));
        _undoStream.put((byte) (isHeartBroken ? 1 : 0));
        _undoStream.put((byte) (isDealFinished ? 1 : 0));
        _undoStream.put((byte) (isGameCompleted ? 1 : 0));

        _undoStream.putInt(turnStartDeck);
        // A missing lead card is written as suit 4, value 13, which lies outside the 13 by 4 card
        // table. loadUndo therefore finds no match and leaves turnStartCard null.
        if (turnStartCard != null) {
            _undoStream.putInt(turnStartCard._suit);
            _undoStream.putInt(turnStartCard._value);
        } else {
            _undoStream.putInt(4);
            _undoStream.putInt(13);
        }

        for(int i=0; i < 3; ++i) {
            _undoStream.put(playerLevels[i]);
        }
        
        // Sums the cards over all decks. A total other than 52 is reported together with a dump of
        // all decks.
        int count = 0;

        int fakeDeckS = 0;
        for (int i = 0; i < _allDecks.length; ++i) {
            fakeDeckS = _allDecks[i]._cards.size();
            count += fakeDeckS;
        }

        if (count != 52) {
            String errMsg = "Incorrect cards count: " + count;
            collectReportWithDecks(errMsg);
        }

        if (_allDecks.length != 20) {
            String errMsg = "Incorrect decks count: " + _allDecks.length;
            AdWhirlUtil.NonFatalError.collectReport(errMsg, new Throwable("saveUndo exception"));
        }

        fakeDeckS = _allDecks[0]._cards.size();
        if (fakeDeckS != 0) {
            String errMsg = "fakeDeck has cards: " + fakeDeckS;
            AdWhirlUtil.NonFatalError.collectReport(errMsg, new Throwable("saveUndo exception"));
        }

        int pos = _undoStream.position();
        int pos2 = _undoBuffer.position();
        int capacity = _undoStream.capacity();
        int capacity2 = _undoBuffer.capacity();

        if (pos != 24) {
            String errMsg = "bPos: " + pos;
            AdWhirlUtil.NonFatalError.collectReport(errMsg, new Throwable("saveUndo exception"));
        }
        if (pos2 != 24) {
            String errMsg = "uPos: " + pos2;
            AdWhirlUtil.NonFatalError.collectReport(errMsg, new Throwable("saveUndo exception"));
        }
        if (capacity != 440) {
            String errMsg = "bCapacity: " + capacity;
            AdWhirlUtil.NonFatalError.collectReport(errMsg, new Throwable("saveUndo exception"));
        }
        if (capacity2 != 440) {
            String errMsg = "uCapacity: " + capacity2;
            AdWhirlUtil.NonFatalError.collectReport(errMsg, new Throwable("saveUndo exception"));
        }

        for (int deckIdx = 0; deckIdx < _allDecks.length; ++deckIdx) {
            int count2 = _allDecks[deckIdx]._cards.size();
            for (int i = 0; i < count2; ++i) {
                SolitaireCardRef card = (SolitaireCardRef) _allDecks[deckIdx]._cards.elementAt(i);
                // Each card record is suit, value, a face-up byte, x and y as shorts, and the deck
                // index: 8 bytes.
                AbsoluteLayout.LayoutParams params = card._imageView._params;
                _undoStream.put((byte) card._suit);
                _undoStream.put((byte) card._value);
                _undoStream.put((byte) (card._isFacedUp ? 1 : 0));
                _undoStream.putShort((short) params.x);
                _undoStream.putShort((short) params.y);
                _undoStream.put((byte) deckIdx);
            }
        }
        
        // The file is written from offset 0, cut to the buffer capacity and synced to storage
        // before closing. Errors are only printed.
        try {
            RandomAccessFile raf = new RandomAccessFile(_undoName, "rw");

            raf.seek(0);
            raf.write(_undoStream.array());
            raf.setLength(_undoBuffer.capacity());
            FileDescriptor fd = raf.getFD();
            fd.sync();
            raf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long _animationDelay;

    /**
     * Rebuilds the deal from the undo file. It restores the header fields, recreates each card in
     * the deck it was saved from, and finds the lead card again by suit and value. The stored x
     * and y are skipped; positions come from spreadUserDeck and lineUpCards. Animation is off
     * during the rebuild and restored at the end. Any exception returns false.
     */
    boolean loadUndo() {
        try {
            ByteBuffer _undoStream = _undoBuffer;
            RandomAccessFile raf = new RandomAccessFile(_undoName, "rw");

            raf.seek(0);
            raf.read(_undoStream.array());
            raf.setLength(_undoBuffer.capacity());
            FileDescriptor fd = raf.getFD(); 
            fd.sync();
            raf.close();
        
            playSound(2);

            overrideAnimation(false);

            // Cards are recreated as new objects, so all decks are emptied first.
            cleanDecks();

            _undoStream.rewind();

            _passTo = _undoStream.getInt();
            exchangeState = _undoStream.get() == 1;
            isFirstTurn = _undoStream.get() == 1;
            isHeartBroken = _undoStream.get() == 1;
            isDealFinished = _undoStream.get() == 1;
            isGameCompleted = _undoStream.get() == 1;

            turnStartDeck = _undoStream.getInt();
            int suit = _undoStream.getInt();
            int val = _undoStream.getInt();

            for(int i=0; i < 3; ++i){
               playerLevels[i] = _undoStream.get();
            }
            
            turnStartCard = null;
            
            for (int i = 0; i < CARDS_COUNT; ++i) {

                byte cSuit = _undoStream.get();
                byte cVal  = _undoStream.get();
                boolean cFacedUp = _undoStream.get() != 0;
                _undoStream.getShort(); // x
                _undoStream.getShort(); // y    
                byte dIdx = _undoStream.get();

                // The stored deck index selects the destination in _allDecks, so the decks must be
                // built in the same order as when the file was saved.
                SolitaireDeckRef destDeck = _allDecks[dIdx];
                destDeck.addCard(new SolitaireCardRef(cSuit, cVal, 0, 0, cFacedUp, this, _aceLowest));
                
                if (suit == cSuit && val == cVal) {
                    turnStartCard = destDeck.getTopCard();
                }
            }          
            
            spreadUserDeck();

            // Card rectangles are computed in a second pass, after every deck has been lined up.
            for (int i = 0, decksLen = _allDecks.length; i < decksLen; ++i) {
                SolitaireDeckRef currentDeck = _allDecks[i];
                currentDeck.lineUpCards();            
            }
            
            for (int i = 0, decksLen = _allDecks.length; i < decksLen; ++i) {
                SolitaireDeckRef currentDeck = _allDecks[i];
                currentDeck.calculateRect();
            }
            
            restoreAnimation();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }

    // Store the rules of the current game; the deal itself is kept by saveUndo.
    void saveState() {

        // Nothing is written once the game is finished, or before initUndo has run. Example:
        // _endScore 150 is stored as the byte -106, and loadState reads it back with & 0xFF as
        // 150.
        if (_gameFinished)
            return;

        if (_stateBuffer == null)
            return;

        _stateBuffer.rewind();

        _stateBuffer.put((byte) (_queenBreaks ? 1 : 0));
        _stateBuffer.put((byte) (_omnibus ? 1 : 0));
        _stateBuffer.put((byte) (_aceLowest ? 1 : 0));
        _stateBuffer.put((byte) (_moonType ? 1 : 0));
        _stateBuffer.put((byte) (_endScore));
        _stateBuffer.put((byte) (_exchangeType));

        try {
            FileOutputStream outputStream = new FileOutputStream(_stateName);

            outputStream.write(_stateBuffer.array());
            outputStream.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reads the rule bytes, then the undo file. Each rule is read only if the file held that many
     * bytes, so a shorter file leaves the remaining rules at their current values. Returns false
     * when the state file cannot be opened, and loadUndo's result otherwise.
     */
    boolean loadState() {
        int len = 0;

        try {
            FileInputStream dataInputStream = new FileInputStream(_stateName);

            len = dataInputStream.read(_stateBuffer.array());
            dataInputStream.close();
            _stateBuffer.rewind();
            // read only the fields present in the stored file
            try {
                // len counts the bytes still unread; each test uses one byte.
                if(len-- > 0){
                    _queenBreaks = _stateBuffer.get() != 0;
                }
                if(len-- > 0){
                    _omnibus = _stateBuffer.get() != 0;
                }
                if(len-- > 0){
                    _aceLowest = _stateBuffer.get() != 0;
                }
                if(len-- > 0){
                    _moonType = _stateBuffer.get() != 0;
                }
                if(len-- > 0){
                    // Masking with 0xFF restores end scores above 127 that were stored as negative
                    // bytes.
                    _endScore = _stateBuffer.get() & 0xFF;
                }
                if(len-- > 0){
                    _exchangeType = (int)_stateBuffer.get();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            
            return loadUndo();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void allowExtendScreen(boolean enable)
    {
        // 1 - extend
        // 2 - do not extend

        if (Build.VERSION.SDK_INT < 28)
            return;

        // Mode 1 lets the window extend into the display cutout and mode 2 keeps it out. Before
        // API 28 nothing is changed.
        final Window window = getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.layoutInDisplayCutoutMode = enable ? 1 : 2;

        window.setAttributes(layoutParams);
    }

    /**
     * Marks the activity active and resets the animation count. It starts the first set-up stage
     * if start-up has not finished and schedules the ad set-up. In ad builds it also resumes the
     * ad adapters and reports an app start, unless ads are disabled.
     */
    @Override
    public void onResume() {
        super.onResume();

        applyApplicationConfiguration();

        _isActive = true;
        _animationsCount = 0;

        if (!_initialized)
            mHandler.post(delayedStart0);

        mHandler.post(initAdRunnable);

        if (BuildConfig.IsAdware) {
            if (interstitialAdReceiver != null) {
                resumeAdAdapters();
            
                if (!isAdDisabled())
                    interstitialAdReceiver.onStartApp();
            }
        }
    }

    /**
     * Removes every pending Handler callback, so a delayed table clear, deal or result screen
     * scheduled before the pause never runs. The rules are saved once start-up has finished.
     */
    @Override
    protected void onPause() {
        _animationsCount = 0;
        _isActive = false;
        showBrokenHeart(false);
        removeAllCallbacks();

        if (hint != null)
            hint.cancel();

        if (_initialized)
            saveState();

        pauseAdAdapters();

        super.onPause();
    }
    
    @Override
    protected void onStop() {
        
        if (mMenu != null)
            mMenu.hide();
        
        super.onStop();
    }

    /**
     * Frees bitmaps and sounds and unregisters both local receivers. Failures to unregister are
     * ignored.
     */
    @Override
    protected void onDestroy() {

        destroyIAd();

        SoundManager.cleanup();
        releaseCardset();
        releaseBackground();
        releaseAvatars();
        releaseElementsSheet();

        try {
            CardGameApplication.getLbm().unregisterReceiver(configChangeReceiver);
            CardGameApplication.getLbm().unregisterReceiver(screenSizeChangedReceiver);
        } catch (Throwable t) {
        }

        super.onDestroy();
    }

    /**
     * Back first closes the menu when it is open.
     */
    @Override
    public void onBackPressed() {

        if (mMenu != null && mMenu.isActive()) {
            mMenu.hide();
            return;
        }

        super.onBackPressed();
    }

    private void removeAllCallbacks() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The menu key toggles the menu and is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {

            if (mMenu != null)
                mMenu.toggle();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
    * returns true if all taken cards are shown on the end decks
    */
    boolean isGottenCardsDisplayed() {

    	// 14 cards, or 15 with omnibus: the number of cards that calculateAddScores scores, 13 of
    	// suit 2, the spade queen and, under omnibus, the diamond jack.
    	int cardsCount = _omnibus ? 15 : 14;
    	return endDecks[0]._cards.size() + endDecks[1]._cards.size() + 
           	   endDecks[2]._cards.size() + endDecks[3]._cards.size() == cardsCount;
    }

    /**
     * Pauses input, shows the points of the trick led from turnStartDeck, and schedules
     * _clearTableAfterDeal 3 seconds later, replacing any pending one.
     */
    public void clearTableAfterDeal(int toDeckIdx) {

    _isInteractionPaused = true;
        isHandResultDisplayed = true; 

        calculateAddScores(turnStartDeck);

        // clear cards in 3 secs
        mHandler.removeCallbacks(_clearTableAfterDeal);
        mHandler.postDelayed(_clearTableAfterDeal, 3000);
    }

    /**
     * Shows each player's points from the last deal instead of the running totals.
     */
    void showActualPlayersPoints() {
        for (int i=0; i < 4; ++i) {
            AppCompatTextView layoutScore = (AppCompatTextView) findViewById(playersIdScores[i][0]);
            layoutScore.setText(Integer.toString(pointsByTurn[i]));
            layoutScore.invalidate();
        }
    }

    void hideAddScoresViews() {
        if (addScoreView != null)
            addScoreView.setVisibility(View.INVISIBLE);
    }

    /**
     * Finds the trick winner the same way autoHomeMove does, adds up the trick's points and shows
     * them as a signed label on the winner's points view. Two hearts and the spade queen give +15;
     * under omnibus, one heart and the diamond jack give 1 - 10 = -9. A trick worth 0, or an empty
     * table deck, shows nothing.
     */
    void calculateAddScores(int firstDeck) {

        int cardValues[] = new int[4];

        for (int i=0; i < TABLE_DECKS; ++i) {
            if (tableDecks[i]._cards.size() == 0)
                return;
        }

        for (int i=0; i < TABLE_DECKS; ++i) {
            if (tableDecks[i].getTopCard()._suit != tableDecks[firstDeck].getTopCard()._suit)
                cardValues[i] = -1;                
            else 
                cardValues[i] = tableDecks[i].getTopCard()._realValue;
        }

        int maxValue = cardValues[0];
        int maxDeck = 0;

        for (int i=1; i < TABLE_DECKS; ++i) {
            if (cardValues[i] > maxValue) {
                maxValue = cardValues[i];
                maxDeck  = i;
            }
        }

        int decksPoints = 0;

        // each heart adds 1, spade queen adds 13, diamonds jack subtracts 10 when omnibus enabled
        for (int i=0; i < TABLE_DECKS; ++i) {
            for (int j=0; j < tableDecks[i]._cards.size(); ++j) {
                SolitaireCardRef card = (SolitaireCardRef) tableDecks[i]._cards.get(j);

                if (card._suit == 2) {
                    decksPoints += 1;
                } else if (D.IS_SPADES_QUEEN(card)) {
                    decksPoints += 13;
                } else if (_omnibus && D.IS_DIAMONDS_JACK(card)){
                    decksPoints -= 10;
                }
            }
        }

            int addDeckId = scoresAddResIds[maxDeck];
        // A zero id or a zero total leaves the label hidden.
        if (addDeckId == 0 || decksPoints == 0)
        return;

            String scoreAdd = (decksPoints > 0 ? "+" : "-") + Integer.toString(Math.abs(decksPoints));
        final TextView scoreAddView = (TextView) findViewById(addDeckId);
            scoreAddView.setText(scoreAdd);
            scoreAddView.setVisibility(View.VISIBLE);
        addScoreView = scoreAddView;
    }

    /**
     * Posts the result screen once, removing any earlier pending post first.
     */
    public void showResultTable() {
        mHandler.removeCallbacks(_showResultTable);
        mHandler.post(_showResultTable);
    }

    /**
     * Schedules the ad step 5 seconds later, replacing any pending one. A touch once all taken
     * cards are shown runs it immediately.
     */
    public void showAds() {
        mHandler.removeCallbacks(_showAds);
        mHandler.postDelayed(_showAds, 5000);
    }

    public void showConsent() {
        mHandler.removeCallbacks(_showConsent);
        mHandler.post(_showConsent);
    }

    /**
     * Routes touches in priority order. Before start-up the superclass handles them. An open menu
     * is closed. Running animations swallow all touches. A full trick on the table, or a finished
     * hand, is skipped by the next press. A paused interaction swallows the rest. Otherwise down,
     * move and up drive the card handlers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!_isActive || !_initialized)
            return super.onTouchEvent(event);

        if (mMenu != null && mMenu.isActive()) {
            mMenu.hide();
            return true;
        }

        if (_animationsCount != 0)
            return true;

        // These skip checks apply when dragging is allowed or a trick result is on screen.
        if (!_dragDisabled || isHandResultDisplayed) {
        
            if (isTableDecksFilled() && event.getAction() == MotionEvent.ACTION_DOWN) {
                _isInteractionPaused = true;
                // clear the table immediately on touch
                mHandler.removeCallbacks(_clearTableAfterDeal);
                mHandler.post(_clearTableAfterDeal);
                return true;
            }
            // if we need to display result after got cards
            if(isGottenCardsDisplayed() && event.getAction() == MotionEvent.ACTION_DOWN) {
                // Runs the ad step at once instead of waiting out the 5-second delay.
                mHandler.removeCallbacks(_showAds);
                mHandler.post(_showAds);
                isHandResultDisplayed = false;
                return true;
            }
        }
        
        if (_isInteractionPaused)
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                if (clickedView == null)
                    return super.onTouchEvent(event);

                // Store touched point
                _clickPointX = (int) (event.getX() + 0.5);
                _clickPointY = (int) (event.getY() + 0.5);
                // -1 marks that no move has passed the threshold since this press.
                _dragPointX = -1;
                handleFingerDown(clickedView._cardRef);

                return true;
            }

            case MotionEvent.ACTION_MOVE: {

                Log.e("????", "...ACTION_MOVE!!!!");

                int newX = (int) (event.getX() + 0.5);
                int newY = (int) (event.getY() + 0.5);

                // do not process move smaller 10px.
                int deltaX, deltaY;
                if (_dragPointX == -1) {
                    deltaX = _clickPointX - newX;
                    deltaY = _clickPointY - newY;

                    // A squared distance below 100 means the finger moved less than 10 pixels. A
                    // move of 6 by 7 (85) is ignored, while 6 by 8 (100) is not. Once one move
                    // passes, later moves are no longer filtered.
                    if (deltaX * deltaX + deltaY * deltaY < 100)
                        return true;
                }

                _dragPointX = newX;
                _dragPointY = newY;

                handleFingerMove();
                return true;
            }

            case MotionEvent.ACTION_UP: {
                handleFingerUp();
                clickedView = null;

                return true;
            }

        }

        return super.onTouchEvent(event);
    }

    /**
     * Continues after another screen closes: settings (15083), score table (16058), game-over
     * table (16059) or consent (16078). Each branch checks _initialized before it posts or shows
     * anything.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // settings
        if (requestCode == 15083) {
            if (!_initialized)
                return;
           if (isPrefsAfterConsent) {
            isPrefsAfterConsent = false;
            showResultTable();
           } else {
            updatePreferences();
           }

            return;
        } else if (requestCode == 16058) { // score table
            // Closing the score table always leads to the next deal.
            isDealFinished = false;

            if (_initialized)
                mHandler.post(_startNewDeal);
        }

        // game over table
        if (requestCode == 16059) {
            isDealFinished = false;

            if (_initialized)  {
                
                // If this is an Amazon device, handle the message differently.
                if (Utils.isStoreAmazon()) {
                    // A lost game goes straight to the new-game dialog. After a win, a pending
                    // review request is shown first; otherwise the pending status is requested and
                    // the new-game dialog appears.
                    if (!isHumanWinGame()) 
                        showMyDialog(DIALOG_START_NEW_GAME);
                    else
                    {
                        DrivenReviewsModel drModel = DrivenReviewsModel.drivenReviewsModel;
                        if (drModel.isReviewRequestPending()) {
                            drModel.clearReviewRequestPending();
                            showMyDialog(DIALOG_REVIEW);
                        } else {
                            drModel.sendPendingStatusGET();
                            showMyDialog(DIALOG_START_NEW_GAME);
                        }
                    }
                } else if (D.GOOGLE_GMS) {
                    // After a win, a review flow starts only when review info is ready and a
                    // request is pending, and the new-game dialog follows when the flow completes.
                    // Without review info, a single fetch starts, guarded by isInitInProgress, and
                    // the dialog shows immediately.
                    if (!isHumanWinGame()) {
                        showMyDialog(DIALOG_START_NEW_GAME);
                    } else {
                        final DrivenReviewsModelGoogle drModel = DrivenReviewsModelGoogle.drivenReviewsModelGoogle;
                        if (drModel.reviewInfo == null) {
                            if (!drModel.isInitInProgress) {
                                drModel.isInitInProgress = true;
                                drModel.sendPendingStatusGET();
                            }
                            showMyDialog(DIALOG_START_NEW_GAME);
                        } else {
                            if (drModel.isReviewRequestPending()) {
                                drModel.clearReviewRequestPending();

                                Task<Void> launchReviewFlow = drModel.reviewManager.launchReviewFlow(_activity, drModel.reviewInfo);

                                launchReviewFlow.addOnFailureListener(result -> {});
                                launchReviewFlow.addOnSuccessListener(result -> {});
                                launchReviewFlow.addOnCompleteListener(task -> {
                                        showMyDialog(DIALOG_START_NEW_GAME);

                                });
                            } else {
                                showMyDialog(DIALOG_START_NEW_GAME);
                            }
                        }
                    }
                } else {
                        showMyDialog(DIALOG_START_NEW_GAME);
                }
            }
        }

        int LAUNCH_CONSENT = 16078;    

        // After consent, if consent still needs asking, settings open with shop options, and
        // isPrefsAfterConsent makes their result open the result table. The store checked by Utils
        // skips this step.
        if (requestCode == LAUNCH_CONSENT) {       
            if (_initialized) 
                if (CardGameApplication.isConsentNeedAsk) {
                    isPrefsAfterConsent = true;
                    if (!Utils.isStoreAmazon()) {                   
                        Intent intent = new Intent(this, SettingsActivityV2.class);
                        intent.putExtra("SHOP_OPTIONS", true);
                        startActivityForResult(intent, 15083);
                    }
                }
        }
    }

    /**
     * While an ad is shown, the window stays out of the display cutout. reportAdClosed lets it
     * extend again.
     */
    @Override
    public void onInterstitialAdShown() {

        if (!_initialized)
            return;

        allowExtendScreen(false);
    }

    /**
     * After an ad, it opens the result table if the deal has finished and restores the music
     * volume.
     */
    @Override
    public void reportAdClosed() {

        if (!_initialized)
            return;

        allowExtendScreen(true);

        if (isDealFinished)
            showResultTable();

        restoreSoundVolume();
    }

    /**
     * DIALOG_MENU, declared below, has the same value 0, so the first menu button shows this
     * dialog.
     */
    static final int DIALOG_NEW_GAME = 0;
    static final int DIALOG_START_NEW_GAME = 3;
    static final int DIALOG_REVIEW = 13;

    /**
     * Builds and shows one of three dialogs. The review dialog is built only for the store that
     * Utils checks; otherwise builder stays null and nothing appears.
     */
    void showMyDialog(int id) {

        MyAlertDialogBuilder builder = null;

        switch (id) {
        case DIALOG_NEW_GAME:
            builder = new MyAlertDialogBuilder(this, null);
            builder.setTitle(getTitle());
            builder.setMessage(getString(R.string.ng_req));

            builder.setPositiveButton(getString(R.string.new_g), (dialog, which) -> {
                dealSavedCards(false, false);
            });

            builder.setNeutralButton(getString(R.string.keep_pl), null);
            break;
        case DIALOG_START_NEW_GAME:
            
            builder = new MyAlertDialogBuilder(this, null);
            builder.setTitle(getString(R.string.game_over));
            builder.setMessage(getString(R.string.start_req));

            builder.setPositiveButton(getString(R.string.new_g), (dialog, which) -> {
                dealSavedCards(false, false);
            });

            // Exit saves the rules before finishing the activity.
            builder.setNeutralButton(getString(R.string.exit), (dialog, which) -> {
            saveState(); 
            finish();
        });

            break;
        case DIALOG_REVIEW:
        if (Utils.isStoreAmazon()) {
            builder = new MyAlertDialogBuilder(this, null);
            builder.setTitle(R.string.app_name);

            builder.setMessage(R.string.review_message);

            builder.setPositiveButton(R.string.review_ok, (dialog, which) -> {
            DrivenReviewsModel.drivenReviewsModel.launchReviewAction(_activity);
            dealSavedCards(false, false);
            });

            builder.setNeutralButton(R.string.review_later, (dialog, which) -> {
            dealSavedCards(false, false);
            });

           }
           break;
        }

        if (builder != null) {
            builder.show();
        }
    }

    public void playSound(int soundId) {

        if (!_isSoundEnabled)
            return;
        
        SoundManager.playSound(soundId);
    }

    public void loadBackground() {
        loadBackground(false);
    }

    /**
     * Decodes the custom background on a worker thread, then continues on the UI thread: at
     * start-up it completes one init stage, and later it applies the background. With backgrounds
     * off, nothing is decoded and the bitmap stays null, so setBackground uses the colour. A
     * decode that returns null or throws shows the low-memory alert and stops there.
     */
    public void loadBackground(final boolean onStart) {
        final Context ctx = getApplicationContext();

        Thread t = new Thread("Hearts.CGA.loadBackground") {

            @Override
            public void run() {
                backgroundBitmapRef = null;
                try {
         Bitmap tmp = null;
     if (_isBackgroundEnabled) {
          tmp = MyBitmap.decodeFile(ctx, "customBackground.jpg");
      // fails decode by other reasons, such as memory, for example
      if (tmp == null) {
        MyBitmap.showNoMemoryAlert(CardGameActivity.this, false);
                 return;
      }
     }
                 backgroundBitmapRef = tmp;                  
                }
                catch (Throwable e) {
         MyBitmap.showNoMemoryAlert(CardGameActivity.this, false);
         return;
        }

                runOnUiThread(()-> {
                    if (onStart)
                        finishParallelStage();
                    else
                        setBackground();
                });
            }
        };

        t.start();
    }

    /**
     * Uses the plain colour when backgrounds are off or no bitmap is loaded, and the bitmap as the
     * window background otherwise. In every case the start-up progress view is hidden.
     */
    public void setBackground() {
        Window window = getWindow();
        View view = window.getDecorView().getRootView();
        View startProgress = findViewById(R.id.startProgress); 

        if (!_isBackgroundEnabled) {
            backgroundBitmapRef = null;
            view.setBackgroundColor(_backGroundColor);
            if (startProgress != null)
                startProgress.setVisibility(View.GONE);

            return;
        }    

        if (backgroundBitmapRef != null) {
            Drawable d = new BitmapDrawable(getResources(), backgroundBitmapRef);
            window.setBackgroundDrawable(d);
        } else {
            view.setBackgroundColor(_backGroundColor);
        }
        
        if (startProgress != null)
            startProgress.setVisibility(View.GONE);
    }

    public void setAvatars() {
        setAvatars(false);
    }
    
    /**
     * On a worker thread, decodes custom avatars for each player whose bit is set (4 West, 8
     * North, 16 East), without consuming the bits, then applies them on the UI thread. A player on
     * the default avatar gets no decode. A decode that throws leaves that bitmap null, and the
     * built-in image is shown instead.
     */
    public void setAvatars(boolean runOnStrart)
    {
        final Context ctx = getApplicationContext();
        Thread thread = new Thread("Hearts.CGA.setAvatars") {
            @Override
            public void run() {
                // west avatar changed
                final int mdIdx1 = CardGameApplication.getModifiedState(4);
                if (mdIdx1 != 0) {
                    try {
                        if(!_isDefaultAvatarWest)
                        avatarWestBmp = MyBitmap.decodeFile(ctx, "customAvatar0.png");
                    } catch(Exception e) {
                        avatarWestBmp = null;
                    }
                }
                // north avatar changed
                final int mdIdx2 = CardGameApplication.getModifiedState(8);
                if (mdIdx2 != 0) {
                    try {
                        if(!_isDefaultAvatarNorth)
                        avatarNorthBmp = MyBitmap.decodeFile(ctx, "customAvatar1.png");
                    } catch(Exception e) {
                        avatarNorthBmp = null;
                    }
                }
                // east avatar changed
                final int mdIdx3 = CardGameApplication.getModifiedState(16);
                if (mdIdx3 != 0) {
                    try {
                        if(!_isDefaultAvatarEast)
                        avatarEastBmp = MyBitmap.decodeFile(ctx, "customAvatar2.png");
                    } catch(Exception e) {
                        avatarEastBmp = null;
                    }
                }

                runOnUiThread(()-> {
                applyAvatar();
                });
            }
        };
        
        thread.start();
    }
    
    /**
     * Skipped while inactive; the bits then stay set for the next setAvatars.
     */
    public void applyAvatar() {
        if (!_isActive)
            return;
        applyAvatar2();
    }

    /**
     * Consumes each avatar bit and shows the custom bitmap. When the player uses the default, or
     * no bitmap is loaded, it shows the built-in image and drops the bitmap. Errors while setting
     * images are ignored.
     */
    private void applyAvatar2() {
        final ImageView avatarWest = (ImageView) findViewById(R.id.west_image);

        if (avatarWest != null && CardGameApplication.consumeModifiedState(4)) {
            try {
                if(!_isDefaultAvatarWest && avatarWestBmp != null)
                    avatarWest.setImageBitmap(avatarWestBmp);
                else {
                    avatarWestBmp = null;
                    avatarWest.setImageResource(R.drawable.ic_avatar_west);
                }
            } catch(Throwable e) {
            }
        }
        final ImageView avatarNorth = (ImageView) findViewById(R.id.north_image);

        if (avatarNorth != null && CardGameApplication.consumeModifiedState(8)) {
            try {
                if(!_isDefaultAvatarNorth && avatarNorthBmp != null)
                    avatarNorth.setImageBitmap(avatarNorthBmp);
                else {
                    avatarNorthBmp = null;
                    avatarNorth.setImageResource(R.drawable.ic_avatar_north);
                }
            } catch(Throwable e) {
            }
        }
        final ImageView avatarEast = (ImageView) findViewById(R.id.east_image);

        if (avatarEast != null && CardGameApplication.consumeModifiedState(16)) {
            try {
                if(!_isDefaultAvatarEast && avatarEastBmp != null)
                    avatarEast.setImageBitmap(avatarEastBmp);
                else {
                    avatarEastBmp = null;
                    avatarEast.setImageResource(R.drawable.ic_avatar_east);
                }
            } catch(Throwable e) {
            }
        }
    }

    public boolean isCardsetInited = false;

    /**
     * Card face bitmaps indexed [value 0-12][suit 0-3], filled by initCardset.
     */
    public Bitmap[][] cardsRef = new Bitmap[13][4];
    int[][] cardsIds;//Keeps current cards Ids as the result

    /**
     * The card that led the current trick, saved in the undo header by suit and value.
     */
    SolitaireCardRef turnStartCard;

    /**
     * Counts finished start-up stages. Only the second call, from whichever of the background load
     * and delayedStart ends last, shows the layout, marks the activity initialized, registers the
     * icon chooser and deals, first trying to resume the saved game. Both calls arrive on the UI
     * thread.
     */
    private void finishParallelStage() {

        if (++parallelInitStageCount != PARALLEL_INIT_STAGES_COUNT_TOTAL)
            return;

        setBackground();

        rootLayout.setVisibility(View.VISIBLE);

        _initialized = true;

        register_chooseIconDelegate();

        launcherActivity = getLauncherActivity();

        dealSavedCards(true, false);
    }

    /**
     * Positions the table. The game screen gets a bottom margin of one card height plus three
     * table margins, which leaves room for the hand. tableCenterY is 59.5% of the height, scaled
     * by the share left above the hand: a height of 1000 and an offset of 200 give a factor of 0.8
     * and a centre of 183.2 + 292.8 = 476.
     */
    private void tuneUpTable() {
        // metrics.density is 1.0 here, so the margin equals the integer part of the dimension.
        int tableMargin = (int) (0.5f + metrics.density * (int) getResources().getDimension(R.dimen.gamefield_cards_marginbottom));

        int playerCardsRestDelta = 3 * tableMargin;
        int playerCardsOffset = CARD_HEIGHT + playerCardsRestDelta;

        View gameScreen = (ConstraintLayout) findViewById(R.id.gameScreen);
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) gameScreen.getLayoutParams();
        lp.bottomMargin = playerCardsOffset;
        gameScreen.setLayoutParams(lp);

        cardTable = (ImageView) findViewById(R.id.table_view);

        int[] loc = new int[2];
        cardTable.getLocationOnScreen(loc);
        
        tableCenterX = SCREEN_WIDTH / 2;
        float tableFactor = ((float) SCREEN_HEIGHT - playerCardsOffset) / SCREEN_HEIGHT;
        tableCenterY = (int)(SCREEN_HEIGHT * 0.229f * tableFactor + SCREEN_HEIGHT * 0.366f * tableFactor);

        int playerCardsYOffset =  tableMargin + CARD_HEIGHT;
        playerCardsY = mainLayout.getMeasuredHeight() - playerCardsYOffset;
    }

    private void setTextSizeTextView(int id, float size) {
        TextView textView = (TextView) findViewById(id);
        if(textView == null){
            return;
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Names use 10 and scores 9.5 base units, scaled by height / 320. A 1080-pixel height gives
     * 33.75 and about 32.06 pixels. The local k hides the static field.
     */
    private void tuneUpTextSizes() {
        float k = metrics.heightPixels / 320F;
        float textSizeBig = 10f * k;
        float textSizeSmall = k * 9.5f;

        setTextSizeTextView(R.id.player_name, textSizeBig);
        setTextSizeTextView(R.id.player_scores, textSizeSmall);
        setTextSizeTextView(R.id.player_scores_add, textSizeSmall);

        setTextSizeTextView(R.id.east_name, textSizeBig);
        setTextSizeTextView(R.id.east_scores, textSizeSmall);
        setTextSizeTextView(R.id.east_scores_add, textSizeSmall);

        setTextSizeTextView(R.id.west_name, textSizeBig);
        setTextSizeTextView(R.id.west_scores, textSizeSmall);
        setTextSizeTextView(R.id.west_scores_add, textSizeSmall);

        setTextSizeTextView(R.id.north_name, textSizeBig);
        setTextSizeTextView(R.id.north_scores, textSizeSmall);
        setTextSizeTextView(R.id.north_scores_add, textSizeSmall);
    }

    public MaterialButton passButton;

    /**
     * Sizes the pass button from the screen. Text is 12 base units, or 16 when the screen is wider
     * than tall, scaled by height / 320; the button height is 10.4% of the screen height. Example
     * at 1920 by 1080 with DECKS_GAP_X 145.2 and CARD_WIDTH 150: space = 1920 - 1423 = 497, width
     * = min(347, 314) = 314, height 112, right margin 74.
     */
    private void tuneUpPassButtonSize() {
        if(passButton == null){
            return;
        }

        float k = metrics.heightPixels / 320.f;
        float textSize = 12 * k;

        boolean isTablet = metrics.widthPixels > metrics.heightPixels;

        if(isTablet){
            textSize = 16 * k;
        }

        float padding = textSize * 0.2f;

        int paddingLeftRight = Math.round(padding);
        int paddingTopBottom = 0;

        passButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        passButton.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        passButton.setCornerRadius(Math.round(8 * k));

        // Calculate size for the pass button
        int widthMy;
        int heightMy;
        // The space right of the hand: the hand runs from DECKS_GAP_X over CARD_WIDTH plus nine
        // thirteenths of the width between the gaps.
        int gapToCardsRight = metrics.widthPixels - ((int) (DECKS_GAP_X + CARD_WIDTH + (int) ((metrics.widthPixels - 2.f * DECKS_GAP_X) / 13.f * 9.f)));
        int spaceForPassBtn = gapToCardsRight;

        // A portrait screen takes the larger of the two candidate widths, and any other screen
        // takes the smaller.
        int m;
        // Phone
        if (metrics.widthPixels <= metrics.heightPixels) {
            widthMy = (int) (metrics.widthPixels * 0.164f);
            m = (int) (spaceForPassBtn * 0.7f);
            widthMy = Math.max(m, widthMy);
        } else { // Tablet and TV
            widthMy = (int) (metrics.widthPixels * 0.164f);
            m = (int) (spaceForPassBtn * 0.7f);
            widthMy = Math.min(m, widthMy);
        }

        heightMy = (int) (metrics.heightPixels * 0.104f);        

        RelativeLayout.LayoutParams passParams = (RelativeLayout.LayoutParams) passButton.getLayoutParams();
        passParams.width = widthMy;
        passParams.height = heightMy;
        passParams.bottomMargin = CARD_HEIGHT/4;
        passParams.rightMargin = (int) (spaceForPassBtn * 0.15f);
        passButton.setLayoutParams(passParams);
    }

    /**
     * The button starts hidden. A click passes cards only while the activity is active.
     */
    private void tuneUpPassButton() {
        passButton = (MaterialButton) findViewById(R.id.pass);
        if(passButton == null){
            return;
        }

        tuneUpPassButtonSize();

        passButton.setVisibility(View.GONE);

        passButton.setOnClickListener((View v) -> {
            if (!_isActive)
                return;

            passCards();
        });
    }

    private void setCornerRadiusCardView(int id, float radius){
        MaterialCardView view = (MaterialCardView) findViewById(id);
        if(view == null){
            return;
        }

        view.setRadius(radius);
    }

    /**
     * Radius of 5 base units scaled by height / 320, which gives 16.875 pixels at 1080.
     */
    private void tuneUpCorners(){
        float h = metrics.heightPixels;
        float radius = h / 320F * 5f;

        setCornerRadiusCardView(R.id.west_image2, radius);
        setCornerRadiusCardView(R.id.east_image2, radius);
        setCornerRadiusCardView(R.id.north_image2, radius);
    }

    /**
     * The view's background must be a GradientDrawable, or the cast throws.
     */
    private void tuneUpViewStroke(int viewId, int strokeWidth, int strokeColor){
        View view = findViewById(viewId);
        if(view == null){
            return;
        }

        GradientDrawable circle = (GradientDrawable) view.getBackground();
        circle.setStroke(strokeWidth, strokeColor);
    }

    private void tuneUpCardViewStroke(int id, int strokeWidth){
        MaterialCardView view = (MaterialCardView) findViewById(id);
        if(view == null){
            return;
        }

        view.setStrokeWidth(strokeWidth);
    }

    /**
     * Screens wider than 1280 pixels use the thick stroke for every listed view.
     */
    private void tuneUpStrokes(){
        // Set stroke width
        int avatarStrokeWidthThin = getResources().getInteger(R.integer.gamefield_players_strokewidth_small);
        int avatarStrokeWidth = getResources().getInteger(R.integer.gamefield_players_strokewidth_big);

        if(SCREEN_WIDTH > 1280){
            avatarStrokeWidthThin = avatarStrokeWidth;
        }

        int strokeColor = ContextCompat.getColor(this, R.color.color_gamefield_stroke);

        int views[] = {R.id.east_name,  R.id.east_scores,  R.id.east_scores_add,
                       R.id.west_name,  R.id.west_scores,  R.id.west_scores_add,
                       R.id.north_name, R.id.north_scores, R.id.north_scores_add,
                       R.id.player_name, R.id.player_scoresheart, R.id.player_scores_add,};

        for(int i = 0, viewsLen = views.length; i < viewsLen; ++i){
            tuneUpViewStroke(views[i], avatarStrokeWidthThin, strokeColor);
        }

        int views2[] = {R.id.east_image2, R.id.north_image2, R.id.west_image2};

        for(int i = 0, viewsLen = views2.length; i < viewsLen; ++i){
            tuneUpCardViewStroke(views2[i], avatarStrokeWidthThin);
        }
    }

    /**
     * Showing plays the big heart animation once, and only when effects are on. Hiding stops the
     * animation if it is playing and hides the view in any case.
     */
    void showBrokenHeart(boolean show) {
    RiveAnimationView riveAV_heartBig = (RiveAnimationView) findViewById(R.id.riveAV_heartBig);

    if (riveAV_heartBig == null)
        return;

    if (show) {
        if (_animationEffects) {
        riveAV_heartBig.setVisibility(View.VISIBLE);
        riveAV_heartBig.play(Loop.ONESHOT, Direction.FORWARDS, true);
        }
    }
    else {
        if (riveAV_heartBig.isPlaying()) {
        riveAV_heartBig.stop();
        }
            riveAV_heartBig.setVisibility(View.INVISIBLE);
    }
    }

    /**
     * Picks card ids and decodes the card set, unless it was already decoded, through Resources on
     * the forced metrics. Then it loads the three pass arrows.
     */
    private void initCardsetOnStart(){
        Resources res = new Resources(getAssets(), metrics, getResources().getConfiguration());

        initCardGraphics();

        if(!isCardsetInited) {
            initCardset(res);
            isCardsetInited = true;
        }

        elementsExchange = new Drawable[4];

        elementsExchange[0] = ContextCompat.getDrawable(this, R.drawable.ic_cardplace_arrow_animated_left);
        elementsExchange[1] = ContextCompat.getDrawable(this, R.drawable.ic_cardplace_arrow_animated_top);
        elementsExchange[2] = ContextCompat.getDrawable(this, R.drawable.ic_cardplace_arrow_animated_right);
        elementsExchange[3] = null;
    }
    
    /**
     * Billing is set up first because isAdDisabled depends on it. With ads disabled, no receiver
     * is created. Otherwise the shared receiver is fetched, resumed and given this activity as its
     * shown and closed listener.
     */
    private void initAd() {
        if (userPurchasesState == null)
            initBilling();

        if (isAdDisabled())
            return;

        interstitialAdReceiver = InterstitialADEventReceiver.getInstance(this);

        interstitialAdReceiver.interstitialAdManager.resume();
        interstitialAdReceiver.interstitialAdManager.setOnADClosedListener(this);
        interstitialAdReceiver.interstitialAdManager.setOnInterstitialAdShownListener(this);
    }

    private void destroyIAd() {
        if (interstitialAdReceiver != null)
            interstitialAdReceiver.destroy();
        }

    //***** Subscription by Google Billing *****
    private UserPurchasesState userPurchasesState;

    /**
     * Only builds with the in-app purchase or game services flag get a purchase state. Otherwise
     * it stays null, and isAdDisabled falls back to the build flag.
     */
    private void initBilling() {

        if (!D.GOOGLE_IAP && !D.GOOGLE_GMS)
            return;

        userPurchasesState = UserPurchasesState.getInstance();
    }

    /**
     * Without purchase state, ads are off in any build that is not an ad build. With it, ads are
     * off when getPurchasesState returns 0.
     */
    private boolean isAdDisabled() {
        if(userPurchasesState == null) {
            return !BuildConfig.IsAdware;
        } else {
            return userPurchasesState.getPurchasesState() == 0;
        }
    }
    
    /**
     * Undoes a volume change made for an ad. When adVolume is stored and the music volume still
     * equals it, the saved sysVolume is set back and removed. adVolume is removed whenever it was
     * present, so the check runs once per ad, and a volume the user changed in the meantime is
     * left alone.
     */
    public void restoreSoundVolume () {

	    SharedPreferences prefs = AdWhirlManager.getPrefs();
	    if (prefs == null)
            return;

	    if (!prefs.contains("adVolume"))
            return;

    	SharedPreferences.Editor editor = AdWhirlManager.getPrefsEditor();
        
		try {
		    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    int vol = audio != null ? audio.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
		    if ( vol == prefs.getInt("adVolume", 0) ) {
    			  overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    			  if ( prefs.contains("sysVolume") )
                  {
			    	if (audio != null)
			    		audio.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt("sysVolume", 0), 0);
			    	editor.remove("sysVolume");
			      }
		    }
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
        editor.remove("adVolume").apply();
        
    }

    /**
     * Collects the decks added by onCreateDecks in a Vector (initial capacity 13, growing by 5),
     * then copies them into _allDecks.
     */
    void createDecks() {
        allDecks = new Vector<>(13, 5);
        
        onCreateDecks();

        _allDecks = allDecks.toArray(new SolitaireDeckRef[allDecks.size()]);
        allDecks.clear();
        allDecks = null;
    }

    /**
     * Empties every deck in _allDecks, then clears baseDeck and openedBaseDeck separately. Null
     * entries are skipped.
     */
    void cleanDecks() {

        if (_allDecks == null)
            return;

        for (SolitaireDeckRef currentDeck : _allDecks) {

	    if (currentDeck != null)
        	currentDeck.clear();
        }

        if(baseDeck != null) {
            baseDeck.clear();
        }
        
        if (openedBaseDeck != null)
        openedBaseDeck.clear();
    }

    final Random random = new Random();

    /**
     * Moves openedBaseDeck into baseDeck by picking a uniformly random remaining card at each
     * step, which yields a uniform random order. With 3 cards, nextInt(3), nextInt(2) and
     * nextInt(1) fix the order. The result depends only on random's seed.
     */
    void shuffleCards() {
        while (true) {
            int deckSize = openedBaseDeck._cards.size();
            if (deckSize == 0) {
                break;
            }

            int indexToMove = random.nextInt(deckSize);
            openedBaseDeck.moveCard(indexToMove, baseDeck);
        }
    }

    void setValueWeights() {
    
    }

    /**
     * Assigns distinct random levels 0..2 to the three computer players
     */
    void setPlayerLevels() {
        boolean alreadyAssigned[] = new boolean[3];
        alreadyAssigned[0] = false;
        alreadyAssigned[1] = false;
        alreadyAssigned[2] = false;
        byte winnerLevel = 0;
        
        // Rejection loop: it draws a player index, skips players already assigned, and hands out
        // levels 0, 1 and 2 in draw order. It ends after the third assignment.
        while (true) {
            byte z = (byte) random.nextInt(3);
            if (alreadyAssigned[z]) 
                continue;
                
            alreadyAssigned[z] = true;
            playerLevels[z] = winnerLevel;
            winnerLevel++;
            if (winnerLevel > 2)
                break;
        }
    }

    /**
     * Starts the next deal of a running game. It reseeds, rebuilds, shuffles and deals the cards,
     * resets the deal flags, rotates the pass direction when the pass type rotates, saves undo and
     * rules, and refreshes names and scores. When there is no passing (_passTo 3), the pass step
     * runs immediately.
     */
    void startNewDeal() {

        if (hint == null)
            hint = new CustomHint(_activity.getApplicationContext(), _activity);


          _isInteractionPaused = false;
        mMenu.setEnabled(true);
 
        // The new seed is drawn from the previous sequence, so all deals of a game follow from its
        // first seed.
        _seed = random.nextLong();
        random.setSeed(_seed);
        
        playSound(1);

        for (int i = 0; i < 4; i++) {
            int points = totalPoints[i];
        }

        _gameFinished = false;
        isShowGottenCards = false;

        overrideAnimation(false);

        exchangeState = true;

        cleanDecks();
        onCreateAllCards();
        
        shuffleCards();

        // overrideAnimation above saved _canAnimate. onDealCards runs with it forced true, and
        // restoreAnimation puts the saved value back afterwards.
        _canAnimate = true;
        _animationEffects = true;
        
        onDealCards();
        
        _animationDelay = 0;
        _animationsCount = 0;                
        restoreAnimation();

        isFirstTurn = true;
        isHeartBroken = false;
        isDealFinished = false;
        isGameCompleted = false;
        isHandResultDisplayed = false;

        exchangeState = true;

        // rotate the pass direction for each deal
        if (_exchangeType == 0) {
            // Example: 0 goes to 1, 2, 3 and back to 0; at 3 the deal has no passing.
            _passTo++;
            if (_passTo > 3)
                _passTo = 0;
        }

        saveUndo();
        saveState();

        isGameFinished();

        // all player names
        CardGameApplication.setModifiedState(480);
        
        applyPreferences();
        displayPlayersScores();

        // no passing in this deal
        if (_passTo == 3 )
            passCards();
    }

    /**
     * Resumes or starts a game. With loadPreviousDeal, it restores the saved rules and deal unless
     * that game is already finished. Otherwise it clears pending steps and scores, seeds and deals
     * a fresh game, counts it as played, and resets the pass direction and player levels.
     */
    void dealSavedCards(final boolean loadPreviousDeal, final boolean seedPredefined) {
        if (!_isActive)
            return;

        isShowGottenCards = false;

        loadPreferences();
        
        // for statistic
        sendAppearanceAnalytics();

        boolean loadCurrentDeal = false;

        // A saved game that loads but is already finished is treated as not loaded.
        if (loadPreviousDeal) {
            loadCurrentDeal = loadState();
            if (loadCurrentDeal) {
                if (checkForFinishSilently(true)) {
                    loadCurrentDeal = false;
                }
            }
        }

        if (loadCurrentDeal) {

            // A restored completed game is replaced by a fresh one, and a restored finished deal
            // moves on to the next deal.
            if (isGameCompleted)
                dealSavedCards(false, false);
            else {
                setValueWeights();

                // all player names
                CardGameApplication.setModifiedState(480);

                applyPreferences();
                displayPlayersScores();

                if (isDealFinished)
                    startNewDeal();

                setCardsAvailableStatus(!exchangeState);
            }

            return;
        } else
            removeAllCallbacks();

        setValueWeights();

        // D.forcedSeed at 0 or above fixes the seed so the deals repeat. A negative value draws a
        // random seed.
        if (!seedPredefined) {
            int forcedSeed = D.forcedSeed;
            _seed = forcedSeed >= 0 ? forcedSeed : random.nextLong();
        }

        random.setSeed(_seed);

        playSound(1);
        
        AnalyticsUtils.sendAnalytics_NewGame(_omnibus, _queenBreaks, _aceLowest, _moonType, _endScore, _exchangeType);

        //Update played count
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();

        // Increments the stored count of games played.
        editor.putInt("Played", prefs.getInt("Played", 0) + 1);
        editor.apply();

        _gameFinished = false;
        overrideAnimation(false);

        exchangeState = true;

        cleanDecks();
        onCreateAllCards();
        clearScores();
        shuffleCards();

        _canAnimate = true;
        _animationEffects = true;
                       
        onDealCards();
        
        _animationDelay = 0;
        _animationsCount = 0;                
        restoreAnimation();

        isFirstTurn = true;
        isHeartBroken = false;
        isDealFinished = false;
        isGameCompleted = false;
        _isInteractionPaused = false;
        isHandResultDisplayed = false;
        isPreviousDealDropped = true;

        // Pass direction of a fresh game: 3 (no passing) for type 2, and 0 otherwise.
        if (_exchangeType == 2)
        _passTo = 3;
    else
        _passTo = 0;

        exchangeState = true;

        editor.putBoolean("ADShown", false);
        editor.apply();

        // Counts a started game for the current rule variant.
        updatePlayerStats(false, true, _omnibus, _queenBreaks);
        setPlayerLevels();
        
        saveUndo();
        saveState();

        isGameFinished();

        // all player names
        CardGameApplication.setModifiedState(480);

        applyPreferences();
        displayPlayersScores();
        
        if (_passTo == 3) // passCards if no passing request
            passCards();

        mMenu.setEnabled(true);
    }

    /**
     * Reports the current background, card set and the three avatar choices, mapped through
     * AnalyticsUtils' tables.
     */
    private void sendAppearanceAnalytics() {
        String background = AnalyticsUtils.backgrounds.get(_isBackgroundEnabled);

        String cardset = AnalyticsUtils.cardsets.get(_cardSet);

        String avatarWest = AnalyticsUtils.avatars.get(_isDefaultAvatarWest);
        String avatarNorth = AnalyticsUtils.avatars.get(_isDefaultAvatarNorth);
        String avatarEast = AnalyticsUtils.avatars.get(_isDefaultAvatarEast);

        AnalyticsUtils.sendAnalytics_PropertyAppearance(background, cardset, avatarWest, avatarNorth, avatarEast);
    }

    /**
     * Decodes all 52 card faces through res and replaces each with a rounded, bordered copy.
     * initCardGraphics must have set cardsIds first.
     */
    public void initCardset(Resources res) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 13; ++j) {
                cardsRef[j][i] = MyBitmap.decodeResource(res, cardsIds[j][i]);
                cardsRef[j][i] = RoundedBitmap2.roundedBitmap2.getRoundBorderedBitmap2(cardsRef[j][i]);
            }
        }
    }

    private void releaseCardset() {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 13; ++j) {
                cardsRef[j][i] = null;
            }
        }
    }

    /**
     * Picks the card image ids and the card back from a resolution index that CardsParameters2
     * computes for the screen size, and takes the card size from it. Indexes 4 and 5 share the
     * same back. Card set 0 and 1 use their own tables, and any other value uses table 2.
     */
    public void initCardGraphics() {

    int[][][] cardsIds0 = {D.cardsIds0_0, D.cardsIds0_2,
        D.cardsIds0_4, D.cardsIds0_6, D.cardsIds0_7, D.cardsIds0_8};

    int[][][] cardsIds1 = {D.cardsIds1_0, D.cardsIds1_2,
        D.cardsIds1_4, D.cardsIds1_6, D.cardsIds1_7, D.cardsIds1_8};

    int[][][] cardsIds2 = {D.cardsIds2_0, D.cardsIds2_2,
        D.cardsIds2_4, D.cardsIds2_6, D.cardsIds2_7, D.cardsIds2_8};

    CardsParameters2 params = CardsParameters2.cardsParameters2;
        params.init(metrics.widthPixels, metrics.heightPixels);

        int resolutionDepend = params.getResolutionIndex();

        int[] ids = {R.drawable.gb0, R.drawable.gb2, R.drawable.gb4, R.drawable.gb6, R.drawable.gb7, R.drawable.gb7};
        gbId = ids[resolutionDepend];

        if(_cardSet == 0) {
            cardsIds = cardsIds0[resolutionDepend];
        } else if(_cardSet == 1) {
            cardsIds = cardsIds1[resolutionDepend];
        } else {
            cardsIds = cardsIds2[resolutionDepend];
        }

        CARD_WIDTH = params.getCardsWidth();
        CARD_HEIGHT = params.getCardsHeight();
    }

    private void pauseAdAdapters() {
        if (CardGameActivity.interstitialAdReceiver != null)
            interstitialAdReceiver.pause();
        }

    private void resumeAdAdapters() {
        if (interstitialAdReceiver != null)
            interstitialAdReceiver.resume();
    }

    /**
     * Updates the stored win and game counters for one rule variant. A new game adds one game; a
     * won game adds one win and raises the game count to at least the win count. It returns
     * immediately when both flags are false.
     */
    private void updatePlayerStats(boolean clearGame, boolean newGame, boolean omnibus, boolean queenBreaks) {

        if (clearGame == false && newGame == false)
            return;

        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        
        // Selection Index:
        // 0 - Normal Game Rules (00):
        // 1 - Queen breaks only (01):
        // 2 - Omnibus only (10):
        // 3 - Omnibus && Queen breaks (11):
        
        String prefsKeyTotal = "";
        String prefsKeyWin = "";
        
        // Variant keys: 00 normal, 01 queen breaks, 10 omnibus, 11 both.
        if (!omnibus && !queenBreaks) {
            prefsKeyTotal = this.prefsTotal[0]; 
            prefsKeyWin = this.prefsWin[0];
        } else if (!omnibus && queenBreaks)  {
            prefsKeyTotal = this.prefsTotal[1]; 
            prefsKeyWin = this.prefsWin[1];
        } else if (omnibus && !queenBreaks)  {
            prefsKeyTotal = this.prefsTotal[2]; 
            prefsKeyWin = this.prefsWin[2];
        } else { 
            prefsKeyTotal = this.prefsTotal[3]; 
            prefsKeyWin = this.prefsWin[3];
        }


        int wins = prefs.getInt(prefsKeyWin, 0);
        int total = prefs.getInt(prefsKeyTotal, 0);

        // Example: 3 wins in 11 games plus a win gives 4 wins and leaves 11 games. 5 wins in 5
        // games plus a win gives 6 and 6.
        if (clearGame) {
            wins += 1;
            editor.putInt(prefsKeyWin, wins);
        }

        if (wins > total || newGame == true) {
            ++total;
            if (wins > total)
                total = wins;
            
            editor.putInt(prefsKeyTotal, total);
        }

        editor.apply();

        if (CardGameApplication.isSignedIn)
            updateGPGrecords(clearGame);

    }

    private ArrayList achievementsList = new ArrayList();
    /**
     * Win and game counters per rule variant; the suffix is the omnibus bit followed by the
     * queen-breaks bit.
     */
    String[] prefsWin = new String[] {"statWin00", "statWin01", "statWin10", "statWin11"};
    String[] prefsTotal = new String[] {"statTotal00", "statTotal01", "statTotal10", "statTotal11"};

    String ci_packageName = "com.quameto.android.hearts";

    /**
     * Launcher aliases. The index of the enabled alias identifies the current icon.
     */
    String[] ci_activity_aliases = new String[] {
        ".StartupV3_0",
        ".StartupV3_1",
        ".StartupV3_2",
        ".StartupV3_3",
        ".StartupV3_4",
        ".StartupV3_5",
        ".StartupV3_6",
        ".StartupV3_7",
        ".StartupV3_8",
        ".StartupV3_9" };

    /**
     * Returns the string resource ids of the achievements reached. The win thresholds are
     * cumulative, so 250 wins yield Expert, Veteran and Rookie. Fan depends on 3000 games played.
     */
    ArrayList calculateAchievements(int wins, int totalPlayed) {

        ArrayList resultList = new ArrayList();

        // Once I hit 3000 games played, unlock "Fan"
        if (totalPlayed >= 3000) {
            resultList.add(R.string.achievFan);
        }
        
        // Once I reach 500 games won, unlock "Champion"
        if (wins >= 500) {
            resultList.add(R.string.achievChampion);
        }
        
        // Once I reach 200 games won, unlock "Expert"
        if (wins >= 200) {
            resultList.add(R.string.achievExpert);
        }
        
        // Once I reach 50 games won, unlock "Veteran"
        if (wins >= 50) {
            resultList.add(R.string.achievVeteran);
        }
        
        // Once I reach 10 games won, unlock "Rookie"
        if (wins >= 10) {
            resultList.add(R.string.achievRookie);
        }

        return resultList;
    }

    /**
     * Sums the stored counters named in the array, over all four rule variants.
     */
    private int calculateGamesCount(String[] winPrefsArray) {
        
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();

        int clearGamesCount = 0;

        int i, len = winPrefsArray.length;
        for (i = 0; i < len; ++i) {
            clearGamesCount += prefs.getInt(winPrefsArray[i], 0);
        }

        return clearGamesCount;
    }

    // user clear game, update total won score & win games & Achievements
    private void updateGPGrecords(boolean clearGame) {
        // Submits the total wins over all variants to the leaderboard after a win, then unlocks
        // each achievement reached. Without a signed-in account, the thrown exception is caught
        // and reported. Each unlock fails on its own without stopping the others.
        try{
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

            if (account == null) {
                throw new IllegalStateException("UpdateGPGrecords account == null");
            }

            int totalWinningSore = calculateGamesCount(prefsWin);
            int gamesTotal = calculateGamesCount(prefsTotal);

            try {
                // submit score to GPG leaderboard
                if (CardGameApplication.isSignedIn && clearGame)
                    Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.leaderboardMain), totalWinningSore);
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport("UpdateGPGrecords Sign In exception", t);
            }

            achievementsList.clear();
            achievementsList = calculateAchievements(totalWinningSore, gamesTotal);

            if (achievementsList.size() > 0) {
                // achievementsList keeps string resource ids of achievements
                for (int i = 0; i < achievementsList.size(); ++i) {
                    try {
                        int type = (Integer) achievementsList.get(i);
                        if (type != 0)
                            Games.getAchievementsClient(this, account).unlock(getString(type));
                    } catch (Throwable e) {
                        AdWhirlUtil.NonFatalError.collectReport(e);
                    }    
                }
            }
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("Error update GPG records", e);
        }
    }

    static final int DIALOG_MENU = 0;
    
    HeartsMenu mMenu;

    /**
     * Counts calls to finishParallelStage. Start-up completes at 2.
     */
    int parallelInitStageCount = 0;
    private static final int PARALLEL_INIT_STAGES_COUNT_TOTAL = 2;

    private MyCoordinatorLayout rootLayout;

    public MyAbsoluteLayout mainLayout;


    /**
     * Shows the new-game confirmation, since DIALOG_MENU equals DIALOG_NEW_GAME.
     */
    public void onFirstButtonClick(View view) {

        mMenu.hide();
        
        AnalyticsUtils.sendAnalytics_GameMenu(AnalyticsUtils.menuItems.get(1));
          

        showMyDialog(DIALOG_MENU);
    }

    /**
     * Only records the target; launchActivityAfterMenuCollapse opens it once the menu has closed.
     */
    public void onSecondButtonClick(View view) {

        mMenu.hide();

        AnalyticsUtils.sendAnalytics_GameMenu(AnalyticsUtils.menuItems.get(2));

        activityToStartClass = ScoreTableV3.class;
    }

    /**
     * Looks up the launcher component's short class name, for example ".StartupV3_3", in
     * ci_activity_aliases. Returns -1 when it is not found or on any exception, such as a missing
     * launch intent.
     */
    public int getLauncherActivity() {
        try {
            ComponentName comp = getPackageManager().getLaunchIntentForPackage(ci_packageName).getComponent();
            String currentActivity = comp.getShortClassName();
            int currentIdx = Arrays.asList(ci_activity_aliases).indexOf(currentActivity);
            return currentIdx;
        } catch (Exception e) {
            return -1;
        }

    }

    /**
     * Lets the Flutter side switch the launcher icon. An index outside the alias list, an unknown
     * current alias, or the current alias itself is ignored.
     */
    public void register_chooseIconDelegate(){
        FlutterGate.ChooseIconDelegate.setUp(FlutterHelper.flutterHelper.getBinaryMessenger(), new FlutterGate.ChooseIconDelegate(){
            @Override
            public void chooseIcon(Long iconIndex){
                Log.d("HeartsCGA", "Flutter. chooseIcon from CGA");
                Log.d("HeartsCGA", "Flutter. chooseIcon from CGA for icon: " + iconIndex +  " , currentIcon: "+launcherActivity);

                long currentIconIndex = (long)iconIndex;
                if (currentIconIndex < 0 || currentIconIndex >= ci_activity_aliases.length)
                    return;
                if (launcherActivity < 0 || launcherActivity >= ci_activity_aliases.length)
                    return;
                if (iconIndex.longValue() == launcherActivity)
                    return;

                AnalyticsUtils.sendAnalytics_GameMenu(AnalyticsUtils.menuItems.get(3),
                                AnalyticsUtils.ingameActions.get(1));
                PackageManager packageManager = getPackageManager();


                // The new alias is enabled before the old one is disabled. Enabling passes
                // DONT_KILL_APP, while disabling passes no flags.
                ComponentName newComp = new ComponentName(ci_packageName, ci_packageName + ci_activity_aliases[iconIndex.intValue()]);
                packageManager.setComponentEnabledSetting(newComp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                ComponentName currentComp = new ComponentName(ci_packageName, ci_packageName + ci_activity_aliases[launcherActivity]);
                packageManager.setComponentEnabledSetting(currentComp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

                return;
            }
        });
    }

    public void onThirdButtonClick(View view) {

        mMenu.hide();

        AnalyticsUtils.sendAnalytics_GameMenu(AnalyticsUtils.menuItems.get(3));

        final Intent intent = ContactUsActivity.prepareIconsIntent();

        startActivity(intent);
    }

    /**
     * Saves the avatar size and records settings as the target. It also clears the settings
     * highlight and stores that it was cleared.
     */
    public void onFourthButtonClick(View view) {

        mMenu.hide();

        AnalyticsUtils.sendAnalytics_GameMenu(AnalyticsUtils.menuItems.get(4));

        // Save avatar dimensions before launch SettingsActivityV2
        ImageView avatarWest = (ImageView)findViewById(R.id.west_image);
        avatarHeight = avatarWest.getMeasuredHeight();
        avatarWidth = avatarWest.getMeasuredWidth();

        activityToStartClass = SettingsActivityV2.class;

        if (_preferencesAttention) {
            _preferencesAttention = false;
            mMenu.updatePreferencesItem(false);

            SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
            editor.putBoolean("prefs_attention", _preferencesAttention);
            editor.apply();
        }
    }

    public void onFifthButtonClick(View view) {

        mMenu.hide();

        AnalyticsUtils.sendAnalytics_GameMenu(AnalyticsUtils.menuItems.get(5));

        activityToStartClass = StatisticTableV3.class;
    }

    /**
     * Saves the rules and ends the process immediately.
     */
    public void onSixthButtonClick(View view) {

        mMenu.hide();

        AnalyticsUtils.sendAnalytics_GameMenu(AnalyticsUtils.menuItems.get(6));

        saveState(); 
        System.exit(0);
    }

    Class activityToStartClass = null;

    /**
     * Opens the screen chosen from the menu, then clears the choice. Settings are opened for
     * result 15083 with the card size, after resetting the modified-state bits and snapshotting
     * the rules. Other screens are started without a result.
     */
    public void launchActivityAfterMenuCollapse()
    {
        if (activityToStartClass == null)
            return;

        final Intent intent = new Intent(this, activityToStartClass);

        if (activityToStartClass == SettingsActivityV2.class) {
            intent.putExtra("CARD_WIDTH", CARD_WIDTH);
            intent.putExtra("CARD_HEIGHT", CARD_HEIGHT);
            CardGameApplication.setInitialModifiedState();
            storeCurrentImportantPrefs();
            ActivityCompat.startActivityForResult(_activity, intent, 15083, null);
        } else {
            ContextCompat.startActivity(this, intent, null);
        }

        activityToStartClass = null;
    }
    
    /**
     * Snapshots the stored rules, falling back to the live fields, so updatePreferences can detect
     * changes made in settings.
     */
    void storeCurrentImportantPrefs() {
        CardGameApplication.SolitairePreferences prefs = CardGameApplication.getAppPrefs();
        
        // remember rules to detect changes made in settings
        _omnibusPrefs = prefs.getBoolean("omnibus", _omnibus);
        _queenBreaksPrefs = prefs.getBoolean("queenBreaks", _queenBreaks);
        _aceLowestPrefs = prefs.getBoolean("aceLowest", _aceLowest);
        _moonTypePrefs  = prefs.getString("moonType", "0").equals("0");
        _endScorePrefs  = getEndScore(prefs.getString("endScore", "1"));
        _exchangeTypePrefs = getExchangeType(prefs.getString("exchangeType", "0"));
    }
  
    /**
     * Tells the menu to ignore a press that lands on the human hand. Presses on the grip button or
     * the menu buttons are always kept, and only ACTION_DOWN is checked.
     */
    @Override
    public boolean mustIgnoreMenuTouchEvent(MotionEvent event)
    {
        if (event.getAction() != MotionEvent.ACTION_DOWN)
            return false;
        
        int x = Math.round(event.getRawX());
        int y = Math.round(event.getRawY());
        
        View view = rootLayout.findViewById(R.id.gripButton);
        if (view.getGlobalVisibleRect(rectB) && rectB.contains(x, y))
            return false;
            
        view = rootLayout.findViewById(R.id.buttonsFlex);
        if (view.getGlobalVisibleRect(rectB) && rectB.contains(x, y))
            return false;
        
        if (dealedDecks[3] == null)
            return false;
        
        dealedDecks[3].getRect(rectB);
        
        if (rectB.contains(x, y))
            return true;
        
        return false;
    }

    /**
     * Logs the deck count and each deck's text to the crash log, then reports the error.
     */
    protected void collectReportWithDecks(String errMsg, Throwable e) {
        AdWhirlUtil.NonFatalError.fabricLog("_allDecks", "Decks count: " + _allDecks.length);
        for (SolitaireDeckRef deck : _allDecks) {
            AdWhirlUtil.NonFatalError.fabricLog("_allDecks", deck.toString());
        }
        AdWhirlUtil.NonFatalError.collectReport(errMsg, e);
    }

    protected void collectReportWithDecks(String errMsg) {
        collectReportWithDecks(errMsg, null);
    }

    /**
     * Does nothing in this class. dropCards and updatePreferences call it before lining up the
     * human hand.
     */
    void arrangeDeckCards(SolitaireDeckRef deck) {
    }

    /**
     * Returns false in this class, so handleDragOver never sets state 1.
     */
    boolean isCardAcceptable(SolitaireDeckRef overDeckRef, SolitaireCardRef card) {
        return false;
    }

    /**
     * Returns false in this class, so checkForFinishSilently reports a finish only when
     * _gameFinished is already set.
     */
    boolean isGameFinished() {
        return false;
    }

    /**
     * Returns false in this class, which makes handleDragOver set state 3 outside the pass phase.
     */
    boolean isHumanMoveAcceptable(SolitaireCardRef card) {
        return false;
    }

    void onCardClick(SolitaireCardRef card) {
    }

    void onDealCards() {
    }

    void onCreateAllCards() {        
    }

    void onCreateDecks() {
    }

    /**
     * Saves the current value before overriding it; restoreAnimation brings it back.
     */
    void overrideAnimation(boolean animationState) {
        _savedAnimation = _canAnimate;
        _canAnimate = animationState;
    }

    void passCards() {
    }

    void playDecksBeforeHuman() {
    }

    public void releaseAvatars() {    
        avatarWestBmp = null;
        avatarNorthBmp = null;
        avatarEastBmp = null;
    }

    public void releaseBackground() {
        backgroundBitmapRef = null;
    }

    public void releaseElementsSheet() {
    }

    void playDecksAfterHuman() {    
    }

    void restoreAnimation() {
        _canAnimate = _savedAnimation;
    }

    void restoreExchangeCardsState() {    
    }

    /**
     * Returns -1 in this class, the value that displayPlayersScores writes to each label.
     */
    int scoreCalcPlayer(int idx) {
        return -1;
    }

    void setCardAvailableStatus(SolitaireCardRef card) {
    }

    void setCardsAvailableStatus(boolean _checkAndEffects) {
    }

    void setCardsAvailableStatus2(boolean _checkAndEffects) {
    }

    void spreadUserDeck() {
    }

}
