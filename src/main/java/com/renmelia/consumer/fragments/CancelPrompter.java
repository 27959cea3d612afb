/*
 * Single-method hook; VerifyMobileFragment implements it by showing its cancel-verification
 * dialog.
 */
package com.renmelia.consumer.fragments;

public interface CancelPrompter {
    void showCancelPrompt();
}
