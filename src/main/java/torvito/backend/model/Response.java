package torvito.backend.model;

/**
 * Fields every server answer carries: whether it succeeded, and an optional message.
 */
public class Response
{
    public boolean success;
    public String message;

    /**
     * Returns the field as it is. It stays false unless set.
     */
    public boolean isSuccess()
    {
        return success;
    }
}
