package torvito.backend.model;

/**
 * The signed-in member's profile and the url of the terms of service.
 */
public class ProfileResponse extends Response
{
    /**
     * ProfileRedeemTabFragment reads profile only when success is true.
     */
    public Profile profile;
    public String tos;
}
