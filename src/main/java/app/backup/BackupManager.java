/*
 * Writes and restores an encrypted backup of the app database. createBackup collects each table
 * helper's rows as text lines and encrypts them with AES in CFB8 mode into a data file. It then
 * zips that file together with the photo folder, removes older archives and the data file, and
 * hands the new archive to the storage helper. restoreBackup extracts the info and data entries of
 * a chosen archive into the configured backup folder. It decrypts the data line by line inside one
 * database transaction and routes each line by its kind tag to a table helper. Both sides share
 * the key, IV and formatVersion, so changing any of these makes existing backups unreadable or
 * refused.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Base64;

import gmin.app.p2proadinfo.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import storage.StorageAccessHelper;

public class BackupManager {
    /**
     * A fixed 16-byte IV, which is the AES block size that CFB8 needs. Encryption and decryption
     * must use the same bytes for a file written by createBackup to decrypt.
     */
    private static final byte[] ivBytes = new byte[]{
            (byte)0x5e,(byte)0x8b,(byte)0x53,(byte)0x21,
            (byte)0xf7,(byte)0x54,(byte)0x2e,(byte)0x3e,
            (byte)0x5d,(byte)0xe3,(byte)0x70,(byte)0x22,
            (byte)0xc6,(byte)0x27,(byte)0xd1,(byte)0x42};
    /**
     * The same key is used by both createBackup and restoreBackup. AES accepts only 16, 24 or 32
     * key bytes; any other length makes Cipher.init throw, so both methods fail.
     */
    private static final byte[] keyBytes = "PLACEHOLDER_AES_KEY_32_BYTES_XXX".getBytes(); //32 bytes for AES256...
    /**
     * restoreBackup refuses any other value before it extracts any file.
     */
    public static int formatVersion = 2; // backup format version written and restored by this class

    private static void skipModules(Activity activity, DbHelper dbHelper, boolean dryRun) {
    }

    private static void deleteAllRecords(Activity activity, DbHelper dbHelper, boolean dryRun) {
        // Empties the event, POI, photo and POI group stores before a real restore, so imported
        // rows do not mix with existing ones. Config entries are not cleared here; they are
        // applied on top. This runs after restoreBackup has begun its transaction.
        EventTable.deleteAll(activity, dbHelper);
        PoiTable.deleteAll(activity, dbHelper);
        CuPhotoDao.deleteAll(activity, dbHelper);
        PoiGroupDao.deleteAll(activity, dbHelper);
    }

    /**
     * Writes an encoded marker as the first line. restoreBackup reads that line and discards it
     * without checking it. Returns false if the write throws.
     */
    private static boolean writeHeader(CipherOutputStream cipherOutputStream) {
        try {
            cipherOutputStream.write((encodeBase64("npflb")+"\n").getBytes());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * create & encode table and write it to output stream
     */
    static public String createBackup(String backupPath, Activity activity, DbHelper dbHelper) {
        Calendar calendar = Calendar.getInstance();
        // Name pattern: bcp-, then year, month and day, a hyphen, hour and minute, then the suffix
        // resource. Two backups made in the same minute get the same name.
        String bcpZipFileName = "bcp-"+ String.format(Locale.getDefault(),
                "%tY%tm%td-%tH%tM", calendar,calendar,calendar,calendar,calendar)
                + activity.getString(R.string.text_bcp_zipFileSuffix);
        final String dbFileName = activity.getString(R.string.text_bcp_DbDataFileName);
        String path = backupPath + "/" + dbFileName;
        // Any data file left from an earlier run is removed before a new one is written.
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }

        CipherOutputStream cipherOutputStream;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            // CFB8 encrypts byte by byte, so NoPadding is valid and the encrypted file is exactly
            // as long as the text written. restoreBackup must use the same transformation.
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            FileOutputStream fileOutputStream=new FileOutputStream(path, false);
            cipherOutputStream  = new CipherOutputStream(fileOutputStream, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Sections are written in this order: header, config, POI groups, events, POIs, photos.
        // Because &= always evaluates its right side, every section is still attempted after an
        // earlier failure, but any failure makes the method return null.
        boolean written = writeHeader(cipherOutputStream);

        written &= writeLines(cipherOutputStream, ConfigTable.loadConfigList(activity, dbHelper));
        written &= writeLines(cipherOutputStream, PoiGroupDao.serializeAll(activity, dbHelper));
        written &= writeLines(cipherOutputStream, EventTable.serializeAll(activity, dbHelper));
        written &= writeLines(cipherOutputStream, PoiTable.exportPois(activity, dbHelper));
        written &= writeLines(cipherOutputStream, CuPhotoDao.serializeAll(activity, dbHelper));

        try {
            cipherOutputStream.flush();
            // close finishes the cipher and closes the file stream. A failure here also counts as
            // a failed backup.
            cipherOutputStream.close();
        } catch (Exception e) {
            written = false;
        }
        if (!written) return null;
        try {
            // Deletes every earlier archive, meaning each name that ends with the zip suffix but
            // not with the data file name. The new archive does not exist yet, so it is not
            // affected. list returns null when backupPath is not a directory; the loop then throws
            // and the inner catch absorbs it.
            String[] filesInFolder = new File(backupPath).list();
            try {
                for (String oldzipfile : filesInFolder) {
                    if (oldzipfile.endsWith(activity.getString(R.string.text_bcp_zipFileSuffix)) && !oldzipfile.endsWith(dbFileName)) {
                        File fileToDelete = new File(backupPath +"/"+ oldzipfile);
                        fileToDelete.delete();
                    }
                }
            } catch (Exception e) {
            }
        }catch (Exception e) {
        }
        boolean zipped = BackupArchive.createZip(backupPath, bcpZipFileName, new String[]{activity.getString(R.string.text_bcp_DbDataFileName), activity.getString(R.string.photo_dir),});
        // delete backup db file
        File backupDBFile = new File(backupPath+File.separator+activity.getString(R.string.text_bcp_DbDataFileName));
        // The encrypted data file is deleted whether or not zipping succeeded.
        backupDBFile.delete();
        if (!zipped) return null;

        // Runs only after a successful zip. Its result is not checked, and the returned path is
        // the same either way.
        new StorageAccessHelper().copyFileToSaf(activity, backupPath, bcpZipFileName);

        return backupPath + File.separator + bcpZipFileName;
    }

    private static boolean writeLines(CipherOutputStream cipherOutputStream, ArrayList<String> lines) {
        // Appends each non-null line followed by a newline, the record separator that
        // restoreBackup reads with readLine. A null list writes nothing and counts as success. The
        // first failing write returns false and skips the remaining lines.
        if (lines != null) {
            for (String line : lines) {
                if (line == null)
                    continue;
                try {
                    cipherOutputStream.write((line + "\n").getBytes());
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }
    static
    public String encodeBase64(String message) {
        // NO_WRAP keeps the output on one line. Wrapped output would insert newlines, and
        // restoreBackup would read those as separate records.
        return Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
    }
    static
    public String decodeBase64(String message) {
        // Reverses encodeBase64; both methods use the platform default charset for the string
        // bytes.
        return new String(Base64.decode(message.getBytes(), Base64.NO_WRAP));
    }
    /**
     * read table data form input stream & decode them
     */
    static
    public boolean restoreBackup(boolean dryRun, int bcpFormatVersion, Uri uriDestinationFolder, Activity activity, DbHelper dbHelper) {
        // result turns to 1 on any parse, decrypt or importer error, and the method then returns
        // false. With dryRun set, no records are deleted first, and dryRun is passed on to each
        // importer.
        int result = 0;
        CipherInputStream cipherInputStream = null;
        FileInputStream fileInputStream = null;

        // The current config supplies the folder the archive is extracted into; without it nothing
        // is restored.
        ContentValues af_params_old = AppConfigDb.loadConfig(activity);
        if (af_params_old == null)
            return false;
        if (bcpFormatVersion != formatVersion)
            return false; // a backup of another format version is not restored

        String backupPath = af_params_old.getAsString(activity.getString(R.string.app_cfg_param_bcp_path));
        // extract info file from archive
        BackupArchive.extract(activity, uriDestinationFolder, backupPath, BackupArchive.EXTRACT_INFO);
        // check success
        File backupInfoFile = new File(backupPath+File.separator+BackupArchive.INFO_FILE);
        // The info entry is extracted first and checked by the presence of its file, so an archive
        // without it fails before the data entry is unpacked or the database is touched.
        if(!backupInfoFile.exists()){
            return false;
        }
        // unzip DB-Data
        if (!BackupArchive.extract(activity, uriDestinationFolder, backupPath, BackupArchive.EXTRACT_DATA)){
            return false;
        }
        // check extracted files exist
        String path = backupPath +File.separator+activity.getString(R.string.text_bcp_DbDataFileName);
        boolean restoreDataExists = new File(path).exists();
        if(!restoreDataExists){
            return false;
        }
        try {
            // Everything up to endTransaction runs in one transaction. SQLite commits only if
            // setTransactionSuccessful was reached; otherwise it rolls back the writes made on
            // this database.
            dbHelper.getWritableDatabase().beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            try {
                // get from decrypted data & populate DB
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
                Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                fileInputStream = new FileInputStream(path);
                cipherInputStream = new CipherInputStream(fileInputStream, cipher);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(cipherInputStream));
                String line;
                boolean isEof = false;
                String nodeName = null;

                if(bcpFormatVersion==formatVersion && dryRun){
                    skipModules(activity, dbHelper, dryRun);
                }else if(bcpFormatVersion==formatVersion && !dryRun){
                    deleteAllRecords(activity, dbHelper, dryRun);
                }

                // skip header line
                line = bufferedReader.readLine();

                // Each line is one record. A line that starts with <t> sets the kind for itself
                // and for the lines after it that have no <t>. A line that comes before any <t>
                // leaves nodeName null, so it is parsed but not dispatched.
                while ((line = bufferedReader.readLine()) != null) {
                    /**
                     * line formatting
                     * <t>node_name0<dr=table_id0><f0>table_data0
                     * <t>node_name0<dr=table_id01><f0>table_data01
                     * ...
                     * <t>node_name0<dr=table_id02><f0>table_data02
                     */
                    // get node name
                    if (line.startsWith("<t>")) {
                        // The kind is the text between <t> and the first </t>, and it must be a1f
                        // through a24f: a16f passes, a25f fails and stops the restore. A line
                        // without </t> makes substring throw, and the outer catch turns that into
                        // a failure.
                        nodeName = line.substring(line.indexOf("<t>") + 3, line.indexOf("</t>"));
                        boolean isCorrectPresent = false;
                        for (int i=1; i<25; i++) {
                            if (nodeName.equals("a"+i+"f")) {
                                isCorrectPresent = true; break;
                            }
                        }
                        if ( !isCorrectPresent ) { isEof = true; result = 1; break; }
                    }
                    // get row`s ID
                    int row_id_start = line.indexOf("<dr=") + 4;
                    // The minus one drops the character just before <f0>. For <dr=42><f0>, start
                    // points at the 4 and end at the closing >, so the id text is 42.
                    int row_id_end = line.indexOf("<f0>") - 1;
                    String row_id_String = line.substring(row_id_start, row_id_end);
                    Long row_id = null;
                    try {
                        row_id = Long.parseLong(row_id_String);
                    } catch (Exception ex) {
                    }
                    if (row_id == null) { isEof = true;  result = 1; break; }
                    // get data
                    int data_start = line.indexOf("<f0>");
                    // The data keeps its leading <f0>. Splitting on closing tags leaves each
                    // opening tag in place, so <f0>a</f0><f0>b</t> becomes <f0>a and <f0>b.
                    String data = line.substring(data_start, line.length());
                    try {
                        String regexp = "</t>|</f[0-9]+>|</dr>";
                        Pattern ptr = Pattern.compile(regexp);
                        String[] sd = ptr.split(data);
                        if ( bcpFormatVersion == formatVersion)
                            if (nodeName != null && !nodeName.equals(""))
                                dispatchRecord(activity, dbHelper, nodeName, row_id, sd, dryRun);
                        } catch (Exception e1) {
                            // An exception from an importer also stops the loop and fails the
                            // whole restore, so the transaction is rolled back.
                            e1.printStackTrace();
                            isEof = true;
                            result = 1;
                            break;
                        }
                }
                if (!isEof) {
                    if (bcpFormatVersion == formatVersion && dryRun)
                        verifyRestore(activity, dbHelper);
                }
                // A dry run that parsed cleanly is committed too.
                if (result == 0)
                    dbHelper.getWritableDatabase().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                result = 1;
            }
        } finally {
            dbHelper.getWritableDatabase().endTransaction();
        }
        try {
            if (cipherInputStream != null) {
                cipherInputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (Exception ex) {
        }
        // After a failure the extracted data and info files stay in the backup folder. They are
        // removed only after a successful restore.
        if (result == 1) return false; // is incorrect data; restore failed

        File f = new File(path);
        if (f.exists())
            f.delete();
        f = new File(backupPath + File.separator+BackupArchive.INFO_FILE);
        if (f.exists())
            f.delete();

        // cipherInputStream is set once decryption has started, and any failure before that point
        // has already returned false, so reaching this line means success.
        return (cipherInputStream != null);
    }

    private static void verifyRestore(Activity activity, DbHelper dbHelper) {
    }

    /*
        line format:
        <t>a1f<dr=12345678><f0>key1</f0><f0>key2</f0><f0>field3</f0>...<f0>data</t>\n
     */
    private static void dispatchRecord(Activity activity, DbHelper dbHelper, String dataKind, long id, String[] data, boolean dryRun) {
        // Routes one parsed record to a table helper by comparing its kind with the resources a1f,
        // a10f, a11f, a16f and a17f. A kind that passed the a1f to a24f check but matches none of
        // these is ignored without error.
        if(dataKind.equals(activity.getResources().getString(R.string.a1f))) {
            ConfigTable.applyConfigEntries(activity, dbHelper, id, data, dryRun);
        }else if(dataKind.equals(activity.getResources().getString(R.string.a10f))) {
            EventTable.importEvent(activity, dbHelper, id, data, dryRun);
        }else if(dataKind.equals(activity.getResources().getString(R.string.a11f))) {
            PoiTable.importPoi(activity, dbHelper, id, data, dryRun);
        }else if(dataKind.equals(activity.getResources().getString(R.string.a16f))) {
            CuPhotoDao.parseAndInsert(activity, dbHelper, id, data, dryRun);
        }else if(dataKind.equals(activity.getResources().getString(R.string.a17f))) {
            PoiGroupDao.parseAndInsert(activity, dbHelper, id, data, dryRun);
        }
    }
}
