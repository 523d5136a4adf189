package bravevex.lonicera.activity.backup;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import bravevex.lonicera.TestApp;
import bravevex.lonicera.activity.BookFixture;
import bravevex.lonicera.activity.Screen;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;

/**
 * Test-only: a signed-in user (the server must run, TestApp.start) with two books, "Default book"
 * holding one expense and "Travel"; a finger for the open dialog and popup; and a real WebDAV
 * server (rclone) on a free local port, user lonicera, password secret.
 */
public final class BackupFixture {
    public final BookFixture book;
    public final AccountBook travel;
    private static int users;
    private static Process dav;

    public BackupFixture() throws Exception {
        TestApp.signIn("backup" + (++users) + "@mail.example", "secret1");
        book = new BookFixture();
        book.expense(book.category(TransactionType.EXPENSE, "Food").categoryId, 12);
        travel = book.app.getCurrentBook();
        travel.id = AccountBookDao.generateUniqueId(book.app.getDefaultDatabase());
        travel.name = "Travel";
        AccountBookDao.insert(book.app.getDefaultDatabase(), travel);
    }

    /** Taps the view showing the text in the open dialog (or, with popup, the popup menu), paced as a finger. */
    public static void tapIn(boolean popup, String text) {
        Screen.sleep(210); // ThrottledClickListener
        Screen.tap(popup ? Screen.popup() : Screen.dialog(), text);
    }

    /** Starts rclone serving the folder; returns the server's URL. */
    public static String startDav(File root) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        dav = new ProcessBuilder("rclone", "serve", "webdav", root.getPath(), "--addr", "127.0.0.1:" + port,
                "--user", "lonicera", "--pass", "secret").redirectErrorStream(true)
                .redirectOutput(new File(root.getParentFile(), "rclone.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return "http://127.0.0.1:" + port + "/";
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("rclone serve webdav did not start");
        return null;
    }

    public static void stopDav() {
        dav.destroy();
    }
}
