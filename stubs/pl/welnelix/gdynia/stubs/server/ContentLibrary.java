package pl.welnelix.gdynia.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the STAND-IN server (see {@link StandInServer}): the folios it hands out, read from a
 * content folder on every request, so a change to the folder shows on the next call.
 *
 * <pre>
 * &lt;content&gt;/
 *   &lt;folio folder&gt;/                 one per folio; its name is the folio id unless folio.properties says otherwise
 *     folio.properties               the descriptor (keys below; all optional)
 *     Folio.xml                      the folio's own Folio.xml; kept with the folio, no call fetches it
 *     preview-portrait.jpg|.png      cover previews (GET .../libraryPreview/portrait|landscape/...)
 *     preview-landscape.jpg|.png
 *     articles/&lt;serverId&gt;/          one per article: its Folio.xml and assets, zipped on request
 *       article.properties           the article's descriptor (keys below; not put in the zip)
 * </pre>
 *
 * folio.properties keys: id (folder name), productId (id), magazineTitle, folioNumber,
 * description, issueTitle, issueId, filter, subpath ("" = none, else e.g. /pub1), date, coverDate
 * (yyyy-MM-dd or yyyy-MM-ddTHH:mm:ssZ), isFree (false), serverVersion (1), distributionState
 * (production | test | disabled), targetDimensions (1024x768; 0x0 = any device), formatVersion
 * (2.0), targetViewerVersion (20.0), orientation (always), isRightBinding (false),
 * portraitPreviewVersion / landscapePreviewVersion (1 while the preview file exists), updateOnly.
 * Computed from the files: lastUpdated (newest file of the folio), hasSections, downloadSize (sum
 * of the article zips).
 *
 * article.properties keys: id (folder name), serverVersion (1), section (none = default section
 * ""), index (articles are ordered by it, then by folder name, and numbered 0..n-1 in that order),
 * downloadPriority (high for the first article, medium for the others), and the metadata title,
 * description, author, kicker, hasPhoto, hasVideo, hasAudio, hasSlideshow, isAdvertisement,
 * hideFromToc, isTrustedContent, portraitThumbnail, landscapeThumbnail, tocThumbnail,
 * orientations, targetDimensions, formatVersion, targetViewerVersion, tags and intents
 * (comma-separated), other.&lt;key&gt; (otherMetadata). Computed from the files: the zip, its size and
 * MD5 (lower-case hex), uncompressedSize (sum of the zipped files), lastUpdated.
 */
final class ContentLibrary {

  static final String FOLIO_DESCRIPTOR = "folio.properties";
  static final String ARTICLE_DESCRIPTOR = "article.properties";

  private static final String[] ISSUE_TEXT_KEYS = {"productId", "magazineTitle", "folioNumber",
      "description", "issueTitle", "subpath", "filter", "issueId"};
  private static final String[] ARTICLE_TEXT_KEYS = {"title", "description", "author", "kicker",
      "hasPhoto", "hasVideo", "hasAudio", "hasSlideshow", "isAdvertisement", "hideFromToc",
      "isTrustedContent", "portraitThumbnail", "landscapeThumbnail", "tocThumbnail",
      "orientations", "targetDimensions", "formatVersion", "targetViewerVersion"};

  private final File _contentDir;
  /** Zips already built, by article folder; rebuilt when a file of the folder changes. */
  private final Map<String, Packed> _packed = new HashMap<String, Packed>();
  /** By folio id and section name: its articles' ids and versions, and its version, as last handed out. */
  private final Map<String, Map.Entry<String, Integer>> _publishedSections = new HashMap<String, Map.Entry<String, Integer>>();

  ContentLibrary(File contentDir) {
    _contentDir = contentDir;
  }

  /** All folios of the content folder, ordered by folder name. */
  List<Folio> readFolios() throws IOException {
    List<Folio> folios = new ArrayList<Folio>();
    File[] dirs = _contentDir.listFiles();
    if (dirs == null) {
      throw new IOException("content folder cannot be read: " + _contentDir);
    }
    Arrays.sort(dirs);
    for (File dir : dirs) {
      if (dir.isDirectory() && !dir.getName().startsWith(".")) {
        folios.add(readFolio(dir));
      }
    }
    return folios;
  }

  Folio findFolio(String id) throws IOException {
    for (Folio folio : readFolios()) {
      if (folio.id.equals(id)) {
        return folio;
      }
    }
    return null;
  }

  /** Newest modification time in the whole content folder, folders included (so a deletion counts). */
  long lastModified() {
    return newest(_contentDir);
  }

  private Folio readFolio(File dir) throws IOException {
    Folio folio = new Folio();
    folio.dir = dir;
    folio.props = readProperties(new File(dir, FOLIO_DESCRIPTOR));
    folio.id = folio.props.getProperty("id", dir.getName()).trim();
    folio.productId = folio.props.getProperty("productId", folio.id).trim();
    folio.subpath = normalizeSubpath(folio.props.getProperty("subpath", ""));
    folio.isFree = Boolean.parseBoolean(folio.props.getProperty("isFree", "false").trim());
    folio.serverVersion = Integer.parseInt(folio.props.getProperty("serverVersion", "1").trim());
    folio.distributionState = folio.props.getProperty("distributionState", "production").trim().toLowerCase(Locale.US);
    folio.targetDimensions = normalizeDimension(folio.props.getProperty("targetDimensions", "1024x768"));
    folio.portraitPreview = findPreview(dir, "portrait");
    folio.landscapePreview = findPreview(dir, "landscape");
    folio.lastModified = newest(dir);

    List<Article> articles = new ArrayList<Article>();
    File[] articleDirs = new File(dir, "articles").listFiles();
    if (articleDirs != null) {
      for (File articleDir : articleDirs) {
        if (articleDir.isDirectory() && !articleDir.getName().startsWith(".")) {
          articles.add(readArticle(articleDir));
        }
      }
    }
    Collections.sort(articles, new Comparator<Article>() {
      @Override
      public int compare(Article a, Article b) {
        int c = Integer.compare(a.requestedIndex, b.requestedIndex);
        return (c != 0) ? c : a.serverId.compareTo(b.serverId);
      }
    });
    for (int i = 0; i < articles.size(); i++) {
      Article article = articles.get(i);
      article.index = i;
      String priority = article.props.getProperty("downloadPriority");
      article.downloadPriority = (priority != null) ? priority.trim().toLowerCase(Locale.US) : (i == 0 ? "high" : "medium");
    }
    folio.articles = articles;
    return folio;
  }

  private Article readArticle(File dir) throws IOException {
    Article article = new Article();
    article.dir = dir;
    article.props = readProperties(new File(dir, ARTICLE_DESCRIPTOR));
    article.serverId = dir.getName();
    article.id = article.props.getProperty("id", dir.getName()).trim();
    article.serverVersion = Integer.parseInt(article.props.getProperty("serverVersion", "1").trim());
    String section = article.props.getProperty("section");
    article.section = (section == null) ? "" : section.trim();
    String index = article.props.getProperty("index");
    article.requestedIndex = (index == null) ? Integer.MAX_VALUE : Integer.parseInt(index.trim());
    return article;
  }

  /** The article's zip, built from its folder (cached until a file of the folder changes). */
  Packed pack(Article article) throws IOException {
    List<File> files = new ArrayList<File>();
    collectFiles(article.dir, files);
    Collections.sort(files);
    StringBuilder signature = new StringBuilder();
    for (File file : files) {
      signature.append(file.getPath()).append(':').append(file.length()).append(':').append(file.lastModified()).append('\n');
    }
    String key = article.dir.getAbsolutePath();
    synchronized (_packed) {
      Packed cached = _packed.get(key);
      if (cached != null && cached.signature.equals(signature.toString())) {
        return cached;
      }
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    long uncompressed = 0;
    long newest = article.dir.lastModified();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    try {
      String base = article.dir.getAbsolutePath() + File.separator;
      for (File file : files) {
        String name = file.getAbsolutePath().substring(base.length()).replace(File.separatorChar, '/');
        if (name.equals(ARTICLE_DESCRIPTOR)) {
          continue;
        }
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(file.lastModified());
        zip.putNextEntry(entry);
        uncompressed += copy(file, zip);
        zip.closeEntry();
        newest = Math.max(newest, file.lastModified());
      }
    } finally {
      zip.close();
    }

    Packed packed = new Packed();
    packed.bytes = bytes.toByteArray();
    packed.md5 = md5Hex(packed.bytes);
    packed.uncompressedSize = uncompressed;
    packed.lastModified = newest;
    packed.signature = signature.toString();
    synchronized (_packed) {
      _packed.put(key, packed);
    }
    return packed;
  }

  long downloadSize(Folio folio) throws IOException {
    long size = 0;
    for (Article article : folio.articles) {
      size += pack(article).bytes.length;
    }
    return size;
  }

  // ---- XML in the form distribution/DistributionXmlParser reads ----

  /** One &lt;issue&gt; element: the folio's descriptor fields. */
  void writeIssue(StandInServer.Xml xml, Folio folio) throws IOException {
    xml.open("issue");
    writeIssueFields(xml, folio);
    xml.close("issue");
  }

  private void writeIssueFields(StandInServer.Xml xml, Folio folio) throws IOException {
    xml.element("id", folio.id);
    for (String key : ISSUE_TEXT_KEYS) {
      String value = key.equals("productId") ? folio.productId : key.equals("subpath") ? folio.subpath : folio.props.getProperty(key);
      if (value != null && !(key.equals("subpath") && value.isEmpty())) {
        xml.element(key, value.trim());
      }
    }
    xml.element("date", xmlDate(folio.props.getProperty("date")));
    xml.element("coverDate", xmlDate(folio.props.getProperty("coverDate")));
    xml.element("lastUpdated", xmlDate(folio.lastModified));
    xml.element("isFree", String.valueOf(folio.isFree));
    xml.element("serverVersion", String.valueOf(folio.serverVersion));
    xml.element("hasSections", String.valueOf(hasSections(folio)));
    xml.element("distributionState", folio.distributionState);
    xml.element("portraitPreviewVersion", previewVersion(folio, "portrait"));
    xml.element("landscapePreviewVersion", previewVersion(folio, "landscape"));
    xml.element("targetDimensions", folio.targetDimensions);
    xml.element("formatVersion", folio.props.getProperty("formatVersion", "2.0").trim());
    xml.element("targetViewerVersion", folio.props.getProperty("targetViewerVersion", "20.0").trim());
    xml.element("orientation", folio.props.getProperty("orientation", "always").trim());
    xml.element("isRightBinding", folio.props.getProperty("isRightBinding", "false").trim());
    xml.element("downloadSize", String.valueOf(downloadSize(folio)));
    String updateOnly = folio.props.getProperty("updateOnly");
    if (updateOnly != null) {
      xml.element("updateOnly", updateOnly.trim());
    }
  }

  /** &lt;manifest&gt;: sections and the parts with their sizes, MD5s and versions. */
  String manifestXml(Folio folio) throws IOException {
    StandInServer.Xml xml = new StandInServer.Xml();
    xml.open("manifest");
    xml.element("id", folio.id);
    xml.element("serverVersion", String.valueOf(folio.serverVersion));
    xml.open("sections");
    Map<String, Integer> sections = sectionVersions(folio);
    for (Map.Entry<String, Integer> section : sections.entrySet()) {
      xml.open("section");
      xml.element("name", section.getKey());
      xml.element("serverVersion", String.valueOf(section.getValue()));
      xml.close("section");
    }
    xml.close("sections");
    xml.open("articles");
    for (Article article : folio.articles) {
      Packed packed = pack(article);
      xml.open("article");
      xml.element("id", article.id);
      xml.element("serverId", article.serverId);
      xml.element("serverVersion", String.valueOf(article.serverVersion));
      xml.element("downloadSize", String.valueOf(packed.bytes.length));
      xml.element("uncompressedSize", String.valueOf(packed.uncompressedSize));
      xml.element("md5", packed.md5);
      xml.element("section", article.section);
      xml.element("index", String.valueOf(article.index));
      xml.element("downloadPriority", article.downloadPriority);
      xml.close("article");
    }
    xml.close("articles");
    xml.close("manifest");
    return xml.toString();
  }

  /** &lt;metadata&gt;: each article's metadata from its article.properties. */
  String metadataXml(Folio folio) throws IOException {
    StandInServer.Xml xml = new StandInServer.Xml();
    xml.open("metadata");
    xml.element("id", folio.id);
    xml.open("articles");
    for (Article article : folio.articles) {
      xml.open("article");
      xml.element("id", article.id);
      for (String key : ARTICLE_TEXT_KEYS) {
        String value = article.props.getProperty(key);
        if (value != null) {
          xml.element(key, value.trim());
        }
      }
      xml.element("lastUpdated", xmlDate(pack(article).lastModified));
      writeList(xml, article.props.getProperty("tags"), "tags", "tag");
      writeList(xml, article.props.getProperty("intents"), "intents", "intent");
      List<String> otherKeys = new ArrayList<String>();
      for (String name : article.props.stringPropertyNames()) {
        if (name.startsWith("other.")) {
          otherKeys.add(name);
        }
      }
      if (!otherKeys.isEmpty()) {
        Collections.sort(otherKeys);
        xml.open("otherMetadata");
        for (String name : otherKeys) {
          xml.elementWithKey("entry", name.substring("other.".length()), article.props.getProperty(name));
        }
        xml.close("otherMetadata");
      }
      xml.close("article");
    }
    xml.close("articles");
    xml.close("metadata");
    return xml.toString();
  }

  private static void writeList(StandInServer.Xml xml, String commaList, String listName, String itemName) {
    if (commaList == null) {
      return;
    }
    xml.open(listName);
    for (String item : commaList.split(",")) {
      if (!item.trim().isEmpty()) {
        xml.element(itemName, item.trim());
      }
    }
    xml.close(listName);
  }

  /**
   * Section name -> server version, in article order: the highest version among its articles, and
   * one more than the version last handed out once its articles changed (one added, removed or
   * with a new version), as a server republishes a section. Remembered while the server runs.
   */
  private synchronized Map<String, Integer> sectionVersions(Folio folio) {
    Map<String, Integer> sections = new java.util.LinkedHashMap<String, Integer>();
    Map<String, String> contents = new HashMap<String, String>();
    for (Article article : folio.articles) {
      Integer known = sections.get(article.section);
      sections.put(article.section, (known == null) ? article.serverVersion : Math.max(known, article.serverVersion));
      String listed = contents.get(article.section);
      contents.put(article.section, ((listed == null) ? "" : listed) + article.id + ":" + article.serverVersion + ",");
    }
    for (Map.Entry<String, Integer> section : sections.entrySet()) {
      String key = folio.id + "/" + section.getKey();
      Map.Entry<String, Integer> published = _publishedSections.get(key);
      if (published != null) {
        section.setValue(published.getKey().equals(contents.get(section.getKey()))
            ? published.getValue() : Math.max(published.getValue() + 1, section.getValue()));
      }
      _publishedSections.put(key, new java.util.AbstractMap.SimpleEntry<String, Integer>(contents.get(section.getKey()), section.getValue()));
    }
    return sections;
  }

  private static boolean hasSections(Folio folio) {
    for (Article article : folio.articles) {
      if (!article.section.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /** The preview's version: the descriptor's, else 1 while the file exists; null without file. */
  static String previewVersion(Folio folio, String orientation) {
    File preview = orientation.equals("portrait") ? folio.portraitPreview : folio.landscapePreview;
    if (preview == null) {
      return null;
    }
    return folio.props.getProperty(orientation + "PreviewVersion", "1").trim();
  }

  // ---- helpers ----

  private static File findPreview(File dir, String orientation) {
    for (String extension : new String[] {".jpg", ".jpeg", ".png"}) {
      File file = new File(dir, "preview-" + orientation + extension);
      if (file.isFile()) {
        return file;
      }
    }
    return null;
  }

  static String normalizeSubpath(String subpath) {
    String s = subpath.trim();
    while (s.endsWith("/")) {
      s = s.substring(0, s.length() - 1);
    }
    if (!s.isEmpty() && !s.startsWith("/")) {
      s = "/" + s;
    }
    return s;
  }

  /** "768x1024" and "1024x768" both give "1024x768" (wide x narrow), as the app's TargetDimension. */
  static String normalizeDimension(String text) {
    String[] parts = text.trim().toLowerCase(Locale.US).split("x");
    if (parts.length != 2) {
      throw new IllegalArgumentException("dimension must be WxH: " + text);
    }
    int a = Integer.parseInt(parts[0].trim());
    int b = Integer.parseInt(parts[1].trim());
    return Math.max(a, b) + "x" + Math.min(a, b);
  }

  private static Properties readProperties(File file) throws IOException {
    Properties props = new Properties();
    if (file.isFile()) {
      Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
      try {
        props.load(reader);
      } finally {
        reader.close();
      }
    }
    return props;
  }

  private static void collectFiles(File dir, List<File> files) {
    File[] children = dir.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        collectFiles(child, files);
      } else if (child.isFile()) {
        files.add(child);
      }
    }
  }

  private static long newest(File file) {
    long newest = file.lastModified();
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        newest = Math.max(newest, newest(child));
      }
    }
    return newest;
  }

  private static long copy(File file, java.io.OutputStream out) throws IOException {
    InputStream in = new FileInputStream(file);
    long total = 0;
    try {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
        total += read;
      }
    } finally {
      in.close();
    }
    return total;
  }

  static byte[] readFile(File file) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(file, out);
    return out.toByteArray();
  }

  static String md5Hex(byte[] bytes) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Date in the form BaseXmlParser.parseDateString reads, in UTC: 2014-05-01T10:00:00Z. */
  static String xmlDate(long millis) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  /** A descriptor date, yyyy-MM-dd (midnight UTC) or already in the full form; null stays null. */
  static String xmlDate(String text) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    String s = text.trim();
    try {
      SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      day.setTimeZone(TimeZone.getTimeZone("UTC"));
      if (s.length() == 10) {
        return xmlDate(day.parse(s).getTime());
      }
      SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
      return xmlDate(full.parse(s).getTime());
    } catch (ParseException e) {
      throw new IllegalArgumentException("date must be yyyy-MM-dd or yyyy-MM-ddTHH:mm:ssZ: " + text);
    }
  }

  /** A folio as read from its folder. */
  static final class Folio {
    File dir;
    Properties props;
    String id;
    String productId;
    String subpath;
    boolean isFree;
    int serverVersion;
    String distributionState;
    String targetDimensions;
    File portraitPreview;
    File landscapePreview;
    long lastModified;
    List<Article> articles;
  }

  /** An article (a downloadable part) as read from its folder. */
  static final class Article {
    File dir;
    Properties props;
    String id;
    String serverId;
    int serverVersion;
    String section;
    int requestedIndex;
    int index;
    String downloadPriority;
  }

  /** An article's zip with its MD5 and sizes. */
  static final class Packed {
    byte[] bytes;
    String md5;
    long uncompressedSize;
    long lastModified;
    String signature;
  }
}
