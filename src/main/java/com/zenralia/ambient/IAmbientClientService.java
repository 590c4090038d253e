/*
 * Defines a two-call Binder interface for creating and destroying tokens across processes. On the
 * calling side, Proxy writes each call's arguments into a Parcel and sends it over the remote
 * binder. On the receiving side, Stub.onTransact reads those arguments back and calls the abstract
 * methods a subclass implements. asInterface returns a local implementation when one is attached,
 * so no marshalling is done, and wraps any other binder in a Proxy. Proxy's write order and
 * onTransact's read order must stay identical.
 */
package com.zenralia.ambient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAmbientClientService extends IInterface {
    IBinder createToken(int clientVersion, String packageName, String[] whitelist, IBinder premade) throws RemoteException;

    void destroyToken(String packageName, IBinder token) throws RemoteException;

    public static abstract class Stub extends Binder implements IAmbientClientService {
        private static class Proxy implements IAmbientClientService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public IBinder createToken(int clientVersion, String packageName, String[] whitelist, IBinder premade) throws RemoteException {
                // Both Parcels come from a pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // onTransact checks this token with enforceInterface and rejects the call when
                    // the descriptors differ.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(clientVersion);
                    _data.writeString(packageName);
                    _data.writeStringArray(whitelist);
                    _data.writeStrongBinder(premade);
                    this.mRemote.transact(Stub.TRANSACTION_createToken, _data, _reply, 0);
                    // The reply starts with an exception header, so it must be read before the
                    // result. A remote exception is rethrown here.
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void destroyToken(String packageName, IBinder token) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeStrongBinder(token);
                    // A null reply with FLAG_ONEWAY makes the call one-way. Remote exceptions are not
                    // reported, and the caller does not block. The stub writes nothing to a reply
                    // for this code.
                    this.mRemote.transact(Stub.TRANSACTION_destroyToken, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Both sides must use this exact string, or calls are refused.
         */
        private static final String DESCRIPTOR = "com.zenralia.ambient.IAmbientClientService";
        /**
         * Call codes begin at 1, the value of IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_createToken = 1;
        static final int TRANSACTION_destroyToken = 2;

        public Stub() {
            // Attaching lets queryLocalInterface return this object to callers in the same
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAmbientClientService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IAmbientClientService)) {
                return new Proxy(obj);
            }
            return (IAmbientClientService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_createToken:
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them: int, string, string array,
                    // binder.
                    IBinder _result = createToken(data.readInt(), data.readString(), data.createStringArray(), data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                case TRANSACTION_destroyToken:
                    data.enforceInterface(DESCRIPTOR);
                    // No reply is written, which matches the proxy's one-way call.
                    destroyToken(data.readString(), data.readStrongBinder());
                    return true;
                // Answers binder queries for the interface descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not matched above get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
