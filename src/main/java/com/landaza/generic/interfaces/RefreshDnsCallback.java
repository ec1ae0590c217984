package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Callback called once the TXT records of the DNS have been read as a map of key and URL
 */
public interface RefreshDnsCallback {
    void onRefreshFinished(Map<String, String> dataMap);
}
