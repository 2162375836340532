/*
 * Runs the start screen of the Hearts app. Three tasks run in parallel and each calls
 * finishParallelStage: loading the window background on a worker thread, inflating the menu layout
 * after an optional splash, and handling the first screen-size broadcast. The menu is shown only
 * after the third of these calls. It also handles Google sign-in for leaderboards and
 * achievements, the ad consent flow, and Play in-app update checks. When the player taps Play, it
 * writes the background image files, starts the game activity and finishes itself once it stops.
 */
package com.quameto.android.hearts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.adwhirl.adapters.InterstitialAdapter;
import com.adwhirl.util.AdWhirlUtil;
import com.galdeRel.UserPurchasesState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

@SuppressWarnings("PointlessArithmeticExpression")
public class StartupV3 extends SolitaireStubActivity {
	/**
	 * Set by the loadVector thread and applied as the window background when the menu appears.
	 * getBitmapFromWindow draws it once and then sets it back to null.
	 */
	Drawable vectorBackground = null;

	/**
	 * Created while the activity is being constructed, so the runnables posted to it run on that
	 * thread after the current message ends; onPause removes some of them if they have not run
	 * yet.
	 */
	private final Handler handler = new Handler();

	AppUpdateManager appUpdateManager;

	/**
	 * Fields from here down are assigned at the start of onCreate, before any thread or callback
	 * that reads them is started.
	 */
	private StartupV3 _activity;
	private Context ctx;
	private SharedPreferences.Editor editor;
	private CardGameApplication.SolitairePreferences prefs;

	/**
	 * Set by jumpGame after the game activity is launched; onStop then finishes this activity.
	 */
	private boolean finishScheduled;

	/**
	 * Stays true until the first size broadcast. tuneLayout picks a main text factor of 55 in
	 * landscape and 48 in portrait.
	 */
	private boolean isLandscape = true;


	//======================================================================================
	//======================================================================================
	//======================================================================================
	//==== Play Services
	// SIGN-IN
	// Client variables
	private static final int RC_UNUSED = 5001;

	/**
	 * Says what should happen once sign-in succeeds. As an enum it is Serializable, so it can
	 * travel as an intent extra through the interactive sign-in round trip.
	 */
	enum TaskType {TaskUpdateUi, TaskShowAchievements, TaskShowLeaderboards}

	/**
	 * Wraps one lazily built GoogleSignInClient that requests the games-lite scope and uses the
	 * application context.
	 */
	private class SignInClient {
		private GoogleSignInClient signInClientInstance;

		/**
		 * Built on first use and reused after that; every other member goes through this method.
		 */
		private GoogleSignInClient getClientInstance() {
			if (signInClientInstance == null) {
				GoogleSignInOptions options =
					new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestScopes(Games.SCOPE_GAMES_LITE)
						.build();
				signInClientInstance =
					GoogleSignIn.getClient(CardGameApplication.getAppContext(), options);
			}
			return signInClientInstance;
		}

		Intent getSignInIntent() {
			return getClientInstance().getSignInIntent();
		}

		/**
		 * With justReSign true, only a silent attempt is made and nothing is shown on failure.
		 * With false, a failed silent attempt launches the interactive sign-in screen with request
		 * code 516, which onActivityResult handles.
		 */
		private void signInSilentlyOnly(boolean justReSign, final TaskType taskToExecute) {
			if (!D.GOOGLE_GMS) return;
			if (getAccount() != null) {
				executeTaskAfterSignedIn(taskToExecute);
			} else {
				// Refreshes the button before the asynchronous silent attempt, so the label
				// matches the signed-out state while it runs.
				updateSignInButtonText();
				silentSignIn().addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						executeTaskAfterSignedIn(taskToExecute);
					} else if (!justReSign) {
						// Kept on this activity's own intent because the callback cannot pass it
						// through the sign-in activity; onActivityResult reads it back under the
						// same key.
						getIntent().putExtra("taskToExecute", taskToExecute);
						startActivityForResult(getSignInIntent(), 516);
					}
				});
			}
		}

		Task silentSignIn() {
			return getClientInstance().silentSignIn();
		}

		Task signOut() {
			return getClientInstance().signOut();
		}

		/**
		 * Returns the last signed-in account only if it holds the games-lite scope, otherwise
		 * null. As a side effect it stores that result in CardGameApplication.isSignedIn.
		 */
		GoogleSignInAccount getAccount() {
			GoogleSignInAccount account =
				GoogleSignIn.getLastSignedInAccount(CardGameApplication.getAppContext());
			// The assignment inside the condition updates the global flag on every call, whether
			// or not an account is returned.
			if (!(CardGameApplication.isSignedIn =
				GoogleSignIn.hasPermissions(account, Games.SCOPE_GAMES_LITE))) {
				return null;
			}
			return account;
		}

		void handleSignInClientError() {
			Toast.makeText(CardGameApplication.getAppContext(), R.string.gpgnotfound,
				Toast.LENGTH_LONG).show();
		}
	}

	private final SignInClient signInClient = new SignInClient();

	/**
	 * Does nothing for a null task. TaskUpdateUi only refreshes the sign-in button. The two show
	 * tasks fetch an intent from the Games client and launch it; if that fails or throws, a toast
	 * is shown instead.
	 */
	private void executeTaskAfterSignedIn(TaskType taskToExecute) {
		if (!D.GOOGLE_GMS) return;
		if (taskToExecute == null) return;
		updateSignInButtonText();

		if (taskToExecute == TaskType.TaskUpdateUi) return;

		Context ctx = CardGameApplication.getAppContext();
		GoogleSignInAccount account = signInClient.getAccount();
		// Checked again because the account can be missing or lack the scope by the time a
		// callback gets here.
		if (account == null) return;

		// Only the two show tasks set an intent; any other value leaves it null and the method
		// returns below.
		Task<Intent> intentTask = null;
		switch (taskToExecute) {
			case TaskShowAchievements:
				intentTask = Games.getAchievementsClient(ctx, account).getAchievementsIntent();
				break;
			case TaskShowLeaderboards:
				intentTask = Games.getLeaderboardsClient(ctx, account).getAllLeaderboardsIntent();
				break;
		}

		if (intentTask == null) return;

		intentTask.addOnCompleteListener(intTask -> {
			try {
				if (intTask.isSuccessful()) {
					Intent intent = intTask.getResult();
					// RC_UNUSED is not handled in onActivityResult, so the screen's result is
					// ignored.
					startActivityForResult(intent, RC_UNUSED);
					return;
				}
			} catch (Throwable t) {
				// getResult can throw for a failed task; the error is reported and control falls
				// through to the toast.
				AdWhirlUtil.NonFatalError.collectReport(t);
			}

			signInClient.handleSignInClientError();
		});
	}

	private void updateSignInButtonText() {
		updateSignInButtonText(null);
	}

	/**
	 * Looks in the given container, or in the activity's content when none is given. Returns
	 * quietly when the button is not inflated yet, for example while the splash image is the
	 * content view.
	 */
	private void updateSignInButtonText(View container) {
		AppCompatButton disconnectButton =
			(AppCompatButton) (container == null ?
				findViewById(R.id.buttonSign) :
				container.findViewById(R.id.buttonSign));

		if (disconnectButton == null) return;

		disconnectButton.setText(
			signInClient.getAccount() == null ? R.string.signinBut : R.string.signoutBut);
	}

	/**
	 * Works as a toggle. When signed out it tries silent sign-in and then the interactive screen;
	 * when signed in it signs out and then refreshes the button label.
	 */
	private void signInListener() {
		if (!D.GOOGLE_GMS) return;
		if (signInClient.getAccount() == null) {
			signInClient.signInSilentlyOnly(false, TaskType.TaskUpdateUi);
		} else {
			signInClient.signOut().addOnSuccessListener(
				v -> executeTaskAfterSignedIn(TaskType.TaskUpdateUi));
		}
	}

	public void leaderboardsListener() {
		if (!D.GOOGLE_GMS) return;
		signInClient.signInSilentlyOnly(false, TaskType.TaskShowLeaderboards);
	}

	public void achievementsListener() {
		if (!D.GOOGLE_GMS) return;
		signInClient.signInSilentlyOnly(false, TaskType.TaskShowAchievements);
	}

	/**
	 * A null list means nothing to report. A non-null list is always sent as a non-fatal report,
	 * but the dialog appears only on API 30. Its Settings button opens the system app details page
	 * for the Google Play services package.
	 */
	private void checkPendingFailures() {
		String failuresAlready = InterstitialAdapter.getFailedAdaptersVerboseList();
		if (failuresAlready == null) return;

		AdWhirlUtil.NonFatalError.collectReport(
			"Detected non-empty initialization failures list: " + failuresAlready);

		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.R) return;

		new MyAlertDialogBuilder(this, "")
			.setIcon(R.drawable.ic_attention)
			.setTitle(android.R.string.dialog_alert_title)
			.setMessage(R.string.init_failure_alert)
			.setPositiveButton(R.string.settings, (dialog, which) -> {
				Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", "com.google.android.gms", null);
				i.setData(uri);
				startActivityForResult(i, 0);
			})
			.setNeutralButton(R.string.send_to_support, (dialog, which) -> {
				ContactUsActivity.start(StartupV3.this);
			})
			.show();
	}
	//==== Play Services
	// SIGN-IN
	//======================================================================================
	//======================================================================================
	//======================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first, because the preference getters on the next lines depend on application
		// globals.
		CardGameApplication.ensureGlobalsInitialized(this);
		_activity = this;
		ctx = this;
		prefs = CardGameApplication.getAppPrefs();
		editor = CardGameApplication.getAppPrefsEditor();

		// Both onResume and the weekly check use this manager, so it is created before either can
		// run.
		appUpdateManager = AppUpdateManagerFactory.create(ctx);
		checkPendingFailures();

		Window window = getWindow();

		window.setNavigationBarColor(0x01FFFFFF);

		// On API 28 and later, window content can extend into short-edge display cutouts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.layoutInDisplayCutoutMode =
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		// Registered before the layout exists so the first size broadcast is not missed; a
		// broadcast that arrives early is handled by screenSizeStageFinished. Unregistered in
		// onDestroy.
		CardGameApplication.getLbm()
			.registerReceiver(
				screenSizeChangedReceiver,
				new IntentFilter(
					"com.quameto.android.hearts.changedConstraint"));

		// Both start worker threads. Their UI work is posted back through runOnUiThread, so it
		// runs after onCreate returns.
		loadVector();
		loadAndApplySplashImage();

		// Comes after loadAndApplySplashImage because on API 31 and later that method calls
		// setTheme synchronously, before the activity is created.
		super.onCreate(savedInstanceState);
		// Gives SCREEN_WIDTH and SCREEN_HEIGHT their starting values; the size broadcast may
		// replace them later.
		initMetrics();

		// Posted so they run after onCreate finishes. A launch that pauses first cancels the
		// pending app-open analytics.
		handler.post(_sendAnaliticAboutAppOpen);
		handler.post(_checkForInAppUpdate);

		_showConsentForm.run();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Silent-only re-sign, so resuming never opens the sign-in screen by itself.
		if (D.GOOGLE_GMS) signInClient.signInSilentlyOnly(true, TaskType.TaskUpdateUi);

		// Picks up an immediate update that was started earlier and is still in progress.
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::startUpdateIfInProgress);
	}

	/**
	 * Uses request code 313, the same as the weekly check, so onActivityResult logs the outcome of
	 * either flow. Exceptions from starting the flow are swallowed.
	 */
	private void startUpdateIfInProgress(AppUpdateInfo appUpdateInfo) {
		if (appUpdateInfo.updateAvailability() ==
			UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
			AnalyticsUtils.sendAnalytics_InAppUpdate("Update_in_progress");
			try {
				appUpdateManager.startUpdateFlowForResult(
					appUpdateInfo,
					AppUpdateType.IMMEDIATE,
					this,
					313);
			} catch (Exception e) {/* Do nothing */}
		}
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(_sendAnaliticAboutAppOpen);
		handler.removeCallbacks(_checkJustUpdated);

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishes only after jumpGame has launched the game; for any other stop the start screen
		// stays in the back stack.
		if (finishScheduled) finish();
	}

	@Override
	protected void onDestroy() {
		CardGameApplication.getLbm().unregisterReceiver(screenSizeChangedReceiver);
		super.onDestroy();
	}

	/**
	 * Counts finishParallelStage calls: one from the background loader, one from layout inflation
	 * and one from the first size change.
	 */
	private int parallelInitStageCount = 0;
	/**
	 * Set by the first size change. It lets tuneLayoutWhole retune views if that broadcast arrived
	 * before the layout was inflated.
	 */
	private boolean screenSizeStageFinished = false;

	private void finishParallelStage() {
		// shows the main layout once background, layout and screen size are all ready
		if (++parallelInitStageCount == 3) {
			View layout = findViewById(R.id.startLayoutV2);
			if (layout == null) return;
			if (vectorBackground != null) getWindow().setBackgroundDrawable(vectorBackground);

			layout.setVisibility(View.VISIBLE);
			// Posted after the menu becomes visible, because checkJustUpdated may open the What's
			// New dialog.
			handler.post(_checkJustUpdated);
			updateSignInButtonText();
		}
	}

	private final Runnable _showConsentForm = this::showConsentForm;

	// Consent is reset when it was last shown more than four days ago
	// and no ads have been shown since
	private ConsentInformation consentInformation;

	/**
	 * Loads the two consent timestamps into D and resets stored consent when needed. It then asks
	 * UMP for an update and shows the form if one is required. resolveConsent is called at once
	 * with the cached canRequestAds value, and again when the request succeeds or fails.
	 */
	private void showConsentForm() {
		long currentTimeMillis = System.currentTimeMillis();
		D.consentTimeLastShowConsent = prefs.getLong("consentLastShowConsent", 0);
		D.consentTimeLastShowAds = prefs.getLong("consentLastShowAds", 0);

		ConsentRequestParameters params = new ConsentRequestParameters
			.Builder()
			.setTagForUnderAgeOfConsent(false)
			.build();

		consentInformation =
			UserMessagingPlatform.getConsentInformation(StartupV3.this);

		if (D.consentTimeLastShowConsent > 0
			&& currentTimeMillis - D.consentTimeLastShowConsent > 345600000L
			&& D.consentTimeLastShowAds == 0) {
			consentInformation.reset();
		}

		consentInformation.requestConsentInfoUpdate(
			StartupV3.this,
			params,
			(ConsentInformation.OnConsentInfoUpdateSuccessListener) () -> {
				UserMessagingPlatform.loadAndShowConsentFormIfRequired(
					StartupV3.this,
					loadAndShowError -> {
						if (loadAndShowError != null) {
							Log.w("HeartsStartup", String.format("%s: %s",
								loadAndShowError.getErrorCode(),
								loadAndShowError.getMessage()));
						}
						// Recorded even when loading or showing the form returned an error. The
						// ads timestamp is set back to 0 at the same time.
						editor.putLong("consentLastShowConsent", System.currentTimeMillis());
						editor.putLong("consentLastShowAds", 0);
						editor.apply();

						resolveConsent(consentInformation.canRequestAds());
					});
			},
			(ConsentInformation.OnConsentInfoUpdateFailureListener) requestConsentError -> {
				Log.w("HeartsStartup", String.format("%s: %s",
					requestConsentError.getErrorCode(),
					requestConsentError.getMessage()));

				//default to "FALSE" in case of failure
				resolveConsent(false);
			});

		// Lets startup go ahead with the last known consent state while the asynchronous request
		// is still running.
		resolveConsent(consentInformation.canRequestAds());
	}

	/**
	 * Always marks consent as initialized. Consent granted clears both GDPR flags and
	 * isConsentNeedAsk; no consent sets both flags and leaves isConsentNeedAsk unchanged.
	 */
	private void resolveConsent(boolean isReadyShowAds) {
		CardGameApplication.isConsentInited = true;
		if (isReadyShowAds) {
			// ads can be requested, no further consent request needed
			D.GPDR_REQUEST_NEED = false;

			D.GDPR_FIREBASE_RESTRICTION = false;
			CardGameApplication.isConsentNeedAsk = false;
		} else {
			// keep Firebase restricted and ask for consent again
			D.GDPR_FIREBASE_RESTRICTION = true;

			D.GPDR_REQUEST_NEED = true;
		}
	}

	private final Runnable _checkForInAppUpdate = this::checkForInAppUpdate;

	/**
	 * Runs at most once a week: 7 × 24 × 60 × 60 × 1000 is 604800000 ms, which fits in an int. A
	 * stored time of 0 always passes. The time is saved only in the success path, so a failed
	 * query is tried again on the next launch.
	 */
	private void checkForInAppUpdate() {
		CardAppConfig cfg = CardGameApplication.getAppConfig();
		if (cfg == null) return;
		long mLastCheckMillis = prefs.getLong("updateLastCheckTime", 0);
		long now = System.currentTimeMillis();
		if (now - mLastCheckMillis < 7 * 24 * 60 * 60 * 1000) return;

		appUpdateManager.getAppUpdateInfo()
			.addOnSuccessListener(info -> applyInAppUpdateInfo(now, cfg, info))
			.addOnFailureListener(error -> {/* Do nothing */ error.getMessage();/* for the debug */});
	}

	private void applyInAppUpdateInfo(long now, CardAppConfig cfg, AppUpdateInfo info) {
		// Saved before the availability check, so a check that finds no update still counts toward
		// the weekly limit.
		editor.putLong("updateLastCheckTime", now);
		editor.apply();

		if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return;

		int availableVersionCode = info.availableVersionCode();
		// Stays 0 if the package lookup throws; isNeedUpdate then receives 0 as the installed
		// version.
		int currentVersionCode = 0;

		try {
			currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception ignored) {/* Do nothing */}

		int updatePriority = info.updatePriority();

		// The config object decides, from the available version, its priority and the installed
		// version, whether to start an immediate update.
		boolean triggerUpdate =
			cfg.getInAppUpdateConfig()
				.isNeedUpdate(availableVersionCode, updatePriority, currentVersionCode);

		if (triggerUpdate) {
			AnalyticsUtils.sendAnalytics_InAppUpdate("Update_is_ready", "");
			try {
				appUpdateManager.startUpdateFlowForResult(
					info,
					AppUpdateType.IMMEDIATE,
					this,
					313);
			} catch (Exception ignored) {/* Do nothing */}
		}
	}

	Runnable _sendAnaliticAboutAppOpen = this::sendAnaliticAboutAppOpen;

	private void sendAnaliticAboutAppOpen() {
		AnalyticsUtils.sendAnalytics_AppOpen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		//Play Services
		if (requestCode == 516) {
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
			if (task.isSuccessful()) {
				executeTaskAfterSignedIn(
					(TaskType) getIntent().getSerializableExtra("taskToExecute"));
			} else {
				signInClient.handleSignInClientError();
			}
		}
		if (requestCode == 313) {
			if (resultCode == RESULT_OK) {
				AnalyticsUtils.sendAnalytics_InAppUpdate("Update_success");
			} else if (resultCode == RESULT_CANCELED) {
				AnalyticsUtils.sendAnalytics_InAppUpdate("Update_cancelled");
			} else {
				AnalyticsUtils.sendAnalytics_InAppUpdate("Update_failed");
			}
		}
	}

	/**
	 * Loads the player drawable off the main thread, then on the main thread: starts billing,
	 * inflates the menu, wires the buttons, and hides the Play Games buttons when they are
	 * disabled. It retunes sizes if they are already known and completes the layout stage.
	 */
	private void tuneLayoutWhole() {
		new Thread("Hearts.StartupV3.tuneLayoutWhole") {
			@Override
			public void run() {
				final Drawable playerDrawable =
					AppCompatResources.getDrawable(ctx, R.drawable.ic_player_startup);
				runOnUiThread(() -> {
					initBilling();

					setContentView(R.layout.activity_startupv3);
					AppCompatImageView imagePlayer =
						(AppCompatImageView) findViewById(R.id.imagePlayer);
					// If the view is missing, the layout stage is never counted and the menu stays
					// hidden.
					if (imagePlayer == null) return;

					//Apply imagePlayer in UI thread
					if (playerDrawable != null) imagePlayer.setImageDrawable(playerDrawable);

					prepareListenersAndTexts();
					updatePlayServicesButtons();
					// A size broadcast that came before this layout found no views to tune.
					if (screenSizeStageFinished) tuneLayout(SCREEN_WIDTH, SCREEN_HEIGHT);

					finishParallelStage();
				});
			}
		}.start();
	}

	/**
	 * Only acts when Play Games is off. INVISIBLE keeps the views' space, so the constraint layout
	 * around them does not move.
	 */
	void updatePlayServicesButtons() {
		if (!D.GOOGLE_GMS) {
			findViewById(R.id.buttonSign).setVisibility(View.INVISIBLE);
			findViewById(R.id.leaderboardsButton).setVisibility(View.INVISIBLE);
			findViewById(R.id.achievementsButton).setVisibility(View.INVISIBLE);

			findViewById(R.id.connector1).setVisibility(View.INVISIBLE);
			findViewById(R.id.connector2).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * On API 31 and later it skips the custom splash and inflates the menu directly. On older
	 * versions it decodes the splash on a thread, shows it centred as the whole content view, and
	 * then tuneLayoutWhole replaces it.
	 */
	private void loadAndApplySplashImage() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			setTheme(R.style.AppTheme);
			tuneLayoutWhole();
			return;
		}

		new Thread("Hearts.StartupV3.loadAndApplySplashImage") {
			@Override
			public void run() {
				Drawable splashDrawable = ContextCompat.getDrawable(ctx, R.drawable.splash);
				runOnUiThread(() -> {
					ImageView splashImage = new ImageView(ctx);
					splashImage.setImageDrawable(splashDrawable);
					splashImage.setBackgroundColor(
						ContextCompat.getColor(ctx, R.color.color_splash_background));
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER;
					splashImage.setLayoutParams(layoutParams);
					// The theme is applied before setContentView so the views inflated afterwards
					// use it.
					setTheme(R.style.AppTheme);
					setContentView(splashImage);
					tuneLayoutWhole();
				});
			}
		}.start();
	}

	/**
	 * Uses the saved custom background backup if one exists, otherwise the bundled resource. Any
	 * error is swallowed and vectorBackground stays null, but the stage still completes, so the
	 * menu appears without a new window background.
	 */
	private void loadVector() {
		new Thread("Hearts.StartupV3.loadVector") {
			@Override
			public void run() {
				try {
					if (!getFileStreamPath("customBackgroundBackup2.jpg").exists()) {
						vectorBackground = ContextCompat.getDrawable(ctx, R.drawable.background);
					} else {
						vectorBackground =
							new BitmapDrawable(
								getResources(), MyBitmap.decodeFile(ctx,
								"customBackgroundBackup2.jpg"));
					}
				} catch (Throwable t) {/* Do nothing */}
				runOnUiThread(() -> finishParallelStage());
			}
		}.start();
	}

	private void prepareListenersAndTexts() {
		try {
			PackageInfo packageInfo =
				getPackageManager().getPackageInfo(getPackageName(), 0);
			String copyrightsText = getString(R.string.copyright) + " " + packageInfo.versionName;
			if (copyrightsText.length() > 2) {
				((AppCompatTextView) findViewById(R.id.textCopyrights)).setText(copyrightsText);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AppCompatButton buttonPlay = (AppCompatButton) findViewById(R.id.buttonPlay);
		AppCompatButton buttonRules = (AppCompatButton) findViewById(R.id.buttonRules);
		AppCompatButton buttonOptions = (AppCompatButton) findViewById(R.id.buttonOptions);

		buttonPlay.setOnClickListener(v -> jumpGame());
		buttonRules.setOnClickListener(v -> {
			removeDialogs();
			startActivity(new Intent(_activity, Help.class));
		});
		buttonOptions.setOnClickListener(v -> {
			removeDialogs();
			startActivity(new Intent(this, ContactUsActivity.class));
		});

		AppCompatButton buttonSignIn = (AppCompatButton) findViewById(R.id.buttonSign);
		AppCompatButton leaderboards = (AppCompatButton) findViewById(R.id.leaderboardsButton);
		AppCompatButton achievements = (AppCompatButton) findViewById(R.id.achievementsButton);

		buttonSignIn.setOnClickListener(v -> signInListener());
		leaderboards.setOnClickListener(v -> leaderboardsListener());
		achievements.setOnClickListener(v -> achievementsListener());
	}

	/**
	 * Start from the display metrics in initMetrics and are replaced by the width and height
	 * extras of each size broadcast.
	 */
	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;

	/**
	 * Stores the real density in CardGameApplication.density, then forces density-related fields
	 * on this local copy to defaults through reflection. Only widthPixels and heightPixels are
	 * read afterwards.
	 */
	private void initMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		CardGameApplication.density = metrics.density;
		// density is forced to 1 on this local copy of the metrics
		metrics.density = 1;
		metrics.scaledDensity = 1;
		try {
			DisplayMetrics.class.getField("densityDpi")
				.setInt(metrics, DisplayMetrics.DENSITY_DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SCREEN_WIDTH = metrics.widthPixels;
		SCREEN_HEIGHT = metrics.heightPixels;
	}

	/**
	 * Same as the full overload, with dri false, so a MaterialButton icon gets no padding.
	 */
	private void setAdaptiveTextSizeButton(View buttonView, float textSize,
										   float k_horPaddingMultiply,
										   float k_horPaddingMultiplyRight,
										   float k_vertPaddingMultiply, float radius) {
		setAdaptiveTextSizeButton(
			buttonView,
			textSize,
			k_horPaddingMultiply,
			k_horPaddingMultiplyRight,
			k_vertPaddingMultiply,
			radius,
			false);
	}

	/**
	 * Padding scales with the text size. For example, a text size of 40 px with factors 0.2 and
	 * 0.3 gives 8 px horizontal and 12 px vertical padding. A MaterialButton also gets an icon 1.4
	 * times the text size (56 px) and, when dri is true, icon padding equal to the right padding.
	 */
	private void setAdaptiveTextSizeButton(View buttonView, float textSize,
										   float k_horPaddingMultiply,
										   float k_horPaddingMultiplyRight,
										   float k_vertPaddingMultiply, float radius, boolean dri) {
		if (buttonView == null) return;

		AppCompatButton button = (AppCompatButton) buttonView;
		int horizPadding = Math.round(k_horPaddingMultiply * textSize);
		int horizPaddingRight = Math.round(k_horPaddingMultiplyRight * textSize);
		int verticalPadding = Math.round(k_vertPaddingMultiply * textSize);

		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		button.setPadding(horizPadding, verticalPadding, horizPaddingRight, verticalPadding);

		if (button instanceof MaterialButton) {
			MaterialButton mb = (MaterialButton) button;
			mb.setIconSize(Math.round(textSize * 1.4f));
			if (dri) mb.setIconPadding(horizPaddingRight); else mb.setIconPadding(0);
			mb.setCornerRadius(Math.round(radius));
		}
	}

	private void setAdaptiveTextSizeTextView(View dummyView, float textSize) {
		// A padding of -1 means the view's current padding is left alone.
		setAdaptiveTextSizeTextView(dummyView, textSize, -1, -1);
	}

	private void setAdaptiveTextSizeTextView(View dummyView, float textSize,
											 int horizontalPadding,
											 int verticalPadding) {
		if (dummyView == null) return;

		AppCompatTextView textView = (AppCompatTextView) dummyView;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		if (horizontalPadding >= 0 && verticalPadding >= 0) {
			textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding,
				verticalPadding);
		}
	}

	/**
	 * Scale against a 1338×800 reference, set by handleScreenSizeChange. tuneLayout reads it as
	 * this.k for the main text size, while its own local k works in 320-pixel units.
	 */
	private double k;
	/**
	 * The button must be a MaterialButton with margin layout params, or the casts throw. The
	 * minimum width is 230·k, and the layout width multiplies by k again: with k = 0.5 the minimum
	 * is 115 px and the width is 57 px after truncating 57.5.
	 */
	private void setAdaptiveButtonWidth(View button, int screenWidth, int screenHeight) {
		if (button == null) return;
		final double minButtonWidth = 230.0*k;
		final double minButtonHeight = 96.0*k;

		MaterialButton mButton = (MaterialButton) button;
		mButton.setMinWidth((int) minButtonWidth);
		mButton.setMinimumWidth((int) minButtonWidth);

		ViewGroup.MarginLayoutParams layoutParams =
			(ViewGroup.MarginLayoutParams) button.getLayoutParams();

		if (minButtonWidth >= 0) {
			layoutParams.width = (int) (minButtonWidth*k);
		}

		button.setLayoutParams(layoutParams);
	}

	/**
	 * The textSize parameter receives tuneLayout's local k, so the margin is 14·k, truncated. The
	 * sign-in button gets this as its top and left margins, the other two Play Games buttons as
	 * their left margin only; other margins keep their values. ConstraintLayout params are
	 * required.
	 */
	private void setAdaptiveMarginTopButton(View button, float textSize) {
		if (button == null) return;
		int btnId = button.getId();
		int margin14 = (int) (textSize * 14);
		ConstraintLayout.LayoutParams linearParams =
			(ConstraintLayout.LayoutParams) button.getLayoutParams();

		int currentLeftMargin = linearParams.leftMargin;
		int currentTopMargin = linearParams.topMargin;
		int currentRightMargin = linearParams.rightMargin;
		int currentBottomMargin = linearParams.bottomMargin;

		if (btnId == R.id.buttonSign) {
			currentTopMargin = margin14;
			currentLeftMargin = margin14;
		} else if (btnId == R.id.leaderboardsButton || btnId == R.id.achievementsButton) {
			currentLeftMargin = margin14;
		}

		linearParams.setMargins(currentLeftMargin, currentTopMargin,
			currentRightMargin, currentBottomMargin);

		button.setLayoutParams(linearParams);
	}

	private void tuneLayout(int screenWidth, int screenHeight) {
		float kx = screenWidth / 320.0f;
		float ky = screenHeight / 320.0f;
		float k = Math.min(kx, ky);
		float textSizeBut = (float) Math.ceil(isLandscape? 55*this.k: 48*this.k);

		float radiusBut = k * 12;

		View buttonPlay = findViewById(R.id.buttonPlay);
		setAdaptiveTextSizeButton(
			buttonPlay,
			textSizeBut,
			0.2f,
			0.2f,
			0.3f,
			radiusBut);

		setAdaptiveTextSizeButton(
			findViewById(R.id.buttonRules),
			textSizeBut,
			0.2f,
			0.2f,
			0.3f,
			radiusBut);

		setAdaptiveTextSizeButton(
			findViewById(R.id.buttonOptions),
			textSizeBut,
			0.2f,
			0.2f,
			0.3f,
			radiusBut);

		setAdaptiveButtonWidth(findViewById(R.id.buttonPlay), screenWidth, screenHeight);
		setAdaptiveButtonWidth(findViewById(R.id.buttonRules), screenWidth, screenHeight);
		setAdaptiveButtonWidth(findViewById(R.id.buttonOptions), screenWidth, screenHeight);

		// Capped at the main text size, so the auxiliary buttons are never larger than the main
		// ones.
		float textSizeAux = Math.min(16 * k, textSizeBut);

		setAdaptiveTextSizeTextView(findViewById(R.id.textCopyrights), textSizeAux / 2);

		float radiusAux = k * 8;

		View buttonSignIn = findViewById(R.id.buttonSign);
		setAdaptiveTextSizeButton(
			buttonSignIn,
			textSizeAux,
			0.5f,
			0.5f,
			0.2f,
			radiusAux,
			true);

		setAdaptiveTextSizeButton(
			findViewById(R.id.leaderboardsButton),
			textSizeAux,
			0.5f,
			0.5f,
			0.2f,
			radiusAux);

		setAdaptiveTextSizeButton(
			findViewById(R.id.achievementsButton),
			textSizeAux,
			0.5f,
			0.5f,
			0.2f,
			radiusAux);

		// The scale k is passed in the text-size slot; setAdaptiveMarginTopButton multiplies it by
		// 14.
		setAdaptiveMarginTopButton(findViewById(R.id.buttonSign), k);
		setAdaptiveMarginTopButton(findViewById(R.id.leaderboardsButton), k);
		setAdaptiveMarginTopButton(findViewById(R.id.achievementsButton), k);
	}

	/**
	 * A square screen counts as landscape. The reference size is 1338×800 in landscape and
	 * 800×1338 in portrait, and k is the smaller ratio. For example, 1920×1080 gives min(1.435,
	 * 1.35) = 1.35.
	 */
	private void handleScreenSizeChange() {
		isLandscape = SCREEN_WIDTH >= SCREEN_HEIGHT;
		double kWidth;
		double kHeight;
		if (isLandscape) {
			kWidth = (double) SCREEN_WIDTH / (double) 1338;
			kHeight = (double) SCREEN_HEIGHT / (double) 800;
		} else {
			kWidth = (double) SCREEN_WIDTH / (double) 800;
			kHeight = (double) SCREEN_HEIGHT / (double) 1338;
		}

		k = Math.min(kHeight, kWidth);
		tuneLayout(SCREEN_WIDTH, SCREEN_HEIGHT);
		// Only the first broadcast counts as a stage. Later size changes just retune the layout.
		if (!screenSizeStageFinished) {
			screenSizeStageFinished = true;
			finishParallelStage();
		}
	}

	private final Runnable _handleScreenSizeChange = this::handleScreenSizeChange;

	private final BroadcastReceiver screenSizeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without extras, the previous size is kept. A missing key reads as 0 from
			// Bundle.getInt.
			Bundle intentExtra = intent.getExtras();
			if (intentExtra != null) {
				try {
					SCREEN_WIDTH = intentExtra.getInt("width");
					SCREEN_HEIGHT = intentExtra.getInt("height");
				} catch(Exception ignored) {/* Do nothing */}
			}

			_handleScreenSizeChange.run();
		}
	};

	/**
	 * Built once by showWhatsNew and reused on later calls.
	 */
	private Spanned whatsNewHtml;

	/**
	 * Only id 301, the What's New dialog, builds anything; other ids show nothing.
	 */
	void showMyDialog(int id) {
		MyAlertDialogBuilder myDialog = null;
		if (id == 301) {
			myDialog = new MyAlertDialogBuilder(this, null);
			myDialog.setTitle(R.string.whatsNew);
			myDialog.setMessage(whatsNewHtml);
			myDialog.setPositiveButton(R.string.okBut, null);
		}
		if (myDialog != null) myDialog.show();
	}

	private void removeDialogs() {}

	private void showWhatsNew() {
		showWhatsNew(true);
	}

	/**
	 * Falls back to "2.6" when the version name is two characters or shorter, or the package
	 * lookup fails. It replaces %gameversion in the HTML string and shows the dialog only when
	 * asked and the text is not empty.
	 */
	private void showWhatsNew(boolean show) {
		if (whatsNewHtml == null) {
			String ver = "2.6";
			try {
				ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				if (ver.length() <= 2) {
					ver = "2.6";
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			whatsNewHtml =
				Utils.fromHtmlCompat(getString(R.string.whats_new).replace("%gameversion", ver));
		}
		if (show && whatsNewHtml.length() > 0) runOnUiThread(() -> showMyDialog(301));
	}

	Runnable _checkJustUpdated = this::checkJustUpdated;

	/**
	 * A stored version of 0 means a first run: the card set is set to "0" and no What's New dialog
	 * appears. When the installed version code differs, it stores the new code. An upgrade from
	 * 655 or below, with the background on and not custom, deletes customBackground.jpg. Any
	 * exception ends the check silently.
	 */
	public void checkJustUpdated() {
		int _oldVer = prefs.getInt("version", 0);
		try {
			if (_oldVer == 0) {
				// If we have no cards set, make the default one
				editor.putString("cardset", "0");
				editor.apply();
			}
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			if (info.versionCode != _oldVer) {
				editor.putInt("version", info.versionCode);
				editor.apply();
				if (_oldVer <= 655) {
					boolean bg = prefs.getBoolean("backgroundOn", true);
					boolean bg_cust = prefs.getBoolean("backgroundCustom", false);
					if (bg && !bg_cust) {
						try {
							File customBackground = getFileStreamPath("customBackground.jpg");
							if (customBackground.exists()) {
								customBackground.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				if (_oldVer > 0) {
					showWhatsNew();
				}
			}
		} catch (Exception ignored) {/* Do nothing */}
	}

	/**
	 * CLEAR_TOP reuses an existing game activity and removes whatever sits above it in the task.
	 */
	void startHearts() {
		Intent intent = new Intent(this, HeartsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ContextCompat.startActivity(this, intent, null);
	}

	/**
	 * Posted so the progress view can show before the file work runs. The backup is written before
	 * the background file because createBackgroundFile copies it. finishScheduled then lets onStop
	 * finish this screen.
	 */
	public void jumpGame() {
		new Handler().post(() -> {
			View startProgress = findViewById(R.id.startProgress);
			if (startProgress != null) startProgress.setVisibility(View.VISIBLE);
			createBackgroundBackupFile();
			createBackgroundFile();
			startHearts();

			//Close StartupV3
			finishScheduled = true;
		});
	}

	/**
	 * UserPurchasesState is obtained only when in-app purchases or Play Games are enabled.
	 */
	private void initBilling() {
		if (!D.GOOGLE_IAP && !D.GOOGLE_GMS) return;
		UserPurchasesState.getInstance();
	}

	public void copyFile(File src, File dst) throws IOException {
		// Both streams close also when opening the output or the transfer throws.
		try (FileInputStream inStream = new FileInputStream(src);
			 FileOutputStream outStream = new FileOutputStream(dst)) {
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			// Copies the source from offset 0 for its full length, as measured when the call
			// starts.
			inChannel.transferTo(0L, inChannel.size(), outChannel);
		}
	}

	/**
	 * Creates customBackground.jpg from the backup only when the backup exists and the target does
	 * not, so an existing background is never overwritten.
	 */
	private void createBackgroundFile() {
		File backup = getFileStreamPath("customBackgroundBackup2.jpg");
		if (!backup.exists()) return;
		File background = getFileStreamPath("customBackground.jpg");
		if (background.exists()) return;
		try {
			copyFile(backup, background);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bitmap takes the decor view's size, but only vectorBackground is drawn into it, not the
	 * views. If the field is null the call throws, and createBackgroundBackupFile catches that.
	 */
	public Bitmap getBitmapFromWindow() {
		// Obtain the unique view
		View rootView = getWindow().getDecorView().getRootView();
		// Create a bitmap with the same size as the view
		Bitmap returnedBitmap = Bitmap.createBitmap(rootView.getWidth(),
				rootView.getHeight(),
				Bitmap.Config.ARGB_8888);		// Create a canvas with the bitmap as its back buffer
		Canvas canvas = new Canvas(returnedBitmap);
		// note: there is no "background"
		// so we need to draw background  here
		vectorBackground.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		vectorBackground.draw(canvas);
		// Drops the reference once the drawable has been drawn into the bitmap.
		vectorBackground = null;
		return returnedBitmap;
	}

	/**
	 * Skips the work when a backup already exists. Otherwise it renders the current background to
	 * a quality-85 JPEG. Pre-Lollipop devices instead decode the bundled resource scaled to the
	 * screen size.
	 */
	private void createBackgroundBackupFile() {
		File backup = getFileStreamPath("customBackgroundBackup2.jpg");
		if (backup.exists()) return;
		if (!D.PRE_LOLLIPOP) {
			try {
				Bitmap bitmap = getBitmapFromWindow();
				try (FileOutputStream fo = openFileOutput(
					"customBackgroundBackup2.jpg", MODE_PRIVATE)) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fo);
					fo.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File oldBackFile = getFileStreamPath("customBackground.png");
				// Any old PNG background from earlier runs is removed first.
				if (oldBackFile.exists()) deleteFile("customBackground.png");
				final BitmapFactory.Options options = new BitmapFactory.Options();
				int inSampleSize = 1;
				// The first decode reads only the image dimensions, which are used to pick a
				// sample size before the real decode.
				options.inJustDecodeBounds = true;
				float needWidth2 = SCREEN_WIDTH;
				float needHeight2 = SCREEN_HEIGHT;
				BitmapFactory.decodeResource(getResources(), R.drawable.background, options);
				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;
				float needAspect = needWidth2 / needHeight2;
				float imageAspect = (float) imageWidth / imageHeight;
				float scale;

				// A smaller screen aspect than image aspect means height is the limit. For
				// example, an 800×480 screen (1.67) and a 2000×1000 image (2.0) give a scale of
				// 1000/480 = 2.08, so inSampleSize is 2 and the decode is 1000×500.
				if (needAspect < imageAspect) {
					scale = imageHeight / needHeight2;
				} else {
					scale = imageWidth / needWidth2;
				}

				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// The sample size is a power of two up to 8; scales below 2 decode at full size.
				if (scale >= 8) inSampleSize = 8;
				else if (scale >= 4) inSampleSize = 4;
				else if (scale >= 2) inSampleSize = 2;
				options.inSampleSize = inSampleSize;

				Bitmap sourceBM = MyBitmap.decodeResource(getResources(), R.drawable.background, options);
				Bitmap bitmap;
				if (sourceBM != null) {
					if (needAspect < imageAspect) {
						// Recomputed against the decoded bitmap: in the example, 480/500 = 0.96.
						scale = needHeight2 / sourceBM.getHeight();
					} else {
						scale = needWidth2 / sourceBM.getWidth();
					}
					// Height is passed before width here.
					bitmap = MyBitmap.resizeBitmap(sourceBM, needHeight2, needWidth2, scale);
				} else {
					// A null decode is treated as running out of memory, and no backup is written.
					MyBitmap.showNoMemoryAlert(this, false);
					return;
				}
				if (bitmap == null) {
					MyBitmap.showNoMemoryAlert(this, false);
					return;
				}
				try {
					FileOutputStream fo = openFileOutput(
						"customBackgroundBackup2.jpg", MODE_PRIVATE);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fo);
					fo.flush();
					fo.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
