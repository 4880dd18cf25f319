/*
 * Exercises each overlay kind on the test folio's first page and observes the results a reader
 * would see. @Before opens the folio from the server rule through the ReadingScreen helpers,
 * except in tests that first edit Folio.xml and then open it themselves. Tests look overlays up by
 * id, drive them with tap and drag, and poll with waitFor. They read effects from pixels drawn
 * into a bitmap, the visible state child, player states, started intents and analytics hits.
 * Native graphics mode is needed so drawing produces real pixel values to compare.
 */
package pl.welnelix.gdynia.android.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.welnelix.gdynia.android.testing.ReadingScreen.drag;
import static pl.welnelix.gdynia.android.testing.ReadingScreen.edit;
import static pl.welnelix.gdynia.android.testing.ReadingScreen.get;
import static pl.welnelix.gdynia.android.testing.ReadingScreen.openTestFolio;
import static pl.welnelix.gdynia.android.testing.ReadingScreen.overlay;
import static pl.welnelix.gdynia.android.testing.ReadingScreen.releaseDatabase;
import static pl.welnelix.gdynia.android.testing.ReadingScreen.tap;
import static pl.welnelix.gdynia.android.testing.ReadingScreen.waitFor;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.adobe.adms.measurement.ADMS_Measurement;

import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.content.AssetView;
import pl.welnelix.gdynia.android.content.MediaPlaybackManager;
import pl.welnelix.gdynia.android.content.delegates.IPlayable;
import pl.welnelix.gdynia.android.content.overlays.web.WebOverlayView;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.folioview.model.FolioViewModel;
import pl.welnelix.gdynia.android.folioview.view.ScrollView2D;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;
import pl.welnelix.gdynia.android.utils.PreferencesService;
import pl.welnelix.gdynia.android.testing.StandInServerRule;

/**
 * The overlays of the test folio's first page, each as OverlayFactory builds it from Folio.xml,
 * on the reading screen a reader reaches: downloaded from the servers' stand-in, opened from the
 * library, touched through the activity. The screen is the folio's portrait size, so a page
 * pixel is a screen pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
public class OverlaysTest {

    /**
     * Exact ARGB values that pixel reads are compared with; the test folio's assets must draw
     * these colours.
     */
    private static final int RED = 0xFFE61E1E;
    private static final int BLUE = 0xFF1E1EE6;
    private static final int GREEN = 0xFF1EC81E;

    @Rule public final StandInServerRule _server = new StandInServerRule();
    @Rule public final FreshDatabaseRule _database = new FreshDatabaseRule();
    @Rule public final TestName _name = new TestName();

    private FolioActivity _activity;

    /**
     * The folio is skipped when the method name contains "background", "Web" or "ByAButton". For
     * example, backgroundAudioHas… contains "background", anAutoStartingWebOverlay… contains "Web"
     * and aVideoStartedByAButton… contains "ByAButton". Renaming a test can therefore change
     * whether it gets an opened folio.
     */
    @Before
    public void openTheTestFolio() throws Exception {
        // The device's media player knows every clip: one second long, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Tests that change the folio first open it themselves.
        if (!_name.getMethodName().contains("background") && !_name.getMethodName().contains("Web")
                && !_name.getMethodName().contains("ByAButton")) {
            _activity = openTestFolio(_server).get();
        }
    }

    @After
    public void releaseTheDatabase() {
        // Runs after every test, whether or not the folio was opened in @Before.
        releaseDatabase();
    }

    /** Runs the commands started for the background audio service, as the system would. */
    private ServiceController<BackgroundAudioService> runAudioService(ServiceController<BackgroundAudioService> service) {
        // Pass null the first time to have the service built from the first started intent, then
        // pass the returned controller back in.
        Intent intent;
        // Each call takes the next recorded started-service intent, so the loop stops once all
        // pending starts have been handled.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Every service started during these tests must be the background audio service.
            assertEquals(BackgroundAudioService.class.getName(), intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(BackgroundAudioService.class, intent).create();
            }
            // Flags 0 and start id 1 for every drained intent; the main looper is idled afterwards
            // so posted work from the commands runs.
            service.withIntent(intent).startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper();
        // Stays null if nothing was started and no controller was passed in.
        return service;
    }

    /** The colour in the middle of the view as it draws itself. */
    private static int colour(View view) {
        // For a 100-pixel-wide view the x read is 50.
        return colour(view, view.getWidth() / 2, view.getHeight() / 2);
    }

    private static int colour(View view, int x, int y) {
        // Draws the view into a bitmap of its own size; a view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** The index of the one visible state of a multi-state overlay. */
    private static int shownState(ViewGroup overlay) {
        // Returns the position of the last visible StateView among all children, or -1 if none is
        // visible.
        int shown = -1;
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof StateView && overlay.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown = i;
            }
        }
        return shown;
    }

    @Test
    public void anImageOverlayDrawsItsAssetInItsBounds() throws Exception {
        ImageOverlayView image = overlay(_activity, "img1", ImageOverlayView.class);
        int[] at = new int[2];
        image.getLocationOnScreen(at);

        // At mdpi and portrait size, 10 and 100 here are page pixels from Folio.xml.
        assertEquals(10, at[0]);
        assertEquals(10, at[1]);
        assertEquals(100, image.getWidth());
        // The image may draw later than the view appears, so the colour is polled.
        waitFor("the red image", () -> colour(image) == RED);
    }

    @Test
    public void aHyperlinkShowsItsUpImageAndATapFollowsItsNavtoLink() throws Exception {
        ButtonOverlayView link = overlay(_activity, "link1", ButtonOverlayView.class);
        waitFor("the up image", () -> colour(link) == BLUE);

        tap(_activity, link);

        Folio folio = get(FolioViewModel.class).getCurrentFolio();
        // Focus index 2 is the folio's third article, which the link should bring into view.
        waitFor("the webpage article in focus", () -> folio.getScrollPosition().getFocusIndex() == 2);
    }

    @Test
    public void aButtonTapRunsItsClickActionsAndItsMatchBindingKeepsItPressed() throws Exception {
        ButtonOverlayView button = overlay(_activity, "btn1", ButtonOverlayView.class);
        MultiStateOverlayView states = overlay(_activity, "ms1", MultiStateOverlayView.class);
        ImageSequenceOverlayView sequence = overlay(_activity, "seq1", ImageSequenceOverlayView.class);
        waitFor("the sequence's first frame", () -> colour(sequence) == RED);
        assertEquals(0, shownState(states));
        assertFalse(button.isPressed());
        get(PreferencesService.class).setBoolean(R.string.key_analyticsEnabled, true);
        ADMS_Measurement sdk = ADMS_Measurement.sharedInstance(_activity);
        int before = sdk.getHits().size();

        tap(_activity, button);

        // The click's sequence begins with changeState ms1 to s2; the match binding on ms1's
        // state keeps the button pressed.
        waitFor("state s2", () -> shownState(states) == 1);
        waitFor("the button pressed", button::isPressed);
        // Its start (stopAtEnd) plays seq1 once through and stops it on its last frame.
        waitFor("the sequence's last frame", () -> colour(sequence) == BLUE);
        // About 600 ms of both real and looper time in 20 ms steps; the sequence must show its
        // last frame at every step and not start again.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            assertEquals(BLUE, colour(sequence));
        }
        // With tracking agreed to, the tap is the user's start of the button overlay.
        waitFor("the overlay start at the analytics SDK", () -> {
            for (ADMS_Measurement.Hit hit : sdk.getHits().subList(before, sdk.getHits().size())) {
                if (hit.linkName != null && hit.linkName.startsWith("Overlay Started")) return true;
            }
            return false;
        });

    }

    @Test
    public void aSlideshowPlaysInItsBoundsTurnsOnItsButtonASwipeOrATapAndAMultiStateOverlayTurnsOnASwipe() throws Exception {
        MultiStateOverlayView slides = overlay(_activity, "slides1", MultiStateOverlayView.class);
        MultiStateOverlayView states = overlay(_activity, "ms1", MultiStateOverlayView.class);
        // The multi-state overlay starts on its first state, so the swipe later must move it to 1.
        assertEquals(0, shownState(states));

        // autoStart: the slideshow steps from its first image to its second.
        waitFor("the slideshow's second image", () -> shownState(slides) == 1);

        // Its picture and its button lie where the folio's slideshow layout puts them on the page;
        // the button shows its picture and stops the play, a swipe and a tap turn it.
        ButtonOverlayView button = overlay(_activity, "slides1/g/portrait", ButtonOverlayView.class);
        // The picture starts at y 10 and is 80 high, so it ends at 90, exactly where the button
        // begins.
        assertEquals(450, location(button)[0]);
        assertEquals(90, location(button)[1]);
        tap(_activity, button);
        ImageOverlayView picture = overlay(_activity, "slides1/g", ImageOverlayView.class);
        assertEquals(450, location(picture)[0]);
        assertEquals(10, location(picture)[1]);
        assertEquals(80, picture.getHeight());
        // (500, 50) on the screen lies inside the picture: 50 px right of its left edge at 450 and
        // between its top 10 and bottom 90.
        waitFor("the green picture on the screen", () -> colour(_activity.getWindow().getDecorView(), 500, 50) == GREEN);
        drag(_activity, slides, -60, 0);
        // At the second image, the -60 px swipe brings back the first, and the tap after it steps
        // forward again.
        waitFor("the slideshow's first image", () -> shownState(slides) == 0);
        tap(_activity, slides);
        waitFor("the slideshow's second image again", () -> shownState(slides) == 1);

        // overlayEvents: a horizontal swipe changes the state.
        drag(_activity, states, -80, 0);
        waitFor("state s2", () -> shownState(states) == 1);
    }

    @Test
    public void aBriskSwipeOnASlideshowOrAnImageSequenceTurnsItAndNotThePageButBesideThemTurnsThePage() throws Exception {
        MultiStateOverlayView slides = overlay(_activity, "slides1", MultiStateOverlayView.class);
        ImageSequenceOverlayView sequence = overlay(_activity, "seq1", ImageSequenceOverlayView.class);
        waitFor("the slideshow's second image", () -> shownState(slides) == 1);
        waitFor("the sequence's first frame", () -> colour(sequence) == RED);
        View screen = _activity.getWindow().getDecorView();
        Article pages = get(FolioViewModel.class).getCurrentFolio().getArticles().get(0);

        // 120 px in 0.2 s is a fling; drawing the screen runs a page's snap. The sequence's three
        // frames go round in its 100 px, so 90 px turns it by two frames, not back to the first.
        drag(_activity, slides, -120, 0);
        drag(_activity, sequence, -90, 0);
        waitFor("the slideshow's first image", () -> shownState(slides) == 0);
        waitFor("another frame", () -> colour(sequence) != RED);
        // The pixel is discarded; the call is made only for the drawing.
        colour(screen);
        // The slideshow still at x 450 and focus still 0 show that the swipes moved the overlays
        // and not the page.
        assertEquals(450, location(slides)[0]);
        assertEquals(0, pages.getScrollPosition().getFocusIndex());

        drag(_activity, screen, -120, 0);
        // Each poll draws the screen before reading the focus, and a fully transparent pixel (0)
        // would mean nothing was drawn.
        waitFor("the next page", () -> colour(screen) != 0 && pages.getScrollPosition().getFocusIndex() == 1);
    }

    @Test
    public void anAutoStartingWebOverlayLoadsItsPageAndShows() throws Exception {
        // Adds autoStart to web1 in the server's copy of Folio.xml before the folio is downloaded
        // and opened.
        edit(_server, "testfolio/articles/pages/Folio.xml",
                "id=\"web1\"", "id=\"web1\" autoStart=\"true\"");
        _activity = openTestFolio(_server).get();
        // The lookup is retried through waitFor, which hands back the view it found.
        WebOverlayView web = waitFor("web1", () -> find(_activity.getWindow().getDecorView(), WebOverlayView.class));
        String url = waitFor("the page", () -> shadowOf(web).getLastLoadedUrl());
        assertTrue(url, url.startsWith("file:") && url.contains("web.html"));

        // The shadow WebView does not load pages, so the test reports the finished load itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        waitFor("the web overlay shown", () -> web.isShown());
    }

    @Test
    public void aVideoPlaysInItsFrameAndItsControlsOpenItFullscreen() throws Exception {
        VideoOverlayView video = overlay(_activity, "video1", VideoOverlayView.class);
        // The player is the CustomVideoView inside the overlay's view tree.
        CustomVideoView player = find(video, CustomVideoView.class);

        tap(_activity, video);
        waitFor("the video playing", () -> player.getState() == CustomVideoView.State.PLAYING);

        CustomVideoControls controls = find(video, CustomVideoControls.class);
        controls.findViewById(R.id.fullscreen_button).performClick();
        // The started intent is polled for, then the test builds that activity from it, as the
        // system would.
        Intent fullscreen = waitFor("the fullscreen player", () -> shadowOf(_activity).getNextStartedActivity());
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());

        FullscreenVideoActivity activity = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup().get();
        CustomVideoView fullscreenPlayer = (CustomVideoView) activity.findViewById(R.id.fullscreenVideo);
        waitFor("the fullscreen video playing", () -> fullscreenPlayer.getState() == CustomVideoView.State.PLAYING);
    }

    @Test
    public void aVideoStartedByAButtonPlaysToItsEndBeforeTheButtonsSequenceGoesOn() throws Exception {
        // Puts a start of video1 before the button's changeState, so the state may change only
        // after the video.
        edit(_server, "testfolio/articles/pages/Folio.xml",
                "<changeState target=\"ms1\" state=\"s2\"/>", "<start target=\"video1\"/><changeState target=\"ms1\" state=\"s2\"/>");
        _activity = openTestFolio(_server).get();
        CustomVideoView player = find(overlay(_activity, "video1", VideoOverlayView.class), CustomVideoView.class);
        MultiStateOverlayView states = overlay(_activity, "ms1", MultiStateOverlayView.class);

        tap(_activity, overlay(_activity, "btn1", ButtonOverlayView.class));
        waitFor("the video playing", () -> player.getState() == CustomVideoView.State.PLAYING);
        // The video plays while the state is still the first one.
        assertEquals(0, shownState(states));
        // The one-second clip ends and hides the video; the sequence then goes on.
        waitFor("state s2", () -> shownState(states) == 1);
    }

    @Test
    public void anAudioOverlayPlaysAndPausesOnATapAndOnNoisyOutput() throws Exception {
        AudioOverlayView audio = overlay(_activity, "audio1", AudioOverlayView.class);
        MediaPlaybackManager media = get(MediaPlaybackManager.class);

        tap(_activity, audio);
        // The tap makes the audio the focus content; its play delegate is then polled for state
        // changes.
        IPlayable play = waitFor("the audio as the focus content", () -> media.getFocusContent()).getPlayDelegate();
        waitFor("the audio playing", () -> play.getPlayState() == IPlayable.PlayState.PLAYING);

        tap(_activity, audio);
        waitFor("the audio paused", () -> play.getPlayState() == IPlayable.PlayState.PAUSED);

        // Unplugged headphones: the system hands the broadcast to the manifest's receiver.
        tap(_activity, audio);
        waitFor("the audio playing again", () -> play.getPlayState() == IPlayable.PlayState.PLAYING);
        // The broadcast is sent to the application, so it reaches whatever receiver is registered
        // for noisy output.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("the audio paused by noisy output", () -> play.getPlayState() == IPlayable.PlayState.PAUSED);
    }

    @Test
    public void backgroundAudioHasANotificationWhoseActionsAndTheMediaButtonsAndNoisyOutputDriveIt() throws Exception {
        // continuePlayingInBackground makes the tap hand the audio to the background player
        // instead of the page.
        edit(_server, "testfolio/articles/pages/Folio.xml",
                "id=\"audio1\"", "id=\"audio1\" continuePlayingInBackground=\"true\"");
        _activity = openTestFolio(_server).get();
        AudioOverlayView audio = overlay(_activity, "audio1", AudioOverlayView.class);
        MediaPlaybackManager media = get(MediaPlaybackManager.class);

        tap(_activity, audio);
        AudioPlayable playable = waitFor("the background audio", media::getBackgroundAudioPlayable);
        IPlayable play = playable.getPlayDelegate();
        waitFor("the audio playing", () -> play.getPlayState() == IPlayable.PlayState.PLAYING);

        // The service shows the playing audio in its foreground notification.
        ServiceController<BackgroundAudioService> service = runAudioService(null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The foreground notification id the service is expected to use.
        assertEquals(11, shadowOf(service.get()).getLastForegroundNotificationId());

        // The notification's play button (TOGGLE) pauses it.
        service.withIntent(new Intent("TOGGLE_BACKGROUND_AUDIO").setClass(RuntimeEnvironment.getApplication(), BackgroundAudioService.class)).startCommand(0, 2);
        runAudioService(service);
        assertEquals(IPlayable.PlayState.PAUSED, play.getPlayState());

        // A headset's play key, through the media-button receiver, plays it again.
        Context app = RuntimeEnvironment.getApplication();
        // A key-up for the media play key, as a headset sends it; idling and draining let the
        // broadcast reach the service.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)));
        ShadowLooper.idleMainLooper();
        runAudioService(service);
        waitFor("the audio playing again", () -> play.getPlayState() == IPlayable.PlayState.PLAYING);

        // Unplugged headphones pause it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("the audio paused", () -> play.getPlayState() == IPlayable.PlayState.PAUSED);

        // The notification's close button stops it and ends the background audio.
        service.withIntent(new Intent("STOP_BACKGROUND_AUDIO").setClass(app, BackgroundAudioService.class)).startCommand(0, 3);
        // Stopping resets the player and clears the manager's background playable, ending
        // background playback.
        assertEquals(IPlayable.PlayState.RESET, play.getPlayState());
        assertEquals(null, media.getBackgroundAudioPlayable());
    }

    @Test
    public void anImagePanOverlayShowsItsImageOnATapAndMovesItUnderAFinger() throws Exception {
        // The pan overlay's view is a scroll view at its bounds (10, 230) holding the 200x200 image.
        View pan = waitFor("pan1", () -> scrollViewAt(_activity.getWindow().getDecorView(), 10, 230));
        View image = find(pan, AssetView.class);
        // The image stays hidden until the first tap.
        assertFalse(image.isShown());

        tap(_activity, pan);
        assertTrue(image.isShown());
        // Offsets are taken relative to the pan view, so page movement cannot fake the image
        // moving.
        int[] before = offset(image, pan);

        drag(_activity, pan, -40, -30);

        int[] after = offset(image, pan);
        assertTrue("moved left: " + before[0] + " -> " + after[0], after[0] < before[0]);
        assertTrue("moved up: " + before[1] + " -> " + after[1], after[1] < before[1]);
    }

    @Test
    public void anImageSequenceTurnsItsFramesOnASwipe() throws Exception {
        ImageSequenceOverlayView sequence = overlay(_activity, "seq1", ImageSequenceOverlayView.class);
        waitFor("the first frame", () -> colour(sequence) == RED);

        // A 60 px leftward drag must show a frame other than the first (red) one.
        drag(_activity, sequence, -60, 0);

        waitFor("another frame", () -> colour(sequence) != RED);
    }

    @Test
    public void aScrollableFrameScrollsItsContentOnlyTheWaysItAllows() throws Exception {
        ImageOverlayView content = overlay(_activity, "frame1img", ImageOverlayView.class);
        // The scrollable frame is the content's grandparent.
        View frame = (View) content.getParent().getParent();
        int[] before = offset(content, frame);

        // The drag has both horizontal and vertical movement, but only vertical scrolling is
        // allowed, so the x offset must stay the same.
        drag(_activity, frame, -40, -60);

        int[] after = offset(content, frame);
        assertEquals("no horizontal scroll", before[0], after[0]);
        assertTrue("scrolled up: " + before[1] + " -> " + after[1], after[1] < before[1]);
    }

    /**
     * Depth-first search for a shown ScrollView2D whose screen position is exactly (x, y); the
     * first match wins, null if none.
     */
    private static View scrollViewAt(View view, int x, int y) {
        if (view instanceof ScrollView2D && view.isShown()
                && location(view)[0] == x && location(view)[1] == y) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = scrollViewAt(((ViewGroup) view).getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Where the view lies in the frame that holds it. */
    private static int[] offset(View view, View frame) {
        // A view at (460, 240) inside a frame at (450, 230) gives (10, 10).
        int[] at = location(view);
        int[] origin = location(frame);
        return new int[] {at[0] - origin[0], at[1] - origin[1]};
    }

    private static int[] location(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at;
    }

    /**
     * Depth-first, pre-order: returns the starting view itself if it is of the type, otherwise the
     * first match among its descendants, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
