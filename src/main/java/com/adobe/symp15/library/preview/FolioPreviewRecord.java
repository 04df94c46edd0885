/*
 * ORMLite row that maps one folio preview, identified by its size, folio and orientation, to its
 * cached image file and a version number.
 */
package com.adobe.symp15.library.preview;

import com.adobe.symp15.model.Orientation;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable
public class FolioPreviewRecord {
    @DatabaseField(generatedId = true)
    protected int _id;

    /**
     * Width, height, folioId and orientation form a unique combination, so the table holds at most
     * one row for each preview size, folio and orientation.
     */
    @DatabaseField(columnName = "width", uniqueCombo = true)
    protected int width = 0;
    @DatabaseField(columnName = "height", uniqueCombo = true)
    protected int height = 0;
    @DatabaseField(columnName = "folioId", uniqueCombo = true)
    protected String folioId = null;
    @DatabaseField(columnName = "orientation", uniqueCombo = true)
    protected Orientation orientation = null;
    @DatabaseField(columnName = "version")
    protected int version = 0;

    /**
     * The File is stored as a serialized value rather than as a path column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;

    /**
     * ORMLite creates rows through this no-argument constructor.
     */
    FolioPreviewRecord() {
    }
}
