/*
 * Runs articles of the test folio through FolioXmlReader, taken from the application graph, and
 * checks the ArticleDescriptor it builds. Each article folder is found on the classpath by
 * article(), and read() opens that folder's Folio.xml. The same folder is passed as the base that
 * relative asset names resolve against. byId indexes a tile's overlays so checks can pick them by
 * id. The last test feeds inline XML and expects FolioReaderException.
 */
package pl.welnelix.gdynia.android.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.foliomodel.AudioOverlay;
import pl.welnelix.gdynia.android.foliomodel.ButtonOverlay;
import pl.welnelix.gdynia.android.foliomodel.ChangeStateOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.HtmlAsset;
import pl.welnelix.gdynia.android.foliomodel.HyperlinkOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImageOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImagePanOverlay;
import pl.welnelix.gdynia.android.foliomodel.ImageSequenceOverlay;
import pl.welnelix.gdynia.android.foliomodel.MatchOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.MultiStateOverlay;
import pl.welnelix.gdynia.android.foliomodel.NextStateOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.OnEventOverlayBinding;
import pl.welnelix.gdynia.android.foliomodel.OpenLinkAction;
import pl.welnelix.gdynia.android.foliomodel.Overlay;
import pl.welnelix.gdynia.android.foliomodel.OverlayActionGroup;
import pl.welnelix.gdynia.android.foliomodel.PanoramaOverlay;
import pl.welnelix.gdynia.android.foliomodel.PauseOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.PdfAsset;
import pl.welnelix.gdynia.android.foliomodel.PlaySlideshowOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.RasterAsset;
import pl.welnelix.gdynia.android.foliomodel.ResetOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.ScrollableFrameOverlay;
import pl.welnelix.gdynia.android.foliomodel.SetPropertyOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.SleepOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StartOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.StopOverlayAction;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.foliomodel.VideoOverlay;
import pl.welnelix.gdynia.android.foliomodel.WebviewOverlay;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;

/**
 * The articles of the test folio (src/test/resources/content/testfolio) read as an installed
 * article is read: its Folio.xml against the folder it was unpacked to.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {

    @Test
    public void readsPagesAndAnOverlayOfEachKind() throws Exception {
        // The folder serves both as the input location and as the expected parent of every asset
        // URI checked below.
        File root = article("pages");
        ArticleDescriptor pages = read(root);

        assertEquals(2, pages.portraitTiles.size());
        // Rect takes left, top, right, bottom. The second portrait tile starts at x 768, where a
        // 768-wide first tile ends, and spans the full 1024 height.
        assertEquals(new Rect(768, 0, 1536, 1024), pages.portraitTiles.get(1).bounds);
        Tile first = pages.portraitTiles.get(0);
        assertTrue(first.content instanceof RasterAsset);
        // Relative asset names in the XML become file URIs under the article folder.
        assertEquals(Uri.fromFile(new File(root, "page.png")), first.content.uri);
        assertNotNull(first.browseThumbnail);
        assertEquals(1, pages.landscapeTiles.size());

        Map<String, Overlay> overlays = byId(first.overlays);
        // Image overlays are checked by their portrait asset, resolved against the same folder as
        // tile content.
        assertEquals(Uri.fromFile(new File(root, "red.png")), ((ImageOverlay) overlays.get("img1")).portraitAsset.uri);

        HyperlinkOverlay link = (HyperlinkOverlay) overlays.get("link1");
        // A navto link is kept as the parsed URI and is not resolved against the folder, unlike
        // asset names.
        assertEquals(Uri.parse("navto://webpage"), link.uri);
        assertEquals(Uri.fromFile(new File(root, "green.png")), link.downStateAssetUri);

        ButtonOverlay button = (ButtonOverlay) overlays.get("btn1");
        assertNotNull(button.portraitDownAsset);
        // Bindings keep document order: index 0 is the click, 1 the second event binding and 2 the
        // state match.
        OnEventOverlayBinding click = (OnEventOverlayBinding) button.bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
        // A binding's action can be a group whose actions may themselves be groups, as the
        // parallel group nested at index 2 shows.
        OverlayActionGroup sequence = (OverlayActionGroup) click.action;
        assertEquals(OverlayActionGroup.Type.SEQUENCE, sequence.type);
        ChangeStateOverlayAction change = (ChangeStateOverlayAction) sequence.actions.get(0);
        assertEquals("ms1", change.target);
        assertEquals("s2", change.state);
        // The sleep step carries its pause in milliseconds, 10 here.
        assertEquals(10, ((SleepOverlayAction) sequence.actions.get(1)).timeInMs);
        OverlayActionGroup parallel = (OverlayActionGroup) sequence.actions.get(2);
        assertEquals(OverlayActionGroup.Type.PARALLEL, parallel.type);
        assertTrue(parallel.actions.get(0) instanceof NextStateOverlayAction);
        assertTrue(parallel.actions.get(1) instanceof StartOverlayAction);
        assertEquals("visible", ((SetPropertyOverlayAction) parallel.actions.get(2)).propertyName);
        // The second binding's group holds five actions, checked by position 0 to 4.
        List<?> doubleClick = ((OverlayActionGroup) ((OnEventOverlayBinding) button.bindings.get(1)).action).actions;
        assertTrue(doubleClick.get(0) instanceof PauseOverlayAction);
        assertTrue(doubleClick.get(1) instanceof StopOverlayAction);
        assertTrue(doubleClick.get(2) instanceof ResetOverlayAction);
        assertEquals(100, ((PlaySlideshowOverlayAction) doubleClick.get(3)).delayInMs);
        OpenLinkAction open = (OpenLinkAction) doubleClick.get(4);
        // Both flags must be true, so the link opens inside the app after a confirmation.
        assertTrue(open.requestConfirmation && open.openInApp);
        // The match binding compares against state "s2", the same state the click sequence
        // switches ms1 to.
        assertEquals("s2", ((MatchOverlayBinding) button.bindings.get(2)).valueToMatch);

        // A container with states becomes a multi-state overlay showing the children of each state.
        MultiStateOverlay multiState = (MultiStateOverlay) overlays.get("ms1");
        // The default state is "s1", while the test reads the children of "s2" by key from the
        // states map.
        assertEquals("s1", multiState.defaultState.id);
        assertEquals("ms1b", multiState.states.get("s2").portraitChildren.get(0).id);
        assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, multiState.swipeBehavior);

        // A slideshow with buttons: its images and its buttons under one holder, placed within the slideshow.
        MultiStateOverlay holder = (MultiStateOverlay) overlays.get("slides1/buttons");
        List<Overlay> shown = holder.defaultState.portraitChildren;
        // The holder's default state shows the slideshow first and its button second.
        MultiStateOverlay slides = (MultiStateOverlay) shown.get(0);
        assertEquals("r", slides.defaultState.id);
        // A slide image's bounds start at 0,0, so they are relative to the slideshow, not to the
        // page.
        assertEquals(new Rect(0, 0, 100, 80), slides.states.get("g").portraitChildren.get(0).portraitBounds);
        assertTrue(shown.get(1) instanceof ButtonOverlay);

        assertEquals(Uri.fromFile(new File(root, "web.html")), ((WebviewOverlay) overlays.get("web1")).uri);
        assertEquals(Uri.fromFile(new File(root, "clip.mp4")), ((VideoOverlay) overlays.get("video1")).uri);
        AudioOverlay audio = (AudioOverlay) overlays.get("audio1");
        assertEquals(Uri.fromFile(new File(root, "sound.wav")), audio.uri);
        assertEquals(1, audio.portraitPauseAssets.size());
        ImagePanOverlay pan = (ImagePanOverlay) overlays.get("pan1");
        // The delta of 0 makes this an exact match, so the anchor x must be 0.5 exactly.
        assertEquals(0.5f, pan.anchorPoint.x, 0f);
        // The initial viewport is read as a Rect in the same left, top, right, bottom form.
        assertEquals(new Rect(0, 0, 100, 100), pan.portraitInitialViewport);
        assertEquals(3, ((ImageSequenceOverlay) overlays.get("seq1")).portraitAssets.size());
        ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlays.get("frame1");
        assertTrue(frame.allowVerticalScroll);
        assertEquals("frame1img", frame.portraitChildren.get(0).id);

        // The panorama lies on the second page only; landscape shows what has landscape bounds.
        PanoramaOverlay panorama = (PanoramaOverlay) byId(pages.portraitTiles.get(1).overlays).get("pano1");
        // Index 5 of the panorama asset array must be filled.
        assertNotNull(panorama.portraitAssets[5]);
        // Only overlays with landscape bounds reach the landscape tile, here img1 and btn1.
        assertEquals(byId(pages.landscapeTiles.get(0).overlays).keySet(), new java.util.HashSet<>(java.util.Arrays.asList("img1", "btn1")));
    }

    @Test
    public void readsPdfAndHtmlArticles() throws Exception {
        ArticleDescriptor pdf = read(article("pdfpage"));
        assertTrue(pdf.portraitTiles.get(0).content instanceof PdfAsset);
        // An article without landscape content has null landscape tiles, not an empty list, and a
        // landscape page count of -1.
        assertNull(pdf.landscapeTiles);
        assertEquals(Integer.valueOf(-1), pdf.landscapePages);

        File root = article("webpage");
        ArticleDescriptor html = read(root);
        assertTrue(html.portraitTiles.get(0).content instanceof HtmlAsset);
        // The HTML article's landscape tile points at the same folder's index.html.
        assertEquals(Uri.fromFile(new File(root, "index.html")), html.landscapeTiles.get(0).content.uri);
    }

    @Test
    public void refusesAFolioXmlItCannotPlace() throws Exception {
        // The first XML has no targetDimensions. The second has them but names an overlay type the
        // reader does not know.
        assertRefused("<folio id=\"x\"><portraitAssets/></folio>");
        assertRefused("<folio id=\"x\" targetDimensions=\"1024x768\"><overlays><overlay type=\"hologram\" id=\"h\"/></overlays></folio>");
    }

    private static void assertRefused(String xml) throws Exception {
        try {
            // The base folder here is only used for resolving names, since the XML comes from the
            // string. The third argument matches the one read() passes.
            reader().readArticleFolioXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new File("/tmp"), false);
            // The test fails only if the reader returns. Any FolioReaderException counts as the
            // refusal.
            fail("read: " + xml);
        } catch (FolioReaderException expected) {
            // refused
        }
    }

    private static FolioXmlReader reader() {
        return MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);
    }

    private static ArticleDescriptor read(File root) throws Exception {
        // Every file-based read goes through the article folder's Folio.xml, with the folder given
        // again as the resolution base.
        return reader().readArticleFolioXml(new FileInputStream(new File(root, "Folio.xml")), root, false);
    }

    private static File article(String name) throws Exception {
        // The resource path is taken from the classpath root. Converting it to a File requires the
        // resources to lie on the file system.
        return new File(FolioXmlReaderTest.class.getResource("/content/testfolio/articles/" + name).toURI());
    }

    private static Map<String, Overlay> byId(List<Overlay> overlays) {
        // A duplicate id would keep only the later overlay, so each test article must give its
        // overlays distinct ids.
        Map<String, Overlay> map = new HashMap<>();
        for (Overlay overlay : overlays) {
            map.put(overlay.id, overlay);
        }
        return map;
    }
}
