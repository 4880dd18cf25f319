/*
 * Singleton that hands out one shared PdfLibrary built from the application context; it also holds
 * a background executor and a prioritized task scheduler.
 */
package pl.welnelix.gdynia.android.pdf;

import com.adobe.reader.PdfLibrary;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.MainApplication;
import pl.welnelix.gdynia.android.utils.concurrent.BackgroundExecutor;
import pl.welnelix.gdynia.android.utils.concurrent.PrioritizedTaskScheduler;

@Singleton
public class PdfManager {

   @Inject
   BackgroundExecutor _backgroundExecutor;

   PrioritizedTaskScheduler<Integer>   _taskScheduler = new PrioritizedTaskScheduler<Integer>(_backgroundExecutor, 1);

   @Inject
   public PdfManager() { }
   
   public PdfLibrary getPdfLibrary() {
      return PdfLibraryHolder.instance;
   }

   /**
    * Holder-class idiom: the JVM initializes this class once, on the first getPdfLibrary call, so
    * the library is created lazily and concurrent first callers share one instance.
    */
   private static class PdfLibraryHolder {
      public static final PdfLibrary instance = new PdfLibrary(MainApplication.getAppContext());
   }
}
