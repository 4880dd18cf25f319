/*
 * A section's name and server version, both null until set.
 */
package pl.welnelix.gdynia.android.model.vo;

import java.io.Serializable;

public class SectionDescriptor implements Serializable{

   public String name = null;
   public Integer serverVersion = null;
   
}
