/*
 * Parses entitlement server XML: ticket replies, entitlement detail replies, and error bodies that
 * are turned into typed exceptions. The two success parsers walk the root element's children and
 * hand nested lists to private helpers, each of which descends one level (entitlements to
 * entitlement to subscriberInfo, integrators to integratorDetails). The three throw methods share
 * parseError and throwGenericEntitlementError. Each checks its own call-specific codes first, then
 * the shared status mapping, then throws UNKNOWN_ERROR, so none of them returns normally. Every
 * public method closes the stream it is given.
 */
package pl.welnelix.gdynia.android.entitlement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpStatus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.welnelix.gdynia.android.ViewerExceptionCode;
import pl.welnelix.gdynia.android.entitlement.exceptions.EntitlementException;
import pl.welnelix.gdynia.android.entitlement.exceptions.EntitlementsRetrievalException;
import pl.welnelix.gdynia.android.entitlement.exceptions.ReceiptRegistrationException;
import pl.welnelix.gdynia.android.utils.BaseXmlParser;

/**
 * Parser for XML data obtained from entitlement server for rights.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser
{
	// Response error judgment constants.
	private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
	/**
	 * Declared as Object but compared through equals against the parsed String, so it matches only
	 * the exact text. A null errorCode cannot throw because the constant is the receiver.
	 */
	private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
	
	@Inject
	public EntitlementXmlParser()
	{
	}
	
	/**
	 * Fills ticket and isLoggedIn from the children of a <response> root. Children that are absent
	 * leave the new TicketResponse's defaults untouched, and unknown children are skipped.
	 */
	public TicketResponse parseTicketResponse(InputStream inputStream) throws EntitlementParserException
	{
		TicketResponse ticketResponse = new TicketResponse();
		try
		{
			XmlPullParser parser = createParser(inputStream);
			// nextTag moves past the prolog and whitespace to the root start tag. require then
			// throws XmlPullParserException if the root is not <response>, and that is wrapped as
			// EntitlementParserException.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "response");
			// The loop ends at the first END_TAG at this level, the root's closing tag. This works
			// only because every branch consumes its whole child element.
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					if (name.equals("ticket"))
					{
						ticketResponse.ticket = readXmlTextNoFail(parser);
					}
					else if (name.equals("isLoggedIn"))
					{
						ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
					}
					else
					{
						skipTag(parser);
					}
				}
			}
		}
		catch (IOException ioException)
		{
			throw new EntitlementParserException(ioException);
		}
		catch (XmlPullParserException parseException)
		{
			throw new EntitlementParserException(parseException);
		}
		finally
		{
			// The stream is closed whether parsing succeeded or failed, so callers must not read
			// from it again.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
					// no-op
				}
			}
		}
		
		return(ticketResponse);
	}
	
	/**
	 * The ticketResponse is created up front, so callers always get a non-null TicketResponse even
	 * when ticket and isLoggedIn are absent. entitlements and integrators are set only when their
	 * elements appear.
	 */
	public EntitlementsResponse parseEntitlementsResponse(InputStream inputStream) throws EntitlementParserException
	{
		EntitlementsResponse entitlementsResponse = new EntitlementsResponse();
		entitlementsResponse.ticketResponse = new TicketResponse();
		
		try
		{
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			// Any other root name throws here and is wrapped as EntitlementParserException.
			parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					if (name.equals("ticket"))
					{
						entitlementsResponse.ticketResponse.ticket = readXmlTextNoFail(parser);
					}
					else if (name.equals("isLoggedIn"))
					{
						entitlementsResponse.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
					}
					else if (name.equals("entitlements"))
					{
						// The helpers receive the parser on the child's start tag and return on
						// its matching end tag, which keeps this loop aligned with the root's
						// children.
						entitlementsResponse.entitlements = parseEntitlements(parser);
					}
					else if (name.equals("integrators"))
					{
						entitlementsResponse.integrators = parseIntegrators(parser);
					}
					else
					{
						skipTag(parser);
					}
				}
			}
		}
		catch (IOException ioException)
		{
			throw new EntitlementParserException(ioException);
		}
		catch (XmlPullParserException parseException)
		{
			throw new EntitlementParserException(parseException);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
					// no-op
				}
			}
		}
		
		return(entitlementsResponse);
	}

	/**
	 * For example, status 400 with errorCode INVALID_TICKET matches no receipt case, breaks, and
	 * is thrown by throwGenericEntitlementError as EntitlementException INVALID_TICKET. Status 409
	 * matches nothing in either switch and ends as ReceiptRegistrationException UNKNOWN_ERROR.
	 */
	public void throwReceiptRegistrationError(InputStream inputStream) throws EntitlementException
	{
		final ResponseError responseError = parseError(inputStream);

		switch (responseError.responseCode)
		{
			case HttpStatus.SC_BAD_REQUEST:
				// With the constant as the receiver, a null errorCode cannot throw.
				if ("INVALID_PURCHASE".equals(responseError.errorCode))
				{
					throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, responseError.errorMessage, true);
				}
				else if ("INVALID_BROKER".equals(responseError.errorCode))
				{
					throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, responseError.errorMessage, true);
				}
				else if (PUBLICATION_CONFIGURATION.equals(responseError.errorCode))
				{
					throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, responseError.errorMessage, true);
				}
				// break rather than a throw lets unmatched 400 codes reach the shared mapping.
				break;
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				if ("STORE_DOWN".equals(responseError.errorCode))
				{
					throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, responseError.errorMessage, true);
				}
				// A 503 without STORE_DOWN reaches the shared mapping, which throws
				// SERVICE_UNAVAILABLE.
				break;
			}

		// Handle generic base entitlement exceptions.
		throwGenericEntitlementError(responseError);

		// If no exceptions thrown, return an unknown receipt registration error.
		throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
	}

	/**
	 * Only a 503 carrying VERIFICATION_FAILED gets a retrieval-specific exception. Any other 503
	 * becomes the shared SERVICE_UNAVAILABLE EntitlementException.
	 */
	public void throwEntitlementsRetrievalError(InputStream inputStream) throws EntitlementException
	{
		final ResponseError responseError = parseError(inputStream);

		switch (responseError.responseCode)
		{
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				if (VERIFICATION_FAILED.equals(responseError.errorCode))
				{
					throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, responseError.errorMessage, true);
				}
				break;
			}

		// Handle generic base entitlement exceptions.
		throwGenericEntitlementError(responseError);

		// If no exceptions thrown, return an unknown entitlements retrieval error.
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
	}

	/**
	 * Has no call-specific codes. Any status outside the shared mapping, including 0 when
	 * httpStatus was absent, ends as EntitlementsRetrievalException UNKNOWN_ERROR.
	 */
	public void throwTicketParseError(InputStream inputStream) throws EntitlementException
	{
		final ResponseError responseError = parseError(inputStream);

		// Handle generic base entitlement exceptions.
		throwGenericEntitlementError(responseError);

		// If no exceptions thrown, return an unknown entitlement ticket error.
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
	}	

	//helper

	private void throwGenericEntitlementError(ResponseError responseError) throws EntitlementException
	{
		// Returns without throwing for any status it does not list, and for a 400 whose errorCode
		// is neither INVALID_TICKET nor INVALID_ARGUMENTS. The callers rely on this to throw their
		// own fallback. UNAUTHORIZED is the only case created with false as the last argument.
		switch (responseError.responseCode)
		{
		case HttpStatus.SC_BAD_REQUEST:
			if ("INVALID_TICKET".equals(responseError.errorCode))
			{
				throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, responseError.errorMessage, true);
			}
			if ("INVALID_ARGUMENTS".equals(responseError.errorCode))
			{
				throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, responseError.errorMessage, true);
			}
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, responseError.errorMessage, false);
		case HttpStatus.SC_NOT_FOUND:
			throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, responseError.errorMessage, true);
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage, true);
		case HttpStatus.SC_SERVICE_UNAVAILABLE:
			throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, responseError.errorMessage, true);
		}
	}

	/**
	 * Reads httpStatus, errorCode and errorMessage from the children of whatever the root element
	 * is, without checking its name. Missing elements keep the ResponseError defaults. The stream
	 * is closed here, so the throw methods never touch it again.
	 */
	private ResponseError parseError(InputStream inputStream) throws EntitlementException
	{
		final ResponseError responseError = new ResponseError();
		try
		{
			final XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					final String name = parser.getName();
					if (name.equals("httpStatus"))
					{
						// A non-numeric httpStatus makes parseInt throw NumberFormatException.
						// That type is not caught below, so it leaves this method as it is.
						responseError.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
					}
					else if (name.equals("errorCode"))
					{
						responseError.errorCode = readXmlTextNoFail(parser);
					}
					else if (name.equals("errorMessage"))
					{
						responseError.errorMessage = readXmlTextNoFail(parser);
					}
					else
					{
						skipTag(parser);
					}
				}
			}
		}
		catch (XmlPullParserException parseException)
		{
			// Parse and read failures become EntitlementException UNKNOWN_ERROR with a fixed
			// message. The underlying exception is not passed along.
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");
		}
		catch (IOException ioException)
		{
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Trouble reading server error message");
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
					// no-op
				}
			}
		}

		return responseError;
	}

	/**
	 * Collects every <entitlement> child in document order and skips any other children. An empty
	 * <entitlements/> gives START_TAG followed directly by END_TAG, which yields an empty list.
	 */
	private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "entitlements");
		
		List<Entitlement> entitlementList = new ArrayList<Entitlement>();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if (name.equals("entitlement"))
				{
					entitlementList.add(parseEntitlement(parser));
				}
				else
				{
					skipTag(parser);
				}
			}
		}
		
		return(entitlementList);
	}
	
	/**
	 * Maps <productId> to productId and <source> to type. The subscriber fields come from the
	 * nested <subscriberInfo>. Missing children leave their fields null, and a repeated child
	 * overwrites the earlier value.
	 */
	private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "entitlement");
		
		Entitlement entitlement = new Entitlement();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if (name.equals("productId"))
				{
					entitlement.productId = readXmlTextNoFail(parser);
				}
				else if (name.equals("source"))
				{
					entitlement.type = readXmlTextNoFail(parser);
				}
				else if (name.equals("subscriberInfo"))
				{
					parseSubscriberInfo(entitlement, parser);
				}
				else
				{
					skipTag(parser);
				}
			}
		}
		
		return(entitlement);
	}

	/**
	 * Collects each <integratorDetails> child in document order. An empty <integrators/> yields an
	 * empty list.
	 */
	private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		LinkedList<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();
		parser.require(XmlPullParser.START_TAG, null, "integrators");

		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if (name.equals("integratorDetails"))
				{
					integrators.add(parseIntegratorDetails(parser));
				}
				else
				{
					skipTag(parser);
				}
			}
		}

		return integrators;
	}

	/**
	 * Fills id from <integratorId> and authToken from <authToken>, skipping other children. Either
	 * field stays at its default when its element is missing.
	 */
	private IntegratorDetails parseIntegratorDetails(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "integratorDetails");

		IntegratorDetails integratorDetails = new IntegratorDetails();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if (name.equals("integratorId"))
				{
					integratorDetails.id = readXmlTextNoFail(parser);
				}
				else if (name.equals("authToken"))
				{
					integratorDetails.authToken = readXmlTextNoFail(parser);
				}
				else
				{
					skipTag(parser);
				}
			}
		}

		return integratorDetails;
	}

	/**
	 * Writes into the given entitlement instead of returning a value. <id> sets subscriberId and
	 * <type> sets subscriberType, and a later duplicate overwrites an earlier one.
	 */
	private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");
		
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				if (name.equals("id"))
				{
					entitlement.subscriberId = readXmlTextNoFail(parser);
				}
				else if (name.equals("type"))
				{
					entitlement.subscriberType = readXmlTextNoFail(parser);
				}
				else
				{
					skipTag(parser);
				}
			}
		}
	}

	/**
	 * Groups the error details parsed from a server error response.
	 */
	private class ResponseError
	{
		/**
		 * 0 matches no case in any of the switches, so a body without httpStatus ends in the
		 * caller's UNKNOWN_ERROR exception.
		 */
		public int responseCode = 0;
		/**
		 * Empty strings rather than null, so an absent errorCode matches no code and an absent
		 * errorMessage gives the exceptions an empty message.
		 */
		public String errorCode = "";
		public String errorMessage = "";
	}
}
