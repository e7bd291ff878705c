/*
 * Tests that DeviceIdentity keeps one device id across restarts, each simulated by resetting
 * singletons before getOrCreate, and that it decides a new install from what storage holds. The id
 * survives losing its SHARED copy, and an invalid SHARED value counts as a new install.
 */
package device

import app.storage.StorageProvider
import app.storage.StorageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.resetSingletons

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSingletons()

    private fun start(): DeviceIdentity {
        // Resetting here makes every start build a new instance that reads storage again.
        resetSingletons()
        return DeviceIdentity.getOrCreate(StorageProvider.getInstance(context), context)
    }

    @Test
    fun readsTheStoredIdBackOnTheNextStart() {
        val first = start()
        assertTrue(first.isNewInstall())

        val second = start()
        assertFalse(second.isNewInstall())
        assertEquals(first.getDeviceId(), second.getDeviceId())
    }

    @Test
    fun anIdLeftInOneStorageIsStillFound() {
        val first = start()
        val storage = StorageProvider.getInstance(context)
        // Removes only the SHARED copy; the same id is still found, so another storage holds it
        // too.
        storage.getStorage(StorageType.SHARED).remove("faster_device_id")

        val second = start()
        assertFalse(second.isNewInstall())
        assertEquals(first.getDeviceId(), second.getDeviceId())
    }

    @Test
    fun anInvalidStoredIdCountsAsNewInstall() {
        // A value that is not a UUID is treated as a new install.
        StorageProvider.getInstance(context).getStorage(StorageType.SHARED).write("faster_device_id", "not-a-uuid")

        assertTrue(start().isNewInstall())
    }
}
