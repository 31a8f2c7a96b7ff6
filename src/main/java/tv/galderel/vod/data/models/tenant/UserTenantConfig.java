/*
 * A chosen country and partner pair, both set together by the constructor.
 */
package tv.galderel.vod.data.models.tenant;

import java.io.Serializable;

public class UserTenantConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public Country country;
    public Partner partner;

    public UserTenantConfig(Country country, Partner partner) {
        this.country = country;
        this.partner = partner;
    }
}
