/*
 * Data holder for a user profile. Most amounts, such as credits, coins and gems, are held as
 * strings, while uid, sid, joined and referral_gem are ints. The getters return fields as they
 * are, with no parsing or conversion.
 */
package torvito.backend.model;

public class Profile
{
    public int uid;
    public String u_name;
    public String u_avatar;
    public String u_credits;
    public String u_redeem_credit;
    public String u_currency;

    /**
     * String rather than numeric, so callers must parse it before doing arithmetic.
     */
    public String gems;
    public String charge_credits;
    public boolean redeem_before;
    public boolean intercom;
    public String u_mail;
    public String geo;
    public String invite_code;
    public String invite_url;
    public String share_url;
    public String invite_coin;
    public String invited_coin;
    public int referral_gem;
    public String share_bid;
    public String lifetime_earned;
    public int sid;

    public int joined;

    public String coin;
    public String aerserv_coin;
    public String claim_gem;

    public String last_free_gem;
    public String last_spin_time;

    public String mopub_coin;
    public String mopub_video_coin;
    public String redeem_coin;
    public String fb_coin;
    public Stats stats;

    /**
     * Boxed Integer, unlike the other int fields, so it can be null when never set instead of
     * defaulting to 0.
     */
    public Integer enable_referral_sdk;
    public String default_referrer_coin;

    /**
     * Some getters drop the u_ prefix of their field and others keep the field's underscore name,
     * as in getShare_url and getU_mail.
     */
    public int getUid()
    {
        return uid;
    }

    public String getAvatar()
    {
        return u_avatar;
    }

    public String getCredits()
    {
        return u_credits;
    }

    public String getRedeemCredit()
    {
        return u_redeem_credit;
    }

    public String getShare_url()
    {
        return share_url;
    }

    public String getCurrency()
    {
        return u_currency;
    }

    public String getCharge_credits()
    {
        return charge_credits;
    }

    public String getU_mail()
    {
        return u_mail;
    }
}
