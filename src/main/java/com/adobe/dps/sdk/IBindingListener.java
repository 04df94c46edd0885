/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Written by Debian's aidl tool (package aidl 1:10.0.0) from src/main/aidl/com/adobe/dps/sdk/IBindingListener.aidl:
 *   aidl --lang=java -I src/main/aidl -I <dir with android/os/Bundle.aidl> -o src/main/java <the .aidl files>
 */
package com.adobe.dps.sdk;
/**
 * A companion app's listener for the objects it binds through IAdobeViewer; getId names it the
 * same way on every call.
 */
public interface IBindingListener extends android.os.IInterface
{
  /** Default implementation for IBindingListener. */
  public static class Default implements com.adobe.dps.sdk.IBindingListener
  {
    /**
     * The fallback onUpdate ignores the update and getId returns null; installed with
     * Stub.setDefaultImpl it answers calls a remote listener does not handle.
     */
    @Override public void onUpdate(android.os.Bundle update) throws android.os.RemoteException
    {
    }
    @Override public java.lang.String getId() throws android.os.RemoteException
    {
      return null;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.adobe.dps.sdk.IBindingListener
  {
    /**
     * Token written by the proxy and checked by enforceInterface; it differs from the viewer's
     * token, so a request meant for one interface is rejected by the other.
     */
    private static final java.lang.String DESCRIPTOR = "com.adobe.dps.sdk.IBindingListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.adobe.dps.sdk.IBindingListener interface,
     * generating a proxy if needed.
     */
    public static com.adobe.dps.sdk.IBindingListener asInterface(android.os.IBinder obj)
    {
      // IAdobeViewer.Stub runs this on the binder it reads for bind and unbind, so a null binder
      // there becomes a null listener.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.adobe.dps.sdk.IBindingListener))) {
        return ((com.adobe.dps.sdk.IBindingListener)iin);
      }
      return new com.adobe.dps.sdk.IBindingListener.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        // onUpdate is one-way: nothing, not even the no-exception marker, is written to reply,
        // because the sender neither waits for nor reads one.
        case TRANSACTION_onUpdate:
        {
          data.enforceInterface(descriptor);
          android.os.Bundle _arg0;
          if ((0!=data.readInt())) {
            _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          // An exception thrown here is not reported back to the sender, whose one-way call has
          // already returned.
          this.onUpdate(_arg0);
          return true;
        }
        case TRANSACTION_getId:
        {
          data.enforceInterface(descriptor);
          // getId is synchronous: the caller blocks until this string is written, and a null id is
          // carried as a null string.
          java.lang.String _result = this.getId();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.adobe.dps.sdk.IBindingListener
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
      /**
       * Sends the update with FLAG_ONEWAY and a null reply parcel, so the call returns once the
       * transaction is handed off and only the request parcel needs recycling.
       */
      @Override public void onUpdate(android.os.Bundle update) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((update!=null)) {
            _data.writeInt(1);
            update.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onUpdate, _data, null, android.os.IBinder.FLAG_ONEWAY);
          // Same fallback as the viewer proxy: the local default runs only when transact returns
          // false and one has been set.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onUpdate(update);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * Unlike onUpdate, getId waits for the answer, blocking the calling thread for a round trip
       * to the listener's process.
       */
      @Override public java.lang.String getId() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getId, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getId();
          }
          _reply.readException();
          // The id follows the exception marker with no presence flag, because writeString and
          // readString already carry null.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Static fallback shared by every listener proxy in the process.
       */
      public static com.adobe.dps.sdk.IBindingListener sDefaultImpl;
    }
    /**
     * Codes follow the declaration order, onUpdate then getId; both processes must agree on it.
     */
    static final int TRANSACTION_onUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    /**
     * Set-once: only the first non-null impl is stored, and later calls return false.
     */
    public static boolean setDefaultImpl(com.adobe.dps.sdk.IBindingListener impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.adobe.dps.sdk.IBindingListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onUpdate(android.os.Bundle update) throws android.os.RemoteException;
  public java.lang.String getId() throws android.os.RemoteException;
}
