/*
 * Drives LibraryActivity under Robolectric alongside the application graph's LibraryModel. Before
 * each test it signs in by clicking the span in the sign-in link and filling the dialog tagged
 * authDialog with StandInServerRule's credentials, then waits until the model is signed in, idle
 * and showing covers. The tests read covers by walking the visible view tree under the cover grid,
 * then check the first cover's texts and preview, or tap it twice to download and then open the
 * folio. All waiting polls the model's current state-changing operation while running main-looper
 * tasks, so any step that starts model work should wait the same way.
 */
package pl.welnelix.gdynia.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.folioview.FolioActivity;
import pl.welnelix.gdynia.android.library.model.LibraryModel;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;
import pl.welnelix.gdynia.android.testing.StandInServerRule;

/**
 * The native library screen against the servers' stand-in: the reader signs in through the
 * screen's sign-in link and dialog, comes back to the screen, and sees a cover for each folio the
 * screen lists, with title, state and preview; a cover's tap downloads the folio, the next
 * tap opens it.
 */
// Real image decoding: the app decodes previews into bitmaps of its pool (inBitmap).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {

    /**
     * A class rule is started once for all tests of the class, while the database rule below is
     * applied afresh for each test.
     */
    @ClassRule
    public static final StandInServerRule SERVER = new StandInServerRule();

    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    private ActivityController<LibraryActivity> _controller;
    private LibraryActivity _activity;
    private LibraryModel _model;

    @Before
    public void signInThroughTheLibraryScreen() throws Exception {
        // The device's shared storage, where folios are kept, is there, with room to spare.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Taken from the application graph and polled for sign-in and for its current
        // state-changing operation.
        _model = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        _controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        _activity = _controller.get();
        // Lets any operation the startup began end before the sign-in link is touched.
        awaitTrue(() -> _model.getCurrentStateChangingOperation() == null);

        TextView signInLink = (TextView) _activity.findViewById(R.id.library_signin_textview);
        // Visible while signed out; after sign-in it is asserted gone.
        assertEquals(View.VISIBLE, _activity.findViewById(R.id.library_info_view).getVisibility());
        Spanned text = (Spanned) signInLink.getText();
        // The link is a clickable span inside the text rather than a listener on the view, so the
        // first span's onClick is called directly; idling the looper then lets the dialog
        // fragment's transaction commit.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(signInLink);
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = (DialogFragment) _activity.getFragmentManager().findFragmentByTag("authDialog");
        assertNotNull(dialog);
        // The dialog's fields live in its own window, not the activity's, so they are found
        // through the dialog window's decor view.
        View form = dialog.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.auth_id_input)).setText(StandInServerRule.EMAIL);
        ((EditText) form.findViewById(R.id.auth_password_input)).setText(StandInServerRule.PASSWORD);
        form.findViewById(R.id.sign_in_button).performClick();
        // Both the sign-in and any operation the model starts after it have to end.
        awaitTrue(() -> _model.isSignedIn() && _model.getCurrentStateChangingOperation() == null);
        assertEquals(View.GONE, _activity.findViewById(R.id.library_info_view).getVisibility());

        // The sign-in brings the library up to date.
        awaitTrue(() -> _model.getCurrentStateChangingOperation() == null && !covers().isEmpty());
    }

    @Test
    public void coversShowTitlesStatesAndPreviews() throws Exception {
        // The account's paid folio is not yet on this device: without an account id (the
        // content viewer) the library lists the free and the readable folios only.
        assertEquals(1, covers().size());
        // The subtitle shows the folio number held by the model, and the state label must be
        // visible with some text.
        CoverView cover = covers().get(0);
        assertEquals("Gdynia Test", text(cover, R.id.cover_title));
        assertEquals(_model.getFolios().get(StandInServerRule.FREE_FOLIO_ID).getFolioNumber(),
                text(cover, R.id.cover_subtitle));
        assertFalse(text(cover, R.id.cover_state).isEmpty());
        // The preview is filled in later, so it is awaited; the lambda calls covers() anew on each
        // check, so a rebuilt grid is still read.
        awaitTrue(() -> ((ImageView) covers().get(0).findViewById(R.id.cover_preview)).getDrawable() != null);
    }

    @Test
    public void coverTapDownloadsThenOpensTheFolio() throws Exception {
        // The state label before the tap is kept to check that the download changes it.
        String before = text(covers().get(0), R.id.cover_state);
        covers().get(0).performClick();
        // Waits until the folio is viewable and its state-changing operation has ended; one more
        // idle lets the cover redraw its state.
        awaitTrue(() -> _model.getFolios().get(StandInServerRule.FREE_FOLIO_ID).isViewable()
                && _model.getFolios().get(StandInServerRule.FREE_FOLIO_ID).getCurrentStateChangingOperation() == null);
        ShadowLooper.idleMainLooper();
        // The cover is looked up again rather than reused, in case the grid replaced its views.
        CoverView downloaded = covers().get(0);
        assertFalse(before.equals(text(downloaded, R.id.cover_state)));

        // A tap on a viewable folio starts FolioActivity instead of another download, and the
        // started intent carries the folio's id.
        downloaded.performClick();
        Intent open = shadowOf(_activity).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(StandInServerRule.FREE_FOLIO_ID, open.getStringExtra("folioId"));
    }

    /**
     * Returns the visible covers with a title, in view-tree order, read fresh from the grid on
     * each call.
     */
    private List<CoverView> covers() {
        List<CoverView> covers = new ArrayList<>();
        View grid = _activity.findViewById(R.id.library_cover_grid);
        collect(grid, covers);
        return covers;
    }

    /**
     * A hidden view, whether INVISIBLE or GONE, prunes its whole subtree; a CoverView ends the
     * descent, so nothing nested inside it is searched.
     */
    private static void collect(View view, List<CoverView> covers) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        } else if (view instanceof CoverView) {
            // A row's free places hold empty covers.
            if (!text(view, R.id.cover_title).isEmpty()) covers.add((CoverView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), covers);
        }
    }

    /**
     * A hidden label counts as empty text, which is how empty covers are told apart; the id must
     * name a TextView inside the cover, or the cast fails.
     */
    private static String text(View cover, int id) {
        TextView view = (TextView) cover.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Polls every 10 ms for up to 20 seconds, running main-looper tasks between checks; the final
     * assertion evaluates the condition again, so a timeout fails the test.
     */
    private static void awaitTrue(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
