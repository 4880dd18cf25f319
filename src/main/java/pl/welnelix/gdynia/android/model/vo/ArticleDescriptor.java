/*
 * Holds one article's metadata as public mutable fields with no behavior. The fields cover server
 * identity and version, download sizes and checksum, per-orientation page counts, tiles and
 * layout, display text, media flags, thumbnails and free-form metadata. Every field is a nullable
 * object type that starts as null, so null means the value was never set. Code reading a Boolean
 * or Integer here must check for null before unboxing. FolioDescriptor keeps these in its
 * articleDescriptors list, and ArticleInstallationDescriptor extends this class with local install
 * state.
 */
package pl.welnelix.gdynia.android.model.vo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.welnelix.gdynia.android.foliomodel.LayoutType;
import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.foliomodel.Tile;
import pl.welnelix.gdynia.android.utils.Version;

/**
 * Because the class implements Serializable, writing a descriptor with Java serialization also
 * needs every non-null field's type to be serializable; File, Date, ArrayList and HashMap are.
 */
public class ArticleDescriptor implements Serializable {

   public String                    id                     = null;
   public String                    serverId               = null;
   public Integer                   serverVersion          = null;
   public Long                      downloadSize           = null;
   public Long                      uncompressedSize       = null;
   /**
    * index has no initializer, but as an object field it still starts as null like the fields
    * around it.
    */
   public Integer                   index;
   public String                    md5                    = null;
   public String                    section                = null;
   public DownloadPriority          downloadPriority       = null;
   /**
    * Page counts, tile lists, layout policy and smooth-scrolling flags are kept as separate fields
    * for portrait and landscape, so a change to one orientation's handling usually needs the
    * matching field for the other.
    */
   public Integer                   portraitPages          = null;
   public Integer                   landscapePages         = null;
   public List<Tile>                portraitTiles          = null;
   public List<Tile>                landscapeTiles         = null;
   public LayoutType                portraitLayoutPolicy   = null;
   public SupportedOrientations     orientations           = null;
   public Boolean                   isPortraitSmoothscrolling = null;
   public LayoutType                landscapeLayoutPolicy  = null;
   public Boolean                   isLandscapeSmoothscrolling = null;
   public String                    title                  = null;
   public String                    description            = null;
   public String                    author                 = null;
   public String                    kicker                 = null;
   public Boolean                   hasPhoto               = null;
   public Boolean                   hasVideo               = null;
   public Boolean                   hasAudio               = null;
   public Boolean                   hasSlideshow           = null;
   public Boolean                   isAdvertisement        = null;
   public Boolean                   hideFromToc            = null;

   public TargetDimension           targetDimensions       = null;
   public Version                   formatVersion          = null;
   public Version                   targetViewerVersion    = null;
   public String                    portraitThumbnail      = null;
   public String                    landscapeThumbnail     = null;
   public String                    tocThumbnail           = null;
   public Date                      lastUpdated            = null;
   public Boolean                   alwaysDisplayOverlays  = null;
   public Boolean                   enableZooming          = null;
   /**
    * tags, intents and otherMetadata are declared with the concrete ArrayList and HashMap types
    * rather than List or Map, so anything assigned must be one of those classes or a subclass.
    */
   public ArrayList<String>         tags                   = null;
   public ArrayList<String>         intents                = null;
   public HashMap<String, String>   otherMetadata          = null;

   public File                      root                   = null;
   public Boolean                   isTrustedContent       = null;
}
