/*
 * Keeps a database table of the .sqlite map archives found in the osmdroid directory and shows
 * them as a filterable list, each row listing the ways and areas read from that archive through
 * SqliteTileCache. onCreate rescans the directory into MapZipTable, and onStart rebuilds the
 * storage table and the list from that table each time the screen becomes visible. Row checkboxes
 * either pick one archive (mode 0) or toggle an enabled flag, and the OK button makes the pick the
 * current download archive in AppConfigDb. Copy, move, import and edit go through other activities
 * and end in onActivityResult, which relaunches this activity with the same extras. ZipProcessTask
 * loads a way's track points off the main thread and finishes with a result for the caller.
 */
package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import app.backup.AppConfigDb;
import app.backup.BackupFiles;
import app.backup.DateFormatHelper;
import app.backup.DbHelper;
import app.backup.DbRow;
import app.backup.MapZipTable;
import app.backup.ThemeUtil;

import app.download.PointListStore;
import app.download.SqliteTileCache;
import app.download.TileSourceInfo;
import app.download.TrackLoader;
import app.download.TrackPoint;

import gmin.app.p2proadinfo.free.map.MapOverlayHelper;
import gmin.app.p2proadinfo.free.map.RouteAnalyzer;

import storage.StorageAccessHelper;

/**
 * Activity for selecting, managing, copying and moving .sqlite archives used for map tile storage.
 * <p>
 * The class integrates SAF (Storage Access Framework) for file operations and supports different modes
 * depending on calling context. Each archive file can contain multiple ways and map areas and is
 * presented in a structured list, allowing the user to interact with items through clicks,
 * check boxes and context menus.
 */
public class SelZipArchiveAct extends Activity {

    /**
     * Kept as a field so the anonymous listeners and ZipProcessTask can reach the activity without
     * qualifying this.
     */
    Activity activity = this;

    /**
     * Created in onCreate before the first scan and closed in onDestroy; every MapZipTable call in
     * this class goes through it.
     */
    DbHelper dbHelper = null;
    /**
     * Set once in onCreate to the osmdroid directory; scanMapFiles reads only this path.
     */
    String mapsDir = "";

    // mode from the "md" extra: 0 = a single archive is selected, otherwise archives are enabled/disabled
    private int mode = -1;
    /**
     * Read from the "d4s" extra. When true, way lines are grayed and get no click listener, area
     * lines get a ZipRowClickListener, and the OK button in mode 0 returns right after storing the
     * pick.
     */
    private boolean selectOnly = false;

    /**
     * Together with selectedAction, carries a copy or move request across the directory picker:
     * the row menu stores both, and onActivityResult passes them to runFileAction once a directory
     * has been chosen.
     */
    private String selectedFileName = "";
    private int selectedAction = -1;


    //################################################################################
    /**
     * Copies a document from a SAF Uri into the specified local directory.
     * <p>
     * Opens the file via ContentResolver, creates missing directories as needed and writes the bytes
     * to a file named after the document's display name.
     *
     * @param ctx context used to access ContentResolver
     * @param uri selected SAF document Uri
     * @param targetDirectoryPath destination local path
     * @return false when the document was not copied
     */
    private boolean copyDocumentToDir(Context ctx, Uri uri, String targetDirectoryPath) {
        // Data is moved in 16 KiB chunks, so a large archive is never held in memory at once.
        byte[] copyBuffer = new byte[16 * 1024];
        try {
            File parentDir = new File(targetDirectoryPath);
            // Creating the target directory first lets getCanonicalPath resolve it below.
            if (!parentDir.exists())
                parentDir.mkdirs();

            InputStream sourceStream = ctx.getContentResolver().openInputStream(uri);
            StorageAccessHelper saf = new StorageAccessHelper();

            // The saved file takes the provider's display name, so that name decides where the
            // file lands.
            String fileName = saf.getDisplayName(ctx, uri);
            saf.getFileSize(ctx, uri);

            // Containment rule: the canonical target must start with the canonical directory plus
            // a separator. For target "/m" and display name "../x.sqlite" the canonical path is
            // "/x.sqlite", which fails, so nothing is written and false is returned; the appended
            // separator also keeps a sibling such as "/m2/x.sqlite" from passing as a prefix match
            // of "/m".
            File targetFile = new File(targetDirectoryPath + File.separator + fileName);
            String fn = targetFile.getCanonicalPath();
            String baseDir = parentDir.getCanonicalPath();
            if (!baseDir.endsWith(File.separator))
                baseDir += File.separator;
            if (!fn.startsWith(baseDir)) {
                if (sourceStream != null)
                    sourceStream.close();
                return false;
            }
            // Splits the canonical path at its last slash into the file name and its directory.
            String fName = fn.substring(fn.lastIndexOf("/") + 1);
            String dirName = fn.substring(0, fn.lastIndexOf("/"));

            new File(dirName).mkdirs();

            File destinationFile = new File(dirName, fName);
            // createNewFile leaves an existing file in place, and the FileOutputStream below then
            // truncates it, so a file of the same name is overwritten.
            destinationFile.createNewFile();

            FileOutputStream outStream = new FileOutputStream(destinationFile);

            try {
                while (true) {
                    // read returns -1 at end of stream; a zero count also ends the loop.
                    int copied = sourceStream.read(copyBuffer);
                    if (copied <= 0)
                        break;
                    outStream.write(copyBuffer, 0, copied);
                }
            } finally {
                // Both streams are closed in the finally block even when a read or write throws;
                // the exception then reaches the outer catch and the method returns false.
                outStream.close();
                sourceStream.close();
            }

        } catch (Exception exc) {
            // Any exception ends in false, which onActivityResult turns into an error message.
            exc.printStackTrace();
            return false;
        }
        return true;
    }
    //################################################################################
    /**
     * Performs selected SAF operation on a specified map archive.
     * <p>
     * Executes either a copy or move operation depending on the provided action ID.
     * Displays a progress overlay during the process and, after a move, restarts the activity.
     *
     * @param fileName name of the file to process
     * @param actionID action identifier specifying copy or move
     */
    private void runFileAction(String fileName, int actionID) {
        // The progress overlay is hidden again as soon as BackupFiles.copyToUri returns in each
        // branch.
        findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

        // Copy and move differ only in the last argument passed to copyToUri: false here, true for
        // move. Both copy from the osmdroid directory into the SAF directory saved by
        // saveMapsDirUri. The relaunch after the action is done by onActivityResult, not here.
        if (actionID == R.id.copy_map) {
            BackupFiles.copyToUri(activity,
                    StorageUtils.getOsmdroidDir(activity),
                    fileName,
                    getSavedMapsDirUri(activity),
                    false);

            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        } else if (actionID == R.id.move_map) {

            BackupFiles.copyToUri(activity,
                    StorageUtils.getOsmdroidDir(activity),
                    fileName,
                    getSavedMapsDirUri(activity),
                    true);

            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        }
    }

    //################################################################################
    /**
     * Scans the maps directory and registers all .sqlite files into the local database.
     * <p>
     * Reads metadata such as file size and location, inserts new entries, and clears previous records
     * to ensure the UI list reflects current storage contents.
     */
    private void scanMapFiles() {
        // The table is emptied first so that files deleted from disk drop out; if the directory is
        // missing, the method returns with the table left empty.
        MapZipTable.deleteAll(activity, dbHelper);

        File mapDir = new File(mapsDir);
        if (!mapDir.isDirectory())
            return;

        ContentValues values = new ContentValues();

        // Only regular files whose name ends in .sqlite in any letter case are registered, e.g.
        // "Route.SQLITE"; a directory named "x.sqlite" is skipped.
        for (String fileName : mapDir.list()) {
            if (fileName.toLowerCase().endsWith(".sqlite")
                    && !new File(mapsDir + File.separator + fileName).isDirectory()) {

                // One ContentValues is reused for every insert, so it is cleared before each
                // file's columns are put.
                values.clear();
                values.put(activity.getString(R.string.tc_fname), fileName);
                values.put(activity.getString(R.string.tc_directory), mapsDir);
                values.put(activity.getString(R.string.tc_fsize_bytes),
                        StorageUtils.getFileLength(activity, mapsDir + File.separator + fileName));

                MapZipTable.insert(values, activity, dbHelper);
            }
        }
    }

    //################################################################################
    private void saveMapsDirUri(Activity activity, Intent resultData) {
        // A null result leaves the saved directory unchanged; runFileAction then uses whatever Uri
        // was saved before.
        if (resultData != null) {
            Uri uri = resultData.getData();
            // Takes the persistable grant first so the stored Uri stays usable after restarts.
            persistUriPermission(activity, uri, "XXX_SelZipArchAct");

            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(activity.getString(R.string.shPref_saf_MapsDirUri), uri.toString());
            // commit writes synchronously, and onActivityResult calls runFileAction, which reads
            // this key through getSavedMapsDirUri, right after this method returns.
            editor.commit();

            Log.d("XXX", "onActResultActionPickMapsDir(): " + uri.getPath());
        }
    }

    //################################################################################
    /**
     * Populates the vertical list of archive file rows dynamically.
     * <p>
     * Iterates over all database entries, constructs row layouts, binds UI event listeners,
     * and appends metadata lines such as last update timestamps and provider information.
     */
    final void populateList() {

        // Shared layout params for the archive label and every way or area line: wrap content,
        // with dialog button margins on the left and right.
        LinearLayout.LayoutParams tvLayoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tvLayoutParams.setMargins(
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),     // слева
                0,     // сверху
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),     // справа
                0   // снизу
        );


        ((LinearLayout) activity.findViewById(R.id.list_rows_ll)).removeAllViews();

        // The filter text only hides way and area lines; every archive row is still shown.
        String filter = ((EditText) activity.findViewById(R.id.name_filter_et)).getText().toString();
        // -1 means no archive is selected in the table.
        long selId = MapZipTable.getSelectedId(activity, dbHelper);

        // Name of the archive currently set for downloads; in mode 0 it preselects the matching
        // row when nothing is selected yet.
        String currZipFile = AppConfigDb.getConfigValue(activity, activity.getString(R.string.appCfg_currZipPath4download));

        StorageAccessHelper s = new StorageAccessHelper();
        StorageAccessHelper.PathInfo pi = s.resolveVolumeInfo(activity, StorageUtils.getOsmdroidDir(activity));
        TextView mapDataDirLbl = (TextView) findViewById(R.id.map_data_dir_tv);
        // Shows the storage volume label above the path of the osmdroid directory.
        mapDataDirLbl.setText("( " + pi.getLabel() + " )\n" + pi.getPath());

        int cnt = 0;

        for (DbRow dbRow : MapZipTable.getAllEntries(activity, dbHelper)) {

            File archiveFile = new File(
                    dbRow.getValues().getAsString(activity.getString(R.string.tc_directory)) + "/" +
                            dbRow.getValues().getAsString(activity.getString(R.string.tc_fname)));

            // Rows that now point at a directory are skipped; cnt counts only shown rows and feeds
            // the view ids below.
            if (archiveFile.isDirectory())
                continue;
            cnt++;

            final long recordId = dbRow.getId();

            // In mode 0 with no selection, the row whose trimmed name equals the current download
            // archive is selected in the table and selId is updated, so later rows and the
            // checkbox state see it. If that archive file cannot be read, the stored name is
            // cleared instead and no row gets preselected.
            if (mode == 0 && selId == -1l) {
                if ((new File(StorageUtils.getOsmdroidDir(activity) + File.separator + currZipFile)).canRead()) {
                    if (dbRow.getValues().getAsString(activity.getString(R.string.tc_fname)).trim().equals(currZipFile)) {
                        MapZipTable.selectById(recordId, activity, dbHelper);
                        selId = recordId;
                    }
                } else {
                    AppConfigDb.setConfigValue(activity,
                            activity.getString(R.string.appCfg_currZipPath4download), "");
                }
            }

            // Each archive row is a FileRowLayout so uncheckOthers can tell archive rows from any
            // other child of the list.
            RelativeLayout zipRowLayout = new FileRowLayout(activity, dbRow.getValues().getAsString(activity.getString(R.string.tc_fname)));

            zipRowLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            CheckBox checkBox = new CheckBox(activity);
            // Ids are spaced by row: cnt*10,000 + 9,999,990, plus 1 for the checkbox, 2 for the
            // edit image and 3 for the label. For cnt = 1 the checkbox gets 10,009,991 and the
            // label 10,009,993; for cnt = 2 the checkbox gets 10,019,991. uncheckOthers and the
            // RIGHT_OF rule rely on these ids being distinct across rows.
            checkBox.setId(cnt * 10_000 + 9_999_990 + 1);

            RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            boxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            boxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            zipRowLayout.addView(checkBox, boxParams);

            if (mode == 0) {
                // The checked state is set before the change listener is attached further down, so
                // filling the list writes nothing back to the table.
                checkBox.setChecked(recordId == selId);
            } else {
                // Outside mode 0 the box mirrors the row's enabled column, where 1 means enabled.
                checkBox.setChecked(dbRow.getValues().getAsInteger(activity.getString(R.string.tc_is_enabled)) == 1);
            }

            ImageView editImg = new ImageView(activity);
            editImg.setClickable(true);
            editImg.setId(cnt * 10_000 + 9_999_990 + 2);
            editImg.setBackgroundResource(R.drawable.btn_ok_cancel_selector);
            editImg.setImageResource(R.drawable.ic_edit_white);

            editImg.setPadding(
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH),
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH),
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH),
                    activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH));

            RelativeLayout.LayoutParams editLP = new RelativeLayout.LayoutParams(
                    activity.getResources().getDimensionPixelSize(R.dimen.cfg_panel_btn_height),
                    activity.getResources().getDimensionPixelSize(R.dimen.cfg_panel_btn_height));

            editLP.addRule(RelativeLayout.CENTER_VERTICAL);
            editLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            editLP.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);
            editLP.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);

            TextView fileLabel = new TextView(activity);
            fileLabel.setId(cnt * 10_000 + 9_999_990 + 3);

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            params2.addRule(RelativeLayout.CENTER_VERTICAL);
            params2.addRule(RelativeLayout.RIGHT_OF, checkBox.getId());

            // The size shown is read from the file on disk, not from the size column stored by
            // scanMapFiles.
            long fileSize = archiveFile.length();

            fileLabel.setText( "  " + dbRow.getValues().getAsString(activity.getString(R.string.tc_fname))+"    "+Formatter.formatShortFileSize(activity, fileSize));
            ThemeUtil.applyTextStyle(activity, fileLabel, R.style.dataForm_labelStyle);
            fileLabel.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textWhiteColor));

            // Tapping the label opens the item menu; its handler receives the chosen menu id in
            // arg1.
            fileLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ThemeUtil.showItemMenu(activity, "?", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            String fileName = dbRow.getValues().getAsString(activity.getString(R.string.tc_fname));
                            int actionID = message.arg1;

                            // Copy and move first need a target directory: the action and file
                            // name are stored in fields, the SAF tree picker is opened, and the
                            // work continues in onActivityResult under request code 30921.
                            if (actionID == R.id.copy_map || actionID == R.id.move_map) {
                                selectedAction = actionID;
                                selectedFileName = fileName;
                                openDirectoryPicker(activity);
                            } else if (actionID == R.id.copy_map || actionID == R.id.move_map) {
                                runFileAction(fileName, actionID);
                            } else if (actionID == R.id.edit_map) {
                                // Editing passes the archive name as "fn"; a successful return
                                // under request code 826462783 makes onActivityResult rescan the
                                // directory before the relaunch.
                                Intent intent = new Intent(activity, AddEditMapZip.class);
                                intent.putExtra("fn", fileName);
                                intent.setAction(Intent.ACTION_PICK);
                                startActivityForResult(intent, 826462783);
                            }

                            return false;
                        }
                    });
                }
            });

            //---------------------
            LinearLayout waysLayout = new LinearLayout(activity);
            waysLayout.setOrientation(LinearLayout.VERTICAL);

            waysLayout.addView(fileLabel, tvLayoutParams);

            // The archive is opened by its file name to read its ways and areas, and closed by
            // closeAndDeleteJournals after both lists are read.
            SqliteTileCache sqliteTileCache = new SqliteTileCache(activity, dbRow.getValues().getAsString(activity.getString(R.string.tc_fname)));

            Calendar cal = Calendar.getInstance();

            for (ContentValues cv : sqliteTileCache.getAllWays()) {
                // One Calendar is reused; it is reset from each entry's timestamp before
                // formatting.
                cal.setTimeInMillis(cv.getAsLong("updt_ts"));

                String fullpath = cv.getAsString("way_fname");
                // Keeps only the part of the way path after the last separator, e.g.
                // "/tracks/a.kml" becomes "a.kml".
                final String fName = fullpath.substring(fullpath.lastIndexOf(File.separator) + 1, fullpath.length());

                // Case-insensitive substring match on the way's short name; an empty filter shows
                // every way.
                if (filter == null || filter.length() == 0 || fName.toLowerCase().contains(filter.toLowerCase())) {
                    String sInfo = fName + "\t\t" + cv.getAsString("provider") + "\t\t";

                    // A timestamp of -1 is shown as "?" instead of a date.
                    if (cv.getAsLong("updt_ts") == -1l)
                        sInfo += "?";
                    else
                        sInfo += DateFormatHelper.formatDate(activity, cal);

                    TextView tvEntry = new TextView(activity);
                    ThemeUtil.applyTextStyle(activity, tvEntry, R.style.dataForm_labelStyle);
                    tvEntry.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textBlueColor));
                    tvEntry.setText(sInfo);
                    tvEntry.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                            activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);

                    waysLayout.addView(tvEntry, tvLayoutParams);

                    final String fullFileName = dbRow.getValues().getAsString(activity.getString(R.string.tc_fname));
                    final long way_id = cv.getAsLong("_id");

                    String sProv = cv.getAsString("provider").trim();
                    final int provId = cv.getAsInteger("prov_id");

                    if (!selectOnly) {
                        // The listener gets the archive name, the way id, the trimmed provider,
                        // the provider id and the full way path.
                        tvEntry.setOnClickListener(new ZipItemClickListener(this, fullFileName, way_id, sProv, provId, fullpath));
                    } else {
                        tvEntry.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textGrayColor));
                    }
                }
            }

            for (ContentValues cv : sqliteTileCache.getAllAreas()) {
                String cont, title;

                // Bounds are printed with five decimals in the default locale, e.g. 52.1234567
                // becomes "52.12346"; locales with a decimal comma print commas.
                cont = "LAT: " + String.format(Locale.getDefault(), "%.5f", cv.getAsDouble("artrla")) + " - "
                        + String.format(Locale.getDefault(), "%.5f", cv.getAsDouble("arblla"));
                cont += "\t\tLON: " + String.format(Locale.getDefault(), "%.5f", cv.getAsDouble("artrln")) + " - "
                        + String.format(Locale.getDefault(), "%.5f", cv.getAsDouble("arblln"));

                cal.setTimeInMillis(cv.getAsLong("updt_ts"));

                // A named area is titled by its quoted trimmed name, an unnamed one by its
                // coordinate text; the filter below matches only this title, so a named area is
                // not found by its coordinates.
                if (!cv.getAsString("arnme").trim().isEmpty())
                    title = "\"" + cv.getAsString("arnme").trim() + "\"";
                else
                    title = cont;

                if (filter == null || filter.length() == 0 || title.toLowerCase().contains(filter.toLowerCase())) {
                    String sInfo = title + "\t\t" + cv.getAsString("provider") + "\t\t";

                    if (cv.getAsLong("updt_ts") == -1l)
                        sInfo += "?";
                    else
                        sInfo += DateFormatHelper.formatDate(activity, cal);

                    // named areas also show their coordinates
                    if (!cv.getAsString("arnme").trim().isEmpty())
                        sInfo += "\t\t( " + cont + " )";

                    TextView tvEntry = new TextView(activity);
                    ThemeUtil.applyTextStyle(activity, tvEntry, R.style.dataForm_labelStyle);
                    tvEntry.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textBlueColor));
                    tvEntry.setText(sInfo);
                    tvEntry.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                            activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);

                    waysLayout.addView(tvEntry, tvLayoutParams);

                    final String sQn = dbRow.getValues().getAsString(activity.getString(R.string.tc_fname));
                    final long area_id = cv.getAsLong("_id");

                    // Area lines are the reverse of way lines: they get a click listener only when
                    // selectOnly is true and are grayed otherwise.
                    if (selectOnly) {
                        tvEntry.setOnClickListener(new ZipRowClickListener(this, area_id, sQn, cv));
                    } else {
                        tvEntry.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textGrayColor));
                    }
                }
            }

            // Called once both lists have been read; each row opens and closes its own archive.
            sqliteTileCache.closeAndDeleteJournals();

            // The column of way and area lines sits in a horizontal scroller, so long lines can be
            // scrolled sideways.
            HorizontalScrollView hvScroll = new HorizontalScrollView(activity);
            hvScroll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            hvScroll.addView(waysLayout);

            zipRowLayout.addView(hvScroll, params2);

            // An empty listener makes the row clickable, so taps on the row background do nothing.
            zipRowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {}
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // In mode 0 the checkboxes act as a radio group. uncheckOthers runs first, and
                    // each box it clears fires this listener with false and clears the table
                    // selection; selectById comes after, so those calls cannot wipe the new
                    // selection.
                    if (mode == 0) {
                        if (b) {
                            uncheckOthers(compoundButton.getId());
                            MapZipTable.selectById(recordId, activity, dbHelper);
                        } else {
                            MapZipTable.clearSelection(activity, dbHelper);
                        }

                    } else {
                        // In other modes each box toggles its own row's enabled flag, written as 1
                        // or 0.
                        ContentValues cv = new ContentValues();

                        if (b)
                            cv.put(activity.getString(R.string.tc_is_enabled), 1);
                        else
                            cv.put(activity.getString(R.string.tc_is_enabled), 0);

                        MapZipTable.updateById(recordId, cv, activity, dbHelper);
                        // The label is recomputed from the table after each toggle.
                        updateCheckedCount();
                    }
                }
            });

            ((LinearLayout) activity.findViewById(R.id.list_rows_ll)).addView(zipRowLayout);
        }

        ((LinearLayout) activity.findViewById(R.id.list_rows_ll)).invalidate();

        // In mode 0 the count is not refreshed here.
        if (mode != 0)
            updateCheckedCount();
    }


    //################################################################################
    /**
     * Requests persistent read/write permissions for a selected directory Uri.
     * <p>
     * Used to retain access to directories across app sessions via SAF.
     *
     * @param ctx context for content resolver
     * @param docUri selected document Uri
     * @param tag unused tag
     */
    private void persistUriPermission(Context ctx, Uri docUri, String tag)
    {
        // If no persistable grant is available, takePersistableUriPermission throws
        // SecurityException; it is swallowed and saveMapsDirUri still stores the Uri.
        try {
            ContentResolver resolver = ctx.getContentResolver();
            resolver.takePersistableUriPermission(docUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // permission could not be persisted; ignored
        }
    }

    //################################################################################
    /**
     * Unchecks all checkboxes except the specified one.
     * <p>
     * Iterates through row layouts and sets all CheckBox instances to unchecked
     * if they do not match the provided ID.
     *
     * @param cbID view ID of CheckBox that should remain checked
     */
    private void uncheckOthers(int cbID) {

        // Only FileRowLayout children of the list are scanned, and only their direct CheckBox
        // children are unchecked; the box with cbID keeps its state.
        for (int a = 0; a < ((LinearLayout) activity.findViewById(R.id.list_rows_ll)).getChildCount(); a++) {
            if (((LinearLayout) activity.findViewById(R.id.list_rows_ll)).getChildAt(a) instanceof FileRowLayout) {
                FileRowLayout rowLayout = (FileRowLayout) ((LinearLayout) activity.findViewById(R.id.list_rows_ll)).getChildAt(a);

                for (int b = 0; b < rowLayout.getChildCount(); b++) {
                    if (rowLayout.getChildAt(b) instanceof CheckBox) {
                        if (rowLayout.getChildAt(b).getId() != cbID)
                            ((CheckBox) rowLayout.getChildAt(b)).setChecked(false);
                    }
                }
            }
        }
    }

    //################################################################################
    /**
     * Updates the label displaying how many files are enabled (checked) in the database.
     * <p>Iterates through all rows and counts enabled entries depending on the active mode.</p>
     */
    private void updateCheckedCount() {
        // Counts from the table rather than from the views, so rows hidden by the filter still
        // count.
        int cnt = 0;

        for (DbRow dbRow : MapZipTable.getAllEntries(activity, dbHelper)) {

            // Mode 3 counts enabled archives and mode 0 counts rows flagged default; any other
            // mode shows 0.
            if (mode == 3) {
                if (dbRow.getValues().getAsInteger(activity.getString(R.string.tc_is_enabled)) == 1)
                    cnt++;
            } else if (mode == 0) {
                if (dbRow.getValues().getAsInteger(activity.getString(R.string.tc_is_default)) == 1)
                    cnt++;
            }
        }

        ((TextView) activity.findViewById(R.id.chk_cnt_lbl)).setText(cnt + "");
    }

    //################################################################################
    /**
     * Retrieves saved SAF Uri of the user-selected maps directory.
     * <p>Returns null if no Uri has been persisted.</p>
     *
     * @param ctx context
     * @return saved directory Uri or null
     */
    public Uri getSavedMapsDirUri(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), MODE_PRIVATE);
        // A key that was never saved reads as the empty default and yields null.
        String uriString = prefs.getString(ctx.getString(R.string.shPref_saf_MapsDirUri), "");

        if (uriString.isEmpty())
            return null;

        return Uri.parse(uriString);
    }

    //################################################################################
    /**
     * Launches SAF directory picker with persistent-perms flags.
     * <p>Ensures selected directories survive app restarts.</p>
     *
     * @param activity calling activity for startActivityForResult
     */
    public void openDirectoryPicker(Activity activity) {
        // The flags ask for read, write and persistable access, which saveMapsDirUri later takes
        // with takePersistableUriPermission.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.setFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        // The result comes back to this activity's onActivityResult under request code 30921.
        activity.startActivityForResult(intent, 30921);
    }
    //################################################################################

    /**
     * Handles result callbacks from file picker and file manager.
     * <p>Processes imported files depending on request code, applies actions, and triggers UI reload.</p>
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled or failed result returns early, so the activity is not relaunched.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Request code 17034 carries a picked document, which is copied into the osmdroid
        // directory; the relaunched instance registers it when its onCreate rescans the directory.
        if (requestCode == 17034) {
            StorageAccessHelper sa = new StorageAccessHelper();
            Uri uri = sa.takeUriFromIntent(activity, resultData);
            String filePath = StorageUtils.getOsmdroidDir(activity);
            if (!copyDocumentToDir(activity, uri, filePath)) {
                ThemeUtil.showMessage(activity, getString(R.string.text_Error));
            }
        } else if (requestCode == 30921) {
            // The directory Uri must be saved before runFileAction, which reads it back through
            // getSavedMapsDirUri.
            saveMapsDirUri(activity, resultData);
            runFileAction(selectedFileName, selectedAction);
        } else if (requestCode == 826462783) {
            // After creating or editing an archive the table is rescanned; the relaunch below
            // rescans in onCreate as well.
            scanMapFiles();
        }

        // After any successful result the activity restarts itself 100 ms later with the current
        // mode and the original extras. FLAG_ACTIVITY_FORWARD_RESULT hands the caller's result
        // target to the new instance, so a result set there still reaches the caller.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(activity, activity.getClass());
                // "md" is put first; putExtras then copies all of the original intent's extras
                // onto the new intent.
                intent.putExtra("md", mode);
                intent.putExtras(getIntent());
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 100);
    }

    //################################################################################
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views pick it up, and
        // requestWindowFeature must also come before setContentView.
        ThemeUtil.applyTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_zip_archive_act);

        new AppConfigDb(getApplicationContext());
        // The helper must exist before scanMapFiles, which runs before the mode check.
        dbHelper = new DbHelper(getApplicationContext());

        mapsDir = StorageUtils.getOsmdroidDir(activity);
        scanMapFiles();

        if (getIntent().hasExtra("md"))
            mode = getIntent().getIntExtra("md", -1);

        // Without an "md" extra the activity cancels and finishes before any listener is attached.
        if (mode == -1) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The count label starts hidden; updateCheckedCount still sets its text.
        findViewById(R.id.chk_cnt_lbl).setVisibility(View.GONE);

        if (getIntent().hasExtra("d4s"))
            selectOnly = getIntent().getBooleanExtra("d4s", false);

        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ThemeUtil.showAddMenu(activity, "?", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {

                        int actionID = message.arg1;
                        // Creating an archive uses the same request code as editing, so its result
                        // also rescans the directory.
                        if (actionID == R.id.create_map) {
                            Intent intent = new Intent(activity, AddEditMapZip.class);
                            intent.setAction(Intent.ACTION_PICK);

                            activity.startActivityForResult(intent, 826462783);
                        } else if (actionID == R.id.import_map) {
                            StorageAccessHelper sa = new StorageAccessHelper();
                            // The picker opens at the previously saved Uri when there is one,
                            // otherwise with null.
                            Uri sUri = sa.hasSavedUri(activity) ? sa.getSavedUri(activity) : null;
                            sa.launchFilePicker(activity, sUri);
                        }
                        return false;
                    }
                });
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only mode 0 does anything here. It needs a selected row with values; otherwise
                // the tap is ignored.
                if (mode == 0) {
                    long selId = MapZipTable.getSelectedId(activity, dbHelper);
                    if (selId == -1l)
                        return;
                    ContentValues values = MapZipTable.getValuesById(selId, activity, dbHelper);
                    if (values == null)
                        return;

                    // The selected file name, trimmed, becomes the current download archive that
                    // populateList preselects next time.
                    AppConfigDb.setConfigValue(activity,
                            activity.getString(R.string.appCfg_currZipPath4download),
                            values.getAsString(activity.getString(R.string.tc_fname)).trim());

                    if (selectOnly) {
                        Intent intent = new Intent();
                        // In select-only use the activity returns at once with "sdm" set to
                        // add_extend_btn.
                        intent.putExtra("sdm", R.id.add_extend_btn);
                        setResult(RESULT_OK, intent);
                        finish();
                        return;
                    }

                    // Otherwise a route must already be stored under the kmlFilePath1 key, which
                    // ZipProcessTask sets; without one a message is shown and the activity stays
                    // open.
                    if (AppConfigDb.getConfigValue(activity, getString(R.string.appCfg_kmlFilePath1)).isEmpty()) {
                        ThemeUtil.showMessage(activity, getString(R.string.text_RouteNotSelected));
                        return;
                    }

                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        //--------------------------------------
        ((EditText) findViewById(R.id.name_filter_et)).addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change rebuilds the whole list, reopening each archive.
                populateList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    //################################################################################
    class ZipProcessTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Holds the button id and the way, archive and output identifiers passed in by whoever
         * starts the task.
         */
        int action;
        long recordId;
        int mapProfileId;
        String wayFileName, archiveName, outputName;

        public ZipProcessTask(int action, long recordId, String provider,
                              int mapProfileId, String wayFileName, String archiveName, String outputName) {

            this.action = action;
            this.recordId = recordId;
            this.mapProfileId = mapProfileId;
            this.wayFileName = wayFileName;
            this.archiveName = archiveName;
            this.outputName = outputName;
        }

        //---------------------------
        @Override
        protected void onPreExecute() {
            // Shows the same overlay that onPostExecute hides.
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
        }

        //---------------------------
        @Override
        protected Integer doInBackground(Void... args) {
            try {
                PointListStore pointListStore = new PointListStore();

                // Loads the way's points from the archive and runs turn analysis on them before
                // they are saved.
                ArrayList<TrackPoint> pointList = TrackLoader.loadFromCache(recordId, wayFileName, archiveName, activity);

                RouteAnalyzer analyzer = new RouteAnalyzer();
                analyzer.analyzeTurns(pointList, activity);

                // A track with one point or none is saved as an empty list, so the output never
                // holds a single-point track.
                if (pointList.size() > 1) {
                    pointListStore.savePoints(activity, pointList, outputName);
                } else {
                    ArrayList<TrackPoint> newPointList = new ArrayList<>();
                    pointListStore.savePoints(activity, newPointList, outputName);
                }

                // Stores a display label made of the last path parts of way and archive, e.g.
                // "/t/route1.kml" and "maps/a.sqlite" give "route1.kml ( a.sqlite )"; a non-empty
                // value here is what lets the OK button finish in mode 0.
                AppConfigDb.setConfigValue(activity,
                        activity.getString(R.string.appCfg_kmlFilePath1),
                        wayFileName.substring(wayFileName.lastIndexOf(File.separator) + 1) + " ( " +
                                archiveName.substring(archiveName.lastIndexOf(File.separator) + 1) + " )");

                // For use_on_map_btn the caller gets RESULT_OK with "cla" set to 1.
                if (action == R.id.use_on_map_btn) {
                    Intent intent = new Intent();
                    intent.putExtra("cla", 1);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                // For reload_btn and download_btn the map profile's source id and the archive
                // become the current download settings, and the caller receives the button id as
                // "sdm", the record id as "wai" and the archive as "sqn".
                if (action == R.id.reload_btn || action == R.id.download_btn) {
                    TileSourceInfo mapSpecifics = MapOverlayHelper.createTileSourceInfo(mapProfileId);

                    AppConfigDb.setConfigValue(activity,
                            activity.getString(R.string.appCfg_currMapProfileID), "" + mapSpecifics.getSourceId());

                    AppConfigDb.setConfigValue(activity,
                            activity.getString(R.string.appCfg_currZipPath4download), archiveName);

                    Intent intent = new Intent();
                    intent.putExtra("sdm", action);
                    intent.putExtra("wai", recordId);
                    intent.putExtra("sqn", archiveName);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (Exception e) {
            }

            // The result is always null; onPostExecute uses the call only to hide the overlay.
            return null;
        }

        //---------------------------
        @Override
        protected void onPostExecute(Integer args) {
            if (activity == null)
                return;

            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // dbHelper is assigned in onCreate; the null check covers a destroy without it.
        if (dbHelper != null)
            dbHelper.close();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //-----------------------------------
    @Override
    protected void onStart() {
        // Runs on every start, so returning from another activity rebuilds both the storage table
        // and the archive list.
        super.onStart();

        ((TableLayout) findViewById(R.id.freememTbl_tl)).removeAllViews();

        // One table row per entry from getStorageMounts, key on the left and value on the right;
        // the table is cleared first so entries are not duplicated on later starts.
        for (Map.Entry<String, String> entry : StorageUtils.getStorageMounts(activity).entrySet()) {
            TableRow tableRow = new TableRow(activity);

            TextView key = new TextView(activity);

            ThemeUtil.applyTextStyle(activity, key, R.style.dataForm_labelStyle);
            key.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textWhiteColor));
            key.setText(entry.getKey());
            tableRow.addView(key);

            TextView value = new TextView(activity);
            ThemeUtil.applyTextStyle(activity, value, R.style.dataForm_labelStyle);
            value.setTextColor(ThemeUtil.getThemeColor(activity, R.attr.textWhiteColor));

            value.setText(entry.getValue());
            tableRow.addView(value);

            ((TableLayout) findViewById(R.id.freememTbl_tl)).addView(tableRow);
        }

        ((TableLayout) findViewById(R.id.freememTbl_tl)).invalidate();

        // The list is built here rather than in onCreate, so it reflects the table after each
        // return to the screen.
        populateList();
    }

    // Row container for one archive file; lets the archive rows be found among the list's children
    class FileRowLayout extends RelativeLayout {

        public FileRowLayout(Context context, String fName) {
            super(context);
        }
    }

}
