package pl.welnelix.gdynia.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the STAND-IN server (see {@link StandInServer}): the accounts it knows, the tickets and
 * tokens it issued, the receipts it was sent and the download nonces it handed out.
 *
 * Accounts file (UTF-8, read again whenever it changes): one account a line, fields separated by
 * blanks; blank lines and lines starting with # are skipped.
 * <pre>
 *   # emailAddress  password  [productId ...]
 *   reader@example.com  secret  com.example.issue1 com.example.issue2
 *   other@example.com   pass2
 * </pre>
 * The product ids listed are the account's own entitlements (source "integrator"). Receipts sent
 * later add entitlements of source "receipt" (issue receipt) or "subscription" (subscription
 * receipt: every non-free folio), held by the signed-in account, or by the device when nobody is
 * signed in on the ticket. Passwords hold no blanks. A receipt's store signature is recorded
 * but not verified: no store key exists here. Amazon receipts are not read (that marketplace is
 * unreachable in the app).
 *
 * All state but the accounts file lives in memory and ends with the server.
 */
final class AccountBook {

  /** Distribution (fulfillment) tickets live this long unless set otherwise; renewal issues a new one. */
  static final long DEFAULT_TICKET_LIFETIME_MILLIS = 24L * 60 * 60 * 1000;

  private final File _accountsFile;
  private long _accountsStamp = Long.MIN_VALUE;
  private long _accountsLength = -1;
  private Map<String, Account> _accounts = new HashMap<String, Account>();

  private final SecureRandom _random = new SecureRandom();
  private long _ticketLifetimeMillis = DEFAULT_TICKET_LIFETIME_MILLIS;
  private final Map<String, DistributionTicket> _distributionTickets = new HashMap<String, DistributionTicket>();
  private final Map<String, DeviceTicket> _deviceTickets = new HashMap<String, DeviceTicket>();
  private final Map<String, String> _authTokens = new HashMap<String, String>();
  private final List<StandInServer.RecordedReceipt> _receipts = new ArrayList<StandInServer.RecordedReceipt>();
  private final Map<String, String> _nonces = new HashMap<String, String>();

  AccountBook(File accountsFile) {
    _accountsFile = accountsFile;
  }

  synchronized void setTicketLifetimeMillis(long millis) {
    _ticketLifetimeMillis = millis;
  }

  /** The account when the password is its own, else null. */
  synchronized Account checkPassword(String emailAddress, String password) throws IOException {
    if (emailAddress == null || password == null) {
      return null;
    }
    Account account = accounts().get(emailAddress.trim().toLowerCase());
    return (account != null && account.password.equals(password)) ? account : null;
  }

  // ---- distribution tickets (no-account mode: signInWithCredentials, renewTicket, ticket=) ----

  synchronized String issueDistributionTicket(Account account) {
    return issueDistributionTicket(account.emailAddress, System.currentTimeMillis());
  }

  private String issueDistributionTicket(String emailAddress, long signedInAt) {
    DistributionTicket ticket = new DistributionTicket();
    ticket.ticket = newSecret("dt");
    ticket.emailAddress = emailAddress;
    ticket.signedInAt = signedInAt;
    ticket.expiresAt = System.currentTimeMillis() + _ticketLifetimeMillis;
    _distributionTickets.put(ticket.ticket, ticket);
    return ticket.ticket;
  }

  /** The ticket if this server issued it and it has not expired or been renewed; else null. */
  synchronized DistributionTicket findDistributionTicket(String ticket) {
    if (ticket == null) {
      return null;
    }
    DistributionTicket found = _distributionTickets.get(ticket);
    if (found != null && found.expiresAt < System.currentTimeMillis()) {
      _distributionTickets.remove(ticket);
      found = null;
    }
    return found;
  }

  /** A new ticket for the same sign-in, the old one dropped; null when the old one is not valid. */
  synchronized String renewDistributionTicket(String ticket) {
    DistributionTicket old = findDistributionTicket(ticket);
    if (old == null) {
      return null;
    }
    _distributionTickets.remove(ticket);
    return issueDistributionTicket(old.emailAddress, old.signedInAt);
  }

  // ---- device tickets (entitlement server) ----

  /**
   * A new device ticket. An earlier ticket of this server passed along hands its sign-in over to
   * the new one and is dropped.
   */
  synchronized DeviceTicket registerDevice(String deviceId, String store, String targetDimension, String oldTicket) {
    DeviceTicket ticket = new DeviceTicket();
    ticket.ticket = newSecret("et");
    ticket.deviceId = deviceId;
    ticket.store = store;
    ticket.targetDimension = targetDimension;
    DeviceTicket old = (oldTicket == null) ? null : _deviceTickets.remove(oldTicket);
    if (old != null) {
      ticket.emailAddress = old.emailAddress;
      ticket.authToken = old.authToken;
      ticket.integratorId = old.integratorId;
    }
    _deviceTickets.put(ticket.ticket, ticket);
    return ticket;
  }

  synchronized DeviceTicket findDeviceTicket(String ticket) {
    return (ticket == null) ? null : _deviceTickets.get(ticket);
  }

  /** A token for the account (direct sign-in), later exchanged at the integrator tickets call. */
  synchronized String issueAuthToken(Account account) {
    String token = newSecret("at");
    _authTokens.put(token, account.emailAddress);
    return token;
  }

  /** Signs the device ticket in with a token this server issued; false for an unknown token. */
  synchronized boolean signIn(DeviceTicket ticket, String authToken, String integratorId) {
    String emailAddress = (authToken == null) ? null : _authTokens.get(authToken);
    if (emailAddress == null) {
      return false;
    }
    ticket.emailAddress = emailAddress;
    ticket.authToken = authToken;
    ticket.integratorId = integratorId;
    return true;
  }

  synchronized void signOut(DeviceTicket ticket) {
    ticket.emailAddress = null;
    ticket.authToken = null;
    ticket.integratorId = null;
  }

  // ---- entitlements and receipts ----

  /**
   * The entitlements seen through a device ticket: the signed-in account's own and its receipts,
   * and the receipts of the device. nonFreeProductIds are the products a subscription covers.
   */
  synchronized List<Entitlement> entitlements(DeviceTicket ticket, Collection<String> nonFreeProductIds) throws IOException {
    List<String> owners = new ArrayList<String>();
    owners.add(deviceOwner(ticket.deviceId));
    Map<String, Entitlement> result = new LinkedHashMap<String, Entitlement>();
    if (ticket.emailAddress != null) {
      owners.add(ticket.emailAddress);
      Account account = accounts().get(ticket.emailAddress);
      if (account != null) {
        for (String productId : account.productIds) {
          result.put(productId, new Entitlement(productId, "integrator", null, null));
        }
      }
    }
    for (StandInServer.RecordedReceipt receipt : _receipts) {
      if (!owners.contains(receipt.owner)) {
        continue;
      }
      if (receipt.folioId != null) {
        if (!result.containsKey(receipt.productId)) {
          result.put(receipt.productId, new Entitlement(receipt.productId, "receipt", null, null));
        }
      } else {
        for (String productId : nonFreeProductIds) {
          if (!result.containsKey(productId)) {
            result.put(productId, new Entitlement(productId, "subscription", receipt.purchaseToken, receipt.productId));
          }
        }
      }
    }
    return new ArrayList<Entitlement>(result.values());
  }

  /** Product ids an account holds (its own and its receipts'); used for the no-account issue list. */
  synchronized Set<String> productIdsOf(String emailAddress, Collection<String> nonFreeProductIds) throws IOException {
    Set<String> productIds = new LinkedHashSet<String>();
    Account account = accounts().get(emailAddress);
    if (account != null) {
      productIds.addAll(account.productIds);
    }
    for (StandInServer.RecordedReceipt receipt : _receipts) {
      if (receipt.owner.equals(emailAddress)) {
        if (receipt.folioId != null) {
          productIds.add(receipt.productId);
        } else {
          productIds.addAll(nonFreeProductIds);
        }
      }
    }
    return productIds;
  }

  /** Who a receipt sent with this ticket belongs to: the signed-in account, else the device. */
  static String ownerOf(DeviceTicket ticket) {
    return (ticket.emailAddress != null) ? ticket.emailAddress : deviceOwner(ticket.deviceId);
  }

  private static String deviceOwner(String deviceId) {
    return "device:" + deviceId;
  }

  synchronized void recordReceipt(StandInServer.RecordedReceipt receipt) {
    _receipts.add(receipt);
  }

  synchronized List<StandInServer.RecordedReceipt> receipts() {
    return new ArrayList<StandInServer.RecordedReceipt>(_receipts);
  }

  /**
   * Reads a receipt as purchasing/Receipt.toString writes it: Google {"signedData","signature"}
   * (signedData: the store's purchase JSON), or Samsung base64 JSON {"adobeProductId",
   * "purchaseId",...}. Null when it is neither.
   */
  static StandInServer.RecordedReceipt readReceipt(String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    String json = text.trim();
    if (!json.startsWith("{")) {
      try {
        json = new String(Base64.getMimeDecoder().decode(json), StandardCharsets.UTF_8).trim();
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
    Map<String, Object> outer = Json.readObject(json);
    if (outer == null) {
      return null;
    }
    StandInServer.RecordedReceipt receipt = new StandInServer.RecordedReceipt();
    receipt.text = text;
    if (outer.get("signedData") instanceof String) {
      Map<String, Object> purchase = Json.readObject((String) outer.get("signedData"));
      if (purchase == null) {
        return null;
      }
      receipt.marketplace = "google";
      receipt.signedData = (String) outer.get("signedData");
      receipt.signature = stringOf(outer.get("signature"));
      receipt.productId = stringOf(purchase.get("productId"));
      receipt.purchaseToken = stringOf(purchase.get("purchaseToken"));
      receipt.orderId = stringOf(purchase.get("orderId"));
      Object state = purchase.get("purchaseState");
      receipt.purchaseState = (state == null) ? 0 : (int) Double.parseDouble(state.toString());
    } else if (outer.containsKey("adobeProductId")) {
      receipt.marketplace = "samsung";
      receipt.productId = stringOf(outer.get("adobeProductId"));
      receipt.purchaseToken = stringOf(outer.get("purchaseId"));
      receipt.orderId = stringOf(outer.get("samsungProductId"));
      receipt.purchaseState = 0;
    } else {
      return null;
    }
    return receipt;
  }

  private static String stringOf(Object value) {
    return (value == null) ? null : value.toString();
  }

  // ---- download nonces ----

  synchronized String issueNonce(String folioId) {
    String nonce = newSecret("n");
    _nonces.put(nonce, folioId);
    return nonce;
  }

  /** True once for a nonce handed out for this folio. */
  synchronized boolean useNonce(String folioId, String nonce) {
    if (nonce == null || !folioId.equals(_nonces.get(nonce))) {
      return false;
    }
    _nonces.remove(nonce);
    return true;
  }

  // ---- helpers ----

  private String newSecret(String prefix) {
    byte[] bytes = new byte[18];
    _random.nextBytes(bytes);
    return prefix + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** The accounts, read again when the file's time or size changed. */
  private Map<String, Account> accounts() throws IOException {
    long stamp = _accountsFile.lastModified();
    long length = _accountsFile.length();
    if (stamp != _accountsStamp || length != _accountsLength) {
      Map<String, Account> accounts = new HashMap<String, Account>();
      List<String> lines = Files.readAllLines(_accountsFile.toPath(), StandardCharsets.UTF_8);
      for (String line : lines) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
          continue;
        }
        String[] fields = trimmed.split("\\s+");
        if (fields.length < 2) {
          throw new IOException("accounts file line needs an email address and a password: " + line);
        }
        Account account = new Account();
        account.emailAddress = fields[0].toLowerCase();
        account.password = fields[1];
        for (int i = 2; i < fields.length; i++) {
          account.productIds.add(fields[i]);
        }
        accounts.put(account.emailAddress, account);
      }
      _accounts = accounts;
      _accountsStamp = stamp;
      _accountsLength = length;
    }
    return _accounts;
  }

  static final class Account {
    String emailAddress;
    String password;
    final List<String> productIds = new ArrayList<String>();
  }

  static final class DistributionTicket {
    String ticket;
    String emailAddress;
    long signedInAt;
    long expiresAt;
  }

  static final class DeviceTicket {
    String ticket;
    String deviceId;
    String store;
    String targetDimension;
    /** Null while nobody is signed in on this ticket. Set under the book's lock, read by any request thread. */
    volatile String emailAddress;
    volatile String authToken;
    volatile String integratorId;
  }

  static final class Entitlement {
    final String productId;
    final String source;
    final String subscriberId;
    final String subscriberType;

    Entitlement(String productId, String source, String subscriberId, String subscriberType) {
      this.productId = productId;
      this.source = source;
      this.subscriberId = subscriberId;
      this.subscriberType = subscriberType;
    }
  }

  /** Just enough JSON to read a receipt: objects, arrays, strings, numbers, true/false/null. */
  static final class Json {
    private final String _text;
    private int _pos;

    private Json(String text) {
      _text = text;
    }

    /** The object, or null when the text is not one JSON object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readObject(String text) {
      try {
        Json json = new Json(text);
        Object value = json.value();
        json.blanks();
        return (value instanceof Map && json._pos == text.length()) ? (Map<String, Object>) value : null;
      } catch (RuntimeException e) {
        return null;
      }
    }

    private Object value() {
      blanks();
      char c = _text.charAt(_pos);
      if (c == '{') {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        _pos++;
        blanks();
        if (_text.charAt(_pos) == '}') {
          _pos++;
          return map;
        }
        while (true) {
          blanks();
          String key = string();
          blanks();
          expect(':');
          map.put(key, value());
          blanks();
          if (_text.charAt(_pos) == ',') {
            _pos++;
          } else {
            expect('}');
            return map;
          }
        }
      } else if (c == '[') {
        List<Object> list = new ArrayList<Object>();
        _pos++;
        blanks();
        if (_text.charAt(_pos) == ']') {
          _pos++;
          return list;
        }
        while (true) {
          list.add(value());
          blanks();
          if (_text.charAt(_pos) == ',') {
            _pos++;
          } else {
            expect(']');
            return list;
          }
        }
      } else if (c == '"') {
        return string();
      } else if (_text.startsWith("true", _pos)) {
        _pos += 4;
        return Boolean.TRUE;
      } else if (_text.startsWith("false", _pos)) {
        _pos += 5;
        return Boolean.FALSE;
      } else if (_text.startsWith("null", _pos)) {
        _pos += 4;
        return null;
      } else {
        int start = _pos;
        while (_pos < _text.length() && "+-0123456789.eE".indexOf(_text.charAt(_pos)) >= 0) {
          _pos++;
        }
        if (start == _pos) {
          throw new IllegalArgumentException("unexpected character at " + start);
        }
        String number = _text.substring(start, _pos);
        Double.parseDouble(number);
        return number;
      }
    }

    private String string() {
      expect('"');
      StringBuilder s = new StringBuilder();
      while (true) {
        char c = _text.charAt(_pos++);
        if (c == '"') {
          return s.toString();
        } else if (c == '\\') {
          char e = _text.charAt(_pos++);
          switch (e) {
            case 'b': s.append('\b'); break;
            case 'f': s.append('\f'); break;
            case 'n': s.append('\n'); break;
            case 'r': s.append('\r'); break;
            case 't': s.append('\t'); break;
            case 'u':
              s.append((char) Integer.parseInt(_text.substring(_pos, _pos + 4), 16));
              _pos += 4;
              break;
            default: s.append(e);
          }
        } else {
          s.append(c);
        }
      }
    }

    private void expect(char c) {
      if (_text.charAt(_pos) != c) {
        throw new IllegalArgumentException("expected " + c + " at " + _pos);
      }
      _pos++;
    }

    private void blanks() {
      while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
        _pos++;
      }
    }
  }
}
