/*
 * Turns the distribution server's XML answers into descriptors. Each public method opens a pull
 * parser on the given stream, checks the expected root element and walks its children, handing
 * every folio element to the private parseFolio, which also reads nested sections and articles. At
 * the root level, unknown elements are skipped whole, so extra server fields do not stop reading.
 * Any exception thrown while parsing comes out as DistributionParserException, and the stream is
 * closed in finally on success and on failure, so callers must not read it again.
 */
package com.adobe.symp15.distribution;

import com.adobe.symp15.foliomodel.SupportedOrientations;
import com.adobe.symp15.foliomodel.TargetDimension;
import com.adobe.symp15.model.DistributionState;
import com.adobe.symp15.model.vo.ArticleDescriptor;
import com.adobe.symp15.model.vo.DownloadPriority;
import com.adobe.symp15.model.vo.FolioDescriptor;
import com.adobe.symp15.model.vo.SectionDescriptor;
import com.adobe.symp15.utils.BaseXmlParser;
import com.adobe.symp15.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the answers of the distribution (fulfillment) server: the catalogue, one folio's manifest
 * or metadata, an entitlement verification and a sign-in. Every folio is a folio element whose
 * children carry one value each; an absent child leaves the descriptor field null. Any IO, XML or
 * value failure becomes DistributionParserException, and the stream is always closed.
 */
@Singleton
public class DistributionXmlParser extends BaseXmlParser
{
	/**
	 * The class keeps no state between calls, so one injected instance can serve every request;
	 * all the parsing helpers below are static.
	 */
	@Inject
	public DistributionXmlParser()
	{
	}

	/**
	 * Reads a folios root holding any number of folio elements.
	 */
	public List<FolioDescriptor> parseFolios(final InputStream is) throws DistributionParserException
	{
		// Created before the try so an answer whose root holds no folio children yields an empty
		// list, never null.
		List<FolioDescriptor> result = new ArrayList<FolioDescriptor>();

		try
		{
			XmlPullParser parser = createParser(is);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "folios");
			// next() reaches END_TAG here only at the closing folios tag, because every child
			// start tag is consumed up to its own end tag by parseFolio or skipTag before the loop
			// advances; text and whitespace events fall through the check below.
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				if (parser.getName().equals("folio"))
				{
					result.add(parseFolio(parser));
				}
				else
				{
					// skipTag consumes the unknown element with its whole subtree, which keeps the
					// loop at the root's depth so the next END_TAG seen is still the root's.
					skipTag(parser);
				}
			}
		}
		catch (Exception e)
		{
			// Catching Exception also catches runtime failures from the value converters, so
			// callers handle one exception type; folios read before the failure are dropped with
			// the list.
			throw new DistributionParserException(e);
		}
		finally
		{
			close(is);
		}

		return result;
	}

	/**
	 * Reads a single folio root (manifest or metadata).
	 */
	public FolioDescriptor parseFolio(final InputStream is) throws DistributionParserException
	{
		try
		{
			XmlPullParser parser = createParser(is);
			// nextTag moves past the prolog and whitespace to the root element; the private
			// parseFolio then requires that element to be folio, so any other root fails and is
			// wrapped below.
			parser.nextTag();
			return parseFolio(parser);
		}
		catch (Exception e)
		{
			throw new DistributionParserException(e);
		}
		finally
		{
			close(is);
		}
	}

	/**
	 * Reads an entitlement root: the nonce to send with download-complete and the folio as the
	 * server now knows it.
	 */
	public EntitlementVerificationResponse parseEntitlement(final InputStream is) throws DistributionParserException
	{
		EntitlementVerificationResponse result = new EntitlementVerificationResponse();

		try
		{
			XmlPullParser parser = createParser(is);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "entitlement");
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
				String name = parser.getName();
				if (name.equals("nonce"))
				{
					// With repeated nonce or folio elements the later one overwrites the earlier,
					// so the last one in the document is returned.
					result.downloadCompleteNonce = readXmlText(parser);
				}
				else if (name.equals("folio"))
				{
					result.folioDescriptor = parseFolio(parser);
				}
				else
				{
					skipTag(parser);
				}
			}
		}
		catch (Exception e)
		{
			throw new DistributionParserException(e);
		}
		finally
		{
			close(is);
		}

		// Done outside the try, so a well-formed answer that lacks either element is rejected with
		// this message, and the exception is not wrapped again by the catch.
		if (result.folioDescriptor == null || result.downloadCompleteNonce == null)
		{
			throw new DistributionParserException("Entitlement answer without folio or nonce");
		}
		return result;
	}

	/**
	 * Reads the ticket of a signin root; null when there is none.
	 */
	public String parseSignIn(final InputStream is) throws DistributionParserException
	{
		// Remains null when the signin root has no ticket child; when several are present the last
		// one's text is returned.
		String ticket = null;

		try
		{
			XmlPullParser parser = createParser(is);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "signin");
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
				{
					continue;
				}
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
		catch (Exception e)
		{
			throw new DistributionParserException(e);
		}
		finally
		{
			close(is);
		}

		return ticket;
	}

	/**
	 * Expects the parser on a folio start tag and returns with it on the matching end tag, which
	 * is what lets the callers' loops carry on with the next sibling. sections and articles are
	 * lists of elements; any other child is read as text and matched by name to one field, and
	 * text under a name that no branch handles is read and dropped.
	 */
	private static FolioDescriptor parseFolio(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException
	{
		parser.require(XmlPullParser.START_TAG, null, "folio");
		FolioDescriptor folio = new FolioDescriptor();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String name = parser.getName();
			if (name.equals("sections"))
			{
				// This inner loop stops at the sections end tag, after which the outer loop
				// resumes with the folio's next child; every start tag found here is handed to
				// parseSection, which requires it to be a section element.
				while (parser.next() != XmlPullParser.END_TAG)
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						folio.sectionDescriptors.add(parseSection(parser));
					}
				}
			}
			else if (name.equals("articles"))
			{
				// As for sections: each start tag inside articles must be an article element,
				// since parseArticle requires it and otherwise throws.
				while (parser.next() != XmlPullParser.END_TAG)
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						folio.articleDescriptors.add(parseArticle(parser));
					}
				}
			}
			else
			{
				String text = readXmlText(parser);
				// Date values go through the synchronized parseDate below; a malformed date throws
				// ParseException, and the converters' failures end up wrapped as
				// DistributionParserException by the public methods.
				if (name.equals("id")) folio.id = text;
				else if (name.equals("productId")) folio.productId = text;
				else if (name.equals("issueId")) folio.issueId = text;
				else if (name.equals("subpath")) folio.subpath = text;
				else if (name.equals("filter")) folio.filter = text;
				else if (name.equals("magazineTitle")) folio.magazineTitle = text;
				else if (name.equals("folioNumber")) folio.folioNumber = text;
				else if (name.equals("description")) folio.description = text;
				else if (name.equals("date")) folio.date = parseDate(text);
				else if (name.equals("coverDate")) folio.coverDate = parseDate(text);
				else if (name.equals("lastUpdated")) folio.lastUpdated = parseDate(text);
				else if (name.equals("isFree")) folio.isFree = convertToBoolean(text);
				else if (name.equals("serverVersion")) folio.serverVersion = convertToInt(text);
				else if (name.equals("orientation")) folio.orientation = SupportedOrientations.fromString(text);
				else if (name.equals("isRightBinding")) folio.isRightBinding = convertToBoolean(text);
				else if (name.equals("formatVersion")) folio.formatVersion = Version.fromString(text);
				else if (name.equals("targetViewerVersion")) folio.targetViewerVersion = Version.fromString(text);
				else if (name.equals("targetDimensions")) folio.targetDimensions = TargetDimension.fromString(text);
				else if (name.equals("downloadSize")) folio.downloadSize = convertToLong(text, 0);
				else if (name.equals("hasSections")) folio.hasSections = convertToBoolean(text);
				else if (name.equals("distributionState")) folio.distributionState = DistributionState.fromString(text);
				else if (name.equals("landscapePreviewVersion")) folio.landscapePreviewVersion = convertToInt(text);
				else if (name.equals("portraitPreviewVersion")) folio.portraitPreviewVersion = convertToInt(text);
			}
		}
		return folio;
	}

	/**
	 * Like parseFolio, returns with the parser on the section's end tag; only name and
	 * serverVersion are kept, and any other child's text is read and discarded.
	 */
	private static SectionDescriptor parseSection(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		parser.require(XmlPullParser.START_TAG, null, "section");
		SectionDescriptor section = new SectionDescriptor();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String name = parser.getName();
			String text = readXmlText(parser);
			if (name.equals("name")) section.name = text;
			else if (name.equals("serverVersion")) section.serverVersion = convertToInt(text);
		}
		return section;
	}

	/**
	 * An article element without index describes a part that is not an article (shared
	 * resources).
	 */
	private static ArticleDescriptor parseArticle(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Fields whose children are absent keep the values ArticleDescriptor starts with, so an
		// element without index leaves the index unset.
		parser.require(XmlPullParser.START_TAG, null, "article");
		ArticleDescriptor article = new ArticleDescriptor();
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				continue;
			}
			String name = parser.getName();
			String text = readXmlText(parser);
			if (name.equals("id")) article.id = text;
			else if (name.equals("index")) article.index = convertToInt(text);
			else if (name.equals("section")) article.section = text;
			else if (name.equals("serverVersion")) article.serverVersion = convertToInt(text);
			else if (name.equals("downloadSize")) article.downloadSize = convertToLong(text, 0);
			else if (name.equals("uncompressedSize")) article.uncompressedSize = convertToLong(text, 0);
			else if (name.equals("md5")) article.md5 = text;
			else if (name.equals("downloadPriority")) article.downloadPriority = DownloadPriority.fromString(text);
			else if (name.equals("title")) article.title = text;
			else if (name.equals("description")) article.description = text;
			else if (name.equals("author")) article.author = text;
			else if (name.equals("kicker")) article.kicker = text;
			else if (name.equals("isAdvertisement")) article.isAdvertisement = convertToBoolean(text);
			else if (name.equals("hideFromToc")) article.hideFromToc = convertToBoolean(text);
		}
		return article;
	}

	/**
	 * Holds the BaseXmlParser class lock, the same lock FolioXmlReader.parseDate takes, so date
	 * parsing in both readers is serialized against each other.
	 */
	private static Date parseDate(String text) throws ParseException
	{
		// The formatter in BaseXmlParser is shared and not thread-safe.
		synchronized (BaseXmlParser.class)
		{
			return parseDateString(text);
		}
	}

	/**
	 * Accepts null because the public methods pass the caller's stream straight through; a failure
	 * to close is dropped so it never replaces the returned result or the parse exception already
	 * being thrown.
	 */
	private static void close(InputStream is)
	{
		if (is != null)
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
				// ignored
			}
		}
	}
}
