/*
 * Answers the instant-viewing calls from local storage alone. The manifest request always throws.
 * An asset's size is read from its file on disk. Raster fetches return null and URIs come back
 * unchanged. No state is held, so the singleton can be called from any thread.
 */
package pl.welnelix.gdynia.android.instantviewing;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;
import pl.welnelix.gdynia.android.model.Folio;

/**
 * Instant viewing (reading a folio while its assets are fetched on demand) is switched off in
 * this app (SettingsService.isInstantViewingTurnedOn() is false) and no content location service
 * is configured. So every asset is served from the local folio: URIs are returned unchanged,
 * nothing is fetched on demand, and a manifest cannot be located.
 */
@Singleton
public class InstantViewingUtils
{
    @Inject
    public InstantViewingUtils()
    {
    }

    /**
     * Always fails: there is no content location service to ask for the manifest.
     */
    public ContentProviderLocationReponse downloadManifest(String serverId, String version, String destPath) throws IOException
    {
        // Callers get this exception on every call; its message names the server id and version
        // asked for.
        throw new IOException("No content location service for the manifest of " + serverId + " (version " + version + ")");
    }

    /**
     * The size of the asset when it is already on the device, -1 when it is missing (it cannot be
     * fetched).
     */
    public long backgroundDownloadAsset(Folio folio, String localPath)
    {
        // A file that exists but is empty returns 0, which stays distinct from -1 for a missing
        // file.
        File file = new File(localPath);
        if (file.exists())
        {
            return file.length();
        }
        DpsLog.w(DpsLogCategory.INSTANTVIEWING, "InstantViewingUtils: asset %s is missing and cannot be fetched", localPath);
        return -1;
    }

    /**
     * Null: assets that are missing on the device cannot be fetched on demand.
     */
    public byte[] onDemandDownloadRasterAsset(String localPath)
    {
        // Logged on every call, so each raster that is missing locally shows up once per request.
        DpsLog.w(DpsLogCategory.INSTANTVIEWING, "InstantViewingUtils: raster asset %s cannot be fetched on demand", localPath);
        return null;
    }

    /**
     * The given URI: media always play from the local folio.
     */
    public Uri getRemoteUriIfNecessary(Uri uri)
    {
        return uri;
    }
}
