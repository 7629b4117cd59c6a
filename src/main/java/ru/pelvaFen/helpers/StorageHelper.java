/*
 * Copies, moves, deletes and measures files on device storage, working both with plain
 * java.io.File paths and with DocumentFile entries opened through the app's ContentResolver.
 * copyFilesToDir drives the move path: for each source it clears the old target and creates a new
 * one. It then calls copyFile, which opens the streams and hands them to copyStream, and deletes
 * the source only when the copy reports true. The two copyFile variants and copyStream report
 * failure as false, while copyFolder and delete let IOException escape.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.sd.DocFIle;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.sd.SimpleFile;

public class StorageHelper {

    /**
     * Picks the destination through PathHelper.getDownloadedFolder(). When that folder is a
     * SimpleFile, the bytes go to a plain file with fileOut's name inside its current directory,
     * and fileOut's own URI is not written. Otherwise they go to fileOut's URI, opened in "rw"
     * mode. Returns false when fileIn does not exist, when opening or copying fails, or when
     * closing the output throws.
     */
    public static boolean copyFile(DocumentFile fileIn, DocumentFile fileOut) {
        if (!fileIn.exists()) {
            return false;
        }
        OutputStream out = null;
        InputStream in = null;
        boolean copied = false;

        try {

                IFile documentFile = PathHelper.getDownloadedFolder();
                Log.e("TEST_TRANSFER_FILES", "---Copy---");
                if (documentFile instanceof SimpleFile) {
                    File file = new File(((SimpleFile) documentFile).getCurrentDir(), fileOut.getName());

                    // FileOutputStream creates the file, or truncates an existing file of that
                    // name before writing.
                    out = new FileOutputStream(new File(((SimpleFile) documentFile).getCurrentDir(), fileOut.getName()));
                    Log.e("TEST_TRANSFER_FILES", "---Copy---SimpleFile " + file.getAbsolutePath());
                } else {
                    out = FonApplication.getInstance().getContentResolver().openOutputStream(fileOut.getUri(), "rw");
                }

            if (documentFile instanceof SimpleFile) {
                Log.e("TEST_TRANSFER_FILES", "---Copy---SimpleFile2 fileIn.getUri = " + fileIn.getUri());
                File file = new File(((SimpleFile) documentFile).getCurrentDir(), fileOut.getName());
                in = FonApplication.getInstance().getContentResolver().openInputStream(fileIn.getUri());
                Log.e("TEST_TRANSFER_FILES", "---Copy---SimpleFile2 " + file.getAbsolutePath());
            } else {
                in = FonApplication.getInstance().getContentResolver().openInputStream(fileIn.getUri());
            }

            // copyStream logs its own read and write errors and reports them as false.
            copied = copyStream(in, out);
        } catch (Exception fnfe1) {
            fnfe1.printStackTrace();
            Log.e("TEST_TRANSFER_FILES", "copyFile ERRPR " + fnfe1.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close of the output may mean buffered bytes never reached storage, so
                // the copy is reported as failed; a failed close of the input below leaves the
                // result unchanged.
                copied = false;
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return copied;
    }

    /**
     * Plain-file variant: creates any missing parent directories of fileOut, then streams fileIn
     * into it, replacing its old content. Returns false if fileIn is missing, any step throws, or
     * closing the output fails.
     */
    public static boolean copyFile(File fileIn, File fileOut){

        if(!fileIn.exists()) return false;

        OutputStream out = null;
        FileInputStream in = null;
        boolean copied = false;
        try {
            fileOut.getParentFile().mkdirs();
            in = new FileInputStream(fileIn);
            out = new FileOutputStream(fileOut);
            copied = copyStream(in, out);
        } catch (Exception fnfe1) {
            fnfe1.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                copied = false;
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return copied;
    }


    /**
     * Copies in 1024-byte chunks until read returns -1. A read of 0 bytes writes nothing and loops
     * again. Errors are logged and not rethrown but give false, and neither stream is closed here.
     */
    public static boolean copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buffer = new byte[1024];
            int length;
            while (true) {
                length = is.read(buffer, 0 , 1024);
                // Logs the count of every read, so a large copy writes one log line per 1024-byte
                // chunk.
                Log.e("TEST_TRANSFER_FILES", "---loop count " + length);
                if(length == -1) {
                    break;
                }
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TEST_TRANSFER_FILES", "---Copy---ERROR " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Recursively mirrors src into dest. A directory is created at dest if absent, and each child
     * is copied under the same name; mkdir makes only the last level, so dest's parent must
     * already exist. A regular file is copied byte for byte, overwriting dest. Any IOException
     * propagates and stops the copy part-way.
     */
    public static void copyFolder(File src, File dest) throws IOException{

        if(src.isDirectory()){

            //if directory not exists, create it
            if(!dest.exists()){
                dest.mkdir();
                System.out.println("Directory copied from "
                        + src + "  to " + dest);
            }

            //list all the directory contents
            String files[] = src.list();

            for (String file : files) {
                //construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                //recursive copy
                copyFolder(srcFile,destFile);
            }

        }else{
            //if file, then copy it
            //Use bytes stream to support all file types
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];

            int length;
            //copy the file content in bytes
            while ((length = in.read(buffer)) > 0){
                out.write(buffer, 0, length);
            }

            in.close();
            out.close();
        }
    }

    /**
     * Moves each source into toDir under its own name. A zero-length regular file is deleted and
     * skipped without touching the target. Otherwise any existing target of that name is deleted
     * first, and the source is deleted only if copyFile returns true. Exceptions from the
     * emptiness check, the source delete and the gallery scan are logged, and the loop goes on to
     * the next file.
     */
    public static void copyFilesToDir(DocumentFile[] files, IFile toDir) {

        for (DocumentFile srcFile : files) {

            DocumentFile oldFile = toDir.getFile(srcFile.getName());
            try {

                Log.i("TEST_TRANSFER_FILES", "FILE URI: " + srcFile.getUri());

                if(srcFile.isFile() && srcFile.length() == 0) {
                    srcFile.delete();
                    continue;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TEST_TRANSFER_FILES", "Exception file -- file res (isDeleted): " + e.getMessage());
            }
            if(oldFile != null && oldFile.exists()) oldFile.delete();

            DocumentFile newDocFile;
            if (toDir instanceof DocFIle) {
                newDocFile = ((DocFIle) toDir).getCurrentDir().createFile("image/*", srcFile.getName());
            } else {
                newDocFile = ((SimpleFile) toDir).getFile(srcFile.getName());
            }

            Log.i("TEST_TRANSFER_FILES", "Start ------------------------------------------");

            boolean isCopied = copyFile(srcFile, newDocFile);
            Log.i("TEST_TRANSFER_FILES", "End Copy result " + isCopied +" sizeOfNewFile: " + newDocFile.length());

            if(isCopied) {
                try {
                    srcFile.delete();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Runs whether or not the copy succeeded, and is given the source entry rather
                // than newDocFile.
                GalleryScan.scan(srcFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Deletes depth-first, children before their directory, since File.delete removes only empty
     * directories. The first entry that cannot be deleted throws FileNotFoundException, leaving
     * the rest in place.
     */
    public static void delete(File f) throws IOException {
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                delete(c);
        }
        if (!f.delete())
            throw new FileNotFoundException("Failed to delete file: " + f);
    }
    public static boolean isSDCardMounted() {
        // True only for MEDIA_MOUNTED; a read-only mount (MEDIA_MOUNTED_READ_ONLY) counts as not
        // mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    public static long getFreeMemoryInternal(Context context) {
        // Bytes free on the partition holding the app's internal files directory; getFreeSpace
        // counts all free bytes, including any the app may not be allowed to use.
        return new File(context.getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
    }
    public static long getFreeMemoryExternal(Context context) {
        // Same measure for the partition holding the app-specific external files directory.
        return new File(context.getExternalFilesDir(null).toString()).getFreeSpace();
    }
    /**
     * Sums the lengths of all regular files under dir, recursing into subdirectories; directory
     * entries add nothing themselves. For example, a folder with a 100-byte file and a subfolder
     * holding a 50-byte file gives 150. A dir that does not exist gives 0.
     */
    public static long dirSize(File dir) {
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory())
                    result += dirSize(fileList[i]);
                else
                    result += fileList[i].length();
            }
        }
        return result;
    }
}
