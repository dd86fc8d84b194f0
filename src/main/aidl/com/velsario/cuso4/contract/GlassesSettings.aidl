package com.velsario.cuso4.contract;

parcelable GlassesSettings {
}
