/*
 * Lets ORMLite store a FolioPart reference as a string column holding the part's localStorageId.
 * On read it turns that string back into an object by looking the id up first among articles, then
 * among other folio parts. ORMLite obtains the shared instance through getSingleton and, for each
 * column, reads the raw string with resultToSqlArg before passing it to sqlArgToJava.
 */
package pl.welnelix.gdynia.android.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

import pl.welnelix.gdynia.android.model.Article;
import pl.welnelix.gdynia.android.model.FolioPart;
import pl.welnelix.gdynia.android.model.OtherFolioPart;

public class FolioPartType extends BaseDataType {

  private static final FolioPartType _singleton = new FolioPartType();
  private static final String[] _associatedClassNames = new String[]{"pl.welnelix.gdynia.android.model.FolioPart"};


  private FolioPartType() {
    super(SqlType.STRING, new Class[]{});
  }

  protected FolioPartType(SqlType sqlType, Class<?>[] classes) {
    super(sqlType, classes);
  }

  public static FolioPartType getSingleton() {
    return _singleton;
  }

  @Override
  public String[] getAssociatedClassNames() {
    return _associatedClassNames;
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos)
    throws SQLException {
    String strFolioPartId = (String)sqlArg;
    // The article and otherfoliopart tables both key on localStorageId, so the stored string
    // serves as the id for either DAO. An id found in neither throws instead of returning null.
    FolioPart folioPart = Article.getDao().queryForId(strFolioPartId);
    if(folioPart == null) {
      folioPart = OtherFolioPart.getDao().queryForId(strFolioPartId);
    }

    if(folioPart == null) {
      throw new SQLException("Could not find FolioPart for id: " + strFolioPartId);
    }

    return folioPart;
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
    try {
      FolioPart folioPart = (FolioPart)javaObject;
      // A null reference is stored as NULL. A value that is not a FolioPart fails the cast and is
      // rethrown as an SQLException.
      return folioPart == null ? null : folioPart.getLocalStorageId();
    }
    catch(Exception e) {
      throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
    }
  }

  @Override
  public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
    throw new SQLException("Default values for FolioPart types are not supported");
  }


  @Override
  public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
    throws SQLException
  {
    return results.getString(columnPos);
  }

  @Override
  public boolean isValidForField(java.lang.reflect.Field field) {
    // Accepts fields whose declared type is FolioPart or any subtype of it.
    return FolioPart.class.isAssignableFrom(field.getType());
  }

  @Override
  public boolean isComparable() {
    return true;
  }

  @Override
  public boolean isAppropriateId() {
    // can't use FolioPart data types for IDs.
    return false;
  }

  @Override
  public Class<?> getPrimaryClass() {
    return FolioPart.class;
  }
}
