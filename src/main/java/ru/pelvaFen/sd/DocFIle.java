/*
 * Treats root as a Storage Access Framework tree URI and works on that directory through
 * DocumentFile. Every operation resolves the directory again from root via getCurrentDir, so
 * setRoot must be called first. It lists all entries or only files with numeric .jpg names, finds
 * and deletes files by name, and builds a short display path.
 */
package ru.pelvaFen.sd;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelvaFen.FonApplication;

public class DocFIle extends IFile {


    @Override
    public void setRoot(String root) {
        this.root = root;
    }


    @Override
    public DocumentFile[] listFiles() {
        return getCurrentDir().listFiles();
    }

    static public boolean isValid(String name) {
        // The pattern is anchored at both ends: an optional single word character, then 1 to 11
        // digits, then a lowercase .jpg. a123.jpg and 42.jpg match; ab1.jpg, 1.JPG and
        // 123456789012.jpg do not.
        Pattern pattern = Pattern.compile("^[\\w]?[0-9]{1,11}\\.jpg$");
        Matcher matcher = pattern.matcher(name);
        return matcher.find();
    }

    @Override
    public DocumentFile[] listFilesWithFilter() {

        List<DocumentFile> list = new ArrayList<>();

        DocumentFile[] files = getCurrentDir().listFiles();
        for (int i = 0; i < files.length; i++) {
            // Directories are skipped even when their names match.
            if (files[i].isFile() && isValid(files[i].getName())) {
                list.add(files[i]);
            }
        }

        return list.toArray(new DocumentFile[list.size()]);
    }

    public DocumentFile getCurrentDir() {
        Uri uri = Uri.parse(root);
        return DocumentFile.fromTreeUri(FonApplication.getInstance(), uri);
    }

    /**
     * Returns false when the file is absent, when the delete fails, or when anything is thrown.
     */
    @Override
    public boolean removeFile(String name) {
        try {
            try {
                DocumentFile file = getCurrentDir().findFile(name);
                return file != null ? file.delete() : false;
            } catch (Exception e) {
                e.printStackTrace();
                return  false;
            }
        } catch (Throwable e) {
            return  false;
        }
    }

    @Override
    public DocumentFile getFile(String fileName) {
        return getCurrentDir().findFile(fileName);
    }

    public String getFormattedFullPath() {

        // Decodes only %2F and %3A, then keeps the text after the last colon. A tree URI ending in
        // primary%3ADCIM%2FFon becomes …:DCIM/Fon and yields SDCard/DCIM/Fon.
        String path = getCurrentDir().getUri().toString().replace("%2F", "/");
        path = path.replace("%3A", ":");
        String[] parts = path.split(":");
        return "SDCard/" + parts[parts.length - 1];
    }
}
