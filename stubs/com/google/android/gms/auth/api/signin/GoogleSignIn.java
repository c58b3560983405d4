// Stand-in for Play services' GoogleSignIn (no Google accounts here; state kept in memory): holds the
// signed-in account for the process and reads the sign-in screen's answer, which is the sign-in intent
// with the chosen account's name under AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignIn {
    // Extra of the sign-in intent: the requested scopes' names.
    static final String EXTRA_SCOPES = "scopes";

    private static GoogleSignInAccount signedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    static synchronized void setSignedIn(GoogleSignInAccount account) {
        signedIn = account;
    }

    // Signs in the account named in the answer, granting the scopes the request carried.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return Tasks.forException(new ApiException(12501, "sign-in cancelled"));
        }
        Set<Scope> scopes = new LinkedHashSet<>();
        ArrayList<String> uris = data.getStringArrayListExtra(EXTRA_SCOPES);
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        GoogleSignInAccount account = new GoogleSignInAccount(name, scopes);
        setSignedIn(account);
        return Tasks.forResult(account);
    }
}
