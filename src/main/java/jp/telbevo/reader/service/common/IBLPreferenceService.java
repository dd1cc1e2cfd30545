/*
 * Defines a Binder interface for reading and writing named preference files in another process,
 * with a Stub that the service subclasses and a Proxy that clients get from asInterface. A client
 * call goes through the Proxy, which writes an interface token and the arguments into a Parcel and
 * sends it with a transaction code; the Stub's onTransact checks the token, reads the arguments in
 * the same order, calls the implementation and writes a no-exception header and any result back.
 * Proxy and onTransact must agree on each method's code, argument order and wire types, or data
 * reaches the wrong method or is misread.
 */
package jp.telbevo.reader.service.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of BLPreferenceService (written by hand in the form aidl generates): typed
 * reads, staged writes, clear, commit and remove on a named preference file.
 */
public interface IBLPreferenceService extends IInterface {
    /**
     * Interface token written before every call and checked by enforceInterface; both processes
     * must use exactly this string, and the Stub also registers itself under it for local lookup.
     */
    String DESCRIPTOR = "jp.telbevo.reader.service.common.IBLPreferenceService";
    boolean getBoolean(String key, boolean defValue, String prefName) throws RemoteException;
    float getFloat(String key, float defValue, String prefName) throws RemoteException;
    int getInt(String key, int defValue, String prefName) throws RemoteException;
    long getLong(String key, long defValue, String prefName) throws RemoteException;
    String getString(String key, String defValue, String prefName) throws RemoteException;
    void clear(String prefName) throws RemoteException;
    void commit(String prefName) throws RemoteException;
    void putBoolean(String key, boolean value, String prefName) throws RemoteException;
    void putFloat(String key, float value, String prefName) throws RemoteException;
    void putInt(String key, int value, String prefName) throws RemoteException;
    void putLong(String key, long value, String prefName) throws RemoteException;
    void putString(String key, String value, String prefName) throws RemoteException;
    void remove(String key, String prefName) throws RemoteException;

    abstract class Stub extends Binder implements IBLPreferenceService {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order; both ends must map
         * each code to the same method, so a new method takes a new number rather than shifting
         * these.
         */
        static final int TRANSACTION_getBoolean = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getFloat = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getInt = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getLong = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getString = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_commit = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_putBoolean = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_putFloat = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_putInt = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_putLong = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_putString = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_remove = IBinder.FIRST_CALL_TRANSACTION + 12;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it when a client
         * in the same process calls asInterface.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the service's own process queryLocalInterface returns the
         * Stub itself, so calls run as plain Java calls without parceling; in any other process
         * the binder is wrapped in a Proxy.
         */
        public static IBLPreferenceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBLPreferenceService) {
                return (IBLPreferenceService) iin;
            }
            return new Proxy(obj);
        }

        /**
         * The Stub is its own binder; the Proxy instead returns the remote binder it wraps.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs on a binder thread of the service process for each incoming remote call; returns
         * true when the code was handled, and unknown codes fall through to Binder's own handling.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's query for the interface name, answered with
            // DESCRIPTOR and no token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getBoolean: {
                    // Throws SecurityException when the token in the parcel is not DESCRIPTOR, so
                    // a call meant for another interface is not run.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads take key, default and
                    // file name in the order the Proxy wrote them; a boolean travels as an int,
                    // and any nonzero value reads as true.
                    boolean result = this.getBoolean(data.readString(), data.readInt() != 0, data.readString());
                    // The reply starts with a no-exception header that the Proxy's readException
                    // consumes before it reads the result; if the implementation throws, this line
                    // is not reached.
                    reply.writeNoException();
                    // true goes back as 1 and false as 0, matched by readInt() != 0 in the Proxy.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getFloat: {
                    data.enforceInterface(DESCRIPTOR);
                    // Float, int and long arguments and results use the matching typed Parcel
                    // calls, so both sides must keep the same primitive type for each parameter.
                    float result = this.getFloat(data.readString(), data.readFloat(), data.readString());
                    reply.writeNoException();
                    reply.writeFloat(result);
                    return true;
                }
                case TRANSACTION_getInt: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getInt(data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getLong: {
                    data.enforceInterface(DESCRIPTOR);
                    long result = this.getLong(data.readString(), data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_getString: {
                    data.enforceInterface(DESCRIPTOR);
                    // Strings, including the default, may be null; Parcel writes and reads a null
                    // string as null, so a null default can come back as null.
                    String result = this.getString(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                // Calls with no return value still write the header, so the Proxy can learn
                // whether the call threw.
                case TRANSACTION_clear: {
                    data.enforceInterface(DESCRIPTOR);
                    this.clear(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_commit: {
                    data.enforceInterface(DESCRIPTOR);
                    this.commit(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_putBoolean: {
                    data.enforceInterface(DESCRIPTOR);
                    this.putBoolean(data.readString(), data.readInt() != 0, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_putFloat: {
                    data.enforceInterface(DESCRIPTOR);
                    this.putFloat(data.readString(), data.readFloat(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_putInt: {
                    data.enforceInterface(DESCRIPTOR);
                    this.putInt(data.readString(), data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_putLong: {
                    data.enforceInterface(DESCRIPTOR);
                    this.putLong(data.readString(), data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_putString: {
                    data.enforceInterface(DESCRIPTOR);
                    this.putString(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_remove: {
                    data.enforceInterface(DESCRIPTOR);
                    // remove takes only the key and the file name, read in that order.
                    this.remove(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                // Codes outside this table go to Binder.onTransact, which handles the framework's
                // own codes and returns false for the rest.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IBLPreferenceService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returns the wrapped remote binder, so code that needs the binder itself, for example
             * to watch for the service's death, gets the real one.
             */
            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean getBoolean(String key, boolean defValue, String prefName) throws RemoteException {
                // Both parcels come from the framework's pool and go back to it in the finally
                // block, whether transact returns or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, since the Stub's enforceInterface reads it before
                    // any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // Argument order here is the read order in onTransact: key, value, file name.
                    _data.writeInt(defValue ? 1 : 0);
                    _data.writeString(prefName);
                    // Flags 0 makes a synchronous call: the calling thread blocks until the
                    // service's onTransact has returned and filled the reply.
                    remote.transact(Stub.TRANSACTION_getBoolean, _data, _reply, 0);
                    // Rethrows an exception the service side reported in the reply header, so the
                    // result is read only after a normal return.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    // A recycled parcel must not be touched again; the return value is already
                    // read from the reply before this runs.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public float getFloat(String key, float defValue, String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeFloat(defValue);
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_getFloat, _data, _reply, 0);
                    _reply.readException();
                    // Each getter reads back the one typed value that onTransact wrote after the
                    // header.
                    return _reply.readFloat();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getInt(String key, int defValue, String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(defValue);
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_getInt, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getLong(String key, long defValue, String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeLong(defValue);
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_getLong, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getString(String key, String defValue, String prefName) throws RemoteException {
                // Each call takes two fresh parcels, so concurrent calls from several client
                // threads don't share parcel state.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(defValue);
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_getString, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clear(String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // clear and commit carry only the preference file name, so the token and that
                    // one string make up the whole request.
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_clear, _data, _reply, 0);
                    // No result follows the header, but readException still turns a failure on the
                    // service side into an exception here.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void commit(String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_commit, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void putBoolean(String key, boolean value, String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(value ? 1 : 0);
                    _data.writeString(prefName);
                    // Each put and the later commit are separate round trips, each blocking until
                    // the service returns.
                    remote.transact(Stub.TRANSACTION_putBoolean, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void putFloat(String key, float value, String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // A float is sent as written, NaN and infinities included, with no range check
                    // on either side.
                    _data.writeFloat(value);
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_putFloat, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void putInt(String key, int value, String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(value);
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_putInt, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void putLong(String key, long value, String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // A long goes as a full 64-bit value, so values beyond the int range survive
                    // only through putLong and getLong.
                    _data.writeLong(value);
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_putLong, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void putString(String key, String value, String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // The value may be null; Parcel carries a null string as null rather than as
                    // an empty one.
                    _data.writeString(value);
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_putString, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void remove(String key, String prefName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // remove sends no value, only key then file name, matching the two reads in
                    // onTransact.
                    _data.writeString(prefName);
                    remote.transact(Stub.TRANSACTION_remove, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
