package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.l_2;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Converts java.sql.Date to and from text in the pattern below. No time of day is written, so a
 * parsed value falls at midnight in the default time zone.
 */
final class SqlDateTypeAdapter extends TypeAdapter {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override // com.google.gson.TypeAdapterFactory
        public TypeAdapter create(Gson gson, TypeToken type) {
            // Returning null lets Gson try other factories. Each match creates a new adapter with
            // its own format and lock.
            return type.c() == java.sql.Date.class ? new SqlDateTypeAdapter() : null;
        }
    };
    /**
     * SimpleDateFormat is not thread-safe, so every use locks this adapter. Month names follow the
     * default locale.
     */
    private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateTypeAdapter() {
    }

    @Override // com.google.gson.TypeAdapter
    public void write(X2.c_2 out, Object value) throws IOException {
        writeDate(out, (java.sql.Date) value);
    }

    @Override // com.google.gson.TypeAdapter
    public java.sql.Date read(X2.a_2 in) {
        if (in.D0() == X2.b_2.NULL) {
            in.p0();
            return null;
        }
        String string = in.A0();
        try {
            java.util.Date utilDate = null;
            synchronized (this) {
                utilDate = this.format.parse(string);
            }
            return new java.sql.Date(utilDate.getTime());
        } catch (ParseException e) {
            throw new l_2("Failed parsing '" + string + "' as SQL Date; at path " + in.F(), e);
        }
    }

    public void writeDate(X2.c_2 out, java.sql.Date value) throws IOException {
        if (value == null) {
            out.O();
            return;
        }
        String dateFormat = null;
        synchronized (this) {
            dateFormat = this.format.format(value);
        }
        out.L0(dateFormat);
    }
}
