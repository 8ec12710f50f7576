/*
 * Declares an empty abstract class; subclasses inherit no fields or methods.
 */
package com.drasanex.drasanex_iot;

public abstract class UnusedBaseOne {
}
