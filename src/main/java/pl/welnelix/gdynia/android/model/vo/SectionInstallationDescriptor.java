/*
 * Adds local install state to a section: install flag, installed version, storage id.
 */
package pl.welnelix.gdynia.android.model.vo;

public class SectionInstallationDescriptor extends SectionDescriptor {

   public Boolean isInstalled = null;
   public Integer installedVersion = null;
   public String localStorageId = null;   

}
