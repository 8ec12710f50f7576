/*
 * Names the three device attestation check modes, which Gson reads and writes as lowercase
 * strings.
 */
package com.drasanex.matter_sdk.matter

import com.google.gson.annotations.SerializedName

/**
 * 设备证明验证模式
 */
enum class AttestationValidationMode {
    /** 跳过验证 */
    @SerializedName("skip")
    SKIP,
    
    /** 本地验证 */
    @SerializedName("local")
    LOCAL,
    
    /** 外部验证 */
    @SerializedName("external")
    EXTERNAL;
    
    companion object {
        /**
         * 从字符串解析模式（不区分大小写）
         * 无效值返回 SKIP
         */
        fun fromString(rawValue: String?): AttestationValidationMode {
            // Matches enum names case-insensitively, so "Local" gives LOCAL, while null or an
            // unknown value such as "strict" falls back to SKIP.
            return values().find { it.name.equals(rawValue, ignoreCase = true) } ?: SKIP
        }
    }
}
