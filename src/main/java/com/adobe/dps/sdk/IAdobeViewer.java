/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Written by Debian's aidl tool (package aidl 1:10.0.0) from src/main/aidl/com/adobe/dps/sdk/IAdobeViewer.aidl:
 *   aidl --lang=java -I src/main/aidl -I <dir with android/os/Bundle.aidl> -o src/main/java <the .aidl files>
 */
package com.adobe.dps.sdk;
/**
 * What a companion app calls on the viewer's ViewerSdkService (bind it with the intent action
 * "com.adobe.dps.sdk.BIND_VIEWER"). Transaction codes follow this declaration order.
 */
public interface IAdobeViewer extends android.os.IInterface
{
  /** Default implementation for IAdobeViewer. */
  public static class Default implements com.adobe.dps.sdk.IAdobeViewer
  {
    /**
     * Every method of this fallback returns null and does nothing else; Stub.setDefaultImpl can
     * install such an object so a Proxy answers from it when the remote side does not handle a
     * call.
     */
    @Override public android.os.Bundle initialize(android.os.Bundle data) throws android.os.RemoteException
    {
      return null;
    }
    @Override public android.os.Bundle query(java.lang.String table, android.os.Bundle query) throws android.os.RemoteException
    {
      return null;
    }
    @Override public android.os.Bundle bind(java.lang.String ipcId, com.adobe.dps.sdk.IBindingListener listener) throws android.os.RemoteException
    {
      return null;
    }
    @Override public android.os.Bundle unbind(java.lang.String ipcId, com.adobe.dps.sdk.IBindingListener listener) throws android.os.RemoteException
    {
      return null;
    }
    @Override public android.os.Bundle action(java.lang.String ipcId, java.lang.String name, android.os.Bundle parameters) throws android.os.RemoteException
    {
      return null;
    }
    /**
     * Returns null because this object is never backed by a binder; it only serves as a local
     * fallback.
     */
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.adobe.dps.sdk.IAdobeViewer
  {
    /**
     * Interface token: each Proxy method writes it at the head of the request, onTransact checks
     * it with enforceInterface, and asInterface uses it as the key for queryLocalInterface, so
     * both processes must use the same string.
     */
    private static final java.lang.String DESCRIPTOR = "com.adobe.dps.sdk.IAdobeViewer";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that asInterface, called in this process on this
      // binder, returns the object itself instead of wrapping it in a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.adobe.dps.sdk.IAdobeViewer interface,
     * generating a proxy if needed.
     */
    public static com.adobe.dps.sdk.IAdobeViewer asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a proxy, so callers must check the result.
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface finds an object only when the binder lives in this process and was
      // attached under DESCRIPTOR; calls then go straight to it with no parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.adobe.dps.sdk.IAdobeViewer))) {
        return ((com.adobe.dps.sdk.IAdobeViewer)iin);
      }
      // A binder from another process gets a Proxy that turns each call into a transaction; a new
      // Proxy is made on every call, so two results for the same binder are not the same Java
      // object.
      return new com.adobe.dps.sdk.IAdobeViewer.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Each case reads arguments in exactly the order the matching Proxy method writes them, calls
     * the implementation, then writes the no-exception marker and the result; returning true tells
     * Binder the code was handled.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          // INTERFACE_TRANSACTION asks for the interface name and is answered with the token
          // alone.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_initialize:
        {
          // Rejects a request whose leading token is not DESCRIPTOR before any argument is read.
          data.enforceInterface(descriptor);
          android.os.Bundle _arg0;
          // A nullable Bundle travels as an int flag followed, only when the flag is nonzero, by
          // the Bundle itself; flag 0 becomes a null argument.
          if ((0!=data.readInt())) {
            _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          android.os.Bundle _result = this.initialize(_arg0);
          // The marker is written only after the implementation returns and before the result,
          // because the Proxy calls readException before reading anything else.
          reply.writeNoException();
          // The result uses the same flag scheme: 1 plus the Bundle, or 0, which the Proxy turns
          // back into null.
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_query:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          // The table name comes before the query Bundle because Proxy.query writes them in that
          // order; a null string arrives as null.
          _arg0 = data.readString();
          android.os.Bundle _arg1;
          if ((0!=data.readInt())) {
            _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          android.os.Bundle _result = this.query(_arg0, _arg1);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_bind:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.adobe.dps.sdk.IBindingListener _arg1;
          // The listener crosses as a binder: asInterface gives back the caller's own object when
          // both ends share a process, a Proxy calling back into the caller's process otherwise,
          // and null when no listener was sent.
          _arg1 = com.adobe.dps.sdk.IBindingListener.Stub.asInterface(data.readStrongBinder());
          android.os.Bundle _result = this.bind(_arg0, _arg1);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_unbind:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.adobe.dps.sdk.IBindingListener _arg1;
          // Since asInterface makes a new Proxy each time, the object unbind receives is not the
          // same Java object bind received for a remote listener; matching the two calls needs
          // something like getId rather than object identity.
          _arg1 = com.adobe.dps.sdk.IBindingListener.Stub.asInterface(data.readStrongBinder());
          android.os.Bundle _result = this.unbind(_arg0, _arg1);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_action:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          // ipcId and name are read as two strings in that order, then the optional parameters
          // Bundle.
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          android.os.Bundle _arg2;
          if ((0!=data.readInt())) {
            _arg2 = android.os.Bundle.CREATOR.createFromParcel(data);
          }
          else {
            _arg2 = null;
          }
          android.os.Bundle _result = this.action(_arg0, _arg1, _arg2);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        default:
        {
          // Codes outside this interface go to Binder's own handling, which covers the framework's
          // built-in transactions and reports any other code as not handled.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client side for a binder in another process: each method packs its arguments into a pooled
     * Parcel, makes a synchronous transact on mRemote and unpacks the reply.
     */
    private static class Proxy implements com.adobe.dps.sdk.IAdobeViewer
    {
      /**
       * Every call goes through this binder; asBinder returns it so the proxy can itself be
       * written into a parcel.
       */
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
      @Override public android.os.Bundle initialize(android.os.Bundle data) throws android.os.RemoteException
      {
        // Both parcels come from Parcel's pool and go back in the finally block, also on the early
        // return through the default implementation and when readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((data!=null)) {
            _data.writeInt(1);
            data.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Flags 0 makes the call synchronous: transact waits until the other side has filled
          // _reply.
          boolean _status = mRemote.transact(Stub.TRANSACTION_initialize, _data, _reply, 0);
          // transact returns false when the remote onTransact did not handle the code; only then,
          // and only when a default implementation is set, the call is answered locally from it,
          // otherwise the reply is read as usual.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().initialize(data);
          }
          // readException throws the exception the remote side recorded in place of the
          // no-exception marker, so a failure surfaces here as a thrown exception rather than a
          // null result.
          _reply.readException();
          // Flag 0 means the remote method returned null; the flag is what tells a null result
          // apart from an empty Bundle.
          if ((0!=_reply.readInt())) {
            _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public android.os.Bundle query(java.lang.String table, android.os.Bundle query) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(table);
          if ((query!=null)) {
            _data.writeInt(1);
            query.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_query, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().query(table, query);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public android.os.Bundle bind(java.lang.String ipcId, com.adobe.dps.sdk.IBindingListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(ipcId);
          // A null listener is sent as a null binder, which Stub turns back into a null listener;
          // otherwise its binder goes across so the other side can call onUpdate and getId back in
          // this process.
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_bind, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().bind(ipcId, listener);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public android.os.Bundle unbind(java.lang.String ipcId, com.adobe.dps.sdk.IBindingListener listener) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(ipcId);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unbind, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().unbind(ipcId, listener);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public android.os.Bundle action(java.lang.String ipcId, java.lang.String name, android.os.Bundle parameters) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(ipcId);
          _data.writeString(name);
          if ((parameters!=null)) {
            _data.writeInt(1);
            parameters.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_action, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().action(ipcId, name, parameters);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Static, so one fallback is shared by every IAdobeViewer proxy in the process;
       * setDefaultImpl fills it.
       */
      public static com.adobe.dps.sdk.IAdobeViewer sDefaultImpl;
    }
    /**
     * Codes are FIRST_CALL_TRANSACTION plus the method's position, so both processes must declare
     * the methods in the same order; moving or inserting a method shifts the codes and routes
     * calls to the wrong method.
     */
    static final int TRANSACTION_initialize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_query = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_bind = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_unbind = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_action = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    /**
     * Sets the fallback only when none is set yet and impl is not null, returning true; any later
     * call or a null impl leaves it unchanged and returns false, so it can be neither replaced nor
     * cleared.
     */
    public static boolean setDefaultImpl(com.adobe.dps.sdk.IAdobeViewer impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.adobe.dps.sdk.IAdobeViewer getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public android.os.Bundle initialize(android.os.Bundle data) throws android.os.RemoteException;
  public android.os.Bundle query(java.lang.String table, android.os.Bundle query) throws android.os.RemoteException;
  public android.os.Bundle bind(java.lang.String ipcId, com.adobe.dps.sdk.IBindingListener listener) throws android.os.RemoteException;
  public android.os.Bundle unbind(java.lang.String ipcId, com.adobe.dps.sdk.IBindingListener listener) throws android.os.RemoteException;
  public android.os.Bundle action(java.lang.String ipcId, java.lang.String name, android.os.Bundle parameters) throws android.os.RemoteException;
}
