/*
 * Carries one outgoing command as its payload, with an attempt count and a last-attempt value that
 * both start at zero and are read and updated through the accessors.
 */
package su.zenlebex.client54_deliveio.service;

public class SendState {
    private Integer attempts=0;
    private Integer lastAttempt=0;
    private String payload;
    private boolean sent=false;

    /**
     * The command becomes the payload; the counters keep their zero defaults.
     */
    public SendState(String orderCommand) {
        super();
        setPayload(orderCommand);
    }

    public Integer getAttempts() {
        return attempts;
    }

    public Integer getLastAttempt() {
        return lastAttempt;
    }

    public String getPayload() {
        return payload;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }

    public void setLastAttempt(Integer lastAttempt) {
        this.lastAttempt = lastAttempt;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
