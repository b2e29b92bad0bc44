/*
 * Defines a binder interface that lets one process deliver a list of Article objects, or a single
 * Article, to a callback in another process. A caller obtains an ArticlesCallback from
 * asInterface. If the callback lives in the same process, it gets the stub itself. Otherwise it
 * gets a proxy that marshals each call into a Parcel and sends it under its transaction code. On
 * the receiving side, onTransact checks the interface token, unmarshals the arguments and calls
 * the abstract methods that a subclass implements. ParcelHelper holds the null-marker encoding
 * that both directions rely on.
 */
package su.zenlebex.client54_deliveio.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client54_deliveio.model.Article;

public interface ArticlesCallback extends IInterface {
    void onArticlesLoaded(List<Article> list) throws RemoteException;
    void onArticleReceived(Article article) throws RemoteException;

    abstract class ArticlesCallbackStub extends Binder implements ArticlesCallback {
        /**
         * Every proxy writes this token first and onTransact enforces it, so both ends must use
         * the identical string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "su.zenlebex.client54_deliveio.service.ISkatArticlesCallback";
        /**
         * Proxy and stub must agree on these codes; 1 and 2 lie in the user range starting at
         * FIRST_CALL_TRANSACTION, so their payloads are token-checked.
         */
        static final int TRANSACTION_onArticles = 1;
        static final int TRANSACTION_onArticle = 2;

        public ArticlesCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder owned by this process returns its local stub, so
         * calls skip marshalling. Any other binder is wrapped in a new proxy.
         */
        public static ArticlesCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ArticlesCallback) {
                return (ArticlesCallback) iin;
            }
            return new ArticlesCallbackProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are answered without checking one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onArticles:
                    // createTypedArrayList reads a count, where -1 gives null, then a presence
                    // marker before each element, which is the layout writeParcelableList
                    // produces.
                    this.onArticlesLoaded(data.createTypedArrayList(Article.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onArticle:
                    Article article = (Article) ParcelHelper.readParcelable(data, Article.CREATOR);
                    this.onArticleReceived(article);
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which answers the standard system transactions
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class ArticlesCallbackProxy implements ArticlesCallback {
            private IBinder mRemote;

            ArticlesCallbackProxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onArticlesLoaded(List<Article> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelableList(data, list, 0);
                    // Flags 0 makes the call synchronous, so it blocks until the remote onTransact
                    // returns.
                    this.mRemote.transact(ArticlesCallbackStub.TRANSACTION_onArticles, data, reply, 0);
                    // Rethrows on this side any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onArticleReceived(Article article) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(data, article, 0);
                    this.mRemote.transact(ArticlesCallbackStub.TRANSACTION_onArticle, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    abstract class ParcelHelper {
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            // Any nonzero marker means an object follows and is built by the creator; 0 yields
            // null without reading anything more.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        static void writeParcelableList(Parcel parcel, List<? extends Parcelable> list, int flags) {
            if (list == null) {
                // -1 marks a null list, distinct from an empty list, which writes size 0 and no
                // elements.
                parcel.writeInt(-1);
                return;
            }
            int size = list.size();
            parcel.writeInt(size);
            for (int i = 0; i < size; i++) {
                // Each element gets its own presence marker; for example, the list [a, null]
                // writes 2, then 1 and a's fields, then 0.
                writeParcelable(parcel, list.get(i), flags);
            }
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
