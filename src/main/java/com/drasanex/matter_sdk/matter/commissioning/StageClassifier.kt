/*
 * Sorts commissioning stage names, given as strings, into kinds and builds the reason text for a
 * FindOperational snapshot. A null or blank stage never matches any kind.
 */
package com.drasanex.matter_sdk.matter.commissioning

object StageClassifier {
    /**
     * Used in place of a null or blank stage.
     */
    private const val DEFAULT_FIND_OPERATIONAL_STAGE = "FindOperational"

    private val caseExactStages = setOf(
        "EvictPreviousCaseSessions",
        "ICDSendStayActive"
    )

    fun formatFindOperationalSnapshotReason(
        stage: String?,
        errorCode: Long,
        successCode: Long = 0L
    ): String {
        val normalizedStage = stage
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_FIND_OPERATIONAL_STAGE
        // For example, a blank stage with errorCode 50 gives
        // "FindOperational-failure:50:rawStage=FindOperational".
        return if (errorCode == successCode) {
            "FindOperational-success:rawStage=$normalizedStage"
        } else {
            "FindOperational-failure:$errorCode:rawStage=$normalizedStage"
        }
    }

    fun isCaseStage(stage: String?): Boolean {
        if (stage.isNullOrBlank()) return false
        // A substring match, so any name that contains FindOperational counts as a CASE stage.
        if (isFindOperationalStage(stage)) return true

        // Other names must match one of the set entries in full, ignoring case.
        return caseExactStages.any {
            it.equals(stage, ignoreCase = true)
        }
    }

    fun isFindOperationalStage(stage: String?): Boolean {
        if (stage.isNullOrBlank()) return false
        return stage.contains("FindOperational", ignoreCase = true)
    }

    fun isThreadNetworkEnableStage(stage: String?): Boolean {
        if (stage.isNullOrBlank()) return false
        return stage.equals("ThreadNetworkEnable", ignoreCase = true)
    }

    fun isWiFiNetworkEnableStage(stage: String?): Boolean {
        if (stage.isNullOrBlank()) return false
        return stage.equals("WiFiNetworkEnable", ignoreCase = true) ||
            stage.equals("WifiNetworkEnable", ignoreCase = true)
    }
}
