package torvito.backend.model;

/**
 * A member who signed up with this member's invite code. An unqualified one can be claimed
 * through gem_url.
 */
public class Referrer
{
    public String r_name;
    public int coins;
    public int bonus_coins;
    public int gems;
    /**
     * This is an int, so it holds a count of seconds, but milliseconds would overflow.
     */
    public int timestamp;
    public boolean unqualified;
    public String gem_url;
}
