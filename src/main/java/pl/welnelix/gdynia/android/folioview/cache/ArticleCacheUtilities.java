/*
 * Writes and reads a per-article JSON cache of folio metadata. postProcessManifestFile has
 * cacheArticleData parse the folio XML with FolioXmlReader, turn the descriptor, its portrait and
 * landscape layouts, tiles and assets into JSON through the buildJson helpers, and write
 * ArticleData.json into a META-INF folder beside the source file. readCachedArticleData loads
 * META-INF/ArticleData.json under an extract location and rebuilds an ArticleDescriptor through
 * the parseJson helpers, which use the same keys as the writer. The reader accepts only
 * cacheVersion 1, the value the writer stamps, and both paths go through the injected FileUtils
 * and StreamFactory.
 */
package pl.welnelix.gdynia.android.folioview.cache;

import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.HtmlAsset;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.RasterAsset;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioReaderException;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.UriUtils;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

/**
 * Holds no state beyond the two injected fields; the static helpers receive the stream factory as
 * an argument instead of reading the field.
 */
@Singleton
public class ArticleCacheUtilities {

    /**
     * Builds the META-INF and ArticleData.json paths; null on an instance made with new and never
     * injected.
     */
    @Inject
    FileUtils _fileUtils;

    /**
     * Opens the input and output streams for both writing and reading the cache.
     */
    @Inject
    StreamFactory _streamFactory;

    @Inject
    public ArticleCacheUtilities() {
    }

    /**
     * IOException, FolioReaderException and JSONException are logged rather than thrown, so the
     * caller gets no result; success shows only as ArticleData.json existing afterwards.
     */
    public void postProcessManifestFile(final File cacheSourceFile, final File extractLocation, final boolean isResizeContent) {
        // ArticleData.json is stored in the META-INF directory next to the source file
        File metaInfDir = _fileUtils.appendPathToFile(cacheSourceFile.getParentFile(), "META-INF");
        File articleDataFile = _fileUtils.appendPathToFile(metaInfDir, "ArticleData.json");
        boolean succeeded = false;

        try {
            metaInfDir.mkdirs();

            // make sure we start processing from "clean place"
            if (articleDataFile.exists())
                articleDataFile.delete();

            // create cache for faster later access
            cacheArticleData(cacheSourceFile, articleDataFile, _streamFactory, extractLocation, isResizeContent);
            // Set only after cacheArticleData returns normally, so the finally block also treats
            // unchecked errors, such as the IllegalArgumentException from buildJsonForAsset, as
            // failure.
            succeeded = true;

        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } catch (FolioReaderException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
        } finally {
            // remove a partially written cache file on failure
            if (!succeeded && articleDataFile.exists()) {
                articleDataFile.delete();
            }
        }
    }

    /**
     * Returns null when the file is absent, its length is Integer.MAX_VALUE or more, its
     * cacheVersion is not 1, or any exception occurs; an orientation missing from the file leaves
     * its descriptor fields unset.
     */
    public ArticleDescriptor readCachedArticleData(final File extractLocation) {
        InputStream stream = null;
        ArticleDescriptor desc = null;

        File meta_inf_dir = _fileUtils.appendPathToFile(extractLocation, "META-INF");
        File articleDataFile = _fileUtils.appendPathToFile(meta_inf_dir, "ArticleData.json");
        if (articleDataFile.exists()) {
            try {
                long length = articleDataFile.length();

                // Keeps the length within the int size of the byte array below.
                if (length < Integer.MAX_VALUE) {
                    stream = _streamFactory.createFileInputStream(articleDataFile);

                    byte[] bytes = new byte[(int) length];

                    // One read call; a short read becomes an IOException, which the catch turns
                    // into a null result.
                    long bytesRead = stream.read(bytes);
                    if (bytesRead != length) {
                        throw new IOException("Failed to read entire file");
                    }

                    // Matches the UTF-8 encoding cacheArticleData writes with.
                    String charset = "UTF-8";
                    String content = new String(bytes, charset);
                    JSONObject jo = new JSONObject(content);

                    // optInt gives 0 for a missing key, so a file without cacheVersion is rejected
                    // like any other version.
                    int version = jo.optInt("cacheVersion");
                    // Returning here still runs the finally block, so the stream is closed on this
                    // path too.
                    if (version != 1) {
                        // unsupported cache version
                        return null;
                    }

                    desc = new ArticleDescriptor();
                    // getString and getInt throw JSONException when id, wide or narrow is missing,
                    // discarding the whole descriptor.
                    desc.id = jo.getString("id");
                    desc.targetDimensions = new TargetDimension(jo.getInt("wide"), jo.getInt("narrow"));
                    desc.enableZooming = jo.optBoolean("enableZooming");
                    // Defaults to true when absent, while enableZooming above defaults to false.
                    desc.alwaysDisplayOverlays = jo.optBoolean("alwaysDisplayOverlays", true);

                    // Absent when the writer skipped an orientation that had no tiles.
                    JSONObject portraitLayout = jo.optJSONObject("portraitLayout");
                    if (portraitLayout != null) {

                        desc.isPortraitSmoothscrolling = portraitLayout.optBoolean("smoothscrolling");

                        String layoutPolicyName = portraitLayout.optString("layoutPolicy");
                        if (layoutPolicyName != null) {
                            desc.portraitLayoutPolicy = LayoutType.fromString(layoutPolicyName);
                        }

                        // getJSONArray throws if the layout lacks a tiles array, which makes the
                        // whole result null.
                        desc.portraitTiles = parseJsonTiles(portraitLayout.getJSONArray("tiles"));
                    }

                    JSONObject landscapeLayout = jo.optJSONObject("landscapeLayout");
                    if (landscapeLayout != null) {

                        desc.isLandscapeSmoothscrolling = landscapeLayout.optBoolean("smoothscrolling");

                        String layoutPolicyName = landscapeLayout.optString("layoutPolicy");
                        if (layoutPolicyName != null) {
                            desc.landscapeLayoutPolicy = LayoutType.fromString(layoutPolicyName);
                        }

                        desc.landscapeTiles = parseJsonTiles(landscapeLayout.getJSONArray("tiles"));
                    }
                }

            } catch (Exception e) {
                // Catches everything, including unknown asset formats from parseJsonAsset, and
                // reports it only through the log.
                DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e);
                desc = null;
            } finally {
                // Close failures are swallowed so they cannot replace the result.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return desc;
    }

    /**
     * Checked errors propagate to postProcessManifestFile; extractLocation and isResizeContent are
     * passed unchanged to the XML reader.
     */
    private static void cacheArticleData(final File cacheSourceFile, final File cacheDestinationFile,
                                         final StreamFactory streamFactory, final File extractLocation,
                                         final boolean isResizeContent)
            throws FolioReaderException, JSONException, IOException {
        InputStream stream = null;
        OutputStream out = null;

        try {
            stream = streamFactory.createFileInputStream(cacheSourceFile);

            FolioXmlReader reader = new FolioXmlReader();

            ArticleDescriptor source = reader.readArticleFolioXml(stream, extractLocation, isResizeContent);

            JSONObject jo = new JSONObject();
            // Must stay equal to the version readCachedArticleData accepts, or every cache read
            // returns null.
            jo.put("cacheVersion", 1);
            jo.put("id", source.id);
            jo.put("wide", source.targetDimensions.wideDimension);
            jo.put("narrow", source.targetDimensions.narrowDimension);
            jo.putOpt("enableZooming", source.enableZooming);
            jo.putOpt("alwaysDisplayOverlays", source.alwaysDisplayOverlays);

            // An orientation with null or empty tiles gets no layout key, which the reader treats
            // as no layout.
            if (source.portraitTiles != null && !source.portraitTiles.isEmpty()) {
                String layoutId = "portraitLayout";
                JSONObject portraitLayout = buildJsonForLayout(source.portraitTiles, source.portraitLayoutPolicy, source.isPortraitSmoothscrolling);
                jo.put(layoutId, portraitLayout);
            }

            if (source.landscapeTiles != null && !source.landscapeTiles.isEmpty()) {
                String layoutId = "landscapeLayout";
                JSONObject alternativeLayout = buildJsonForLayout(source.landscapeTiles, source.landscapeLayoutPolicy, source.isLandscapeSmoothscrolling);
                jo.put(layoutId, alternativeLayout);
            }

            String json = jo.toString();

            byte[] bytes = json.getBytes("UTF-8");
            out = streamFactory.createFileOutputStream(cacheDestinationFile, false);
            out.write(bytes);

        } finally {

            // Input close errors are ignored, but a failed close of the output propagates as
            // IOException and so counts as a failed write.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Stores bounds as x, y, width and height: a Rect with left 10, top 20, right 110, bottom 70
     * becomes x 10, y 20, width 100, height 50.
     */
    private static JSONObject buildJsonForLayout(final List<Tile> tiles, final LayoutType layoutPolicy, final boolean isSmoothscrolling) throws JSONException {

        JSONObject layout = new JSONObject();
        // Written with toString and read back with LayoutType.fromString, so the two must
        // round-trip.
        layout.put("layoutPolicy", layoutPolicy.toString());
        layout.put("smoothscrolling", isSmoothscrolling);

        JSONArray jsonTiles = new JSONArray();

        for (Tile tile : tiles) {
            JSONObject jsonTile = new JSONObject();

            jsonTile.put("x", tile.bounds.left);
            jsonTile.put("y", tile.bounds.top);
            jsonTile.put("width", tile.bounds.width());
            jsonTile.put("height", tile.bounds.height());

            JSONObject content = buildJsonForAsset(tile.content);
            // putOpt skips a null, so a tile without content or thumbnail lacks the key and the
            // reader's optJSONObject yields null.
            jsonTile.putOpt("content", content);

            JSONObject thumbnail = buildJsonForAsset(tile.browseThumbnail);
            jsonTile.putOpt("browse", thumbnail);

            jsonTiles.put(jsonTile);
        }

        layout.put("tiles", jsonTiles);

        return layout;
    }

    /**
     * Returns null for a null asset; the subclass picks the format tag, PDF assets also store
     * their page index, and size is written only when present.
     */
    private static JSONObject buildJsonForAsset(final Asset asset) throws JSONException {
        JSONObject json = null;

        if (asset != null) {
            json = new JSONObject();
            json.put("uri", asset.uri.toString());

            if (asset instanceof PdfAsset) {
                PdfAsset pdfAsset = (PdfAsset) asset;
                json.put("format", "pdf");
                json.put("page", pdfAsset.pageIndex);
            } else if (asset instanceof RasterAsset) {
                json.put("format", "raster");
            } else if (asset instanceof HtmlAsset) {
                json.put("format", "html");
            } else {
                // Any other Asset subclass aborts the whole cache write.
                throw new IllegalArgumentException("Unsupported format for cached article data");
            }

            if (asset.size != null) {
                json.put("width", asset.size.width);
                json.put("height", asset.size.height);
            }
        }

        return json;
    }

    /**
     * Inverse of buildJsonForAsset: a null object gives a null asset, and the format string
     * selects the subclass.
     */
    private static Asset parseJsonAsset(final JSONObject json) throws JSONException {
        Asset asset = null;

        if (json != null) {
            Uri uri = UriUtils.stringToAndroidUri(json.getString("uri"));
            String format = json.getString("format");
            // Missing width or height read as 0, so an asset written without a size comes back
            // with a 0 by 0 Dimension rather than null.
            Dimension size = new Dimension(json.optInt("width"), json.optInt("height"));

            if (format.equals("pdf")) {
                // A missing page reads as index 0.
                asset = new PdfAsset(uri, json.optInt("page"), size);
            } else if (format.equals("raster")) {
                asset = new RasterAsset(uri, size);
            } else if (format.equals("html")) {
                asset = new HtmlAsset(uri, size);
            } else {
                throw new IllegalArgumentException("Unsupported format in cached article data");
            }
        }

        return asset;
    }

    /**
     * Returns null only for a null array; an empty array gives an empty list.
     */
    private static List<Tile> parseJsonTiles(final JSONArray jsonTiles) throws JSONException {
        List<Tile> tiles = null;

        if (jsonTiles != null) {
            tiles = new ArrayList<Tile>();

            for (int i = 0, n = jsonTiles.length(); i < n; i++) {
                JSONObject jsonTile = jsonTiles.getJSONObject(i);

                Rect bounds = parseJsonBounds(jsonTile);
                Asset content = parseJsonAsset(jsonTile.optJSONObject("content"));
                Asset browse = parseJsonAsset(jsonTile.optJSONObject("browse"));

                // The tile's position in the array becomes its index, preserving the written
                // order.
                tiles.add(new Tile(i, content, bounds, browse, (Asset) null));
            }
        }

        return tiles;
    }

    /**
     * Inverse of the writer's encoding: x 10, y 20, width 100, height 50 give left 10, top 20,
     * right 110, bottom 70.
     */
    private static Rect parseJsonBounds(final JSONObject jsonTile) {
        Rect bounds = new Rect();

        // missing values fall back to an empty rect at the origin
        bounds.left = jsonTile.optInt("x", bounds.left);
        bounds.top = jsonTile.optInt("y", bounds.top);
        // right and bottom are offsets from the left and top already set above.
        bounds.right = bounds.left + jsonTile.optInt("width", bounds.width());
        bounds.bottom = bounds.top + jsonTile.optInt("height", bounds.height());

        return bounds;
    }
}
