/*
 * Drives the end of a deal through the consent, shop and score-table screens, and checks how the
 * ad config and in-app update settings are parsed. dealEnded is the shared setup: it starts a game
 * with consent off, then sets the wanted flag and calls showAds on a finished deal. next peeks at
 * the started activity without removing it. Purchase state is switched only through the stored
 * flag plus the update broadcast.
 */
package com.quameto.android.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galdeRel.UserPurchasesState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    static HeartsActivity dealEnded(boolean consentNeeded) {
        // Consent is off while the game starts, so no consent screen appears early. The wanted
        // value is set only after settling.
        CardGameApplication.isConsentNeedAsk = false;
        HeartsActivity game = HeartsGameTest.startGame().get();
        StartupTest.settle(80000);
        CardGameApplication.isConsentNeedAsk = consentNeeded;
        // showAds is reached as if the deal had just finished. The 6 seconds of clock let delayed
        // screens start.
        game.isDealFinished = true;
        game.showAds();
        StartupTest.settle(6000);
        return game;
    }

    static String next(Activity activity) {
        // peek leaves the intent queued, so later calls see the same one.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void configSectionsBeforeABadOneAreKept() {
        CardGameApplication.getAdWhirlManager();
        // interstitial_ads holds values, while CardGameActivity is an empty object.
        com.adwhirl.AdWhirlManager.getPrefsEditor().putString("config", "{\"placements\":{},\"application\":{"
                + "\"interstitial_ads\":{\"on_start_app\":0,\"on_new_game\":5,\"on_win_game\":1,\"on_closed_options\":0,"
                + "\"on_changed_appearance\":0,\"on_show_solution\":0,\"on_share_result\":0,\"mute_period\":9,"
                + "\"video_enabled\":false,\"interstitial_ads_enabled\":true},\"CardGameActivity\":{}}}").commit();
        CardGameApplication.getAdWhirlManager().loadConfig();
        StartupTest.settle(100);
        CardAppConfig config = CardGameApplication.getAppConfig();
        // on_new_game 5 reaches onNewGamePeriod, and the empty section leaves
        // advertisementBannersEnabled true.
        assertEquals(5, config.getInterstitialAdsConfig().onNewGamePeriod);
        assertTrue(config.getCardGameActivityConfig().advertisementBannersEnabled);
    }

    @Test
    public void updateIsNeededByThePriorityOfTheVersions() throws Exception {
        CardAppConfig.InAppUpdateConfig update = new CardAppConfig.InAppUpdateConfig();
        update.loadFromJSONObject(new org.json.JSONObject(
                "{\"UpdatePriorities\":[{\"version\":700,\"priority\":4},{\"version\":710,\"priority\":2}]}"));
        assertFalse(update.isNeedUpdate(710, 0, 700));
        assertTrue(update.isNeedUpdate(720, 5, 700));
        assertTrue(update.isNeedUpdate(720, 0, 600));
    }

    @Test
    public void declinedConsentOffersTheShopThenTheResultTable() {
        HeartsActivity game = dealEnded(true);
        ShadowActivity.IntentForResult privacy = shadowOf(game).getNextStartedActivityForResult();
        // 16078 is the request code of the privacy screen, and its result comes back under it.
        assertEquals(16078, privacy.requestCode);
        PrivacyActivity screen = Robolectric.buildActivity(PrivacyActivity.class, privacy.intent).setup().get();
        // The screen's first content child holds the choice buttons. Child 2 is used here as the
        // decline, and child 1 in the next test as the agreement.
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(2).performClick();
        assertTrue(CardGameApplication.isConsentNeedAsk);
        // Handing the screen's result back to the game moves it on to the shop, which is asked for
        // with code 15083 and SHOP_OPTIONS.
        shadowOf(game).receiveResult(privacy.intent, shadowOf(screen).getResultCode(), null);
        ShadowActivity.IntentForResult shop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(15083, shop.requestCode);
        assertTrue(shop.intent.getBooleanExtra("SHOP_OPTIONS", false));
        // Once the shop returns, the score table is started without a result request, so next
        // finds it.
        shadowOf(game).receiveResult(shop.intent, Activity.RESULT_OK, null);
        StartupTest.settle(500);
        assertEquals(ScoreTableV3.class.getName(), next(game));
    }

    @Test
    public void agreedConsentLiftsTheRequest() {
        HeartsActivity game = dealEnded(true);
        ShadowActivity.IntentForResult privacy = shadowOf(game).getNextStartedActivityForResult();
        PrivacyActivity screen = Robolectric.buildActivity(PrivacyActivity.class, privacy.intent).setup().get();
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(1).performClick();
        assertFalse(CardGameApplication.isConsentNeedAsk);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void purchaseStateIsUnpaidUnlessBought() {
        UserPurchasesState state = UserPurchasesState.getInstance();
        // 3 is the state before any purchase, and 0 the state after the flag is set.
        assertEquals(3, state.getPurchasesState());
        // paid only by the test: the stored purchase flag, as a completed purchase leaves it
        CardGameApplication.getAppPrefsEditor().putInt("HeartssolExists", 1).commit();
        // The state is refreshed only when this broadcast arrives. Without it the flag change goes
        // unseen.
        CardGameApplication.getLbm().sendBroadcast(new Intent("com.quameto.hearts.billing.purchases.updated"));
        StartupTest.settle(100);
        assertEquals(0, state.getPurchasesState());
        HeartsActivity game = dealEnded(false);
        // With the purchase in place, the score table follows the deal directly.
        assertEquals(ScoreTableV3.class.getName(), next(game));
        game.showAds();
        StartupTest.settle(6000);
        // Any screen asked for a result is taken off the queue before the check.
        shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ScoreTableV3.class.getName(), next(game));
        CardGameApplication.getAppPrefsEditor().putInt("HeartssolExists", 0).commit();
        // Clearing the flag and broadcasting again returns the state to 3.
        CardGameApplication.getLbm().sendBroadcast(new Intent("com.quameto.hearts.billing.purchases.updated"));
        StartupTest.settle(100);
        assertEquals(3, state.getPurchasesState());
    }
}
