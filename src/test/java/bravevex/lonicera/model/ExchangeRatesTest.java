package bravevex.lonicera.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.TestApp;
import bravevex.lonicera.api.ServerAddress;

@RunWith(RobolectricTestRunner.class)
public class ExchangeRatesTest {

    // J93: the start-up fetch keeps the server's table (EUR 0.93) and the update time; an unreachable
    // server leaves the bundled table (EUR 0.92) in use.
    @Test
    public void fetchLatestReplacesTheBundledRatesOnlyWhenTheServerAnswers() throws Exception {
        LoniceraApplication app = (LoniceraApplication) RuntimeEnvironment.getApplication();
        TestApp.start();
        try {
            String server = System.getProperty(ServerAddress.PROPERTY);
            System.setProperty(ServerAddress.PROPERTY, "127.0.0.1:1");
            ExchangeRates.fetchLatest(app);
            Thread.sleep(500);
            TestApp.await(() -> true);
            assertFalse(ExchangeRates.cacheFile(app).exists());
            assertEquals(0.92, ExchangeRates.load(app).convert("USD", "EUR"), 1e-9);

            System.setProperty(ServerAddress.PROPERTY, server);
            ExchangeRates.fetchLatest(app);
            TestApp.await(() -> ExchangeRates.cacheFile(app).exists());
        } finally {
            TestApp.stop();
        }
        assertEquals(0.93, ExchangeRates.load(app).convert("USD", "EUR"), 1e-9);
        assertEquals(7.24 / 0.93, ExchangeRates.load(app).convert("EUR", "CNY"), 1e-9);
        assertTrue(System.currentTimeMillis() - app.getSettings().getLastExchangeRateUpdateTime() < 60000);
    }
}
