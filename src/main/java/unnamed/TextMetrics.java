package unnamed;

/**
 * Text metrics the game menu lays its character grids out with: those of Config.
 */
public final class TextMetrics {
    /**
     * Read from Config once, when this class is initialised.
     */
    public static final int charWidth = Config.charWidth;
    public static final int lineHeight = Config.lineHeight;
}
