/*
 * Checks identify() and identifyCurrent() on a fresh builder in each test: how traits are split
 * between message fields and stored traits, when a call is anonymous or an update, and how
 * rejected calls still count toward a call limit that reset() restarts.
 */
package com.bravemex.core

import com.bravemex.core.persistence.IdentityStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** identify() on a builder made as the SDK makes it: nobody identified yet, anonymous. */
@RunWith(RobolectricTestRunner::class)
class UserIdentificationBuilderTest {
    /**
     * JUnit creates a new test instance for each test, so every test starts from this anonymous
     * builder with nothing stored.
     */
    private val builder = UserIdentificationBuilder(HashSet(), null, IdentityStatus.ANONYMOUS, null)

    @Test
    fun identifyBuildsMessageAndStoresUser() {
        val traits = mutableMapOf("name" to "Ann", "email" to "ann@example.com", "plan" to "pro")
        val message = builder.identify("u1", traits, false).build()
        assertEquals("u1", message.userID)
        assertEquals("Ann", message.name)
        assertEquals("ann@example.com", message.email)
        // name and email move into their own message fields, so only the remaining trait is left
        // in traitsMap.
        assertEquals(mapOf("plan" to "pro"), message.traitsMap)
        assertFalse(message.isAnonymous || message.isUpdate)
        assertEquals(IdentityStatus.IDENTIFIED, builder.status)
        assertEquals("u1", builder.userId)
    }

    @Test
    fun traitRulesSkipNullsAndDropOversizedFromMessageAndStore() {
        // "é" takes two bytes in UTF-8. So 64 of them make a 128-byte key, which is kept. 65 make
        // 130 bytes, and that key is dropped, as is the 1025-char value.
        val key128Bytes = "é".repeat(64)
        val traits = linkedMapOf<String?, String?>(
            "big" to "v".repeat(1025), "é".repeat(65) to "x", null to "x", "blank" to null,
            key128Bytes to "ok", "plan" to "pro")
        val message = builder.identify("u1", traits, false).build()
        assertEquals(mapOf(key128Bytes to "ok", "plan" to "pro"), message.traitsMap)
        // The stored traits keep the null-keyed and null-valued entries that the message skipped,
        // but not the oversized ones.
        assertEquals(setOf(null, "blank", key128Bytes, "plan"), builder.traits.keys)
        // The caller's map is left whole, and may be one that can't be changed.
        assertTrue("big" in traits)
        builder.identify("u2", mapOf("bio" to "b".repeat(1025)), false)
        // Identifying a new user replaces the stored traits, and since its only trait is
        // oversized, nothing is left.
        assertEquals(emptyMap<String, String>(), builder.traits)
    }

    @Test
    fun updateAnonymousCallsAndIdentifyCurrent() {
        val device = builder.identifyCurrent("device").build()
        assertTrue(device.isAnonymous && device.userID == "device")
        assertNull(builder.userId)
        assertFalse(builder.identify("u1", mutableMapOf("plan" to "pro"), false).isUpdate)
        // An anonymous call skips its oversized trait but leaves the stored traits alone.
        val guest = builder.identify("guest", mutableMapOf("plan" to "f".repeat(1025), "locale" to "es"), true).build()
        assertTrue(guest.isAnonymous && guest.traitsMap == mapOf("locale" to "es"))
        assertEquals(IdentityStatus.ANONYMOUS, builder.status)
        // With a user stored, identifyCurrent ignores its argument and sends that user and the
        // stored traits again as an update.
        val again = builder.identifyCurrent("other").build()
        assertTrue(again.userID == "u1" && again.isUpdate && !again.isAnonymous)
        assertEquals(mapOf("plan" to "pro"), again.traitsMap)
        assertEquals(IdentityStatus.IDENTIFIED, builder.status)
    }

    @Test
    fun callLimitCountsRejectedCallsAndResetRestartsIt() {
        assertNull(builder.identify(null, null, false))
        assertNull(builder.identify("x".repeat(1025), null, false))
        // Two rejected calls plus eight accepted ones make ten calls, and the eleventh returns
        // null, so rejected calls count toward the limit.
        repeat(8) { assertNotNull(builder.identify("u1", null, false)) }
        assertNull(builder.identify("u1", null, false))
        builder.reset()
        assertFalse(builder.identify("u1", null, false).isUpdate)
    }
}
