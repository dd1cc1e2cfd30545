/*
 * Gson type adapter that writes java.sql.Time values as 12-hour text in the pattern "hh:mm:ss a"
 * and parses the same form back. FACTORY creates an adapter only for the exact raw type
 * java.sql.Time.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

final class SqlTimeTypeAdapter extends TypeAdapter {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override // com.google.gson.TypeAdapterFactory
        public TypeAdapter create(Gson gson, TypeToken type) {
            return type.getRawType() == java.sql.Time.class ? new SqlTimeTypeAdapter() : null;
        }
    };
    /**
     * Example: 14:05:09 formats as 02:05:09 followed by the locale's PM marker, and milliseconds
     * are dropped. Access is serialized on this instance because SimpleDateFormat keeps mutable
     * state.
     */
    private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

    private SqlTimeTypeAdapter() {
    }

    @Override // com.google.gson.TypeAdapter
    public void write(JsonWriter out, Object value) throws IOException {
        writeTime(out, (java.sql.Time) value);
    }

    @Override // com.google.gson.TypeAdapter
    public java.sql.Time read(JsonReader in) throws IOException {
        // A JSON null is consumed and read as null.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String string = in.nextString();
        try {
            synchronized (this) {
                java.util.Date date = this.format.parse(string);
                return new java.sql.Time(date.getTime());
            }
        } catch (ParseException e) {
            // Text that does not match the pattern becomes a JsonSyntaxException with the value's
            // JSON path.
            throw new JsonSyntaxException("Failed parsing '" + string + "' as SQL Time; at path " + in.getPreviousPath(), e);
        }
    }

    public void writeTime(JsonWriter out, java.sql.Time value) throws IOException {
        // A null value is written as a JSON null.
        if (value == null) {
            out.nullValue();
            return;
        }
        String timeFormat = null;
        synchronized (this) {
            timeFormat = this.format.format(value);
        }
        out.value(timeFormat);
    }
}
