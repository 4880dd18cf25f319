/*
 * Serves every call on one localhost HttpServer: each exchange is read once into a Request
 * (collapsed path, query and form parameters, raw body), routed by path prefix to the fulfillment,
 * entitlement, direct sign-in, configuration or logging handler, and answered through the send
 * helpers, which write XML or bytes and return the status that handle prints and closes with; any
 * exception becomes a 500 error XML. Folio data comes from ContentLibrary, and tickets, nonces,
 * entitlements and receipts from AccountBook, on every request. The held-article set, which blocks
 * article zips via wait/notifyAll, and the list of logged events are shared across handler threads
 * under their own locks. getPort and getBaseUrl need start to have run and stop not to have, since
 * both read _server.
 */
package pl.welnelix.gdynia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the publisher's servers the app talks to: the fulfillment (distribution) server,
 * the entitlement server, the direct sign-in service, the configuration service and the logging
 * sink. The real ones cannot be had here, so this one small server, on the JDK's
 * com.sun.net.httpserver and on 127.0.0.1 only, does their work from what it is given: a content
 * folder of folios (see {@link ContentLibrary} for its layout) and an accounts file (see
 * {@link AccountBook} for its format). Nothing in its answers is canned: issue lists, sizes, MD5s,
 * manifests and article zips come from the files; sign-in checks the password; the tickets and
 * tokens it issued are checked on later calls; receipts are recorded and answered from what was
 * sent; client events are recorded.
 *
 * <p>Start: in-process {@code new StandInServer(port, contentDir, accountsFile).start()} and
 * {@code stop()} (port 0 = any free port, see {@link #getPort()}), or on its own with
 * {@code java -cp <classes> pl.welnelix.gdynia.stubs.server.StandInServer <port> <content folder> <accounts file>}.
 *
 * <p>Routes (the app's settings res/raw/application_settings point at http://127.0.0.1:8642 with
 * these path prefixes; a ticket parameter on a fulfillment call must be one this server issued
 * and still valid, else 401):
 * <pre>
 * /fulfillment  (Endpoints/FulfillmentEdge and FulfillmentOrigin)
 *   GET  /issues?accountId|ticket&amp;includeDisabled&amp;includeTest&amp;targetDimension[&amp;magazineTitle]
 *                      issue list; Last-Modified, If-Modified-Since =&gt; 304. With accountId: all
 *                      folios; with a ticket: the free ones and those the account holds.
 *   GET  /folios?accountId|ticket&amp;productId&amp;targetDimension   the folios of one product
 *   GET  [subpath]/issues/{id}/libraryPreview/{portrait|landscape}/[version]   preview image
 *   GET  /verifyPurchaseAllowed?accountId        &lt;response&gt;&lt;status&gt;
 *   POST [subpath]/issues/{id}/catalog/v2/{serverVersion}   body broker=noChargeStore (free
 *                      folio) or entitlementTicket=&lt;entitlement ticket entitled to the product&gt;
 *                      =&gt; &lt;response&gt;&lt;downloadCompleteNonce/&gt;&lt;issue/&gt;&lt;/response&gt;
 *   GET  [subpath]/issues/{id}/manifest/{serverVersion}           &lt;manifest&gt;
 *   GET  [subpath]/issues/{id}/{serverVersion}/articles/metadata  &lt;metadata&gt;
 *   GET  [subpath]/issues/{id}/articles/{serverId}/{serverVersion}   article zip; Range =&gt; 206
 *   GET  [subpath]/issues/{id}/issueDownloadComplete?nonce        status true once per nonce
 *   GET  /renewTicket?ticket                      new ticket, 401 when expired or unknown
 *   POST /signInWithCredentials  body emailAddress, password   ticket; a wrong password: no ticket
 *   GET  /logClientEvent?...                      client event (logging fallback)
 * /entitlement  (Endpoints/EntitlementOrigin)
 *   GET  /ticket?store&amp;deviceId&amp;targetDimension[&amp;ticket]   device ticket (an old one's sign-in carries over)
 *   POST /accounts/{accountId}?ticket  body productId*   &lt;entitlementsDetailsResponse&gt;
 *   POST /accounts/{accountId}/issues/{folioId}/receipt?ticket  body receipt   issue receipt
 *   POST /accounts/{accountId}/receipt?ticket  body receipt      subscription receipt
 *   POST /integrators/{integratorId}/accounts/{accountId}/tickets?ticket  body authToken, appId, appVersion
 *   POST /user/logout?ticket
 *   errors: status 400 (INVALID_TICKET, INVALID_ARGUMENTS, INVALID_PURCHASE), 401, 404 with
 *   &lt;error&gt;&lt;httpStatus/&gt;&lt;errorCode/&gt;&lt;errorMessage/&gt;&lt;/error&gt;
 * /directentitlement  (Endpoints/DirectEntitlement)
 *   GET  /SignInWithCredentials?emailAddress&amp;password&amp;appId&amp;appVersion&amp;uuid   (version 1)
 *   POST /SignInWithCredentials?appId&amp;appVersion&amp;uuid  body &lt;credentials&gt;&lt;emailAddress/&gt;&lt;password/&gt;&lt;/credentials&gt;  (version 2)
 *                      =&gt; &lt;result httpResponseCode="200"&gt;&lt;authToken/&gt;&lt;/result&gt;, or status 401 with
 *                      &lt;result httpResponseCode="401" errorCode="INVALID_CREDENTIALS"/&gt;
 * /config  (Endpoints/ConfigurationServiceOrigin)
 *   GET  /1[/accounts/{accountId}]?role=viewer[&amp;integratorId]   this server's root for every
 *                      endpoint (the app keeps its local paths) and the direct sign-in api version 2;
 *                      Last-Modified, If-Modified-Since =&gt; 304
 * /logging  (Endpoints/LoggingService)
 *   GET  /loggingservice/logClientEvent?clientId&amp;sessionId&amp;...   recorded, 200
 * </pre>
 *
 * <p>The fulfillment XML is the form distribution/DistributionXmlParser reads; the entitlement
 * XML the form entitlement/EntitlementXmlParser and DirectEntitlementParser read; the
 * configuration XML the form configuration/ConfigXmlParser reads.
 */
public class StandInServer {

  private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

  private final int _requestedPort;
  private final ContentLibrary _content;
  private final AccountBook _accounts;
  private final long _startedAt = System.currentTimeMillis() / 1000 * 1000;
  private final List<Map<String, String>> _loggedEvents = new ArrayList<Map<String, String>>();
  private final Set<String> _heldArticles = new HashSet<String>();
  private HttpServer _server;
  private ExecutorService _executor;
  private boolean _verbose = false;

  public StandInServer(int port, File contentDir, File accountsFile) {
    _requestedPort = port;
    _content = new ContentLibrary(contentDir);
    _accounts = new AccountBook(accountsFile);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 3) {
      System.err.println("usage: StandInServer <port> <content folder> <accounts file>");
      System.exit(2);
    }
    final StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    server._verbose = true;
    server.start();
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        server.stop();
      }
    });
    System.out.println("stand-in server listening on " + server.getBaseUrl());
  }

  public synchronized void start() throws IOException {
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", _requestedPort), 0);
    _executor = Executors.newCachedThreadPool(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in-server");
        thread.setDaemon(true);
        return thread;
      }
    });
    _server.setExecutor(_executor);
    _server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        StandInServer.this.handle(exchange);
      }
    });
    _server.start();
  }

  public synchronized void stop() {
    if (_server != null) {
      _server.stop(0);
      _executor.shutdownNow();
      _server = null;
    }
  }

  /** The port it listens on (the one picked when it was given 0). */
  public int getPort() {
    return _server.getAddress().getPort();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  /** Distribution tickets issued from now on live this long (default 24 hours). */
  public void setTicketLifetimeMillis(long millis) {
    _accounts.setTicketLifetimeMillis(millis);
  }

  /** Holds back the zip of this article (its server id) until releaseArticles: a slow network. */
  public void holdArticle(String serverId) {
    synchronized (_heldArticles) {
      _heldArticles.add(serverId);
    }
  }

  public void releaseArticles() {
    synchronized (_heldArticles) {
      _heldArticles.clear();
      _heldArticles.notifyAll();
    }
  }

  private void waitWhileHeld(String serverId) {
    synchronized (_heldArticles) {
      while (_heldArticles.contains(serverId)) {
        try {
          _heldArticles.wait();
        } catch (InterruptedException e) {
          return;
        }
      }
    }
  }

  /** The client events received so far: their query parameters, plus "route" (the path). */
  public List<Map<String, String>> getLoggedEvents() {
    synchronized (_loggedEvents) {
      return new ArrayList<Map<String, String>>(_loggedEvents);
    }
  }

  /** The receipts accepted so far. */
  public List<RecordedReceipt> getReceipts() {
    return _accounts.receipts();
  }

  /** A receipt as the entitlement server accepted it. folioId is null for a subscription. */
  public static class RecordedReceipt {
    /** The signed-in account's email address, else "device:" + the device id. */
    public String owner;
    public String accountId;
    public String folioId;
    public String productId;
    public String purchaseToken;
    public String orderId;
    public int purchaseState;
    public String marketplace;
    public String signedData;
    /** Recorded as sent; not verified (there is no store key here). */
    public String signature;
    /** The receipt parameter as sent. */
    public String text;
    public long receivedAt;
  }

  // ---- dispatch ----

  private void handle(HttpExchange exchange) throws IOException {
    Request request = null;
    int status = 500;
    try {
      request = new Request(exchange);
      status = route(request);
    } catch (Exception e) {
      if (_verbose) {
        e.printStackTrace();
      }
      try {
        status = sendError(exchange, 500, "INTERNAL_ERROR", String.valueOf(e));
      } catch (IOException ignored) {
        // the answer may already have started
      }
    } finally {
      if (_verbose) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
      }
      exchange.close();
    }
  }

  private int route(Request request) throws IOException {
    String path = request.path;
    if (path.startsWith("/fulfillment/")) {
      return fulfillment(request, path.substring("/fulfillment".length()));
    } else if (path.startsWith("/entitlement/")) {
      return entitlement(request, path.substring("/entitlement".length()));
    } else if (path.equals("/directentitlement/SignInWithCredentials")) {
      return directSignIn(request);
    } else if (path.equals("/config/1") || path.startsWith("/config/1/accounts/")) {
      return config(request);
    } else if (path.equals("/logging/loggingservice/logClientEvent") || path.equals("/logging/logClientEvent")) {
      return logClientEvent(request);
    }
    return sendError(request.exchange, 404, "NOT_FOUND", "no such route: " + path);
  }

  // ---- fulfillment ----

  private int fulfillment(Request request, String path) throws IOException {
    if (path.equals("/issues") || path.equals("/folios")) {
      return issueList(request, path.equals("/folios"));
    } else if (path.equals("/verifyPurchaseAllowed")) {
      String accountId = request.param("accountId");
      return sendStatus(request, accountId != null && !accountId.isEmpty());
    } else if (path.equals("/renewTicket")) {
      String ticket = _accounts.renewDistributionTicket(request.param("ticket"));
      if (ticket == null) {
        return sendError(request.exchange, 401, "INVALID_TICKET", "ticket expired or unknown");
      }
      return sendTicket(request, ticket);
    } else if (path.equals("/signInWithCredentials")) {
      if (!request.method.equals("POST")) {
        return sendError(request.exchange, 405, "INVALID_ARGUMENTS", "POST only");
      }
      AccountBook.Account account = _accounts.checkPassword(request.param("emailAddress"), request.param("password"));
      // A refused sign-in is an answer without a ticket (DistributionService reads any non-2xx
      // status as a failure to reach the server).
      return sendTicket(request, (account == null) ? null : _accounts.issueDistributionTicket(account));
    } else if (path.equals("/logClientEvent")) {
      return logClientEvent(request);
    }

    int issues = path.indexOf("/issues/");
    if (issues >= 0) {
      String subpath = path.substring(0, issues);
      String rest = path.substring(issues + "/issues/".length());
      int slash = rest.indexOf('/');
      if (slash > 0) {
        ContentLibrary.Folio folio = _content.findFolio(rest.substring(0, slash));
        if (folio != null && folio.subpath.equals(subpath)) {
          return folioCall(request, folio, rest.substring(slash + 1));
        }
      }
    }
    return sendError(request.exchange, 404, "NOT_FOUND", "no such folio or call: " + path);
  }

  /** The issue list, or with byProduct the folios of one productId. */
  private int issueList(Request request, boolean byProduct) throws IOException {
    String accountId = request.param("accountId");
    String ticketText = request.param("ticket");
    AccountBook.DistributionTicket ticket = null;
    if (ticketText != null) {
      ticket = _accounts.findDistributionTicket(ticketText);
      if (ticket == null) {
        return sendError(request.exchange, 401, "INVALID_TICKET", "ticket expired or unknown");
      }
    } else if (accountId == null || accountId.isEmpty()) {
      return sendError(request.exchange, 400, "INVALID_ARGUMENTS", "accountId or ticket required");
    }
    String productId = request.param("productId");
    if (byProduct && (productId == null || productId.isEmpty())) {
      return sendError(request.exchange, 400, "INVALID_ARGUMENTS", "productId required");
    }

    long lastModified = Math.max(_content.lastModified(), (ticket != null) ? ticket.signedInAt : 0) / 1000 * 1000;
    if (!byProduct && notModifiedSince(request, lastModified)) {
      return sendNotModified(request, lastModified);
    }

    boolean includeDisabled = "true".equals(request.param("includeDisabled"));
    boolean includeTest = "true".equals(request.param("includeTest"));
    String magazineTitle = request.param("magazineTitle");
    Set<String> dimensions = parseDimensions(request.param("targetDimension"));
    List<ContentLibrary.Folio> folios = _content.readFolios();
    Set<String> owned = (ticket != null) ? _accounts.productIdsOf(ticket.emailAddress, nonFreeProductIds(folios)) : null;

    Xml xml = new Xml();
    xml.open("issues");
    for (ContentLibrary.Folio folio : folios) {
      if (folio.distributionState.equals("disabled") && !includeDisabled) {
        continue;
      }
      if (folio.distributionState.equals("test") && !includeTest) {
        continue;
      }
      if (dimensions != null && !folio.targetDimensions.equals("0x0") && !dimensions.contains(folio.targetDimensions)) {
        continue;
      }
      if (magazineTitle != null && !magazineTitle.equals(folio.props.getProperty("magazineTitle"))) {
        continue;
      }
      if (byProduct && !folio.productId.equals(productId)) {
        continue;
      }
      if (owned != null && !folio.isFree && !owned.contains(folio.productId)) {
        continue;
      }
      _content.writeIssue(xml, folio);
    }
    xml.close("issues");
    request.exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
    return sendXml(request.exchange, 200, xml.toString());
  }

  /** Calls under [subpath]/issues/{folioId}/. */
  private int folioCall(Request request, ContentLibrary.Folio folio, String call) throws IOException {
    String[] parts = call.split("/");
    if (!call.startsWith("catalog/")) {
      // the no-account mode adds its ticket to every call under the folio but the catalog one
      String ticket = request.param("ticket");
      if (ticket != null && _accounts.findDistributionTicket(ticket) == null) {
        return sendError(request.exchange, 401, "INVALID_TICKET", "ticket expired or unknown");
      }
    }

    if (parts[0].equals("libraryPreview") && (parts.length == 2 || parts.length == 3)) {
      File preview = parts[1].equals("portrait") ? folio.portraitPreview : parts[1].equals("landscape") ? folio.landscapePreview : null;
      if (preview == null) {
        return sendError(request.exchange, 404, "NOT_FOUND", "no " + parts[1] + " preview for " + folio.id);
      }
      String type = preview.getName().endsWith(".png") ? "image/png" : "image/jpeg";
      return sendBytes(request, ContentLibrary.readFile(preview), type, preview.lastModified());
    } else if (parts[0].equals("catalog") && parts.length == 3 && parts[1].equals("v2")) {
      return catalog(request, folio, parts[2]);
    } else if (parts[0].equals("manifest") && parts.length == 2) {
      if (!isVersion(parts[1], folio.serverVersion)) {
        return sendError(request.exchange, 404, "NOT_FOUND", "folio version " + parts[1] + " is not served");
      }
      return sendXml(request.exchange, 200, _content.manifestXml(folio));
    } else if (parts.length == 3 && parts[1].equals("articles") && parts[2].equals("metadata")) {
      if (!isVersion(parts[0], folio.serverVersion)) {
        return sendError(request.exchange, 404, "NOT_FOUND", "folio version " + parts[0] + " is not served");
      }
      return sendXml(request.exchange, 200, _content.metadataXml(folio));
    } else if (parts[0].equals("articles") && parts.length == 3) {
      for (ContentLibrary.Article article : folio.articles) {
        if (article.serverId.equals(parts[1])) {
          if (!isVersion(parts[2], article.serverVersion)) {
            return sendError(request.exchange, 404, "NOT_FOUND", "article version " + parts[2] + " is not served");
          }
          waitWhileHeld(article.serverId);
          ContentLibrary.Packed packed = _content.pack(article);
          return sendBytes(request, packed.bytes, "application/zip", packed.lastModified);
        }
      }
      return sendError(request.exchange, 404, "NOT_FOUND", "no article " + parts[1] + " in " + folio.id);
    } else if (parts[0].equals("issueDownloadComplete") && parts.length == 1) {
      return sendStatus(request, _accounts.useNonce(folio.id, request.param("nonce")));
    }
    return sendError(request.exchange, 404, "NOT_FOUND", "no such call: " + call);
  }

  /** Checks the broker (free folio) or the entitlement ticket, then hands out a nonce. */
  private int catalog(Request request, ContentLibrary.Folio folio, String version) throws IOException {
    if (!request.method.equals("POST")) {
      return sendError(request.exchange, 405, "INVALID_ARGUMENTS", "POST only");
    }
    if (!isVersion(version, folio.serverVersion)) {
      return sendError(request.exchange, 404, "NOT_FOUND", "folio version " + version + " is not served");
    }
    String ticket = request.param("ticket");
    if (ticket != null && _accounts.findDistributionTicket(ticket) == null) {
      return sendError(request.exchange, 401, "INVALID_TICKET", "ticket expired or unknown");
    }
    if (folio.isFree) {
      if (!"noChargeStore".equals(request.param("broker"))) {
        return sendError(request.exchange, 400, "INVALID_BROKER", "a free folio goes through broker noChargeStore");
      }
    } else {
      AccountBook.DeviceTicket deviceTicket = _accounts.findDeviceTicket(request.param("entitlementTicket"));
      if (deviceTicket == null) {
        return sendError(request.exchange, 400, "INVALID_TICKET", "entitlement ticket unknown");
      }
      boolean entitled = false;
      for (AccountBook.Entitlement entitlement : _accounts.entitlements(deviceTicket, nonFreeProductIds(_content.readFolios()))) {
        entitled |= entitlement.productId.equals(folio.productId);
      }
      if (!entitled) {
        return sendError(request.exchange, 403, "NOT_ENTITLED", "no entitlement for " + folio.productId);
      }
    }
    Xml xml = new Xml();
    xml.open("response");
    xml.element("downloadCompleteNonce", _accounts.issueNonce(folio.id));
    _content.writeIssue(xml, folio);
    xml.close("response");
    return sendXml(request.exchange, 200, xml.toString());
  }

  // ---- entitlement ----

  private int entitlement(Request request, String path) throws IOException {
    String[] parts = path.substring(1).split("/");
    if (path.equals("/ticket")) {
      String deviceId = request.param("deviceId");
      if (deviceId == null || deviceId.isEmpty()) {
        return sendError(request.exchange, 400, "INVALID_ARGUMENTS", "deviceId required");
      }
      AccountBook.DeviceTicket ticket = _accounts.registerDevice(deviceId, request.param("store"),
          request.param("targetDimension"), request.param("ticket"));
      return sendTicketResponse(request, ticket);
    }
    if (!request.method.equals("POST")) {
      return sendError(request.exchange, 405, "INVALID_ARGUMENTS", "POST only");
    }
    AccountBook.DeviceTicket ticket = _accounts.findDeviceTicket(request.param("ticket"));
    if (path.equals("/user/logout")) {
      if (ticket == null) {
        return sendError(request.exchange, 400, "INVALID_TICKET", "ticket unknown");
      }
      _accounts.signOut(ticket);
      return sendTicketResponse(request, ticket);
    } else if (parts.length == 5 && parts[0].equals("integrators") && parts[2].equals("accounts") && parts[4].equals("tickets")) {
      if (ticket == null) {
        return sendError(request.exchange, 400, "INVALID_TICKET", "ticket unknown");
      }
      if (!_accounts.signIn(ticket, request.param("authToken"), parts[1])) {
        return sendError(request.exchange, 401, "UNAUTHORIZED", "authToken unknown");
      }
      return sendTicketResponse(request, ticket);
    } else if (parts.length >= 2 && parts[0].equals("accounts")) {
      if (ticket == null) {
        return sendError(request.exchange, 400, "INVALID_TICKET", "ticket unknown");
      }
      if (parts.length == 2) {
        return entitlements(request, ticket);
      } else if (parts.length == 3 && parts[2].equals("receipt")) {
        return receipt(request, ticket, parts[1], null);
      } else if (parts.length == 5 && parts[2].equals("issues") && parts[4].equals("receipt")) {
        ContentLibrary.Folio folio = _content.findFolio(parts[3]);
        if (folio == null) {
          return sendError(request.exchange, 404, "NOT_FOUND", "no folio " + parts[3]);
        }
        return receipt(request, ticket, parts[1], folio);
      }
    }
    return sendError(request.exchange, 404, "NOT_FOUND", "no such call: " + path);
  }

  /** The entitlements seen through the ticket, only the asked products when any are named. */
  private int entitlements(Request request, AccountBook.DeviceTicket ticket) throws IOException {
    List<String> asked = request.params("productId");
    Xml xml = new Xml();
    xml.open("entitlementsDetailsResponse");
    xml.element("ticket", ticket.ticket);
    xml.element("isLoggedIn", String.valueOf(ticket.emailAddress != null));
    xml.open("entitlements");
    for (AccountBook.Entitlement entitlement : _accounts.entitlements(ticket, nonFreeProductIds(_content.readFolios()))) {
      if (!asked.isEmpty() && !asked.contains(entitlement.productId)) {
        continue;
      }
      xml.open("entitlement");
      xml.element("productId", entitlement.productId);
      xml.element("source", entitlement.source);
      if (entitlement.subscriberId != null || entitlement.subscriberType != null) {
        xml.open("subscriberInfo");
        xml.element("id", entitlement.subscriberId);
        xml.element("type", entitlement.subscriberType);
        xml.close("subscriberInfo");
      }
      xml.close("entitlement");
    }
    xml.close("entitlements");
    xml.open("integrators");
    if (ticket.emailAddress != null && ticket.authToken != null) {
      xml.open("integratorDetails");
      xml.element("integratorId", ticket.integratorId);
      xml.element("authToken", ticket.authToken);
      xml.close("integratorDetails");
    }
    xml.close("integrators");
    xml.close("entitlementsDetailsResponse");
    return sendXml(request.exchange, 200, xml.toString());
  }

  /** S14 (folio given) and S15 (subscription): read, check against the folio, record. */
  private int receipt(Request request, AccountBook.DeviceTicket ticket, String accountId, ContentLibrary.Folio folio) throws IOException {
    RecordedReceipt receipt = AccountBook.readReceipt(request.param("receipt"));
    if (receipt == null || receipt.productId == null || receipt.productId.isEmpty()) {
      return sendError(request.exchange, 400, "INVALID_ARGUMENTS", "receipt cannot be read");
    }
    if (receipt.purchaseState != 0) {
      return sendError(request.exchange, 400, "INVALID_PURCHASE", "purchase state " + receipt.purchaseState + " is not purchased");
    }
    if (folio != null && !folio.productId.equals(receipt.productId)) {
      return sendError(request.exchange, 400, "INVALID_PURCHASE", "receipt is for " + receipt.productId + ", folio " + folio.id + " is " + folio.productId);
    }
    receipt.owner = AccountBook.ownerOf(ticket);
    receipt.accountId = accountId;
    receipt.folioId = (folio != null) ? folio.id : null;
    receipt.receivedAt = System.currentTimeMillis();
    _accounts.recordReceipt(receipt);
    return sendTicketResponse(request, ticket);
  }

  // ---- direct sign-in, configuration, logging ----

  /** Version 1 sends the credentials as parameters (GET), version 2 as an XML body (POST). */
  private int directSignIn(Request request) throws IOException {
    String emailAddress;
    String password;
    if (request.method.equals("POST")) {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.body));
        emailAddress = textOf(document, "emailAddress");
        password = textOf(document, "password");
      } catch (Exception e) {
        return sendXml(request.exchange, 400, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result httpResponseCode=\"400\" errorCode=\"INVALID_ARGUMENTS\"/>");
      }
    } else {
      emailAddress = request.param("emailAddress");
      password = request.param("password");
    }
    AccountBook.Account account = _accounts.checkPassword(emailAddress, password);
    Xml xml = new Xml();
    if (account == null) {
      xml.openWithAttributes("result", "httpResponseCode", "401", "errorCode", "INVALID_CREDENTIALS");
      xml.close("result");
      return sendXml(request.exchange, 401, xml.toString());
    }
    xml.openWithAttributes("result", "httpResponseCode", "200");
    xml.element("authToken", _accounts.issueAuthToken(account));
    xml.close("result");
    return sendXml(request.exchange, 200, xml.toString());
  }

  private static String textOf(Document document, String name) {
    NodeList nodes = document.getElementsByTagName(name);
    return (nodes.getLength() == 0) ? null : nodes.item(0).getTextContent();
  }

  /**
   * Every endpoint is this server's root; the app puts its local path back on
   * (SettingsService.replaceRootPath), so the local settings carry /fulfillment etc.
   */
  private int config(Request request) throws IOException {
    if (!"viewer".equals(request.param("role"))) {
      return sendError(request.exchange, 400, "INVALID_ARGUMENTS", "role=viewer required");
    }
    if (notModifiedSince(request, _startedAt)) {
      return sendNotModified(request, _startedAt);
    }
    String root = getBaseUrl();
    Xml xml = new Xml();
    xml.open("result");
    xml.open("apis");
    xml.openWithAttributes("api", "version", "2");
    xml.element("serviceAuthURL", root);
    xml.close("api");
    xml.close("apis");
    xml.open("endpoints");
    xml.element("edge", root);
    xml.element("origin", root);
    xml.element("entitlement", root);
    xml.element("logging", root);
    xml.element("exploded_content", root);
    xml.close("endpoints");
    xml.close("result");
    request.exchange.getResponseHeaders().set("Last-Modified", httpDate(_startedAt));
    return sendXml(request.exchange, 200, xml.toString());
  }

  /** Records the event's parameters. */
  private int logClientEvent(Request request) throws IOException {
    Map<String, String> event = new LinkedHashMap<String, String>();
    event.put("route", request.path);
    for (Map.Entry<String, List<String>> param : request.params.entrySet()) {
      event.put(param.getKey(), param.getValue().get(0));
    }
    synchronized (_loggedEvents) {
      _loggedEvents.add(event);
    }
    if (_verbose) {
      System.out.println("client event " + event);
    }
    request.exchange.sendResponseHeaders(200, -1);
    return 200;
  }

  // ---- helpers ----

  private static Set<String> nonFreeProductIds(List<ContentLibrary.Folio> folios) {
    Set<String> ids = new java.util.LinkedHashSet<String>();
    for (ContentLibrary.Folio folio : folios) {
      if (!folio.isFree) {
        ids.add(folio.productId);
      }
    }
    return ids;
  }

  /** "all" or absent = null (every rendition); else the listed dimensions, wide x narrow. */
  private static Set<String> parseDimensions(String text) {
    if (text == null || text.trim().isEmpty() || text.trim().equalsIgnoreCase("all")) {
      return null;
    }
    Set<String> dimensions = new HashSet<String>();
    for (String item : text.split(",")) {
      if (!item.trim().isEmpty()) {
        dimensions.add(ContentLibrary.normalizeDimension(item));
      }
    }
    return dimensions;
  }

  private static boolean isVersion(String text, int version) {
    return text.equals(String.valueOf(version));
  }

  private static String httpDate(long millis) {
    return HTTP_DATE.format(Instant.ofEpochMilli(millis));
  }

  /** True when the request's If-Modified-Since is at or after lastModified (whole seconds). */
  private static boolean notModifiedSince(Request request, long lastModified) {
    String since = request.exchange.getRequestHeaders().getFirst("If-Modified-Since");
    if (since == null) {
      return false;
    }
    try {
      long sinceMillis = ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
      return lastModified / 1000 * 1000 <= sinceMillis;
    } catch (DateTimeParseException e) {
      return false;
    }
  }

  private static int sendNotModified(Request request, long lastModified) throws IOException {
    request.exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
    request.exchange.sendResponseHeaders(304, -1);
    return 304;
  }

  /** A file's bytes with Last-Modified, If-Modified-Since (304) and one Range (206, or 416). */
  private static int sendBytes(Request request, byte[] bytes, String contentType, long lastModified) throws IOException {
    HttpExchange exchange = request.exchange;
    if (notModifiedSince(request, lastModified)) {
      return sendNotModified(request, lastModified);
    }
    exchange.getResponseHeaders().set("Last-Modified", httpDate(lastModified));
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    exchange.getResponseHeaders().set("Content-Type", contentType);
    long length = bytes.length;
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range != null && range.trim().startsWith("bytes=") && !range.contains(",")) {
      String spec = range.trim().substring("bytes=".length()).trim();
      int dash = spec.indexOf('-');
      try {
        long start;
        long end;
        if (dash == 0) {
          long suffix = Long.parseLong(spec.substring(1).trim());
          start = Math.max(0, length - suffix);
          end = length - 1;
        } else {
          start = Long.parseLong(spec.substring(0, dash).trim());
          String last = spec.substring(dash + 1).trim();
          end = last.isEmpty() ? length - 1 : Math.min(Long.parseLong(last), length - 1);
        }
        if (start >= length || start > end) {
          exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
          exchange.sendResponseHeaders(416, -1);
          return 416;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        int count = (int) (end - start + 1);
        exchange.sendResponseHeaders(206, count);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes, (int) start, count);
        out.close();
        return 206;
      } catch (NumberFormatException e) {
        // not a range this server reads: the whole file follows
      }
    }
    exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
    if (length > 0) {
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
    }
    return 200;
  }

  private static int sendXml(HttpExchange exchange, int status, String xml) throws IOException {
    byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
    return status;
  }

  private static int sendError(HttpExchange exchange, int status, String errorCode, String message) throws IOException {
    Xml xml = new Xml();
    xml.open("error");
    xml.element("httpStatus", String.valueOf(status));
    xml.element("errorCode", errorCode);
    xml.element("errorMessage", message);
    xml.close("error");
    return sendXml(exchange, status, xml.toString());
  }

  private static int sendStatus(Request request, boolean status) throws IOException {
    Xml xml = new Xml();
    xml.open("response");
    xml.element("status", String.valueOf(status));
    xml.close("response");
    return sendXml(request.exchange, 200, xml.toString());
  }

  /** Fulfillment ticket answer. */
  private static int sendTicket(Request request, String ticket) throws IOException {
    Xml xml = new Xml();
    xml.open("response");
    xml.element("ticket", ticket);
    xml.close("response");
    return sendXml(request.exchange, 200, xml.toString());
  }

  /** Entitlement ticket answer: the device ticket and whether someone is signed in on it. */
  private static int sendTicketResponse(Request request, AccountBook.DeviceTicket ticket) throws IOException {
    Xml xml = new Xml();
    xml.open("response");
    xml.element("ticket", ticket.ticket);
    xml.element("isLoggedIn", String.valueOf(ticket.emailAddress != null));
    xml.close("response");
    return sendXml(request.exchange, 200, xml.toString());
  }

  /** One request: its path (slashes collapsed, no trailing slash), query and form parameters, body. */
  private static final class Request {
    final HttpExchange exchange;
    final String method;
    final String path;
    final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    final byte[] body;

    Request(HttpExchange exchange) throws IOException {
      this.exchange = exchange;
      method = exchange.getRequestMethod().toUpperCase(Locale.US);
      String p = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
      path = (p.length() > 1 && p.endsWith("/")) ? p.substring(0, p.length() - 1) : p;
      addParams(exchange.getRequestURI().getRawQuery());
      InputStream in = exchange.getRequestBody();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, read);
      }
      body = bytes.toByteArray();
      String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      if (contentType != null && contentType.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
        addParams(new String(body, StandardCharsets.UTF_8));
      }
    }

    private void addParams(String encoded) {
      if (encoded == null || encoded.isEmpty()) {
        return;
      }
      for (String pair : encoded.split("&")) {
        if (pair.isEmpty()) {
          continue;
        }
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        String value = (eq < 0) ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        List<String> values = params.get(name);
        if (values == null) {
          values = new ArrayList<String>();
          params.put(name, values);
        }
        values.add(value);
      }
    }

    /** The first value, or null. */
    String param(String name) {
      List<String> values = params.get(name);
      return (values == null) ? null : values.get(0);
    }

    List<String> params(String name) {
      List<String> values = params.get(name);
      return (values == null) ? Collections.<String>emptyList() : values;
    }
  }

  /** A small XML writer: elements with escaped text; an element with a null value is left out. */
  static final class Xml {
    private final StringBuilder _out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

    void open(String name) {
      _out.append('<').append(name).append('>');
    }

    /** Opens an element with attribute name/value pairs. */
    void openWithAttributes(String name, String... attributes) {
      _out.append('<').append(name);
      for (int i = 0; i + 1 < attributes.length; i += 2) {
        _out.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
      }
      _out.append('>');
    }

    void close(String name) {
      _out.append("</").append(name).append('>');
    }

    void element(String name, String value) {
      if (value != null) {
        open(name);
        _out.append(escape(value));
        close(name);
      }
    }

    void elementWithKey(String name, String key, String value) {
      openWithAttributes(name, "key", key);
      _out.append(escape(value));
      close(name);
    }

    private static String escape(String text) {
      StringBuilder s = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        switch (c) {
          case '&': s.append("&amp;"); break;
          case '<': s.append("&lt;"); break;
          case '>': s.append("&gt;"); break;
          case '"': s.append("&quot;"); break;
          case '\'': s.append("&apos;"); break;
          default: s.append(c);
        }
      }
      return s.toString();
    }

    @Override
    public String toString() {
      return _out.toString();
    }
  }
}
