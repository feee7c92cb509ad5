/*
 * Checks the token rules on a fresh Robolectric application: nothing is active at first, and empty
 * or malformed tokens are refused with the same error and leave the subscription off.
 */
package com.jallenex.sdrtohdr.licensing

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun freshInstallIsNotSubscribed() {
        assertFalse(SubscriptionManager.isSubscriptionActive(context))
    }

    @Test
    fun refusesEmptyAndWrongLengthTokens() {
        // Covers an empty string, sixteen digits split by dashes and twenty-one digits split by
        // spaces.
        for (input in listOf("", "1234-5678-9012-3456", "1234 5678 9012 3456 78901")) {
            assertEquals(SubscriptionManager.ValidationResult.Error("Token salah!"),
                SubscriptionManager.validateAndActivate(context, input))
        }
        // A rejected token must not switch the subscription on.
        assertFalse(SubscriptionManager.isSubscriptionActive(context))
    }
}
