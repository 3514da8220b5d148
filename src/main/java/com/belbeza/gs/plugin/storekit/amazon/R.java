package com.belbeza.gs.plugin.storekit.amazon;

public final class R {

    private R() {}
}
