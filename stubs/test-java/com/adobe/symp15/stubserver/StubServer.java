/*
 * Stand-in: the remote services the app talks to can't be had here. This small HTTP server does
 * their work on localhost over its data folder (stubs/server-data): the distribution (fulfillment)
 * server with its edge, the entitlement server, the direct-entitlement sign-in, the configuration
 * service and the logging service. It needs the JDK only. The protocol is in README.md, section
 * "Stub server protocol".
 *
 *   java stubs/test-java/com/adobe/symp15/stubserver/StubServer.java [port [data folder]]
 */
package com.adobe.symp15.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer
{
	public static void main(String[] args) throws IOException
	{
		StubServer server = new StubServer(new File(args.length > 1 ? args[1] : "stubs/server-data"));
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Stub server at http://localhost:" + server.getPort() + "/ over " + server._data);
	}

	private static final long ZIP_ENTRY_TIME = 315532800000L; // 1980-01-01: stable zips, stable md5

	private final File _data;
	private final Properties _settings = new Properties();
	private HttpServer _server;
	private ExecutorService _executor;

	/** device id -> product id ("*" = every paid folio) -> entitlement source */
	private final Map<String, Map<String, String>> _deviceEntitlements = new ConcurrentHashMap<>();
	/** download-complete nonce -> folio id */
	private final Map<String, String> _nonces = new ConcurrentHashMap<>();
	private final AtomicInteger _downloads = new AtomicInteger();
	/** zips of part folders, keyed by folder and its fingerprint */
	private final Map<String, byte[]> _zips = new ConcurrentHashMap<>();

	public StubServer(File dataFolder) throws IOException
	{
		_data = dataFolder;
		try (InputStream in = Files.newInputStream(new File(dataFolder, "server.properties").toPath()))
		{
			_settings.load(in);
		}
	}

	/** Starts on the port (0 = any free one) and returns the port. */
	public int start(int port) throws IOException
	{
		// This binds only the loopback address, so unlike the remote services it stands in for,
		// only clients on the same machine can reach it.
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::handle);
		_executor = Executors.newCachedThreadPool();
		_server.setExecutor(_executor);
		_server.start();
		return getPort();
	}

	public int getPort()
	{
		return _server.getAddress().getPort();
	}

	public void stop()
	{
		_server.stop(0);
		_executor.shutdownNow();
	}

	// ------------------------------------------------------------------------------------------
	// Requests and replies

	private static class Request
	{
		final HttpExchange exchange;
		final String method;
		final byte[] body;
		final Map<String, List<String>> query;
		final Map<String, List<String>> form;

		Request(HttpExchange exchange) throws IOException
		{
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			body = readAll(exchange.getRequestBody());
			query = decodeForm(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			form = type != null && type.startsWith("application/x-www-form-urlencoded")
					? decodeForm(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<String, List<String>>();
		}

		/** A query parameter, else a form parameter; null when absent. */
		String param(String name)
		{
			List<String> values = query.containsKey(name) ? query.get(name) : form.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		String header(String name)
		{
			return exchange.getRequestHeaders().getFirst(name);
		}
	}

	private static class Reply
	{
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply xml(int status, CharSequence xml)
		{
			return new Reply(status, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
		}

		Reply header(String name, String value)
		{
			headers.put(name, value);
			return this;
		}
	}

	/** Thrown to answer at once with a refusal. */
	private static class Refusal extends Exception
	{
		final Reply reply;

		Refusal(Reply reply)
		{
			super(null, null, false, false);
			this.reply = reply;
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Reply reply;
		String path = exchange.getRequestURI().getPath();
		try
		{
			Request request = new Request(exchange);
			if (path.startsWith("/fulfillment/"))
				reply = fulfillment(request, path.substring("/fulfillment/".length()));
			else if (path.startsWith("/edge/"))
				reply = edge(request, path.substring("/edge/".length()));
			else if (path.startsWith("/entitlement/"))
				reply = entitlement(request, path.substring("/entitlement/".length()));
			else if (path.startsWith("/directentitlement/") && path.endsWith("/SignInWithCredentials"))
				reply = directEntitlement(request);
			else if (path.startsWith("/config/1"))
				reply = config(request, path.substring("/config/1".length()));
			else if (path.startsWith("/logging/") && path.endsWith("/logClientEvent"))
				reply = logClientEvent(request);
			else if (path.startsWith("/account/"))
				reply = accountPage(path.substring("/account/".length()));
			else
				reply = null;
			if (reply == null)
				reply = Reply.xml(404, "<error><code>NOT_FOUND</code><message>" + esc(exchange.getRequestMethod() + " " + path) + "</message></error>");
		}
		catch (Refusal r)
		{
			reply = r.reply;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply = Reply.xml(500, "<error><code>INTERNAL</code><message>" + esc(String.valueOf(e)) + "</message></error>");
		}
		System.out.println("[stub] " + exchange.getRequestMethod() + " " + path + " -> " + reply.status);
		try
		{
			if (reply.type != null)
				exchange.getResponseHeaders().set("Content-Type", reply.type);
			for (Map.Entry<String, String> header : reply.headers.entrySet())
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			boolean noBody = reply.body == null || reply.body.length == 0;
			exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
			if (!noBody)
				exchange.getResponseBody().write(reply.body);
		}
		finally
		{
			exchange.close();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Tickets and sign-in tokens: "<base64url payload>.<base64url HMAC-SHA256>", payload
	// "<kind>\n<device id>\n<user>". They survive a restart of the server (same secret).

	private static class Ticket
	{
		final String device;
		final String user;

		Ticket(String device, String user)
		{
			this.device = device == null || device.isEmpty() ? null : device;
			this.user = user == null || user.isEmpty() ? null : user;
		}
	}

	private String sign(String kind, String device, String user)
	{
		String payload = kind + "\n" + (device == null ? "" : device) + "\n" + (user == null ? "" : user);
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(hmac(payload));
	}

	/** The ticket or token's device and user, or null when the server did not issue it. */
	private Ticket verify(String kind, String token)
	{
		if (token == null)
			return null;
		try
		{
			String[] parts = token.split("\\.");
			if (parts.length != 2)
				return null;
			String payload = new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
			if (!MessageDigest.isEqual(hmac(payload), Base64.getUrlDecoder().decode(parts[1])))
				return null;
			String[] fields = payload.split("\n", -1);
			return fields.length == 3 && fields[0].equals(kind) ? new Ticket(fields[1], fields[2]) : null;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	private byte[] hmac(String payload)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(_settings.getProperty("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The request's ticket; anonymous without one. A ticket the server did not issue is refused. */
	private Ticket ticket(Request request, Reply refusal) throws Refusal
	{
		String value = request.param("ticket");
		if (value == null)
			return new Ticket(null, null);
		Ticket ticket = verify("ticket", value);
		if (ticket == null)
			throw new Refusal(refusal);
		return ticket;
	}

	/** users.txt: "<email> <password> <product ids, comma separated, * = all, - = none>" per line. */
	private String[] user(String email)
	{
		for (String line : lines("users.txt"))
		{
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3 && fields[0].equalsIgnoreCase(email))
				return fields;
		}
		return null;
	}

	private String checkPassword(String email, String password)
	{
		String[] user = email == null ? null : user(email);
		return user != null && user[1].equals(password) ? user[0] : null;
	}

	/** Product id -> source of everything the ticket's device and user are entitled to. */
	private Map<String, String> entitlements(Ticket ticket, List<Folio> catalog)
	{
		Map<String, String> granted = new LinkedHashMap<>();
		if (ticket.device != null && _deviceEntitlements.containsKey(ticket.device))
			granted.putAll(_deviceEntitlements.get(ticket.device));
		String[] user = ticket.user == null ? null : user(ticket.user);
		if (user != null && !user[2].equals("-"))
			for (String productId : user[2].split(","))
				granted.put(productId, "integrator");
		String all = granted.remove("*");
		if (all != null)
			for (Folio folio : catalog)
				if (!folio.free && folio.productId != null)
					granted.putIfAbsent(folio.productId, all);
		return granted;
	}

	private boolean isEntitled(Ticket ticket, Folio folio, List<Folio> catalog)
	{
		return folio.free || (folio.productId != null && entitlements(ticket, catalog).containsKey(folio.productId));
	}

	// ------------------------------------------------------------------------------------------
	// Catalogue: catalog.xml lists the published folios (distribution fields as attributes named
	// after the descriptor fields, "content" = folder under folios/ when not the id); each folio's
	// content is folios/<folder>/Folio.xml and its part folders.

	private static class Folio
	{
		String id;
		String productId;
		boolean free;
		File dir;
		Element entry;
		Element manifest;
		final List<Part> parts = new ArrayList<>();
		final List<String[]> sections = new ArrayList<>(); // name, serverVersion
	}

	private static class Part
	{
		String id;
		Integer index;
		String section;
		String serverVersion;
		String priority;
		File dir;
	}

	private static final String[] FOLIO_XML_FIELDS = { "formatVersion", "targetViewerVersion", "orientation", "isRightBinding",
			"targetDimensions", "date", "lastUpdated" };

	private List<Folio> catalog() throws Exception
	{
		List<Folio> catalog = new ArrayList<>();
		for (Element entry : children(parse(new File(_data, "catalog.xml")).getDocumentElement(), "folio"))
		{
			Folio folio = new Folio();
			folio.id = entry.getAttribute("id");
			folio.productId = entry.hasAttribute("productId") ? entry.getAttribute("productId") : null;
			folio.free = Boolean.parseBoolean(entry.getAttribute("isFree"));
			folio.entry = entry;
			folio.dir = new File(_data, "folios/" + (entry.hasAttribute("content") ? entry.getAttribute("content") : folio.id));
			File manifest = new File(folio.dir, "Folio.xml");
			if (!manifest.isFile())
			{
				System.out.println("[stub] catalog.xml: no " + manifest + ", folio " + folio.id + " left out");
				continue;
			}
			folio.manifest = parse(manifest).getDocumentElement();
			int index = 0;
			for (Element section : children(folio.manifest, "section"))
			{
				folio.sections.add(new String[] { section.getAttribute("name"), attr(section, "serverVersion", "1") });
				for (Element child : children(section, null))
				{
					Part part = new Part();
					part.id = child.getAttribute("id");
					part.index = child.getTagName().equals("article") ? Integer.valueOf(index++) : null;
					part.section = section.getAttribute("name");
					part.serverVersion = attr(child, "serverVersion", "1");
					part.priority = attr(child, "downloadPriority", "medium");
					part.dir = new File(folio.dir, part.id);
					folio.parts.add(part);
				}
			}
			catalog.add(folio);
		}
		return catalog;
	}

	private Folio folio(List<Folio> catalog, String id) throws Refusal
	{
		for (Folio folio : catalog)
			if (folio.id.equals(id))
				return folio;
		throw new Refusal(Reply.xml(404, "<error><code>NOT_FOUND</code><message>no folio " + esc(id) + "</message></error>"));
	}

	/** The catalogue entry: catalog.xml's fields, Folio.xml's where catalog.xml has none, sizes. */
	private void appendEntry(StringBuilder xml, Folio folio) throws IOException
	{
		NamedNodeMap attributes = folio.entry.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			Node attribute = attributes.item(i);
			if (!attribute.getNodeName().equals("content"))
				el(xml, attribute.getNodeName(), attribute.getNodeValue());
		}
		for (String field : FOLIO_XML_FIELDS)
			if (!folio.entry.hasAttribute(field) && folio.manifest.hasAttribute(field))
				el(xml, field, folio.manifest.getAttribute(field));
		long size = 0;
		for (Part part : folio.parts)
			size += zip(part.dir).length;
		el(xml, "downloadSize", size);
		el(xml, "hasSections", folio.sections.size() > 1);
	}

	// ------------------------------------------------------------------------------------------
	// Distribution (fulfillment origin)

	private static final Pattern FOLIO_CALL = Pattern.compile("folios/([^/]+)/(entitlement|manifest|metadata|complete)");

	private Reply fulfillment(Request request, String path) throws Exception
	{
		Ticket ticket = ticket(request, Reply.xml(401, "<error><code>INVALID_TICKET</code><message>ticket not issued here</message></error>"));
		List<Folio> catalog = catalog();
		Matcher call = FOLIO_CALL.matcher(path);
		if (path.equals("folios") && request.method.equals("GET"))
			return folios(request, catalog);
		if (path.equals("quota") && request.method.equals("GET"))
		{
			int limit = Integer.parseInt(_settings.getProperty("downloadQuota"));
			String xml = "<quota><used>" + _downloads.get() + "</used><limit>" + limit + "</limit></quota>";
			return Reply.xml(_downloads.get() < limit ? 200 : 403, xml);
		}
		if (path.equals("signin") && request.method.equals("POST"))
		{
			String user = request.param("authToken") != null ? userOfToken(request.param("authToken"))
					: checkPassword(request.param("emailAddress"), request.param("password"));
			if (user == null)
				return Reply.xml(401, "<error><code>INVALID_CREDENTIALS</code><message>unknown user or wrong password</message></error>");
			return Reply.xml(200, "<signin><ticket>" + esc(sign("ticket", request.param("deviceId"), user)) + "</ticket></signin>");
		}
		if (!call.matches())
			return null;
		Folio folio = folio(catalog, call.group(1));
		String action = call.group(2);
		StringBuilder xml = new StringBuilder();
		if (action.equals("entitlement") && request.method.equals("POST"))
		{
			if (!isEntitled(ticket, folio, catalog))
				return Reply.xml(403, "<error><code>NOT_ENTITLED</code><message>" + esc(folio.id) + " is neither free nor entitled</message></error>");
			String nonce = UUID.randomUUID().toString();
			_nonces.put(nonce, folio.id);
			xml.append("<entitlement><nonce>").append(nonce).append("</nonce><folio>");
			appendEntry(xml, folio);
			return Reply.xml(200, xml.append("</folio></entitlement>"));
		}
		if (action.equals("complete") && request.method.equals("POST"))
		{
			String nonce = request.param("nonce");
			if (nonce == null || !folio.id.equals(_nonces.get(nonce)) || !_nonces.remove(nonce, folio.id))
				return Reply.xml(400, "<error><code>INVALID_NONCE</code><message>nonce not issued for " + esc(folio.id) + "</message></error>");
			return Reply.xml(200, "<complete><downloads>" + _downloads.incrementAndGet() + "</downloads></complete>");
		}
		if (action.equals("manifest") && request.method.equals("GET"))
		{
			xml.append("<folio>");
			appendEntry(xml, folio);
			xml.append("<sections>");
			for (String[] section : folio.sections)
				xml.append("<section>").append(el("name", section[0])).append(el("serverVersion", section[1])).append("</section>");
			xml.append("</sections><articles>");
			for (Part part : folio.parts)
			{
				byte[] zip = zip(part.dir);
				xml.append("<article>").append(el("id", part.id)).append(el("index", part.index)).append(el("section", part.section))
						.append(el("serverVersion", part.serverVersion)).append(el("downloadSize", zip.length))
						.append(el("uncompressedSize", uncompressedSize(part.dir))).append(el("md5", md5(zip)))
						.append(el("downloadPriority", part.priority)).append("</article>");
			}
			return Reply.xml(200, xml.append("</articles></folio>"));
		}
		if (action.equals("metadata") && request.method.equals("GET"))
		{
			xml.append("<folio>").append(el("id", folio.id)).append("<articles>");
			for (Part part : folio.parts)
			{
				File article = new File(part.dir, "Article.xml");
				if (part.index == null || !article.isFile())
					continue;
				xml.append("<article>").append(el("id", part.id)).append(el("index", part.index)).append(el("section", part.section));
				for (Element metadata : children(parse(article).getDocumentElement(), "metadata"))
					for (String field : new String[] { "title", "description", "author", "kicker", "isAdvertisement", "hideFromToc" })
						if (metadata.hasAttribute(field))
							el(xml, field, metadata.getAttribute(field));
				xml.append("</article>");
			}
			return Reply.xml(200, xml.append("</articles></folio>"));
		}
		return null;
	}

	/** The catalogue; 304 when unchanged since If-Modified-Since. */
	private Reply folios(Request request, List<Folio> catalog) throws IOException
	{
		long lastModified = new File(_data, "catalog.xml").lastModified();
		for (Folio folio : catalog)
			lastModified = Math.max(lastModified, newestFile(folio.dir));
		lastModified /= 1000;
		String since = request.header("If-Modified-Since");
		if (since != null && request.param("productId") == null)
		{
			try
			{
				if (lastModified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond())
					return new Reply(304, null, null);
			}
			catch (RuntimeException e)
			{
				// unreadable date: answer in full
			}
		}
		List<String> renditions = new ArrayList<>();
		if (request.param("renditions") != null)
			for (String rendition : request.param("renditions").split(","))
				renditions.add(normalizeDimension(rendition));
		StringBuilder xml = new StringBuilder("<folios>");
		for (Folio folio : catalog)
		{
			String dimensions = folio.entry.hasAttribute("targetDimensions") ? folio.entry.getAttribute("targetDimensions")
					: folio.manifest.getAttribute("targetDimensions");
			if (request.param("productId") != null && !request.param("productId").equals(folio.productId))
				continue;
			if (!renditions.isEmpty() && !dimensions.isEmpty() && !renditions.contains(normalizeDimension(dimensions)))
				continue;
			xml.append("<folio>");
			appendEntry(xml, folio);
			xml.append("</folio>");
		}
		return Reply.xml(200, xml.append("</folios>")).header("Last-Modified",
				DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(lastModified), ZoneOffset.UTC)));
	}

	// ------------------------------------------------------------------------------------------
	// Distribution edge: part zips (Range) and preview images

	private static final Pattern PART = Pattern.compile("folios/([^/]+)/parts/([^/]+)\\.zip");
	private static final Pattern PREVIEW = Pattern.compile("folios/([^/]+)/preview/(portrait|landscape)/(-?\\d+)\\.png");

	private Reply edge(Request request, String path) throws Exception
	{
		Ticket ticket = ticket(request, Reply.xml(401, "<error><code>INVALID_TICKET</code><message>ticket not issued here</message></error>"));
		List<Folio> catalog = catalog();
		Matcher preview = PREVIEW.matcher(path);
		if (preview.matches())
		{
			File image = new File(folio(catalog, preview.group(1)).dir, "cover_" + preview.group(2) + ".png");
			return image.isFile() ? new Reply(200, "image/png", Files.readAllBytes(image.toPath())) : null;
		}
		Matcher partCall = PART.matcher(path);
		if (!partCall.matches())
			return null;
		Folio folio = folio(catalog, partCall.group(1));
		Part part = null;
		for (Part candidate : folio.parts)
			if (candidate.id.equals(partCall.group(2)))
				part = candidate;
		if (part == null)
			return null;
		if (!isEntitled(ticket, folio, catalog))
			return Reply.xml(403, "<error><code>NOT_ENTITLED</code><message>" + esc(folio.id) + " is neither free nor entitled</message></error>");
		byte[] zip = zip(part.dir);
		String range = request.header("Range");
		Matcher bytes = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (bytes == null || !bytes.matches())
			return new Reply(200, "application/zip", zip).header("Accept-Ranges", "bytes");
		long first = Long.parseLong(bytes.group(1));
		long last = bytes.group(2).isEmpty() ? zip.length - 1 : Math.min(Long.parseLong(bytes.group(2)), zip.length - 1);
		if (first >= zip.length || first > last)
			return new Reply(416, null, null).header("Content-Range", "bytes */" + zip.length);
		return new Reply(206, "application/zip", Arrays.copyOfRange(zip, (int) first, (int) last + 1))
				.header("Content-Range", "bytes " + first + "-" + last + "/" + zip.length).header("Accept-Ranges", "bytes");
	}

	/** The part folder zipped: entries sorted, fixed times, so size and md5 stay the same. */
	private byte[] zip(File dir) throws IOException
	{
		List<File> files = files(dir);
		long newest = 0, total = 0;
		for (File file : files)
		{
			newest = Math.max(newest, file.lastModified());
			total += file.length();
		}
		String key = dir.getAbsolutePath() + "|" + files.size() + "|" + total + "|" + newest;
		byte[] zip = _zips.get(key);
		if (zip == null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(bytes))
			{
				for (File file : files)
				{
					ZipEntry entry = new ZipEntry(dir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
					entry.setTime(ZIP_ENTRY_TIME);
					out.putNextEntry(entry);
					Files.copy(file.toPath(), out);
					out.closeEntry();
				}
			}
			zip = bytes.toByteArray();
			_zips.put(key, zip);
		}
		return zip;
	}

	private static long uncompressedSize(File dir)
	{
		long total = 0;
		for (File file : files(dir))
			total += file.length();
		return total;
	}

	// ------------------------------------------------------------------------------------------
	// Entitlement server

	private static final Pattern ISSUE_RECEIPT = Pattern.compile("accounts/([^/]+)/issues/([^/]+)/receipt");
	private static final Pattern RECEIPT = Pattern.compile("accounts/([^/]+)/receipt");
	private static final Pattern ENTITLEMENTS = Pattern.compile("accounts/([^/]+)");
	private static final Pattern TICKETS = Pattern.compile("integrators/([^/]+)/accounts/([^/]+)/tickets");

	private static Reply entitlementError(int status, String code, String message)
	{
		return Reply.xml(status, "<error><httpStatus>" + status + "</httpStatus><errorCode>" + code + "</errorCode><errorMessage>"
				+ esc(message) + "</errorMessage></error>");
	}

	private Reply ticketReply(String device, String user)
	{
		return Reply.xml(200, "<response><ticket>" + esc(sign("ticket", device, user)) + "</ticket><isLoggedIn>" + (user != null)
				+ "</isLoggedIn></response>");
	}

	private void checkAccount(String account) throws Refusal
	{
		if (!account.equals(_settings.getProperty("accountId")))
			throw new Refusal(entitlementError(404, "NOT_FOUND", "unknown account " + account));
	}

	private Reply entitlement(Request request, String path) throws Exception
	{
		Reply invalidTicket = entitlementError(400, "INVALID_TICKET", "ticket not issued here");
		Matcher m;
		if (path.equals("ticket") && request.method.equals("GET"))
		{
			String store = request.param("store");
			if (request.param("deviceId") == null || store == null || !Arrays.asList("android", "amazon", "samsung").contains(store))
				return entitlementError(400, "INVALID_ARGUMENTS", "store and deviceId are required");
			// A re-registration keeps the signed-in user of the old ticket.
			Ticket old = verify("ticket", request.param("ticket"));
			return ticketReply(request.param("deviceId"), old == null ? null : old.user);
		}
		if (!request.method.equals("POST"))
			return null;
		if (path.equals("user/logout"))
		{
			Ticket ticket = ticket(request, invalidTicket);
			return ticketReply(ticket.device, null);
		}
		if ((m = TICKETS.matcher(path)).matches())
		{
			checkAccount(m.group(2));
			Ticket ticket = ticket(request, invalidTicket);
			String user = userOfToken(request.param("authToken"));
			if (user == null)
				return entitlementError(401, "UNAUTHORIZED", "auth token not issued here");
			return ticketReply(ticket.device, user);
		}
		if ((m = ISSUE_RECEIPT.matcher(path)).matches() || (m = RECEIPT.matcher(path)).matches())
		{
			checkAccount(m.group(1));
			Ticket ticket = ticket(request, invalidTicket);
			if (ticket.device == null)
				return invalidTicket;
			String folioId = m.groupCount() > 1 ? m.group(2) : null;
			String productId = folioId == null ? null : folio(catalog(), folioId).productId;
			String[] purchase = purchase(request.param("receipt"));
			if (purchase == null)
				return entitlementError(400, "INVALID_PURCHASE", "the store knows no such purchase");
			if (folioId != null ? !purchase[1].equals(productId) || !purchase[2].equals("single") : !purchase[2].equals("subscription"))
				return entitlementError(400, "INVALID_PURCHASE", "the purchase of " + purchase[1] + " does not fit this request");
			_deviceEntitlements.computeIfAbsent(ticket.device, d -> new ConcurrentHashMap<>()).put(
					folioId != null ? productId : "*", folioId != null ? "receipt" : "subscription");
			return ticketReply(ticket.device, ticket.user);
		}
		if ((m = ENTITLEMENTS.matcher(path)).matches())
		{
			checkAccount(m.group(1));
			Ticket ticket = verify("ticket", request.param("ticket"));
			if (ticket == null)
				return invalidTicket;
			List<String> wanted = request.form.get("productId");
			StringBuilder xml = new StringBuilder("<entitlementsDetailsResponse><ticket>").append(esc(request.param("ticket")))
					.append("</ticket><isLoggedIn>").append(ticket.user != null).append("</isLoggedIn><entitlements>");
			for (Map.Entry<String, String> granted : entitlements(ticket, catalog()).entrySet())
				if (wanted == null || wanted.contains(granted.getKey()))
					xml.append("<entitlement>").append(el("productId", granted.getKey())).append(el("source", granted.getValue()))
							.append("</entitlement>");
			xml.append("</entitlements>");
			if (ticket.user != null)
				xml.append("<integrators><integratorDetails>").append(el("integratorId", _settings.getProperty("integratorId")))
						.append(el("authToken", sign("token", null, ticket.user))).append("</integratorDetails></integrators>");
			return Reply.xml(200, xml.append("</entitlementsDetailsResponse>"));
		}
		return null;
	}

	/**
	 * The store's record of the receipt's purchase: {token, product id, single|subscription}, or
	 * null. store/purchases.txt stands for the store's own books: "<token> <product id> <type>".
	 */
	private String[] purchase(String receipt)
	{
		if (receipt == null)
			return null;
		String json = receipt.trim();
		if (!json.startsWith("{"))
			json = new String(Base64.getMimeDecoder().decode(json), StandardCharsets.UTF_8); // Samsung
		String token = jsonString(json, "purchaseId");
		String signedData = jsonString(json, "signedData"); // Google
		if (signedData != null)
		{
			String state = jsonString(signedData, "purchaseState");
			token = state == null || state.equals("0") ? jsonString(signedData, "purchaseToken") : null; // 0 = purchased
		}
		else if (token == null)
			token = jsonString(json, "purchaseToken"); // Amazon
		for (String line : lines("store/purchases.txt"))
		{
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3 && fields[0].equals(token))
				return fields;
		}
		return null;
	}

	private String userOfToken(String token)
	{
		Ticket owner = verify("token", token);
		return owner == null || owner.user == null || user(owner.user) == null ? null : owner.user;
	}

	// ------------------------------------------------------------------------------------------
	// Direct entitlement sign-in (version 1: GET with credentials in the query; 2: POST of XML)

	private Reply directEntitlement(Request request) throws Exception
	{
		String email = request.param("emailAddress");
		String password = request.param("password");
		if (request.method.equals("POST"))
		{
			Element credentials = parse(request.body).getDocumentElement();
			email = text(credentials, "emailAddress");
			password = text(credentials, "password");
		}
		if (request.param("appId") == null || request.param("uuid") == null)
			return Reply.xml(400, "<result httpResponseCode=\"400\" errorCode=\"InvalidArguments\"/>");
		String user = checkPassword(email, password);
		if (user == null)
			return Reply.xml(401, "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>");
		return Reply.xml(200, "<result httpResponseCode=\"200\"><authToken>" + esc(sign("token", null, user)) + "</authToken></result>");
	}

	// ------------------------------------------------------------------------------------------
	// Configuration service: every endpoint is this server's root; the app keeps its local paths.

	private Reply config(Request request, String path) throws Refusal
	{
		if (!"viewer".equals(request.param("role")))
			return Reply.xml(400, "<error><code>INVALID_ARGUMENTS</code><message>role=viewer expected</message></error>");
		if (path.startsWith("/accounts/"))
			checkAccount(path.substring("/accounts/".length()));
		else if (!path.isEmpty())
			return null;
		String root = "http://" + request.header("Host");
		StringBuilder xml = new StringBuilder("<result><apis><api version=\"2\">").append(el("serviceAuthURL", root))
				.append("</api></apis><endpoints>");
		for (String name : new String[] { "origin", "edge", "entitlement", "logging", "exploded_content" })
			el(xml, name, root);
		return Reply.xml(200, xml.append("</endpoints></result>"));
	}

	// ------------------------------------------------------------------------------------------
	// Logging service

	private Reply logClientEvent(Request request)
	{
		if (request.param("clientId") == null || request.param("sessionId") == null || request.param("clientVersion") == null)
			return Reply.xml(400, "<error><code>INVALID_ARGUMENTS</code><message>clientId, sessionId and clientVersion are required</message></error>");
		System.out.println("[stub] client event: code=" + request.param("code") + " issueId=" + request.param("issueId") + " description="
				+ request.param("description") + " data=" + request.param("data") + " session=" + request.param("sessionId"));
		return new Reply(200, null, null);
	}

	// ------------------------------------------------------------------------------------------
	// Account pages: the links of the library ("Learn more") and the sign-in dialog

	private Reply accountPage(String name) throws IOException
	{
		File page = new File(new File(_data, "account"), name + ".html");
		if (!name.matches("[a-z]+") || !page.isFile())
			return null;
		return new Reply(200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
	}

	// ------------------------------------------------------------------------------------------
	// Helpers

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static Map<String, List<String>> decodeForm(String text) throws IOException
	{
		Map<String, List<String>> result = new LinkedHashMap<>();
		if (text != null && !text.isEmpty())
			for (String pair : text.split("&"))
			{
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				result.computeIfAbsent(name, n -> new ArrayList<>()).add(eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return result;
	}

	private List<String> lines(String name)
	{
		List<String> result = new ArrayList<>();
		try
		{
			for (String line : Files.readAllLines(new File(_data, name).toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
					result.add(line);
		}
		catch (IOException e)
		{
			System.out.println("[stub] cannot read " + name + ": " + e);
		}
		return result;
	}

	private static Document parse(File file) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	private static Document parse(byte[] bytes) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
	}

	/** Child elements, all or of one name. */
	private static List<Element> children(Element parent, String name)
	{
		List<Element> result = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && (name == null || node.getNodeName().equals(name)))
				result.add((Element) node);
		return result;
	}

	private static String text(Element parent, String name)
	{
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0).getTextContent();
	}

	private static String attr(Element element, String name, String fallback)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
	}

	private static List<File> files(File dir)
	{
		List<File> result = new ArrayList<>();
		File[] children = dir.listFiles();
		if (children != null)
		{
			Arrays.sort(children);
			for (File child : children)
				if (child.isDirectory())
					result.addAll(files(child));
				else
					result.add(child);
		}
		return result;
	}

	private static long newestFile(File dir)
	{
		long newest = dir.lastModified();
		for (File file : files(dir))
			newest = Math.max(newest, file.lastModified());
		return newest;
	}

	/** "1024x768" and "768x1024" both become "1024x768". */
	private static String normalizeDimension(String dimension)
	{
		String[] sides = dimension.trim().split("x");
		int a = Integer.parseInt(sides[0]), b = Integer.parseInt(sides[1]);
		return Math.max(a, b) + "x" + Math.min(a, b);
	}

	private static String md5(byte[] data)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A top-level string (or number) field of a JSON object; null when absent. */
	private static String jsonString(String json, String name)
	{
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+)").matcher(json);
		if (!m.find())
			return null;
		if (m.group(2) == null)
			return m.group(1);
		StringBuilder value = new StringBuilder();
		String raw = m.group(2);
		for (int i = 0; i < raw.length(); i++)
		{
			char c = raw.charAt(i);
			if (c != '\\')
			{
				value.append(c);
				continue;
			}
			c = raw.charAt(++i);
			if (c == 'u')
			{
				value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
				i += 4;
			}
			else
				value.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
		}
		return value.toString();
	}

	private static String esc(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String el(String name, Object value)
	{
		return value == null ? "" : "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	private static void el(StringBuilder xml, String name, Object value)
	{
		xml.append(el(name, value));
	}
}
