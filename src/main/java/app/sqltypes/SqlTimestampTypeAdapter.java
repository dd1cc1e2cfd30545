/*
 * Gson adapter for java.sql.Timestamp that reuses the adapter the Gson instance has for
 * java.util.Date, so timestamps follow the same format as plain dates. Reading converts the
 * delegate's result into a Timestamp through its millisecond value. Writing passes the Timestamp
 * straight to the delegate, which accepts it as a java.util.Date subclass.
 */
package app.sqltypes;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class SqlTimestampTypeAdapter extends TypeAdapter {
    static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override // com.google.gson.TypeAdapterFactory
        public TypeAdapter create(Gson gson, TypeToken type) {
            if (type.getRawType() == java.sql.Timestamp.class) {
                // The delegate is fetched from the same Gson instance when the factory runs, so it
                // reflects that instance's date settings.
                return new SqlTimestampTypeAdapter(gson.getAdapter(java.util.Date.class));
            }
            return null;
        }
    };
    private final TypeAdapter delegate;

    private SqlTimestampTypeAdapter(TypeAdapter adapter) {
        this.delegate = adapter;
    }

    @Override // com.google.gson.TypeAdapter
    public void write(JsonWriter out, Object value) throws IOException {
        writeTimestamp(out, (java.sql.Timestamp) value);
    }

    @Override // com.google.gson.TypeAdapter
    public java.sql.Timestamp read(JsonReader in) throws IOException {
        java.util.Date date = (java.util.Date) this.delegate.read(in);
        if (date != null) {
            // Only whole milliseconds survive the trip through java.util.Date.
            return new java.sql.Timestamp(date.getTime());
        }
        return null;
    }

    public void writeTimestamp(JsonWriter out, java.sql.Timestamp value) throws IOException {
        this.delegate.write(out, value);
    }
}
