package bravevex.lonicera;

import java.util.concurrent.FutureTask;

import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.template.AccountBookTemplates;
import bravevex.lonicera.user.RegisterRequest;
import bravevex.lonicera.util2.BackgroundTask;

import org.robolectric.util.ReflectionHelpers;

/** The backend replacement server for the screen tests, and its users. */
public class Server {

    /** A user signed up on another device. */
    public static UserAccount register(String email) {
        RegisterRequest request = new RegisterRequest();
        request.setEmail(email);
        request.setPassword("secret1");
        return Transport.executeSync(request).data;
    }

    /** The current book, once its seeding in the background is done (the user waits for it). */
    public static AccountBook book() throws Exception {
        AccountBook book = Ui.app().getCurrentBook();
        idle();
        return book;
    }

    /** Waits until the app's one-at-a-time background runner is free (it refuses a task while another runs). */
    public static void idle() throws Exception {
        Ui.waitFor(() -> {
            FutureTask<?> task = ReflectionHelpers.getStaticField(BackgroundTask.class, "future");
            return task == null || task.isDone();
        });
    }

    /** This device is now signed in as the user (after the app's first start). */
    public static void signIn(UserAccount user) throws Exception {
        Ui.settle();
        AccountBookTemplates.copyTemplateAssets(Ui.app());
        Ui.app().getSettings().setUserAccount(user);
    }
}
