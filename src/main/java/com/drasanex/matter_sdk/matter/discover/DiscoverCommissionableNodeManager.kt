/*
 * Declares a class whose body has no members, so instances hold no state.
 */
package com.drasanex.matter_sdk.matter.discover

class DiscoverCommissionableNodeManager {

}
