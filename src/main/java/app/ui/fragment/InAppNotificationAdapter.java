package app.ui.fragment;

import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.notify2.NotificationItem;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;

/**
 * Adapter for in-app notifications. AsyncListDiffer computes list changes off the main thread.
 */
class InAppNotificationAdapter extends RecyclerView.Adapter<InAppNotificationAdapter.NotificationViewHolder> {
        public static final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback() {
            @Override
            public boolean areItemsTheSame(final Object oldItem, final Object newItem) {
                // Rows are the same item when their notificationId matches. They are redrawn when
                // the text differs.
                return sameKey((NotificationItem) oldItem, (NotificationItem) newItem);
            }

            @Override
            public boolean areContentsTheSame(Object oldItem, Object newItem) {
                return sameText((NotificationItem) oldItem, (NotificationItem) newItem);
            }

            public boolean sameText(NotificationItem oldItem, NotificationItem newItem) {
                return oldItem.getText().equals(newItem.getText());
            }

            public boolean sameKey(NotificationItem oldItem, NotificationItem newItem) {
                return oldItem.notificationId == newItem.notificationId;
            }
        };

        /**
         * The differ owns the current list. getItemCount and bindItem read only from it, so
         * updates must go through submitList.
         */
        private final AsyncListDiffer<NotificationItem> differ = new AsyncListDiffer(this, DIFF_CALLBACK);

        RecyclerView recyclerView;
        BaseFragment host;


        public InAppNotificationAdapter(BaseFragment host) {
            this.host = host;
        }

        public void bindItem(final NotificationViewHolder holder, final int position) {
            // Position indexes the differ's current list, not the list last passed in.
            final NotificationItem item = differ.getCurrentList().get(position);

            {
                holder.titleText.setText(item.getText());
            }

            // Set on every bind, so a recycled row acts on its current item.
            holder.itemView.setOnClickListener(view -> {
                try {
                    // Clicks are ignored while the service isn't bound. Remote failures are only
                    // logged.
                    if(host.checkServiceReady()) {
                        host.service.removeNotification(item.getNotificationId());
                    }
                } catch(RemoteException e) {
                    e.printStackTrace();
                }

            });
        }

        @Override
        public void onAttachedToRecyclerView(final RecyclerView view) {
            this.recyclerView = view;
        }

        @Override
        public void onDetachedFromRecyclerView(final RecyclerView view) {
            this.recyclerView = null;
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_in_app_notification, parent, false);
            return new NotificationViewHolder(row);
        }

        @Override
        public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
            bindItem(holder, position);
        }

        public void submitList(final List<NotificationItem> dates) {
            // The diff finishes later, and passing the same list instance again is ignored, so
            // pass a new list after changes.
            differ.submitList(dates);
        }

        @Override
        public int getItemCount() {
            return differ.getCurrentList().size();
        }

        @Override
        public int getItemViewType(final int position) {
            // All rows share one layout.
            return 0;
        }

        public static class NotificationViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;

            public NotificationViewHolder(final View itemView) {
                super(itemView);
                // The row layout must contain a view with this id, or titleText is null.
                titleText = itemView.findViewById(R.id.text);
            }
        }
    }
