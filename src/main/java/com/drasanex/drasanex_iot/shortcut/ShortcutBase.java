/*
 * Abstract base type with only a public no-argument constructor and no fields or methods.
 */
package com.drasanex.drasanex_iot.shortcut;

public abstract class ShortcutBase {

    public ShortcutBase() {
    }
}
