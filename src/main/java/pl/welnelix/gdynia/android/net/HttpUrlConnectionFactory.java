/*
 * Singleton that turns a URL string into an HttpURLConnection without connecting it. When the URL
 * is malformed or opening fails, it logs the error and returns null instead of throwing.
 */
package pl.welnelix.gdynia.android.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.welnelix.gdynia.android.debug.log.DpsLog;
import pl.welnelix.gdynia.android.debug.log.DpsLogCategory;

@Singleton
public class HttpUrlConnectionFactory {

   @Inject
   public HttpUrlConnectionFactory() {}
   
   public HttpURLConnection createConnection(String urlString) {
      HttpURLConnection con = null;
      try {
         URL url = new URL(urlString);
         // openConnection only builds the connection object, and no network traffic happens until
         // the caller connects; the URL must use an HTTP scheme for the cast to hold.
         con = (HttpURLConnection) url.openConnection();
      } catch (MalformedURLException e) {
         DpsLog.e(DpsLogCategory.NETWORK, e);
      } catch (IOException e) {
         DpsLog.e(DpsLogCategory.NETWORK, e);
      }
      return con;
   }
}
