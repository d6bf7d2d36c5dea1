/*
 * Data holder for an affiliate offer that adds display strings, benefit lines and a link to
 * Response.
 */
package torvito.backend.model;

public class AffiliateResponse extends Response
{
    public String logo;
    public String[] benefits;
    public String disclaimer;
    public String name;
    public String title;
    public String url;
}
