/*
 * Shows and edits the signed-in user's profile: an avatar header above six rows for nickname, sex,
 * birthday, introduction, city and job. Rows are rebuilt from the cached UserProfile in
 * updateProfileViews, and the profile is fetched from the server only when no cached copy exists.
 * Each row click opens a dialog; confirming sends an update request, and a 200 reply writes the
 * new value into the cached profile and redraws through onDataRefreshed. Avatar changes go through
 * a permission check, the image picker with cropping, and AvatarUploadTask, which uploads off the
 * main thread and then updates the cache and local avatar file.
 */
package bravevex.lonicera.activity.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.image2.ImageCropHelper;
import bravevex.android.sdk.image2.ImagePicker;
import bravevex.android.sdk.image2.PickCallback;
import bravevex.android.sdk.network.ApiResult;
import bravevex.android.sdk.network.Transport;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.image.AppDirectories;
import bravevex.lonicera.model.Gender;
import bravevex.lonicera.model.UserProfile;
import bravevex.lonicera.request.document.CloudImageUtils;
import bravevex.lonicera.userprofile.GetUserProfileRequest;
import bravevex.lonicera.userprofile.UpdateAvatarIdRequest;
import bravevex.lonicera.userprofile.UpdateBirthdayRequest;
import bravevex.lonicera.userprofile.UpdateCityRequest;
import bravevex.lonicera.userprofile.UpdateInawordRequest;
import bravevex.lonicera.userprofile.UpdateJobRequest;
import bravevex.lonicera.userprofile.UpdateNicknameRequest;
import bravevex.lonicera.userprofile.UpdateSexRequest;
import bravevex.lonicera.util2.DensityUtils;
import bravevex.lonicera.util2.FileUtils;
import bravevex.lonicera.util2.FormatUtils;
import bravevex.lonicera.util2.ImageUtils;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.util2.PermissionRequester;
import bravevex.lonicera.widget.CircleImageView;
import bravevex.lonicera.widget.DatePickerDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog2;

/**
 * 用户资料界面
 */
public class UserProfileActivity extends TitleActivity {

    /**
     * The camera path also needs both storage permissions, so the photo file can be written and
     * read back after capture.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The gallery path needs only storage access, since no capture happens.
     */
    private static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ProfileAdapter profileAdapter;
    private ListView profileListView;
    private CircleImageView avatarView;
    /**
     * Rebuilt from scratch on every updateProfileViews call and read directly by ProfileAdapter,
     * so it always holds exactly the six rows added there.
     */
    private List<ProfileItem> profileItems = new ArrayList<ProfileItem>();

    private PermissionRequester permissionHelper;
    private ImagePicker imagePicker;
    private EditDialog nicknameDialog;
    private EditDialog inawordDialog;
    private EditDialog cityDialog;
    private EditDialog jobDialog;
    private ListDialog2 sexDialog;
    private ListDialog2 avatarOptionDialog;
    private DatePickerDialog birthdayDialog;
    /**
     * Receives the picker's outcome; only a non-null URI starts an avatar upload, and each
     * selection runs its own AvatarUploadTask.
     */
    private PickCallback imagePickCallback = new PickCallback() {

        @Override
        public void onUriSelected(Uri uri) {
            // A null URI is ignored silently, with no toast and no upload.
            if (uri == null) {
                return;
            }
            new AvatarUploadTask(uri).execute();
        }

        @Override
        public void onPathSelected(String path) {
            // A plain path result is only echoed as a toast; no upload is started for it.
            showToast(path);
        }

        @Override
        public void onCancel() {
            showToast(R.string.com_cancelled);
        }
    };

    /**
     * Chooses between a network fetch and a local redraw: the server is asked only when nothing is
     * cached, the network is up and the user is logged in. In every other case, including offline
     * with an empty cache, the rows are drawn from whatever the cache holds, so empty fields show
     * their hints.
     */
    @Override
    public void onDataRefreshed() {
        super.onDataRefreshed();

        UserProfile profile = getCacheStore().getUserProfile();
        // After any update callback saves a profile, the cache is no longer null, so those later
        // calls always take the redraw branch.
        if (profile == null && KeyboardUtils.isNetworkAvailable(getApplicationContext()) && getSettings().isLoggedIn()) {
            loadProfileFromServer();
        } else {
            updateProfileViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result is answered here with a toast and never reaches the picker.
        if (resultCode == Activity.RESULT_CANCELED) {
            showToast(R.string.com_cancelled);
            return;
        }
        // Every other result is handed to the picker, which matches its own request codes and then
        // calls imagePickCallback.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must exist before any avatar option is tapped, because
        // onRequestPermissionsResult forwards to it unconditionally.
        permissionHelper = new PermissionRequester(this);
        imagePicker = new ImagePicker(this);
        imagePicker.setPickCallback(imagePickCallback);

        setContentView(R.layout.user_profile);
        initViews();
    }

    /**
     * Each dialog may or may not have been created, so each is null-checked before being dismissed
     * with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (nicknameDialog != null) {
            nicknameDialog.dismiss();
        }
        if (inawordDialog != null) {
            inawordDialog.dismiss();
        }
        if (cityDialog != null) {
            cityDialog.dismiss();
        }
        if (jobDialog != null) {
            jobDialog.dismiss();
        }
        if (sexDialog != null) {
            sexDialog.dismiss();
        }
        if (birthdayDialog != null) {
            birthdayDialog.dismiss();
        }
        if (avatarOptionDialog != null) {
            avatarOptionDialog.dismiss();
        }
    }

    /**
     * Forwards the system reply so the helper can run the onGranted or onDenied callback
     * registered in requestWithCallback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Fetches the profile with the stored user id and token, shows a loading dialog until the
     * request completes, and on a 200 reply with a body caches it and redraws.
     */
    private void loadProfileFromServer() {
        showLoadingDialog();
        GetUserProfileRequest getUserInfoRequest = new GetUserProfileRequest(this);
        getUserInfoRequest.setUserId(getSettings().getUserId());
        getUserInfoRequest.encodeParam(getSettings().getToken());
        // onComplete dismisses the loading dialog shown at the start of this method, whatever the
        // business result.
        getUserInfoRequest.setCallback(getUserInfoRequest.new ActivityCallback(this) {

            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int bizCode, UserProfile result) {
                // A 200 code alone is not enough; a null profile body is reported as an unknown
                // error and the cache is left unchanged.
                if (bizCode == 200 && result != null) {
                    getCacheStore().saveUserProfile(result);
                    updateProfileViews();
                } else {
                    showToast(R.string.app_unknown_error);
                }
            }

        });
        Transport.enqueue(getUserInfoRequest);
    }

    /**
     * Rebuilds the avatar and the six rows from the current cache and then notifies the adapter;
     * it needs initViews to have run first, since it uses avatarView and profileAdapter.
     */
    final void updateProfileViews() {
        profileItems.clear();
        final UserProfile profile = getCacheStore().getUserProfile();
        // The avatar is taken from the locally saved file URI written by the upload task; an empty
        // or missing URI falls back to the default drawable.
        if (profile != null && !TextUtils.isEmpty(profile.avatarUri)) {
            avatarView.setImageURI(Uri.parse(profile.avatarUri));
        } else {
            avatarView.setImageResource(R.drawable.ic_avatar_default);
        }

        // Each listener receives the clicked item, so text editors open prefilled with the value
        // currently shown in that row.
        ItemClickListener nicknameListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showNicknameDialog(item.value);
            }
        };

        ItemClickListener inawordListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showInawordDialog(item.value);
            }
        };

        ItemClickListener cityListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showCityDialog(item.value);
            }
        };

        ItemClickListener jobListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showJobDialog(item.value);
            }
        };

        ItemClickListener sexListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                showSexDialog();
            }
        };

        // The picker opens on the stored birthday when one is set; otherwise it opens on today's
        // date.
        ItemClickListener birthdayListener = new ItemClickListener() {
            @Override
            public void onItemClick(ProfileItem item) {
                long birthday = System.currentTimeMillis();
                // A birthday of zero or less counts as unset, the same rule the birthday row uses
                // to choose between date and hint.
                if (profile != null && profile.birthday > 0) {
                    birthday = profile.birthday;
                }
                showBirthdayPicker(birthday);
            }
        };

        // Each field adds its row in both branches, passing a null value when the field is empty
        // so the adapter shows the hint instead; the row order here is the order shown on screen.
        if (profile != null && !TextUtils.isEmpty(profile.nickname)) {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_nickname), profile.nickname,
                    getString(R.string.user_profile_nickname_hint), nicknameListener));
        } else {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_nickname), null,
                    getString(R.string.user_profile_nickname_hint), nicknameListener));
        }
        // Sex is shown by its localized name from Gender.getName; a null sex gives a hint row.
        if (profile != null && profile.sex != null) {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_sex), profile.sex.getName(getApplicationContext()),
                    getString(R.string.user_profile_sex_hint), sexListener));
        } else {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_sex), null,
                    getString(R.string.user_profile_sex_hint), sexListener));
        }
        // The birthday is shown as a locale-formatted date only when greater than zero.
        if (profile != null && profile.birthday > 0) {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_birthday), FormatUtils.formatDateWithLocale(getApplicationContext(), profile.birthday),
                    getString(R.string.user_profile_birthday_hint), birthdayListener));
        } else {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_birthday), null,
                    getString(R.string.user_profile_birthday_hint), birthdayListener));
        }
        if (profile != null && !TextUtils.isEmpty(profile.introduction)) {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_inaword), profile.introduction,
                    getString(R.string.user_profile_inaword_hint), inawordListener));
        } else {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_inaword), null,
                    getString(R.string.user_profile_inaword_hint), inawordListener));
        }
        if (profile != null && !TextUtils.isEmpty(profile.city)) {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_city), profile.city,
                    getString(R.string.user_profile_city_hint), cityListener));
        } else {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_city), null,
                    getString(R.string.user_profile_city_hint), cityListener));
        }
        if (profile != null && !TextUtils.isEmpty(profile.job)) {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_job), profile.job,
                    getString(R.string.user_profile_job_hint), jobListener));
        } else {
            profileItems.add(new ProfileItem(getString(R.string.user_profile_job), null,
                    getString(R.string.user_profile_job_hint), jobListener));
        }

        // Without this call the list would keep drawing the rows from before the clear.
        profileAdapter.notifyDataSetChanged();
    }

    /**
     * Sets up the title bar, then the list with an avatar header and a blank footer, then the
     * adapter; rows stay empty until updateProfileViews fills them.
     */
    private void initViews() {
        setTitle(R.string.user_profile);
        setSwipeBackEnabled(true);
        setMoreEnabled(false);

        profileListView = (ListView) findViewById(R.id.profile_lv);
        // The avatar sits in a list header, so tapping it opens the avatar options rather than a
        // row dialog.
        View headerView = LayoutInflater.from(this).inflate(R.layout.user_profile_list_header, null);
        avatarView = (CircleImageView) headerView.findViewById(R.id.avatar_iv);
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarOptions();
            }
        });
        profileListView.addHeaderView(headerView);

        View footerView = new View(getApplicationContext());
        // A blank footer as wide as the list and 32dp high leaves space below the last row.
        footerView.setLayoutParams(new AbsListView.LayoutParams(-1, DensityUtils.dpToPx(getApplicationContext(), 32.0F)));
        profileListView.addFooterView(footerView);

        profileAdapter = new ProfileAdapter();
        profileListView.setAdapter(profileAdapter);
    }

    /**
     * Builds the two-option avatar dialog once and reuses it on later taps; each option asks for
     * its permissions first and only picks an image once they are granted.
     */
    private void showAvatarOptions() {
        if (avatarOptionDialog == null) {
            avatarOptionDialog = new ListDialog2(this);
            avatarOptionDialog.setTitle(R.string.com_picture_option);
            avatarOptionDialog.addItem(getString(R.string.com_gallery),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Crop options are set again on every grant, so each pick gets a fresh
                            // ImageCropHelper.
                            permissionHelper.requestWithCallback(STORAGE_PERMISSIONS, new PermissionRequester.Callback() {
                                @Override
                                public void onGranted() {
                                    imagePicker.setCropOptions(createImagePickOptions());
                                    imagePicker.pickFromGallery(1);
                                }

                                @Override
                                public void onDenied() {
                                    showToast(R.string.com_lack_storage_permission);
                                }
                            });
                        }
                    }
            );

            avatarOptionDialog.addItem(getString(R.string.com_camera),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The camera option asks for camera plus storage permissions and
                            // reports a combined denial message when they are refused.
                            permissionHelper.requestWithCallback(CAMERA_PERMISSIONS, new PermissionRequester.Callback() {
                                @Override
                                public void onGranted() {
                                    imagePicker.setCropOptions(createImagePickOptions());
                                    imagePicker.takePhoto();
                                }

                                @Override
                                public void onDenied() {
                                    showToast(R.string.com_lack_camera_or_storage_permission);
                                }
                            });
                        }
                    }
            );
        }
        avatarOptionDialog.show();
    }

    /**
     * Built once with one item per Gender constant in declaration order, then reused on later
     * clicks.
     */
    private void showSexDialog() {
        if (sexDialog == null) {
            sexDialog = new ListDialog2(this);
            sexDialog.setTitle(R.string.user_profile_sex);
            Gender[] values = Gender.values();
            for (int i = 0; i < values.length; i++) {
                final int index = i;
                sexDialog.addItem(values[i].getName(getApplicationContext()),
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // List position i is sent as Gender value i + 1, so the first row
                                // maps to value 1 and the second to value 2.
                                Gender gender = Gender.fromValue(index + 1);
                                updateSex(gender);
                            }
                        }
                );
            }
            sexDialog.setCancelable(true);
            sexDialog.setCanceledOnTouchOutside(true);
        }
        sexDialog.show();
    }

    /**
     * Requests a square crop of at most 512 by 512 pixels, returned as a file or URI rather than
     * inline data, since returnData is false.
     */
    private ImageCropHelper createImagePickOptions() {
        ImageCropHelper options = new ImageCropHelper(getApplicationContext());
        options.cropEnabled = true;
        options.returnData = false;
        ImageCropHelper.CropParams cropParams = new ImageCropHelper.CropParams();
        // Equal aspect values force a square crop box, matching the 512 by 512 crop later done by
        // AvatarUploadTask.
        cropParams.aspectRatioX = 512.0F;
        cropParams.aspectRatioY = 512.0F;
        cropParams.maxSizeX = 512;
        cropParams.maxSizeY = 512;
        options.cropParams = cropParams;
        return options;
    }

    /**
     * Recreates the date picker on each call, dismissing any earlier one, and starts it on the
     * given millisecond time.
     */
    private void showBirthdayPicker(long birthday) {
        if (birthdayDialog != null) {
            birthdayDialog.dismiss();
        }
        birthdayDialog = new DatePickerDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(birthday);
        // Calendar.MONTH is zero-based, and the listener below passes the month straight back into
        // Calendar.set, so both directions use the same numbering.
        birthdayDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        birthdayDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth) {
                birthdayDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                // set(year, month, day) changes only those three fields, so the saved millis keep
                // the current time of day from getInstance.
                calendar.set(year, month, dayOfMonth);
                updateBirthday(calendar.getTimeInMillis());
            }
        });
        birthdayDialog.show();
    }

    /**
     * Sends the chosen gender; on a 200 reply it stores it in the cached profile, creating an
     * empty profile if none is cached, and redraws.
     */
    private void updateSex(final Gender gender) {
        showLoadingDialog();
        UpdateSexRequest updateSexRequest = new UpdateSexRequest();
        updateSexRequest.setUserId(getSettings().getUserId());
        updateSexRequest.encodeParam(getSettings().getToken());
        updateSexRequest.setSex(gender);
        updateSexRequest.setCallback(updateSexRequest.new ActivityCallback(this) {

            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int bizCode, Void result) {
                // Any other code leaves the cache untouched, so the row keeps its old value.
                if (bizCode == 200) {
                    UserProfile profile = getCacheStore().getUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.sex = gender;
                    getCacheStore().saveUserProfile(profile);
                    onDataRefreshed();
                } else {
                    showToast(R.string.app_unknown_error);
                }
            }

        });
        Transport.enqueue(updateSexRequest);
    }

    /**
     * Same flow as updateSex, but for the birthday millis picked in showBirthdayPicker.
     */
    private void updateBirthday(final long birthday) {
        showLoadingDialog();
        UpdateBirthdayRequest updateBirthdayRequest = new UpdateBirthdayRequest();
        updateBirthdayRequest.setUserId(getSettings().getUserId());
        updateBirthdayRequest.encodeParam(getSettings().getToken());
        updateBirthdayRequest.setBirthday(birthday);
        updateBirthdayRequest.setCallback(updateBirthdayRequest.new ActivityCallback(this) {

            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int bizCode, Void result) {
                if (bizCode == 200) {
                    UserProfile profile = getCacheStore().getUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.birthday = birthday;
                    getCacheStore().saveUserProfile(profile);
                    onDataRefreshed();
                } else {
                    showToast(R.string.app_unknown_error);
                }
            }

        });
        Transport.enqueue(updateBirthdayRequest);
    }

    /**
     * Opens a fresh nickname editor, dismissing any earlier one, prefilled with the current value
     * and the cursor at its end.
     */
    private void showNicknameDialog(final String value) {
        if (nicknameDialog != null) {
            nicknameDialog.dismiss();
        }
        nicknameDialog = new EditDialog(this);
        nicknameDialog.setTitle(R.string.user_profile_nickname);
        // Input is capped at 64 characters; the introduction editor allows 128.
        nicknameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        if (!TextUtils.isEmpty(value)) {
            nicknameDialog.setText(value);
            nicknameDialog.setCursorPosition(value.length());
        }
        nicknameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input keeps the dialog open with a toast; otherwise the update is sent and
                // the dialog closes before the reply arrives.
                String inputValue = nicknameDialog.getText();
                if (TextUtils.isEmpty(inputValue)) {
                    showToast(R.string.user_profile_nickname_null);
                } else {
                    updateNickname(inputValue);
                    nicknameDialog.dismiss();
                }
            }
        });
        nicknameDialog.show();
    }

    /**
     * Same flow as showNicknameDialog, for the introduction field, with a 128-character limit.
     */
    private void showInawordDialog(final String value) {
        if (inawordDialog != null) {
            inawordDialog.dismiss();
        }
        inawordDialog = new EditDialog(this);
        inawordDialog.setTitle(R.string.user_profile_inaword);
        inawordDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        if (!TextUtils.isEmpty(value)) {
            inawordDialog.setText(value);
            inawordDialog.setCursorPosition(value.length());
        }
        inawordDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputValue = inawordDialog.getText();
                if (TextUtils.isEmpty(inputValue)) {
                    showToast(R.string.user_profile_inaword_null);
                } else {
                    updateInaword(inputValue);
                    inawordDialog.dismiss();
                }
            }
        });
        inawordDialog.show();
    }


    /**
     * Same flow as showNicknameDialog, for the city field, with a 64-character limit.
     */
    private void showCityDialog(final String value) {
        if (cityDialog != null) {
            cityDialog.dismiss();
        }
        cityDialog = new EditDialog(this);
        cityDialog.setTitle(R.string.user_profile_city);
        cityDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        if (!TextUtils.isEmpty(value)) {
            cityDialog.setText(value);
            cityDialog.setCursorPosition(value.length());
        }
        cityDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputValue = cityDialog.getText();
                if (TextUtils.isEmpty(inputValue)) {
                    showToast(R.string.user_profile_city_null);
                } else {
                    updateCity(inputValue);
                    cityDialog.dismiss();
                }
            }
        });
        cityDialog.show();
    }

    /**
     * Same flow as showNicknameDialog, for the job field, with a 64-character limit.
     */
    private void showJobDialog(final String value) {
        if (jobDialog != null) {
            jobDialog.dismiss();
        }
        jobDialog = new EditDialog(this);
        jobDialog.setTitle(R.string.user_profile_job);
        jobDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        if (!TextUtils.isEmpty(value)) {
            jobDialog.setText(value);
            jobDialog.setCursorPosition(value.length());
        }
        jobDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputValue = jobDialog.getText();
                if (TextUtils.isEmpty(inputValue)) {
                    showToast(R.string.user_profile_job_null);
                } else {
                    updateJob(inputValue);
                    jobDialog.dismiss();
                }
            }
        });
        jobDialog.show();
    }

    /**
     * Sends the new nickname; the cache is changed only on a 200 reply, so a rejected name leaves
     * the old one displayed.
     */
    private void updateNickname(final String value) {
        showLoadingDialog();
        UpdateNicknameRequest updateNicknameRequest = new UpdateNicknameRequest();
        updateNicknameRequest.setUserId(getSettings().getUserId());
        updateNicknameRequest.encodeParam(getSettings().getToken());
        // The text is passed through encryptValue rather than a plain setter, as are the
        // introduction, city, job and avatar values.
        updateNicknameRequest.encryptValue(value);
        updateNicknameRequest.setCallback(updateNicknameRequest.new ActivityCallback(this) {

            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int bizCode, Void result) {
                if (bizCode == 200) {
                    UserProfile profile = getCacheStore().getUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.nickname = value;
                    getCacheStore().saveUserProfile(profile);
                    onDataRefreshed();
                } else if (bizCode == 450) {
                    // the nickname is already taken
                    showToast(R.string.user_profile_nickname_duplicate);
                } else {
                    showToast(R.string.app_unknown_error);
                }
            }

        });
        Transport.enqueue(updateNicknameRequest);
    }

    /**
     * Same flow as updateNickname, for the introduction, with no separate duplicate code.
     */
    private void updateInaword(final String value) {
        showLoadingDialog();
        UpdateInawordRequest updateInawordRequest = new UpdateInawordRequest();
        updateInawordRequest.setUserId(getSettings().getUserId());
        updateInawordRequest.encodeParam(getSettings().getToken());
        updateInawordRequest.encryptValue(value);
        updateInawordRequest.setCallback(updateInawordRequest.new ActivityCallback(this) {

            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int bizCode, Void result) {
                if (bizCode == 200) {
                    UserProfile profile = getCacheStore().getUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.introduction = value;
                    getCacheStore().saveUserProfile(profile);
                    onDataRefreshed();
                } else {
                    showToast(R.string.app_unknown_error);
                }
            }

        });
        Transport.enqueue(updateInawordRequest);
    }

    /**
     * Same flow as updateNickname, for the city, with no separate duplicate code.
     */
    private void updateCity(final String value) {
        showLoadingDialog();
        UpdateCityRequest updateCityRequest = new UpdateCityRequest();
        updateCityRequest.setUserId(getSettings().getUserId());
        updateCityRequest.encodeParam(getSettings().getToken());
        updateCityRequest.encryptValue(value);
        updateCityRequest.setCallback(updateCityRequest.new ActivityCallback(this) {

            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int bizCode, Void result) {
                if (bizCode == 200) {
                    UserProfile profile = getCacheStore().getUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.city = value;
                    getCacheStore().saveUserProfile(profile);
                    onDataRefreshed();
                } else {
                    showToast(R.string.app_unknown_error);
                }
            }

        });
        Transport.enqueue(updateCityRequest);
    }

    /**
     * Same flow as updateNickname, for the job, with no separate duplicate code.
     */
    private void updateJob(final String value) {
        showLoadingDialog();
        UpdateJobRequest updateJobRequest = new UpdateJobRequest();
        updateJobRequest.setUserId(getSettings().getUserId());
        updateJobRequest.encodeParam(getSettings().getToken());
        updateJobRequest.encryptValue(value);
        updateJobRequest.setCallback(updateJobRequest.new ActivityCallback(this) {

            @Override
            protected void onComplete() {
                dismissLoadingDialog();
            }

            @Override
            protected void onSuccess(int bizCode, Void result) {
                if (bizCode == 200) {
                    UserProfile profile = getCacheStore().getUserProfile();
                    if (profile == null) {
                        profile = new UserProfile();
                    }
                    profile.job = value;
                    getCacheStore().saveUserProfile(profile);
                    onDataRefreshed();
                } else {
                    showToast(R.string.app_unknown_error);
                }
            }

        });
        Transport.enqueue(updateJobRequest);
    }

    /**
     * Runs the avatar change in three steps: onPreExecute shows a progress message, doInBackground
     * crops, saves, uploads and registers the image, and onPostExecute updates the cache and local
     * files. The fields carry the background step's outputs (croppedFile, avatarUrl,
     * uploadException) to the main-thread step.
     */
    private class AvatarUploadTask extends AsyncTask<Void, Void, Void> {
        private Uri imageUri;
        private File croppedFile;

        private Bitmap.CompressFormat compressFormat;
        /**
         * JPEG-style quality on a 0 to 100 scale, passed to saveBitmap for the temporary cropped
         * file.
         */
        private final int compressQuality = 38;
        private String imageExtension;
        private Exception uploadException;
        private String avatarUrl;

        public AvatarUploadTask(Uri uri) {
            imageUri = uri;
            // The output format and file extension both come from the picked URI, so the saved
            // file keeps the source image's type.
            imageExtension = ImageUtils.getUriExtension(uri);
            compressFormat = ImageUtils.parseCompressFormat(imageExtension);
        }

        /**
         * Cuts a centered window with the target aspect ratio, no larger than the target size,
         * without scaling. For an 800x600 bitmap and a 512x512 target, the ratio 1.33 is at least
         * 1, so height = min(512, 600) = 512, width = 512, and the offsets are (144, 44).
         */
        private Bitmap cropToAspect(Bitmap bitmap, int targetWidth, int targetHeight) {
            float targetAspectRatio = (float) targetWidth / targetHeight;
            float bitmapAspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();

            int cropWidth, cropHeight;

            // A wider-than-target image is limited by height; a taller one is limited by width in
            // the else branch.
            if (bitmapAspectRatio >= targetAspectRatio) {
                cropHeight = Math.min(targetHeight, bitmap.getHeight());
                cropWidth = (int) (cropHeight * targetAspectRatio);
            } else {
                // For a 300x400 bitmap, width = min(512, 300) = 300 and height = 300, so the
                // offsets are (0, 50); images smaller than the target stay smaller.
                cropWidth = Math.min(targetWidth, bitmap.getWidth());
                cropHeight = (int) (cropWidth / targetAspectRatio);
            }

            // Halving the leftover space centers the window; integer division drops an odd pixel
            // on the left or top.
            int offsetX = (bitmap.getWidth() - cropWidth) / 2;
            int offsetY = (bitmap.getHeight() - cropHeight) / 2;

            return Bitmap.createBitmap(bitmap, offsetX, offsetY, cropWidth, cropHeight);
        }

        /**
         * Writes into the app cache directory under a timestamped name, so repeated uploads don't
         * overwrite each other's temporary files.
         */
        private File saveToFile(Bitmap bitmap) throws IOException {
            File outputFile = AppDirectories.getCacheFile(getApplicationContext(), "logo-" + System.currentTimeMillis() + "." + imageExtension);
            ImageUtils.saveBitmap(bitmap, outputFile, compressFormat, compressQuality);
            return outputFile;
        }

        /**
         * Removes the previous avatar both from cloud storage by id and from local storage by file
         * URI; each step runs only when its field is set.
         */
        private void deleteOldAvatar(UserProfile profile) {
            if (!TextUtils.isEmpty(profile.avatarId)) {
                CloudImageUtils.deleteImage(getApplicationContext(), profile.avatarId);
            }

            if (!TextUtils.isEmpty(profile.avatarUri)) {
                // avatarUri holds a file URI, so its path part points at the local copy saved by
                // onUploadResult.
                File oldFile = new File(Uri.parse(profile.avatarUri).getPath());
                if (oldFile.exists()) {
                    oldFile.delete();
                }
            }
        }

        /**
         * Runs on the background thread. Any failure is recorded in uploadException instead of
         * being thrown, so onUploadResult can report it on the main thread.
         */
        protected Void uploadAvatar(Void... params) {
            Bitmap originalBitmap = BitmapFactory.decodeFile(imageUri.getPath());
            // An unreadable or non-image file decodes to null and is recorded as an IOException
            // before any upload starts.
            if (originalBitmap == null) {
                uploadException = new IOException();
                return null;
            }
            // Crops again to at most 512x512 even after the picker's crop, so the upload is square
            // and size-limited whatever the picker returned.
            Bitmap croppedBitmap = cropToAspect(originalBitmap, 512, 512);
            try {
                croppedFile = saveToFile(croppedBitmap);
                // The value returned by the upload is kept as avatarUrl and used as both the
                // profile's avatarId and the local file name.
                avatarUrl = CloudImageUtils.uploadImage(getApplicationContext(), croppedFile.getAbsolutePath());
                UpdateAvatarIdRequest updateAvatarIdRequest = new UpdateAvatarIdRequest();
                updateAvatarIdRequest.setUserId(getSettings().getUserId());
                updateAvatarIdRequest.encodeParam(getSettings().getToken());
                updateAvatarIdRequest.encryptValue(avatarUrl);
                ApiResult apiResult = Transport.executeSync(updateAvatarIdRequest);
                // The server update counts as failed when it returns an error message resource or
                // a business code other than 200; the image may already be uploaded in that case.
                if (apiResult.getMessageResId() > 0 || apiResult.bizCode != 200) {
                    uploadException = new Exception();
                }
            } catch (Exception e) {
                e.printStackTrace();
                uploadException = e;
            } finally {
                // The cropped bitmap is released whether or not the upload succeeded.
                if (croppedBitmap != null) {
                    croppedBitmap.recycle();
                }
            }

            return null;
        }

        /**
         * Runs on the main thread after the upload. On success it copies the cropped file to the
         * avatar store, deletes the old avatar, points the profile at the new one and redraws;
         * every failure ends in a single error toast.
         */
        protected void onUploadResult(Void result) {
            dismissMessageDialog();
            UserProfile profile = getCacheStore().getUserProfile();
            // A missing cache profile is replaced by an empty one, so the new avatar fields can
            // still be saved.
            if (profile == null) {
                profile = new UserProfile();
            }
            boolean uploaded = false;
            if (uploadException != null) {
                uploadException.printStackTrace();
            } else {
                // The local copy is named after the uploaded image's id plus the original
                // extension.
                File avatarFile = AppDirectories.getAvatarFile(getApplicationContext(), avatarUrl + "." + imageExtension);
                try {
                    FileUtils.copyFileStreams(croppedFile, avatarFile);
                    // The old avatar must be deleted before avatarId and avatarUri are
                    // overwritten, because deleteOldAvatar reads those two fields to find it.
                    deleteOldAvatar(profile);
                    profile.avatarId = avatarUrl;
                    profile.avatarUri = avatarFile.toURI().toString();
                    getCacheStore().saveUserProfile(profile);
                    onDataRefreshed();
                    uploaded = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A failed upload, failed registration or failed local copy all end here with the same
            // message.
            if (!uploaded) {
                showToast(R.string.user_profile_avatar_upload_image_error);
            }
            // The temporary cropped file is deleted on success and failure alike, but only if it
            // was created.
            if (croppedFile != null) {
                croppedFile.delete();
            }
        }

        /**
         * Shown before the background work starts and dismissed first thing in onUploadResult.
         */
        @Override
        protected void onPreExecute() {
            showMessageDialog(R.string.user_profile_edit_crop_image);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return uploadAvatar(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onUploadResult(result);
        }
    }

    /**
     * One profile row: a title, the current value (null when unset) and the hint the adapter shows
     * when the value is empty, plus the click action.
     */
    private class ProfileItem {
        public String title;
        public String value;
        public ItemClickListener listener;
        public String hint;

        public ProfileItem(String title, String value, String hint, ItemClickListener listener) {
            this.title = title;
            this.value = value;
            this.hint = hint;
            this.listener = listener;
        }
    }

    /**
     * Called with the clicked row, so a handler can read the value currently shown.
     */
    public interface ItemClickListener {
        void onItemClick(ProfileItem item);
    }

    /**
     * Feeds profileItems to the list; positions are indices into that list, not counting the
     * header and footer views the ListView adds.
     */
    private final class ProfileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return profileItems.size();
        }

        @Override
        public Object getItem(int position) {
            return profileItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are; only the texts, color and click listener are
            // reset below.
            if (convertView == null) {
                convertView = LayoutInflater.from(UserProfileActivity.this).inflate(R.layout.user_profile_list_item, null);
            }
            final ProfileItem profileItem = profileItems.get(position);
            TextView nameTV = (TextView) convertView.findViewById(R.id.name_tv);
            TextView valueTV = (TextView) convertView.findViewById(R.id.value_tv);
            nameTV.setText(profileItem.title);
            // A non-empty value is drawn in the content color; otherwise a non-empty hint is drawn
            // in the hint color.
            if (!TextUtils.isEmpty(profileItem.value)) {
                valueTV.setText(profileItem.value);
                valueTV.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            } else if (!TextUtils.isEmpty(profileItem.hint)) {
                valueTV.setText(profileItem.hint);
                valueTV.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
            }
            // The listener is replaced on every bind, so a recycled view always acts on the item
            // at its current position.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (profileItem.listener != null) {
                        profileItem.listener.onItemClick(profileItem);
                    }
                }
            });
            return convertView;
        }

    }

}
