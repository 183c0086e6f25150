/*
 * Collects latitude/longitude pairs from GPX trkpt and wpt elements into one list, in document
 * order. startDocument clears the list before each parse, and startElement adds a point per
 * element that carries both attributes. getPoints returns the field itself rather than a copy.
 * Element matching uses localName, which SAX fills only when the parser is namespace-aware.
 */
package app.download;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxHandler extends DefaultHandler
{
	ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
	
	public ArrayList<TrackPoint> getPoints()
	{
		return points;
	}

	/**
	 * Text content is ignored, so names and other element bodies are never stored.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{	
	}

	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)	throws SAXException
	{
		super.endElement(uri, localName, qName);

		if(localName.equals("name"))
		{
		}
		else if(localName.equals("trk"))
		{
		}
		else if(localName.equals("trkseg"))
		{
		}
		else if(localName.equals("trkpt"))
		{
		}
		else
		{
		}
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		points.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);

		if(localName.equals("name"))
		{
		}
		else if(localName.equals("trk"))
		{
		}
		else if(localName.equals("trkseg"))
		{
		}
		else if(localName.equals("trkpt"))
		{
			// A track point missing either attribute is skipped; a value Double.parseDouble cannot
			// read throws NumberFormatException and ends the parse.
			if(attributes.getValue("lat")!=null && attributes.getValue("lon")!=null)
			{
				points.add(new TrackPoint(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon"))));
			}
		}
		else if(localName.equals("wpt"))
		{
			// Waypoints go into the same list as track points, interleaved in the order they
			// appear.
			if(attributes.getValue("lat")!=null && attributes.getValue("lon")!=null)
			{
				points.add(new TrackPoint(Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon"))));
			}
		}
		else
		{
		}
	}
}
