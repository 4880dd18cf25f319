/*
 * Three download priority levels, each labelled by a lowercase string that toString returns and
 * fromString parses back.
 */
package pl.welnelix.gdynia.android.model.vo;

public enum DownloadPriority {
   LOW("low"), MEDIUM("medium"), HIGH("high");

   private final String _priority;

   DownloadPriority(String priority) {
      _priority = priority;
   }

   /**
    * Matching ignores case, so "HIGH" and "high" both give HIGH; null or an unknown label such as
    * "urgent" gives null.
    */
   public static DownloadPriority fromString(String text) {
      if (text != null) {
         for (DownloadPriority val : DownloadPriority.values()) {
            if (text.equalsIgnoreCase(val.toString())) {
               return val;
            }
         }
      }
      return null;
   }

   @Override
   public String toString() {
      return _priority;
   }
}
