/*
 * ORMLite table row for one preview image cached on disk: its folio, orientation, pixel size, a
 * version number and the file that holds the image.
 */
package pl.welnelix.gdynia.android.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import pl.welnelix.gdynia.android.model.Orientation;

/** Dumb record for holding information about individual previews on disk.
 *
 */
@DatabaseTable
public class FolioPreviewRecord
{
    /**
     * Assigned by the database on insert.
     */
    @DatabaseField( generatedId = true )
    protected       int         _id;
    /**
     * width, height, folioId and orientation together form a unique combination, so at most one
     * row exists per folio, orientation and size.
     */
    @DatabaseField( columnName = "width" , uniqueCombo = true )
    protected       int         width               = 0;
    @DatabaseField( columnName = "height" , uniqueCombo = true )
    protected       int         height              = 0;
    @DatabaseField( columnName = "folioId" , uniqueCombo = true )
    protected       String      folioId             = null;
    @DatabaseField( columnName = "orientation" , uniqueCombo = true )
    protected       Orientation orientation         = null;
    @DatabaseField( columnName = "version" )
    protected       int         version             = 0;
    /**
     * Stored as a serialized File object, not as a path column.
     */
    @DatabaseField( dataType = DataType.SERIALIZABLE )
    protected       File        cachedImageFile     = null;

    /**
     * ORMLite needs this no-argument constructor to build rows it reads from the table.
     */
    FolioPreviewRecord() {}
}
