package unnamed;

public final class FeatureFlags {
    /**
     * Dims images and background images with a checkerboard in night mode.
     */
    public static boolean dimming = true;

    private FeatureFlags() {
    }

    public static boolean isDimmingEnabled() {
        return FeatureFlags.dimming;
    }
}
