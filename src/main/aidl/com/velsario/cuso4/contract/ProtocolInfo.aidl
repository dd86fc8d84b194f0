package com.velsario.cuso4.contract;

parcelable ProtocolInfo {
    int protocolVersion;
    int role;
    int versionCode;
    String versionName;
    String packageName;
    int minPeerVersionCode;
    int maxPeerVersionCode;
    int caps;
}
