/*
 * Checks that changes made in the settings screens reach the game: the game is started, settings
 * are opened from its menu, and single preference pages are shown through fragment extras.
 * openSettings returns the settings request the game started, openPage shows one preference page
 * from a copy of that request, and handing the request back with RESULT_OK through receiveResult
 * lets the game take up the changed values. Other tests run the avatar picker on real files, read
 * the shop summaries while no store is present, and list the headers shown for each way settings
 * can be opened.
 */
package com.quameto.android.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    static PreferenceFragment openPage(Intent intent, Class<?> page) {
        // These extras open the settings activity straight on the given fragment with no header
        // list; the intent is changed in place, so callers pass a copy to keep the game's request
        // intent as it was for receiveResult.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivityV2 settings = Robolectric.buildActivity(SettingsActivityV2.class, intent).setup().get();
        StartupTest.settle(200);
        // Searches the shown fragments for one of the requested class and fails the test if the
        // page never appeared.
        for (android.app.Fragment fragment : settings.getFragmentManager().getFragments())
            if (page.isInstance(fragment))
                return (PreferenceFragment) fragment;
        throw new AssertionError("page not shown: " + page);
    }

    /** Opens settings from the game's menu. */
    static ShadowActivity.IntentForResult openSettings(HeartsActivity game) {
        // The grip button opens the menu and the fourth button in buttonsFlex opens settings; the
        // settle lets the start be recorded.
        game.findViewById(R.id.gripButton).performClick();
        ((ViewGroup) game.findViewById(R.id.buttonsFlex)).getChildAt(3).performClick();
        StartupTest.settle(500);
        return shadowOf(game).getNextStartedActivityForResult();
    }

    static List<String> headers(Intent intent) {
        SettingsActivityV2 settings = Robolectric.buildActivity(SettingsActivityV2.class, intent).setup().get();
        // Each adapter item is a Header; its title is resolved against the activity's resources,
        // so resource-based titles come back as text.
        ListAdapter adapter = settings.getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((PreferenceActivity.Header) adapter.getItem(i)).getTitle(settings.getResources()).toString());
        return titles;
    }

    @Test
    public void changesMadeInSettingsReachTheGame() {
        HeartsActivity game = HeartsGameTest.startGame().get();
        ShadowActivity.IntentForResult request = openSettings(game);
        // The game starts settings for a result under request code 15083, the code the result
        // below is delivered with.
        assertEquals(15083, request.requestCode);

        PreferenceFragment gameplay = openPage(new Intent(request.intent), PreferencesFragments.Gameplay.class);
        ((EditTextPreference) gameplay.findPreference("prefsUserName")).setText("Ann");
        ((ListPreference) gameplay.findPreference("cardsOrder")).setValue("0");
        PreferenceFragment rules = openPage(new Intent(request.intent), PreferencesFragments.Rules.class);
        ((CheckBoxPreference) rules.findPreference("omnibus")).setChecked(true);
        PreferenceFragment appearance = openPage(new Intent(request.intent), PreferencesFragments.Appearance.class);
        ((ListPreference) appearance.findPreference("backGroundColor")).setValue("-16748544");
        // The list value "-16748544" is 0xFF007000 as a signed int, and the preference is stored
        // as an int rather than as the list's string.
        assertEquals(0xFF007000, CardGameApplication.getAppPrefs().getInt("backGroundColor", 0));

        // Returning RESULT_OK is what makes the game apply the new settings.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, null);
        StartupTest.settle(500);
        assertEquals("Ann", ((TextView) game.findViewById(R.id.player_name)).getText().toString());
        // With cardsOrder set to 0, the cards of deck 3 must come in strictly falling sorting
        // weight.
        List<Object> hand = new ArrayList<>(game.dealedDecks[3]._cards);
        for (int i = 1; i < hand.size(); i++)
            assertTrue(((SolitaireCardRef) hand.get(i - 1))._sortingWeight > ((SolitaireCardRef) hand.get(i))._sortingWeight);
        // The omnibus rule is not applied at this point: the flag stays false and a cantApply
        // toast is shown.
        assertFalse(game._omnibus);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cantApply), ShadowToast.getTextOfLatestToast());
        assertEquals(0xFF007000, game._backGroundColor);
    }

    /** Picks the file in the picture picker; answers the picker's result code. */
    static int pickPicture(Intent pick, java.io.File picture) {
        com.quameto.android.hearts.crop.PickPictureActivity picker =
                Robolectric.buildActivity(com.quameto.android.hearts.crop.PickPictureActivity.class, pick).setup().get();
        // The picker first starts a GET_CONTENT chooser for a result; answering it with the file's
        // URI lets the picker settle on its own result code.
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        return shadowOf(picker).getResultCode();
    }

    @Test
    public void pickedAvatarIsStoredAndShown() throws Exception {
        // Turns off the default avatar 0 before the game starts, so the west image checked at the
        // end comes from the stored custom picture.
        CardGameApplication.getAppPrefsEditor().putBoolean("userAvatarDef0", false).commit();
        HeartsActivity game = HeartsGameTest.startGame().get();
        ShadowActivity.IntentForResult request = openSettings(game);
        PreferenceFragment appearance = openPage(new Intent(request.intent), PreferencesFragments.Appearance.class);
        // The avatar preference carries the intent that opens the picture picker.
        Intent pick = appearance.findPreference("pickAvatar0").getIntent();
        java.io.File picture = new java.io.File(game.getCacheDir(), "me.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(Activity.RESULT_OK, pickPicture(pick, picture));
        long stored = game.getFileStreamPath("customAvatar0.png").length();
        assertTrue(stored > 0);

        // a file that is no picture leaves the stored one as it was
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        // With invalid image data disallowed, Robolectric's bitmap decoding fails on the text
        // file, so the picker cancels and the stored avatar keeps its size.
        java.io.File notes = new java.io.File(game.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "no picture".getBytes());
        assertEquals(Activity.RESULT_CANCELED, pickPicture(pick, notes));
        assertEquals(stored, game.getFileStreamPath("customAvatar0.png").length());

        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, null);
        StartupTest.settle(1000);
        android.widget.ImageView west = game.findViewById(R.id.west_image);
        assertTrue(west.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void shopOffersTheRemoveAdsItemsWhileTheStoreIsAway() {
        PreferenceFragment shop = openPage(new Intent(RuntimeEnvironment.getApplication(), SettingsActivityV2.class),
                PreferencesFragments.Shopping.class);
        for (String sku : new String[]{"remove.ads.forever", "remove.ads.year"})
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shop_unavailable),
                    shop.findPreference(sku).getSummary().toString());
        assertEquals(3, com.galdeRel.UserPurchasesState.getInstance().getPurchasesState());
    }

    @Test
    public void headersFollowWhereSettingsWereOpenedFrom() {
        Intent plain = new Intent(RuntimeEnvironment.getApplication(), SettingsActivityV2.class);
        // Opened plainly, all five headers show; STARTUP_OPTIONS drops Gameplay and Appearance,
        // and SHOP_OPTIONS leaves only Shopping.
        assertEquals(List.of("Rules", "Gameplay", "Appearance", "Shopping", "Credits"), headers(plain));
        assertEquals(List.of("Rules", "Shopping", "Credits"), headers(new Intent(plain).putExtra("STARTUP_OPTIONS", true)));
        assertEquals(List.of("Shopping"), headers(new Intent(plain).putExtra("SHOP_OPTIONS", true)));
    }
}
