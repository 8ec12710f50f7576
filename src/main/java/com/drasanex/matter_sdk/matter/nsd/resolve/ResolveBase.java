/*
 * Declares an empty abstract class that has no members, state or behavior.
 */
package com.drasanex.matter_sdk.matter.nsd.resolve;

public abstract class ResolveBase {
}
