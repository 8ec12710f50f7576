// Stand-in for the Matter controller library's matter.tlv tags (Matter TLV tag forms used here).
package matter.tlv

sealed class Tag

/** No tag: array elements and top-level values. */
object AnonymousTag : Tag() {
  override fun toString() = "AnonymousTag"
}

/** One-byte context-specific tag of a structure field. */
data class ContextSpecificTag(val tagNumber: Int) : Tag() {
  init {
    require(tagNumber in 0..0xFF) { "context tag out of range: $tagNumber" }
  }
}
