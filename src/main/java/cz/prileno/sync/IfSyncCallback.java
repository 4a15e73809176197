package cz.prileno.sync;

/**
 * Interface for monitoring synchronization
 */
public interface IfSyncCallback {

    /**
     * level is one of the SyncGG LOG_* constants, and text is the message for the log.
     */
    void onSyncProgress(int level, String text);

    void onSyncFinish();

}
