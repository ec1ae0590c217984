/*
 * Runs DnsManager against a local dnsmasq that serves three TXT records, and checks the URLs and
 * error codes that reach the callback. The dnsmasq process is started once for the class, on a
 * free port, and dnsjava is pointed at it through the "dns.server" property. Before each test, the
 * static instance and cache are reset by reflection. Each test asks through find, which collects
 * callback answers in a list, and await pumps the main looper until that list fills.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests of DnsManager against a dnsmasq serving the TXT records of txt-records.example
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    /**
     * Shared by every test in the class, and stopped in stopDnsmasq.
     */
    private static Process dnsmasq;

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, and the socket is closed so dnsmasq
        // can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With -k, dnsmasq stays in the foreground, so destroy stops it. The options --no-resolv,
        // --no-hosts and -C /dev/null leave only the three TXT records. Each record is "key|url",
        // and emptyKey has nothing after the bar.
        dnsmasq = new ProcessBuilder("dnsmasq", "-k", "-p", String.valueOf(port), "--listen-address=127.0.0.1",
                "--bind-interfaces", "--no-resolv", "--no-hosts", "-C", "/dev/null",
                "--txt-record=txt-records.example,serverUrl|http://dns.example/",
                "--txt-record=txt-records.example,onlyInDns|http://only.example/",
                "--txt-record=txt-records.example,emptyKey|").inheritIO().start();
        // dnsjava reads this setting when it first loads its resolver config
        System.setProperty("dns.server", "127.0.0.1:" + port);
        // Tries a TCP connection up to 100 times, 100 ms apart (about 10 s), and returns at the
        // first success, once dnsmasq is listening.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsmasq() throws InterruptedException {
        dnsmasq.destroy();
        // Waits for the process to exit, so the port is released before the JVM goes on.
        dnsmasq.waitFor();
    }

    @Before
    public void startWithDefaultUrls() throws Exception {
        // the cache is static: each test starts as the app does, from the default URLs
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    @Test
    public void cachedKeyIsAnsweredOnceAtOnceThenFromTheDns() throws InterruptedException {
        // No await here: the list already holds the default URL, so a cached key is answered
        // synchronously, before any DNS reply.
        List<String> cached = find(DnsManager.SERVER_URL);
        assertEquals(Arrays.asList("http://www.portal.example/"), cached);
        // the refreshes run in turn: once this key is answered, the first refresh has finished
        await(find("onlyInDns"));
        // The refresh has ended, yet the first callback still holds one answer, so it is never
        // called again with the DNS value.
        assertEquals(1, cached.size());
        assertEquals(Arrays.asList("http://dns.example/"), find(DnsManager.SERVER_URL));
    }

    @Test
    public void keyOnlyInTheDnsIsAnsweredWithoutQuotes() throws InterruptedException {
        assertEquals(Arrays.asList("http://only.example/"), await(find("onlyInDns")));
    }

    @Test
    public void missingOrEmptyKeyIsAnError() throws InterruptedException {
        // after a refresh, the cache holds the empty value too
        await(find("onlyInDns"));
        // A key absent from the records and a key with an empty value both give the same -2 error.
        for (String key : new String[]{"missingKey", "emptyKey"}) {
            assertEquals(Arrays.asList("-2 No URL for the key " + key + " in the DNS of txt-records.example"),
                    await(find(key)));
        }
    }

    @Test
    public void missingKeyOfflineIsTheNoInternetError() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes NetworkUtils.isConnected return false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("-1 No Internet connection"), await(find("missingKey")));
    }

    /**
     * @return the URLs and the errors ("code message") that the callback has received
     */
    private static List<String> find(String key) {
        final List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        });
        return answers;
    }

    private static List<String> await(List<String> answers) throws InterruptedException {
        // Stops at the first answer, or after 600 rounds of 50 ms (about 30 s). In that case it
        // returns the list empty, and the caller's assertEquals fails.
        for (int i = 0; answers.isEmpty() && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return answers;
    }
}
