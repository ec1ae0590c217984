package com.landaza.generic.extensions

import android.content.Context
import org.xbill.DNS.Lookup
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.config.AndroidResolverConfigProvider

/**
 * Refresh the DNS resolvers from the network of the device, so that the lookups ask its DNS servers
 * @param context the context needed to read the network of the device
 */
fun Lookup.prepare(context: Context) {
    AndroidResolverConfigProvider.setContext(context)
    ResolverConfig.refresh()
}
