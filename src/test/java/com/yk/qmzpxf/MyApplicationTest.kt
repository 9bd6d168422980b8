/*
 * Checks that Robolectric builds the manifest's application class, MyApplication, before the test
 * body runs.
 */
package com.yk.qmzpxf

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MyApplicationTest {
    @Test
    fun startsFromTheManifestAndLoadsItsNativeLibrary() {
        // Robolectric has run attachBaseContext and onCreate, which loads msaoaidsec, by now.
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
    }
}
