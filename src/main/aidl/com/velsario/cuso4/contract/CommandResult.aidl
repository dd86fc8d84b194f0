package com.velsario.cuso4.contract;

parcelable CommandResult {
    int code;
}
