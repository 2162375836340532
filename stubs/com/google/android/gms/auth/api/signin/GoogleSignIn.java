// Stand-in for Google sign-in (a sign-in service, not rebuilt here): keeps the signed-in account for the process.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    static GoogleSignInAccount account;
    private static GoogleSignInOptions lastOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        lastOptions = options;
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope scope) {
        return account != null && account.grantedScopes.contains(scope);
    }

    /**
     * Reads the sign-in screen's answer: an account name means the player signed in.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ACCOUNT);
        if (email == null)
            return Tasks.forException(new IllegalStateException("Sign in cancelled"));
        account = new GoogleSignInAccount(email, lastOptions.scopes);
        return Tasks.forResult(account);
    }
}
