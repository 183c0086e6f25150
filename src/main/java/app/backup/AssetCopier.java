/*
 * Copies one bundled asset to a file path at most once, using a boolean stored under "tmisp" in
 * the private "tmisp" preferences as the done marker. copyAssetOnce reads the flag, streams the
 * asset into the target file in 1 KB chunks when the flag is unset, and sets the flag only after
 * the copy ends without an IOException, so a failed copy is tried again on the next call.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier
{
	public void
	copyAssetOnce(Context cw, String fileName, String intoFileName)
	{
		   SharedPreferences
				   sp = cw.getApplicationContext().getSharedPreferences("tmisp", Context.MODE_PRIVATE);


				   // The default is false, so the first call on a fresh install always attempts
				   // the copy.
				   boolean isp = sp.getBoolean("tmisp", false);
				   boolean copied = false;
				   if(false == isp)
				   {

					   AssetManager assMngr = cw.getApplicationContext().getAssets();

					   try
					   {

						   ByteArrayOutputStream bos = new ByteArrayOutputStream();

						   byte[] buffer = new byte[1024];


						   InputStream is =
								   assMngr.open(fileName);
						   File targetFile = new File(intoFileName);
						   // FileOutputStream creates the file or truncates an existing one, and
						   // it throws if the parent directory does not exist, which ends this
						   // attempt without setting the flag.
						   OutputStream fileOS = new FileOutputStream(targetFile);

						   int count = 0;
						   while (-1 != (count = is.read(buffer)))
						   {
							   fileOS.write(buffer, 0, count);
						   }

						   fileOS.flush();
						   fileOS.close();
						   is.close();
					   }
					   catch (IOException ioex)
					   {
						   ioex.printStackTrace();
						   return; // not copied: tried again next time
					   }
					   copied = true;

				   }

				   if(copied)
				   {
	   				    SharedPreferences.Editor edit = sp.edit ();
					    edit .putBoolean ("tmisp", true);
					    // commit writes synchronously, so the flag is stored before the method
					    // returns.
					    edit.commit();					   
				   }
	}
}
