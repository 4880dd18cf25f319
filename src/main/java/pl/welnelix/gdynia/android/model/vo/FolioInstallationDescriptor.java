/*
 * Extends the folio descriptor with local install state and lists of article and section install
 * descriptors, both starting empty.
 */
package pl.welnelix.gdynia.android.model.vo;

import java.util.ArrayList;
import java.util.List;

public class FolioInstallationDescriptor extends FolioDescriptor {
   
   public Boolean isInstalled = null;
   public Integer installedVersion = null;
   public String localStorageId = null;
   
   /**
    * These lists are separate from the inherited descriptor lists, and nothing here keeps them in
    * step.
    */
   public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
   public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
   

}
