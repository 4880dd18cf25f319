/*
 * Drives an article's pages with simulated drags, flicks and pinches and checks where the scroll
 * view ends up. Each test opens a fresh ReadingScreen on a test folder, takes the inner
 * ScrollView2D, and reads its scroll offset and content width after each gesture. Because
 * ReadingScreen.drag and pinch run the looper and draw frames before returning, every assertion
 * sees the settled result rather than a position mid-animation.
 */
package pl.welnelix.gdynia.android.folioview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.welnelix.gdynia.android.folioview.view.ScrollView2D;

/**
 * An article's pages on the reading screen, in the scroll view that ArticleContentViewController
 * sets up: three 768 pixel pages side by side, snapping page by page, and zoom within limits. The
 * screen is one page wide, so the article shows at scale 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
public class ArticleScrollTest {

    /** The article's scroll view: the one inside the folio's. */
    private static ScrollView2D articleScrollView(ReadingScreen screen) {
        // find walks the view tree depth-first and lists outer views first, so index 0 is the
        // outer scroll view and index 1 is the first one nested inside it.
        return screen.find(ScrollView2D.class).get(1);
    }

    @Test
    public void dragsAndFlicksSettleOnAPageAndTheArticleFollows() throws Exception {
        ReadingScreen screen = ReadingScreen.open("pages");
        ScrollView2D pages = articleScrollView(screen);

        // A slow drag settles on the nearest page, and moves along the pages only.
        screen.drag(600, 500, 300, 520, 200);
        // This drag moves 300 pixels left, which is less than half of the 768 pixel page (384), so
        // the view settles back on page 0. At 200 pixels a second the drag is slower than the 1000
        // threshold in drag, so no fling occurs.
        assertEquals(0, pages.getScrollX());
        screen.drag(600, 500, 100, 540, 200);
        // This drag moves 500 pixels left, which is more than 384, so the view settles on page 1
        // at 1 × 768. The 40 pixels of vertical movement leave scrollY at 0.
        assertEquals(768, pages.getScrollX());
        assertEquals(0, pages.getScrollY());
        assertEquals(1, screen.article.getScrollPosition().getFocusIndex());

        // A flick brings the next page.
        screen.drag(500, 500, 350, 500, 3000);
        // This drag covers only 150 pixels, well under half a page, but its speed of 3000 counts
        // as a fling and still advances one page, to 2 × 768 = 1536.
        assertEquals(1536, pages.getScrollX());
        assertEquals(2, screen.article.getScrollPosition().getFocusIndex());

        // The last page goes no further.
        screen.drag(600, 500, 100, 500, 200);
        // Three pages of 768 on a 768 pixel screen give a largest scroll offset of 2304 − 768 =
        // 1536, so a further drag leaves both the offset and the focus index where they were.
        assertEquals(1536, pages.getScrollX());
        assertEquals(2, screen.article.getScrollPosition().getFocusIndex());
    }

    @Test
    public void aPinchZoomsUpToFourTimesAndBackDownToTheDefaultSize() throws Exception {
        ReadingScreen screen = ReadingScreen.open("pages");
        ScrollView2D pages = articleScrollView(screen);

        // Each pinch widens the span from 100 to 600 pixels, a factor of 6, so two pinches would
        // ask for 36 times the size; the assertion below shows the zoom stops at 4.
        screen.pinch(384, 500, 100, 600);
        screen.pinch(384, 500, 100, 600);
        // 2304 is the three pages of 768 side by side, so 4 × 2304 is the largest zoom.
        assertEquals(4 * 2304, pages.getContentView().getWidth());

        screen.pinch(384, 500, 600, 100);
        screen.pinch(384, 500, 600, 100);
        // Two pinches that narrow the span from 600 to 100 bring the width back to scale 1 and go
        // no lower, and the horizontal offset returns to 0.
        assertEquals(2304, pages.getContentView().getWidth());
        assertEquals(0, pages.getScrollX());
    }

    @Test
    public void aWebArticleDoesNotZoom() throws Exception {
        ReadingScreen screen = ReadingScreen.open("states");
        ScrollView2D page = articleScrollView(screen);

        screen.pinch(384, 700, 100, 600);
        // The "states" folder's single page keeps its 768 pixel width after a pinch that would
        // zoom a page article sixfold.
        assertEquals(768, page.getContentView().getWidth());
    }
}
