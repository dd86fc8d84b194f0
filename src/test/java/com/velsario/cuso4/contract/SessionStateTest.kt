/*
 * Round-trips SessionState through a Robolectric Parcel and checks its versioned block. The first
 * int is the block size in bytes, counting itself. An older, shorter block leaves defaults, and a
 * newer, longer one is skipped by its size. The trailing 99 shows the reader stops exactly at the
 * block's end.
 */
package com.velsario.cuso4.contract

import android.os.BadParcelableException
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4. */
@RunWith(RobolectricTestRunner::class)
class SessionStateTest {
    private val parcel = Parcel.obtain()

    private fun readBack(): SessionState {
        parcel.setDataPosition(0)
        return SessionState.CREATOR.createFromParcel(parcel)
    }

    @Test
    fun roundTripsThroughAParcel() {
        SessionState().apply { phase = 3; sinceMs = 1L shl 40; voiceReady = true; extVersionCode = 4 }.writeToParcel(parcel, 0)
        parcel.writeInt(99)
        val state = readBack()
        assertEquals(listOf(3, 1L shl 40, true, 4), listOf(state.phase, state.sinceMs, state.voiceReady, state.extVersionCode))
        assertEquals(99, parcel.readInt())
    }

    @Test
    fun anOlderBlockLeavesDefaultsAndANewerOneIsSkippedBySize() {
        // An older writer: phase, blocker and closeReason only.
        listOf(16, 7, 8, 9, 99).forEach(parcel::writeInt)
        val older = readBack()
        // A size of 16 covers four ints with the size itself included, so sinceMs and modelReady
        // keep 0 and false.
        assertEquals(listOf(7, 8, 9, 0L, false), listOf(older.phase, older.blocker, older.closeReason, older.sinceMs, older.modelReady))
        assertEquals(99, parcel.readInt())

        // A newer writer: one more field after extVersionCode.
        parcel.setDataPosition(0)
        SessionState().apply { extVersionCode = 5 }.writeToParcel(parcel, 0)
        val end = parcel.dataPosition()
        parcel.writeInt(1234)
        parcel.writeInt(99)
        parcel.setDataPosition(0)
        // The size is patched to the real block end plus 4 bytes for the unknown 1234, so the
        // reader jumps past it to the 99.
        parcel.writeInt(end + 4)
        assertEquals(5, readBack().extVersionCode)
        assertEquals(99, parcel.readInt())
    }

    @Test
    fun aSizeUnderFourThrows() {
        // A size of 2 cannot even cover its own int, so reading throws.
        parcel.writeInt(2)
        assertThrows(BadParcelableException::class.java) { readBack() }
    }
}
