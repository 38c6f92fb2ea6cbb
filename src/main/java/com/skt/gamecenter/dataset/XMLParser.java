/*
 * Pulls the child elements of one named element out of an XML answer with a pull parser.
 * setStartTagName must come first: with no name set, no tag matches and parsingData throws.
 * methodName and methodIndex only label that exception's message.
 */
package com.skt.gamecenter.dataset;

import android.util.Xml;

import com.skt.gamecenter.exception.GeneralException;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser
{
	String startTagName;

	public void setStartTagName(String startTagName)
	{
		this.startTagName = startTagName;
	}

	/**
	 * Reads the children of the first start tag element into a DataSet, element name to text.
	 * An answer without that element throws GeneralException.
	 */
	public DataSet parsingData(InputStream is, String methodName, int methodIndex) throws GeneralException, XmlPullParserException, IOException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");

		// Walks every event from the document start; only the first matching element is read, and
		// any later one is ignored.
		for ( int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next() )
		{
			if ( eventType == XmlPullParser.START_TAG && parser.getName().equals(startTagName) )
			{
				DataSet dataSet = new DataSet();
				int depth = parser.getDepth();

				// nextText leaves the parser on the child's end tag, so the loop only ends on the
				// start tag element's own end tag
				while ( parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth )
				{
					if ( parser.getEventType() == XmlPullParser.START_TAG )
					{
						// Example:
						// <message><resCode>0000</resCode><resMsg>saved</resMsg></message> gives
						// {resCode=0000, resMsg=saved}. A repeated child name keeps its last text,
						// and a child that holds elements makes nextText throw.
						dataSet.put(parser.getName(), parser.nextText());
					}
				}

				return dataSet;
			}
		}

		throw new GeneralException(methodName + "(" + methodIndex + ") : no <" + startTagName + "> in the answer");
	}
}
