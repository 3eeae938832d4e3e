/*
 * Builds a TLS SSLContext. Its client keys come from the given key store, and the platform's
 * default trust anchors decide which servers are trusted. The chosen X509 trust manager is also
 * exposed on its own.
 */
package com.melberix.libnetwork.repo.net.utils

import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * A TLS context with the keys of keyStore and the platform's trusted certificates.
 */
class SSLSocketFactoryImp(keyStore: KeyStore) {

    val trustManager: X509TrustManager
    val sslContext: SSLContext

    init {
        // Loading with a null stream and null password sets up the store without reading a file.
        // The keys are then opened with no password.
        keyStore.load(null, null)
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, null)
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null key store makes the factory use the system's default trusted certificates.
        trustManagerFactory.init(null as KeyStore?)
        // first() throws if the platform offers no X509 trust manager.
        trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
        sslContext = SSLContext.getInstance("TLS")
        // A null SecureRandom lets the context use the default source.
        sslContext.init(keyManagerFactory.keyManagers, arrayOf(trustManager), null)
    }
}
