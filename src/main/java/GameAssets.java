/**
 * Resource paths shared by the loaders.
 */
public final class GameAssets {
    // The sprite archive: a DataArchive holding one "/N.ani" entry per animation id.
    public static final String spriteArchive = "/sprites.dat";
}
