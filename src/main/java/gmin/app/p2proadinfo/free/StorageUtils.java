/*
 * Helpers for device storage. It deletes a folder through an external rm -rf process and
 * broadcasts a count of its entries, and it lists the free space of sdcard mounts. It also
 * resolves osmdroid folders on app-specific storage and measures file and folder sizes. The static
 * fileCount is shared by deleteFolder and resetCount.
 */
package gmin.app.p2proadinfo.free;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class StorageUtils {
   /**
    * Names from list() are appended straight to this prefix, so it must end with a separator.
    */
   protected static String mountRoot="/mnt/";
   static long fileCount=0;
   
   static void resetCount() {fileCount=0;}
   
   static void doNothing() {;}
   
   // Removes the folder and broadcasts how many entries were counted in it
   static long deleteFolder(Context context, File dir) {
	  if (!dir.exists()) return 0;
	  // Counted before deletion, since nothing is left to count afterwards.
	  fileCount=countFiles(dir);
	  if (fileCount==0) return 0;
	  androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster=androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context.getApplicationContext());
	  // The array form passes the path as one argument, so spaces in it do not split it.
	  String[] command={"rm","-rf",dir.getAbsolutePath()};
      Runtime runtime=Runtime.getRuntime();
      try {
         // waitFor blocks the calling thread until rm exits; any exception is only printed.
         Process process=runtime.exec(command);
         process.waitFor();
      }
      catch (Exception e) {e.printStackTrace();}
      if (null!=broadcaster) {
    	 // The action is the package name plus ".dc", and the "dc" extra carries the count.
    	 Intent intent=new Intent(context.getPackageName()+".dc");
   	     intent.putExtra("dc", fileCount);
         broadcaster.sendBroadcast(intent);
      }
      // Returns 0 on every path; the count reaches others only through the broadcast and
      // fileCount.
      return 0;
   }
   
   // Free space of every sdcard mount found under the mount root
   static Map<String,String> getStorageMounts(Context context) {
      Map<String,String> mounts=new HashMap<String,String>();
      File rootDir=new File(mountRoot);
      // A missing mount root yields a single entry holding the not-found text.
      if (!rootDir.isDirectory()) {
         mounts.put(context.getString(R.string.text_FreeMemoryC),context.getString(R.string.text_FileNotExistsEx));
         return mounts;
      }
      String[] names=rootDir.list();
      if (names==null) return mounts;
      for (String name:names) {
         // Case-insensitive, so names like "sdcard1" or "extSdCard" both match.
         if (name.toLowerCase().contains("sdcard")) {
            File mountDir=new File(mountRoot+name);
            if (mountDir.isDirectory()) {
               // Keys are padded to 24 and values to 12 characters for column alignment; HashMap
               // gives no ordering.
               mounts.put(String.format("%-24s","/"+name+":"),String.format("%-12s",Formatter.formatShortFileSize(context,mountDir.getUsableSpace())));
            }
         }
      }
      return mounts;
   }
   
   public static String getOsmdroidDir(Context context) {
      // Index 0 is the app's folder on primary external storage.
      return androidx.core.content.ContextCompat.getExternalFilesDirs(context, null)[0]+File.separator+"osmdroid";
   }

   public static String getOsmdroidDirAlt(Context context) {
       return androidx.core.content.ContextCompat.getExternalCacheDirs(context)[0]+File.separator+"osmdroid";
   }

   static String getSizeText(Context context, String sDir) {
      File sDirFile=new File(sDir);
      if (sDirFile.exists()) {return Formatter.formatShortFileSize(context, getDirSize(sDirFile));}
      else { return context.getString(R.string.text_FileNotExistsEx);}
   }

   /**
    * A missing file returns 0, the same as an empty one.
    */
   static long getFileLength(Context context, String filePath) {
	  File tFile=new File(filePath);
      if (tFile.exists()) {return tFile.length();}
      else { return 0L;}
   }
   
   /**
    * Recursive byte total; a folder that cannot be listed counts as 0.
    */
   static long getDirSize(File dir) {
      if (dir.exists()) {
         long result = 0;
         File[] fileList = dir.listFiles();
         if (fileList!=null) {
            for (int k=0; k<fileList.length; k++) {
                // Recursive call if it's a directory
                if(fileList[k].isDirectory()) {
                   result += getDirSize(fileList[k]);
                } else {
                   // Sum the file size in bytes
                   result += fileList[k].length();
                }
            }
            return result; // return the file size
         }
         else {return 0L;}
      }
      return 0;
   }

   // Counts the folder itself, its subfolders and every file that is not map data
   static long countFiles(File dir){
      if (dir.exists()) {
         // Starts at 1 for the folder itself. For example, a folder holding a.gpx, b.txt and a
         // subfolder with c.txt counts 1 + 1 + (1 + 1) = 4.
         long result = 1;
         File[] fileList = dir.listFiles();
         if (fileList!=null) {
            for (int k=0; k<fileList.length; k++) {
                // Recursive call if it's a directory
                if(fileList[k].isDirectory()) {
                   result += countFiles(fileList[k]);
                } else {
            	  if (!isMapDataFile(fileList[k].toString())) {result++;}
                }
            }
            return result; // return the number of counted entries
         }
         else {return 1;}
      }
      return 0;
   }
   
   private static boolean isMapDataFile(String path) {
       // matches needs the whole path to fit one alternative, so "a.zip" matches but "a.zip.bak"
       // does not.
       return (path.matches(".*?[\\.]sqlite|.*?[\\.]gpx|.*?[\\.]kml|.*?[\\.]sql|.*?[\\.]zip") );
   }
}
