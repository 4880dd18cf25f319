/*
 * Before each test it clears the helper OpenHelperManager holds, nulls the static _dao of each
 * class in DAO_HOLDERS by reflection and sets ApplicationOpenHelper's _instanceCount to 0. It then
 * asks the current graph for ApplicationOpenHelper. After the test, reset releases the
 * process-wide helper until none is held, clears ORMLite's DAO cache and forgets the same statics
 * again. The reflection needs each listed class to declare a static field named _dao, and needs
 * the fields helper and _instanceCount to exist.
 */
package pl.welnelix.gdynia.android.testing;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.library.operation.FolioArchive;
import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioUpdate;
import pl.welnelix.gdynia.android.library.operation.SectionDownload;
import pl.welnelix.gdynia.android.library.operation.SectionUpdate;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.OtherFolioPart;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.model.Subscription;
import pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper;

/**
 * For tests that use the database. Robolectric starts a new MainApplication (a new object graph
 * and a new database) for each test but keeps the classes loaded, so the static DAOs that an
 * earlier test made still point at the earlier graph's database and object cache, and
 * ApplicationOpenHelper's one-instance count stays taken. Before each test this rule forgets
 * them, so this test's graph opens its database and the DAOs are made again from it, as on a
 * device, where a process starts the application once.
 */
public class FreshDatabaseRule extends ExternalResource {

    /**
     * Every class whose static _dao is cleared; a class with such a field that is not listed here
     * keeps its DAO from an earlier test's database.
     */
    private static final Class<?>[] DAO_HOLDERS = {Folio.class, Article.class, OtherFolioPart.class,
            Section.class, Subscription.class, FolioDownload.class, FolioUpdate.class, FolioArchive.class,
            SectionDownload.class, SectionUpdate.class};

    @Override
    protected void before() throws Throwable {
        // The helper an earlier test's app left in OpenHelperManager would be handed out again.
        OpenHelperManager.setHelper(null);
        forget();
        // Made now if this start has not made it yet (a singleton: at most once per graph).
        MainApplication.getApplication().getApplicationGraph().get(ApplicationOpenHelper.class);
    }

    /**
     * Forgets them after the test too, and closes the helper that ORMLite's OpenHelperManager
     * keeps for the whole process (counted once per application start, tests without this rule
     * included): the next test's application start (before its rules run) reads the library
     * through them, and must not get this test's database.
     */
    @Override
    protected void after() {
        reset();
    }

    /** What after() does, for tests that close the app's screens themselves (LibraryScreen). */
    public static void reset() {
        try {
            Field helper = OpenHelperManager.class.getDeclaredField("helper");
            helper.setAccessible(true);
            // Released once per call; looping until the field is null releases the helper however
            // many times it was taken.
            while (helper.get(null) != null) {
                OpenHelperManager.releaseHelper();
            }
            // DaoManager keeps DAOs of its own, apart from the _dao statics; clearing them means
            // none from this test's database is handed out later.
            DaoManager.clearCache();
            forget();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget() throws ReflectiveOperationException {
        for (Class<?> holder : DAO_HOLDERS) {
            Field dao = holder.getDeclaredField("_dao");
            dao.setAccessible(true);
            // The null receiver is allowed because the field is static.
            dao.set(null, null);
        }
        Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(0);
    }
}
