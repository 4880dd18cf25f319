/*
 * Scans only the top level of external storage for folders that contain a Folio.xml file, sorts
 * them by path, and lists their names. A tap opens the matching folder. The list of names and
 * _folioDirectories are built in the same order, which lets a list position index straight into
 * the folders.
 */
package pl.welnelix.gdynia.android.placeholder;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.R;
import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.library.FolioOpenController;
import pl.welnelix.gdynia.android.utils.DpsActivity;

/**
 * Development screen: lists the folio folders at the top of external storage (folders holding a
 * Folio.xml) and opens the one tapped through FolioOpenController.
 */
public class SdcardBrowserActivity extends DpsActivity
{
    /**
     * The name of the file whose presence marks a folder as a folio.
     */
    private static final String FOLIO_MANIFEST = "Folio.xml";

    @Inject
    FolioOpenController _folioOpenController;

    /**
     * Its order must match the adapter's names, because onItemClick indexes it by list position.
     */
    private final List<File> _folioDirectories = new ArrayList<File>();

    public SdcardBrowserActivity()
    {
        // Injecting in the constructor makes _folioOpenController available before onCreate runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard_browser);

        // The scan is not recursive, so folios nested deeper are not found.
        findFolioDirectories(Environment.getExternalStorageDirectory());

        List<String> names = new ArrayList<String>(_folioDirectories.size());
        for (File directory : _folioDirectories)
        {
            names.add(directory.getName());
        }

        ListView list = (ListView) findViewById(R.id.sdcard_browser_list);
        // Shows the empty view when no folder was found.
        list.setEmptyView(findViewById(R.id.sdcard_browser_empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position is valid here because the names were built from this list in the same
                // order.
                _folioOpenController.openFolio(_folioDirectories.get(position));
            }
        });
    }

    /**
     * Fills _folioDirectories, sorted by path, with the folders directly under root that hold a
     * folio manifest. An unreadable root gives none.
     */
    private void findFolioDirectories(File root)
    {
        // listFiles returns null when root is not a directory or cannot be read, and both cases
        // end in the warning below.
        File[] children = (root == null) ? null : root.listFiles();
        if (children == null)
        {
            DpsLog.w(DpsLogCategory.ACTIVITY, "Cannot list external storage [%s]", root);
            return;
        }

        for (File child : children)
        {
            // The manifest must be a regular file; a folder named Folio.xml does not qualify.
            if (child.isDirectory() && new File(child, FOLIO_MANIFEST).isFile())
            {
                _folioDirectories.add(child);
            }
        }
        // File ordering compares abstract pathnames, so the displayed order is path order.
        Collections.sort(_folioDirectories);
    }
}
