package torvito.backend.model;

/**
 * Answer to a sign-in or sign-up: the member id, or why the member is refused.
 */
public class LoginResponse extends Response
{
    public int id;
    public boolean prompt_email;
    public boolean banned;
    /**
     * Like every object field here, this is null unless set, so check it before reading em.
     */
    public Reason reason;

    public static class Reason
    {
        /** The message to show. */
        public String em;
    }
}
