/*
 * Wraps one channel number as a required Packet whose writeTo sets that channel on the Engine it
 * is given. Equality, hashing and the text form all come from that number, and the hash also mixes
 * in the CHANNEL ordinal from getType.
 */
package app.protocol;

import app.engine.Engine;
import app.hash.Hashing;

public final class ChannelCommand implements Packet {
    private final int channel;

    public ChannelCommand(int channel) {
        this.channel = channel;
    }

    @Override
    public boolean isOptional() {
        return false;
    }

    @Override
    public void writeTo(Engine tsBuffer) {
        tsBuffer.setChannel(channel);
    }

    public CommandBus getType() {
        return CommandBus.CHANNEL;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) return true;
        if (!(other instanceof ChannelCommand)) {
            return false;
        }

        ChannelCommand o = (ChannelCommand) other;
        return channel == o.channel;
    }

    @Override
    public int hashCode() {
        // Seeds the hash, then folds in the command type's ordinal before the channel, so equal
        // channels always hash alike.
        int fieldHash = Hashing.initialize();
        fieldHash = Hashing.update(fieldHash, getType().ordinal());
        fieldHash = Hashing.update(fieldHash, channel);
        return Hashing.finish(fieldHash, 2);
    }

    @Override
    public String toString() {
        return String.format("channel(%d)", channel);
    }
}
