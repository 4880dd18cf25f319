/*
 * Checks how a Folio is stored and guarded. The first test builds a folio from issue() and fills
 * it from manifest() under an OwningOperation's key. It persists the folio, empties the
 * ModelObjectCache and queries it by local id, then checks fields, articles and sections and reads
 * an orphaned article back. The second checks that setViewable and updateWith accept only the key
 * of the registered operation: before it is registered, while it runs and after it completes. The
 * helpers build new descriptors on each call, so no test sees another's changes.
 */
package pl.welnelix.gdynia.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;
import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.model.vo.FolioDescriptor;
import pl.welnelix.gdynia.android.model.vo.SectionDescriptor;
import pl.welnelix.gdynia.android.persistence.ModelObjectCache;
import pl.welnelix.gdynia.android.testing.FreshDatabaseRule;
import pl.welnelix.gdynia.android.testing.OwningOperation;
import pl.welnelix.gdynia.android.utils.ModificationKey;
import pl.welnelix.gdynia.android.utils.Version;

/**
 * A folio as a download leaves it: made from its issue entry, filled from its manifest under the
 * key of the operation that owns it, saved, and read back through the DAOs of the application's
 * database (ApplicationOpenHelper with its table config).
 */
@RunWith(RobolectricTestRunner.class)
public class FolioStorageTest {

    /**
     * Each test starts with an empty database and DAOs made from this application's graph, so
     * queryForId reads only what this test saved.
     */
    @Rule
    public final FreshDatabaseRule _database = new FreshDatabaseRule();

    @Test
    public void aFolioWithArticlesIsReadBackFromTheDatabase() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        Folio folio = graph.get(FolioFactory.class).createFolio(issue());
        OwningOperation owner = new OwningOperation();
        folio.registerOperation(owner);
        // Accepted because owner is registered. The manifest's version 2 replaces issue()'s 1,
        // which the read-back checks.
        folio.updateWith(owner.key(), manifest());
        folio.operationComplete(owner);
        // Persisted after operationComplete, so the stored row has no current operation, as the
        // null check below confirms.
        folio.persist();
        String localId = folio.getLocalStorageId();

        // Forget the instances in memory, as a new start of the app does.
        graph.get(ModelObjectCache.class).clearAll();
        // With the cache empty, the DAO builds a new Folio from the row, which assertNotSame
        // confirms.
        Folio read = Folio.getDao().queryForId(localId);

        assertNotSame(folio, read);
        assertEquals("testfolio", read.getId());
        assertEquals("gdynia.testfolio", read.getProductId());
        assertEquals(2, read.getCurrentServerVersion());
        // These values are set only by issue(); the manifest's descriptor leaves them at their
        // defaults, so they show the issue's values survived the update and the round trip.
        assertFalse(read.isFree());
        assertEquals(new Version(2, 0), read.getFormatVersion());
        assertEquals(TargetDimension.fromString("1024x768"), read.getTargetDimensions());
        assertEquals(new Date(1767225600000L), read.getDate());
        assertNull(read.getCurrentStateChangingOperation());
        assertTrue(read.canPurchase());

        List<Article> articles = read.getArticles();
        // The list follows index, not manifest order: cover has index 0 and story index 1, so
        // get(0) is cover although manifest() adds story first.
        assertEquals(2, articles.size());
        Article first = articles.get(0);
        assertEquals("cover", first.getId());
        assertEquals(0, first.getIndex());
        assertEquals("0123456789abcdef0123456789abcdef", first.getMd5());
        assertEquals(321L, first.getDownloadSize());
        assertEquals(2, first.getCurrentServerVersion());
        // Each article is linked to the section its descriptor names: cover to "news", story to
        // the section with the empty name.
        assertEquals("news", first.getSection().getName());
        assertEquals(localId, first.getFolio().getLocalStorageId());
        assertEquals("story", articles.get(1).getId());
        assertEquals("", articles.get(1).getSection().getName());
        // Both sections are stored, the one with the empty name included.
        assertEquals(2, read.getSections().size());

        // A part that an update replaced is kept without folio or section until it is deleted.
        first.orphan();
        first.persist();
        graph.get(ModelObjectCache.class).clearAll();
        // Read by its own local id after the cache is emptied again, so the nulls come from the
        // stored row, not from the object in memory.
        Article orphan = Article.getDao().queryForId(first.getLocalStorageId());
        assertNull(orphan.getFolio());
        assertNull(orphan.getSection());
        // A new ModificationKey, held by no operation, is refused.
        assertFalse(orphan.validateKey(new ModificationKey()));
    }

    @Test
    public void theFolioRefusesAnyKeyButTheOneOfItsRunningOperation() throws Exception {
        Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class).createFolio(issue());
        // A new folio has no registered operation, so even a new key is refused.
        assertRefused(folio, new ModificationKey());

        OwningOperation owner = new OwningOperation();
        folio.registerOperation(owner);
        ModificationKey key = owner.key();
        // While owner is registered, only owner.key() is accepted.
        folio.setViewable(key, true);
        assertTrue(folio.isViewable());
        assertRefused(folio, new ModificationKey());

        // Once its operation is done, the key it held opens nothing.
        folio.operationComplete(owner);
        assertRefused(folio, key);
        // The refused setViewable(false) calls left the flag as the owner set it.
        assertTrue(folio.isViewable());
    }

    /**
     * Tries both guarded changes with the key and expects each to throw IllegalArgumentException.
     * A refused updateWith must leave the folio unchanged, so the server version stays at
     * issue()'s 1 rather than manifest()'s 2.
     */
    private static void assertRefused(Folio folio, ModificationKey key) {
        try {
            folio.setViewable(key, false);
            fail("a wrong key was accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            folio.updateWith(key, manifest());
            fail("a wrong key was accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        assertEquals(1, folio.getCurrentServerVersion());
    }

    /**
     * Server version 1 is below the manifest's 2, so an accepted update shows in
     * getCurrentServerVersion.
     */
    private static FolioDescriptor issue() {
        FolioDescriptor issue = new FolioDescriptor();
        issue.id = "testfolio";
        issue.productId = "gdynia.testfolio";
        issue.serverVersion = 1;
        issue.isFree = false;
        issue.formatVersion = new Version(2, 0);
        issue.targetDimensions = TargetDimension.fromString("1024x768");
        issue.date = new Date(1767225600000L);
        return issue;
    }

    /** Version 2: two sections, the story listed before the cover but placed after it. */
    private static FolioDescriptor manifest() {
        FolioDescriptor manifest = new FolioDescriptor();
        manifest.id = "testfolio";
        manifest.serverVersion = 2;
        manifest.sectionDescriptors.add(section(""));
        manifest.sectionDescriptors.add(section("news"));
        manifest.articleDescriptors.add(article("story", 1, "", "fedcba9876543210fedcba9876543210", 654L));
        manifest.articleDescriptors.add(article("cover", 0, "news", "0123456789abcdef0123456789abcdef", 321L));
        return manifest;
    }

    private static SectionDescriptor section(String name) {
        SectionDescriptor section = new SectionDescriptor();
        section.name = name;
        section.serverVersion = 2;
        return section;
    }

    /**
     * serverId equals id, and the uncompressed size is twice the download size: for example, 321
     * bytes downloaded gives 642.
     */
    private static ArticleDescriptor article(String id, int index, String section, String md5, long size) {
        ArticleDescriptor article = new ArticleDescriptor();
        article.id = id;
        article.serverId = id;
        article.serverVersion = 2;
        article.index = index;
        article.section = section;
        article.md5 = md5;
        article.downloadSize = size;
        article.uncompressedSize = size * 2;
        return article;
    }
}
