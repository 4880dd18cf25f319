/*
 * Lets ORMLite persist an Operation reference as a string column holding the operation's id. On
 * read it resolves that id by searching the section download, section update, folio download and
 * folio update DAOs in that order. The shared instance comes from getSingleton, and each read goes
 * through resultToSqlArg, which fetches the raw string, and then sqlArgToJava.
 */
package pl.welnelix.gdynia.android.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

import pl.welnelix.gdynia.android.library.operation.FolioDownload;
import pl.welnelix.gdynia.android.library.operation.FolioUpdate;
import pl.welnelix.gdynia.android.library.operation.Operation;
import pl.welnelix.gdynia.android.library.operation.SectionDownload;
import pl.welnelix.gdynia.android.library.operation.SectionUpdate;
import pl.welnelix.gdynia.android.persistence.Persistable;

public class OperationType extends BaseDataType {

  private static final OperationType _singleton = new OperationType();
  private static final String[] _associatedClassNames = new String[]{"pl.welnelix.gdynia.android.utils.operation.Operation"};

  private OperationType() {
    super(SqlType.STRING, new Class[]{});
  }

  protected OperationType(SqlType sqlType, Class<?>[] classes) {
    super(sqlType, classes);
  }

  public static OperationType getSingleton() {
    return _singleton;
  }

  @Override
  public String[] getAssociatedClassNames() {
    return _associatedClassNames;
  }

  @Override
  public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
    String strOperationId = (String)sqlArg;
    // The first DAO that knows the id wins, so an id present in several tables resolves to the
    // earliest one searched. If none knows it, the result is null rather than an error.
    Operation operation = SectionDownload.getDao().queryForId(strOperationId);

    if(operation == null) {
      operation = SectionUpdate.getDao().queryForId(strOperationId);
    }

    if(operation == null) {
      operation = FolioDownload.getDao().queryForId(strOperationId);
    }

    if(operation == null) {
      operation = FolioUpdate.getDao().queryForId(strOperationId);

    }

    return operation;
  }

  @Override
  public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
    try {
      Operation operation = (Operation)javaObject;
      // Only Operations that are also Persistable store their id. Any other Operation, and null,
      // is written as NULL, while a value that is not an Operation fails the cast and is rethrown
      // as an SQLException.
      return operation instanceof Persistable ? operation.getId() : null;
    }
    catch(Exception e) {
      throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
    }
  }

  @Override
  public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
    throw new SQLException("Default values for Operation types are not supported");
  }


  @Override
  public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
    throws SQLException
  {
    return results.getString(columnPos);
  }

  @Override
  public boolean isValidForField(java.lang.reflect.Field field) {
    // Accepts fields whose declared type is Operation or any subtype of it.
    return Operation.class.isAssignableFrom(field.getType());
  }

  @Override
  public boolean isComparable() {
    return false;
  }

  @Override
  public boolean isAppropriateId() {
    // can't use Operation data types for IDs.
    return false;
  }

  @Override
  public Class<?> getPrimaryClass() {
    return Operation.class;
  }
}
