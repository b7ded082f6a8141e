/*
 * Checks that building the request queue leaves HttpsURLConnection's JVM-wide default socket
 * factory and hostname verifier as they were. assertSame compares references, so even an
 * equivalent replacement would fail.
 */
package com.renravel.sdk.networking;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class VolleyMgrTest {

    @Test
    public void requestQueueKeepsTheCertificateAndHostNameChecks() {
        SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        VolleyMgr.initQueue();

        assertSame(socketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
