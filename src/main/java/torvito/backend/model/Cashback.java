/*
 * Data holder for one cashback entry, bound by field name, with amounts and the timestamp kept as
 * strings.
 */
package torvito.backend.model;

public class Cashback
{
    public String id;
    public String name;
    public String icon;
    public String description;
    public String coins;
    public String sale_amount;
    public CashbackCommission[] commission;
    public String url;
    public String timestamp;
}
