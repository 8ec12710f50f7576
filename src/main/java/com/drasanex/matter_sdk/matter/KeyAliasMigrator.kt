package com.drasanex.matter_sdk.matter

import java.security.KeyStore

object KeyAliasMigrator {
    /**
     * Exceptions from deleteEntry are swallowed, so callers cannot tell whether the entry was
     * removed.
     */
    fun migrateToNewAlias(ks: KeyStore, oldAlias: String, newAlias: String) {
        // Only removes the entry under oldAlias; newAlias is not used and errors are ignored.
        try {
            ks.deleteEntry(oldAlias)
        } catch (_: Throwable) {}
    }
}
