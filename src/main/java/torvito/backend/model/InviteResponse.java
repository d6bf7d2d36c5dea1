package torvito.backend.model;

/**
 * Answer to an invite code check: the code's owner and the coins the invite gives.
 */
public class InviteResponse extends Response
{
    public String avatar;
    public String fullname;
    /**
     * The coin amount is kept as text, not as a number.
     */
    public String coin;
}
