/*
 * Writes and reads the backup zip. createZip first writes info.dat holding
 * BackupManager.formatVersion as text. It then passes each named file or folder that exists to
 * addToZip, which walks folders recursively so entry names keep their path relative to dir.
 * extract reads a picked archive from a content Uri and copies only the wanted entries into
 * destDir: info.dat, or the data file plus everything under the photo folder. Both methods close
 * their stream and return false on any exception, and extract also returns false when no entry
 * matched.
 */
package app.backup;

import android.app.Activity;
import android.net.Uri;

import gmin.app.p2proadinfo.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The backup zip: the data file, the photo folder and info.dat (the format version)
 */
public class BackupArchive {
    /**
     * Values for extract's what argument; only EXTRACT_INFO is tested for, so any other value
     * takes the data branch.
     */
    public static final int EXTRACT_INFO = 1;
    public static final int EXTRACT_DATA = 2;
    static final String INFO_FILE = "info.dat";

    public static void addToZip(ZipOutputStream zipOutputStream, File file, String pathPrefix) throws Exception {
        // pathPrefix is empty at the top level and grows by one folder per level; for example, a
        // folder p holding a.jpg gives the entries "p/" and then "p/a.jpg".
        String entryName = pathPrefix + file.getName();
        if (file.isDirectory()) {
            // A trailing slash marks a directory entry in the zip format, so even a folder with no
            // files is still recorded.
            zipOutputStream.putNextEntry(new ZipEntry(entryName + "/"));
            zipOutputStream.closeEntry();
            // listFiles returns null when the folder cannot be listed, and such a folder is then
            // kept only as its empty entry.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) addToZip(zipOutputStream, child, entryName + "/");
            }
            return;
        }
        zipOutputStream.putNextEntry(new ZipEntry(entryName));
        FileInputStream in = new FileInputStream(file);
        try {
            copy(in, zipOutputStream);
        } finally {
            in.close();
        }
        zipOutputStream.closeEntry();
    }

    public static boolean createZip(String dir, String zipName, String[] entryNames) {
        ZipOutputStream zipOutputStream = null;
        try {
            zipOutputStream = new ZipOutputStream(new FileOutputStream(dir + File.separator + zipName));
            zipOutputStream.putNextEntry(new ZipEntry(INFO_FILE));
            // The version is stored as decimal text, so version 3 is written as the single
            // character "3".
            zipOutputStream.write(("" + BackupManager.formatVersion).getBytes());
            zipOutputStream.closeEntry();
            for (String name : entryNames) {
                File f = new File(dir + File.separator + name);
                // Names that do not exist under dir are skipped, so a backup without a photo
                // folder still succeeds.
                if (f.exists()) addToZip(zipOutputStream, f, "");
            }
            zipOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed quietly so that a second exception cannot hide the first one,
            // which alone produces the false result.
            try { if (zipOutputStream != null) zipOutputStream.close(); } catch (Exception e2) { }
            return false;
        }
        return true;
    }

    // extracts info.dat (EXTRACT_INFO) or the data file and photos (EXTRACT_DATA) into destDir
    public static boolean extract(Activity activity, Uri archive, String destDir, int what) {
        String dataFile = activity.getString(R.string.text_bcp_DbDataFileName);
        String photoDir = activity.getString(R.string.photo_dir) + "/";
        boolean found = false;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(activity.getContentResolver().openInputStream(archive));
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String name = entry.getName();
                // The slash added to photoDir makes only entries inside that folder match, e.g.
                // "p/x.jpg" but not a sibling file named "px".
                boolean wanted = (what == EXTRACT_INFO) ? name.equals(INFO_FILE)
                        : (name.equals(dataFile) || name.startsWith(photoDir));
                if (!wanted) continue;
                File out = new File(destDir, name);
                // Canonical paths resolve ".." segments, so an entry such as "../x" lands outside
                // destDir, throws, and makes the whole extract return false, not just that entry.
                if (!out.getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator))
                    throw new IOException("entry outside " + destDir + ": " + name);
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created here because a file entry can arrive before, or
                    // without, its directory entry.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        copy(zipInputStream, os);
                    } finally {
                        os.close();
                    }
                }
                // Matched directory entries count as well as files.
                found = true;
            }
            zipInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            try { if (zipInputStream != null) zipInputStream.close(); } catch (Exception e2) { }
            return false;
        }
        // True only when at least one wanted entry was written.
        return found;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Copies until read returns no bytes and leaves both streams open, so the zip stream can
        // continue with its next entry.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }
}
