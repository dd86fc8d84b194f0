package com.velsario.cuso4.contract;

interface IGlassesExtCallback {
}
