/*
 * Handles backup archive files in a local folder. It can copy one into a folder picked through the
 * Storage Access Framework, build a small zip, delete or rename a file, and read or write a
 * description file. Delete and rename also keep the app config value under
 * appCfg_currZipPath4download in step: when the last path segment of that value names the affected
 * file, delete clears the value and rename stores the new name. Renaming an archive here does not
 * rename its description file.
 */
package app.backup;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import gmin.app.p2proadinfo.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

public class BackupFiles {
    /**
     * Streams the local file parentDirectory/fileName into a new document of the same name inside
     * the tree URI, first replacing any document that already has that name. If any step throws,
     * both streams are closed and the local file is kept.
     */
    public static void copyToUri(Context context, String parentDirectory, String fileName, Uri targetLocation, boolean removeOriginal) {
// create destination file
        byte[] buff = new byte[16384];
        OutputStream out = null;
        FileInputStream is = null;
        try {
            DocumentFile targetDir = DocumentFile.fromTreeUri(context, targetLocation);
            try {
                // findFile returns null when no document has that name, so the delete then throws
                // and the exception is ignored. This lets the copy go ahead when there is no old
                // copy to remove.
                DocumentFile delFile = targetDir.findFile(fileName);
                delFile.delete();
            } catch (Exception ex) {
            }
            DocumentFile destinationFile = targetDir.createFile("application/*", fileName);
            out = context.getContentResolver().openOutputStream(destinationFile.getUri());
            File srcFile = new File(parentDirectory + File.separator + fileName);
            is = new FileInputStream(srcFile);

            int bytesSt;
            // Copies in 16 KB chunks. read returns -1 at end of file, which ends the loop, and
            // only the count actually read is written, so the last partial chunk carries no extra
            // bytes.
            while ((bytesSt = is.read(buff)) > 0) {
                // Write the bytes in the destination file
                out.write(buff, 0, bytesSt);
            }
            out.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            try { if (out != null) out.close(); } catch (Exception e2) { }
            try { if (is != null) is.close(); } catch (Exception e2) { }
            return; // the original stays
        }
        // Reached only after the copy finished and both streams closed. deleteBackupFile also
        // clears the stored download path if it names this file.
        if (removeOriginal)
            deleteBackupFile(context, parentDirectory, fileName);
    }

    /**
     * Returns 0 on success and -1 if any step throws. The archive is stored without compression
     * and carries the app name as its zip comment.
     */
    public static int createZipArchive(Context context, String backupPath, String zipFileName) {
        try {
            File f = new File(backupPath);
            if (!f.exists())
                f.mkdirs();
            FileOutputStream fileOutputStream=new FileOutputStream(backupPath+ File.separator+zipFileName);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            zipOutputStream.setLevel(Deflater.NO_COMPRESSION);
            zipOutputStream.setComment(context.getString(R.string.app_name));

            // desc.txt is written into the backup folder itself before it is added to the zip, and
            // it stays there afterwards.
            File st = new File(backupPath+ File.separator+ "desc.txt");
            FileOutputStream st_fs = new FileOutputStream(st);
            st_fs.write("".getBytes());
            st_fs.flush();
            st_fs.close();

            BackupArchive.addToZip(zipOutputStream, st, "");
            // Closing the zip stream writes the zip's central directory; without that step the
            // archive cannot be read.
            zipOutputStream.flush();
            zipOutputStream.close();

            fileOutputStream.flush();
            fileOutputStream.close();
        }catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    public static void deleteBackupFile (Context context, String parentDirectory, String fileName) {
        // Deletion is tried twice: through the content resolver, then directly as a File. A
        // failure of the resolver attempt is ignored.
        try {
            // delete through the content resolver
            Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Uri.parse(new File(parentDirectory + File.separator + fileName).toString())
                    : Uri.fromFile(new File(parentDirectory + File.separator + fileName));

            context.getContentResolver().delete(fileUri, null, null);
        } catch (Exception ignored) {
        }

        try{
            // File.delete reports failure by returning false rather than throwing, so a file that
            // could not be removed still reaches the config check below.
            new File(parentDirectory + File.separator + fileName).delete();
        } catch (Exception e){
            return;
        }

        // unset pref var if needed

        String bcpDir_store = AppConfigDb.getConfigValue(context, context.getString(R.string.appCfg_currZipPath4download));
        if (bcpDir_store != null) { // if was bcp for download
            // Only the last path segment is compared. For a stored value ending in /bcp-x.zip, the
            // substring after the last slash is bcp-x.zip. A value with no slash gives -1, so the
            // whole value is compared.
            int lastSlashPos = bcpDir_store.lastIndexOf("/");
            if (bcpDir_store.substring(lastSlashPos+1).equals(fileName)) { // name coincides - reset pref
                AppConfigDb.setConfigValue(context, context.getString(R.string.appCfg_currZipPath4download), "");
            }
        }
    }

    public static void renameBackupFile (Context context, String parentDirectory, String fileName0, String fileName1) {
        File orig = new File(parentDirectory+File.separator+fileName0);
        File target = new File(parentDirectory+File.separator+fileName1);
        // Returns without renaming and without touching config when the source is a directory, the
        // target name already exists, or renameTo fails.
        if(orig.isDirectory())
            return;
        if(target.exists())
            return;
        if(!orig.renameTo(target))
            return;

        // update pref var if needed

        String bcpDir_store = AppConfigDb.getConfigValue(context, context.getString(R.string.appCfg_currZipPath4download));
        if (bcpDir_store != null) { // if was bcp for download
            int lastSlashPos = bcpDir_store.lastIndexOf("/");
            if (bcpDir_store.substring(lastSlashPos+1).equals(fileName0)) { // name coincides - update pref
                // The stored value becomes only the trimmed new name, without any directory part
                // the old value had, while the file itself was renamed to the untrimmed fileName1.
                String fixedName = fileName1.trim();
                AppConfigDb.setConfigValue(context, context.getString(R.string.appCfg_currZipPath4download), fixedName);
            }
        }
    }

    // the description is kept beside the archive, in <archive name>.desc.txt
    public static String readDescription(String directory, String fileName){
        // Decodes the whole file with the platform default charset, which matches the getBytes
        // call in saveDescription. Any exception, such as a missing file, returns an empty string.
        try {
            File st = new File(directory + File.separator + fileName + ".desc.txt");
            byte[] buff = new byte[(int) st.length()];
            FileInputStream is = new FileInputStream(st);
            is.read(buff);
            is.close();
            return new String(buff);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Overwrites or creates directory/fileName.desc.txt. Errors are only printed, so callers get
     * no failure signal.
     */
    public static void saveDescription(String directory, String fileName, String description){
        try {
            FileOutputStream st_fs = new FileOutputStream(directory + File.separator + fileName + ".desc.txt");
            st_fs.write(description.getBytes());
            st_fs.flush();
            st_fs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
