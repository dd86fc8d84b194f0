package com.velsario.cuso4.contract;

import com.velsario.cuso4.contract.CommandResult;
import com.velsario.cuso4.contract.IGlassesExt;
import com.velsario.cuso4.contract.IGlassesExtCallback;
import com.velsario.cuso4.contract.IGlassesHostCallback;
import com.velsario.cuso4.contract.ProtocolInfo;

interface IGlassesHost {
    CommandResult attach(in ProtocolInfo info, IGlassesExt ext, IGlassesHostCallback callback);
    IGlassesExtCallback getExtCallback();
}
