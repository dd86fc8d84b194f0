package com.velsario.cuso4.contract;

import com.velsario.cuso4.contract.GlassesSettings;
import com.velsario.cuso4.contract.Notice;
import com.velsario.cuso4.contract.SessionConfig;
import com.velsario.cuso4.contract.TransferState;

interface IGlassesExt {
    int ping();
    void requestSleep();
    void applySettings(in GlassesSettings settings);
    void showNotice(in Notice notice);
    void startSession(in SessionConfig config);
    void stopSession(int reasonCode);
    void notifyTransferState(in TransferState state);
    void debugCommand(String command);
}
