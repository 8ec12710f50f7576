/*
 * Gives every OperationSpec one-call ways to attach an error to a fixed location without naming
 * that location each time. Each of the five locations has a bare form that returns the OpAt from
 * at(location), plus four forms that build that OpAt and at once call known, business or raw on
 * it. Nothing is checked or kept here: each call makes a new OpAt, and all checks happen in at and
 * in the OpAt methods it reaches.
 */
package com.drasanex.error_code_core

/**
 * Shorthands that combine an operation, a location and a reason, e.g.
 * - op.atClient().known(YLECCCommonReason.Timeout)
 * - op.atClient(YLECCCommonReason.Timeout)
 */

// ========================================================
// region Shorthand: anchor + location + reason
// ========================================================

/** Client location shorthands. */
fun OperationSpec.atClient(): OpAt = at(YLECCLocation.Client)
/**
 * This overload shares the bare form's name, so passing a YLECCCommonReason selects it and returns
 * a YLECCError instead of an OpAt.
 */
fun OperationSpec.atClient(common: YLECCCommonReason): YLECCError =
    atClient().known(common)
fun OperationSpec.atClientBiz(reason: YLECCBusinessReason): YLECCError =
    atClient().business(reason)
fun OperationSpec.atClientRaw(token: String): YLECCError =
    atClient().raw(token)
/**
 * The Int form only turns the code into decimal text and passes it on as a raw token, so 404 goes
 * through as "404" and -1 as "-1"; any further handling belongs to raw.
 */
fun OperationSpec.atClientRaw(code: Int): YLECCError =
    atClient().raw(code.toString())

/** Device location shorthands. */
fun OperationSpec.atDevice(): OpAt = at(YLECCLocation.Device)
fun OperationSpec.atDevice(common: YLECCCommonReason): YLECCError =
    atDevice().known(common)
fun OperationSpec.atDeviceBiz(reason: YLECCBusinessReason): YLECCError =
    atDevice().business(reason)
fun OperationSpec.atDeviceRaw(token: String): YLECCError =
    atDevice().raw(token)
fun OperationSpec.atDeviceRaw(code: Int): YLECCError =
    atDevice().raw(code.toString())

/** Drasanex Cloud location shorthands. */
fun OperationSpec.atDrasanexCloud(): OpAt = at(YLECCLocation.DrasanexCloud)
fun OperationSpec.atDrasanexCloud(common: YLECCCommonReason): YLECCError =
    atDrasanexCloud().known(common)
fun OperationSpec.atDrasanexCloudBiz(reason: YLECCBusinessReason): YLECCError =
    atDrasanexCloud().business(reason)
fun OperationSpec.atDrasanexCloudRaw(token: String): YLECCError =
    atDrasanexCloud().raw(token)
fun OperationSpec.atDrasanexCloudRaw(code: Int): YLECCError =
    atDrasanexCloud().raw(code.toString())

/** Haier Cloud location shorthands. */
fun OperationSpec.atHaierCloud(): OpAt = at(YLECCLocation.HaierCloud)
fun OperationSpec.atHaierCloud(common: YLECCCommonReason): YLECCError =
    atHaierCloud().known(common)
fun OperationSpec.atHaierCloudBiz(reason: YLECCBusinessReason): YLECCError =
    atHaierCloud().business(reason)
fun OperationSpec.atHaierCloudRaw(token: String): YLECCError =
    atHaierCloud().raw(token)
fun OperationSpec.atHaierCloudRaw(code: Int): YLECCError =
    atHaierCloud().raw(code.toString())

/** Mi Cloud location shorthands. */
fun OperationSpec.atMiCloud(): OpAt = at(YLECCLocation.MiCloud)
fun OperationSpec.atMiCloud(common: YLECCCommonReason): YLECCError =
    atMiCloud().known(common)
fun OperationSpec.atMiCloudBiz(reason: YLECCBusinessReason): YLECCError =
    atMiCloud().business(reason)
fun OperationSpec.atMiCloudRaw(token: String): YLECCError =
    atMiCloud().raw(token)
fun OperationSpec.atMiCloudRaw(code: Int): YLECCError =
    atMiCloud().raw(code.toString())

// endregion
