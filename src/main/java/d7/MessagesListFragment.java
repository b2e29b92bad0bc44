/*
 * Shows one chat channel's messages in a bottom-stacked RecyclerView backed by MessageListAdapter,
 * with an empty placeholder while there are none. onResume reads the channel from the arguments
 * and subscribes to event streams. These set the user's sender identity, update the channel's
 * closed flag, and add or remove messages. loadMessages fetches the full list from service and
 * then marks the channel read.
 */
package d7;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import animator.ListItemAnimator;
import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.event.EventReceiver;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;
import su.zenlebex.client54_deliveio.model.User;

public class MessagesListFragment extends BaseFragment {
    LinearLayout emptyView;
    RecyclerView recyclerView;
    MessageListAdapter adapter;
    View rootView;
    ChatChannel channel;

    public static MessagesListFragment newInstance(ChatChannel channel)
    {
        MessagesListFragment fragment = new MessagesListFragment();

        Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Does nothing until both service and channel are set. channel is assigned only in onResume,
     * so the call from onCreateView loads nothing on first creation, and the call inside onResume
     * does the loading.
     */
    public void loadMessages() {
        if(service != null && channel != null) {
            try {
                adapter.setMessages(service.getChannelMessages(channel));
                joinChannel();
            }catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Marks the channel read after each full load and after each incoming message for it.
     */
    public void joinChannel() {
        if(service != null) {
            try {
                service.markChannelRead(channel);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adapter and observer are set up before any view exists; the observer checks for the
        // views itself.
        adapter = new MessageListAdapter(getChildFragmentManager());
        adapter.registerAdapterDataObserver(dataObserver);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messages_list, container, false);

        emptyView = (LinearLayout)rootView.findViewById(R.id.emptyList);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.messagesList);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new ListItemAnimator());

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        // Stacking from the end keeps short lists pinned to the bottom, next to the newest
        // messages.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        loadMessages();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireArguments throws if the fragment was created without the arguments that
        // newInstance sets.
        channel = requireArguments().getParcelable("channel");

        adapter.setChannel(channel);
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                eventReceiver.subscribe("SkatServiceState", 9, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int requestCode, Bundle resultData) {
                        // Setting the class loader lets the Bundle unparcel the app's own
                        // Parcelable types.
                        resultData.setClassLoader(User.class.getClassLoader());
                        User u = resultData.getParcelable("user");
                        if (u == null)
                            return;
                        // Sets the identity used to recognize own messages: role "driver", the
                        // entity id as a string (null when the id is null), and the user's code as
                        // the display name.
                        adapter.setSenderIdentity("driver", java.util.Objects.toString(u.getEntityId(), null), u.getCode());
                    }
                });
                eventReceiver.subscribe("ChatEventStream", 1, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int requestCode, Bundle resultData) {
                        resultData.setClassLoader(ChatChannel.class.getClassLoader());
                        ChatChannel channel = (ChatChannel) resultData.getParcelable("channel");
                        // Events for other channels are ignored, and only the closed flag is
                        // copied into this fragment's channel.
                        if (channel == null || !channel.getId().equals(MessagesListFragment.this.channel.getId()))
                            return;
                        MessagesListFragment.this.channel.setClosed(channel.isClosed());
                    }
                });
                eventReceiver.subscribe("ChatEventStream", 2, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int requestCode, Bundle resultData) {
                        resultData.setClassLoader(ChatMessage.class.getClassLoader());
                        ChatMessage message = resultData.getParcelable("message");
                        // A message belongs here when its channel id equals this channel's key,
                        // not its id.
                        if(message == null || !message.getChannelId().equals(channel.getKey()))
                            return;

                        adapter.addMessage(message);
                        // Marks the channel read again because the new message is now shown.
                        joinChannel();
                    }
                });
                eventReceiver.subscribe("ChatEventStream", 3, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int requestCode, Bundle resultData) {
                        String channelId = resultData.getString("channelId");
                        // Removal events carry plain strings, so no class loader is needed.
                        if(channelId == null || !channelId.equals(channel.getKey()))
                            return;

                        String messageId = resultData.getString("messageId");
                        adapter.removeMessage(messageId);
                    }
                });
                loadMessages();
            }
        });
    }

    // Shows the empty placeholder instead of the list while there are no messages
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // The views are null before onCreateView, so notifications that arrive earlier are
            // skipped.
            if (emptyView != null && recyclerView != null) {
                emptyView.setVisibility(adapter.messages.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(!adapter.messages.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            // Every range callback funnels into onChanged, because only emptiness matters here.
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    };
}
