package app.collections;

/**
 * The export's recorder. For now it holds only the lock on which a stopping renderer waits until
 * its render thread has ended.
 */
public class BaseRecorder {
    public static final Object LOCK = new Object();
}
