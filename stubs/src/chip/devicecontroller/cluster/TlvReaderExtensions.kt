// Stand-in for the Matter controller library's chip.devicecontroller.cluster TlvReader helpers.
package chip.devicecontroller.cluster

import matter.tlv.Tag
import matter.tlv.TlvReader

/** True when the next element carries [tag] (false at the end of the container). */
fun TlvReader.isNextTag(tag: Tag): Boolean = !isEndOfContainer() && peekTag() == tag

fun TlvReader.getByteArray(tag: Tag): ByteArray = getByteString(tag)
