// Stand-in for Google sign-in (a sign-in service, not rebuilt here): an account with the scopes it granted.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class GoogleSignInAccount {
    final String email;
    final List<Scope> grantedScopes;

    GoogleSignInAccount(String email, List<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = grantedScopes;
    }

    public String getEmail() {
        return email;
    }
}
