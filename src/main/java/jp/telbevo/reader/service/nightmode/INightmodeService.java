/*
 * Defines a four-call binder interface for controlling a color overlay, together with its IPC
 * plumbing. Clients turn an IBinder into the interface with Stub.asInterface. It returns the
 * service's own object when that object lives in the same process, and a Proxy otherwise. Each
 * Proxy call writes DESCRIPTOR and its int arguments into a Parcel and transacts; Stub.onTransact
 * reads them back in the same order and calls the implementation. Default is a no-op
 * implementation whose asBinder returns null.
 */
package jp.telbevo.reader.service.nightmode;

public interface INightmodeService extends android.os.IInterface
{
  /**
   * Used as the interface token: the Proxy writes it first in every request and onTransact
   * enforces it, so both sides must agree on this exact string.
   */
  public static final java.lang.String DESCRIPTOR = "jp.telbevo.reader.service.nightmode.INightmodeService";
  /** Default implementation for INightmodeService. */
  public static class Default implements INightmodeService
  {
    @Override public void hideFilter() throws android.os.RemoteException
    {
    }
    @Override public void invalidate() throws android.os.RemoteException
    {
    }
    @Override public void setFilterColor(int alpha, int red, int green, int blue) throws android.os.RemoteException
    {
    }
    @Override public void showFilter(int alpha, int red, int green, int blue) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements INightmodeService
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface find it in
      // asInterface.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an jp.telbevo.reader.service.nightmode.INightmodeService interface,
     * generating a proxy if needed.
     */
    public static INightmodeService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A non-null result means the binder belongs to this process, so calls go directly to the
      // object without parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof INightmodeService))) {
        return ((INightmodeService)iin);
      }
      return new Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only application call codes carry the interface token; system codes such as
      // INTERFACE_TRANSACTION are handled without enforcing it.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          // Answers a descriptor query by returning DESCRIPTOR.
          reply.writeString(descriptor);
          return true;
        }
      }
      switch (code)
      {
        case TRANSACTION_showFilter:
        {
          int _arg0;
          // Arguments are read as alpha, red, green, blue, the order the Proxy writes them.
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          int _arg3;
          _arg3 = data.readInt();
          this.showFilter(_arg0, _arg1, _arg2, _arg3);
          // Writing no exception tells the Proxy's readException that the call succeeded.
          reply.writeNoException();
          break;
        }
        case TRANSACTION_hideFilter:
        {
          this.hideFilter();
          reply.writeNoException();
          break;
        }
        case TRANSACTION_invalidate:
        {
          this.invalidate();
          reply.writeNoException();
          break;
        }
        case TRANSACTION_setFilterColor:
        {
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          int _arg3;
          _arg3 = data.readInt();
          this.setFilterColor(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          break;
        }
        default:
        {
          // Unknown codes go to Binder, which handles its own system codes and otherwise returns
          // false.
          return super.onTransact(code, data, reply, flags);
        }
      }
      // Handled calls break out of the switch to here and report true.
      return true;
    }
    private static class Proxy implements INightmodeService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void hideFilter() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make this a two-way call: transact waits until the service has replied.
          mRemote.transact(Stub.TRANSACTION_hideFilter, _data, _reply, 0);
          // Rethrows on the client any exception the service wrote into the reply.
          _reply.readException();
        }
        finally {
          // Both parcels go back to the pool even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void invalidate() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_invalidate, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setFilterColor(int alpha, int red, int green, int blue) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(alpha);
          _data.writeInt(red);
          _data.writeInt(green);
          _data.writeInt(blue);
          mRemote.transact(Stub.TRANSACTION_setFilterColor, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void showFilter(int alpha, int red, int green, int blue) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(alpha);
          _data.writeInt(red);
          _data.writeInt(green);
          _data.writeInt(blue);
          mRemote.transact(Stub.TRANSACTION_showFilter, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION; Proxy and Stub must use the same number for
     * each method, so reordering these changes the wire protocol.
     */
    static final int TRANSACTION_showFilter = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_hideFilter = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_invalidate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_setFilterColor = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
  }
  public void hideFilter() throws android.os.RemoteException;
  public void invalidate() throws android.os.RemoteException;
  public void setFilterColor(int alpha, int red, int green, int blue) throws android.os.RemoteException;
  public void showFilter(int alpha, int red, int green, int blue) throws android.os.RemoteException;
}
