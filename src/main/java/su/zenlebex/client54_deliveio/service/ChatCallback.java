/*
 * Defines a binder interface for pushing chat events from one process to a callback in another: a
 * message, a channel, or a channel id with a status string. asInterface hands out the local stub
 * when the binder belongs to this process, and a proxy otherwise. Each proxy method writes the
 * interface token and its arguments into a Parcel and sends them under its transaction code.
 * onTransact on the stub reads them back in the same order and calls the subclass's
 * implementation. ChatParcelWriter supplies the 1/0 presence marker used for the two Parcelable
 * arguments.
 */
package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;

public interface ChatCallback extends IInterface {
    void onMessage(ChatMessage chatMessage) throws RemoteException;
    void onChannel(ChatChannel chatChannel) throws RemoteException;
    void onStatus(String channelId, String status) throws RemoteException;

    abstract class ChatCallbackStub extends Binder implements ChatCallback {
        /**
         * Proxy and stub must agree on this token; enforceInterface in onTransact refuses parcels
         * that carry another one.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatChatCallback";
        /**
         * These codes are shared by proxy and stub; renumbering one side alone would route a
         * message call to onChannel and a channel call to onMessage.
         */
        static final int TRANSACTION_onChannel = 1;
        static final int TRANSACTION_onMessage = 2;
        static final int TRANSACTION_onStatus = 3;

        /**
         * A null binder gives null. A same-process binder yields the stub itself, so calls run
         * directly on the caller's thread. Any other binder goes through a proxy.
         */
        public static ChatCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ChatCallback) {
                return (ChatCallback) iin;
            }
            return new ChatCallbackProxy(obj);
        }

        public ChatCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // The token check applies only to user-range codes; INTERFACE_TRANSACTION arrives
                // without a token.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onChannel:
                    // A 0 marker from the sender reaches onChannel as null, so implementations
                    // receive null for a null argument.
                    this.onChannel((ChatChannel) ChatParcelWriter.readParcelable(data, ChatChannel.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onMessage:
                    this.onMessage((ChatMessage) ChatParcelWriter.readParcelable(data, ChatMessage.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onStatus:
                    // channelId first, then status, as the proxy writes them
                    String channelId = data.readString();
                    this.onStatus(channelId, data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    // Codes outside 1 to 3 fall to Binder, which handles the system transactions
                    // and returns false otherwise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class ChatCallbackProxy implements ChatCallback {
            private IBinder mRemote;

            ChatCallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onMessage(ChatMessage chatMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ChatParcelWriter.writeParcelable(data, chatMessage, 0);
                    // The transaction is synchronous and blocks until the receiver's onMessage
                    // returns; readException then rethrows any exception the receiver reported in
                    // the reply.
                    this.mRemote.transact(ChatCallbackStub.TRANSACTION_onMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool whether or not the
                    // call fails.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onChannel(ChatChannel chatChannel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ChatParcelWriter.writeParcelable(data, chatChannel, 0);
                    this.mRemote.transact(ChatCallbackStub.TRANSACTION_onChannel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatus(String channelId, String status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The two strings are written without presence markers because writeString
                    // encodes null itself, so either argument may be null.
                    data.writeString(channelId);
                    data.writeString(status);
                    this.mRemote.transact(ChatCallbackStub.TRANSACTION_onStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    abstract class ChatParcelWriter {
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            // A nonzero marker means a Parcelable follows, built by the given creator; 0 means
            // null, and nothing else is read.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        static void writeParcelable(Parcel parcel, Parcelable value, int flags) {
            if (value != null) {
                // Marker 1 precedes the object's own fields; a null value writes only 0, which
                // readParcelable turns back into null.
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
