package pl.welnelix.gdynia.android.testing;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric starts a new application for each test but keeps the classes, so what the app holds
 * in static fields (the one database helper of ORMLite and its count, the model classes' DAOs and
 * their object caches) would carry one test's library into the next. Call {@link #reset()} after each test that
 * stores folios; the next application then opens its own database, as a new process would.
 */
public final class AppStatics {

    private static final String[] CLASSES_WITH_DAO = {
        "pl.welnelix.gdynia.android.model.Folio",
        "pl.welnelix.gdynia.android.model.Section",
        "pl.welnelix.gdynia.android.model.Article",
        "pl.welnelix.gdynia.android.model.Subscription",
        "pl.welnelix.gdynia.android.model.OtherFolioPart",
        "pl.welnelix.gdynia.android.library.operation.FolioDownload",
        "pl.welnelix.gdynia.android.library.operation.FolioUpdate",
        "pl.welnelix.gdynia.android.library.operation.FolioArchive",
        "pl.welnelix.gdynia.android.library.operation.SectionDownload",
        "pl.welnelix.gdynia.android.library.operation.SectionUpdate",
    };

    private AppStatics() {
    }

    public static void reset() throws Exception {
        for (String name : CLASSES_WITH_DAO) {
            Field dao = Class.forName(name).getDeclaredField("_dao");
            dao.setAccessible(true);
            dao.set(null, null);
        }
        DaoManager.clearCache();
        Field helpers = Class.forName("pl.welnelix.gdynia.android.persistence.ApplicationOpenHelper").getDeclaredField("_instanceCount");
        helpers.setAccessible(true);
        ((AtomicInteger) helpers.get(null)).set(0);
        // Closed whatever the count of its users, which a test that never reset may have left.
        Field users = OpenHelperManager.class.getDeclaredField("instanceCount");
        users.setAccessible(true);
        users.set(null, 1);
        OpenHelperManager.releaseHelper();
    }
}
