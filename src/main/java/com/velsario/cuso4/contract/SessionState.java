/*
 * SessionState carries the session's counters and flags across a Parcel. writeToParcel emits a
 * size prefix, then every field in a fixed order, and readFromParcel consumes that same order
 * while the recorded size allows. CREATOR builds a fresh instance and fills it through
 * readFromParcel. Reader and writer must keep the same field sequence, because only position ties
 * a value to its field.
 */
package com.velsario.cuso4.contract;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable snapshot of the session: phase, readiness flags, counters and
 * permission/service state, written as a length-prefixed block so readers can
 * skip fields they do not know and tolerate fields that are missing.
 */
public class SessionState implements Parcelable {

    /**
     * Each field starts at zero or false, and keeps that value when a shorter block leaves it out.
     */
    public int phase = 0;
    public int blocker = 0;
    public int closeReason = 0;
    public long sinceMs = 0L;
    public int lastErrorCode = 0;

    public boolean modelReady = false;
    public boolean voiceReady = false;

    public int kwsHits = 0;
    public int commands = 0;

    public int listenState = 0;

    public boolean notificationsGranted = false;
    public boolean batteryUnrestricted = false;
    public boolean serviceRunning = false;

    public int captureMode = 0;
    public int intervalSec = 0;
    public int extVersionCode = 0;

    public SessionState() {
    }

    public final void readFromParcel(Parcel in) {
        // The position is taken before the prefix, so size counts from the prefix itself; a size
        // below 4 cannot even cover that prefix.
        int position = in.dataPosition();
        int size = in.readInt();
        try {
            if (size < 4) throw new BadParcelableException("Parcelable too small");
            // Stop reading once the recorded block size is consumed; later fields keep their defaults.
            if (in.dataPosition() - position < size) phase = in.readInt();
            if (in.dataPosition() - position < size) blocker = in.readInt();
            if (in.dataPosition() - position < size) closeReason = in.readInt();
            if (in.dataPosition() - position < size) sinceMs = in.readLong();
            if (in.dataPosition() - position < size) lastErrorCode = in.readInt();
            // Booleans travel as ints, and any nonzero value reads back as true.
            if (in.dataPosition() - position < size) modelReady = in.readInt() != 0;
            if (in.dataPosition() - position < size) voiceReady = in.readInt() != 0;
            if (in.dataPosition() - position < size) kwsHits = in.readInt();
            if (in.dataPosition() - position < size) commands = in.readInt();
            if (in.dataPosition() - position < size) listenState = in.readInt();
            if (in.dataPosition() - position < size) notificationsGranted = in.readInt() != 0;
            if (in.dataPosition() - position < size) batteryUnrestricted = in.readInt() != 0;
            if (in.dataPosition() - position < size) serviceRunning = in.readInt() != 0;
            if (in.dataPosition() - position < size) captureMode = in.readInt();
            if (in.dataPosition() - position < size) intervalSec = in.readInt();
            if (in.dataPosition() - position < size) extVersionCode = in.readInt();
        } finally {
            // The finally block seeks to position + size whether the reads finished or threw,
            // which skips any trailing fields this reader does not know. For example, position 100
            // with size 72 resumes at 172. The overflow check stops that sum from wrapping past
            // Integer.MAX_VALUE.
            if (position > Integer.MAX_VALUE - size) {
                throw new BadParcelableException("Overflow in the size of parcelable");
            }
            in.setDataPosition(position + size);
        }
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Length-prefixed: the leading int is back-filled with the total block
        // size, the prefix itself included.
        int position = dest.dataPosition();
        // This placeholder reserves the slot that is overwritten below once the block size is
        // known.
        dest.writeInt(0);
        dest.writeInt(phase);
        dest.writeInt(blocker);
        dest.writeInt(closeReason);
        dest.writeLong(sinceMs);
        dest.writeInt(lastErrorCode);
        dest.writeInt(modelReady ? 1 : 0);
        dest.writeInt(voiceReady ? 1 : 0);
        dest.writeInt(kwsHits);
        dest.writeInt(commands);
        dest.writeInt(listenState);
        dest.writeInt(notificationsGranted ? 1 : 0);
        dest.writeInt(batteryUnrestricted ? 1 : 0);
        dest.writeInt(serviceRunning ? 1 : 0);
        dest.writeInt(captureMode);
        dest.writeInt(intervalSec);
        dest.writeInt(extVersionCode);
        // Example: 15 ints and one long follow the prefix, giving 4 + 60 + 8 = 72 bytes of size.
        int last = dest.dataPosition();
        // Seek back to the prefix, write the size, then return to the end so that later writes
        // follow the block.
        dest.setDataPosition(position);
        dest.writeInt(last - position);
        dest.setDataPosition(last);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<SessionState> CREATOR = new Creator<SessionState>() {
        @Override
        public SessionState createFromParcel(Parcel in) {
            // Starts from the defaults so that any fields absent from the block keep them.
            SessionState state = new SessionState();
            state.readFromParcel(in);
            return state;
        }

        @Override
        public SessionState[] newArray(int size) {
            // The array slots start out null.
            return new SessionState[size];
        }
    };
}
