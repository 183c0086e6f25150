/*
 * A serializable latitude/longitude pair with a distance and an index. The two-argument
 * constructor sets distance to -1, and both constructors start the index at 0.
 */
package app.download;

import java.io.Serializable;

public class TrackPoint implements Serializable
{
	public double		lat;
	public double		lon;
	public float		distance;
	public int			index;

	public TrackPoint(double lat, double lon)
	{
		this.lat = lat;
		this.lon = lon;
		this.distance = -1.0f;
		this.index = 0;
	}
	
	public TrackPoint(double lat, double lon, boolean add, float distance)
	{
		this.lat = lat;
		this.lon = lon;
		this.distance = distance;
		this.index = 0;
	}
	
	public void setIndex(int idx)
	{
		this.index = idx;
	}
}
