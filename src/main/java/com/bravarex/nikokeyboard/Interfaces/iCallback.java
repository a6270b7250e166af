package com.bravarex.nikokeyboard.Interfaces;

/**
 * Implemented by the setup wizard; a step tells it that the step is now shown.
 */
public interface iCallback {
    void callback(String step);
}
