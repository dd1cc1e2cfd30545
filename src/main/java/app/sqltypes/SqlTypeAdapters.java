package app.sqltypes;

import com.google.gson.TypeAdapterFactory;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Probes for java.sql once at class load. When it is absent every field below stays null, so
 * callers check sqlAvailable first.
 */
public abstract class SqlTypeAdapters {
    public static final boolean sqlAvailable;
    public static T2.d_2 sqlDateType;
    public static TypeAdapterFactory dateAdapter;
    public static TypeAdapterFactory timeAdapter;
    public static TypeAdapterFactory timestampAdapter;
    public static T2.d_2 sqlTimestampType;

    static {
        boolean sqlAvailable2 = true;
        try {
            Class.forName("java.sql.Date");
        } catch (ClassNotFoundException e) {
            sqlAvailable2 = false;
        }
        sqlAvailable = sqlAvailable2;
        if (sqlAvailable2) {
            sqlDateType = new T2.d_2(Date.class) {
            };
            sqlTimestampType = new T2.d_2(Timestamp.class) {
            };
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
