// Stand-in for Play services' GoogleSignInClient (no Google accounts here; state kept in GoogleSignIn):
// silent sign-in, sign-out and the sign-in screen's intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public final class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    // The sign-in screen's request; it carries the requested scopes.
    public Intent getSignInIntent() {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : options.scopes) {
            uris.add(scope.getScopeUri());
        }
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, uris);
    }

    // The signed-in account, when it holds every requested scope.
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account != null && account.getGrantedScopes().containsAll(options.scopes)) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(4, "sign-in required"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.setSignedIn(null);
        return Tasks.forResult(null);
    }
}
