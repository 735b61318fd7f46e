// Stands for Google Fit (play-services-fitness public API, not served by any registry): a plain stand-in for the
// host service. Its client connects on this machine; it records what the app writes and answers reads from that.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

/** The data types and access the app asks for; sign-in checks them as the scopes they imply. */
public class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final List<Scope> scopes;

    private FitnessOptions(List<Scope> scopes) { this.scopes = scopes; }

    public static Builder builder() { return new Builder(); }

    @Override public int getExtensionType() { return FITNESS; }

    @Override public Bundle toBundle() { return new Bundle(); }

    @Override public List<Scope> getImpliedScopes() { return scopes; }

    public static class Builder {
        private final List<Scope> scopes = new ArrayList<>();

        public Builder addDataType(DataType type, int access) {
            // Any access other than ACCESS_WRITE is taken as read, where the library throws for an
            // unknown access value.
            Scope s = new Scope("https://www.googleapis.com/auth/fitness." + type.getScopeCategory()
                    + (access == ACCESS_WRITE ? ".write" : ".read"));
            if (!scopes.contains(s)) scopes.add(s);
            return this;
        }

        public FitnessOptions build() { return new FitnessOptions(scopes); }
    }
}
