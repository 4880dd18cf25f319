/*
 * Lists the entity and operation classes for ORMLite, and when run as a standalone program writes
 * their table configuration to a file through OrmLiteConfigUtil.
 */
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import pl.welnelix.gdynia.android.library.operation.FolioArchive;
import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioUpdate;
import pl.welnelix.gdynia.android.library.operation.SectionDownload;
import pl.welnelix.gdynia.android.library.operation.SectionUpdate;
import pl.welnelix.gdynia.android.library.preview.FolioPreviewRecord;
import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.Folio;
import pl.welnelix.gdynia.android.model.OtherFolioPart;
import pl.welnelix.gdynia.android.model.Section;
import pl.welnelix.gdynia.android.model.Subscription;

public class ViewerDatabaseConfigUtil extends OrmLiteConfigUtil
{
    /**
     * Each class here gets an entry in the written config file. A persisted type left out of this
     * array has no entry.
     */
    private static final Class<?>[] CLASSES =
        new Class<?>[]
            {
                FolioPreviewRecord.class,
                Folio.class,
                Article.class,
                Section.class,
                OtherFolioPart.class,
                SectionDownload.class,
                FolioDownload.class,
                FolioUpdate.class,
                FolioArchive.class,
                SectionUpdate.class,
                Subscription.class
            };
    
    public static void main(String[] args) throws Exception
    {
        // The first argument is the output file name passed to writeConfigFile. The inherited
        // helper decides where that file goes.
        writeConfigFile("ormlite_config_lite", CLASSES);
    }
}
