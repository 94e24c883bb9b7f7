package com.bratetra.plugins.apktool;

public final class R {
    private R() {
    }
}
