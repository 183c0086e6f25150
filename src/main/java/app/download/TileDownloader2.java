/*
 * A background thread that counts and then fetches map tiles for a list of lat/lon areas over
 * every zoom level of one tile source. run() first calls downloadZoomTiles in count mode to set
 * totalTiles, then waits while paused, then calls it again per zoom to fetch tiles. For each tile,
 * downloadTile broadcasts the zoom and tile corner, polls the osmdroid tile directory for the
 * written file, checks its trailing bytes, copies it into the SQLite cache and deletes it. The
 * volatile state field, set through setState from another thread, pauses or stops every loop;
 * progress goes out as local broadcasts and a notification.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import app.backup.AppConfigDb;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.StorageUtils;
import gmin.app.p2proadinfo.free.map.MapOverlayHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.osmdroid.views.MapView;

public class TileDownloader2 extends Thread {

	// state  1=running  2=pause  3=finish
	volatile int state = 2;

	Context context;
	Handler handler;
	MapView mapView;
	TileSourceInfo source = null;
	SqliteTileCache tileCache;
	long sessionId = -1;

	/**
	 * doneCount and failedCount are raised by worker threads, batchCount only by the thread
	 * running downloadZoomTiles.
	 */
	int doneCount = 0;
	int batchCount = 0;
	int failedCount = 0;

	/**
	 * How long downloadTile polls for a tile file; the constructor lowers it for source ids 1, 4
	 * and 8.
	 */
	private int tileTimeoutMs = 19000;
	private int defaultTimeoutMs = 20000;

	/**
	 * run() resets this to 0 and recounts it, so 20000 only holds before run() starts.
	 */
	int totalTiles = 20000;// pre-calculated


	private ArrayList<AreaBounds> areas = new ArrayList<>();


	private ArrayList<TileIndex> tileIndexes = new ArrayList<>();

	/**
	 * Throttles publishProgress to one broadcast per 500 ms.
	 */
	private long lastProgressTime = System.currentTimeMillis();

	/**
	 * Slippy-map tile column and row; the fields are mutable so downloadZoomTiles can clamp them
	 * in place.
	 */
	class TileIndex {
		public int tileX;
		public int tileY;

		public TileIndex(int x, int y) {
			tileX = x;
			tileY = y;
		}
	}

	private boolean forceRedownload = false;

	/**
	 * A single slot, so at most one tile is fetched at a time; the initial unstarted Thread
	 * reports isAlive() false, so the first tile claims the slot.
	 */
	Thread[] workerThreads = { new Thread() };

	/**
	 * forceRedownload is an int flag where only 1 means true; handler = new Handler() binds to the
	 * calling thread's Looper, so this constructor must run on a thread that has one.
	 */
	public TileDownloader2(Context context, int mapSource, long sessionId, ArrayList<AreaBounds> areas, int forceRedownload) {
		tileCache = new SqliteTileCache(context, AppConfigDb.getConfigValue(context, context.getString(R.string.appCfg_currZipPath4download)));
		this.context = context;
		handler = new Handler();
		this.sessionId = sessionId;
		source = MapOverlayHelper.createTileSourceInfo(mapSource);

		// Source 1 waits 4000 ms, source 4 waits 12000 ms, source 8 waits 5000 ms, and any other
		// source keeps 19000 ms.
		if (mapSource == 1)
			tileTimeoutMs = 4000;
		else if (mapSource != 4) {
			if (mapSource == 8) {
				tileTimeoutMs = 5000;
			}
		} else {
			tileTimeoutMs = 12000;
		}

		this.forceRedownload = forceRedownload == 1;


		// the MapView has to be created on the handler's thread
		handler.post(new Runnable() {
			@Override
			public void run() {
				mapView = new MapView(context);
				mapView.setTileSource(source.createTileSource());
			}
		});

		// The list is kept by reference, and run() later records each of its areas in the cache.
		this.areas = areas;

		state = 2;
	}

	/**
	 * With preCalculate true it only adds one to totalTiles per tile of every area; otherwise it
	 * waits out pauses, throttles batches and hands each tile to a free worker slot.
	 */
	private void downloadZoomTiles(MapView mapView, int zoom, boolean preCalculate) {
		Log.d("XXX", "downloadScreenTiles4zoom( " + zoom + ", " + preCalculate + " )");


		Intent intent = new Intent(context.getPackageName() + ".dl.zoom");
		intent.putExtra("zoom", zoom);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


		// Before fetching a zoom level the thread waits 5 s after the zoom broadcast.
		if (!preCalculate) {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		}

		for (AreaBounds points : areas) {

			// The top-right corner has the largest x and the smallest y, so x runs from the
			// bottom-left column up and y from the top-right row down; e.g. zoom 2 with lat 10..50
			// and lon 0..90 gives x 2..3 and y 1..1, two tiles.
			TileIndex screenTopRightTile = latLonToTile(points.topRightLat, points.topRightLon, zoom);

			TileIndex screenBottomLeftTile = latLonToTile(points.bottomLeftLat, points.bottomLeftLon, zoom);

			Log.d("XXX", "downloadScreenTiles4zoom(): points.topRight_lat: " + points.topRightLat
							+ "  points.topRight_lon: " + points.topRightLon);
			Log.d("XXX", "downloadScreenTiles4zoom(): points.bottomLeft_lat: " + points.bottomLeftLat
							+ "  points.bottomLeft_lon: " + points.bottomLeftLon);
			Log.d("XXX", "downloadScreenTiles4zoom(): screenTopRightTile.x: " + screenTopRightTile.tileX
							+ "  screenTopRightTile.y: " + screenTopRightTile.tileY);
			Log.d("XXX", "downloadScreenTiles4zoom(): screenBottomLeftTile.x: " + screenBottomLeftTile.tileX
							+ "  screenBottomLeftTile.y: " + screenBottomLeftTile.tileY);
			Log.d("XXX", "downloadScreenTiles4zoom(): GL_totalTiles4download: " + totalTiles);
			if (screenTopRightTile.tileY < 0)
				screenTopRightTile.tileY = 0;
			if (screenTopRightTile.tileX < 0)
				screenTopRightTile.tileX = 0;

			Log.d("XXX", "downloadScreenTiles4zoom(): loop xy start");

			for (int x = screenBottomLeftTile.tileX; x <= screenTopRightTile.tileX; x++) {
				Log.d("XXX", "downloadScreenTiles4zoom(): loop x: " + x);
				// check for stop thread
				if (state == 3) {
					Log.d("XXX", "downloadScreenTiles4zoom(): curr_state == T_STATE_FINISH !! BREAK !!");
					break;
				}

				for (int y = screenTopRightTile.tileY; y <= screenBottomLeftTile.tileY; y++) {
					Log.d("XXX", "downloadScreenTiles4zoom(): loop x/y: " + x + "/" + y);

					// check for pause thread
					if (!preCalculate) {
						// Pause is honoured per tile only in fetch mode, polling every 500 ms
						// until state leaves 2.
						while (state == 2) {
							try {
								Thread.sleep(500);
							} catch (Exception e) {
							}

							// check for stop thread
							if (state == 3)
								break;
						}
						if (state == 3)
							break;
					}

					if (preCalculate) {
						totalTiles++;
						Log.d("XXX", "GL_totalTiles4download++ TileCount: " + totalTiles + "  " + zoom + "/" + x + "/" + y + ".png");
					} else {
						boolean isDownloading = false;
						// Repeats until the slot is free to start this tile or a stop arrives; a
						// busy slot makes it loop again at once.
						while (!isDownloading && state != 3) {

							int maxDownloadTiles = 50;
							if (source.getSourceId() == 1)
								maxDownloadTiles = 150;

							// SLEEP
							if (batchCount > 0 && batchCount % maxDownloadTiles == 0) {
								try {
									Thread.sleep(7000);
									batchCount = 0;
								} catch (Exception e) {
								}
							}

							for (int i = 0; i < workerThreads.length; i++) {
								if (workerThreads[i] == null || !workerThreads[i].isAlive()) {
									final int copyX = x;
									final int copyY = y;
									workerThreads[i] = new Thread(new Runnable() {
										public void run() {
											boolean downloadResult = false;
											// Up to three attempts 2 ms apart; each attempt may
											// itself poll for up to tileTimeoutMs.
											for (int r = 0; r < 3; r++) {
												downloadResult = downloadTile(zoom, copyX, copyY);
												if (downloadResult)
													break;
												try {
													Thread.sleep(2);
												} catch (Exception e) {
												}
											}
											if (!downloadResult)
												failedCount++;
											else
												doneCount++;
										}
									});
									workerThreads[i].start();
									batchCount++;
									isDownloading = true;
									break;
								}
							}
						}
					}
					// Called per tile in both modes; the 500 ms throttle inside keeps the count
					// pass from flooding broadcasts.
					publishProgress();
				}
			}
		}

	}

	/**
	 * Web Mercator conversion, with both indexes clamped to 0..2^zoom-1; e.g. zoom 2 and lon 0
	 * give x = floor(180/360*4) = 2, while latitudes beyond the projection's range clamp to row 0
	 * or 3.
	 */
	private TileIndex latLonToTile(double lat, double lon, int zoom) {
		int numTiles = 1 << zoom;

		int x = (int) Math.floor((lon + 180) / 360 * (numTiles));
		int y = (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (numTiles));

		if (x < 0)
			x = 0;
		if (x >= numTiles)
			x = numTiles - 1;
		if (y < 0)
			y = 0;
		if (y >= numTiles)
			y = numTiles - 1;
		return new TileIndex(x, y);
	}

	/*
	@return true if file is ok
	 */
	private boolean isTileFileComplete(String tileFilePath, int zoom, int x, int y) {
		// Returns false if the file is missing, if available() differs from length(), or if the
		// last 10 bytes do not match the expected trailer; a file shorter than 10 bytes makes seek
		// throw, which the outer catch turns into false.
		long fileAge = System.currentTimeMillis();

		// check file
		byte[] array = new byte[10];
		try {
			File cTileFile = new File(tileFilePath);
			if (cTileFile.exists() == false) {
				Log.d("XXX", "isTileFileComplete() ERR 1");
				return false;
			}

			// READ
			try (FileInputStream fis = new FileInputStream(tileFilePath)) {
				int fileBytesAvailable = fis.available();
				fis.close();

				if (cTileFile.length() != fileBytesAvailable) {
					Log.d("XXX", "FATAL_BYTES: cTileFile.length() != fileBytesAvailable");
					return false;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}

			RandomAccessFile raf = new RandomAccessFile(cTileFile, "r");
			raf.seek(cTileFile.length() - 10);
			raf.read(array, 0, 10);

			raf.close();

			// the last bytes of a complete PNG hold the IEND chunk type and its CRC
			if (source.getSourceId() == 1) {
				return array[0] == 0 && array[1] == 0 && array[2] == 73 && array[3] == 69 && array[4] == 78 && array[5] == 68 && array[7] == 66;
			} else if (source.getSourceId() == 4) {
				return (array[3] == 69 || array[3] == 68) && (array[4] == 78) && (array[5] == 68) && (array[7] == 66);
			} else if (source.getSourceId() == 8) {
				return (array[3] == 69 || array[3] == 68) && (array[4] == 78) && (array[5] == 68) && (array[7] == 66);
			} else if (source.getSourceId() == 8) {
				return (array[3] == 69 || array[3] == 68) && (array[4] == 78) && (array[5] == 68) && (array[7] == 66);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private void showStatus(Context context, String textTop, String textBottom) {
		DownloadNotifications.createNotification(this, context, textTop, textBottom, true);
	}

	/**
	 * Returns true without reading the file when the tile is already cached and forceRedownload is
	 * off, so the caller still deletes the file; otherwise it saves only a file that passes
	 * isTileFileComplete.
	 */
	private boolean loadTileIntoCache(String tileFilePath, int z, int x, int y) {

		// database key of the tile
		long key = ((long) z << z) + (long) x;
		key = (key << z) + (long) y;

		boolean exists = tileCache.tileExists(source.getName(), new org.osmdroid.tileprovider.MapTile(z, x, y));
		if (!exists || exists && forceRedownload) {
			if (!isTileFileComplete(tileFilePath, z, x, y))
				return false;
			byte[] byteArray;
			// READ
			try (FileInputStream fileInputStream = new FileInputStream(tileFilePath)) {
				// The buffer is sized from available() and filled by one read call.
				byteArray = new byte[fileInputStream.available()];
				fileInputStream.read(byteArray);
			} catch (IOException ex) {
				ex.printStackTrace();
				return false;
			}

			tileCache.saveTile(byteArray, source.getName(), source.getName(), z, x, y, forceRedownload, exists, key);
		}
		return true;
	}

	/**
	 * Returns true at once for a cached tile; otherwise it announces the tile and polls for its
	 * file until tileTimeoutMs runs out.
	 */
	boolean downloadTile(int zoom, int x, int y) {
		Log.d("XXX", "downloadTileFile( z=" + zoom + ",x=" + x + ",y=" + y + " )");

		if (tileCache.tileExists(source.getName(), new org.osmdroid.tileprovider.MapTile(zoom, x, y))) {
			return true;
		}
		File tileDirectory = null;


		File basePath = new File(StorageUtils.getOsmdroidDirAlt(context));
		Log.d("XXX", "basePath: " + basePath);

		double n = Math.pow(2.0, zoom);
		// Latitude and longitude of the tile's north-west corner; e.g. zoom 1, x=1, y=0 gives lon
		// 0 and lat atan(sinh(pi)), about 85.05.
		double lat = Math.atan(Math.sinh(Math.PI - (2 * y) * Math.PI / n)) * 180.0 / Math.PI;
		double lon = x / n * 360.0 - 180.0;


		Intent intent = new Intent(context.getPackageName() + ".dl.zoom");
		intent.putExtra("zoom", zoom);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		intent = new Intent(context.getPackageName() + ".dl.center");
		intent.putExtra("lat", lat);
		intent.putExtra("lon", lon);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		long timeStartSearchFile = System.currentTimeMillis();

		// wait till tile is written to the SD card
		boolean fFile = false;
		while (!fFile && System.currentTimeMillis() - timeStartSearchFile < tileTimeoutMs) {

			// Each source id maps to its own directory under tiles; any other id leaves
			// tileDirectory null, so the loop runs until the timeout and returns false.
			if (source.getSourceId() == 1) {
				tileDirectory = new File(basePath + "/tiles/Mapnik" + "/" + zoom + "/" + x);
			} else if (source.getSourceId() == 4) {
				tileDirectory = new File(basePath + "/tiles/OpenTopo" + "/" + zoom + "/" + x);
			} else if (source.getSourceId() == 8) {
				tileDirectory = new File(basePath + "/tiles/MapaTurPL" + "/" + zoom + "/" + x);
			} else if (source.getSourceId() == 8) {
				tileDirectory = new File(basePath + "/tiles/MapyCZ" + "/" + zoom + "/" + x);
			}

			if (tileDirectory != null && tileDirectory.exists()) {

				try {
					// list() can return null, and the resulting exception is swallowed so polling
					// goes on.
					for (String tf : tileDirectory.list()) {
						if (tf.equals(y + ".png.tile")) {
							Log.d("XXX", "downloadTileFile() exists-> " + zoom + "/" + x + "/" + y + " : TF: " + tf);
							fFile = true;
							break;
						}
					}
				} catch (Exception ex) {
				}

				// The 50 ms pause happens only once the directory exists; before that the loop
				// polls without sleeping.
				try {
					Thread.sleep(50);
				} catch (Exception ex) {
				}
				if (fFile) {
					// A found but incomplete file sets fFile back to false, so polling continues
					// and the file is kept for the next check.
					fFile = loadTileIntoCache(tileDirectory.getPath() + "/" + y + ".png.tile", zoom, x, y);
					// Delete the file
					if (fFile) {
						File toBeDeleted = new File(tileDirectory.getPath() + "/" + y + ".png.tile");
						Log.d("XXX", "DELETING: " + toBeDeleted.getPath());
						toBeDeleted.delete();
					}
				}
			}


		}

		if (!fFile) {
			Log.d("XXX", "downloadTileFile() TIMEOUT " + zoom + "/" + x + "/" + y);
		}

		return fFile;
	}

	/**
	 * Called from another thread: 1 resumes fetching, 2 pauses it and 3 stops every loop.
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Sends the done, failed and total counts and shows a percentage; e.g. 150 done of 600 gives
	 * 25%; "pi" and "di" both carry doneCount.
	 */
	synchronized void publishProgress() {
		if( System.currentTimeMillis() - lastProgressTime > 500) // 500 msec 
        {
						lastProgressTime = System.currentTimeMillis();

			Intent intent = new Intent(context.getPackageName() + ".dl.si");
			intent.putExtra("pi", doneCount);
			intent.putExtra("di", doneCount);
			intent.putExtra("fi", failedCount);
			intent.putExtra("mx", totalTiles);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


			// Show notification
			int cPart = doneCount * 100 / totalTiles;
			showStatus(context, context.getString(R.string.text_mapDownload4path), doneCount + " : " + cPart + "%");
		}

	}

	public void run() {
		// map downloader
		long timeStartFullDownload = System.currentTimeMillis();

		long timeStartPreCalculate = System.currentTimeMillis();
				/*
				1. PREcalculate totalTiles -----
				*/
		totalTiles = 0;
		failedCount = 0;
		tileIndexes.clear();

		// First pass: count tiles over every zoom level without fetching anything.
		for (int z = source.getMinZoom(); z <= source.getMaxZoom(); z++) {
			downloadZoomTiles(mapView, z, true);
		}

		doneCount = 0;
		batchCount = 0;

		Intent intent = new Intent(context.getPackageName() + ".dl.si");
		intent.putExtra("pi", 0);
		intent.putExtra("di", 0);
		intent.putExtra("fi", 0);
		intent.putExtra("mx", totalTiles);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		// With nothing to fetch it returns before the final broadcast, the area inserts and
		// closeAndDeleteJournals.
		if (totalTiles == 0)
			return;

		long timeStartDownload = System.currentTimeMillis();
		boolean firstRun = true;
		// firstRun limits this block to a single pass.
		while ((state == 1 || state == 2) && firstRun)
		{
			firstRun = false;

			// Waits for setState(1), refreshing the notification every 500 ms.
			while (state == 2) {
				// publish info
				int cPart = doneCount * 100 / totalTiles;

				// Show notification message
				showStatus(context, context.getString(R.string.text_mapDownload4path),
								totalTiles + "/" + doneCount + " : " + cPart + "% ... ");

				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}

				// check for stop thread
				if (state == 3)
					break;
			}

			if (state != 3) {
				final long timeStartDownloadZoom = System.currentTimeMillis();

				for (int z = source.getMinZoom(); z <= source.getMaxZoom(); z++) {
					if (state == 3)
						break;

					long timeStartZoomDownload = System.currentTimeMillis();
					downloadZoomTiles(mapView, z, false);

				}

				/*
				 * Wait for download thread
				 */
				for (int i = 0; i < workerThreads.length; i++) {
					while (workerThreads[i] != null && workerThreads[i].isAlive() && state != 3) {
						try {
							Thread.sleep(50);
						} catch (Exception ex) {
						}
					}
				}

			} else // STOP DOWNLOAD
			{
				// On stop each slot is interrupted and cleared.
				for (int i = 0; i < workerThreads.length; i++) {
					if (workerThreads[i] != null) {
						workerThreads[i].interrupt();
						workerThreads[i] = null;
					}
				}
				break;
			}

		}

		int cPart = doneCount * 100 / totalTiles;

		// Show notification
		showStatus(context, context.getString(R.string.text_mapDownload4path),
						doneCount + " : " + cPart + "%  " + (state == 3 ? "" : context.getString(R.string.text_Done)));

		// Reuses the intent from the initial broadcast, so the action stays ".dl.si"; its extras
		// are overwritten, and "st" 3 is added as the final status.
		intent.putExtra("pi", doneCount);
		intent.putExtra("di", doneCount);
		intent.putExtra("fi", failedCount);
		intent.putExtra("mx", totalTiles);
		intent.putExtra("st", 3);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


		// a stopped download leaves its areas as they were
		if (state != 3) {
			for (AreaBounds points : areas) {
				tileCache.insertArea(points.topRightLat, points.topRightLon, points.bottomLeftLat, points.bottomLeftLon, "", source.getName(), source.getSourceId());
			}
		}

		// Only a finished download with a known session updates that session's timestamp.
		if (sessionId != -1 && state != 3)
			tileCache.updateAreaTimestamp(sessionId, System.currentTimeMillis());

		// Runs after both a finished and a stopped download.
		tileCache.closeAndDeleteJournals();
	}

} // eof class
