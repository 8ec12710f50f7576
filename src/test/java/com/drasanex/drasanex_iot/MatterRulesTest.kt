/*
 * Checks, one at a time, the rules the Matter jobs rest on. credentialBridge drives a real Thread
 * commissioning through FlutterHost and feeds provideThreadOd wrong, missing and broken answers in
 * one request. The other tests call StageOpRouter, the error-key builders, ChipErrorUtils and
 * MdnsPacketCodec directly, with no host. This class has no after-hook, so credentialBridge tears
 * down its own activity. The two private helpers build raw byte arrays and length-prefixed DNS
 * names for the packet test.
 */
package com.drasanex.drasanex_iot

import chip.devicecontroller.ChipDeviceControllerException
import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at
import com.drasanex.matter_sdk.errors.Commissioning
import com.drasanex.matter_sdk.errors.PairingPrelude
import com.drasanex.matter_sdk.errors.Security
import com.drasanex.matter_sdk.matter.errors.StageOpRouter
import com.drasanex.matter_sdk.matter.nsd.resolve.MdnsPacketCodec
import com.drasanex.matter_sdk.matter.nsd.resolve.MdnsPacketParseException
import com.drasanex.matter_sdk.matter.nsd.resolve.MdnsRecordData
import com.drasanex.matter_sdk.matter.utils.ChipErrorUtils
import chip.devicecontroller.SimulatedDevices
import com.drasanex.matter_sdk.matter.commissioning.session.CommissioningSessionManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Matter jobs rest on: credential bridge, stage classification, error keys, mDNS codec. */
@RunWith(RobolectricTestRunner::class)
class MatterRulesTest {
    private val mtp = "drasanex/matterSDKPlugin"

    @Test
    fun credentialBridge() {
        // Set inside the test rather than in a @Before, since only this test starts a host.
        SimulatedDevices.setSettingsFile("stubs/devices.json")
        val host = FlutterHost.start()
        MatterJobsTest.init(host)
        val replies = ArrayList<FlutterHost.Reply>()
        // One-byte certificates. The commissioning still ends at the Thread credentials step,
        // which the error step 108 below confirms.
        host.answers["generateDeviceNOC"] = java.util.function.Function { mapOf("rootCertificate" to ByteArray(1),
            "ipk" to ByteArray(16), "operationalCertificate" to ByteArray(1), "intermediateCertificate" to ByteArray(1)) }
        // All four answers are sent inside one credential request and in this order, so each
        // result depends on the ones before it.
        host.answers["onCommissioningCredentialRequest"] = java.util.function.Function { call ->
            val sid = call.argument<Any>("sessionId")
            val token = call.argument<Any>("token")
            // The token may arrive as Int or Long, so it goes through Number. Adding 1 gives a
            // token that cannot match.
            replies += host.call(mtp, "provideThreadOd", mapOf("sessionId" to sid, "token" to (token as Number).toLong() + 1, "threadOd" to MatterJobsTest.THREAD_OD))
            replies += host.call(mtp, "provideThreadOd", mapOf("sessionId" to sid))
            // "0e08" is only the first two bytes of THREAD_OD. provideThreadOd refuses it with
            // INVALID_OD and ends the request.
            replies += host.call(mtp, "provideThreadOd", mapOf("sessionId" to sid, "token" to token, "threadOd" to "0e08"))
            // The request has already ended, so even the right token with the full dataset is
            // stale.
            replies += host.call(mtp, "provideThreadOd", mapOf("sessionId" to sid, "token" to token, "threadOd" to MatterJobsTest.THREAD_OD))
            null
        }
        val reply = host.call(mtp, "commissionWithCode", mapOf("deviceId" to 2, "discriminator" to 2976,
            "setupPinCode" to 34567890, "setupCode" to "MT:06PS042C00CMVH7SR00"))
        host.await(reply, 20000)
        // A wrong token and a missing one are stale; a broken dataset is refused and ends the request, so the
        // commissioning fails with the Thread credentials code and a later answer finds no request.
        assertEquals(listOf("STALE_SESSION", "STALE_SESSION", "INVALID_OD", "STALE_SESSION"), replies.map { it.code })
        assertTrue(reply.message, reply.message.contains("\"errorStep\":\"108\""))
        var i = 0
        // The same wait as MatterJobsTest.closeApp: at most 200 rounds of 50 ms for the session to
        // clear.
        while (CommissioningSessionManager.getCurrentSession() != null && i++ < 200) host.await(FlutterHost.Reply(), 50)
        // Stops and destroys the activity by hand, since no after-hook closes this host.
        host.controller.pause().stop().destroy()
    }

    @Test
    fun stageClassification() {
        // Each known stage string maps to one op. The two case-session stages share
        // case_establish, and an unknown stage falls back to commission_start, as ArmFailSafe
        // does.
        val stages = mapOf(
            "SecurePairing" to PairingPrelude.Ops.open_pase,
            "SendDACCertificateRequest" to Security.Ops.attestation_verify,
            "SendOpCertSigningRequest" to Security.Ops.csr_request,
            "GenerateNOCChain" to Commissioning.Ops.send_noc,
            "ThreadNetworkEnable" to PairingPrelude.Ops.provision_thread,
            "WiFiNetworkSetup" to PairingPrelude.Ops.send_network_credentials,
            "FindOperationalForCommissioningComplete" to Security.Ops.case_establish,
            "EvictPreviousCaseSessions" to Security.Ops.case_establish,
            "SendComplete" to Commissioning.Ops.commission_complete,
            "ArmFailSafe" to Commissioning.Ops.commission_start,
            "SomethingNew" to Commissioning.Ops.commission_start,
        )
        // The stage name is the assertion message, so a failure names the stage that mapped
        // wrongly.
        stages.forEach { (stage, op) -> assertEquals(stage, op, StageOpRouter.detect(stage)) }
        assertEquals(Commissioning.Ops.commission_start, StageOpRouter.detect(null))
    }

    @Test
    fun errorCodeKeys() {
        // known ends the key with c and the common reason; raw ends it with r and the given text.
        assertEquals("2-1-11-c-50", Commissioning.Ops.commission_start.at(YLECCLocation.Client).known(YLECCCommonReason.InternalCrash).errorKey)
        assertEquals("2-2-22-r-56", PairingPrelude.Ops.pase_establish.at(YLECCLocation.Device).raw("56").errorKey)
        // An empty raw value becomes a lone "~".
        assertEquals("2-2-22-r-~", PairingPrelude.Ops.pase_establish.at(YLECCLocation.Device).raw("").errorKey)
        // Raw text that is not a plain number gets a "~" prefix and percent-encoding: the space
        // becomes %20, + becomes %2B and ~ itself becomes %7E.
        assertEquals("2-2-22-r-~a%20b%2B%7E", PairingPrelude.Ops.pase_establish.at(YLECCLocation.Device).raw("a b+~").errorKey)
        // No key can be built for the Unknown location; an IllegalArgumentException is thrown
        // instead.
        assertThrows(IllegalArgumentException::class.java) { Commissioning.Ops.commission_start.at(YLECCLocation.Unknown).raw("1") }
        // Codes from the controller stay raw, as signed 32-bit values; other failures map to a common reason.
        assertEquals("2-1-10-r-50", ChipErrorUtils.buildYlError(Security.Ops.case_establish, YLECCLocation.Client,
            ChipDeviceControllerException(0x32, "timeout")).errorKey)
        // 0xFFFFFFFF read as a signed 32-bit value is -1, which as raw text is encoded to "~%2D1".
        // The controller exception is found here as the cause of the IllegalStateException.
        assertEquals("2-1-10-r-~%2D1", ChipErrorUtils.buildYlError(Security.Ops.case_establish, YLECCLocation.Client,
            IllegalStateException("failed", ChipDeviceControllerException(0xFFFFFFFFL, "x"))).errorKey)
        // A failure with no controller code maps to a common reason, giving c-30 instead of a raw
        // part.
        assertEquals("2-1-10-c-30", ChipErrorUtils.buildYlError(Security.Ops.case_establish, YLECCLocation.Client,
            IllegalArgumentException("bad")).errorKey)
    }

    @Test
    fun mdnsPacketCodec() {
        // The two names differ only in case and the trailing dot; types 33 and 16 are SRV and TXT.
        // Index 5 is the low byte of the header's question count.
        val query = MdnsPacketCodec.buildQuery(listOf("Node._matterc._udp.local", "node._matterc._udp.local."), listOf(33, 16))
        assertEquals(2, query[5].toInt())
        // The second-to-last byte is the high byte of the last question's class. 0x80 there is the
        // mDNS bit asking for a unicast reply.
        assertEquals(0x80, query[query.size - 2].toInt() and 0xFF)
        // Answer: SRV node._matterc._udp.local -> host.local:5540, TXT D=1234 VP=65521+32, A host.local 127.0.0.3,
        // the later names compressed.
        val packet = bytes(0, 0, 0x84, 0, 0, 0, 0, 3, 0, 0, 0, 0) +
            name("node", "_matterc", "_udp", "local") + bytes(0, 33, 0x80, 1, 0, 0, 0, 120, 0, 13, 0, 0, 0, 0, 0x15, 0xA4) +
            name("host").copyOf(5) + bytes(0xC0, 31) +
            bytes(0xC0, 12, 0, 16, 0, 1, 0, 0, 0, 120, 0, 19) + bytes(6) + "D=1234".toByteArray() + bytes(11) + "VP=65521+32".toByteArray() +
            bytes(0xC0, 54, 0, 1, 0, 1, 0, 0, 0, 120, 0, 4, 127, 0, 0, 3)
        // After the 12-byte header, the full name starts at offset 12, and 0x15, 0xA4 is port
        // 5540. name("host").copyOf(5) drops the closing zero, so the pointer 0xC0, 31 finishes
        // the name with the label "local" at offset 31. 0xC0, 12 points back at the first name,
        // and 0xC0, 54 at the SRV target host.local.
        val records = MdnsPacketCodec.parsePacket(packet).records
        assertEquals(MdnsRecordData.Srv(5540, "host.local."), records[0].data)
        // The compressed TXT name reads back as the full dotted name.
        assertEquals("node._matterc._udp.local.", records[1].name)
        assertArrayEquals("1234".toByteArray(), (records[1].data as MdnsRecordData.Txt).entries["D"])
        assertEquals(MdnsRecordData.Address("127.0.0.3"), records[2].data)
        assertEquals("host.local.", records[2].name)
        // A name pointer that points at itself, and a record cut short, are refused.
        assertThrows(MdnsPacketParseException::class.java) {
            // The header ends at offset 12, so the pointer 0xC0, 12 placed there points at itself
            // and would loop if followed.
            MdnsPacketCodec.parsePacket(bytes(0, 0, 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 1, 0, 4, 1, 2, 3, 4))
        }
        // Parsing is limited to all but the last two bytes, which cuts the A record's address
        // short.
        assertThrows(MdnsPacketParseException::class.java) { MdnsPacketCodec.parsePacket(packet, packet.size - 2) }
    }

    /**
     * Takes Ints so that bytes above 127, such as 0xC0, can be written; toByte wraps them, turning
     * 0xC0 into -64.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /**
     * Each label is written as its length and then its bytes, ending with a zero byte:
     * name("host") is 4, h, o, s, t, 0.
     */
    private fun name(vararg labels: String) =
        labels.fold(ByteArray(0)) { out, label -> out + bytes(label.length) + label.toByteArray() } + bytes(0)
}
