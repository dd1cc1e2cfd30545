/*
 * Defines a Binder remote interface for a toast service, with a Stub that receives transactions
 * and a Proxy that sends them. A client calls Stub.asInterface on an IBinder and gets either the
 * local Stub object, which it calls directly, or a Proxy. The Proxy writes the descriptor token
 * and the arguments into a Parcel and sends them with a numeric transaction code. On the service
 * side, Stub.onTransact checks the token, reads the arguments in the same order and calls the
 * abstract method that has that code. Default is a do-nothing implementation whose showDuration
 * returns null.
 */
package jp.telbevo.reader.service.toast;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ICustomToastService
  extends IInterface
{
  /**
   * The Proxy writes this token into every request and the Stub enforces it, so the descriptor
   * literals in both places must match this value exactly.
   */
  public static final String DESCRIPTOR = "jp.telbevo.reader.service.toast.ICustomToastService";
  
  public abstract void forceHide()
    throws RemoteException;
  
  public abstract void hide(String paramString)
    throws RemoteException;
  
  public abstract void hideProcessingToast()
    throws RemoteException;
  
  public abstract void refreshHeightToast()
    throws RemoteException;
  
  public abstract void resumeAllShow()
    throws RemoteException;
  
  public abstract void setSuspend(boolean paramBoolean)
    throws RemoteException;
  
  public abstract void show(String paramString1, String paramString2, boolean paramBoolean)
    throws RemoteException;
  
  public abstract String showDuration(String paramString, boolean paramBoolean, int paramInt)
    throws RemoteException;
  
  public abstract void showProcessingToast()
    throws RemoteException;
  
  public abstract void suspendAllHide()
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements ICustomToastService
  {
    /**
     * Codes shared by both sides: the Proxy passes the same numbers as literals to transact and
     * onTransact switches on them, so renumbering one side alone sends calls to the wrong method.
     */
    static final int TRANSACTION_forceHide = 5;
    static final int TRANSACTION_hide = 3;
    static final int TRANSACTION_hideProcessingToast = 9;
    static final int TRANSACTION_refreshHeightToast = 1;
    static final int TRANSACTION_resumeAllShow = 7;
    static final int TRANSACTION_setSuspend = 10;
    static final int TRANSACTION_show = 2;
    static final int TRANSACTION_showDuration = 4;
    static final int TRANSACTION_showProcessingToast = 8;
    static final int TRANSACTION_suspendAllHide = 6;
    
    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface return it, which is
      // how asInterface recognises a caller in the same process.
      attachInterface(this, "jp.telbevo.reader.service.toast.ICustomToastService");
    }
    
    /**
     * A null binder gives null. A binder that resolves locally to an ICustomToastService is
     * returned as is, so calls skip parceling. Any other binder is wrapped in a new Proxy.
     */
    public static ICustomToastService asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null) {
        return null;
      }
      IInterface localIInterface = paramIBinder.queryLocalInterface("jp.telbevo.reader.service.toast.ICustomToastService");
      if ((localIInterface != null) && ((localIInterface instanceof ICustomToastService))) {
        return (ICustomToastService)localIInterface;
      }
      return new Proxy(paramIBinder);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      // Only codes in the user call range, 1 to 0xFFFFFF, must carry the descriptor token. System
      // codes such as the interface query below are not checked.
      if ((paramInt1 >= 1) && (paramInt1 <= 16777215)) {
        paramParcel1.enforceInterface("jp.telbevo.reader.service.toast.ICustomToastService");
      }
      // This is the standard Binder interface-descriptor query. It is answered with the descriptor
      // and never reaches the method switch.
      if (paramInt1 == 1598968902)
      {
        paramParcel2.writeString("jp.telbevo.reader.service.toast.ICustomToastService");
        return true;
      }
      switch (paramInt1)
      {
      default: 
        // Codes that match no method go to Binder's default handling.
        return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      case 10: 
        // Booleans travel as an int, and any nonzero value reads as true.
        setSuspend(paramParcel1.readInt() != 0);
        paramParcel2.writeNoException();
        return true;
      case 9: 
        hideProcessingToast();
        paramParcel2.writeNoException();
        return true;
      case 8: 
        showProcessingToast();
        paramParcel2.writeNoException();
        return true;
      case 7: 
        resumeAllShow();
        paramParcel2.writeNoException();
        return true;
      case 6: 
        suspendAllHide();
        paramParcel2.writeNoException();
        return true;
      case 5: 
        forceHide();
        paramParcel2.writeNoException();
        return true;
      case 4: 
      {
        // Reads must follow the Proxy's write order: the string, then the flag as an int, then the
        // int argument. The result string is written after writeNoException because the Proxy
        // reads the exception status first.
        String str1 = paramParcel1.readString();
        boolean bool1 = paramParcel1.readInt() != 0;
        String str2 = showDuration(str1, bool1, paramParcel1.readInt());
        paramParcel2.writeNoException();
        paramParcel2.writeString(str2);
        return true;
      }
      case 3: 
        hide(paramParcel1.readString());
        paramParcel2.writeNoException();
        return true;
      case 2: 
      {
        // Read order is two strings, then the flag int, matching Proxy.show.
        String str3 = paramParcel1.readString();
        String str4 = paramParcel1.readString();
        boolean bool2 = paramParcel1.readInt() != 0;
        show(str3, str4, bool2);
        paramParcel2.writeNoException();
        return true;
      }
      case 1: 
        refreshHeightToast();
        paramParcel2.writeNoException();
        return true;
      }
    }
    
    /**
     * Runs on the client side. Each method marshals its arguments and blocks in transact until the
     * service replies.
     */
    private static class Proxy
      implements ICustomToastService
    {
      /**
       * Remote binder that every call is sent through. asBinder also returns it.
       */
      private IBinder mRemote;
      
      Proxy(IBinder paramIBinder)
      {
        this.mRemote = paramIBinder;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public void forceHide()
        throws RemoteException
      {
        // Every Proxy method follows this pattern: obtain request and reply parcels, write the
        // token, then transact with flags 0, which waits for the reply. readException rethrows an
        // exception the service reported, and finally recycles both parcels even on failure.
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          this.mRemote.transact(5, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "jp.telbevo.reader.service.toast.ICustomToastService";
      }
      
      public void hide(String paramString)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          localParcel1.writeString(paramString);
          this.mRemote.transact(3, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void hideProcessingToast()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          this.mRemote.transact(9, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void refreshHeightToast()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          this.mRemote.transact(1, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void resumeAllShow()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          this.mRemote.transact(7, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void setSuspend(boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        // Holds 0 or 1 because the flag is sent as an int.
        int i = 0;
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          if (paramBoolean) {
            i = 1;
          }
          localParcel1.writeInt(i);
          this.mRemote.transact(10, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void show(String paramString1, String paramString2, boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        int i = 0;
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          localParcel1.writeString(paramString1);
          localParcel1.writeString(paramString2);
          if (paramBoolean) {
            i = 1;
          }
          localParcel1.writeInt(i);
          this.mRemote.transact(2, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public String showDuration(String paramString, boolean paramBoolean, int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        int i = 0;
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          localParcel1.writeString(paramString);
          if (paramBoolean) {
            i = 1;
          }
          localParcel1.writeInt(i);
          localParcel1.writeInt(paramInt);
          this.mRemote.transact(4, localParcel1, localParcel2, 0);
          localParcel2.readException();
          // The reply string can be read only after readException has consumed the status header
          // that writeNoException wrote.
          paramString = localParcel2.readString();
          return paramString;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void showProcessingToast()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          this.mRemote.transact(8, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
      
      public void suspendAllHide()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("jp.telbevo.reader.service.toast.ICustomToastService");
          this.mRemote.transact(6, localParcel1, localParcel2, 0);
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
  
  public static class Default
    implements ICustomToastService
  {
    public IBinder asBinder()
    {
      return null;
    }
    
    public void forceHide() {}
    
    public void hide(String paramString) {}
    
    public void hideProcessingToast() {}
    
    public void refreshHeightToast() {}
    
    public void resumeAllShow() {}
    
    public void setSuspend(boolean paramBoolean) {}
    
    public void show(String paramString1, String paramString2, boolean paramBoolean) {}
    
    public String showDuration(String paramString, boolean paramBoolean, int paramInt)
    {
      return null;
    }
    
    public void showProcessingToast() {}
    
    public void suspendAllHide() {}
  }
}
