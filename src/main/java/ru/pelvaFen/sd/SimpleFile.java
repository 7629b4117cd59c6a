package ru.pelvaFen.sd;

import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder on plain file-system storage (a java.io.File path), seen through the IFile interface.
 * Its documents are file:// DocumentFiles.
 */
public class SimpleFile extends IFile {

    public SimpleFile(String path) {
        setRoot(path);
    }

    public SimpleFile(File dir) {
        setRoot(dir != null ? dir.getAbsolutePath() : null);
    }

    @Override
    void setRoot(String root) {
        this.root = root != null ? root : "";
    }

    /**
     * The folder; it may not exist yet.
     */
    public File getCurrentDir() {
        return new File(root);
    }

    /**
     * All entries of the folder; empty when there is no folder.
     */
    @Override
    public DocumentFile[] listFiles() {
        if (TextUtils.isEmpty(root)) return new DocumentFile[0];
        return DocumentFile.fromFile(getCurrentDir()).listFiles();
    }

    /**
     * The image files whose names DocFIle.isValid accepts ("<sid>.jpg").
     */
    @Override
    public DocumentFile[] listFilesWithFilter() {
        List<DocumentFile> list = new ArrayList<>();
        for (DocumentFile file : listFiles()) {
            if (file.isFile() && file.getName() != null && DocFIle.isValid(file.getName())) {
                list.add(file);
            }
        }
        return list.toArray(new DocumentFile[0]);
    }

    @Override
    public boolean removeFile(String fileName) {
        if (TextUtils.isEmpty(root) || TextUtils.isEmpty(fileName)) return false;
        File file = new File(getCurrentDir(), fileName);
        return file.exists() && file.delete();
    }

    /**
     * The named file in this folder, also when it does not exist yet (exists() tells), so it can
     * be used as a download target.
     */
    @Override
    public DocumentFile getFile(String fileName) {
        return DocumentFile.fromFile(new File(getCurrentDir(), fileName));
    }
}
