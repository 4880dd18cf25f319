package pl.welnelix.gdynia.android.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Helper class building Pull Parsers: the platform parser when available,
 * otherwise one created by <code>XmlPullParserFactory</code>
 */
public class PullParserFactory
{
	
	/**
	 * Instance of <code>PullParserFactory</code> (singleton)
	 */
	private static PullParserFactory _instance = null;
	
	/**
	 * Pull Parser factory
	 */
	private XmlPullParserFactory _factory = null;
	
	/**
	 * Class constructor
	 */
	private PullParserFactory()
	{
		// A missing parser factory is a setup error, so it is rethrown unchecked.
		try
		{
			_factory = XmlPullParserFactory.newInstance();
		}
		catch (XmlPullParserException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Returns instance of <code>PullParserFactory</code> (singleton)
	 * 
	 * @return instance of <code>PullParserFactory</code> (singleton)
	 */
	public synchronized static PullParserFactory getInstance()
	{
		// Synchronized so concurrent first calls create only one instance.
		if (_instance == null) _instance = new PullParserFactory();
		return _instance;
	}
	
	
	/**
	 * Returns new instance of Pull Parser
	 * 
	 * @return new instance of Pull Parser
	 */
	public XmlPullParser buildParser()
	{
		XmlPullParser parser = null;
		
		try
		{
			// Xml.newPullParser throws AssertionError where the Android implementation is missing,
			// as in plain-JVM tests, so it is caught and the factory used instead.
			try
			{
				//try to build platform parser
				parser = Xml.newPullParser();
			}
			catch (AssertionError ae) 
			{
				/* ok */
			}
			
			//try to build custom parser (if platform parser cannot be created)
			if(parser == null) parser = _factory.newPullParser();
		}
		catch (XmlPullParserException e)
		{
			// Parser creation failures are rethrown unchecked, so the method never returns null.
			throw new RuntimeException(e);
		}
		
		return parser;
	}
	
	
}
