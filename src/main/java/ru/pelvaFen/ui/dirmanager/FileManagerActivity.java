/*
 * Lets the user browse storage and pick a writable folder, returning its path under
 * RESULT_SELECTED_DIR with RESULT_OK. The start folder comes from INIT_DIRECTORY, saved state or
 * the external storage root. On Android M and later storage permissions are requested first, then
 * init places a FileManagerFragment in the container. Each folder click updates mCurrentPath and
 * the toolbar title and swaps in a fragment for that path; the toolbar up arrow goes to the parent
 * the same way. Removable paths open the system document tree picker instead, after a hint dialog
 * shown once, and the chosen tree URI string is returned as the result.
 */
package ru.pelvaFen.ui.dirmanager;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;

import ru.pelvaFen.R;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.ui.dialogs.HintSDCardDialogFragment;
import ru.pelvaFen.ui.utils.StorageUtil;
import ru.pelvaFen.ui.widgets.CustomToast;

public class FileManagerActivity extends AppCompatActivity implements OnFolderSelectListener, HintSDCardDialogFragment.IHintSDCardDialog {

    /**
     * Intent extra keys read from the starting intent and written into the result.
     */
    public static final String INIT_DIRECTORY = "init_directory";
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    public static final String IS_ABILITY_CREATE_FOLDER = "mIsAbilityCreateFolder";
    /**
     * Saved-state key for the folder being shown.
     */
    private static final String CURRENT_PATH = "current_path";

    private static final String TAG = FileManagerActivity.class.getSimpleName();
    AppBarLayout mAppBarLayout;

    /**
     * Both roots are set in init from the same external storage directory, one by toString and one
     * by getAbsolutePath.
     */
    String externalStorageRoot;
    String internalStorageRoot;
    String mCurrentPath;

    TextView mLblCreateFolderTv;

    RelativeLayout mBtnCreateNewFolder;

    ImageView mSdCardIcon;

    Toolbar mToolbar;
    LinearLayout mContainer;

    CoordinatorLayout mCoordinatorLayout;


    /**
     * Starts true and is set true again in onCreate; every fragment gets this value.
     */
    private boolean mIsAbilityCreateFolder = true;


    /**
     * Matches the document picker's answer in onActivityResult.
     */
    private static final int READ_REQUEST_CODE = 42;
    /**
     * Empty; going up is handled by the toolbar navigation listener.
     */
    @Override
    public void onFolderUp() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == READ_REQUEST_CODE && resultCode == RESULT_OK) {
            if (resultData != null) {
                Uri treeUri = resultData.getData();
                // Only written to the log; the flow below does not depend on it.
                boolean isUri = DocumentFile.isDocumentUri(this, treeUri);
                Log.i(TAG, "Uri: " + treeUri.toString() + " isUri:" + isUri);
                grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Persistable permission keeps access to the chosen tree after the app
                    // restarts; the API exists from KitKat on.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // handleContent ends the activity with the tree URI as the result.
                handleContent(treeUri);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager);

        mToolbar = findViewById(R.id.toolbar);
        mContainer = findViewById(R.id.container);
        mLblCreateFolderTv = findViewById(R.id.lbl_create_folder);
        mBtnCreateNewFolder = findViewById(R.id.btn_create_new_folder);
        mCoordinatorLayout = findViewById(R.id.CoordinatorLayout);
        mAppBarLayout = findViewById(R.id.AppBarLayout);
        mSdCardIcon = findViewById(R.id.sd_card);

        mIsAbilityCreateFolder = true;

        setSupportActionBar(mToolbar);


        Intent intent = getIntent();
        // Null when the starter gave no start folder.
        mCurrentPath = intent.getStringExtra(INIT_DIRECTORY);
        // A recreated picker (a turned screen) goes on in the folder it was showing.
        if (savedInstanceState != null) mCurrentPath = savedInstanceState.getString(CURRENT_PATH, mCurrentPath);

        // A missing or empty path falls back to the external storage root.
        if (TextUtils.isEmpty(mCurrentPath)) {
            mCurrentPath = Environment.getExternalStorageDirectory().toString();
        }

        // The parent goes through onFolderClick, so the removable check applies too; at "/" the
        // parent is null and the click does nothing.
        mToolbar.setNavigationOnClickListener(view -> {
            if (mCurrentPath != null) {
                File file = new File(mCurrentPath);
                if (file.getParentFile() != null && file.getParentFile().isDirectory()) {
                    FileItem item = new FileItem(file.getParentFile(), FileItem.TYPE_FILE);
                    onFolderClick(item);
                }
            }
        });

        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryDarkDarkTheme));
        mToolbar.setNavigationIcon(R.drawable.ic_action_up);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
        // The toolbar scrolls away with the list and comes back on any upward scroll.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

        // With permissions missing, init waits for onRequestPermissionsResult.
        checkOrGetPermissions();

        mBtnCreateNewFolder.setBackgroundColor(ContextCompat.getColor(this, R.color.primary_darkDarkTheme));
        // With an SD card the card icon opens the tree picker; without one the create-folder
        // button is hidden.
        if (StorageUtil.isThereSDCard(this)) {
            mSdCardIcon.setOnClickListener(view -> onHintSdCardDialogClick());
        } else {
            mBtnCreateNewFolder.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_PATH, mCurrentPath);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_manager, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * For tree picks mCurrentPath is the URI string, so the result is not always a file path.
     */
    private void setResultAndFinish() {
        Intent intent = new Intent();
        intent.putExtra(RESULT_SELECTED_DIR, mCurrentPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            File file = new File(mCurrentPath);
            // Done finishes only for a writable folder; otherwise a toast asks for another and the
            // picker stays open.
            if (!file.canWrite()) {
                CustomToast.makeText(this, getString(R.string.lbl_no_permission_choose_another), Toast.LENGTH_SHORT).show();
            } else {
                setResultAndFinish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void checkOrGetPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request fires only when both permissions are missing; if either one is granted,
            // init runs at once.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }
                        , 1);
            } else {
                init();
            }
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the request above;
        // a denial leaves the screen without a fragment.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            init();
        }
    }

    private void init() {
        // Unmounted storage leaves the container empty and the title unset.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        internalStorageRoot = Environment.getExternalStorageDirectory().toString();
        externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

        updateTitle(mCurrentPath);
        // A recreated picker has its page back from the fragment manager.
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) return;
        Fragment fragment = FileManagerFragment.getInstance(internalStorageRoot, externalStorageRoot, mCurrentPath, mIsAbilityCreateFolder);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onFolderClick(FileItem fileItem) {

        // A path counts as removable when StorageUtil says so or when it starts with "/Removable".
        if (!StorageUtil.isRemovable(fileItem.getFile().getAbsolutePath()) &&
                !fileItem.getFile().getAbsolutePath().startsWith("/Removable")) {

            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                    mAppBarLayout.getLayoutParams();

            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();


            int[] consumed = new int[2];
            // A pre-scroll of -1000 pixels pulls the app bar fully back into view, so the new
            // title shows after a switch.
            behavior.onNestedPreScroll(mCoordinatorLayout, mAppBarLayout, null, 0, -1000, consumed);

            mCurrentPath = fileItem.getFile().getAbsolutePath();
            updateTitle(mCurrentPath);

            File file = new File(mCurrentPath);
            // The create-folder label is enabled only where the new folder can be written.
            if (file.canWrite()) {
                mLblCreateFolderTv.setEnabled(true);
            } else {
                mLblCreateFolderTv.setEnabled(false);
            }

            Fragment fragment = FileManagerFragment.getInstance(fileItem.getFile().getAbsolutePath(), mIsAbilityCreateFolder);
            // replace without a back stack entry, so the system back key leaves the picker rather
            // than returning to the previous folder.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();

        } else {

            // The first removable click shows the hint once; its button calls
            // onHintSdCardDialogClick, and later clicks go straight to the picker.
            if (!SettingsPref.isShowedSuggestion(this)) {
                HintSDCardDialogFragment dialogFragment = new HintSDCardDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "");
                SettingsPref.setShowedSuggestion(this, true);
            } else {
                openActionOpenDocument();
            }
        }
    }

    private void updateTitle(String path) {
        // "//" is shown as "/"; an empty path leaves the title unchanged.
        if (path.equals("//")) path = "/";
        if (!TextUtils.isEmpty(path)) {
            getSupportActionBar().setTitle(path);
        }
    }

    private void handleContent(Uri uri) {
        DocumentFile rootFile = DocumentFile.fromTreeUri(this, uri);
        // The tree URI string becomes the result, and setResultAndFinish runs before the walk
        // below.
        mCurrentPath = rootFile.getUri().toString();

        setResultAndFinish();
        String[] pathSegments = uri.getPath().split("\\/");
        DocumentFile document = rootFile;
        // Each segment from index 3 on is looked up as a child of the previous document; e.g. a
        // path "/tree/a/b" splits to "", "tree", "a", "b", so only "b" is looked up. A missing
        // segment leaves document null and the rest are skipped.
        for (int i = 3; i < pathSegments.length; i++) {
            if (document != null) {
                document = document.findFile(pathSegments[i]);
            }
        }
    }

    @Override
    public void onHintSdCardDialogClick() {
        openActionOpenDocument();
    }

    private void openActionOpenDocument() {
        // From Lollipop on a whole folder tree is requested; older versions fall back to
        // ACTION_GET_CONTENT.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                : new Intent(Intent.ACTION_GET_CONTENT);
        try {
            // With no app to handle the intent the click does nothing and the picker stays open.
            startActivityForResult(intent, READ_REQUEST_CODE);
        } catch (ActivityNotFoundException anf) {
            //SAF is unavailable
        }
    }
}
