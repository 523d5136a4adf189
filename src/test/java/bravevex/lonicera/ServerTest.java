package bravevex.lonicera;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class whose tests talk to the backend replacement server: it runs in-process for the class (TestApp). */
public abstract class ServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.start();
    }

    @AfterClass
    public static void stopServer() {
        TestApp.stop();
    }
}
