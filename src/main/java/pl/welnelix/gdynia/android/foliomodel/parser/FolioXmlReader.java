/*
 * Turns one article's Folio.xml into an ArticleDescriptor in two passes. A pull-parser pass fills
 * a ContentStack with the folio attributes, the tile assets and the overlay tree. A build pass
 * then lays the tiles out along the layout axis and hangs each overlay on the tiles it overlaps.
 * Every read method is entered on its element's START_TAG and must return on that element's
 * END_TAG, which keeps the one shared parser aligned for the caller's loop. Containers and
 * slideshows are rewritten into multi-state, scrollable-frame and button overlays as soon as each
 * is complete, so the build pass sees only renderable types, and every parse, I/O or number
 * failure leaves through the single public method as FolioReaderException.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.welnelix.gdynia.android.foliomodel.AdOverlay;
import pl.welnelix.gdynia.android.foliomodel.Asset;
import pl.welnelix.gdynia.android.foliomodel.AudioOverlay;
import pl.welnelix.gdynia.android.foliomodel.BaseOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.BindableOverlay;
import pl.welnelix.gdynia.android.foliomodel.ButtonOverlay;
import pl.welnelix.gdynia.android.foliomodel.ChangeStateOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.Dimension;
import pl.welnelix.gdynia.android.foliomodel.HorizontalJustification;
import pl.welnelix.gdynia.android.foliomodel.HtmlAsset;
import pl.welnelix.gdynia.android.foliomodel.HyperlinkOverlay;
import pl.welnelix.gdynia.android.foliomodel.IOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.ImageOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImagePanOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImageSequenceOverlay;
import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.MatchOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.MultiStateOverlay;
import pl.welnelix.gdynia.android.foliomodel.NextStateOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OpenLinkAction;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.OverlayAction;
import pl.welnelix.gdynia.android.foliomodel.OverlayActionGroup;
import pl.welnelix.gdynia.android.foliomodel.OverlayEvent;
import pl.welnelix.gdynia.android.foliomodel.PanoramaOverlay;
import pl.welnelix.gdynia.android.foliomodel.PauseOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.PlaySlideshowOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.RasterAsset;
import pl.welnelix.gdynia.android.foliomodel.ResetOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.ScalingBehavior;
import pl.welnelix.gdynia.android.foliomodel.ScrollableFrameOverlay;
import pl.welnelix.gdynia.android.foliomodel.SetPropertyOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.SleepOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StartOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StopOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.foliomodel.VerticalJustification;
import pl.welnelix.gdynia.android.foliomodel.VideoOverlay;
import pl.welnelix.gdynia.android.foliomodel.WebviewOverlay;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.utils.BaseXmlParser;
import pl.welnelix.gdynia.android.utils.Version;

/**
 * Reads an article's Folio.xml into an ArticleDescriptor: tiles per orientation, with their
 * assets and the overlays that lie on them.
 *
 * <p>Names follow the parser's own types: a scalar field is an attribute named as the field, a
 * list or nested value is a child element named as the field. Paths ("source", "toc", "uri") are
 * relative to the article's root folder unless they carry a scheme (http:, navto:, ...). A rect
 * is an element with x, y, width and height; a child overlay's bounds are relative to its container.</p>
 *
 * <pre>
 * &lt;folio id formatVersion targetViewerVersion orientation isRightBinding targetDimensions date
 *        contentId subFolio toc smoothScrolling layout alwaysDisplayOverlays enableZooming
 *        title description author kicker hasPhoto hasVideo hasAudio hasSlideshow isAdvertisement
 *        hideFromToc lastUpdated isTrustedContent&gt;
 *   &lt;tags&gt;&lt;tag&gt;..&lt;/tag&gt;&lt;/tags&gt;  &lt;intents&gt;&lt;intent&gt;..&lt;/intent&gt;&lt;/intents&gt;
 *   &lt;otherMetadata&gt;&lt;entry key=".."&gt;..&lt;/entry&gt;&lt;/otherMetadata&gt;
 *   &lt;portraitAssets&gt;                       (and &lt;landscapeAssets&gt;; one &lt;asset&gt; per tile)
 *     &lt;asset&gt;
 *       &lt;content type="raster|pdf|web" source width height includesOverlays paginated/&gt;
 *       &lt;thumbnail .../&gt;  &lt;scrubber .../&gt;       (same attributes)
 *     &lt;/asset&gt;
 *   &lt;/portraitAssets&gt;
 *   &lt;overlays&gt;
 *     &lt;overlay type="(OverlayType name)" id contentDescriptionForAutomation ...fields of the type...&gt;
 *       &lt;portraitBounds x y width height/&gt;  &lt;landscapeBounds .../&gt;
 *       &lt;asset id tag source type width height isLandscape/&gt;   (OverlayAsset)
 *       &lt;bindings&gt;
 *         &lt;onEvent type="click|doubleclick|enterview" target&gt; one action &lt;/onEvent&gt;
 *         &lt;match target attributeToMatch valueToMatch attributeToSet valueToSetIfMatch valueToSetIfNoMatch/&gt;
 *       &lt;/bindings&gt;
 *       &lt;overlays&gt; child overlays (container, scrollable frame) &lt;/overlays&gt;
 *       &lt;overlayStates&gt;&lt;state id&gt;&lt;overlay id/&gt;..&lt;/state&gt;&lt;/overlayStates&gt;      (container)
 *       &lt;overlayEvents&gt;&lt;event handler="scroll|changeState" type="verticalSwipe|horizontalSwipe"
 *                             reverseDirection/&gt;&lt;/overlayEvents&gt;                  (container)
 *       &lt;portraitLayout&gt;&lt;displayBounds .../&gt;&lt;button targetId stopEnabled defaultId selectedId x y
 *                        width height/&gt;&lt;/portraitLayout&gt;                         (slideshow)
 *     &lt;/overlay&gt;
 *   &lt;/overlays&gt;
 * &lt;/folio&gt;
 * Actions: &lt;group type="sequence|parallel"&gt;actions&lt;/group&gt;, &lt;changeState target state/&gt;,
 * &lt;nextState target isForwardDirection stopAtEnd/&gt;, &lt;openLink uri requestConfirmation openInApp/&gt;,
 * &lt;pause target/&gt;, &lt;playSlideshow target stopAtEnd delayInMs reverseDirection toggle
 * stateTransitionDurationInMs/&gt;, &lt;reset target/&gt;, &lt;setProperty target propertyName propertyValue/&gt;,
 * &lt;sleep timeInMs/&gt;, &lt;start target stopAtEnd/&gt;, &lt;stop target/&gt;; each may carry loopCount.
 * Overlay asset tags: image content|thumbnail, button normal|down|selected|disabled, hyperlink
 * up|down, audio play|pause, panorama 0..5; other types take their assets in order.
 * </pre>
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

    /**
     * The reader declares no fields of its own; each call to readArticleFolioXml gets its own
     * parser from createParser.
     */
    @Inject
    public FolioXmlReader() {
    }

    /**
     * Reads the article's Folio.xml and closes the stream.
     *
     * @param root the folder the article was extracted to; asset paths are resolved against it
     * @param isRightBinding the folio's binding; the tile order does not depend on it
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File root, boolean isRightBinding) throws FolioReaderException {
        try {
            XmlPullParser parser = createParser(in);
            // nextTag moves past the prolog to the root element, and require then throws
            // XmlPullParserException unless that element is a folio start tag, so readContentStack
            // always starts on the root's attributes.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "folio");
            ContentStack stack = readContentStack(parser, root);
            return buildArticleDescriptor(stack, root);
        } catch (XmlPullParserException e) {
            throw new FolioReaderException(e);
        } catch (IOException e) {
            throw new FolioReaderException(e);
        } catch (ParseException e) {
            throw new FolioReaderException(e);
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        } finally {
            // The stream is closed on success and failure alike, so the caller hands it over for
            // good; an error while closing is dropped so it cannot replace the result or the first
            // exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // no-op
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Reading the content stack

    private ContentStack readContentStack(XmlPullParser p, File root) throws XmlPullParserException, IOException, ParseException {
        // All folio attributes are read here, before the first next(), because a pull parser
        // exposes attributes only while it stands on the start tag.
        ContentStack stack = new ContentStack();
        stack.id = attr(p, "id");
        String text = attr(p, "formatVersion");
        stack.formatVersion = (text == null) ? null : Version.fromString(text);
        text = attr(p, "targetViewerVersion");
        // A missing targetViewerVersion falls back to DEFAULT_TARGET_VIEWER_VERSION, while a
        // missing formatVersion stays null and a missing orientation means BOTH.
        stack.targetViewerVersion = (text == null) ? FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION : Version.fromString(text);
        text = attr(p, "orientation");
        stack.orientation = (text == null) ? SupportedOrientations.BOTH : SupportedOrientations.fromString(text);
        stack.isRightBinding = bool(p, "isRightBinding", false);
        text = attr(p, "targetDimensions");
        // targetDimensions is the one required attribute, since buildArticleDescriptor derives
        // both page sizes from it; without it the read stops with IllegalArgumentException,
        // reported as FolioReaderException.
        if (text == null) {
            throw new IllegalArgumentException("Folio.xml of " + stack.id + " gives no targetDimensions");
        }
        stack.targetDimensions = TargetDimension.fromString(text);
        stack.date = parseDateString(attr(p, "date"));
        stack.contentId = attr(p, "contentId");
        stack.subFolio = attr(p, "subFolio");
        // toc is resolved like every path, so a value without a scheme becomes a file Uri under
        // root; buildArticleDescriptor later keeps only its path.
        stack.toc = uri(p, "toc", root);
        text = attr(p, "smoothScrolling");
        // smoothScrolling and layout keep ContentStack's initial values when absent;
        // smoothScrolling reuses the orientation enum to name the orientations that scroll
        // smoothly.
        if (text != null) {
            stack.smoothScrolling = SupportedOrientations.fromString(text);
        }
        text = attr(p, "layout");
        if (text != null) {
            stack.layout = LayoutType.fromString(text);
        }
        // Attributes read with the field itself as the default leave ContentStack's initial value
        // in place when the attribute is missing.
        stack.alwaysDisplayOverlays = bool(p, "alwaysDisplayOverlays", stack.alwaysDisplayOverlays);
        stack.enableZooming = bool(p, "enableZooming", stack.enableZooming);
        stack.title = string(p, "title", stack.title);
        // Null where the attribute is missing, so that the metadata's value stays.
        stack.description = attr(p, "description");
        stack.author = attr(p, "author");
        stack.kicker = string(p, "kicker", stack.kicker);
        stack.hasPhoto = bool(p, "hasPhoto", stack.hasPhoto);
        stack.hasVideo = bool(p, "hasVideo", stack.hasVideo);
        stack.hasAudio = bool(p, "hasAudio", stack.hasAudio);
        stack.hasSlideshow = bool(p, "hasSlideshow", stack.hasSlideshow);
        stack.isAdvertisement = bool(p, "isAdvertisement", stack.isAdvertisement);
        stack.hideFromToc = bool(p, "hideFromToc", stack.hideFromToc);
        stack.lastUpdated = parseDateString(attr(p, "lastUpdated"));
        stack.isTrustedContent = bool(p, "isTrustedContent", stack.isTrustedContent);

        // Overlays from every top-level overlays element are gathered here, whereas a repeated
        // tags, intents, otherMetadata or asset list replaces the earlier one.
        List<Overlay> overlays = new ArrayList<Overlay>();
        // The loop ends on the folio END_TAG, so every branch must leave the parser on its own
        // child's END_TAG; a handler that stopped early or late would end the loop on the wrong
        // tag.
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            if (name.equals("tags")) {
                stack.tags = readTextList(p, "tag");
            } else if (name.equals("intents")) {
                stack.intents = readTextList(p, "intent");
            } else if (name.equals("otherMetadata")) {
                stack.otherMetadata = readEntries(p);
            } else if (name.equals("portraitAssets")) {
                stack.portraitAssets = readContentStackAssets(p, root);
            } else if (name.equals("landscapeAssets")) {
                stack.landscapeAssets = readContentStackAssets(p, root);
            } else if (name.equals("overlays")) {
                overlays.addAll(readOverlays(p, root));
            } else {
                // Unknown elements are skipped whole, children included.
                skipTag(p);
            }
        }

        // An overlay shows in each orientation it has bounds for.
        stack.portraitOverlays = new ArrayList<Overlay>();
        // An overlay with both bounds goes into both lists as the same object, and one with
        // neither bounds goes into neither and never reaches a tile.
        stack.landscapeOverlays = new ArrayList<Overlay>();
        for (Overlay overlay : overlays) {
            if (overlay.portraitBounds != null) {
                stack.portraitOverlays.add(overlay);
            }
            if (overlay.landscapeBounds != null) {
                stack.landscapeOverlays.add(overlay);
            }
        }
        return stack;
    }

    private List<ContentStackAsset> readContentStackAssets(XmlPullParser p, File root) throws XmlPullParserException, IOException {
        // Assets stay in document order, which buildTiles turns into tile order and layout
        // offsets.
        List<ContentStackAsset> assets = new ArrayList<ContentStackAsset>();
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (p.getName().equals("asset")) {
                // An asset is added even when it has no content element; buildTiles then skips it
                // without giving it a tile or moving the offset.
                ContentStackAsset asset = new ContentStackAsset();
                // The inner loop stops on the asset's END_TAG, leaving the outer loop where it
                // expects to be.
                while (p.next() != XmlPullParser.END_TAG) {
                    if (p.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = p.getName();
                    if (name.equals("content")) {
                        asset.content = readRendition(p, root);
                    } else if (name.equals("thumbnail")) {
                        asset.thumbnail = readRendition(p, root);
                    } else if (name.equals("scrubber")) {
                        asset.scrubber = readRendition(p, root);
                    } else {
                        skipTag(p);
                    }
                }
                assets.add(asset);
            } else {
                skipTag(p);
            }
        }
        return assets;
    }

    private AssetRendition readRendition(XmlPullParser p, File root) throws XmlPullParserException, IOException {
        AssetRendition rendition = new AssetRendition();
        String type = attr(p, "type");
        // A rendition without a type attribute counts as raster.
        rendition.type = (type == null) ? AssetType.RASTER : AssetType.fromString(type);
        rendition.source = uri(p, "source", root);
        // size is null unless both width and height are present; buildTiles then takes the page
        // size in its place.
        rendition.size = dimension(p);
        rendition.includesOverlays = bool(p, "includesOverlays", false);
        rendition.paginated = bool(p, "paginated", false);
        // A rendition is read from attributes alone; skipTag moves to its END_TAG past any
        // children, as the caller's loop requires.
        skipTag(p);
        return rendition;
    }

    // ---------------------------------------------------------------------------------------
    // Overlays

    private List<Overlay> readOverlays(XmlPullParser p, File root) throws XmlPullParserException, IOException {
        // Used both for the folio's top-level overlays and for an overlay's children; overlays of
        // types without a model come back null and are dropped here, so the list never holds null.
        List<Overlay> overlays = new ArrayList<Overlay>();
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (p.getName().equals("overlay")) {
                Overlay overlay = readOverlay(p, root);
                if (overlay != null) {
                    overlays.add(overlay);
                }
            } else {
                skipTag(p);
            }
        }
        return overlays;
    }

    /**
     * Reads one overlay element. Containers and slideshows are turned into the overlay types the
     * viewer renders. Returns null for a type that has no model (application).
     */
    private Overlay readOverlay(XmlPullParser p, File root) throws XmlPullParserException, IOException {
        // OverlayType.fromString decides the branch; each attribute read passes the current field
        // as its default, so the constructors' defaults stay for every attribute that is absent.
        OverlayType type = OverlayType.fromString(attr(p, "type"));
        String id = attr(p, "id");
        Overlay overlay;
        switch (type) {
            case AD: {
                AdOverlay ad = new AdOverlay(id);
                ad.provider = string(p, "provider", ad.provider);
                ad.slotName = string(p, "slotName", ad.slotName);
                overlay = ad;
                break;
            }
            case AUDIO: {
                AudioOverlay audio = new AudioOverlay(id);
                audio.uri = uri(p, "uri", root);
                audio.autoStart = bool(p, "autoStart", audio.autoStart);
                audio.autoStartDelay = integer(p, "autoStartDelay", audio.autoStartDelay);
                audio.continuePlayingInBackground = bool(p, "continuePlayingInBackground", audio.continuePlayingInBackground);
                // The play and pause lists are created empty here because attachAsset only adds to
                // them.
                audio.portraitPlayAssets = new ArrayList<Asset>();
                audio.portraitPauseAssets = new ArrayList<Asset>();
                audio.landscapePlayAssets = new ArrayList<Asset>();
                audio.landscapePauseAssets = new ArrayList<Asset>();
                overlay = audio;
                break;
            }
            case BUTTON: {
                ButtonOverlay button = new ButtonOverlay(id);
                button.stateTransitionDuration = integer(p, "stateTransitionDuration", button.stateTransitionDuration);
                overlay = button;
                break;
            }
            case CONTAINER: {
                ContainerOverlay container = new ContainerOverlay(id);
                String text = attr(p, "layoutPolicy");
                if (text != null) {
                    container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(text);
                }
                container.showScrollIndicators = bool(p, "showScrollIndicators", container.showScrollIndicators);
                container.hiddenUntilTriggered = bool(p, "hiddenUntilTriggered", container.hiddenUntilTriggered);
                container.circularViewEnabled = bool(p, "circularViewEnabled", container.circularViewEnabled);
                // defaultState is only a state id at this point; convertContainer looks it up
                // among the states read later.
                container.defaultState = attr(p, "defaultState");
                container.stateTransitionDuration = integer(p, "stateTransitionDuration", container.stateTransitionDuration);
                overlay = container;
                break;
            }
            case HYPERLINK: {
                HyperlinkOverlay link = new HyperlinkOverlay(id);
                link.uri = uri(p, "uri", root);
                link.uriDescription = attr(p, "uriDescription");
                link.requestNavigationConfirmation = bool(p, "requestNavigationConfirmation", link.requestNavigationConfirmation);
                link.openInApplication = bool(p, "openInApplication", link.openInApplication);
                overlay = link;
                break;
            }
            case IMAGE: {
                ImageOverlay image = new ImageOverlay(id);
                image.backgroundColor = color(p, "backgroundColor", image.backgroundColor);
                image.pdfBackgroundColor = color(p, "pdfBackgroundColor", image.pdfBackgroundColor);
                String text = attr(p, "scalingBehavior");
                if (text != null) {
                    image.scalingBehavior = ScalingBehavior.fromString(text);
                }
                text = attr(p, "verticalJustification");
                if (text != null) {
                    image.verticalJustification = VerticalJustification.fromString(text);
                }
                text = attr(p, "horizontalJustification");
                if (text != null) {
                    image.horizontalJustification = HorizontalJustification.fromString(text);
                }
                overlay = image;
                break;
            }
            case IMAGE_PAN: {
                ImagePanOverlay pan = new ImagePanOverlay(id);
                // anchorPoint is two comma-separated numbers: "0.5, 0.25" gives PointF(0.5, 0.25).
                // One number or three throw IllegalArgumentException, and a non-number throws
                // NumberFormatException; both are reported as FolioReaderException.
                String text = attr(p, "anchorPoint");
                if (text != null) {
                    String[] parts = text.split(",");
                    if (parts.length != 2) {
                        throw new IllegalArgumentException("anchorPoint needs two numbers separated by a comma");
                    }
                    pan.anchorPoint = new PointF(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()));
                }
                overlay = pan;
                break;
            }
            case IMAGE_SEQUENCE: {
                ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
                sequence.circularViewEnabled = bool(p, "circularViewEnabled", sequence.circularViewEnabled);
                sequence.swipeEnabled = bool(p, "swipeEnabled", sequence.swipeEnabled);
                sequence.tapEnabled = bool(p, "tapEnabled", sequence.tapEnabled);
                sequence.framesPerSecond = floating(p, "framesPerSecond", sequence.framesPerSecond);
                sequence.autoStart = bool(p, "autoStart", sequence.autoStart);
                sequence.autoStartDelay = integer(p, "autoStartDelay", sequence.autoStartDelay);
                sequence.loopCount = integer(p, "loopCount", sequence.loopCount);
                sequence.autoPlayStopAtLast = bool(p, "autoPlayStopAtLast", sequence.autoPlayStopAtLast);
                sequence.reverseImageOrder = bool(p, "reverseImageOrder", sequence.reverseImageOrder);
                // Frames are collected per orientation in document order.
                sequence.portraitAssets = new ArrayList<Asset>();
                sequence.landscapeAssets = new ArrayList<Asset>();
                overlay = sequence;
                break;
            }
            case PANORAMA: {
                PanoramaOverlay panorama = new PanoramaOverlay(id);
                panorama.upLimit = floating(p, "upLimit", panorama.upLimit);
                panorama.downLimit = floating(p, "downLimit", panorama.downLimit);
                panorama.leftLimit = floating(p, "leftLimit", panorama.leftLimit);
                panorama.rightLimit = floating(p, "rightLimit", panorama.rightLimit);
                panorama.rotX = floating(p, "rotX", panorama.rotX);
                panorama.rotY = floating(p, "rotY", panorama.rotY);
                panorama.initialFieldOfView = floating(p, "initialFieldOfView", panorama.initialFieldOfView);
                panorama.minFieldOfView = floating(p, "minFieldOfView", panorama.minFieldOfView);
                panorama.maxFieldOfView = floating(p, "maxFieldOfView", panorama.maxFieldOfView);
                panorama.useRectilinearFieldOfView = bool(p, "useRectilinearFieldOfView", panorama.useRectilinearFieldOfView);
                overlay = panorama;
                break;
            }
            case SCROLLABLE_FRAME: {
                ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
                frame.showScrollIndicators = bool(p, "showScrollIndicators", frame.showScrollIndicators);
                frame.allowVerticalScroll = bool(p, "allowVerticalScroll", frame.allowVerticalScroll);
                frame.allowHorizontalScroll = bool(p, "allowHorizontalScroll", frame.allowHorizontalScroll);
                overlay = frame;
                break;
            }
            case SLIDESHOW: {
                SlideshowOverlay slideshow = new SlideshowOverlay(id);
                slideshow.crossFadeImages = bool(p, "crossFadeImages", slideshow.crossFadeImages);
                // crossFadeImageDelay, autoStartDelay and autoTransitionDuration are in seconds
                // here; convertSlideshow multiplies them by 1000 for the millisecond fields.
                slideshow.crossFadeImageDelay = floating(p, "crossFadeImageDelay", slideshow.crossFadeImageDelay);
                slideshow.defaultSelected = bool(p, "defaultSelected", slideshow.defaultSelected);
                slideshow.autoStart = bool(p, "autoStart", slideshow.autoStart);
                slideshow.autoStartDelay = floating(p, "autoStartDelay", slideshow.autoStartDelay);
                slideshow.loopCount = integer(p, "loopCount", slideshow.loopCount);
                slideshow.reverseImageOrder = bool(p, "reverseImageOrder", slideshow.reverseImageOrder);
                slideshow.tapEnabled = bool(p, "tapEnabled", slideshow.tapEnabled);
                slideshow.swipeEnabled = bool(p, "swipeEnabled", slideshow.swipeEnabled);
                slideshow.swipeStop = bool(p, "swipeStop", slideshow.swipeStop);
                slideshow.autoTransitionDuration = floating(p, "autoTransitionDuration", slideshow.autoTransitionDuration);
                slideshow.autoPlayStopAtLast = bool(p, "autoPlayStopAtLast", slideshow.autoPlayStopAtLast);
                // LinkedHashMap keeps the assets in document order, which becomes the order of the
                // slideshow's states and decides its first and last state.
                slideshow.portraitAssets = new LinkedHashMap<String, Asset>();
                slideshow.landscapeAssets = new LinkedHashMap<String, Asset>();
                overlay = slideshow;
                break;
            }
            case VIDEO: {
                VideoOverlay video = new VideoOverlay(id);
                video.uri = uri(p, "uri", root);
                video.playInContext = bool(p, "playInContext", video.playInContext);
                video.showControlsByDefault = bool(p, "showControlsByDefault", video.showControlsByDefault);
                video.autoStart = bool(p, "autoStart", video.autoStart);
                video.autoStartDelay = integer(p, "autoStartDelay", video.autoStartDelay);
                video.hideWhenFinishedPlaying = bool(p, "hideWhenFinishedPlaying", video.hideWhenFinishedPlaying);
                video.allowPause = bool(p, "allowPause", video.allowPause);
                overlay = video;
                break;
            }
            case WEBVIEW: {
                WebviewOverlay web = new WebviewOverlay(id);
                web.uri = uri(p, "uri", root);
                web.hasSoftBottom = bool(p, "hasSoftBottom", web.hasSoftBottom);
                web.autoStart = bool(p, "autoStart", web.autoStart);
                web.autoStartDelay = integer(p, "autoStartDelay", web.autoStartDelay);
                web.useTransparentBackground = bool(p, "useTransparentBackground", web.useTransparentBackground);
                web.userInteractionEnabled = bool(p, "userInteractionEnabled", web.userInteractionEnabled);
                web.scaleContentToFit = bool(p, "scaleContentToFit", web.scaleContentToFit);
                web.isTrustedContent = bool(p, "isTrustedContent", web.isTrustedContent);
                overlay = web;
                break;
            }
            default:
                // application: no model to fill
                skipTag(p);
                // Returning before the child loop works only because skipTag has already consumed
                // the element up to its END_TAG; readOverlays then drops the null.
                return null;
        }
        // The description is set after the switch so every type carries it, including containers
        // and slideshows, whose replacements receive it through copyCommon.
        overlay.contentDescriptionForAutomation = attr(p, "contentDescriptionForAutomation");

        // Assets and children are only collected during the loop and attached after it, because
        // attachAsset may need the overlay's bounds, which can follow the asset element in the
        // file.
        List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
        List<Overlay> children = new ArrayList<Overlay>();
        // Each branch reads one child up to its END_TAG; an element whose name fits but whose
        // overlay type does not, such as bindings on an overlay that is not a BindableOverlay,
        // falls through to skipTag.
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            if (name.equals("portraitBounds")) {
                overlay.portraitBounds = readRect(p);
            } else if (name.equals("landscapeBounds")) {
                overlay.landscapeBounds = readRect(p);
            } else if (name.equals("asset")) {
                assets.add(readOverlayAsset(p));
            } else if (name.equals("bindings") && overlay instanceof BindableOverlay) {
                ((BindableOverlay) overlay).bindings.addAll(readBindings(p, root));
            } else if (name.equals("overlays")) {
                // Child overlays are read recursively with the same rules, and their bounds are
                // relative to this overlay.
                children.addAll(readOverlays(p, root));
            } else if (name.equals("overlayStates") && overlay instanceof ContainerOverlay) {
                readOverlayStates(p, (ContainerOverlay) overlay);
            } else if (name.equals("overlayEvents") && overlay instanceof ContainerOverlay) {
                readOverlayEvents(p, (ContainerOverlay) overlay);
            } else if ((name.equals("portraitInitialViewport")) && overlay instanceof ImagePanOverlay) {
                ((ImagePanOverlay) overlay).portraitInitialViewport = readRect(p);
            } else if ((name.equals("landscapeInitialViewport")) && overlay instanceof ImagePanOverlay) {
                ((ImagePanOverlay) overlay).landscapeInitialViewport = readRect(p);
            } else if (name.equals("portraitScrollableBounds") && overlay instanceof ScrollableFrameOverlay) {
                ((ScrollableFrameOverlay) overlay).portraitScrollableBounds = readRect(p);
            } else if (name.equals("landscapeScrollableBounds") && overlay instanceof ScrollableFrameOverlay) {
                ((ScrollableFrameOverlay) overlay).landscapeScrollableBounds = readRect(p);
            } else if (name.equals("portraitLayout") && overlay instanceof SlideshowOverlay) {
                ((SlideshowOverlay) overlay).portraitLayout = readSlideshowLayout(p);
            } else if (name.equals("landscapeLayout") && overlay instanceof SlideshowOverlay) {
                ((SlideshowOverlay) overlay).landscapeLayout = readSlideshowLayout(p);
            } else if (name.equals("keywords") && overlay instanceof AdOverlay) {
                ((AdOverlay) overlay).keywords.addAll(readTextList(p, "keyword"));
            } else if (name.equals("blockingKeywords") && overlay instanceof AdOverlay) {
                ((AdOverlay) overlay).blockingKeywords.addAll(readTextList(p, "keyword"));
            } else if (name.equals("keyValues") && overlay instanceof AdOverlay) {
                ((AdOverlay) overlay).keyValues.putAll(readEntries(p));
            } else {
                skipTag(p);
            }
        }

        for (OverlayAsset asset : assets) {
            attachAsset(overlay, asset, root);
        }
        // Only containers and scrollable frames keep their children, split per orientation by
        // addChild; for any other type the children are read but not stored.
        for (Overlay child : children) {
            if (overlay instanceof ContainerOverlay) {
                addChild(((ContainerOverlay) overlay).portraitChildren, ((ContainerOverlay) overlay).landscapeChildren, child);
            } else if (overlay instanceof ScrollableFrameOverlay) {
                addChild(((ScrollableFrameOverlay) overlay).portraitChildren, ((ScrollableFrameOverlay) overlay).landscapeChildren, child);
            }
        }

        // Conversion runs last, once assets, children, states and events are all in place.
        if (overlay instanceof ContainerOverlay) {
            return convertContainer((ContainerOverlay) overlay);
        }
        if (overlay instanceof SlideshowOverlay) {
            return convertSlideshow((SlideshowOverlay) overlay);
        }
        return overlay;
    }

    private static void addChild(List<Overlay> portraitChildren, List<Overlay> landscapeChildren, Overlay child) {
        // A child goes into each orientation list it has bounds for; a child with neither bounds
        // is dropped.
        if (child.portraitBounds != null) {
            portraitChildren.add(child);
        }
        if (child.landscapeBounds != null) {
            landscapeChildren.add(child);
        }
    }

    private OverlayAsset readOverlayAsset(XmlPullParser p) throws XmlPullParserException, IOException {
        OverlayAsset asset = new OverlayAsset();
        asset.id = attr(p, "id");
        asset.tag = attr(p, "tag");
        // source stays raw text here; attachAsset resolves it against root.
        asset.source = attr(p, "source");
        String type = attr(p, "type");
        // Without a type attribute, asset.type keeps OverlayAsset's initial value.
        if (type != null) {
            asset.type = AssetType.fromString(type);
        }
        asset.size = dimension(p);
        // isLandscape picks which orientation's field attachAsset fills; when it is absent, the
        // asset is portrait.
        asset.isLandscape = bool(p, "isLandscape", false);
        skipTag(p);
        return asset;
    }

    /**
     * Puts an overlay asset into the field of its overlay that the tag and orientation name.
     */
    private void attachAsset(Overlay overlay, OverlayAsset overlayAsset, File root) {
        // The bounds of the asset's orientation supply the size when the asset gives none:
        // landscape bounds (0,0)-(300,200) with no width or height give a 300x200 asset. With
        // neither, the size stays null.
        Rect bounds = overlayAsset.isLandscape ? overlay.landscapeBounds : overlay.portraitBounds;
        // Overlay assets are always created with page index 0.
        Asset asset = createAsset(overlayAsset.type, resolve(overlayAsset.source, root), 0,
                overlayAsset.size != null ? overlayAsset.size : (bounds != null ? new Dimension(bounds.width(), bounds.height()) : null));
        // A missing tag becomes the empty string, so it takes each type's default branch: the main
        // image, the normal button, the up state or the play asset.
        String tag = (overlayAsset.tag == null) ? "" : overlayAsset.tag;
        boolean landscape = overlayAsset.isLandscape;

        // Overlay types not named in this chain, such as video, webview, ad, container and
        // scrollable frame, keep none of their assets.
        if (overlay instanceof ImageOverlay) {
            ImageOverlay image = (ImageOverlay) overlay;
            if (tag.equals("thumbnail")) {
                if (landscape) { image.landscapePdfThumbnail = asset; } else { image.portraitPdfThumbnail = asset; }
            } else {
                if (landscape) { image.landscapeAsset = asset; } else { image.portraitAsset = asset; }
            }
        } else if (overlay instanceof ButtonOverlay) {
            ButtonOverlay button = (ButtonOverlay) overlay;
            if (tag.equals("down")) {
                if (landscape) { button.landscapeDownAsset = asset; } else { button.portraitDownAsset = asset; }
            } else if (tag.equals("selected")) {
                if (landscape) { button.landscapeSelectedAsset = asset; } else { button.portraitSelectedAsset = asset; }
            } else if (tag.equals("disabled")) {
                if (landscape) { button.landscapeDisabledAsset = asset; } else { button.portraitDisabledAsset = asset; }
            } else {
                if (landscape) { button.landscapeNormalAsset = asset; } else { button.portraitNormalAsset = asset; }
            }
        } else if (overlay instanceof HyperlinkOverlay) {
            // A hyperlink stores only the asset's Uri and no orientation, so when both
            // orientations give an asset for a state, the later one in the document wins.
            HyperlinkOverlay link = (HyperlinkOverlay) overlay;
            if (tag.equals("down")) {
                link.downStateAssetUri = asset.uri;
            } else {
                link.upStateAssetUri = asset.uri;
            }
        } else if (overlay instanceof AudioOverlay) {
            AudioOverlay audio = (AudioOverlay) overlay;
            if (tag.equals("pause")) {
                (landscape ? audio.landscapePauseAssets : audio.portraitPauseAssets).add(asset);
            } else {
                (landscape ? audio.landscapePlayAssets : audio.portraitPlayAssets).add(asset);
            }
        } else if (overlay instanceof ImageSequenceOverlay) {
            ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
            (landscape ? sequence.landscapeAssets : sequence.portraitAssets).add(asset);
        } else if (overlay instanceof ImagePanOverlay) {
            ImagePanOverlay pan = (ImagePanOverlay) overlay;
            if (landscape) { pan.landscapeAsset = asset; } else { pan.portraitAsset = asset; }
        } else if (overlay instanceof PanoramaOverlay) {
            PanoramaOverlay panorama = (PanoramaOverlay) overlay;
            // The tag is the face index: tag 3 stores the asset in slot 3 of the orientation's
            // array. An empty or non-numeric tag throws NumberFormatException, which is reported
            // as FolioReaderException.
            int face = Integer.parseInt(tag);
            (landscape ? panorama.landscapeAssets : panorama.portraitAssets)[face] = asset;
        } else if (overlay instanceof SlideshowOverlay) {
            // Slideshow assets are keyed by asset id, which later serves as the state id and as a
            // layout button's defaultId or selectedId; a repeated id replaces the earlier asset
            // but keeps its place in the map.
            SlideshowOverlay slideshow = (SlideshowOverlay) overlay;
            (landscape ? slideshow.landscapeAssets : slideshow.portraitAssets).put(overlayAsset.id, asset);
        }
    }

    private void readOverlayStates(XmlPullParser p, ContainerOverlay container) throws XmlPullParserException, IOException {
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (p.getName().equals("state")) {
                // Each state maps to the ordered set of overlay ids it shows; an id repeated
                // within a state counts once, and a repeated state id replaces the earlier state.
                String stateId = attr(p, "id");
                Set<String> overlayIds = new LinkedHashSet<String>();
                while (p.next() != XmlPullParser.END_TAG) {
                    if (p.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (p.getName().equals("overlay")) {
                        overlayIds.add(attr(p, "id"));
                    }
                    // skipTag runs for every child, overlay or not, so the inner loop always
                    // resumes after that child's END_TAG.
                    skipTag(p);
                }
                container.overlayStates.put(stateId, overlayIds);
            } else {
                skipTag(p);
            }
        }
    }

    private void readOverlayEvents(XmlPullParser p, ContainerOverlay container) throws XmlPullParserException, IOException {
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (p.getName().equals("event")) {
                OverlayEvent event = new OverlayEvent();
                // Handler and type are looked up by name; convertContainer acts only on SCROLL and
                // CHANGE_STATE handlers and treats every type other than VERTICAL_SWIPE as
                // horizontal.
                event.handler = OverlayEvent.Handler.fromString(attr(p, "handler"));
                event.type = OverlayEvent.Type.fromString(attr(p, "type"));
                event.reverseDirection = bool(p, "reverseDirection", event.reverseDirection);
                container.overlayEvents.add(event);
            }
            // skipTag covers both the event and any other element, which keeps the loop heading
            // for the overlayEvents END_TAG.
            skipTag(p);
        }
    }

    private SlideshowOverlay.Layout readSlideshowLayout(XmlPullParser p) throws XmlPullParserException, IOException {
        SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
        // The buttons list exists even when no button element follows, so addSlideshowButtons can
        // iterate it directly.
        layout.buttons = new ArrayList<SlideshowOverlay.Button>();
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            if (name.equals("displayBounds")) {
                layout.displayBounds = readRect(p);
            } else if (name.equals("button")) {
                SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                // A button's attributes are read before readRect, because readRect moves the
                // parser to the button's END_TAG; its x, y, width and height are page positions
                // that addSlideshowButtons later makes relative to the slideshow.
                button.targetId = attr(p, "targetId");
                button.stopEnabled = bool(p, "stopEnabled", false);
                button.defaultId = attr(p, "defaultId");
                button.selectedId = attr(p, "selectedId");
                button.bounds = readRect(p);
                layout.buttons.add(button);
            } else {
                skipTag(p);
            }
        }
        return layout;
    }

    // ---------------------------------------------------------------------------------------
    // Bindings and actions

    private List<IOverlayBinding> readBindings(XmlPullParser p, File root) throws XmlPullParserException, IOException {
        List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            if (name.equals("onEvent")) {
                OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(attr(p, "type")));
                binding.target = attr(p, "target");
                // Every child element goes through readAction, which consumes it to its END_TAG,
                // but only the first one that yields an action is kept; later actions and unknown
                // elements are dropped.
                while (p.next() != XmlPullParser.END_TAG) {
                    if (p.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    BaseOverlayAction action = readAction(p, root);
                    if (action != null && binding.action == null) {
                        binding.action = action;
                    }
                }
                bindings.add(binding);
            } else if (name.equals("match")) {
                // A match binding copies its six attributes as plain strings, and missing ones
                // stay null.
                MatchOverlayBinding match = new MatchOverlayBinding();
                match.target = attr(p, "target");
                match.attributeToMatch = attr(p, "attributeToMatch");
                match.valueToMatch = attr(p, "valueToMatch");
                match.attributeToSet = attr(p, "attributeToSet");
                match.valueToSetIfMatch = attr(p, "valueToSetIfMatch");
                match.valueToSetIfNoMatch = attr(p, "valueToSetIfNoMatch");
                skipTag(p);
                bindings.add(match);
            } else {
                skipTag(p);
            }
        }
        return bindings;
    }

    /**
     * Starts on the action's START_TAG and returns on its END_TAG. Unknown elements give null.
     */
    private BaseOverlayAction readAction(XmlPullParser p, File root) throws XmlPullParserException, IOException {
        String name = p.getName();
        // loopCount defaults to 1 and is set on every action, groups included; target is read for
        // every element but stored only on OverlayAction subclasses.
        int loopCount = integer(p, "loopCount", 1);
        String target = attr(p, "target");
        BaseOverlayAction action;
        // A group reads its children recursively and drops unknown ones; it returns right away
        // because its loop has already stopped on the group's END_TAG.
        if (name.equals("group")) {
            OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(attr(p, "type")));
            group.actions = new ArrayList<BaseOverlayAction>();
            while (p.next() != XmlPullParser.END_TAG) {
                if (p.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                BaseOverlayAction child = readAction(p, root);
                if (child != null) {
                    group.actions.add(child);
                }
            }
            group.loopCount = loopCount;
            return group;
        } else if (name.equals("changeState")) {
            ChangeStateOverlayAction change = new ChangeStateOverlayAction();
            change.state = attr(p, "state");
            action = change;
        } else if (name.equals("nextState")) {
            // nextState runs forward unless isForwardDirection is false.
            NextStateOverlayAction next = new NextStateOverlayAction(bool(p, "isForwardDirection", true));
            next.stopAtEnd = bool(p, "stopAtEnd", next.stopAtEnd);
            action = next;
        } else if (name.equals("openLink")) {
            // openLink's uri is resolved like any path, so a value without a scheme becomes a file
            // under root; confirmation and in-app opening default to false.
            action = new OpenLinkAction(uri(p, "uri", root), bool(p, "requestConfirmation", false), bool(p, "openInApp", false));
        } else if (name.equals("pause")) {
            action = new PauseOverlayAction();
        } else if (name.equals("playSlideshow")) {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.stopAtEnd = bool(p, "stopAtEnd", play.stopAtEnd);
            play.delayInMs = integer(p, "delayInMs", play.delayInMs);
            play.reverseDirection = bool(p, "reverseDirection", play.reverseDirection);
            play.toggle = bool(p, "toggle", play.toggle);
            play.stateTransitionDurationInMs = integer(p, "stateTransitionDurationInMs", play.stateTransitionDurationInMs);
            action = play;
        } else if (name.equals("reset")) {
            action = new ResetOverlayAction();
        } else if (name.equals("setProperty")) {
            SetPropertyOverlayAction set = new SetPropertyOverlayAction();
            set.propertyName = attr(p, "propertyName");
            set.propertyValue = attr(p, "propertyValue");
            action = set;
        } else if (name.equals("sleep")) {
            SleepOverlayAction sleep = new SleepOverlayAction();
            sleep.timeInMs = integer(p, "timeInMs", sleep.timeInMs);
            action = sleep;
        } else if (name.equals("start")) {
            StartOverlayAction start = new StartOverlayAction();
            start.stopAtEnd = bool(p, "stopAtEnd", start.stopAtEnd);
            action = start;
        } else if (name.equals("stop")) {
            action = new StopOverlayAction();
        } else {
            // An unknown action is skipped with all its children, and null tells the caller to
            // ignore it.
            skipTag(p);
            return null;
        }
        // Leaf actions take all their data from attributes; skipTag moves past any children to the
        // END_TAG the caller's loop expects.
        skipTag(p);
        action.loopCount = loopCount;
        if (action instanceof OverlayAction) {
            ((OverlayAction) action).target = target;
        }
        return action;
    }

    // ---------------------------------------------------------------------------------------
    // Turning containers and slideshows into renderable overlays

    /**
     * A container with scroll events becomes a scrollable frame; any other container becomes a
     * multi-state overlay whose states show the child overlays listed for them.
     */
    private Overlay convertContainer(ContainerOverlay container) {
        // The events decide the result: any SCROLL handler turns the container into a scrollable
        // frame, and a CHANGE_STATE handler sets the swipe behaviour, with the last such event in
        // the list winning.
        boolean scrolls = false;
        boolean scrollsVertically = false;
        boolean scrollsHorizontally = false;
        MultiStateOverlay.SwipeBehavior swipe = MultiStateOverlay.SwipeBehavior.NONE;
        for (OverlayEvent event : container.overlayEvents) {
            // Only VERTICAL_SWIPE counts as vertical; every other type is treated as horizontal,
            // for scrolling and swiping alike.
            boolean vertical = event.type == OverlayEvent.Type.VERTICAL_SWIPE;
            if (event.handler == OverlayEvent.Handler.SCROLL) {
                scrolls = true;
                if (vertical) {
                    scrollsVertically = true;
                } else {
                    scrollsHorizontally = true;
                }
            } else if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
                if (vertical) {
                    swipe = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
                } else {
                    swipe = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                }
            }
        }

        // Example: events scroll/verticalSwipe and changeState/horizontalSwipe give a frame that
        // scrolls vertically only; the changeState event, the states and the transition duration
        // are not carried over to it.
        if (scrolls) {
            ScrollableFrameOverlay frame = new ScrollableFrameOverlay(container.id);
            copyCommon(container, frame);
            frame.bindings.addAll(container.bindings);
            frame.showScrollIndicators = container.showScrollIndicators;
            frame.allowVerticalScroll = scrollsVertically;
            frame.allowHorizontalScroll = scrollsHorizontally;
            frame.portraitChildren.addAll(container.portraitChildren);
            frame.landscapeChildren.addAll(container.landscapeChildren);
            // The scrollable area is the union of the children's bounds per orientation: children
            // at (0,0)-(100,100) and (0,150)-(100,400) give (0,0)-(100,400). It is null when no
            // child has bounds in that orientation.
            frame.portraitScrollableBounds = union(container.portraitChildren, false);
            frame.landscapeScrollableBounds = union(container.landscapeChildren, true);
            return frame;
        }

        MultiStateOverlay multiState = new MultiStateOverlay(container.id);
        copyCommon(container, multiState);
        multiState.bindings.addAll(container.bindings);
        multiState.stateTransitionDuration = container.stateTransitionDuration;
        multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
        multiState.circularViewEnabled = container.circularViewEnabled;
        multiState.swipeBehavior = swipe;
        // Each state lists the children whose id is among its overlay ids, per orientation; a
        // child named by no state shows in none, and an id with no matching child adds nothing.
        for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
            for (Overlay child : container.portraitChildren) {
                if (entry.getValue().contains(child.id)) {
                    state.portraitChildren.add(child);
                }
            }
            for (Overlay child : container.landscapeChildren) {
                if (entry.getValue().contains(child.id)) {
                    state.landscapeChildren.add(child);
                }
            }
            multiState.states.put(state.id, state);
        }
        // When defaultState is missing or names no read state, the first state in the map's
        // iteration order becomes the default; with no states it stays null.
        multiState.defaultState = multiState.states.get(container.defaultState);
        if (multiState.defaultState == null && !multiState.states.isEmpty()) {
            multiState.defaultState = multiState.states.values().iterator().next();
        }
        return multiState;
    }

    /**
     * A slideshow becomes a multi-state overlay with one image per state, plus the bindings that
     * play it, and a button overlay for each button of its layout. The buttons are kept as the
     * children of a surrounding multi-state overlay's only state, so both show together. The
     * layout's display bounds and buttons are page positions; each child is placed within the
     * slideshow's bounds.
     */
    private Overlay convertSlideshow(SlideshowOverlay slideshow) {
        // The images overlay keeps the slideshow's id, so the actions built below and the layout
        // buttons, which all target slideshow.id, reach it.
        MultiStateOverlay images = new MultiStateOverlay(slideshow.id);
        copyCommon(slideshow, images);
        // The cross-fade delay is in seconds, so 0.5 gives a 500 ms state transition; without
        // cross-fade the change takes 0 ms.
        images.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
        // Any loopCount other than 0 lets the images wrap from last to first.
        images.circularViewEnabled = slideshow.loopCount != 0;
        // Swiping moves horizontally, reversed when the image order is reversed.
        if (slideshow.swipeEnabled) {
            images.swipeBehavior = slideshow.reverseImageOrder ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
        }

        // With buttons, the images take the display area only, so that a button's tap is not theirs.
        List<ButtonOverlay> buttons = new ArrayList<ButtonOverlay>();
        // Buttons are built first because whether any exist decides how the image bounds are
        // placed below.
        addSlideshowButtons(slideshow, slideshow.portraitLayout, false, buttons);
        addSlideshowButtons(slideshow, slideshow.landscapeLayout, true, buttons);
        // displayBounds falls back to the slideshow's own bounds when the layout gives no display
        // area.
        Rect portraitDisplay = displayBounds(slideshow.portraitLayout, slideshow.portraitBounds);
        Rect landscapeDisplay = displayBounds(slideshow.landscapeLayout, slideshow.landscapeBounds);

        // State ids are the asset ids of both orientations, portrait ones first, each once; an id
        // found in only one orientation yields a state with an image there only.
        Set<String> stateIds = new LinkedHashSet<String>();
        stateIds.addAll(slideshow.portraitAssets.keySet());
        stateIds.addAll(slideshow.landscapeAssets.keySet());
        for (String stateId : stateIds) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(stateId, images);
            ImageOverlay image = new ImageOverlay(slideshow.id + "/" + stateId);
            // Without buttons, the images overlay keeps the slideshow's bounds and each image sits
            // at the display rect relative to them. With buttons, the images overlay itself moves
            // to the display rect further down, so each image fills it from (0,0). Example: a
            // slideshow at (100,200)-(500,600) with display (120,220)-(480,500) gives images at
            // (20,20)-(380,300) without buttons. With buttons, it gives images at (0,0)-(360,280)
            // inside an images overlay at (20,20)-(380,300).
            image.portraitBounds = within(portraitDisplay, buttons.isEmpty() ? slideshow.portraitBounds : portraitDisplay);
            image.landscapeBounds = within(landscapeDisplay, buttons.isEmpty() ? slideshow.landscapeBounds : landscapeDisplay);
            image.portraitAsset = slideshow.portraitAssets.get(stateId);
            image.landscapeAsset = slideshow.landscapeAssets.get(stateId);
            // An image joins a state's orientation only when it has both an asset and bounds
            // there; the state itself is added even when it stays empty.
            if (image.portraitAsset != null && image.portraitBounds != null) {
                state.portraitChildren.add(image);
            }
            if (image.landscapeAsset != null && image.landscapeBounds != null) {
                state.landscapeChildren.add(image);
            }
            images.states.put(stateId, state);
        }
        if (!images.states.isEmpty()) {
            List<MultiStateOverlay.State> states = new ArrayList<MultiStateOverlay.State>(images.states.values());
            // The default state is the first image, or the last when the order is reversed, so
            // playback starts from the end it moves away from.
            images.defaultState = slideshow.reverseImageOrder ? states.get(states.size() - 1) : states.get(0);
        }

        // A tap advances one state, backwards when the order is reversed.
        if (slideshow.tapEnabled) {
            OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            tap.target = slideshow.id;
            NextStateOverlayAction next = new NextStateOverlayAction(!slideshow.reverseImageOrder);
            next.target = slideshow.id;
            tap.action = next;
            images.bindings.add(tap);
        }
        // Auto start becomes an enter-view binding that runs a sequence: sleep for autoStartDelay,
        // then play. Example: autoStartDelay 1.5 and autoTransitionDuration 3 give a 1500 ms sleep
        // and 3000 ms between images.
        if (slideshow.autoStart) {
            OnEventOverlayBinding autoPlay = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
            autoPlay.target = slideshow.id;
            SleepOverlayAction sleep = new SleepOverlayAction();
            sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.target = slideshow.id;
            play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
            play.stopAtEnd = slideshow.autoPlayStopAtLast;
            play.reverseDirection = slideshow.reverseImageOrder;
            // Playback uses the same transition duration as manual state changes.
            play.stateTransitionDurationInMs = images.stateTransitionDuration;
            // Only a positive loopCount is copied; otherwise the play action keeps its own
            // loopCount.
            if (slideshow.loopCount > 0) {
                play.loopCount = slideshow.loopCount;
            }
            OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
            group.actions = new ArrayList<BaseOverlayAction>();
            group.actions.add(sleep);
            group.actions.add(play);
            autoPlay.action = group;
            images.bindings.add(autoPlay);
        }

        // Without buttons, the images overlay alone is the result.
        if (buttons.isEmpty()) {
            return images;
        }

        // With buttons, a holder with the slideshow's page bounds wraps the images and buttons in
        // one state named default, so they show together; the /buttons suffix keeps its id apart
        // from the images' id.
        MultiStateOverlay holder = new MultiStateOverlay(slideshow.id + "/buttons");
        copyCommon(slideshow, holder);
        // The images overlay moves to the display rect relative to the slideshow bounds, the same
        // space the buttons are placed in.
        images.portraitBounds = within(portraitDisplay, slideshow.portraitBounds);
        images.landscapeBounds = within(landscapeDisplay, slideshow.landscapeBounds);
        MultiStateOverlay.State only = new MultiStateOverlay.State("default", holder);
        // addChild places each child by its bounds; a button has bounds in one orientation only,
        // so it shows only in that orientation.
        addChild(only.portraitChildren, only.landscapeChildren, images);
        for (ButtonOverlay button : buttons) {
            addChild(only.portraitChildren, only.landscapeChildren, button);
        }
        holder.states.put(only.id, only);
        holder.defaultState = only;
        return holder;
    }

    private void addSlideshowButtons(SlideshowOverlay slideshow, SlideshowOverlay.Layout layout, boolean landscape, List<ButtonOverlay> buttons) {
        // A missing layout or button list adds nothing.
        if (layout == null || layout.buttons == null) {
            return;
        }
        // defaultId and selectedId name slideshow assets of the same orientation; an id without an
        // asset leaves that button asset null.
        Map<String, Asset> assets = landscape ? slideshow.landscapeAssets : slideshow.portraitAssets;
        for (SlideshowOverlay.Button source : layout.buttons) {
            // Button ids combine the slideshow id, the target state and the orientation, so the
            // portrait and landscape buttons for one state stay distinct.
            ButtonOverlay button = new ButtonOverlay(slideshow.id + "/" + source.targetId + (landscape ? "/landscape" : "/portrait"));
            if (landscape) {
                // Layout positions are page coordinates, made relative to the slideshow bounds of
                // the same orientation.
                button.landscapeBounds = within(source.bounds, slideshow.landscapeBounds);
                button.landscapeNormalAsset = assets.get(source.defaultId);
                button.landscapeSelectedAsset = assets.get(source.selectedId);
            } else {
                button.portraitBounds = within(source.bounds, slideshow.portraitBounds);
                button.portraitNormalAsset = assets.get(source.defaultId);
                button.portraitSelectedAsset = assets.get(source.selectedId);
            }

            OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            click.target = button.id;
            ChangeStateOverlayAction change = new ChangeStateOverlayAction();
            change.target = slideshow.id;
            change.state = source.targetId;
            // With stopEnabled, a click first stops playback and then changes state, in sequence;
            // otherwise it only changes state.
            if (source.stopEnabled) {
                StopOverlayAction stop = new StopOverlayAction();
                stop.target = slideshow.id;
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                group.actions = new ArrayList<BaseOverlayAction>();
                group.actions.add(stop);
                group.actions.add(change);
                click.action = group;
            } else {
                click.action = change;
            }
            button.bindings.add(click);

            // The button shows as selected while the slideshow is in its state.
            MatchOverlayBinding match = new MatchOverlayBinding();
            // Each button matches its own targetId, so for a given state only buttons aimed at
            // that state turn selected.
            match.target = slideshow.id;
            match.attributeToMatch = "state";
            match.valueToMatch = source.targetId;
            match.attributeToSet = "selected";
            match.valueToSetIfMatch = "true";
            match.valueToSetIfNoMatch = "false";
            button.bindings.add(match);

            buttons.add(button);
        }
    }

    private static Rect displayBounds(SlideshowOverlay.Layout layout, Rect fallback) {
        // The layout's display area is used when present; otherwise the fallback, which may itself
        // be null.
        return (layout != null && layout.displayBounds != null) ? layout.displayBounds : fallback;
    }

    /** The page rect as a rect within the container at the given page bounds. */
    private static Rect within(Rect rect, Rect container) {
        // A null rect or container leaves the rect as given, null included.
        if (rect == null || container == null) {
            return rect;
        }
        // A copy is offset so the caller's rect, often shared with the layout, is left unchanged:
        // (120,220)-(480,500) within a container at (100,200) gives (20,20)-(380,300).
        Rect moved = new Rect(rect);
        moved.offset(-container.left, -container.top);
        return moved;
    }

    private static void copyCommon(Overlay from, Overlay to) {
        // The Rect objects are shared, not copied, so both overlays point at the same bounds; code
        // that needs other bounds assigns a new Rect, as convertSlideshow does.
        to.portraitBounds = from.portraitBounds;
        to.landscapeBounds = from.landscapeBounds;
        to.contentDescriptionForAutomation = from.contentDescriptionForAutomation;
    }

    private static Rect union(List<Overlay> children, boolean landscape) {
        Rect result = null;
        for (Overlay child : children) {
            Rect bounds = landscape ? child.landscapeBounds : child.portraitBounds;
            if (bounds == null) {
                continue;
            }
            if (result == null) {
                // The first bounds are copied because Rect.union grows its receiver in place,
                // which would otherwise change a child's own bounds.
                result = new Rect(bounds);
            } else {
                result.union(bounds);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Building the article descriptor

    private ArticleDescriptor buildArticleDescriptor(ContentStack stack, File root) {
        // The folio fields are copied one to one; only the tiles, page counts, smooth-scrolling
        // flags and thumbnails are derived.
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.id = stack.id;
        descriptor.root = root;
        descriptor.targetDimensions = stack.targetDimensions;
        descriptor.formatVersion = stack.formatVersion;
        descriptor.targetViewerVersion = stack.targetViewerVersion;
        descriptor.orientations = stack.orientation;
        descriptor.title = stack.title;
        descriptor.description = stack.description;
        descriptor.author = stack.author;
        descriptor.kicker = stack.kicker;
        descriptor.hasPhoto = stack.hasPhoto;
        descriptor.hasVideo = stack.hasVideo;
        descriptor.hasAudio = stack.hasAudio;
        descriptor.hasSlideshow = stack.hasSlideshow;
        descriptor.isAdvertisement = stack.isAdvertisement;
        descriptor.hideFromToc = stack.hideFromToc;
        descriptor.tags = stack.tags;
        descriptor.intents = stack.intents;
        descriptor.otherMetadata = stack.otherMetadata;
        descriptor.lastUpdated = stack.lastUpdated;
        descriptor.isTrustedContent = stack.isTrustedContent;
        descriptor.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        descriptor.enableZooming = stack.enableZooming;
        // Only the path of the toc Uri is kept, so a toc with a scheme loses it here.
        descriptor.tocThumbnail = (stack.toc == null) ? null : stack.toc.getPath();

        // Portrait pages are narrow by wide and landscape pages wide by narrow: narrowDimension
        // 768 and wideDimension 1024 give 768x1024 and 1024x768.
        TargetDimension target = stack.targetDimensions;
        // An orientation without assets has no tiles (null) and an unknown page count (-1).
        List<Tile> portraitTiles = buildTiles(stack.portraitAssets, stack.portraitOverlays, stack.layout,
                new Dimension(target.narrowDimension, target.wideDimension), false);
        List<Tile> landscapeTiles = buildTiles(stack.landscapeAssets, stack.landscapeOverlays, stack.layout,
                new Dimension(target.wideDimension, target.narrowDimension), true);
        descriptor.portraitTiles = portraitTiles.isEmpty() ? null : portraitTiles;
        descriptor.landscapeTiles = landscapeTiles.isEmpty() ? null : landscapeTiles;
        descriptor.portraitPages = portraitTiles.isEmpty() ? -1 : portraitTiles.size();
        descriptor.landscapePages = landscapeTiles.isEmpty() ? -1 : landscapeTiles.size();
        // One layout serves both orientations.
        descriptor.portraitLayoutPolicy = stack.layout;
        descriptor.landscapeLayoutPolicy = stack.layout;
        // BOTH turns both flags on, PORTRAIT_ONLY or LANDSCAPE_ONLY turns on one, and any other
        // value leaves both false.
        descriptor.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        descriptor.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        // The article's thumbnails are the browse thumbnails of the first tile in each
        // orientation.
        descriptor.portraitThumbnail = firstThumbnail(portraitTiles);
        descriptor.landscapeThumbnail = firstThumbnail(landscapeTiles);
        return descriptor;
    }

    /**
     * Lays the assets out one after another along the layout direction. A paginated PDF gives one
     * tile per page, each with the asset's thumbnail behind it; its page count is its size along
     * the layout divided by the page size. Each overlay is put on every tile it overlaps.
     */
    private List<Tile> buildTiles(List<ContentStackAsset> assets, List<Overlay> overlays, LayoutType layout, Dimension pageSize, boolean landscape) {
        List<Tile> tiles = new ArrayList<Tile>();
        // No asset list gives no tiles, which buildArticleDescriptor reports as null tiles and -1
        // pages.
        if (assets == null) {
            return tiles;
        }
        // Any layout other than VERTICAL lays the tiles out left to right.
        boolean vertical = layout == LayoutType.VERTICAL;
        // offset is the running position along the layout axis, so each tile starts where the
        // previous one ended.
        int offset = 0;
        for (ContentStackAsset stackAsset : assets) {
            AssetRendition content = stackAsset.content;
            if (content == null) {
                // An asset without content gets no tile and takes no space.
                continue;
            }
            Asset thumbnail = createAsset(stackAsset.thumbnail);
            Asset scrubber = createAsset(stackAsset.scrubber);
            // Content without width and height counts as exactly one page.
            Dimension size = (content.size != null) ? content.size : pageSize;

            if (content.paginated && content.type == AssetType.PDF) {
                // The page count is the content's length along the layout divided by the page
                // length, rounded to the nearest whole number and at least 1. Example with
                // 1024-high pages in vertical layout: 3072 gives 3, 2500 gives round(2.44) = 2,
                // and 300 gives 0, then 1.
                int pages = vertical ? Math.round((float) size.height / pageSize.height) : Math.round((float) size.width / pageSize.width);
                pages = Math.max(1, pages);
                for (int page = 0; page < pages; page++) {
                    // Each page becomes its own PdfAsset over the same source, with the page index
                    // and the page size rather than the content size.
                    Asset pageAsset = new PdfAsset(content.source, page, pageSize);
                    // Tile indexes come from the list size, so they run on without gaps across all
                    // assets; every page tile gets the asset's thumbnail, but only the first
                    // page's tile gets the scrubber.
                    tiles.add(new Tile(tiles.size(), pageAsset, tileBounds(offset, pageSize, vertical),
                            thumbnail, page == 0 ? scrubber : null));
                    offset += vertical ? pageSize.height : pageSize.width;
                }
            } else {
                // Non-paginated content is one tile of its own size, which can be longer than a
                // page.
                Asset asset = createAsset(content.type, content.source, 0, size);
                tiles.add(new Tile(tiles.size(), asset, tileBounds(offset, size, vertical), thumbnail, scrubber));
                offset += vertical ? size.height : size.width;
            }
        }

        // Overlay bounds live in the same laid-out space as tile bounds, and an overlay goes on
        // every tile it overlaps, so one spanning a page break sits on both tiles. Rect.intersects
        // needs a real overlap; rects that only touch at an edge do not count.
        if (overlays != null) {
            for (Overlay overlay : overlays) {
                // Null bounds mean the overlay has no place in this orientation, so it joins no
                // tile.
                Rect bounds = landscape ? overlay.landscapeBounds : overlay.portraitBounds;
                for (Tile tile : tiles) {
                    if (bounds != null && Rect.intersects(tile.bounds, bounds)) {
                        tile.overlays.add(overlay);
                    }
                }
            }
        }
        return tiles;
    }

    private static Rect tileBounds(int offset, Dimension size, boolean vertical) {
        // Offset 1024 with a 768x1024 size gives (0,1024)-(768,2048) when vertical and
        // (1024,0)-(1792,1024) when horizontal.
        return vertical ? new Rect(0, offset, size.width, offset + size.height)
                : new Rect(offset, 0, offset + size.width, size.height);
    }

    private static String firstThumbnail(List<Tile> tiles) {
        // The result is null when there are no tiles or the first tile has no browse thumbnail;
        // otherwise only the Uri's path is returned.
        if (!tiles.isEmpty() && tiles.get(0).browseThumbnail != null) {
            return tiles.get(0).browseThumbnail.uri.getPath();
        }
        return null;
    }

    private static Asset createAsset(AssetRendition rendition) {
        // A rendition without a source gives no asset, so a tile may carry a null thumbnail or
        // scrubber.
        return (rendition == null || rendition.source == null) ? null : createAsset(rendition.type, rendition.source, 0, rendition.size);
    }

    private static Asset createAsset(AssetType type, Uri uri, int pageIndex, Dimension size) {
        // PDF and HTML get their own asset classes and every other type becomes a raster asset;
        // the page index reaches only PdfAsset.
        switch (type) {
            case PDF:
                return new PdfAsset(uri, pageIndex, size);
            case HTML:
                return new HtmlAsset(uri, size);
            default:
                return new RasterAsset(uri, size);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Attribute and element helpers

    private static String attr(XmlPullParser p, String name) {
        // Only attributes without a namespace are read, and a missing one gives null.
        return p.getAttributeValue(null, name);
    }

    private static String string(XmlPullParser p, String name, String defaultValue) {
        String value = attr(p, name);
        return (value == null) ? defaultValue : value;
    }

    private static boolean bool(XmlPullParser p, String name, boolean defaultValue) {
        // The text goes to the base class's convertToBoolean together with defaultValue.
        return convertToBoolean(attr(p, name), defaultValue);
    }

    private static int integer(XmlPullParser p, String name, int defaultValue) {
        String value = attr(p, name);
        // The text is trimmed before parsing; a non-integer such as 1.5 throws
        // NumberFormatException, which readArticleFolioXml reports as FolioReaderException.
        return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }

    private static float floating(XmlPullParser p, String name, float defaultValue) {
        String value = attr(p, name);
        // The text is trimmed before parsing, and a non-number throws NumberFormatException.
        return (value == null) ? defaultValue : Float.parseFloat(value.trim());
    }

    /**
     * "#RRGGBB" (opaque) or "#AARRGGBB".
     */
    private static int color(XmlPullParser p, String name, int defaultValue) {
        String value = attr(p, name);
        if (value == null) {
            return defaultValue;
        }
        // The leading # is optional. Parsing as a long lets eight digits above 0x7FFFFFFF through,
        // and the final cast keeps the low 32 bits as the ARGB int.
        String hex = value.startsWith("#") ? value.substring(1) : value;
        long color = Long.parseLong(hex, 16);
        // Six digits get an opaque alpha, so #FF8800 becomes 0xFFFF8800, and eight digits keep
        // their own. The length check runs after parsing, so FFF parses and is then refused, while
        // non-hex text fails earlier with NumberFormatException.
        if (hex.length() == 6) {
            color |= 0xFF000000L;
        } else if (hex.length() != 8) {
            throw new IllegalArgumentException("Unknown colour " + value);
        }
        return (int) color;
    }

    private static Dimension dimension(XmlPullParser p) {
        String width = attr(p, "width");
        String height = attr(p, "height");
        // Both sides are needed; one alone counts as no size.
        if (width == null || height == null) {
            return null;
        }
        return new Dimension(Integer.parseInt(width.trim()), Integer.parseInt(height.trim()));
    }

    /**
     * Reads x, y, width and height of the current element and moves to its END_TAG.
     */
    private static Rect readRect(XmlPullParser p) throws XmlPullParserException, IOException {
        // Missing values count as 0, and width and height become right and bottom: x=10, y=20,
        // width=100, height=50 give (10,20)-(110,70).
        int x = integer(p, "x", 0);
        int y = integer(p, "y", 0);
        int width = integer(p, "width", 0);
        int height = integer(p, "height", 0);
        skipTag(p);
        return new Rect(x, y, x + width, y + height);
    }

    private static Uri uri(XmlPullParser p, String name, File root) {
        return resolve(attr(p, name), root);
    }

    /**
     * A value with a scheme is taken as it is; anything else is a path under the root folder.
     */
    private static Uri resolve(String value, File root) {
        if (value == null) {
            return null;
        }
        Uri parsed = Uri.parse(value);
        // A value such as images/a.png has no scheme and becomes a file Uri for that path under
        // root; values with http:, navto: or another scheme come back as parsed.
        if (parsed.getScheme() != null) {
            return parsed;
        }
        return Uri.fromFile(new File(root, value));
    }
}
