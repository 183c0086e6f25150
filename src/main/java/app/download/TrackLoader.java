/*
 * Loads a GPX or KML track either from way data stored in SqliteTileCache or from a content Uri,
 * parsing it with the matching SAX handler. Each parsed track is densified by resample with a 200
 * m step. If the extension is not recognised or any step throws, an empty list is returned.
 */
package app.download;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import storage.StorageAccessHelper;

public class TrackLoader
{
	public static ArrayList<TrackPoint> resample(int minDist, ArrayList<TrackPoint> track)
	{
		ArrayList<TrackPoint> track2 = new ArrayList<TrackPoint>();
		Location last = new Location("gps");
		Location current = new Location("gps");
		int idx = 0;
		float dist;
		double dLat, dLon;
		
		for(TrackPoint pt : track)
		{
			current.setLatitude(pt.lat);
			current.setLongitude(pt.lon);
			// last starts at 0,0, so the first point adds no fill-in points. A previous point
			// lying exactly on latitude 0 or longitude 0 is also treated as having no predecessor.
			if(last.getLatitude()!=0.0 && last.getLongitude()!=0)
			{
				last.bearingTo(current);
				dist = last.distanceTo(current);

				if(dist > minDist)
				{
					// exceeded "minDist" between track points
					dLat = (last.getLatitude()-current.getLatitude()) * (-1);
					dLon = (last.getLongitude()-current.getLongitude()) * (-1);
					// After these two divisions, dLat and dLon are the coordinate step for one
					// minDist of distance.
					dLat = dLat / (current.distanceTo(last) / minDist);
					dLon = dLon / (current.distanceTo(last) / minDist);
					
					// For example, with a gap of 650 m and minDist 200, the ratio is 3.25. j then
					// runs 1 and 2, adding points at about 200 m and 400 m, and a 250 m gap is
					// left before the real point.
					for(int j=1; j<(int)(current.distanceTo(last) / minDist); j++)
					{
						// add missing points between current track point and the last one
						track2.add(idx, new TrackPoint(last.getLatitude()+j*dLat, last.getLongitude()+j*dLon, true, -1.0f));
						idx++;
					}
				}
			}
			
			// idx always equals track2.size(), so this add appends. Original points keep their
			// order after their fill-ins.
			track2.add(idx, pt);

			last.setLatitude(pt.lat);
			last.setLongitude(pt.lon);
			idx++;
		}
		
		return track2;
	}
	
	/**
	 * Returns the text after the last separator, or the whole string when there is no separator,
	 * since lastIndexOf then gives -1. A null name yields "".
	 */
	public static String baseName(String fname)
	{
		String res = "";
		
		try
		{
			int sl = fname.lastIndexOf(File.separator);
			res = fname.substring(sl+1, fname.length()); 
		}
		catch(Exception e)
		{}
		
		return res;
	}

	// parse stored way data (gpx or kml) for a given way identifier
	public static ArrayList<TrackPoint> loadFromCache(long way_id, String file_name, String map_src, Context ctx)
	{
		ArrayList<TrackPoint> pts = new ArrayList<TrackPoint>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		InputStream in = null;
		SqliteTileCache tile_cache = new SqliteTileCache(ctx, map_src);

		try
		{
			in = new ByteArrayInputStream(tile_cache.getWayData(way_id).getBytes());					
			SAXParser saxParser = factory.newSAXParser();
			KmlHandler kmlHandler = new KmlHandler();
			GpxHandler gpxHandler = new GpxHandler();
			
			// The file name is only used to choose the parser, and the check ignores letter case.
			if(file_name.toLowerCase().endsWith(".kml"))
			{
				saxParser.parse(in, kmlHandler);
				ArrayList<TrackPoint> tmpTr = kmlHandler.getPoints();
				pts = resample(200, tmpTr);
			}
			else if(file_name.toLowerCase().endsWith(".gpx"))
			{
				saxParser.parse(in, gpxHandler);
				ArrayList<TrackPoint> tmpTr = gpxHandler.getPoints();
				pts = resample(200, tmpTr);
			}
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}
		
		// The cache is closed whether or not parsing succeeded.
		tile_cache.closeAndDeleteJournals();
		return pts;
	}

	// parse a gpx or kml track from the given uri
	public static ArrayList<TrackPoint> loadFromUri(Context ctx, Uri uri)
	{
		ArrayList<TrackPoint> pts = new ArrayList<TrackPoint>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXParser saxParser;
		ArrayList<TrackPoint> tmpTr;
		InputStream in = null;
		
		try
		{
			saxParser = factory.newSAXParser();
			KmlHandler kmlHandler = new KmlHandler();
			GpxHandler gpxHandler = new GpxHandler();
			StorageAccessHelper sta = new StorageAccessHelper();
			// If the display name is null, the exception is caught and the result is an empty
			// list.
			String file_name = sta.getDisplayName(ctx, uri);
			
			if(file_name.toLowerCase().endsWith(".kml"))
			{
				in = ctx.getContentResolver().openInputStream(uri);
				saxParser.parse(in, kmlHandler);
				tmpTr = kmlHandler.getPoints();
				pts = resample(200, tmpTr);
			}
			else if(file_name.toLowerCase().endsWith(".gpx"))
			{
				in = ctx.getContentResolver().openInputStream(uri);
				saxParser.parse(in, gpxHandler);
				tmpTr = gpxHandler.getPoints();
				pts = resample(200, tmpTr);
			}
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
		}		
		finally
		{
			try
			{
				// The stream is opened only for a known extension, so it may still be null here.
				if(in != null) in.close();
			}
			catch(Exception e)
			{}
		}
		
		return pts;
	}
}
