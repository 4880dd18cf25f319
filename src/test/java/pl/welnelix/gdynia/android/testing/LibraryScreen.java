/*
 * Drives LibraryActivity through Robolectric's ActivityController and watches the application's
 * LibraryModel. Starting the screen and signing in end with Await.until, so a test acts on the
 * library only once no state-changing operation is current. close() is the last call on an
 * instance: it destroys the activity and runs FreshDatabaseRule.reset, which releases the database
 * helper and clears the static DAOs. coverViews walks the window's view tree for covers whose
 * title is not empty.
 */
package pl.welnelix.gdynia.android.testing;

import static org.junit.Assert.assertNotNull;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import pl.welnelix.gdynia.android.LibraryActivity;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.auth.AuthenticationFragment;
import pl.welnelix.gdynia.android.library.CoverView;
import pl.welnelix.gdynia.android.library.model.LibraryModel;

/**
 * The app's library screen, started as the launcher starts it, and what a user does on it: show it
 * again, type into the sign-in dialog, find the covers that show a folio.
 */
public final class LibraryScreen {

    private final ActivityController<LibraryActivity> _controller;
    private final LibraryModel _libraryModel;

    /** Starts the screen on a device with its storage mounted and free, and waits for the start's update. */
    public LibraryScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the root path with 1 << 20 (1,048,576) blocks, all free and available, so
        // storage checks see room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // setup runs create, start, postCreate, resume and visible, so the screen is shown and its
        // start-time update has begun before the wait.
        _controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        // Taken from the graph of the application that started the activity.
        _libraryModel = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        awaitIdleLibrary();
    }

    public LibraryModel getLibraryModel() {
        return _libraryModel;
    }

    public void awaitIdleLibrary() {
        // Ends when no state-changing operation is current, or fails after Await's 20-second
        // limit.
        Await.until("the library's operation to end", () -> _libraryModel.getCurrentStateChangingOperation() == null);
    }

    /** The screen left and shown again; it updates the library. */
    public void showAgain() {
        // The update this starts is not awaited here; callers that need it finished call
        // awaitIdleLibrary.
        _controller.pause().resume();
    }

    /** Waits for the library's operations, closes the screen and resets what the app keeps in statics. */
    public void close() throws Exception {
        awaitIdleLibrary();
        // Lifecycle steps in Android's order. reset follows destroy, so the helper is released
        // only once the screen is gone.
        _controller.pause().stop().destroy();
        FreshDatabaseRule.reset();
    }

    /** Opens the sign-in dialog (as the library's sign-in link does) if it is not open, and signs in. */
    public AuthenticationFragment enterCredentials(String email, String password) {
        LibraryActivity activity = _controller.get();
        // Looked up by the tag "authDialog"; showAuthentication is expected to add it under that
        // tag, which assertNotNull checks.
        AuthenticationFragment dialog = (AuthenticationFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
        if (dialog == null) {
            activity.showAuthentication();
            dialog = (AuthenticationFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
        }
        assertNotNull(dialog);
        // The input fields are found from the root of the sign-in button's view tree.
        View content = dialog.getDialog().findViewById(R.id.sign_in_button).getRootView();
        ((EditText) content.findViewById(R.id.auth_id_input)).setText(email);
        ((EditText) content.findViewById(R.id.auth_password_input)).setText(password);
        // The click only starts the sign-in; the returned dialog lets the caller look at it before
        // the sign-in ends.
        content.findViewById(R.id.sign_in_button).performClick();
        return dialog;
    }

    /** Signs in through the dialog and waits until the sign-in has ended signed in. */
    public void signIn(String email, String password) {
        enterCredentials(email, password);
        // Both conditions are needed: signed in, and no operation still current.
        Await.until("the sign-in", () -> _libraryModel.isSignedIn() && _libraryModel.getCurrentStateChangingOperation() == null);
    }

    /** The covers of the grid that show a folio. */
    public List<CoverView> coverViews() {
        List<CoverView> covers = new ArrayList<>();
        collectCovers(_controller.get().getWindow().getDecorView(), covers);
        return covers;
    }

    /**
     * Depth-first search. A CoverView's children are not searched, and a cover with empty title
     * text is skipped as showing no folio.
     */
    private static void collectCovers(View view, List<CoverView> covers) {
        if (view instanceof CoverView) {
            if (((TextView) view.findViewById(R.id.cover_title)).getText().length() > 0) {
                covers.add((CoverView) view);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCovers(((ViewGroup) view).getChildAt(i), covers);
            }
        }
    }
}
