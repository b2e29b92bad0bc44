package app.storage;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;

import su.zenlebex.client54_deliveio.model.ChatChannel;
import su.zenlebex.client54_deliveio.model.ChatMessage;

import app.db.entity.ChatEntity;
import app.db.entity.Identifiable;
import util.DateUtils;

/**
 * Stores ChatEntity records under "chatMessages". Channel queries read the hash directly and
 * return entries sorted ascending by timestamp.
 */
public class ChatMessageStorage extends CachedEntityStorage {
	// Ascending by timestamp; entries without a timestamp come first
	private static final Comparator byTimestamp = new Comparator() {
		public int compareEntities(ChatEntity a, ChatEntity b) {
			if (a.timestamp != null && b.timestamp != null) {
				return a.timestamp.compareTo(b.timestamp);
			} else if (a.timestamp != null) {
				return 1;
			} else {
				return b.timestamp != null ? -1 : 0;
			}
		}

		public int compare(Object o1, Object o2) {
			return this.compareEntities((ChatEntity)o1, (ChatEntity)o2);
		}
	};

	ChatMessageStorage(WaspDb database) {
		super(database);
	}

	protected String getHashName() {
		return "chatMessages";
	}

	public void save(Identifiable object) {
		super.save(object);
	}

	/**
	 * The delivery status is set to -1 even when nothing is saved. The message is saved only if
	 * findUnsent finds no priority -1 entry for its channel, so this path keeps at most one unsent
	 * message per channel. Returns true when saved.
	 */
	public boolean addIfAbsent(ChatMessage message) {
		synchronized (AppStorage.class) {
			message.setDeliveryStatus(-1);
			if(findUnsent(message.getChannelId()) == null) {
				save(message.data);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Matches every channel id starting with "<group>|", unlike getMessagesOfChannel, which
	 * matches one exact channel id.
	 */
	public List getChannelMessages(ChatChannel channel) {
		List result = new ArrayList();
		for(ChatEntity entity: (List<ChatEntity>) getMessagesByChannelPrefix(channel)) {
			ChatMessage message = new ChatMessage(entity);
			result.add(message);
		}
		return result;
	}

	public List getMessagesOfChannel(ChatChannel channel) {
		List result = new ArrayList();
		for(ChatEntity entity: (List<ChatEntity>) getAllChannelMessages(channel)) {
			ChatMessage message = new ChatMessage(entity);
			result.add(message);
		}
		return result;
	}

	/**
	 * Returns the stored message with the incoming JSON applied over it. Nothing is saved here.
	 */
	public ChatMessage mergeMessage(ChatMessage message) {
		ChatEntity entity = (ChatEntity) get(message.getKey());
		if(entity != null) {
			ChatMessage loadedMessage = new ChatMessage(entity);
			loadedMessage.fromJson(message.toJson());
			return loadedMessage;
		} else {
			return message;
		}
	}

	/**
	 * Priority -1 marks an unsent entry. This returns the first one in hash order for the channel,
	 * or null.
	 */
	public ChatMessage findUnsent(final String channelId) {
		if(channelId == null) {
			return null;
		}
		synchronized (AppStorage.class) {
			ChatMessage result = null;

			List allMessages = openHash().getAllValues();
			if(allMessages != null) {
				Optional<ChatEntity> findResult = FluentIterable.from(allMessages).filter(new Predicate<ChatEntity>() {
					@Override
					public boolean apply(ChatEntity entity){
						if(entity != null) {
							String usedChannelId = entity.channelId;
							if (channelId.equals(usedChannelId) && entity.priority == -1) {
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}
					}
				}).first();

				if(findResult.isPresent()) {
					ChatEntity entity = findResult.get();
					result = new ChatMessage(entity);
				}
			}

			return result;
		}
	}

	public List getAllChannelMessages(ChatChannel channel) {
		if(channel == null) {
			return new ArrayList();
		}

		return getMessagesByChannelId((String)channel.getKey());
	}

	public List getMessagesByPrefix(final String prefix) {
		if(prefix == null) {
			return new ArrayList();
		}
		// The separator keeps prefix "ab" from matching "abc|1"; prefix "global" matches
		// "global|7".
		final String channelPrefix = prefix + "|";

		synchronized (AppStorage.class) {
			List allMessages = openHash().getAllValues();
			if (allMessages != null) {
				return FluentIterable.from(allMessages).filter(new Predicate<ChatEntity>() {
					public boolean apply(ChatEntity entity) {
						if(entity == null) {
							return false;
						}

						String usedChannelId = entity.channelId;

						if (usedChannelId.startsWith(channelPrefix)) {
							return true;
						} else {
							return false;
						}
					}
				}).toSortedList(byTimestamp);
			} else {
				return new ArrayList();
			}
		}
	}

	public List getMessagesByChannelPrefix(final ChatChannel channel) {
		if(channel == null) {
			return new ArrayList();
		}

		return getMessagesByPrefix(channel.getGroup());
	}

	public List getMessagesByChannelId(final String channelId) {
		if(channelId == null) {
			return new ArrayList();
		}

		synchronized (AppStorage.class) {
			List allMessages = openHash().getAllValues();
			if (allMessages != null) {
				return FluentIterable.from(allMessages).filter(new Predicate<ChatEntity>() {
					public boolean apply(ChatEntity entity) {
						if(entity == null) {
							return false;
						}

						String usedChannelId = entity.channelId;

						if (channelId.equals(usedChannelId)) {
							return true;
						} else {
							return false;
						}
					}
				}).toSortedList(byTimestamp);
			} else {
				return new ArrayList();
			}
		}
	}

	/**
	 * Unread means the message's channelRef key differs from the channel sender's key and its
	 * priority is below 2. With no sender, nothing counts as unread.
	 */
	public List getUnreadMessages(final ChatChannel channel) {
		synchronized (AppStorage.class) {
			List result = new ArrayList();

			List messages = getAllChannelMessages(channel);
			List<ChatEntity> filteredMessgaes = FluentIterable.from(messages)
					.filter(new Predicate<ChatEntity>() {
				public boolean apply(ChatEntity entity) {
					if(entity == null) {
						return false;
					}

					if(channel.getSender() == null) {
						return false;
					}

					String senderId = (String)channel.getSender().getKey();
					if(entity.channelRef == null) {
						return false;
					}

					if((!entity.channelRef.key.equals(senderId)) && entity.priority < 2) {
						return true;
					} else {
						return false;
					}
				}
			}).toList();

			for(ChatEntity entity: filteredMessgaes) {
				ChatMessage message = new ChatMessage(entity);
				result.add(message);
			}
			return result;
		}
	}

	/**
	 * Same rule across the whole group, except that with no sender every message with priority
	 * below 2 counts.
	 */
	public List getUnreadMessagesByPrefix(final ChatChannel channel) {
		synchronized (AppStorage.class) {
			List result = new ArrayList();

			List messages = getMessagesByChannelPrefix(channel);
			List<ChatEntity> filteredMessgaes = FluentIterable.from(messages)
					.filter(new Predicate<ChatEntity>() {
						public boolean apply(ChatEntity entity) {
							if (entity == null) {
								return false;
							}

							if (channel.getSender() != null) {
								String senderId = (String) channel.getSender().getKey();
								if (entity.channelRef == null) {
									return false;
								}

								if ((!entity.channelRef.key.equals(senderId)) && entity.priority < 2) {
									return true;
								} else {
									return false;
								}
							} else {
								return entity.priority < 2;
							}
						}
					}).toList();

			for (ChatEntity entity : filteredMessgaes) {
				ChatMessage message = new ChatMessage(entity);
				result.add(message);
			}
			return result;
		}
	}

	/**
	 * The unsent message is removed from storage as it is returned, so repeated calls drain the
	 * channel one message at a time until null.
	 */
	public ChatMessage pollMessage(String channelId) {
		if(channelId == null) {
			return null;
		}

		synchronized (AppStorage.class) {
			ChatMessage message = (ChatMessage)findUnsent(channelId);
			if(message != null) {
				remove(message.getKey());
				return message;
			} else {
				return null;
			}
		}
	}

	public List getRecentMessages() {
		// Global channel, with an age limit of 24 hours and a count limit of 1000 messages.
		final String defaultChannelId = ChatChannel.getGlobalChannelId();
		return getRecentChannelMessages(defaultChannelId, 24, 1000);
	}

	// Returns the messages that exceed the count limit or are older than the age limit
	public List getRecentChannelMessages(final String channelId, Integer maxOldHours,
										 Integer maxMessages) {
		if(channelId == null) {
			return new ArrayList();
		}

		synchronized (AppStorage.class) {
			List channelMessages = getMessagesByChannelId(channelId);
			if(channelMessages == null || channelMessages.size() == 0) {
				return new ArrayList();
			}

			Long minTimestamp = null;
			if(maxOldHours != null) {
				Date timestampDate = new Date();

				// With maxOldHours 24, the cutoff is 24*60*60*1000 = 86,400,000 ms before the
				// normalized current time. The product is int arithmetic, so maxOldHours must stay
				// at or below 596.
				minTimestamp = (DateUtils.toLocalTimestamp(timestampDate.getTime())) - maxOldHours*60*60*1000;
			}

			List result = new ArrayList();
			// The list is ascending by timestamp, so the surplus is the oldest. For example, 1005
			// messages with a limit of 1000 put the first 5 in the result, and only the other 1000
			// are checked by age.
			if(maxMessages != null && channelMessages.size() > maxMessages) {
				int messagesToDelete = channelMessages.size() - maxMessages;
				result.addAll(channelMessages.subList(0, messagesToDelete));
				channelMessages = channelMessages.subList(messagesToDelete, channelMessages.size());
			}
			if(minTimestamp != null && channelMessages.size() > 0) {
				final Long threshold = minTimestamp;
				List<ChatEntity> oldMessages = FluentIterable.from(
						channelMessages).filter(new Predicate<ChatEntity>() {
					@Override
					public boolean apply(ChatEntity entity){
						if(entity == null) {
							return false;
						}
						if(entity.timestamp < threshold) {
							return true;
						} else {
							return false;
						}
					}
				}).toList();

				result.addAll(oldMessages);
			}

			return result;
		}
	}

	/**
	 * If id names a stored message, the incoming JSON is applied over it. When the ids differ, the
	 * old entry is removed, so the message ends up stored only under its new id.
	 */
	public void replaceMessage(String id, ChatMessage message) {
		synchronized (AppStorage.class) {
			ChatEntity oldMessage = (ChatEntity) get(id);
			if(oldMessage != null) {
				if(!oldMessage.getId().equals(message.getKey())) {
					remove(oldMessage.getId());
				}

				ChatMessage loadedMessage = new ChatMessage(oldMessage);
				loadedMessage.fromJson(message.toJson());
				message = loadedMessage;
			}
			save(message.data);
			invalidateCache();
		}
	}
}
