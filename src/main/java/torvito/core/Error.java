package torvito.core;

/**
 * Why a request failed: no network, a failed request, an unreadable answer, or a message of the
 * server's own (carried as the Result's data).
 */
public enum Error {
    OFFLINE,
    NETWORK,
    DATA,
    /**
     * Only CUSTOM makes Result.getErrorMessage return the data as text.
     */
    CUSTOM
}
