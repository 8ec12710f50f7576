/*
 * Holds device property keys as public string constants; most are one or two letters, while the
 * scene key is the full word. Callers use the values, not the field names, so editing a value
 * changes the key that is sent.
 */
package com.drasanex.drasanex_iot.utils;

public class PropertyName {

    public static final String on = "p";

    public static final String mode = "m";

    public static final String brightness ="l";

    public static final String colorTemperature ="ct";

    public static final String color = "c";

    // 门磁报警
    public static final String doorClose ="dc";

    // 多少窗帘被关闭
    public static final String percentOfWindowCoverd = "cp";
    // 需要设置的值
    public static final String percentOfTargetWindowCoverd = "tp";

    // 人体传感移动
    public static final String bodySensorMoving = "mv";

    // 固件版本
    public static final String firmwareVersion = "fv";

    // 名称
    public static final String name = "n";

    // 场景开关
    public static final String scene = "scene";
}
