package torvito.backend.model;

/**
 * An app offer of the history, by its ad and app ids. retention marks it for the retention status.
 */
public class Ad
{
    /**
     * The ids stay text, as in SyncTable's adId and appId.
     */
    public String ad_id;
    public String app_id;
    public boolean retention;
}
