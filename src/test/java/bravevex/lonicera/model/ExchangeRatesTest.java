package bravevex.lonicera.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.api.ServerAddress;

@RunWith(RobolectricTestRunner.class)
public class ExchangeRatesTest {

    private final LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();

    /** Opens the main screen and lets its 3 s delayed checks run. */
    private void openMain() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The main screen fetches the rates when the last update is over 12 h old and keeps the server's
    // table (EUR 0.93 over the bundled 0.92) with the update time; within 12 h, or with the server
    // unreachable, the table stays as it is.
    @Test
    public void theMainScreenFetchesRatesOlderThan12Hours() throws Exception {
        File cache = ExchangeRates.cacheFile(app);
        app.getSettings().setLastExchangeRateUpdateTime(System.currentTimeMillis() - 13 * 3600000L);
        TestApp.start();
        try {
            String server = System.getProperty(ServerAddress.PROPERTY);
            System.setProperty(ServerAddress.PROPERTY, "127.0.0.1:1");
            openMain();
            assertFalse(cache.exists());
            assertEquals(0.92, ExchangeRates.load(app).convert("USD", "EUR"), 1e-9);

            System.setProperty(ServerAddress.PROPERTY, server);
            openMain();
            TestApp.await(cache::exists);
            assertEquals(0.93, ExchangeRates.load(app).convert("USD", "EUR"), 1e-9);
            assertEquals(7.24 / 0.93, ExchangeRates.load(app).convert("EUR", "CNY"), 1e-9);
            assertTrue(System.currentTimeMillis() - app.getSettings().getLastExchangeRateUpdateTime() < 60000);

            assertTrue(cache.delete());
            openMain();
            assertFalse(cache.exists());
        } finally {
            TestApp.stop();
        }
    }
}
