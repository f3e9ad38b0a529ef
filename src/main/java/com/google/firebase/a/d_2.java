/*
 * Value wrapper around a token string whose equality, hash and text form all depend on that one
 * field.
 */
package com.google.firebase.a;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class d_2 {

    private String token;

    public d_2(String token) {
        this.token = token;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof d_2)) {
            return false;
        }
        // Objects.equal treats two null tokens as equal, and hashCode over the same single field
        // keeps equal objects hashing alike.
        return Objects.equal(token, ((d_2) obj).token);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{token});
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("token", token).toString();
    }
}
