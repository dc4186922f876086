package com.belmedex.client.fragments;

/**
 *
 * Interface for listening back button press event
 */
public interface OnBackPressed {
    /**
     * Return true when the fragment handled back, so the caller skips its default handling.
     */
    boolean onFragmentBackPressed();
}
