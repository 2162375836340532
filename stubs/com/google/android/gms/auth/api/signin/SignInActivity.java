// Stand-in for Google sign-in (a sign-in service, not rebuilt here): the account picker, a plain screen with
// one account; choosing it returns the account, leaving returns nothing.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

public class SignInActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button account = new Button(this);
        account.setText("player@example.com");
        account.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account.getText().toString()));
            finish();
        });
        setContentView(account);
    }
}
