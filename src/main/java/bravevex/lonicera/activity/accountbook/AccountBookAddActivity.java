/*
 * Lets the user create a new account book or edit an existing one, keeping every edit in a single
 * AccountBook field that survives recreation through the saved instance state. onCreate restores
 * or builds that book, then wires the views, whose text watchers, type dialog, currency chooser
 * and image picker write straight into it. A picked image is cropped on a background task into a
 * cover temp file and a logo temp file. The save button then starts one of three background tasks:
 * local save, upload of a new book, or update of an online book. On success each task copies temp
 * pictures into the image directory, stores the book through AccountBookDao and finishes the
 * screen.
 */
package bravevex.lonicera.activity.accountbook;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.image2.ImageCropHelper;
import bravevex.android.sdk.image2.ImagePicker;
import bravevex.android.sdk.image2.PickCallback;
import bravevex.android.sdk.network.ApiResult;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.image.AppDirectories;
import bravevex.lonicera.image.ImageStorage;
import bravevex.lonicera.model.Currencies;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.accountbook.AddAccountBookRequest;
import bravevex.lonicera.accountbook.UpdateAccountBookRequest;
import bravevex.lonicera.request.document.CloudImageUtils;
import bravevex.lonicera.storage.accountbook.AccountBook;
import bravevex.lonicera.storage.accountbook.AccountBookDao;
import bravevex.lonicera.storage.accountbook.AccountBookType;
import bravevex.lonicera.accountbook.chunk.BookChunk;
import bravevex.lonicera.database.AccountBookInitializer;
import bravevex.lonicera.database.SyncManager;
import bravevex.lonicera.template.AccountBookTemplate;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.IdGenerator;
import bravevex.android.sdk.image.ImageLoader;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.LocaleUtils2;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.util2.ViewUtils;
import bravevex.lonicera.widget.CircleImageView;
import bravevex.lonicera.widget.ListDialog2;

/**
 * 新增账本界面
 */
public class AccountBookAddActivity extends TitleActivity {
    /**
     * Requested before a gallery pick, while the camera option below asks for the camera together
     * with both storage permissions.
     */
    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] cameraPermissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ImageView coverView;
    private CircleImageView logoView;
    private EditText nameEdit;
    private TextView typeView;
    private EditText descriptionEdit;
    private TextView currencyView;
    private ListDialog2 pictureDialog;
    private ListDialog2 typeDialog;
    private PermissionRequester permissionHelper;
    private ImagePicker imagePicker;
    /**
     * Single source of truth for the form: watchers, dialogs and tasks all write here, and
     * onDataRefreshed reads from it to redraw the views.
     */
    private AccountBook book = null;
    /**
     * Receives the image picker's outcome. A returned Uri starts CropImageTask, and a null Uri is
     * ignored.
     */
    private PickCallback imagePickListener = new PickCallback() {
        @Override
        public void onCancel() {
            showToast(R.string.com_cancelled);
        }

        @Override
        public void onUriSelected(Uri resultUri) {
            if (resultUri != null) {
                // Cropping decodes and writes bitmaps, so it runs off the main thread and reports
                // back in CropImageTask.onPostExecute.
                new CropImageTask(resultUri).execute();
            }
        }

        @Override
        public void onPathSelected(String resultPath) {
            showToast(resultPath);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionHelper = new PermissionRequester(this);
        imagePicker = new ImagePicker(this);
        imagePicker.setPickCallback(imagePickListener);

        setContentView(R.layout.accountbook_add);

        // loadBook must run before initViews, because initViews reads book.id to pick the title
        // and its listeners write into book.
        loadBook(savedInstanceState);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pictureDialog != null) {
            pictureDialog.dismiss();
        }
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        // A screen that is only rebuilt keeps the cropped pictures that its saved book points at.
        if (isFinishing()) {
            AppDirectories.clearTempFiles(getApplicationContext());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // loadBook reads this key first, so edits made before a rotation are kept instead of being
        // rebuilt from the intent extras.
        outState.putSerializable("book", book);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionRequester fire the onGranted or onDenied callback registered
        // in showPictureDialog.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result of any request stops here, so neither the currency branch nor the
        // image picker sees it.
        if (resultCode == RESULT_CANCELED) {
            showToast(R.string.com_cancelled);
            return;
        }
        // 67 is the request code chooseCurrency passes to the chooser, so this branch handles only
        // the currency result.
        if (requestCode == 67) {
            if (resultCode == RESULT_OK && data != null) {
                List<Currency> currencies = (List<Currency>) data.getSerializableExtra("currencies");
                if (currencies != null && !currencies.isEmpty()) {
                    // Only the first returned currency is used, matching the single preselected
                    // entry chooseCurrency sends.
                    book.currencyCode = currencies.get(0).code;
                    onDataRefreshed();
                }
            }
            return;
        }

        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();
        // Redraws every field from book, so callers change book first and then call this method to
        // show the change.
        ImageLoader.displayFile(book.getCoverPath(this), coverView, null);
        ImageLoader.displayFile(book.getLogoPath(this), logoView, null);

        ViewUtils.setTextAndSelectEnd(nameEdit, book.name);
        if (book.type != null) {
            typeView.setText(book.type.getDisplayName(getApplicationContext()));
        }
        if (!TextUtils.isEmpty(book.currencyCode)) {
            Currency currency = Currencies.getCurrency(getApplicationContext(), book.currencyCode);
            currencyView.setText(currency.getLocalName(getApplicationContext()));
        }
        descriptionEdit.setText(book.description);
    }

    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        // An empty id means a book that has never been saved, so the screen is titled as new
        // rather than edit.
        setTitle(TextUtils.isEmpty(book.id) ? R.string.accountbook_new : R.string.accountbook_edit);
        ImageView saveButton = addActionButton(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        saveButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        saveButton.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(v);

                if (!checkInput()) {
                    return;
                }

                // Routes the save. An existing online book needs network and login and goes to
                // UpdateBookTask, while an offline one is saved locally as an update.
                if (!TextUtils.isEmpty(book.id)) {
                    //编辑
                    if (book.online) {
                        //在线账本
                        if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                            showToast(R.string.accountbook_edit_no_network);
                            return;
                        }
                        if (!getSettings().isLoggedIn()) {
                            showToast(R.string.accountbook_edit_no_login);
                            return;
                        }
                        new UpdateBookTask().execute();
                    } else {
                        //离线账本
                        new SaveBookTask(true).execute();
                    }
                } else {
                    //新建
                    if (KeyboardUtils.isNetworkAvailable(getApplicationContext()) && getSettings().isLoggedIn()) {
                        // A new book is uploaded only when network and login are both available,
                        // and otherwise falls back to a local save with update set to false.
                        new UploadBookTask().execute();
                    } else {
                        new SaveBookTask(false).execute();
                    }
                }
            }
        });


        coverView = (ImageView) findViewById(R.id.cover_iv);
        // The cover height is the screen width minus 64dp, divided by 1.8, the same ratio as the
        // 1440x800 crop. Example: 1080px wide at density 3 gives (1080 - 192) / 1.8 = 493px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) ((getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(getApplicationContext(), 64)) / 1.8f));
        coverView.setLayoutParams(params);

        logoView = (CircleImageView) findViewById(R.id.logo_iv);
        logoView.setBorderWidth(DensityUtils.dpToPx(getApplicationContext(), 4));
        logoView.setBorderColor(0xFFFFFFFF);

        nameEdit = (EditText) findViewById(R.id.name_et);
        // Caps the name at 32 characters. The description field gets a 128-character cap further
        // down.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The stored name is trimmed, so a name of only spaces is empty and fails
                // checkInput.
                book.name = s.toString().trim();
            }
        });

        typeView = (TextView) findViewById(R.id.type_tv);
        currencyView = (TextView) findViewById(R.id.currency_tv);

        descriptionEdit = (EditText) findViewById(R.id.description_et);
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                book.description = s.toString().trim();
            }
        });
        descriptionEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPictureDialog();
            }
        });

        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypeDialog();
            }
        });
        // Focus also opens the dialog, so reaching the field by keyboard navigation works like a
        // tap. The currency field below does the same.
        typeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showTypeDialog();
                }
            }
        });

        currencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCurrency();
            }
        });
        currencyView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chooseCurrency();
                }
            }
        });

    }

    /**
     * Chooses the book in this order: saved state, then a template from the intent, then an
     * existing book looked up by the "id" extra, then a blank book. An id that AccountBookDao
     * cannot find falls through to a blank book.
     */
    private void loadBook(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            book = (AccountBook) savedInstanceState.getSerializable("book");
        }
        if (book != null) {
            return;
        }

        // A template only seeds the name, description and type. The book keeps no id, so saving it
        // takes the new-book path.
        AccountBookTemplate template = (AccountBookTemplate) getIntent().getSerializableExtra("template");
        String sharedAccountBookId = getIntent().getStringExtra("id");
        if (template != null) {
            this.book = new AccountBook();
            this.book.name = template.name;
            this.book.description = template.description;
            this.book.type = template.type;
        } else if (!TextUtils.isEmpty(sharedAccountBookId)) {
            AccountBook sharedAccountBook = AccountBookDao.queryById(getDefaultDatabase(), sharedAccountBookId);
            if (sharedAccountBook != null) {
                this.book = sharedAccountBook;
            }
        }

        if (this.book == null) {
            this.book = new AccountBook();
        }

        // Defaults fill only what is still missing, so a loaded book keeps its own currency and
        // type. A blank book gets the locale currency and STANDARD.
        if (TextUtils.isEmpty(this.book.currencyCode)) {
            this.book.currencyCode = LocaleUtils2.getLocaleCurrencyCode(getApplicationContext());
        }
        if (this.book.type == null) {
            this.book.type = AccountBookType.STANDARD;
        }
    }

    /**
     * 删除已上传的图片
     */
    private void deleteUploadedImages(String coverId, String logoId) {
        // Removes both cloud images by the ids the server book held before an update replaced
        // them.
        CloudImageUtils.deleteImage(getApplicationContext(), coverId);
        CloudImageUtils.deleteImage(getApplicationContext(), logoId);
    }

    /**
     * 上传封面和头像图片
     */
    private void cacheImageFiles() throws Exception {
        // Uploads nothing unless both the cover and the logo uri are set. CropImageTask always
        // sets the two together.
        if (TextUtils.isEmpty(book.coverUri)) {
            return;
        }
        if (TextUtils.isEmpty(book.logoUri)) {
            return;
        }

        // The uris are file uris built by Uri.fromFile, so getPath yields the local file that is
        // uploaded. The returned ids are stored on the book and sent with the request.
        String coverPath = Uri.parse(book.coverUri).getPath();
        book.coverId = CloudImageUtils.uploadImage(getApplicationContext(), coverPath);

        String logoPath = Uri.parse(book.logoUri).getPath();
        book.logoId = CloudImageUtils.uploadImage(getApplicationContext(), logoPath);
    }

    /**
     * 将缩放裁剪后的图片文件复制到本地图片目录
     */
    private void copyImagesLocally() throws IOException {
        // Moves the pictures out of the temp directory, which onDestroy clears once the screen
        // finishes, into the image directory where the saved book can keep pointing at them.
        if (TextUtils.isEmpty(book.coverUri)) {
            return;
        }
        if (TextUtils.isEmpty(book.logoUri)) {
            return;
        }

        String coverPath = Uri.parse(book.coverUri).getPath();
        // A picture already in the image directory is left alone, so saving an edited book without
        // a new picture copies nothing.
        if (!ImageStorage.isInImageDir(getApplicationContext(), coverPath)) {
            // The new file name is a generated id plus the extension of the original uri. The
            // book's uri is then rewritten to the copy.
            File coverFile = ImageStorage.getImageFile(getApplicationContext(), IdGenerator.generateId() + "" + bravevex.lonicera.util2.ImageUtils.getUriExtension(Uri.parse(book.coverUri)));
            FileUtils.copyFile(coverPath, coverFile.getAbsolutePath());
            book.coverUri = Uri.fromFile(coverFile).toString();
        }

        String logoPath = Uri.parse(book.logoUri).getPath();
        if (!ImageStorage.isInImageDir(getApplicationContext(), logoPath)) {
            File logoFile = ImageStorage.getImageFile(getApplicationContext(), IdGenerator.generateId() + "" + bravevex.lonicera.util2.ImageUtils.getUriExtension(Uri.parse(book.logoUri)));
            FileUtils.copyFile(logoPath, logoFile.getAbsolutePath());
            book.logoUri = Uri.fromFile(logoFile).toString();
        }
    }

    /**
     * 选择币种
     */
    private void chooseCurrency() {
        // The current currency is sent as the preselected entry. The choice comes back through
        // onActivityResult under request code 67.
        Currency currentCurrency = Currencies.getCurrency(getApplicationContext(), book.currencyCode);
        ArrayList<Currency> currencies = new ArrayList<Currency>();
        currencies.add(currentCurrency);
        ActivityNavigator.openCurrencyChooserForResult(this, 67, false, 1, currencies);
    }

    /**
     * 显示头像和封面选择对话框
     */
    private void showPictureDialog() {
        // The dialog is built once and reused, and onDestroy dismisses it.
        if (pictureDialog == null) {
            pictureDialog = new ListDialog2(this);
            pictureDialog.setTitle(R.string.com_picture_option);
            pictureDialog.addItem(getString(R.string.com_gallery), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each option asks for its permissions before opening the picker. A denial
                    // shows a toast and opens nothing.
                    permissionHelper.requestWithCallback(storagePermissions, new PermissionRequester.Callback() {
                        @Override
                        public void onGranted() {
                            // Crop options are set again on every pick, so the picker always crops
                            // to the 1440:800 ratio before onUriSelected.
                            imagePicker.setCropOptions(createImageOptions());
                            imagePicker.pickFromGallery(1);
                        }

                        @Override
                        public void onDenied() {
                            showToast(R.string.com_lack_storage_permission);
                        }
                    });
                }
            });
            pictureDialog.addItem(getString(R.string.com_camera), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    permissionHelper.requestWithCallback(cameraPermissions, new PermissionRequester.Callback() {
                        @Override
                        public void onGranted() {
                            imagePicker.setCropOptions(createImageOptions());
                            imagePicker.takePhoto();
                        }

                        @Override
                        public void onDenied() {
                            showToast(R.string.com_lack_camera_or_storage_permission);
                        }
                    });
                }
            });
        }

        pictureDialog.show();
    }

    /**
     * 账本类型选择
     */
    private void showTypeDialog() {
        // Lists one item per AccountBookType value, in enum order. Picking an item writes the type
        // into book and redraws the form.
        if (typeDialog == null) {
            typeDialog = new ListDialog2(this);
            typeDialog.setTitle(R.string.accountbook_type);
            final AccountBookType[] types = AccountBookType.values();
            for (int i = 0; i < types.length; i++) {
                // Copies the loop counter into a final local because the anonymous listener cannot
                // capture i.
                final int index = i;
                String name = types[i].getDisplayName(getApplicationContext());
                typeDialog.addItem(name, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        book.type = types[index];
                        onDataRefreshed();
                    }
                });
            }
            typeDialog.setCancelable(true);
            typeDialog.setCanceledOnTouchOutside(true);
        }
        typeDialog.show();
    }

    /**
     * 检查账本信息是否合法
     *
     * @return true - 合法; false - 不合法
     */
    private boolean checkInput() {
        // Both the name and the description are required. Each failure shows its hint as a toast
        // and stops the save.
        if (TextUtils.isEmpty(book.name)) {
            showToast(R.string.accountbook_name_hint);
            return false;
        }

        if (TextUtils.isEmpty(book.description)) {
            showToast(R.string.accountbook_description_hint);
            return false;
        }

        return true;
    }

    /**
     * Builds fresh crop settings for each pick: cropping is on, with a 1440:800 ratio and a
     * maximum output of 1440x800 pixels.
     */
    private ImageCropHelper createImageOptions() {
        ImageCropHelper options = new ImageCropHelper(getApplicationContext());
        options.cropEnabled = true;
        options.keepAspect = false;
        ImageCropHelper.CropParams cropParams = new ImageCropHelper.CropParams();
        cropParams.aspectRatioX = 1440;
        cropParams.aspectRatioY = 800;
        cropParams.maxSizeX = 1440;
        cropParams.maxSizeY = 800;
        options.cropParams = cropParams;
        return options;
    }


    /**
     * Opens the database named by book.id, imports the initial data and then runs a sync of INIT
     * content. book.id must already be assigned, which is why only the new-book save paths call
     * this after the id is set.
     */
    private void setBitmapCache(AccountBook book) {
        SQLiteDatabase newDB = getDatabase(book.id);
        AccountBookInitializer.importInitialData(getApplicationContext(), book, newDB);
        SyncManager.syncAll((LoniceraApplication) getApplication(), getSettings().getUserId(), book.id, BookChunk.ContentType.INIT);
    }

    /**
     * 压缩裁剪封面和头像图片文件
     */
    private class CropImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the picked file, the extension that decides both the temp file names and the
         * compress format, the two output files, and any error raised on the worker thread for
         * onPostExecute to read.
         */
        private Uri sourceUri;
        private String extension;
        private Bitmap.CompressFormat format;
        private final int quality = 38;
        private File coverFile;
        private File logoFile;
        private Exception error;


        public CropImageTask(Uri uri) {
            this.sourceUri = uri;
            this.extension = bravevex.lonicera.util2.ImageUtils.getUriExtension(uri);
            this.format = bravevex.lonicera.util2.ImageUtils.parseCompressFormat(extension);
        }

        /**
         * Cuts a centered region with the target's aspect ratio and no scaling, at most the target
         * size. Example: a 2000x1000 source for 1440x800 gives ratio 1.8 against 2.0, so ch = 800
         * and cw = 1440, taken from (280, 100).
         */
        private Bitmap cropCenter(Bitmap source, int targetWidth, int targetHeight) {
            float targetScale = (float) targetWidth / (float) targetHeight;
            float sourceScale = source.getWidth() / (float) source.getHeight();
            int cw, ch;
            // A source wider than the target is limited by height, and a narrower one by width.
            // Example: a 600x400 source for the cover gives cw = 600 and ch = (int)(600 / 1.8) =
            // 333.
            if (sourceScale >= targetScale) {
                ch = Math.min(targetHeight, source.getHeight());
                cw = (int) (targetScale * ch);
            } else {
                cw = Math.min(targetWidth, source.getWidth());
                ch = (int) (cw / targetScale);
            }
            return Bitmap.createBitmap(source, (source.getWidth() - cw) / 2, (source.getHeight() - ch) / 2, cw, ch);
        }

        private File saveCover(Bitmap cover) throws IOException {
            // The timestamp in the name keeps each crop in a separate temp file, so a second pick
            // does not overwrite the first file while the book may still point at it.
            File coverFile = AppDirectories.createTempFile(getApplicationContext(), "cover-" + System.currentTimeMillis() + "." + extension);
            bravevex.lonicera.util2.ImageUtils.saveBitmap(cover, coverFile, format, quality);
            return coverFile;
        }

        private File saveLogo(Bitmap logo) throws IOException {
            File logoFile = AppDirectories.createTempFile(getApplicationContext(), "logo-" + System.currentTimeMillis() + "." + extension);
            bravevex.lonicera.util2.ImageUtils.saveBitmap(logo, logoFile, format, quality);
            return logoFile;
        }

        @Override
        protected void onPreExecute() {
            showMessageDialog(R.string.accountbook_edit_crop_image);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // An undecodable file sets error and returns early, so onPostExecute keeps the old
            // pictures and shows the crop error.
            Bitmap source = BitmapFactory.decodeFile(sourceUri.getPath());
            if (source == null) {
                error = new IOException("cannot decode " + sourceUri);
                return null;
            }
            // Both images come from the same source: a centered 1440x800 cover and a centered
            // 512x512 logo, the latter cut from (744, 244) for a 2000x1000 source.
            Bitmap cover = cropCenter(source, 1440, 800);
            Bitmap logo = cropCenter(source, 512, 512);
            try {
                coverFile = saveCover(cover);
                logoFile = saveLogo(logo);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }

            // The crops are recycled once written to disk, since only the saved files are used
            // afterwards.
            if (cover != null) {
                cover.recycle();
            }
            if (logo != null) {
                logo.recycle();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void temp) {
            dismissMessageDialog();
            if (error != null) {
                showToast(R.string.accountbook_edit_crop_image_error);
                return;
            }
            // Both uris are replaced together, matching the both-or-nothing checks in
            // cacheImageFiles and copyImagesLocally.
            book.coverUri = Uri.fromFile(coverFile).toString();
            book.logoUri = Uri.fromFile(logoFile).toString();
            // The archived flag marks that the pictures changed, and UpdateBookTask checks it to
            // decide whether to upload new images and delete the old ones.
            book.archived = true;
            onDataRefreshed();
        }
    }

    /**
     * 将账本保存在本地
     */
    private class SaveBookTask extends AsyncTask<Void, Void, Void> {
        /**
         * resultCode 0 means no error, and a positive value is a string resource shown as a toast.
         * update selects between editing an existing book and creating one.
         */
        private int resultCode = 0;
        private boolean success = false;
        private boolean update = false;

        public SaveBookTask(boolean update) {
            this.update = update;
        }

        private void saveLocally() throws IOException {
            // Identity fields are set only for a book without an id, so an edit keeps its original
            // id, owner and creation time.
            if (TextUtils.isEmpty(book.id)) {
                //新建账本
                book.id = AccountBookDao.generateUniqueId(getDefaultDatabase());
                book.userId = getSettings().getUserId();
                book.createTime = System.currentTimeMillis();
                book.online = false;
            }
            book.updateTime = System.currentTimeMillis();
            // Copying runs before saving, so the stored row points at files in the image directory
            // rather than at temp files.
            copyImagesLocally();
            AccountBookDao.save(getDefaultDatabase(), book);
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The flags are reset at the start of each run, so onPostExecute reads only this run's
            // outcome.
            resultCode = 0;
            success = false;
            try {
                saveLocally();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
                resultCode = R.string.accountbook_io_error;
            }

            // Only a newly created book gets its own database set up, and only after the local
            // save succeeded.
            if (!update && success) {
                setBitmapCache(book);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void temp) {
            dismissLoadingDialog();
            if (resultCode > 0) {
                showToast(resultCode);
                return;
            }

            if (success) {
                if (update) {
                    showToast(R.string.accountbook_updated);
                    // An edit refreshes the data before finishing. A new offline book only shows
                    // its toast.
                    refreshData(true);
                } else {
                    showToast(R.string.accountbook_offline_added);
                }
                finish();
            }
        }
    }

    /**
     * 上传新建账本
     */
    private class UploadBookTask extends AsyncTask<Void, Void, Void> {
        /**
         * Same result convention as SaveBookTask: a positive resultCode is the string resource of
         * the error.
         */
        private int resultCode = 0;
        private boolean success = false;

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            resultCode = 0;
            success = false;
            try {
                // Images go up before the book is created on the server, so the request already
                // carries the cloud image ids. An upload failure stops before any id is assigned.
                cacheImageFiles();
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = R.string.accountbook_upload_image_error;
                return null;
            }

            // The id is generated locally and sent to the server, which may reject it and force a
            // retry below.
            book.id = AccountBookDao.generateUniqueId(getDefaultDatabase());
            book.userId = getSettings().getUserId();
            book.createTime = System.currentTimeMillis();
            book.updateTime = book.createTime;
            AddAccountBookRequest request = new AddAccountBookRequest();
            request.setUserId(getSettings().getUserId());
            request.encodeParam(getSettings().getToken());
            while (true) {
                // The book is set on the request again on every pass, so a retry sends the
                // regenerated id.
                request.setCache(book);
                ApiResult apiResult = Transport.executeSync(request);
                // A positive message resource is a transport-level failure and ends the loop
                // before bizCode is read.
                resultCode = apiResult.getMessageResId();
                if (resultCode > 0) {
                    break;
                }

                // Only on acceptance is the book marked online, copied locally, saved and given
                // its own database. success is set only when all of this finishes.
                if (apiResult.bizCode == 200) {
                    book.online = true;
                    try {
                        copyImagesLocally();
                    } catch (IOException e) {
                        e.printStackTrace();
                        resultCode = R.string.accountbook_io_error;
                        return null;
                    }
                    AccountBookDao.save(getDefaultDatabase(), book);
                    //创建本地数据库
                    setBitmapCache(book);
                    success = true;
                    break;
                } else if (apiResult.bizCode == 451) {
                    //账本ID已存在
                    AccountBookDao.deleteById(getDefaultDatabase(), book.id);
                    // A rejected id is dropped locally and replaced, and the loop sends the
                    // request again. Any bizCode other than 200 or 451 ends with the unknown-error
                    // message.
                    book.id = AccountBookDao.generateUniqueId(getDefaultDatabase());
                    continue;
                }
                resultCode = R.string.com_unknown_error;
                break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void temp) {
            dismissLoadingDialog();
            // On failure a book that never came online loses its id, so the next tap on save takes
            // the new-book branch again instead of the edit branch.
            if (resultCode > 0) {
                if (!book.online) {
                    //未创建成功，再次保存时重新新建
                    book.id = null;
                }
                showToast(resultCode);
                return;
            }

            if (success) {
                showToast(R.string.accountbook_online_added);
                finish();
            }
        }
    }

    /**
     * 更新在线账本
     */
    private class UpdateBookTask extends AsyncTask<Void, Void, Void> {
        /**
         * Same result convention as the other tasks, and like them it is started only from the
         * save button.
         */
        private int resultCode = 0;
        private boolean success = false;

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            resultCode = 0;
            success = false;

            // The replaced pictures leave the cloud only once the server book no longer refers to them.
            String oldCoverId = book.coverId;
            String oldLogoId = book.logoId;
            // Without new pictures the existing cloud ids are sent unchanged and nothing is
            // uploaded.
            if (book.archived) {
                //有更新图片
                book.coverId = null;
                // The old ids are cleared before uploading, so a failed upload leaves nothing
                // stale assigned. The originals are still held in oldCoverId and oldLogoId.
                book.logoId = null;
                try {
                    cacheImageFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                    resultCode = R.string.accountbook_upload_image_error;
                    return null;
                }
            }

            book.updateTime = System.currentTimeMillis();
            UpdateAccountBookRequest request = new UpdateAccountBookRequest();
            request.setUserId(getSettings().getUserId());
            request.encodeParam(getSettings().getToken());
            request.setCache(book);
            ApiResult apiResult = Transport.executeSync(request);
            resultCode = apiResult.getMessageResId();
            if (resultCode > 0) {
                return null;
            }

            // Old cloud pictures are deleted only after the server accepted the new ones, and only
            // when the pictures actually changed.
            if (apiResult.bizCode == 200) {
                success = true;
                if (book.archived) {
                    deleteUploadedImages(oldCoverId, oldLogoId);
                }
                try {
                    copyImagesLocally();
                } catch (IOException e) {
                    e.printStackTrace();
                    resultCode = R.string.accountbook_io_error;
                    return null;
                }
                // Unlike the new-book paths, an existing row is updated here and no database
                // initialisation runs.
                AccountBookDao.update(getDefaultDatabase(), book);
            } else if (apiResult.bizCode == 402) {
                // Each known rejection code maps to its own message, and any other code falls back
                // to the unknown-error message.
                resultCode = R.string.accountbook_not_exists;
            } else if (apiResult.bizCode == 403) {
                resultCode = R.string.app_not_allowed;
            } else {
                resultCode = R.string.com_unknown_error;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void temp) {
            dismissLoadingDialog();
            if (resultCode > 0) {
                showToast(resultCode);
                return;
            }

            if (success) {
                showToast(R.string.accountbook_updated);
                refreshData(true);
                finish();
            }
        }
    }
}
