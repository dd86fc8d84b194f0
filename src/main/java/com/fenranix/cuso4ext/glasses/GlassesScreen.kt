package com.fenranix.cuso4ext.glasses

/** Screen to return to after sleep ([SleepState.returnScreen]). */
interface GlassesScreen
