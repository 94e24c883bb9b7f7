package com.bratetra.mobile.copy_assets;

public final class R {
    private R() {
    }
}
