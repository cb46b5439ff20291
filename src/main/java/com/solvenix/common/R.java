package com.solvenix.common;

public final class R {

    private R() {
    }

}
