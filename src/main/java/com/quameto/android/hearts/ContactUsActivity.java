package com.quameto.android.hearts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens a page of the Flutter module: the icons page, the credits page, or by default its start
 * page with the contact options. It hands over to the module's screen and closes.
 */
public class ContactUsActivity extends SolitaireStubActivity {
    private static final String PAGE = "page";

    static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ContactUsActivity.class));
    }

    static Intent prepareIconsIntent() {
        return new Intent(CardGameApplication.getAppContext(), ContactUsActivity.class).putExtra(PAGE, "icons");
    }

    static Intent prepareLicensesIntent() {
        return new Intent(CardGameApplication.getAppContext(), ContactUsActivity.class).putExtra(PAGE, "credits");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The module asks for the product info as soon as it shows a page.
        FlutterGate.ProductInfoApi productInfoProvider = FlutterHelper.ProductInfoProvider.productInfoProvider;
        String page = getIntent().getStringExtra(PAGE);
        if ("icons".equals(page))
            FlutterHelper.flutterHelper.showIconsPage(this, CardGameActivity.launcherActivity);
        else if ("credits".equals(page))
            FlutterHelper.flutterHelper.showCreditsPage(this);
        else
            FlutterHelper.flutterHelper.startFlutterActivity(this);
        finish();
    }
}
