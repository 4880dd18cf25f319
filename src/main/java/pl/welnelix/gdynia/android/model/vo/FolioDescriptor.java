/*
 * Holds one folio's metadata as public fields: identity, format and viewer versions, orientation,
 * binding and dimensions, dates, store and pricing strings, entitlement and subscriber data. It
 * also holds lists of the folio's article and section descriptors. The two lists start empty
 * rather than null, so callers can add to them directly, while nearly all other fields start as
 * null, meaning unset. FolioInstallationDescriptor extends it with install state.
 */
package pl.welnelix.gdynia.android.model.vo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.welnelix.gdynia.android.foliomodel.SupportedOrientations;
import pl.welnelix.gdynia.android.foliomodel.TargetDimension;
import pl.welnelix.gdynia.android.model.DistributionState;
import pl.welnelix.gdynia.android.utils.Version;

public class FolioDescriptor implements Serializable {

   public String               id               = null;
   public Version              formatVersion    = null;
   public Version              targetViewerVersion = null;
   public SupportedOrientations orientation      = null;
   public Boolean              isRightBinding   = null;
   public TargetDimension      targetDimensions = null;
   public Date                 date             = null;
   public Date                 lastUpdated      = null;
   public File                 root             = null;
   public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
   public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
   
   /**
    * updateOnly is a primitive that defaults to false; downloadSize has no initializer, so it
    * starts as null.
    */
   public boolean updateOnly = false;
   public Long downloadSize;
   
   public String magazineTitle = null;
   public String folioNumber = null;
   public String description = null;
   public String storeDescription = null;
   public String issueTitle = null;
   public String subpath = null;
   public String filter = null;
   public Date coverDate = null;
   public String productId = null;
   public Boolean isFree = null;
   public Integer serverVersion = null;
   public Boolean hasSections = null;
   public DistributionState distributionState = null;
   public Integer landscapePreviewVersion = null;
   public Integer portraitPreviewVersion = null;
   public String issueId = null;
   /**
    * Price, amount in micros and currency code are all kept as strings exactly as given; nothing
    * here parses them.
    */
   public String price = null;   
   public String priceAmountMicros = null;
   public String priceCurrencyCode = null;
   public String entitlementType = null;
   public String subscriberId = null;
   public String subscriberType = null;

}
