/*
 * Maps a FolioPart field to a string column in ORMLite. On write it stores the part's local
 * storage id. On read it turns that id back into an object by querying the Article table first and
 * the OtherFolioPart table second. Fields should register the shared instance from getSingleton,
 * because the no-argument constructor is private. resultToSqlArg supplies the raw string that
 * sqlArgToJava then resolves.
 */
package com.adobe.symp15.persistence.datatypes;

import com.adobe.symp15.model.Article;
import com.adobe.symp15.model.FolioPart;
import com.adobe.symp15.model.OtherFolioPart;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType {

    private final static FolioPartType _singleton = new FolioPartType();
    private final static String[] _associatedClassNames = {"com.adobe.symp15.model.FolioPart"};

    private FolioPartType() {
        super(SqlType.STRING, new Class<?>[0]);
    }

    protected FolioPartType(SqlType sqlType, Class<?>[] classes) {
        super(sqlType, classes);
    }

    public static FolioPartType getSingleton() {
        return _singleton;
    }

    public String[] getAssociatedClassNames() {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        // The id is tried as an Article first, and OtherFolioPart is queried only when no Article
        // row matches. A miss in both tables fails the read with an SQLException instead of
        // leaving the field null.
        FolioPart folioPart = Article.getDao().queryForId((String) sqlArg);
        if (folioPart == null) {
            folioPart = OtherFolioPart.getDao().queryForId((String) sqlArg);
            if (folioPart == null) {
                throw new SQLException("Could not find FolioPart for id: " + sqlArg);
            }
        }
        return folioPart;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        try {
            FolioPart part = (FolioPart) javaObject;
            // A null field is stored as SQL NULL. Any non-FolioPart value fails the cast above,
            // and the catch rethrows it as an SQLException.
            if (part == null) {
                return null;
            }
            else {
                return part.getLocalStorageId();
            }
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
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field) {
        return FolioPart.class.isAssignableFrom(field.getType());
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    @Override
    public boolean isAppropriateId() {
        return false;
    }

    @Override
    public Class<?> getPrimaryClass() {
        return FolioPart.class;
    }
}
