// Stand-in for Google Play Services: the account and scopes a service client works with.
package com.google.android.gms.common.internal;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ClientSettings {
    private final Account account;
    private final Set<Scope> requiredScopes;

    public ClientSettings(Account account, Set<Scope> requiredScopes) {
        this.account = account;
        this.requiredScopes = requiredScopes == null ? Collections.<Scope>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(requiredScopes));
    }

    public Account getAccount() {
        return account;
    }

    public Set<Scope> getAllRequestedScopes() {
        return requiredScopes;
    }
}
