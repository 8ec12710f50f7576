/*
 * Declares an empty abstract class that has no members, state or behavior.
 */
package com.drasanex.matter_sdk.utils;

public abstract class SdkUtilsConstants {
}
