/*
 * Two-way sync of the logged-in user's account books with the server, run off the main thread. run
 * first uploads books that exist only locally. It then fetches the server's book list to remove,
 * add and refresh local books. Finally it syncs chunks for the books that matter in this run: the
 * current book, books flagged as changed, and books uploaded or pulled now. Each step returns 0 on
 * success or a string resource id, and the first nonzero id stops the run and is shown to the
 * user. userId, token and processedBookIds are shared across the steps of one run and reset at its
 * start.
 */
package bravevex.lonicera.task;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.network.ApiResult;
import bravevex.android.sdk.network.RetryPolicy;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.AccountBookFiles;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.accountbook.chunk.BookChunkDao;
import bravevex.lonicera.database.AttachFileDao;
import bravevex.lonicera.database.SyncManager;
import bravevex.lonicera.accountbook.member.BookMemberDao;
import bravevex.lonicera.image.ImageStorage;
import bravevex.lonicera.model.AttachFile;
import bravevex.lonicera.accountbook.AddAccountBookRequest;
import bravevex.lonicera.accountbook.GetAccountBooksRequest;
import bravevex.lonicera.request.chunk.ChunkCheckoutRequest;
import bravevex.lonicera.request.chunk.ChunkCommitRequest;
import bravevex.lonicera.request.document.CloudImageUtils;
import bravevex.lonicera.util2.BackgroundTask;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.KeyboardUtils;

public class SyncTask extends BackgroundTask {

    private LoniceraApplication app;
    private BaseActivity activity;

    /**
     * Bound to the looper of the creating thread, which the constructors require to be the main
     * thread, so the UI posts below run there.
     */
    private Handler handler = new Handler();

    private long userId;
    private String token;
    private boolean cancelled;

    /**
     * 本次同步中新上传或新拉取的账本ID
     */
    private List<String> processedBookIds = new ArrayList<>();

    /**
     * Built without an activity, the task skips the dialogs and the login redirect; only toasts
     * appear.
     */
    public SyncTask(LoniceraApplication app) {
        super(app);
        if (!isMainThread()) {
            throw new RuntimeException("SyncTask must create in main thread.");
        }
        this.app = app;
    }

    public SyncTask(BaseActivity activity) {
        super(activity);
        if (!isMainThread()) {
            throw new RuntimeException("SyncTask must create in main thread.");
        }
        this.activity = activity;
        this.app = (LoniceraApplication) activity.getApplication();
    }

    /**
     * Deleted attachments are cleaned and pending images are uploaded before any chunks are
     * pushed. The changed flag is cleared only after a fully successful chunk sync, so a book that
     * failed stays eligible in the next run.
     */
    private int syncBook(AccountBook book) {
        cleanDeletedRecords(book);

        fillImageData(book);

        int code = syncChunks(book);
        if (code > 0) {
            return code;
        }

        app.getAccount().setAccountBookDataChanged(book.id, false);
        return 0;
    }

    /**
     * 向服务器拉取增量数据
     *
     * @param book    账本
     * @param version 要拉取的数据版本号
     * @return 返回错误码，0表示成功，大于0表示出错
     */
    private int pullChunks(AccountBook book, long version) {
        ChunkCheckoutRequest request = new ChunkCheckoutRequest();
        request.setUserId(userId);
        request.encodeParam(token);
        request.encryptValue(book.id);
        request.setStartTime(version);

        ApiResult<List<BookChunk>> result = Transport.executeSync(request);
        // A positive code is a transport-level error resource id and is passed straight up.
        int code = result.getMessageResId();
        if (code > 0) {
            return code;
        }

        // 200 and 201 carry data. 403 is accepted and returns success without touching local
        // chunks. Any other business code fails the sync.
        if (result.bizCode != 200 && result.bizCode != 201 && result.bizCode != 403) {
            return R.string.sync_failed;
        }

        if (result.bizCode == 403) {
            return 0;
        }

        // syncRecords runs even when filtering emptied the list, because filtering can also have
        // updated existing chunks in place.
        if (result.data != null && !result.data.isEmpty()) {
            SQLiteDatabase db = app.getLedgerDatabaseByName(book.id);
            filterRemoteChunks(db, book.id, result.data);
            if (!result.data.isEmpty()) {
                insertChunks(db, result.data);
            }
            SyncManager.syncRecords(app, userId, book.id);
        }

        return 0;
    }

    /**
     * Trims the server's chunk list in place down to the chunks that must be inserted. An INIT or
     * LEGACY chunk is dropped when one of that type is already stored or appeared earlier in this
     * list. A chunk whose id already exists locally overwrites the local row, keeping its merged
     * flag, and is then dropped. Example: with INIT stored locally, remote [INIT a, NORMAL b,
     * LEGACY c, LEGACY d] leaves [b, c].
     */
    private static void filterRemoteChunks(SQLiteDatabase db, String bookId, List<BookChunk> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return;
        }

        // Queried once up front; the per-id lookup below runs only when the book already has local
        // chunks.
        boolean bookExists = BookChunkDao.existsForBook(db, bookId);
        boolean legacyExists = BookChunkDao.hasLegacyChunks(db);
        boolean initExists = BookChunkDao.hasInitChunks(db);
        for (int i = 0; i < chunks.size(); i++) {
            BookChunk chunk = chunks.get(i);

            if (initExists && chunk.contentType == BookChunk.ContentType.INIT) {
                chunks.remove(i);
                // Step back after a removal so that the element shifted into slot i is not
                // skipped.
                i--;
                continue;
            }
            if (legacyExists && chunk.contentType == BookChunk.ContentType.LEGACY) {
                chunks.remove(i);
                i--;
                continue;
            }

            if (bookExists) {
                BookChunk localChunk = BookChunkDao.findById(db, chunk.id);
                if (localChunk != null) {
                    //覆盖本地数据之前，先更新已merge状态
                    chunk.merged = localChunk.merged;
                    // The remote copy replaces the local row here and must not be inserted again
                    // below.
                    BookChunkDao.update(db, chunk);
                    chunks.remove(i);
                    i--;
                    continue;
                }
            }

            // Mark the type as seen so that later chunks of the same type in this response are
            // dropped.
            if (chunk.contentType == BookChunk.ContentType.LEGACY) {
                legacyExists = true;
            }
            if (chunk.contentType == BookChunk.ContentType.INIT) {
                initExists = true;
            }
        }
    }

    /**
     * Inserts all remaining chunks in one transaction with a single compiled statement. If any
     * insert throws, endTransaction runs without success being set and rolls everything back.
     */
    private static void insertChunks(SQLiteDatabase db, List<BookChunk> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return;
        }

        db.beginTransaction();
        try {
            String sql = "insert into AccountBookChunk(id,userId,bookId,version,contentType,data,description,createTime,nSync,nMerged) "
                    + " values(?,?,?,?,?,?,?,?,?,?);";
            SQLiteStatement stmt = db.compileStatement(sql);
            for (int i = 0; i < chunks.size(); i++) {
                BookChunk chunk = chunks.get(i);
                stmt.clearBindings();
                // bindString rejects null, so missing text fields are stored as empty strings.
                if (chunk.data == null) {
                    chunk.data = "";
                }
                if (chunk.description == null) {
                    chunk.description = "";
                }

                stmt.bindString(1, chunk.id);
                stmt.bindLong(2, chunk.userId);
                stmt.bindString(3, chunk.bookId);
                stmt.bindLong(4, chunk.version);
                stmt.bindLong(5, chunk.contentType.value);
                stmt.bindString(6, chunk.data);
                stmt.bindString(7, chunk.description);
                stmt.bindLong(8, chunk.createTime);
                // Booleans are stored as 1 or 0 in nSync and nMerged.
                stmt.bindLong(9, chunk.synced ? 1 : 0);
                stmt.bindLong(10, chunk.merged ? 1 : 0);
                stmt.executeInsert();
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //上传尚未上传的本地附件图片
    private void fillImageData(AccountBook book) {
        SQLiteDatabase db = app.getMainDatabaseByName(book.id);
        List<AttachFile> attachFileList = AttachFileDao.getVisibleFiles(db);
        if (attachFileList == null || attachFileList.isEmpty()) {
            return;
        }

        for (int i = 0; i < attachFileList.size(); i++) {
            AttachFile attachFile = attachFileList.get(i);
            // Skips files that are already uploaded (fileId set) and rows that refer to another
            // file (refId > 0); only originals without a cloud id are uploaded.
            if (!TextUtils.isEmpty(attachFile.fileId) || attachFile.refId > 0) {
                continue;
            }

            // A missing local file cannot be uploaded and is skipped without error.
            if (TextUtils.isEmpty(attachFile.localPath) || !new File(attachFile.localPath).exists()) {
                continue;
            }

            try {
                String fileId = CloudImageUtils.uploadImage(app, attachFile.localPath);
                attachFile.fileId = fileId;
                AttachFileDao.update(db, attachFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes hidden attachment rows and their files. A reference row is deleted at once, and an
     * original still referenced by another row is kept. Otherwise the local file is deleted and
     * the row is removed, unless it has a cloud id the server does not yet report as deleted; such
     * a row stays for a later run.
     */
    private void cleanDeletedRecords(AccountBook book) {
        SQLiteDatabase db = app.getMainDatabaseByName(book.id);
        List<AttachFile> attachFileList = AttachFileDao.getInvisibleFiles(db);
        if (attachFileList == null || attachFileList.isEmpty()) {
            return;
        }

        for (int i = 0; i < attachFileList.size(); i++) {
            AttachFile attachFile = attachFileList.get(i);
            if (attachFile.refId > 0) {
                AttachFileDao.delete(db, attachFile.id);
                continue;
            }

            if (AttachFileDao.hasRefFiles(db, attachFile.id)) {
                continue;
            }

            if (!TextUtils.isEmpty(attachFile.localPath)) {
                new File(attachFile.localPath).delete();
            }

            if (!TextUtils.isEmpty(attachFile.fileId)) {
                if (!CloudImageUtils.isImageDeleted(app, attachFile.fileId)) {
                    continue;
                }
            }

            AttachFileDao.delete(db, attachFile.id);
        }
    }

    /**
     * Acts only on the app_unauthorized code. When an activity is attached and still alive, it
     * clears the stored user and opens the login screen on the main thread.
     */
    private void handleUnauthorized(int errorCode) {
        final int msgResId = R.string.app_unauthorized;
        if (errorCode != msgResId) {
            return;
        }

        if (!cancelled && activity != null && !activity.isFinishing()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.getSettings().clearUser();
                    ActivityNavigator.openLogin(activity, null);
                }
            });
        }
    }

    /**
     * Posts the progress dialog to the main thread. The activity check runs inside the post
     * because the activity may have finished by the time it executes.
     */
    private void showState(final int msgResId) {
        if (cancelled) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.showMessageDialog(msgResId);
            }
        });
    }

    //当前账本、被锁定的账本以及本次同步新加入的账本返回true
    private boolean isBookBusy(AccountBook book) {
        if (book == null) {
            return false;
        }

        String currentBookId = app.getAccount().getCurrentAccountBookId();
        if (book.id.equals(currentBookId)) {
            return true;
        }

        // This flag is set by pushBooks and pullBooks for books that are new in this run, and
        // syncBook clears it after a successful sync.
        if (app.getAccount().isAccountBookDataChanged(book.id)) {
            return true;
        }

        if (processedBookIds.contains(book.id)) {
            return true;
        }

        return false;
    }


    private int syncChunks(AccountBook book) {
        SQLiteDatabase db = app.getLedgerDatabaseByName(book.id);
        // Read before pushChunks rewrites local rows with the server's copies, so the pull starts
        // from the point before this run's commits.
        long version = BookChunkDao.findLatestSyncTime(db, book.id);

        // 先推送本地新增数据
        int code = pushChunks(book);
        if (code > 0) {
            return code;
        }

        //再拉取远程新增数据
        code = pullChunks(book, version);
        if (code > 0) {
            return code;
        }

        return 0;
    }

    /**
     * Only online books are considered, and of those only the busy ones. The first failing book
     * stops the loop, leaving later books for the next run.
     */
    private int syncActiveBooks() {
        List<AccountBook> bookList = AccountBookDao.queryOnline(app.getDefaultDatabase());
        if (bookList == null || bookList.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < bookList.size(); i++) {
            AccountBook b = bookList.get(i);
            if (!isBookBusy(b)) {
                continue;
            }

            int code = syncBook(b);
            if (code > 0) {
                return code;
            }
        }

        return 0;
    }

    /**
     * First calls SyncManager.syncAll with NORMAL content, then commits each unsynced chunk in
     * list order. The index advances only after a chunk is settled, and the inner loop retries the
     * same chunk after a 451 id clash. A 403 stops pushing with success, leaving the remaining
     * chunks unsynced for later; any other unknown code fails the sync.
     */
    private int pushChunks(AccountBook book) {
        SyncManager.syncAll(app, userId, book.id, BookChunk.ContentType.NORMAL);

        SQLiteDatabase db = app.getLedgerDatabaseByName(book.id);
        List<BookChunk> chunks = BookChunkDao.listUnsynced(db, book.id);
        if (chunks == null || chunks.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < chunks.size(); ) {
            BookChunk chunk = chunks.get(i);

            ChunkCommitRequest request = new ChunkCommitRequest();
            request.setUserId(userId);
            request.encodeParam(token);
            request.setCache(chunk);

            while (true) {
                ApiResult<BookChunk> result = Transport.executeSync(request);
                int code = result.getMessageResId();
                if (code > 0) {
                    return code;
                }

                if (result.bizCode == 200) {
                    // Keep the local merged flag, since the server's copy replaces the row.
                    result.data.merged = chunk.merged;
                    BookChunkDao.update(db, result.data);
                } else if (result.bizCode == 452) {
                    //452：不做处理，继续下一条
                } else if (result.bizCode == 451) {//451：本地生成新id后重试
                    String oldChunkId = chunk.id;
                    String chunkId = BookChunkDao.generateUniqueId(db);
                    // The row is renamed before the retry, so the local table and the resent chunk
                    // share the new id.
                    db.execSQL("update AccountBookChunk set id=? where id=?", new Object[]{chunkId, oldChunkId});
                    chunk.id = chunkId;
                    request.setCache(chunk);
                    request.setRetryPolicy(new RetryPolicy());
                    continue;
                } else if (result.bizCode == 403) {
                    return 0;
                } else {
                    return R.string.sync_failed;
                }

                break;
            }

            i++;
        }

        return 0;
    }

    /**
     * Uploads books that exist only locally. Each book is first recorded as processed and flagged
     * as changed, so syncActiveBooks picks it up. Its cover and logo are then uploaded, and a
     * failure is only logged and leaves those ids unset. The book is added on the server: on 200
     * it is marked online, and on 451 it gets a new id and is retried. Any other code, or any
     * exception, fails the sync.
     */
    private int pushBooks() {
        List<AccountBook> bookList = AccountBookDao.queryNotOnline(app.getDefaultDatabase());
        if (bookList == null || bookList.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < bookList.size(); ) {
            AccountBook accountBook = bookList.get(i);

            if (!processedBookIds.contains(accountBook.id)) {
                processedBookIds.add(accountBook.id);
                app.getAccount().setAccountBookDataChanged(accountBook.id, true);
            }

            try {
                try {
                    if (!TextUtils.isEmpty(accountBook.coverUri)) {
                        // Uri.getPath turns the stored file URI into the path the uploader reads.
                        String coverPath = Uri.parse(accountBook.coverUri).getPath();
                        String coverFileId = CloudImageUtils.uploadImage(app, coverPath);
                        accountBook.coverId = coverFileId;
                    }
                    if (!TextUtils.isEmpty(accountBook.logoUri)) {
                        String logoPath = Uri.parse(accountBook.logoUri).getPath();
                        String logoId = CloudImageUtils.uploadImage(app, logoPath);
                        accountBook.logoId = logoId;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                AddAccountBookRequest request = new AddAccountBookRequest();
                request.setUserId(userId);
                request.encodeParam(token);
                request.setCache(accountBook);


                while (true) {
                    ApiResult<Void> result = Transport.executeSync(request);
                    int code = result.getMessageResId();
                    if (code > 0) {
                        return code;
                    }

                    if (result.bizCode == 200) {
                        accountBook.online = true;
                        AccountBookDao.update(app.getDefaultDatabase(), accountBook);
                    } else if (result.bizCode == 451) {
                        // On an id clash, everything keyed by the old id moves to the new one: the
                        // book row, its chunk files, the chunks' book id and the current-book
                        // setting.
                        String oldBookId = accountBook.id;
                        String newBookId = AccountBookDao.generateUniqueId(app.getDefaultDatabase());
                        accountBook.id = newBookId;
                        AccountBookDao.updateById(app.getDefaultDatabase(), accountBook, oldBookId);
                        // 迁移文件
                        AccountBookFiles.moveAccountBookChunk(app, userId, oldBookId, newBookId);

                        // 迁移所属账本
                        BookChunkDao.reassignBook(app.getLedgerDatabaseByName(newBookId), newBookId);

                        if (oldBookId.equals(app.getAccount().getCurrentAccountBookId())) {
                            app.getAccount().setCurrentAccountBookId(newBookId);
                        }

                        request.setCache(accountBook);
                        continue;
                    } else {
                        return R.string.sync_failed;
                    }
                    break;
                }

                i++;

            } catch (Exception e) {
                e.printStackTrace();
                return R.string.sync_failed;
            }
        }

        return 0;
    }

    private void removeBook(AccountBook book) {
        AccountBookDao.deleteById(app.getDefaultDatabase(), book.id);
        BookMemberDao.deleteByBookId(app.getDefaultMemberDatabase(), book.id);
    }

    /**
     * Makes the server's book list authoritative for online books. A local online book missing
     * from that list is deleted together with its members, and an empty or null list deletes them
     * all. Each server book is then saved as online; books new to this device are recorded as
     * processed and flagged. Local image URIs are kept when the file ids match.
     */
    private int pullBooks() {
        GetAccountBooksRequest request = new GetAccountBooksRequest();
        request.setUserId(userId);
        request.encodeParam(token);

        ApiResult<List<AccountBook>> result = Transport.executeSync(request);
        int code = result.getMessageResId();
        if (code > 0) {
            return code;
        }

        if (result.bizCode != 200 && result.bizCode != 201) {
            return R.string.sync_failed;
        }

        List<AccountBook> serverBookList = result.data;

        List<AccountBook> localBookList = AccountBookDao.queryOnline(app.getDefaultDatabase());
        if (localBookList != null && !localBookList.isEmpty()) {//移除服务器端不存在的账本
            for (int i = 0; i < localBookList.size(); i++) {
                AccountBook localBook = localBookList.get(i);

                // Membership uses AccountBook equality. Books that are not yet online are never
                // removed here, because only online books are queried.
                if (serverBookList == null || serverBookList.isEmpty() || !serverBookList.contains(localBook)) {
                    removeBook(localBook);
                }
            }
        }

        if (serverBookList == null || serverBookList.isEmpty()) {
            return 0;
        }

        for (int i = 0; i < serverBookList.size(); i++) {
            AccountBook remoteBook = serverBookList.get(i);
            remoteBook.online = true;

            AccountBook localBook = AccountBookDao.queryById(app.getDefaultDatabase(), remoteBook.id);

            // Only books new on this device are added, so that syncActiveBooks pulls their chunks
            // in this same run.
            if (localBook == null && !processedBookIds.contains(remoteBook.id)) {
                processedBookIds.add(remoteBook.id);
                app.getAccount().setAccountBookDataChanged(remoteBook.id, true);
            }

            if (localBook != null) {
                // An unchanged file id means the local image is still current, so its URI is kept
                // rather than lost on save.
                if (TextUtils.equals(localBook.coverId, remoteBook.coverId)) {
                    remoteBook.coverUri = localBook.coverUri;
                }
                if (TextUtils.equals(localBook.logoId, remoteBook.logoId)) {
                    remoteBook.logoUri = localBook.logoUri;
                }
            }

            AccountBookDao.save(app.getDefaultDatabase(), remoteBook);

            // Runs after the save. An old image file is deleted only when its id changed and its
            // path lies inside the app's image directory; files elsewhere are left alone.
            if (localBook != null) {
                if (!TextUtils.equals(localBook.coverId, remoteBook.coverId)
                        && !TextUtils.isEmpty(localBook.coverUri) && ImageStorage.isInImageDir(app, Uri.parse(localBook.coverUri).getPath())) {
                    try {
                        FileUtils.deleteFile(Uri.parse(localBook.coverUri).getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.equals(localBook.logoId, remoteBook.logoId)
                        && !TextUtils.isEmpty(localBook.logoUri) && ImageStorage.isInImageDir(app, Uri.parse(localBook.logoUri).getPath())) {
                    try {
                        FileUtils.deleteFile(Uri.parse(localBook.logoUri).getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        return 0;
    }

    private void hideState() {
        if (cancelled) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.dismissMessageDialog();
            }
        });
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.sync_description);
    }

    /**
     * Posted to the main thread and shown through the application context, so it works with or
     * without an activity.
     */
    public void showToast(final int msgResId) {
        if (cancelled) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app.getApplicationContext(), msgResId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The steps run in a fixed order and share userId, token and processedBookIds. On any failure
     * the dialog is hidden, the message is toasted and reported through notifyProgress, and the
     * method returns without notifyComplete or executeNext. Only full success records the sync
     * time and starts the next task.
     */
    @Override
    public void run() {
        try {
            if (!KeyboardUtils.isNetworkAvailable(app)) {
                showToast(R.string.app_no_network);
                notifyProgress(R.string.app_no_network);
                return;
            }

            if (!app.getSettings().isLoggedIn()) {
                showToast(R.string.app_no_login);
                notifyProgress(R.string.app_no_login);
                return;
            }

            userId = app.getSettings().getUserId();
            token = app.getSettings().getToken();
            // Cleared so that books processed in an earlier run do not count as busy now.
            processedBookIds.clear();
            showState(R.string.sync_running);

            int code;

            //调用顺序：先pushBooks而后pullBooks
            code = pushBooks();
            if (code > 0) {
                hideState();
                showToast(code);
                notifyProgress(code);
                // Runs after the hide and toast posts, so the dialog is dismissed before the login
                // screen opens.
                handleUnauthorized(code);
                return;
            }

            code = pullBooks();
            if (code > 0) {
                hideState();
                showToast(code);
                notifyProgress(code);
                handleUnauthorized(code);
                return;
            }

            // 同步账本
            code = syncActiveBooks();
            if (code > 0) {
                hideState();
                showToast(code);
                notifyProgress(code);
                handleUnauthorized(code);
                return;
            }

            hideState();
            app.getAccount().setLastSyncTime(System.currentTimeMillis());
            showToast(R.string.sync_success);

            notifyComplete();
            executeNext();

        } catch (Exception e) {
            e.printStackTrace();
            hideState();
            showToast(R.string.sync_failed);
            notifyProgress(R.string.sync_failed);
        }
    }
}
