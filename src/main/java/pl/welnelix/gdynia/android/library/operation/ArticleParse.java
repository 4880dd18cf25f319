/*
 * An operation that opens the Folio.xml manifest in an article's root directory, parses it into an
 * ArticleDescriptor and applies the result to the article. Its four collaborators are
 * field-injected, so they must be set before doWork runs. The constructor only records the article
 * and binding side and makes the article the owner. A missing file or a reader error is logged and
 * rethrown unchanged.
 */
package pl.welnelix.gdynia.android.library.operation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioReaderException;
import pl.welnelix.gdynia.android.foliomodel.parser.FolioXmlReader;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.vo.ArticleDescriptor;
import pl.welnelix.gdynia.android.persistence.PersistenceManager;
import pl.welnelix.gdynia.android.utils.FileUtils;
import pl.welnelix.gdynia.android.utils.factories.StreamFactory;

public class ArticleParse extends Operation<Void> {

    boolean _isRightBinding = false;

    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    PersistenceManager _persistenceManager;

    private Article _article;

    public ArticleParse(final Article article, final boolean isRightBinding) {
        super(true);
        _article = article;
        _isRightBinding = isRightBinding;
        setOwner(_article);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable {

        try {
            final File root = _article.getRoot();

            // Path is the root's absolute path plus the separator plus the name, e.g. root
            // /data/a1 gives /data/a1/Folio.xml.
            final File manifestFile =
                    _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + "Folio.xml");
            final InputStream manifestStream = _streamFactory.createFileInputStream(manifestFile);

            // The binding flag given at construction is passed through to the reader unchanged.
            final ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(manifestStream, root, _isRightBinding);

            // _key is inherited from Operation and is handed to the article together with the
            // parsed descriptor.
            _article.updateWith(_key, descriptor);
        }
        catch (final FileNotFoundException e) {
            // Rethrowing after logging keeps the operation failing with the original exception.
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", (Object) null);
            throw e;
        }
        catch (final FolioReaderException e) {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }

}
