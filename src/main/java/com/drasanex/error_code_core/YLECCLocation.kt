/*
 * Where an error arose; OperationSpec.error rejects Unknown(0).
 */
package com.drasanex.error_code_core

enum class YLECCLocation(val value: Int) {
    Unknown(0),
    Client(1),
    Device(2),
    DrasanexCloud(3),
    MiCloud(4),
    HaierCloud(5);
}
