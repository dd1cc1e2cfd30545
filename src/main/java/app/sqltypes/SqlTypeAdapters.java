/*
 * Checks when the class loads whether java.sql.Date can be loaded, and publishes SQL date support
 * for Gson through static fields. If it can, the fields hold converters for java.sql.Date and
 * Timestamp plus three adapter factories; if not, all of them are null. Callers must check
 * sqlAvailable before using any of the others.
 */
package app.sqltypes;

import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.DefaultDateTypeAdapter;

import java.sql.Date;
import java.sql.Timestamp;

public abstract class SqlTypeAdapters {
    public static final boolean sqlAvailable;
    public static DefaultDateTypeAdapter.DateType sqlDateType;
    public static TypeAdapterFactory dateAdapter;
    public static TypeAdapterFactory timeAdapter;
    public static TypeAdapterFactory timestampAdapter;
    public static DefaultDateTypeAdapter.DateType sqlTimestampType;

    static {
        boolean sqlAvailable2 = true;
        try {
            // Only java.sql.Date is probed, and that same flag governs the Time and Timestamp
            // fields.
            Class.forName("java.sql.Date");
        } catch (ClassNotFoundException e) {
            sqlAvailable2 = false;
        }
        sqlAvailable = sqlAvailable2;
        if (sqlAvailable2) {
            // Each DateType turns a parsed java.util.Date into the SQL type by copying its
            // millisecond value.
            sqlDateType = new DefaultDateTypeAdapter.DateType<Date>(Date.class) {
                @Override
                protected Date deserialize(java.util.Date date) {
                    return new Date(date.getTime());
                }
            };
            sqlTimestampType = new DefaultDateTypeAdapter.DateType<Timestamp>(Timestamp.class) {
                @Override
                protected Timestamp deserialize(java.util.Date date) {
                    return new Timestamp(date.getTime());
                }
            };
            // Each factory matches only its exact SQL class, so it can be registered alongside
            // other date adapters.
            dateAdapter = SqlDateTypeAdapter.FACTORY;
            timeAdapter = SqlTimeTypeAdapter.FACTORY;
            timestampAdapter = SqlTimestampTypeAdapter.FACTORY;
        } else {
            sqlDateType = null;
            sqlTimestampType = null;
            dateAdapter = null;
            timeAdapter = null;
            timestampAdapter = null;
        }
    }
}
