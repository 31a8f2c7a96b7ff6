/*
 * Guide program: id, title and a list of program-type strings.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;

public class EPGProgram implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    public ArrayList<String> programTypes;
}
