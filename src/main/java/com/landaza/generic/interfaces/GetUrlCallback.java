package com.landaza.generic.interfaces;

/**
 * Callback called once the URL of a key has been found in the cache or the DNS, or not
 */
public interface GetUrlCallback {
    void onUrlFound(String url);

    void onError(String message, int code);
}
