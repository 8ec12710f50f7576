/*
 * Maps free-form controller stage text to an OperationSpec. detect first handles blank input and
 * CASE stages, then lowercases the text and walks the ordered rules table, returning the op of the
 * first rule whose regex or any keyword occurs as a substring. Because matching is by substring
 * and the first hit wins, rule order decides overlaps. Text that matches nothing is logged as a
 * warning and falls back to commission_start.
 */
package com.drasanex.matter_sdk.matter.errors

import com.drasanex.error_code_core.OperationSpec
import com.drasanex.matter_sdk.errors.Commissioning
import com.drasanex.matter_sdk.errors.PairingPrelude
import com.drasanex.matter_sdk.errors.Security
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import com.drasanex.matter_sdk.matter.commissioning.StageClassifier

/**
 * 将 Matter controller stage 文本映射为稳定 [OperationSpec]。
 */
object StageOpRouter {
    private const val TAG = "StageOpRouter"

    /**
     * stage/规则 -> OperationSpec 的统一配置表（唯一维护点）。
     */
    data class Rule(
        val op: OperationSpec,
        val keywords: List<String> = emptyList(),
        val regex: Regex? = null,
    )

    /**
     * Trims and lowercases so mixed-case stage names such as "SendNOC" can match the all-lowercase
     * keywords.
     */
    private fun normalize(stage: String): String = stage.trim().lowercase()

    // 按顺序匹配，先命中者生效
    private val rules: List<Rule> = listOf(
        // PASE：安全配对与密钥派生
        Rule(PairingPrelude.Ops.open_pase, keywords = listOf("securepairing", "pase")),

        // Security：凭证/证明链路
        Rule(
            Security.Ops.attestation_verify,
            keywords = listOf(
                "paicertificaterequest",
                "daccertificaterequest",
                "attestationrequest",
                "attestationverification",
                "attestation",
            ),
        ),

        // CSR：证书签名请求
        Rule(
            Security.Ops.csr_request,
            keywords = listOf(
                "csrrequest",
                "validatecsr",
                "certificaterequest",
                "opcertsigningrequest",
                "csr",
            ),
        ),

        // NOC / 信任根下发
        Rule(
            Commissioning.Ops.send_noc,
            keywords = listOf(
                "generatenocchain",
                "sendtrustedrootcert",
                "sendtrustedrootcertificate",
                "sendnoc",
                "addnoc",
                "noc",
                "trustedroot",
            ),
        ),

        // Fabric/ACL 配置
        Rule(
            Commissioning.Ops.fabric_config,
            keywords = listOf("fabricconfig", "configurefabric", "acl", "aclconfig"),
        ),

        // 网络准备（WiFi/Thread）
        Rule(PairingPrelude.Ops.provision_thread, keywords = listOf("threadnetworksetup", "threadnetworkenable", "thread")),
        Rule(PairingPrelude.Ops.send_network_credentials, keywords = listOf("wifinetworksetup", "wifinetworkenable", "needsnetworkcreds", "wifi")),

        // 完成阶段
        Rule(
            Commissioning.Ops.commission_complete,
            keywords = listOf("sendcomplete", "commissioningcomplete", "complete"),
        ),

        // CommissionStart：更“常规”的配网阶段放在最后兜底区
        Rule(
            Commissioning.Ops.commission_start,
            keywords = listOf(
                "readcommissioninginfo",
                "checkformatchingfabric",
                "armfailsafe",
                "configregulatory",
                "configureutctime",
                "configuretimezone",
                "configuredstoffset",
                "configuredefaultntp",
                "configuretrustedtimesource",
                "cleanup",
                "scannetworks",
            ),
        ),
    )

    fun detect(stage: String?): OperationSpec {
        // Null, empty or whitespace-only stages are treated as the start of commissioning and
        // never reach the rules.
        if (stage.isNullOrBlank()) {
            return Commissioning.Ops.commission_start
        }

        // CASE：最细粒度，优先判断
        if (StageClassifier.isCaseStage(stage)) {
            return Security.Ops.case_establish
        }

        // The CASE check above sees the raw stage; only the rule lookup uses this normalized text.
        val normalizedStage = normalize(stage)

        for (rule in rules) {
            // A rule's regex is tried before its keywords; e.g. "DACCertificateRequest" hits the
            // attestation keyword "daccertificaterequest" before the later CSR rule's
            // "certificaterequest" is ever checked.
            if (rule.regex?.containsMatchIn(normalizedStage) == true) return rule.op
            // For example "SendTrustedRootCert" passes the PASE, attestation and CSR rules and
            // stops at the NOC rule's "sendtrustedrootcert".
            if (rule.keywords.any { keyword -> normalizedStage.contains(keyword) }) return rule.op
        }

        // Unmatched text that still mentions findoperational, case or icd gets a more specific
        // warning, though the result is the same fallback.
        if (normalizedStage.contains("findoperational") || normalizedStage.contains("case") || normalizedStage.contains("icd")) {
            MatterSDKLogW(TAG, "Unknown CASE/ICD-related stage: '$stage' (fallback to CommissionStart)")
        } else {
            MatterSDKLogW(TAG, "Unknown stage: '$stage' (fallback to CommissionStart)")
        }
        return Commissioning.Ops.commission_start
    }
}
