/*
 * Persists a field holding an Operation as a string id column through ORMLite and resolves it back
 * on load. On write it stores getId() only for operations that also implement Persistable. On read
 * it probes the SectionDownload, SectionUpdate, FolioDownload and FolioUpdate tables in that order
 * and takes the first match. Unlike the FolioPart mapping, an id found in none of these tables
 * loads as null rather than raising an error.
 */
package com.adobe.symp15.persistence.datatypes;

import com.adobe.symp15.library.operation.FolioDownload;
import com.adobe.symp15.library.operation.FolioUpdate;
import com.adobe.symp15.library.operation.Operation;
import com.adobe.symp15.library.operation.SectionDownload;
import com.adobe.symp15.library.operation.SectionUpdate;
import com.adobe.symp15.persistence.Persistable;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType {

    private final static OperationType _singleton = new OperationType();
    private final static String[] _associatedClassNames = {"com.adobe.symp15.utils.operation.Operation"};

    private OperationType() {
        super(SqlType.STRING, new Class<?>[0]);
    }

    protected OperationType(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }

    public static OperationType getSingleton() {
        return _singleton;
    }

    public String[] getAssociatedClassNames() {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        // The lookup order decides which type wins if the same id exists in more than one table; a
        // SectionDownload row is returned before any other.
        Operation operation = SectionDownload.getDao().queryForId((String) sqlArg);
        if (operation == null) {
            operation = SectionUpdate.getDao().queryForId((String) sqlArg);
            if (operation == null) {
                operation = FolioDownload.getDao().queryForId((String) sqlArg);
                if (operation == null) {
                    operation = FolioUpdate.getDao().queryForId((String) sqlArg);
                    if (operation == null) {
                        operation = null;
                    }
                }
            }
        }

        return operation;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        try {
            Operation operation = (Operation) javaObject;
            // instanceof is false for null, so a null field and any operation that is not
            // Persistable are both written as SQL NULL.
            return operation instanceof  Persistable ? operation.getId() : null;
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
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // The stored id is read as a plain string, and sqlArgToJava then does the table lookups to
        // build the Operation.
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field) {
        return Operation.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable() {
        return false;
    }

    @Override
    public boolean isAppropriateId() {
        return false;
    }

    @Override
    public Class<?> getPrimaryClass() {
        return Operation.class;
    }
}
