/*
 * A country with a numeric id, a name and the partners it offers.
 */
package tv.galderel.vod.data.models.tenant;

import java.io.Serializable;
import java.util.ArrayList;

public class Country implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public ArrayList<Partner> partners;
}
