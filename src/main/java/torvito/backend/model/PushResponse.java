package torvito.backend.model;

/**
 * Contents of a push message. A null app_name marks a redeem, refund or reject notice, told apart
 * by its title.
 */
public class PushResponse
{
    /**
     * All fields are strings, and any field absent from the message stays null.
     */
    public String title;
    public String contentText;
    public String app_name;
    public String new_share;
    public String page;
    public String link;
    public String cashout_image;
    public String cashout_share;
}
