package com.drasanex.matter_sdk.matter

class ChipErrorCode {
    companion object {
        // To obtain results from various operations of the SDK
        const val NO_ERROR = 0
        const val COMMON_ERROR = 1
        // Error codes corresponding to Fluttered methods
        const val DEVICE_NOT_FOUND = "100"
        const val DEVICE_CONNECTING_DEVICE = "101"
        const val COMMISSIONING_ERROR = "102"
        const val PAIRING_ERROR = "103"
        const val PAIRING_API_ERROR = "104"
        const val PAIRING_ADDRESS_API_ERROR = "105"
        const val PAIR_DEVICE_CALLBACK_ERROR = "106"
        const val MISSING_NETWORK_CREDENTIALS = "107"
        const val THREAD_CREDENTIALS_ERROR = "108"
        const val WIFI_CREDENTIALS_ERROR = "109"
    }
}
