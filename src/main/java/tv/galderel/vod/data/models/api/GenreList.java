/*
 * Offered genres with the active one; the list starts empty for a new instance.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;

public class GenreList implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<Genre> genres = new ArrayList<>();
    public String activeGenre;
}
