/*
 * Gson type adapter that writes java.sql.Date values as text in the pattern "MMM d, yyyy" and
 * parses that text back. FACTORY creates an adapter only when the requested raw type is exactly
 * java.sql.Date and returns null otherwise, so Gson moves on to other factories.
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

final class SqlDateTypeAdapter extends TypeAdapter {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override // com.google.gson.TypeAdapterFactory
        public TypeAdapter create(Gson gson, TypeToken type) {
            return type.getRawType() == java.sql.Date.class ? new SqlDateTypeAdapter() : null;
        }
    };
    /**
     * SimpleDateFormat keeps mutable state, so every parse and format runs under this instance's
     * lock. The pattern holds no time of day, and month names follow the default locale.
     */
    private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateTypeAdapter() {
    }

    @Override // com.google.gson.TypeAdapter
    public void write(JsonWriter out, Object value) throws IOException {
        writeDate(out, (java.sql.Date) value);
    }

    @Override // com.google.gson.TypeAdapter
    public java.sql.Date read(JsonReader in) throws IOException {
        // A JSON null is consumed and read as null.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String string = in.nextString();
        try {
            java.util.Date utilDate = null;
            synchronized (this) {
                utilDate = this.format.parse(string);
            }
            // The parsed value is midnight of that day in the default time zone.
            return new java.sql.Date(utilDate.getTime());
        } catch (ParseException e) {
            // Text that does not match the pattern is reported as a JsonSyntaxException that
            // carries the value's JSON path.
            throw new JsonSyntaxException("Failed parsing '" + string + "' as SQL Date; at path " + in.getPreviousPath(), e);
        }
    }

    public void writeDate(JsonWriter out, java.sql.Date value) throws IOException {
        // A null value is written as a JSON null.
        if (value == null) {
            out.nullValue();
            return;
        }
        String dateFormat = null;
        synchronized (this) {
            dateFormat = this.format.format(value);
        }
        out.value(dateFormat);
    }
}
