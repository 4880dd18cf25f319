/*
 * Adds local install state to an article descriptor: install flag, installed version, storage id.
 */
package pl.welnelix.gdynia.android.model.vo;

public class ArticleInstallationDescriptor extends ArticleDescriptor {

   public Boolean isInstalled = null;
   public Integer installedVersion = null;
   public String localStorageId = null;   
   
}
