package in.jalnerex.storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.norsanor.player.free.download.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Static file helpers that fall back to SAF on API 21+ and to MediaStore on API 19 when plain File
 * access fails.
 */
public class FileUtils {

    public static Uri getFileUri(Context c, File f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return FileProvider.getUriForFile(c.getApplicationContext(), c.getPackageName(), f);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return Uri.fromFile(f);
    }



    /**
     * This function can only work on API 21 or higher, because of the new SAF API.
     * @param file File, the file is used to get the storage root of it.
     * @param create boolean, create the documentFile if it doesn't exists.
     * @param context Context, the context where the function is run.
     * @return a DocumentFile of the given file, which uses SAF DocumentFile, or null if it can't be obtained.
     */
    public static DocumentFile getDocumentFile(File file, boolean create, Context context) throws FileNotFoundException {

        // Null when the file lies on no secondary storage root; the tree URI is then never read.
        String baseFolder = getStorageRootFor(file, context);

        if (baseFolder == null) return null;

        String relativePath = null;
        Uri treeUri = null;
        DocumentFile document = null;
        boolean originalDirectory = false;

        try {
            String fullPath = file.getCanonicalPath();
            // A file equal to the root maps to the tree document itself.
            if (!baseFolder.equals(fullPath)) {
                // Drops the root and the following slash, e.g. root /storage/sdcard1 and file
                // /storage/sdcard1/Music/a.mp3 give Music/a.mp3.
                relativePath = fullPath.substring(baseFolder.length() + 1);
            }
            else {
                originalDirectory = true;
            }
        } catch (IOException e) {
            return null;
        } catch (Exception f) {
            // Any other failure is treated as the root itself, so the whole tree document is
            // returned.
            originalDirectory = true;
            //continue
        }

        // The tree URI stored by SafHelper.handleSafResult; without it there is nothing to resolve
        // against.
        String treeUriString = context.getSharedPreferences("PP", Context.MODE_PRIVATE).getString("SAF_S_URI", null);
        treeUri = treeUriString != null ? Uri.parse(treeUriString) : null;

        if (treeUri == null) return null;

        DocumentFile documentTree = DocumentFile.fromTreeUri(context, treeUri);
        
        if(originalDirectory) {
            return documentTree;
        }

        // start with root of SD card and then parse through document tree.
        document =documentTree;

        // A missing intermediate segment is created as a folder; a missing last segment is created
        // as a file only when create is true, otherwise null is returned.
        String[] parts = relativePath.split("/");
        for (int i = 0; i < parts.length; i++) {
            DocumentFile nextDocument = document.findFile(parts[i]);

            if (nextDocument == null) {
                if ((i < parts.length - 1) || create) {
                    nextDocument = i < parts.length - 1 ? document.createDirectory(parts[i])
                            : document.createFile("application/octet-stream", parts[i]);
                } else {
                    return null;
                }
            }
            document = nextDocument;
        }

        return document;
    }

    /**
     * This function will test whether can write to the given file. If is not possible to obtain
     * an OutputStream to the file, or there is an exception, it will return false. The test
     * consist in trying to create the file, append 0 bytes to it, and delete the file if the file
     * didn't existed.
     * @param file, the file to test write permissions.
     * @return true if you can write, or false if you don't.
     */
    public static final boolean canWriteFile(File file)	{
        if(file == null) return false;

        // Remembered so the probe deletes only a file it created; an existing file is never
        // removed.
        boolean wasThere = file.exists();

        try {
            // Append mode opens without truncating, so an existing file keeps its content.
            FileOutputStream fo = new FileOutputStream(file, true);
            try {
                fo.close();
            } catch (IOException e) {}
        } catch (FileNotFoundException e) {
            return false;
        }

        boolean r = file.canWrite();

        if(!wasThere) {
            file.delete();
        }

        return r;
    }

    /**
     * This function will try to delete the file, when deleting fails it will try, based on the api
     * and on the location of the file, to delete the file by using SAF or by using the content
     * resolver.
     * @param file File, the file to delete.
     * @param context Context, the context where the function is run.
     * @return boolean, whether the file was deleted or not (true for a null file).
     */
    public static final boolean deleteFile(File file, Context context) {
        // A null file counts as already deleted.
        if (file == null) return true;
        if (file.delete()) return true;

        boolean fileDeleted = false;
        
        // The SAF route is used only for files on a secondary root; on API 21+ other files go to
        // the last branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isOnExternalStorage(file, context)) {
            try {
                DocumentFile document = getDocumentFile(file, false, context);
                fileDeleted = document == null ? false : document.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // On API 19 deletion goes through a MediaStore row for the path, which may first be
            // inserted; success means the file is gone.
            ContentResolver contentResolver = context.getContentResolver();
            try {
                Uri uri = MediaStoreHelper.getMediaUriForPath(file.getAbsolutePath(), context);
                contentResolver.delete(uri, null, null);
                fileDeleted = !file.exists();
            } catch (Exception e) {
                Logger.error("Error when deleting file " + file.getAbsolutePath() + "\n" + e.toString());
            }
        }

        else {
            // No other route here: reports true only if the file vanished after the failed delete.
            fileDeleted = !file.exists();
        }

        return fileDeleted;
    }

    /**
     * Copy the file by using the:<br>
     * <ul>
     * <li>File channels if the target File can be written directly</li>
     * <li>A stream from the ContentResolver on the SAF document if is API 21 or higher</li>
     * <li>A stream from the ContentResolver on the MediaStore entry if is API 19</li>
     * </ul>
     * @param from File, the file to copy from.
     * @param to File, the file to copy to.
     * @param context Context, the context where the function is run.
     * @return boolean, whether the file was copied or not.
     */
    public static boolean copyFile(File from, File to, Context context)
    {
        FileInputStream inStreamFrom = null;
        FileOutputStream outStreamTo = null;
        OutputStream outStream = null;

        FileChannel fromC = null;
        FileChannel toC = null;

        try
        {
            inStreamFrom = new FileInputStream(from);

            // A writable target gets a direct channel copy; otherwise the stream route for the API
            // level is tried.
            if(!canWriteFile(to)){

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DocumentFile document = FileUtils.getDocumentFile(to, true, context);
                    Uri createdFileUri = document.getUri();
                    ContentResolver contentResolver = context.getContentResolver();
                    outStream = contentResolver.openOutputStream(createdFileUri);
                    // let outStreamTo be null so we known that we have to use an outStream

                    if(outStream != null) {
                        // Copies in 65536-byte chunks until read returns -1.
                        byte[] buf = new byte[65536];
                        int len;
                        while ((len = inStreamFrom.read(buf)) != -1) {
                            outStream.write(buf, 0, len);
                        }
                    }
                }

                else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    Uri uri = MediaStoreHelper.getMediaUriForPath(to.getAbsolutePath(), context);
                    outStream = context.getContentResolver().openOutputStream(uri);

                    if(outStream != null) {
                        byte[] buf = new byte[65536];
                        int len;
                        while ((len = inStreamFrom.read(buf)) != -1) {
                            outStream.write(buf, 0, len);
                        }
                    }
                }

                else {
                    // Below API 19 an unwritable target cannot be copied.
                    return false;
                }
            }

            else {
                outStreamTo = new FileOutputStream(to);
                fromC = inStreamFrom.getChannel();
                toC = outStreamTo.getChannel();

                fromC.transferTo(0, fromC.size(), toC);
            }

            return true;
        }
        catch (Exception e)
        {
            Logger.error("Error when copying file from " + from.getAbsolutePath() + " to " + to.getAbsolutePath() + "\n" + e.toString());
            e.printStackTrace();

            return false;
        }
        finally
        {
            // Each close is guarded on its own so one failure doesn't leave the others open.
            try { if(inStreamFrom != null) inStreamFrom.close(); } catch (Exception e) {}
            try { if(outStream != null) outStream.close(); } catch (Exception e) {}
            try { if(outStreamTo != null) outStreamTo.close(); } catch (Exception e) {}
            try { if(fromC != null) fromC.close(); } catch (Exception e) {}
            try { if(toC != null) toC.close(); } catch (Exception e) {}
        }
    }

    /**
     * Gets the secondary External Storage Roots available using the getExternalFilesDirs; if none
     * is found, "/storage/sdcard1" is returned.
     * @param c Context, the context where the function is run.
     * @return An array of String which contains the Absolute Path of all SD Cards.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String[] getExternalStorageRoots(Context c) {

        List<String> roots = new ArrayList<String>();
        
        // The entry equal to getExternalFilesDir is primary storage and is skipped; null entries
        // are unavailable volumes.
        for (File file : c.getExternalFilesDirs("external")) {
            if (file != null && !file.equals(c.getExternalFilesDir("external"))) {
                // Root is the path before /Android/data, e.g.
                // /storage/sdcard1/Android/data/pkg/files/external gives /storage/sdcard1.
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.w("AmazeFileUtils", "Unexpected external file dir: " + file.getAbsolutePath());
                }
                else {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                    // Keep non-canonical path.
                    }
                    roots.add(path);
                    
                }
            }
        }
        
        // Never returns an empty array; this fixed path is used when no secondary volume is found.
        if(roots.isEmpty()) roots.add("/storage/sdcard1"); 
        return roots.toArray(new String[0]);
    }

    /**
     * Finds the external storage root that contains the given file.
     * @param file the file to look for.
     * @param context Context, the context where the function is run.
     * @return the root path, or null if the file is on none of them.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getStorageRootFor(File file, Context context) {
        String[] roots = getExternalStorageRoots(context);

        try {
            for (String root : roots) {
                // Prefix match on the canonical path; the first matching root wins.
                if (file.getCanonicalPath().startsWith(root)) {
                    return root;
                }
            }
        } catch (IOException e) {
            // A path that can't be resolved counts as on no root.
            return null;
        }

        return null;
    }

    /**
     * Tells whether the given file lies on one of the external storage roots.
     * @param file the file to check.
     * @param context Context, the context where the function is run.
     * @return true if a storage root contains the file.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isOnExternalStorage(File file, Context context) {
        return getStorageRootFor(file, context) != null;
    }

}
