/*
 * Shows the entries of the directory in `path` as a list with a type icon per row, and creates
 * subfolders through a text dialog. `onContentReady` drives each refresh: `loadFiles` refills the
 * shared `files` list, and then the adapter is notified and the empty view is toggled. `initData`
 * must bind the views and adapter first; until it has run, the null checks in `onContentReady`
 * skip the view updates. Call `setPath`, `setFileType` and `setListener` before content is ready,
 * because `loadFiles` reads `path` and `fileType` and each row click reads `listener`. The static
 * `fileFilter` is shared by every instance and further narrows which entries appear.
 */
package bravevex.lonicera.activity.fs;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.buxiang.jizhang.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.util2.ImageUtils2;
import bravevex.lonicera.util2.KeyboardUtils;
import bravevex.lonicera.widget.EditDialog;

public class FileListFragment extends BaseFragment {
    /**
     * Static, so one filter applies to every instance of this fragment; when null, every
     * non-hidden entry is listed.
     */
    public static FileFilter fileFilter;
    private ListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;
    private EditDialog inputDialog;
    private String path;
    private FileType fileType;
    private OnFileClickListener listener;

    /**
     * Backing list for `FileAdapter`, whose positions index straight into it; `loadFiles` clears
     * and refills it on every content refresh.
     */
    private List<FileItem> files = new ArrayList<FileItem>();

    /**
     * The list is cleared first, so an empty path, a missing path or a path that is a plain file
     * leaves nothing to show and the empty view appears.
     */
    private void loadFiles() {
        files.clear();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (!file.isDirectory()) {
            return;
        }

        File[] children = file.listFiles();
        // `listFiles` returns null when the directory cannot be read; the null check then leaves
        // the list empty.
        if (children != null && children.length >= 0) {
            for (int i = 0; i < children.length; i++) {
                File child = children[i];
                if (child.isHidden()) {
                    continue;
                }

                // Hidden entries are always skipped, before the filter is even asked.
                if (fileFilter == null || fileFilter.accept(child)) {
                    files.add(new FileItem(child, false));
                }
            }
        }

        // Directories go first when `fileType` is DIRECTORY; in any other mode, including a null
        // `fileType`, files go first. Within each group, entries are ordered by name, ignoring
        // case. Example: a folder "b" and a file "A.txt" sort as b, A.txt in DIRECTORY mode and as
        // A.txt, b otherwise.
        Collections.sort(files, new Comparator<FileItem>() {

            @Override
            public int compare(FileItem a, FileItem b) {
                if (a.file.isDirectory() && !b.file.isDirectory()) {
                    if (fileType == FileType.DIRECTORY) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

                if (!a.file.isDirectory() && b.file.isDirectory()) {
                    if (fileType == FileType.DIRECTORY) {
                        return 1;
                    } else {
                        return -1;
                    }
                }

                return a.file.getName().compareToIgnoreCase(b.file.getName());
            }

        });

    }

    public void setListener(OnFileClickListener listener) {
        this.listener = listener;
    }

    /**
     * In this class the value only changes the sort order in `loadFiles`; it does not filter
     * entries.
     */
    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    @Override
    public void initViews() {
    }

    /**
     * Binds the list, clears the empty text and attaches the adapter; `onContentReady` relies on
     * these fields being set.
     */
    @Override
    public void initData() {
        listView = (ListView) findRootView(R.id.category_lv);
        emptyView = (TextView) findRootView(R.id.empty_tv);
        emptyView.setText(null);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fc_list_fragment;
    }

    /**
     * Reloads from disk and then shows either the list or the empty view, never both.
     */
    @Override
    protected void onContentReady() {
        loadFiles();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (emptyView != null && listView != null) {
            if (files.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
    }

    /**
     * Any open dialog is dismissed before a new one replaces it, so only one is tracked. Names are
     * capped at 32 characters.
     */
    public void showCreateFolderDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new EditDialog(getActivity(), true);
        inputDialog.setTitle(R.string.fs_create_file_title);
        inputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        inputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputDialog.dismiss();

                String folderName = inputDialog.getText();
                // An empty name shows the same failure toast as a failed `mkdirs`.
                if (TextUtils.isEmpty(folderName)) {
                    showToast(R.string.fs_create_file_failed);
                    return;
                }
                // `mkdirs` returns false if the folder already exists, so an existing name reports
                // failure. A name containing a separator creates the nested folders.
                File dir = new File(path, folderName);
                if (dir.mkdirs()) {
                    // On success the content is reloaded through `loadContent`.
                    loadContent();
                } else {
                    showToast(R.string.fs_create_file_failed);
                }
            }
        });
        inputDialog.show();
    }

    public static interface OnFileClickListener {
        public void onFileClick(File file);
    }

    /**
     * Pairs a file with a selection flag; `loadFiles` always creates items unselected.
     */
    public static class FileItem {
        public File file;
        public boolean selected;

        public FileItem(File file, boolean selected) {
            this.file = file;
            this.selected = selected;
        }
    }

    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A new row is inflated only when there is no recycled view to reuse.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.export_list_item, null);
            }

            ImageView folderIv = (ImageView) view.findViewById(R.id.folder_iv);
            TextView titleTv = (TextView) view.findViewById(R.id.title_tv);

            final File file = files.get(position).file;

            titleTv.setText(file.getName());

            // This local type is computed per row from the file itself; it hides the fragment's
            // `fileType` field, which only governs sorting.
            FileType fileType = FileType.fromFile(file);

            // The secondary tint is applied on every bind and then cleared for folders, images and
            // APKs, which show their own colours. Resetting it each time matters because a
            // recycled row may still carry the previous row's state.
            folderIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

            switch (fileType) {
                case DIRECTORY:
                    folderIv.clearColorFilter();
                    folderIv.setImageResource(R.drawable.ic_action_folder_closed);
                    break;
                case IMAGE:
                    folderIv.clearColorFilter();
                    // The thumbnail is decoded from disk each time the row is bound, with the
                    // arguments 96 and 96 * 96 (9216).
                    Bitmap bitmap = ImageUtils2.decodeSampledBitmap(96, 96 * 96, file.getAbsolutePath());
                    folderIv.setImageBitmap(bitmap);
                    break;
                case AUDIO:
                    folderIv.setImageResource(R.drawable.ic_audio);
                    break;
                case VIDEO:
                    folderIv.setImageResource(R.drawable.ic_video);
                    break;
                case PACKET:
                    folderIv.setImageResource(R.drawable.ic_compress);
                    break;
                case APK:
                    folderIv.clearColorFilter();
                    // For an APK, the icon is taken from the package file itself via
                    // `KeyboardUtils.getApkIcon`.
                    Drawable drawable = KeyboardUtils.getApkIcon(getActivity(), file.getAbsolutePath());
                    folderIv.setImageDrawable(drawable);
                    break;
                case PDF:
                    folderIv.setImageResource(R.drawable.ic_pdf);
                    break;
                case TEXT:
                    folderIv.setImageResource(R.drawable.ic_text);
                    break;
                default:
                    folderIv.setImageResource(R.drawable.ic_file);
                    break;
            }

            // The click handler is replaced on every bind, so a recycled row reports the file it
            // shows now. `listener` is read at click time, so setting it later still takes effect.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFileClick(file);
                    }
                }
            });
            return view;
        }

    }

}
