package com.drasanex.error_code_core

/**
 * Error Code Core (ECC) specification version.
 */
public const val ECC_SPEC_VERSION: String = "0.4.4"
