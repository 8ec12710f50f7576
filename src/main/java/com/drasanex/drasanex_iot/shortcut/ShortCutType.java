/*
 * String constants for the three shortcut kinds; addShortcut switches on them and stores the
 * chosen one in the type extra.
 */
package com.drasanex.drasanex_iot.shortcut;

public class ShortCutType {
    /**
     * 切换
     */
    public static final String SHORTCUT_TYPE_TOGGLE = "com.drasanex.iot.action.toggle";
    /**
     * 调光
     */
    public static final String SHORTCUT_TYPE_DIMMER = "com.drasanex.iot.action.dimmer";
    /**
     * 场景
     */
    public static final String SHORTCUT_TYPE_SCENE = "com.drasanex.iot.action.scene";
}
