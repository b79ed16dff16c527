package com.dorbefen.locationmanager.adapter.callback;

/**
 * Answers an SDK call: onSuccess, or onFailure with a message.
 */
public interface TSCallback {
    void onSuccess();

    void onFailure(String error);
}
