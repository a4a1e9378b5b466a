/**
 * Stand-in for the premium SMS billing service that sells the unlock. It sends nothing and
 * answers unpaid; only a test's own call sets paid.
 */
public final class SmsSender {
    static boolean paid = false;

    public SmsSender(GameMIDlet midlet, String path) {
    }

    public final boolean send(int index, boolean flag) {
        return paid;
    }
}
