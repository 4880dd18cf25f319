package pl.welnelix.gdynia.android.testing;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * FreshDatabaseRule, and before it OpenHelperManager's shared helper forgotten too: the manager
 * keeps the helper an earlier test's app opened in a static field and hands it out again, with the
 * earlier test's database and its folios, to every later app in this process.
 */
public class NewDatabaseRule extends FreshDatabaseRule {

    @Override
    protected void before() throws Throwable {
        OpenHelperManager.setHelper(null);
        super.before();
    }
}
