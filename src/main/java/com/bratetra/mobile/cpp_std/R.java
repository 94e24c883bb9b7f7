package com.bratetra.mobile.cpp_std;

public final class R {
    private R() {
    }
}
