package com.velsario.cuso4.contract;

import com.velsario.cuso4.contract.CommandResult;
import com.velsario.cuso4.contract.DeviceFacts;
import com.velsario.cuso4.contract.Notice;
import com.velsario.cuso4.contract.TransferState;

interface IGlassesHostCallback {
    void onCommandResult(in CommandResult result);
    void onDeviceFactsChanged(in DeviceFacts facts);
    void onTransferStateChanged(in TransferState state);
    void onNotice(in Notice notice);
}
