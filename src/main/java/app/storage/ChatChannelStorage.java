/*
 * Converts between ChatChannel objects and ChannelEntity records in the "chatChannels" hash,
 * reading and writing through the cached store.
 */
package app.storage;

import net.rehacktive.waspdb.WaspDb;

import su.zenlebex.client54_deliveio.model.ChatChannel;

import app.db.entity.ChannelEntity;

public class ChatChannelStorage extends CachedEntityStorage {

	ChatChannelStorage(WaspDb database) {
		super(database);
	}

	protected String getHashName() {
		return "chatChannels";
	}

	public ChatChannel getChannel(String channelId) {
		ChatChannel channel;
		// Ids starting with "global|" are never looked up in the store. A global channel is built
		// and given the second part split on "|", so "global|main" becomes id "main".
		if (channelId.startsWith("global|")) {
			channel = ChatChannel.createGlobal();
			String[] partsChannel = channelId.split("\\|");
			channel.setId(partsChannel[1]);
			return channel;
		} else {
			ChannelEntity entity = (ChannelEntity)get(channelId);
			if(entity != null) {
				channel = new ChatChannel(entity);
				return channel;
			} else {
				return null;
			}
		}
	}

	/**
	 * If a record already exists under the channel's key, the stored channel's JSON is loaded into
	 * the given channel before its data is saved. Either way, the same channel object that was
	 * passed in is returned.
	 */
	public ChatChannel saveChannel(ChatChannel channel) {
		ChannelEntity entity =  (ChannelEntity) get(channel.getKey());
		if(entity == null) {
			save(channel.data);
			return channel;
		} else {
			ChatChannel loadedChannel = new ChatChannel(entity);
			channel.fromJson(loadedChannel.toJson());
			save(channel.data);
			return channel;
		}
	}
}
