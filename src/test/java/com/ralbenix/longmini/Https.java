package com.ralbenix.longmini;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Serves stand-ins over HTTPS on this machine for the host names the code names (the hosts file in
 * surefire's argLine maps them to 127.0.0.1), routing each request by its Host header. One
 * certificate per JVM, trusted through javax.net.ssl.trustStore before the first TLS use.
 */
final class Https {
    private static final String[] HOSTS = {"localhost", "auth.app.example", "token.app.example",
            "hub.service.example", "token.service.example", "files.app.example", "updates.example",
            "file.updates.example", "relay.vendor.example"};
    private static final HeldCertificate CERTIFICATE = certificate();

    private Https() {
    }

    private static HeldCertificate certificate() {
        // Held in the system properties so every Robolectric sandbox in this JVM uses the one
        // certificate the JDK's default trust store was built from.
        synchronized (System.getProperties()) {
            Object pem = System.getProperties().get("longmini.test.certificate");
            if (pem == null) {
                HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName("stand-in");
                for (String host : HOSTS) builder.addSubjectAlternativeName(host);
                HeldCertificate created = builder.build();
                try {
                    KeyStore store = KeyStore.getInstance("PKCS12");
                    store.load(null, null);
                    store.setCertificateEntry("stand-in", created.certificate());
                    File file = File.createTempFile("stand-in-trust", ".p12");
                    file.deleteOnExit();
                    try (FileOutputStream out = new FileOutputStream(file)) { store.store(out, "changeit".toCharArray()); }
                    System.setProperty("javax.net.ssl.trustStore", file.getPath());
                    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
                    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                pem = created.certificatePem() + created.privateKeyPkcs8Pem();
                System.getProperties().put("longmini.test.certificate", pem);
            }
            return HeldCertificate.decode((String) pem);
        }
    }

    /** Starts an HTTPS server on 127.0.0.1:port that hands each request to the stand-in for its host. */
    static MockWebServer serve(int port, Map<String, Dispatcher> hosts) throws Exception {
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build()
                .sslSocketFactory(), false);
        server.setProtocols(java.util.Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String host = request.getHeader("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "");
                Dispatcher target = hosts.get(host);
                return target == null ? new MockResponse().setResponseCode(421) : target.dispatch(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }
}
