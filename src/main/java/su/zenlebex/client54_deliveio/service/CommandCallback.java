/*
 * Defines the binder interface that delivers SkatCommand objects to a command callback, possibly
 * in another process. asInterface returns the local stub for a same-process binder and a proxy
 * otherwise. The proxy writes the interface token and the command, preceded by a presence marker,
 * and sends one synchronous transaction. onTransact reads the command back and calls onCommand on
 * the subclass. CommandParcelHelper holds the marker encoding that both sides share.
 */
package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client54_deliveio.model.SkatCommand;

public interface CommandCallback extends IInterface {
    void onCommand(SkatCommand skatCommand) throws RemoteException;

    abstract class CommandCallbackStub extends Binder implements CommandCallback {
        /**
         * The proxy writes this token first and enforceInterface in onTransact checks it; a parcel
         * carrying another token is rejected.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatCommandCallback";
        /**
         * This is the only user code; any other code goes to Binder's default handling.
         */
        static final int TRANSACTION_onCommand = 1;

        public static CommandCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof CommandCallback) {
                return (CommandCallback) iin;
            }
            return new CommandCallbackProxy(obj);
        }

        public CommandCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCommand:
                    // A null command sent by the proxy arrives as null, so onCommand
                    // implementations receive null rather than an exception.
                    SkatCommand skatCommand = (SkatCommand) CommandParcelHelper.readParcelable(data, SkatCommand.CREATOR);
                    this.onCommand(skatCommand);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class CommandCallbackProxy implements CommandCallback {
            private IBinder mRemote;

            CommandCallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCommand(SkatCommand skatCommand) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    CommandParcelHelper.writeParcelable(data, skatCommand, 0);
                    // Blocks until the receiving onCommand returns; readException then rethrows
                    // any exception it reported.
                    this.mRemote.transact(CommandCallbackStub.TRANSACTION_onCommand, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so the pooled parcels are released
                    // even when the call fails.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    abstract class CommandParcelHelper {
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            // A nonzero marker means the command's fields follow; 0 returns null without reading
            // further.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        static void writeParcelable(Parcel parcel, Parcelable value, int flags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
