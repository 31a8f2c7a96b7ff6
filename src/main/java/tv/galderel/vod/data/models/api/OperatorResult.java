/*
 * Result wrapper that holds the user's list of OperatorData entries.
 */
package tv.galderel.vod.data.models.api;

import java.io.Serializable;
import java.util.ArrayList;

public class OperatorResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<OperatorData> userOperators;
}
