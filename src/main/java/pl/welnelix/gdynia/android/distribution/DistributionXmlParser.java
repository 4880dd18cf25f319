/*
 * Reads the distribution server's XML answers with a pull parser, using only static methods. Each
 * public reader opens a parser on the stream, requires the expected root element and walks its
 * children. Read failures become DistributionParserException; the status reader alone returns
 * false instead. The stream is closed in a finally block whether reading succeeds or fails. Issue
 * lists, the entitlement answer, manifests and metadata all fill a FolioDescriptor through
 * readFolioElements. That method passes sections and articles to their own readers. Every loop
 * relies on a reader that finishes on its element's END_TAG, so the next END_TAG the enclosing
 * loop meets is its own.
 */
package pl.welnelix.gdynia.android.distribution;

import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.model.DistributionState;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.DownloadPriority;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.model.vo.SectionDescriptor;
import pl.welnelix.gdynia.android.utils.BaseXmlParser;
import pl.welnelix.gdynia.android.utils.Version;

/**
 * Parser for the XML answers of the distribution (fulfillment) server.
 *
 * <p>The answers use one plain form. Every value is the text of an element whose name is the name
 * of the descriptor field it fills (model/vo/FolioDescriptor, ArticleDescriptor,
 * SectionDescriptor); an element that is absent leaves the field null. Unknown elements are
 * skipped. Value forms: dates "yyyy-MM-dd'T'HH:mm:ssZ" (e.g. 2014-05-01T10:00:00Z), booleans
 * "true"/"false", dimensions "WxH" (1024x768), versions "major.minor[.patch]", orientation
 * always|never|landscape|portrait, distributionState disabled|test|production, downloadPriority
 * low|medium|high.</p>
 *
 * <pre>
 * Issue list (GET issues, GET folios):
 *   &lt;issues&gt;
 *     &lt;issue&gt;                      (one per folio)
 *       &lt;id/&gt; &lt;productId/&gt; &lt;magazineTitle/&gt; &lt;folioNumber/&gt; &lt;description/&gt; &lt;issueTitle/&gt;
 *       &lt;subpath/&gt; &lt;filter/&gt; &lt;date/&gt; &lt;coverDate/&gt; &lt;lastUpdated/&gt; &lt;isFree/&gt;
 *       &lt;serverVersion/&gt; &lt;hasSections/&gt; &lt;distributionState/&gt; &lt;landscapePreviewVersion/&gt;
 *       &lt;portraitPreviewVersion/&gt; &lt;issueId/&gt; &lt;targetDimensions/&gt; &lt;formatVersion/&gt;
 *       &lt;targetViewerVersion/&gt; &lt;orientation/&gt; &lt;isRightBinding/&gt; &lt;downloadSize/&gt; &lt;updateOnly/&gt;
 *     &lt;/issue&gt;
 *   &lt;/issues&gt;
 *
 * Manifest (GET .../manifest/{serverVersion}):
 *   &lt;manifest&gt;
 *     &lt;sections&gt;
 *       &lt;section&gt;&lt;name/&gt;&lt;serverVersion/&gt;&lt;/section&gt;
 *     &lt;/sections&gt;
 *     &lt;articles&gt;
 *       &lt;article&gt;                    (one per part; an article has an index, another part has none)
 *         &lt;id/&gt; &lt;serverId/&gt; &lt;serverVersion/&gt; &lt;downloadSize/&gt; &lt;uncompressedSize/&gt; &lt;md5/&gt;
 *         &lt;section/&gt; &lt;index/&gt; &lt;downloadPriority/&gt;
 *       &lt;/article&gt;
 *     &lt;/articles&gt;
 *   &lt;/manifest&gt;
 *
 * Article metadata (GET .../{serverVersion}/articles/metadata):
 *   &lt;metadata&gt;
 *     &lt;articles&gt;
 *       &lt;article&gt;
 *         &lt;id/&gt; &lt;title/&gt; &lt;description/&gt; &lt;author/&gt; &lt;kicker/&gt; &lt;hasPhoto/&gt; &lt;hasVideo/&gt;
 *         &lt;hasAudio/&gt; &lt;hasSlideshow/&gt; &lt;isAdvertisement/&gt; &lt;hideFromToc/&gt;
 *         &lt;tags&gt;&lt;tag/&gt;...&lt;/tags&gt; &lt;intents&gt;&lt;intent/&gt;...&lt;/intents&gt;
 *         &lt;otherMetadata&gt;&lt;entry key="..."&gt;value&lt;/entry&gt;...&lt;/otherMetadata&gt;
 *         &lt;portraitThumbnail/&gt; &lt;landscapeThumbnail/&gt; &lt;tocThumbnail/&gt; &lt;lastUpdated/&gt;
 *         &lt;isTrustedContent/&gt; &lt;orientations/&gt;
 *       &lt;/article&gt;
 *     &lt;/articles&gt;
 *   &lt;/metadata&gt;
 *   (Manifest and metadata share one reader, so either may carry any of the article elements
 *   above, and the folio elements of &lt;issue&gt; directly under the root.)
 *
 * Status (GET verifyPurchaseAllowed, GET .../issueDownloadComplete):
 *   &lt;response&gt;&lt;status&gt;true&lt;/status&gt;&lt;/response&gt;
 *
 * Ticket (GET renewTicket, POST signInWithCredentials):
 *   &lt;response&gt;&lt;ticket&gt;...&lt;/ticket&gt;&lt;/response&gt;
 *
 * Entitlement verification (POST .../catalog/v2/{serverVersion}):
 *   &lt;response&gt;
 *     &lt;downloadCompleteNonce&gt;...&lt;/downloadCompleteNonce&gt;
 *     &lt;issue&gt;...the issue elements above, id included...&lt;/issue&gt;
 *   &lt;/response&gt;
 * </pre>
 */
public class DistributionXmlParser extends BaseXmlParser
{
	/**
	 * Reads an issue list: root &lt;issues&gt; with one &lt;issue&gt; per folio. Never returns null.
	 */
	public static List<FolioDescriptor> parseFolioCollectionXml(InputStream inputStream) throws DistributionParserException
	{
		// The list is created before parsing, so an <issues> root with no <issue> children yields
		// an empty list rather than null.
		List<FolioDescriptor> descriptors = new ArrayList<FolioDescriptor>();
		try
		{
			XmlPullParser parser = createParser(inputStream);
			// Moves to the root's START_TAG. require then throws XmlPullParserException if the
			// root has another name, and that exception is wrapped like any other read error.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "issues");
			// Stops at the first END_TAG reached at this level, which is </issues>, because each
			// child is consumed whole by readFolioElements or skipTag.
			while (parser.next() != XmlPullParser.END_TAG)
			{
				// Text and whitespace between the issues are not START_TAGs and pass through
				// untouched.
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					if (parser.getName().equals("issue"))
					{
						FolioDescriptor descriptor = new FolioDescriptor();
						readFolioElements(parser, descriptor);
						descriptors.add(descriptor);
					}
					else
					{
						// Skipping the whole unknown element keeps its inner END_TAGs from ending
						// this loop early.
						skipTag(parser);
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new DistributionParserException(e);
		}
		catch (XmlPullParserException e)
		{
			throw new DistributionParserException(e);
		}
		catch (ParseException e)
		{
			throw new DistributionParserException(e);
		}
		catch (IllegalArgumentException e)
		{
			// A NumberFormatException from readInteger or readLong is an IllegalArgumentException,
			// so a non-numeric size or version also ends up as DistributionParserException.
			throw new DistributionParserException(e);
		}
		finally
		{
			// Runs on success and on every failure, so callers never close the stream themselves.
			Closeables.closeQuietly(inputStream);
		}
		return descriptors;
	}

	/**
	 * Reads &lt;response&gt;&lt;status&gt;true|false&lt;/status&gt;&lt;/response&gt;. An answer that cannot be read
	 * counts as false.
	 */
	public static boolean parseStatusResponse(InputStream inputStream)
	{
		// The answer counts as false unless a <status> element is read, so an empty <response/>
		// gives false.
		boolean status = false;
		try
		{
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "response");
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					if (parser.getName().equals("status"))
					{
						// If the answer repeats <status>, the last one read decides.
						status = readTextAsBoolean(parser, false);
					}
					else
					{
						skipTag(parser);
					}
				}
			}
		}
		catch (IOException e)
		{
			// Read failures are logged rather than thrown, so the caller cannot tell a failed read
			// from a false answer.
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to read the status answer");
			status = false;
		}
		catch (XmlPullParserException e)
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unable to read the status answer");
			status = false;
		}
		finally
		{
			Closeables.closeQuietly(inputStream);
		}
		return status;
	}

	/**
	 * Reads the catalog answer: the nonce and the folio as &lt;issue&gt;. Both are required.
	 */
	public static EntitlementVerificationResponse parseEntitlementVerificationResponse(InputStream inputStream) throws DistributionParserException
	{
		// Both fields start unset and are filled only by the matching elements; the checks after
		// the try block reject an answer that left either one unset.
		EntitlementVerificationResponse response = new EntitlementVerificationResponse();
		try
		{
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "response");
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					if (name.equals("downloadCompleteNonce"))
					{
						response.downloadCompleteNonce = readXmlText(parser);
					}
					else if (name.equals("issue"))
					{
						// A second <issue> replaces the first descriptor, so only the last issue
						// in the answer is returned.
						response.folioDescriptor = new FolioDescriptor();
						readFolioElements(parser, response.folioDescriptor);
					}
					else
					{
						skipTag(parser);
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new DistributionParserException(e);
		}
		catch (XmlPullParserException e)
		{
			throw new DistributionParserException(e);
		}
		catch (ParseException e)
		{
			throw new DistributionParserException(e);
		}
		catch (IllegalArgumentException e)
		{
			throw new DistributionParserException(e);
		}
		finally
		{
			Closeables.closeQuietly(inputStream);
		}

		// These checks run after the finally block, so the stream is already closed when they
		// throw. An issue that has no <id> counts as missing.
		if (response.folioDescriptor == null || response.folioDescriptor.id == null)
		{
			throw new DistributionParserException("Entitlement verification answer holds no issue id");
		}
		// An empty nonce element is rejected the same way as an absent one, through the length
		// check.
		if (response.downloadCompleteNonce == null || response.downloadCompleteNonce.length() < 1)
		{
			throw new DistributionParserException("Entitlement verification answer holds no download complete nonce");
		}
		return response;
	}

	/**
	 * Reads the article metadata answer, root &lt;metadata&gt;. Never returns null.
	 */
	public static FolioDescriptor parseMetadataResponse(InputStream inputStream) throws DistributionParserException
	{
		// Manifest and metadata differ only in the required root name, so both go through
		// parseFolioDocument.
		return parseFolioDocument(inputStream, "metadata");
	}

	/**
	 * Reads the manifest answer, root &lt;manifest&gt;. Never returns null.
	 */
	public static FolioDescriptor parseManifestResponse(InputStream inputStream) throws DistributionParserException
	{
		return parseFolioDocument(inputStream, "manifest");
	}

	/**
	 * Reads &lt;response&gt;&lt;ticket&gt;...&lt;/ticket&gt;&lt;/response&gt;; null when the answer holds no ticket.
	 */
	public static String parseTicketResponse(InputStream inputStream) throws DistributionParserException
	{
		// Stays null when the answer has no <ticket>; if it has several, the last wins.
		String ticket = null;
		try
		{
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "response");
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() == XmlPullParser.START_TAG)
				{
					if (parser.getName().equals("ticket"))
					{
						ticket = readXmlText(parser);
					}
					else
					{
						skipTag(parser);
					}
				}
			}
		}
		catch (IOException e)
		{
			// Only IO and XML errors can arise here, since the ticket text is not converted to any
			// other type.
			throw new DistributionParserException(e);
		}
		catch (XmlPullParserException e)
		{
			throw new DistributionParserException(e);
		}
		finally
		{
			Closeables.closeQuietly(inputStream);
		}
		return ticket;
	}

	/**
	 * Unlike the issue list, the root element itself is the folio. Its children, sections and
	 * articles included, are read straight into one descriptor.
	 */
	private static FolioDescriptor parseFolioDocument(InputStream inputStream, String rootName) throws DistributionParserException
	{
		FolioDescriptor descriptor = new FolioDescriptor();
		try
		{
			XmlPullParser parser = createParser(inputStream);
			parser.nextTag();
			// The root name passed in is enforced here, so a manifest given to the metadata reader
			// fails as an XmlPullParserException wrapped in DistributionParserException.
			parser.require(XmlPullParser.START_TAG, null, rootName);
			readFolioElements(parser, descriptor);
		}
		catch (IOException e)
		{
			throw new DistributionParserException(e);
		}
		catch (XmlPullParserException e)
		{
			throw new DistributionParserException(e);
		}
		catch (ParseException e)
		{
			throw new DistributionParserException(e);
		}
		catch (IllegalArgumentException e)
		{
			throw new DistributionParserException(e);
		}
		finally
		{
			Closeables.closeQuietly(inputStream);
		}
		return descriptor;
	}

	/**
	 * Starts on the START_TAG of the folio element and returns on its END_TAG.
	 */
	private static void readFolioElements(XmlPullParser parser, FolioDescriptor descriptor)
			throws XmlPullParserException, IOException, ParseException
	{
		// Repeated scalar elements overwrite each other, so the last one wins. Repeated <sections>
		// or <articles> elements instead append to the descriptor's lists.
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String name = parser.getName();
			if (name.equals("sections"))
			{
				// Sections are added to the descriptor's existing list rather than replacing it.
				readSections(parser, descriptor.sectionDescriptors);
			}
			else if (name.equals("articles"))
			{
				readArticles(parser, descriptor.articleDescriptors);
			}
			else if (name.equals("id"))
			{
				// The id is read with readXmlText, not the NoFail variant used for the descriptive
				// texts below.
				descriptor.id = readXmlText(parser);
			}
			else if (name.equals("productId"))
			{
				descriptor.productId = readXmlTextNoFail(parser);
			}
			else if (name.equals("magazineTitle"))
			{
				descriptor.magazineTitle = readXmlTextNoFail(parser);
			}
			else if (name.equals("folioNumber"))
			{
				descriptor.folioNumber = readXmlTextNoFail(parser);
			}
			else if (name.equals("description"))
			{
				descriptor.description = readXmlTextNoFail(parser);
			}
			else if (name.equals("issueTitle"))
			{
				descriptor.issueTitle = readXmlTextNoFail(parser);
			}
			else if (name.equals("subpath"))
			{
				descriptor.subpath = readXmlTextNoFail(parser);
			}
			else if (name.equals("filter"))
			{
				descriptor.filter = readXmlTextNoFail(parser);
			}
			else if (name.equals("issueId"))
			{
				descriptor.issueId = readXmlTextNoFail(parser);
			}
			else if (name.equals("date"))
			{
				// A date string that parseDateString rejects raises ParseException. Each public
				// caller wraps it as DistributionParserException, so one bad date fails the whole
				// answer.
				descriptor.date = parseDateString(readXmlText(parser));
			}
			else if (name.equals("coverDate"))
			{
				descriptor.coverDate = parseDateString(readXmlText(parser));
			}
			else if (name.equals("lastUpdated"))
			{
				descriptor.lastUpdated = parseDateString(readXmlText(parser));
			}
			else if (name.equals("isFree"))
			{
				descriptor.isFree = readTextAsBoolean(parser);
			}
			else if (name.equals("hasSections"))
			{
				descriptor.hasSections = readTextAsBoolean(parser);
			}
			else if (name.equals("isRightBinding"))
			{
				descriptor.isRightBinding = readTextAsBoolean(parser);
			}
			else if (name.equals("updateOnly"))
			{
				descriptor.updateOnly = readTextAsBoolean(parser);
			}
			else if (name.equals("serverVersion"))
			{
				// Example: "<serverVersion> 7 </serverVersion>" is trimmed and gives 7, while "7a"
				// throws NumberFormatException.
				descriptor.serverVersion = readInteger(parser);
			}
			else if (name.equals("landscapePreviewVersion"))
			{
				descriptor.landscapePreviewVersion = readInteger(parser);
			}
			else if (name.equals("portraitPreviewVersion"))
			{
				descriptor.portraitPreviewVersion = readInteger(parser);
			}
			else if (name.equals("downloadSize"))
			{
				descriptor.downloadSize = readLong(parser);
			}
			else if (name.equals("distributionState"))
			{
				// A null text leaves the field null instead of being passed to fromString; the
				// enum-like fields below use the same guard.
				String text = readXmlText(parser);
				descriptor.distributionState = (text == null) ? null : DistributionState.fromString(text);
			}
			else if (name.equals("targetDimensions"))
			{
				String text = readXmlText(parser);
				descriptor.targetDimensions = (text == null) ? null : TargetDimension.fromString(text);
			}
			else if (name.equals("formatVersion"))
			{
				descriptor.formatVersion = readVersion(parser);
			}
			else if (name.equals("targetViewerVersion"))
			{
				descriptor.targetViewerVersion = readVersion(parser);
			}
			else if (name.equals("orientation"))
			{
				String text = readXmlText(parser);
				descriptor.orientation = (text == null) ? null : SupportedOrientations.fromString(text);
			}
			else
			{
				// Unknown elements, with any children they have, are skipped whole, so new server
				// fields do not break older readers.
				skipTag(parser);
			}
		}
	}

	private static void readSections(XmlPullParser parser, List<SectionDescriptor> sections)
			throws XmlPullParserException, IOException
	{
		// Each <section> becomes one SectionDescriptor, appended in document order. Example:
		// <section><name>News</name><serverVersion>3</serverVersion></section> yields name "News"
		// and serverVersion 3.
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			if (parser.getName().equals("section"))
			{
				SectionDescriptor section = new SectionDescriptor();
				// This inner loop ends on </section>, and the outer loop then goes on to the next
				// sibling.
				while (parser.next() != XmlPullParser.END_TAG)
				{
					if (parser.getEventType() != XmlPullParser.START_TAG)
					{
						continue;
					}
					String name = parser.getName();
					if (name.equals("name"))
					{
						section.name = readXmlTextNoFail(parser);
					}
					else if (name.equals("serverVersion"))
					{
						section.serverVersion = readInteger(parser);
					}
					else
					{
						skipTag(parser);
					}
				}
				// A section is added even if it had neither a name nor a version, leaving both
				// fields null.
				sections.add(section);
			}
			else
			{
				// Elements other than <section> inside <sections> are skipped whole.
				skipTag(parser);
			}
		}
	}

	private static void readArticles(XmlPullParser parser, List<ArticleDescriptor> articles)
			throws XmlPullParserException, IOException, ParseException
	{
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			if (parser.getName().equals("article"))
			{
				ArticleDescriptor article = new ArticleDescriptor();
				// A manifest entry and a metadata entry both go through this one reader, so either
				// kind of answer may set any article field.
				readArticleElements(parser, article);
				articles.add(article);
			}
			else
			{
				skipTag(parser);
			}
		}
	}

	private static void readArticleElements(XmlPullParser parser, ArticleDescriptor article)
			throws XmlPullParserException, IOException, ParseException
	{
		// As with folios, a repeated scalar element overwrites the earlier value, so the last one
		// wins.
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String name = parser.getName();
			if (name.equals("id"))
			{
				article.id = readXmlText(parser);
			}
			else if (name.equals("serverId"))
			{
				article.serverId = readXmlText(parser);
			}
			else if (name.equals("serverVersion"))
			{
				article.serverVersion = readInteger(parser);
			}
			else if (name.equals("downloadSize"))
			{
				article.downloadSize = readLong(parser);
			}
			else if (name.equals("uncompressedSize"))
			{
				article.uncompressedSize = readLong(parser);
			}
			else if (name.equals("index"))
			{
				article.index = readInteger(parser);
			}
			else if (name.equals("md5"))
			{
				article.md5 = readXmlText(parser);
			}
			else if (name.equals("section"))
			{
				article.section = readXmlTextNoFail(parser);
			}
			else if (name.equals("downloadPriority"))
			{
				article.downloadPriority = DownloadPriority.fromString(readXmlText(parser));
			}
			else if (name.equals("title"))
			{
				article.title = readXmlTextNoFail(parser);
			}
			else if (name.equals("description"))
			{
				article.description = readXmlTextNoFail(parser);
			}
			else if (name.equals("author"))
			{
				article.author = readXmlTextNoFail(parser);
			}
			else if (name.equals("kicker"))
			{
				article.kicker = readXmlTextNoFail(parser);
			}
			else if (name.equals("hasPhoto"))
			{
				article.hasPhoto = readTextAsBoolean(parser);
			}
			else if (name.equals("hasVideo"))
			{
				article.hasVideo = readTextAsBoolean(parser);
			}
			else if (name.equals("hasAudio"))
			{
				article.hasAudio = readTextAsBoolean(parser);
			}
			else if (name.equals("hasSlideshow"))
			{
				article.hasSlideshow = readTextAsBoolean(parser);
			}
			else if (name.equals("isAdvertisement"))
			{
				article.isAdvertisement = readTextAsBoolean(parser);
			}
			else if (name.equals("hideFromToc"))
			{
				article.hideFromToc = readTextAsBoolean(parser);
			}
			else if (name.equals("isTrustedContent"))
			{
				article.isTrustedContent = readTextAsBoolean(parser);
			}
			else if (name.equals("portraitThumbnail"))
			{
				article.portraitThumbnail = readXmlText(parser);
			}
			else if (name.equals("landscapeThumbnail"))
			{
				article.landscapeThumbnail = readXmlText(parser);
			}
			else if (name.equals("tocThumbnail"))
			{
				article.tocThumbnail = readXmlText(parser);
			}
			else if (name.equals("lastUpdated"))
			{
				article.lastUpdated = parseDateString(readXmlText(parser));
			}
			else if (name.equals("orientations"))
			{
				String text = readXmlText(parser);
				article.orientations = (text == null) ? null : SupportedOrientations.fromString(text);
			}
			else if (name.equals("targetDimensions"))
			{
				String text = readXmlText(parser);
				article.targetDimensions = (text == null) ? null : TargetDimension.fromString(text);
			}
			else if (name.equals("formatVersion"))
			{
				article.formatVersion = readVersion(parser);
			}
			else if (name.equals("targetViewerVersion"))
			{
				article.targetViewerVersion = readVersion(parser);
			}
			else if (name.equals("tags"))
			{
				// The tag list is replaced, not merged, if <tags> appears twice.
				article.tags = readTextList(parser, "tag");
			}
			else if (name.equals("intents"))
			{
				article.intents = readTextList(parser, "intent");
			}
			else if (name.equals("otherMetadata"))
			{
				// Key and value pairs from the <entry> elements are collected by readEntries.
				article.otherMetadata = readEntries(parser);
			}
			else
			{
				skipTag(parser);
			}
		}
	}

	/**
	 * A missing text gives a null Integer, which leaves the field unset. Surrounding whitespace is
	 * trimmed before parsing, and non-numeric text throws NumberFormatException.
	 */
	private static Integer readInteger(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String text = readXmlText(parser);
		return (text == null) ? null : Integer.valueOf(text.trim());
	}

	private static Long readLong(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String text = readXmlText(parser);
		// Sizes are parsed as Long, so values above Integer.MAX_VALUE, such as 3000000000, still
		// fit.
		return (text == null) ? null : Long.valueOf(text.trim());
	}

	private static Version readVersion(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		String text = readXmlText(parser);
		// The text is trimmed before it goes to Version.fromString, and a null text gives a null
		// Version.
		return (text == null) ? null : Version.fromString(text.trim());
	}
}
