package com.landaza.generic.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: prints the URL of each key of the property "keys", or the error met.
 * Robolectric plays the app; the property "dns.server" names the DNS server to ask.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsExample {

    @Test
    public void printUrls() throws InterruptedException {
        for (final String key : System.getProperty("keys", "").split(",")) {
            final StringBuilder line = new StringBuilder();
            DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    line.append(key).append(": ").append(url);
                }

                @Override
                public void onError(String message, int code) {
                    line.append(key).append(": error ").append(code).append(", ").append(message);
                }
            });
            // the answer of the DNS comes back on the main looper
            while (line.length() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println(line);
        }
    }
}
