package com.drasanex.matter_sdk.matter

import java.security.KeyStore

object KeyAliasMigrator {
    /**
     * Exceptions are swallowed, so callers cannot tell whether the entry was moved; a failed copy
     * leaves the entry under oldAlias.
     */
    fun migrateToNewAlias(ks: KeyStore, oldAlias: String, newAlias: String) {
        // Stores the entry under newAlias first and removes oldAlias only then; errors are ignored.
        try {
            val entry = ks.getEntry(oldAlias, null) ?: return
            ks.setEntry(newAlias, entry, null)
            ks.deleteEntry(oldAlias)
        } catch (_: Throwable) {}
    }
}
