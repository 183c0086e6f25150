/*
 * Gathers the text of coordinates elements nested in a LineString inside a Placemark into one
 * string, then turns it into TrackPoints when the document ends. The three flags track that
 * nesting: startElement sets them and endElement clears them. characters appends text only while
 * all three are set. All LineStrings in the file end up in a single point list.
 */
package app.download;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler
{
	ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
	String text = "";
	/**
	 * Nesting flags; characters uses text only when all three are true.
	 */
	boolean inCoordinates = false;
	boolean inPlacemark = false;
	boolean inLineString = false;
	String coordinates = "";
	
	public ArrayList<TrackPoint> getPoints()
	{
		return points;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one text node in several chunks, so each chunk is appended rather than
		// replacing earlier text.
		text = new String(ch, start, length);
		
		if(text.isEmpty())
			return;

		if(inPlacemark && inLineString && inCoordinates)
		{
			// A chunk is kept only if it contains at least one digit or whitespace character; a
			// lone newline passes.
			if(text.matches("(?s).*[0-9\\s]+.*"))
			{
				coordinates = coordinates + text;
			}
		}
	}

	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
		
		// KML tuples are lon,lat[,alt] separated by whitespace, so "10.5,45.2,0 10.6,45.3" gives
		// two points with lat 45.2 and 45.3. Tokens without a comma are skipped, and empty text
		// splits to one empty token, giving no points.
		String[] pts = coordinates.trim().split("\\s+");
		String[] coords;
		for(String pt : pts)
		{
			coords = pt.split(",");
			if(coords.length > 1)
				points.add(new TrackPoint(Double.parseDouble(coords[1]), Double.parseDouble(coords[0])));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)	throws SAXException
	{
		super.endElement(uri, localName, qName);

		if(localName.equals("name"))
		{
		}
		else if(localName.equals("Placemark"))
		{
			inPlacemark = false;
		}
		else if(localName.equals("LineString"))
		{
			inLineString = false;
		}
		else if(localName.equals("coordinates"))
		{
			inCoordinates = false;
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
		else if(localName.equals("Placemark"))
		{
			inPlacemark = true;
		}
		else if(localName.equals("LineString"))
		{
			inLineString = true;
		}
		else if(localName.equals("coordinates"))
		{
			inCoordinates = true;
		}
	}
}
