package ru.pelvaFen.ui.dirmanager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelvaFen.R;
import ru.pelvaFen.ui.widgets.CustomToast;

/**
 * One page of the folder picker: lists a folder ("..." up row first, then sub-folders and files,
 * each group sorted by name) and reports taps to the host activity, which opens the next page.
 * When creating folders is allowed, the host's "New folder" label creates one in this folder.
 */
public class FileManagerFragment extends Fragment {

    private static final String ARG_PATH = "path";
    private static final String ARG_INTERNAL_ROOT = "internal_root";
    private static final String ARG_EXTERNAL_ROOT = "external_root";
    private static final String ARG_CREATE_FOLDER = "is_ability_create_folder";

    /**
     * Storage roots given to the first page; the later pages (getInstance(path, flag)) are not
     * given them and take these.
     */
    private static String sInternalRoot;
    /**
     * These are static, so they last as long as the process. A new first page overwrites them for
     * every page made after it.
     */
    private static String sExternalRoot;

    private File mFolder;
    private String mInternalRoot;
    private String mExternalRoot;
    private boolean mIsAbilityCreateFolder;

    private final ArrayList<FileItem> mItems = new ArrayList<>();
    private DirectoriesAdapter mAdapter;
    private OnFolderSelectListener mListener;
    private TextView mTxtEmpty;

    /** First page: remembers the storage roots, then lists currentPath. */
    public static Fragment getInstance(String internalRoot, String externalRoot, String currentPath,
                                       boolean isAbilityCreateFolder) {
        sInternalRoot = internalRoot;
        sExternalRoot = externalRoot;
        return newInstance(currentPath, isAbilityCreateFolder);
    }

    /** Any later page: lists path, with the roots given to the first page. */
    public static Fragment getInstance(String path, boolean isAbilityCreateFolder) {
        return newInstance(path, isAbilityCreateFolder);
    }

    /**
     * The current roots are copied into the arguments. Each page keeps the roots it was made with,
     * because arguments are restored with the fragment.
     */
    private static Fragment newInstance(String path, boolean isAbilityCreateFolder) {
        FileManagerFragment fragment = new FileManagerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_INTERNAL_ROOT, sInternalRoot);
        args.putString(ARG_EXTERNAL_ROOT, sExternalRoot);
        args.putBoolean(ARG_CREATE_FOLDER, isAbilityCreateFolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the host does not implement the listener, mListener stays null, and that null is what
        // the adapter receives.
        if (context instanceof OnFolderSelectListener) {
            mListener = (OnFolderSelectListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments are read as an empty bundle.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String path = args.getString(ARG_PATH);
        // A missing or empty path opens the filesystem root.
        mFolder = new File(TextUtils.isEmpty(path) ? "/" : path);
        mInternalRoot = args.getString(ARG_INTERNAL_ROOT);
        mExternalRoot = args.getString(ARG_EXTERNAL_ROOT);
        mIsAbilityCreateFolder = args.getBoolean(ARG_CREATE_FOLDER, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_manager, container, false);
        mTxtEmpty = v.findViewById(R.id.txt_empty_folder);

        RecyclerView recyclerView = v.findViewById(R.id.recycler_directories);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new DirectoriesAdapter(mItems, requireContext());
        // onAttach runs before onCreateView, so mListener is already set here.
        mAdapter.setOnFolderClickListener(mListener);
        recyclerView.setAdapter(mAdapter);

        // This needs mAdapter and mTxtEmpty, so it must come after both are assigned.
        loadItems();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page on screen owns the host's "New folder" label, so the label always acts on the
        // folder that is shown.
        View lblCreateFolder = getActivity() != null
                ? getActivity().findViewById(R.id.lbl_create_folder) : null;
        if (lblCreateFolder != null) {
            if (mIsAbilityCreateFolder) {
                lblCreateFolder.setVisibility(View.VISIBLE);
                // The label is disabled for a read-only folder. showCreateFolderDialog checks
                // canWrite again at tap time.
                lblCreateFolder.setEnabled(mFolder.canWrite());
                lblCreateFolder.setOnClickListener(view -> showCreateFolderDialog());
            } else {
                lblCreateFolder.setVisibility(View.GONE);
                // The listener is dropped so a hidden label can never act on the folder of a page
                // shown earlier.
                lblCreateFolder.setOnClickListener(null);
            }
        }
    }

    /** Fills the list again from the folder on disk. */
    private void loadItems() {
        mItems.clear();
        mItems.addAll(listFolder(mFolder, mInternalRoot, mExternalRoot,
                getString(R.string.phone_memory), getString(R.string.sd_card)));
        mAdapter.notifyDataSetChanged();
        // Only the "..." row (or nothing) means the folder shows no entries.
        boolean empty = mItems.isEmpty()
                || (mItems.size() == 1 && mItems.get(0).getType() == FileItem.TYPE_UP);
        mTxtEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Rows for a folder: "..." (its parent) when it has one, then visible sub-folders, then visible
     * files, each sorted by name ignoring case; names starting with "." are hidden. A folder that
     * cannot be read but lies above the storage roots (e.g. /storage/emulated) lists those roots
     * instead, named by the phone memory / SD card labels.
     */
    static ArrayList<FileItem> listFolder(File folder, String internalRoot, String externalRoot,
                                          String phoneMemoryLabel, String sdCardLabel) {
        ArrayList<FileItem> items = new ArrayList<>();
        // getParentFile() is null for "/", so the root gets no "..." row.
        File parent = folder.getParentFile();
        if (parent != null) {
            items.add(new FileItem(parent, FileItem.TYPE_UP));
        }

        // listFiles() returns null when the folder cannot be read or is not a directory.
        File[] files = folder.listFiles();
        if (files == null) {
            // Example: "/storage/emulated" cannot be read and internalRoot is
            // "/storage/emulated/0". The prefix "/storage/emulated/" matches, so the root is
            // listed under the phone memory label.
            if (isBelow(internalRoot, folder)) {
                items.add(new FileItem(new StorageRootFile(internalRoot, phoneMemoryLabel), FileItem.TYPE_FILE));
            }
            // isBelow is false for a null or empty root, so externalRoot is non-null by the time
            // equals() runs. A root equal to the internal one is not listed twice.
            if (isBelow(externalRoot, folder) && !externalRoot.equals(internalRoot)) {
                items.add(new FileItem(new StorageRootFile(externalRoot, sdCardLabel), FileItem.TYPE_FILE));
            }
            return items;
        }

        List<File> folders = new ArrayList<>();
        List<File> plainFiles = new ArrayList<>();
        for (File file : files) {
            // Hidden entries, folders as well as files, are skipped.
            if (file.getName().startsWith(".")) continue;
            if (file.isDirectory()) folders.add(file);
            else plainFiles.add(file);
        }
        // The two lists are sorted separately so all folders come before all files.
        Collections.sort(folders, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        Collections.sort(plainFiles, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File file : folders) items.add(new FileItem(file, FileItem.TYPE_FILE));
        for (File file : plainFiles) items.add(new FileItem(file, FileItem.TYPE_FILE));
        return items;
    }

    /** True when root is a path strictly inside folder. */
    private static boolean isBelow(String root, File folder) {
        if (TextUtils.isEmpty(root)) return false;
        String folderPath = folder.getAbsolutePath();
        // The trailing "/" keeps "/storage/emu" from matching "/storage/emulated", and it makes a
        // root equal to the folder itself not count. "/" already ends with "/" and stays as it is.
        String prefix = folderPath.endsWith("/") ? folderPath : folderPath + "/";
        return new File(root).getAbsolutePath().startsWith(prefix);
    }

    private void showCreateFolderDialog() {
        // Write access may have changed since the label was enabled.
        if (!mFolder.canWrite()) {
            CustomToast.makeText(requireContext(), getString(R.string.lbl_no_permission_choose_another), Toast.LENGTH_SHORT).show();
            return;
        }
        final EditText etName = new EditText(requireContext());
        etName.setSingleLine(true);
        etName.setHint(R.string.fm_hint_folder_name);
        new AlertDialog.Builder(requireContext(), R.style.DialogDarkStyle)
                .setTitle(R.string.fm_create_folder)
                .setView(etName)
                .setPositiveButton(R.string.fm_create, (dialog, which) -> createFolder(etName.getText().toString()))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .create().show();
    }

    /**
     * Makes the folder inside the shown one and lists it. Empty names and names with "/" are
     * refused, and so is a name that already exists.
     */
    void createFolder(String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        int message;
        // "." and ".." would name this folder or its parent, so they are refused like "/".
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            message = R.string.fm_error_folder_name;
        } else {
            File newFolder = new File(mFolder, name);
            // Any existing entry with this name counts, including a plain file.
            if (newFolder.exists()) {
                message = R.string.fm_error_folder_exists;
            } else if (newFolder.mkdir()) {
                // The list is reloaded so the new folder shows. The return skips the toast.
                loadItems();
                return;
            } else {
                message = R.string.fm_error_create_folder;
            }
        }
        // The dialog can answer after the fragment has detached. getString needs a context, so
        // both are skipped then.
        if (getContext() != null) {
            CustomToast.makeText(getContext(), getString(message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A storage root listed under its label: getName() is the label (so the list shows it), while
     * the path stays the real one (so opening it opens the root).
     */
    private static class StorageRootFile extends File {
        private final String mLabel;

        StorageRootFile(String path, String label) {
            super(path);
            mLabel = label;
        }

        @NonNull
        @Override
        public String getName() {
            // Only the name is replaced. getPath(), getParentFile() and listing still use the real
            // path.
            return mLabel;
        }
    }
}
