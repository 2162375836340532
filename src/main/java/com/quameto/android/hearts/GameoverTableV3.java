/*
 * Shows the end-of-game standings for four seats, read from saved preferences and sorted so the
 * lowest total comes first, then names the top row as winner and, when the launching intent says
 * the human won, plays confetti. Startup runs three stages in parallel: a worker thread loads a
 * custom background bitmap, an async inflater builds the real layout, and a screen-size broadcast
 * sizes text and buttons. Each stage calls finishParallelStage exactly once. The third call
 * installs the background, reveals the layout and starts the animation. The back key is swallowed
 * until the table has been filled.
 */
package com.quameto.android.hearts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.quameto.riveanimationext.RiveAnimation;

import java.util.Locale;

/**
 * Activity that shows the final results of a game.
 */
public class GameoverTableV3 extends SolitaireStubActivity {
	/**
	 * Seat types. On equal totals, sortPoints moves the larger value ahead, so a human seat ranks
	 * above an AI seat.
	 */
	private final int PLAYER_AI = 0;
	private final int PLAYER_HUMAN = 1;

	int total[] = {0,0,0,0};
	String names[] = {null,null,null,null};
	/**
	 * Starts in seat order West, North, East, human, matching names and the Total0 to Total3 keys.
	 * sortPoints reorders this array together with total and names, so after sorting each index is
	 * a rank, not a seat.
	 */
	final int types[] = {PLAYER_AI,PLAYER_AI,PLAYER_AI,PLAYER_HUMAN};
	
	/**
	 * Set from the launching intent. When it is false, riveAnimation stays null and every
	 * animation path returns early.
	 */
	Boolean showFireworks = false;
	final int ANIMATIONS_COUNT=7;
	final int ANIMATIONDELAY_VICTORY=666;
	AppCompatTextView textWin;
    RiveAnimation riveAnimation;
    private int SCREEN_WIDTH, SCREEN_HEIGHT;
    private final Runnable _handleScreenSizeChange = this::handleScreenSizeChange;

    /**
     * Delivers the screen size that tuneLayout and tuneLayoutAnimation use; SCREEN_WIDTH and
     * SCREEN_HEIGHT hold the last size received.
     */
    private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Bundle dataBundle = arg1.getExtras();
            if (dataBundle != null) {
                try {
                    SCREEN_WIDTH = dataBundle.getInt("width");
                    SCREEN_HEIGHT = dataBundle.getInt("height");
                } catch (Exception e) {
                    // if no correct values were provided -
                    // do not modify parameters
                }
            }
            // Runs even without extras, so the layout is retuned with the last known size and the
            // size stage can still complete.
            _handleScreenSizeChange.run();
        }

    };
    //Flags for parallel controls initialization
    private int parallelInitStageCount = 0;
    /**
     * Guards the size stage, so repeated broadcasts add to parallelInitStageCount only once.
     */
    private boolean screenSizeStageFinished = false;
    /**
     * Set as soon as inflation starts. onResume reposts the inflation only while this is false, so
     * the layout is inflated at most once.
     */
    private boolean inflationStarted = false;
    private final Runnable _finishParallelStage = this::finishParallelStage;
    private final Runnable _showAnimationFull = this::showAnimationFull;
    private final Runnable _tuneLayoutAndFillTable = this::tuneLayoutAndFillTable;
    boolean _isBackKeyEnabled = false;

    ConstraintLayout mainLayout;
	MaterialButton buttonOK;
	MaterialButton buttonScore;
	Handler handler = new Handler();
    Bitmap backgroundBitmap;
    Context ctx;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ctx = this;
		// Started before super.onCreate so the decode overlaps the rest of setup. Its completion
		// is one of the three stages.
		loadBackground();
		Window w = getWindow();
		w.setNavigationBarColor(0x01ffffff);
		// Let the layout extend into the display cutout area
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			try{
				showFireworks = extras.getBoolean("isHumanWinGame_extras");
			}catch (Exception e){ }
		}

		//Transparent placeholder view until the real layout is inflated
		View sv = new View(ctx);
		sv.setBackgroundColor(Color.TRANSPARENT);
		sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		// The transparent placeholder fills the window until the inflated layout replaces it.
		// Until then findViewById finds none of the table views, so an early tuneLayout changes
		// nothing.
		setContentView(sv);

		// Registered before inflation is posted, so a size broadcast that arrives early still
		// completes its stage. It is unregistered in onDestroy.
		CardGameApplication.getLbm().registerReceiver(screenSizeChangedReceiver,
				new IntentFilter("com.quameto.android.hearts.changedConstraint"));

		//Create riveAnimation object only. Doesn't set content-view
		if(showFireworks){
			// Created here rather than in the inflation callback because tuneLayoutAnimation may
			// run from the size broadcast before inflation finishes.
			riveAnimation = new RiveAnimation(ctx);
		}
		// Posting defers inflation until after onCreate returns. onPause can cancel it, and
		// onResume posts it again if it never started.
		handler.post(_tuneLayoutAndFillTable);
	}

	@Override
	protected void onPause(){
		// Drops a still-pending inflation so it does not start while paused, hides the progress
		// indicator and stops any running confetti.
		handler.removeCallbacks(_tuneLayoutAndFillTable);
		View v = findViewById(R.id.startProgress);
		if(v != null){
			v.setVisibility(View.INVISIBLE);
		}
		showAnimation(false);
		super.onPause();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Posts again an inflation that onPause dropped before it ran.
		if(!inflationStarted){
			handler.removeCallbacks(_tuneLayoutAndFillTable);
			handler.post(_tuneLayoutAndFillTable);
		}
	}

	@Override
	protected void onDestroy(){
		backgroundBitmap = null;
		CardGameApplication.getLbm().unregisterReceiver(screenSizeChangedReceiver);
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is ignored until showTable has filled the table and set the flag.
		if (keyCode == KeyEvent.KEYCODE_BACK  && !_isBackKeyEnabled) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//##########################################################################################
	//                                    PARALLEL INITIALIZATION
	//##########################################################################################
	private void handleScreenSizeChange(){
		tuneLayout(SCREEN_WIDTH, SCREEN_HEIGHT);
		// With fireworks on, the animation is also laid out again for the new size on every
		// broadcast.
		if(showFireworks){
			tuneLayoutAnimation(SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		// Only the first size change counts as a stage; later ones only retune the layout.
		if(!screenSizeStageFinished){
			screenSizeStageFinished = true;
			_finishParallelStage.run();
		}
	}

	private void finishParallelStage(){
		parallelInitStageCount++;
		// The three stages are the background load, the first screen size and the inflation. Each
		// reports exactly once, so mainLayout is already set when the count reaches 3.
		if(parallelInitStageCount==3){
			if(backgroundBitmap!=null) {
				getWindow().setBackgroundDrawable(new BitmapDrawable( getResources(), backgroundBitmap));
				// Released once the window drawable holds it.
				backgroundBitmap = null;
			}
			mainLayout.setVisibility(View.VISIBLE);

			findViewById(R.id.startProgress).setVisibility(View.INVISIBLE);
			showAnimation(true);
		}

	}
	//##########################################################################################
	//                                    ANIMATION
	//##########################################################################################
	private void showAnimationFull(){
		riveAnimation.playRandomOrder();
	}

    private void showAnimation(boolean activate) {
        if(!showFireworks) return;
        if (activate) {
            // Posted rather than run directly, so playback starts after the current message has
            // finished.
            handler.post(_showAnimationFull);
        } else {
            if (riveAnimation != null) {
                riveAnimation.stopAll();
            }
        }
    }

	private void tuneLayoutAndFillTable() {
		inflationStarted = true;
		//set layout inflater async
		AsyncLayoutInflater asyncLayoutInflator = new AsyncLayoutInflater(this);

		//use this inflater to inflate layout
		asyncLayoutInflator.inflate(R.layout.activity_gameovertablev3, null, (view, resid, parent) -> {
			if (showFireworks) {
				// With fireworks, the animation object wraps the inflated layout and returns the
				// view to use as content.
				setContentView(riveAnimation.init(view));
			} else {
				setContentView(view);
			}

				buttonOK = findViewById(R.id.buttonOK);
				if (buttonOK != null) {
					buttonOK.setOnClickListener(v -> closeActivity());
				}
				buttonScore = findViewById(R.id.buttonScore);
				if (buttonScore != null) {
					buttonScore.setOnClickListener(v -> {
						// Opens the score table on top of this screen, which stays open behind it.
						Intent intentBestScore = new Intent(ctx, ScoreTableV3.class);
						ContextCompat.startActivity(ctx, intentBestScore, null);
					});
				}

				mainLayout = findViewById(R.id.gameoverLayout);
				textWin = findViewById(R.id.textWin);
				// A size broadcast that came before inflation found no views to tune.
				if (screenSizeStageFinished) tuneLayout(SCREEN_WIDTH, SCREEN_HEIGHT);
				// The table is filled before the inflation stage is reported, so the values are in
				// place when the third stage reveals the layout.
				showTable();

				_finishParallelStage.run();
		});
	}
	//##########################################################################################
	//                                    BACKGROUND
	//##########################################################################################

	private void loadBackground() {
		Thread loadBackgroundThread = new Thread("Hearts.GameoverTable.loadBackground") {
			@Override
			public void run() {
				// The backup file is preferred over the primary one. If neither exists, nothing is
				// decoded.
				String customBackgroundFileName = "";

				try {
					if (getFileStreamPath("customBackgroundBackup2.jpg").exists()) {
						customBackgroundFileName = "customBackgroundBackup2.jpg";
					} else if (getFileStreamPath("customBackground.jpg").exists()) {
						customBackgroundFileName = "customBackground.jpg";
					}
					if (!customBackgroundFileName.equals("")) {
						backgroundBitmap = MyBitmap.decodeFile(ctx, customBackgroundFileName);
					} else
						backgroundBitmap = null;
				} catch (Throwable t) {
					// Any failure, including an out-of-memory error while decoding, leaves no
					// bitmap, so finishParallelStage keeps the default window background.
					backgroundBitmap = null;
				}
				// Reported on the main thread even after a failure, so a missing background never
				// holds up the reveal.
				runOnUiThread(GameoverTableV3.this::finishParallelStage);
			}
		};
		loadBackgroundThread.start();
	}
	private void setAdaptiveTextSizeTextView(int resourseId, float textSize){
		AppCompatTextView tv = findViewById(resourseId);
		if(tv == null) return;
		// The size is in raw pixels because tuneLayout derives it from screen pixels.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}
	private void setAdaptiveTextSizeButton(View button, float textSize, float paddingStartPart, float paddingEndPart, float paddingTopPart){
		if(button == null) return;
		MaterialButton b = (MaterialButton) button;
		// Paddings are fractions of the text size. With a text size of 54 and a fraction of 0.2,
		// the side padding is round(10.8) = 11 px.
		int paddingStartPx = Math.round(paddingStartPart * textSize);
		int paddingEndPx = Math.round(paddingEndPart * textSize);
		int paddingTopPx = Math.round(paddingTopPart * textSize);
		b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// The top fraction is also used for the bottom padding.
		b.setPadding(paddingStartPx, paddingTopPx , paddingEndPx, paddingTopPx);
	}
	private void setAdaptiveButtonSize(View button, int width, int height, int cornerRadius){
		if(button == null) return;
		MaterialButton b = (MaterialButton)button;
		// Requires the button's layout params to be ConstraintLayout params; otherwise the cast
		// throws ClassCastException.
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) b.getLayoutParams();
		params.width = width;
		params.height = height;
		b.setLayoutParams(params);
		b.setCornerRadius(cornerRadius);
	}

	private void tuneLayout(int screenWidth, int screenHeight) {
		boolean landscape = false;
		// A square screen counts as landscape.
		if (screenWidth >= screenHeight) {
			landscape = true;
		}
		int maxDimension = Math.max(screenWidth, screenHeight);
		int minDimension = Math.min(screenWidth, screenHeight);

		// Text scales with the longer side against a 320 px base, and buttons scale with the
		// shorter side. For 1920x1080 the screen is landscape and coeff is 6, giving totals at 48
		// px and the win title at 60 px. Then coeff becomes 3.375, giving a corner radius of 27
		// and button text of 54.
		float coeff = maxDimension/320.0f;
		float textSizeTotal = 10*coeff;
		if(landscape) textSizeTotal = 8*coeff;

		float textSizeTopicWin = 12*coeff;
		if(landscape) textSizeTopicWin = 10*coeff;

		int[] textViewTotalIDs = new int[]{R.id.textTotal, R.id.textPlayerName};
		int[] textViewTotalPlayerIDs = new int[]{R.id.textPlayer1Total, R.id.textPlayer1Name,
				R.id.textPlayer2Total, R.id.textPlayer2Name,
				R.id.textPlayer3Total, R.id.textPlayer3Name,
				R.id.textPlayer4Total, R.id.textPlayer4Name };

		for(int i=0; i<textViewTotalIDs.length; i++){
			setAdaptiveTextSizeTextView(textViewTotalIDs[i], textSizeTotal);
		}

		for(int i=0; i<textViewTotalPlayerIDs.length; i++){
			setAdaptiveTextSizeTextView(textViewTotalPlayerIDs[i], textSizeTotal);
		}

		setAdaptiveTextSizeTextView(R.id.textWin, textSizeTopicWin );

		coeff = minDimension/320.0f;
		float cornerRadius = 8.0f*coeff;
		float buttonsTextSize = 16.0f*coeff;

		setAdaptiveTextSizeButton(findViewById(R.id.buttonOK),buttonsTextSize, 0.2f, 0.2f, 0.0f);
		setAdaptiveTextSizeButton(findViewById(R.id.buttonScore),buttonsTextSize, 0.2f, 0.2f, 0.0f);

		// Width uses the raw screen width, so it changes with orientation, while height uses the
		// shorter side. For 1920x1080 this gives (int)314.88 = 314 by (int)112.32 = 112.
		int buttonWidth = (int)(screenWidth*0.164f);
		int buttonHeight = (int)(minDimension*0.104f);

		setAdaptiveButtonSize(findViewById(R.id.buttonOK), buttonWidth, buttonHeight, Math.round(cornerRadius));
		setAdaptiveButtonSize(findViewById(R.id.buttonScore), buttonWidth, buttonHeight, Math.round(cornerRadius));
	}

	private void showTable(){
		// Back stays blocked while the results are read and written into the views.
		_isBackKeyEnabled = false;
		getResults();
		displayResults();
		_isBackKeyEnabled = true;
	}
	
	/**
	 * Bubble sort of the three parallel arrays by ascending total, repeated until a pass makes no
	 * swap. On equal totals a human seat moves ahead of an AI seat. With totals {20,40,40,20} and
	 * types {0,0,0,1}, the first pass gives {20,40,20,40} and the second gives {20,20,40,40} with
	 * the human second. The third pass swaps the tie so the human ranks first.
	 */
	void sortPoints() {
		boolean nothingChanged;
		
		do{
			nothingChanged = true;
			// Compares the pairs 0-1, 1-2 and 2-3, so the sort is fixed to four seats.
			for(int i = 0; i < 3; i++) {				
				boolean b1 = total[i] > total[i+1];
				boolean b2 = total[i] == total[i+1];
				boolean b3 = types[i] < types[i+1];
				if (b1 || (b2 && b3)) {
					int t = total[i];
					total[i] = total[i+1];
					total[i+1] = t;
					
					t = types[i];
					types[i] = types[i+1];
					types[i+1] = t;
					
					String s1 = names[i];
					names[i] = names[i+1];
					names[i+1] = s1;
					
					nothingChanged = false;				
				}
			}
		} while(!nothingChanged);
	}
	
	private void getResults() {
        CardGameApplication.SolitairePreferences rl = CardGameApplication.getAppPrefs();

        // Each name falls back to its default string resource when no preference is saved.
        names[0] = rl.getString(getString(R.string.prefsWestName), getString(R.string.pref_NameWestDef));
        names[1] = rl.getString(getString(R.string.prefsNorthName), getString(R.string.pref_NameNorthDef));
        names[2] = rl.getString(getString(R.string.prefsEastName), getString(R.string.pref_NameEastDef));
        names[3] = rl.getString(getString(R.string.prefsUserName), getString(R.string.pref_NameHumanDef));


		// The key suffixes 0 to 3 follow the same seat order as names and types. A missing total
		// reads as 0.
		for(int i = 0; i < 4; i++)
			total[i] = rl.getInt(String.format("Total%d", i), 0);

		sortPoints();
	}
	
	/**
	 * index is a rank after sorting, and player is that rank's type. The human style therefore
	 * lands on whichever row the human ended up on, and the other rows keep the layout's style.
	 */
	private void displayResultForPlayer(int index, int totalGameId, int textId, int player){
		AppCompatTextView textTotal = findViewById(totalGameId);
		textTotal.setText(String.format(Locale.US,"%d", total[index]));
		AppCompatTextView textName = findViewById(textId);
		textName.setText(names[index]);
		if(player == PLAYER_HUMAN){
            TextViewCompat.setTextAppearance(textTotal, R.style.GameoverTableHumanNameText);
            TextViewCompat.setTextAppearance(textName, R.style.GameoverTableHumanNameText);
        }

	}
	private void displayResults() {
		displayResultForPlayer(0, R.id.textPlayer1Total, R.id.textPlayer1Name, types[0]);
		displayResultForPlayer(1, R.id.textPlayer2Total, R.id.textPlayer2Name, types[1]);
		displayResultForPlayer(2, R.id.textPlayer3Total, R.id.textPlayer3Name, types[2]);
		displayResultForPlayer(3, R.id.textPlayer4Total, R.id.textPlayer4Name, types[3]);
        // Index 0 holds the lowest total, or the human when tied with it.
        String winText = names[0] + " " + getString(R.string.gameover_win);
		textWin.setText(winText);
		textWin.setVisibility(View.VISIBLE);
	}

	private void tuneLayoutAnimation(int width, int height){
		int maxDimension = Math.max(width, height);
		int minDimension = Math.min(width, height);
		riveAnimation.setAnimationDelay(ANIMATIONDELAY_VICTORY);
		// Size of each of the seven confetti animations, taken from the longer and shorter sides.
		// For 1920x1080 this gives (int)401.28 = 401 by (int)353.16 = 353.
		int animationWidth = (int)(maxDimension*0.20899999999999996);
		int animationHeight =  (int)(minDimension*0.327);
		riveAnimation.addAnimationsRandom(R.raw.confetti, ANIMATIONS_COUNT, animationWidth, animationHeight, maxDimension, minDimension);
	}

	private void closeActivity(){
		finish();
	}
}
