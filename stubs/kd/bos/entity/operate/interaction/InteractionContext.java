// Stand-in for the host platform's interaction confirm an operation asks: its sponsor and the message shown.
package kd.bos.entity.operate.interaction;

public class InteractionContext {
    private final String sponsor;
    private final String message;

    public InteractionContext(String sponsor, String message) {
        this.sponsor = sponsor;
        this.message = message;
    }

    public String getSponsor() {
        return sponsor;
    }

    public String getMessage() {
        return message;
    }
}
