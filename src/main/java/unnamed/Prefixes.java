package unnamed;

public final class Prefixes {
    /**
     * The prefix of a file field value that the viewer set itself, not the user.
     */
    public static final String INTERNAL = "internal:";

    private Prefixes() {
    }
}
