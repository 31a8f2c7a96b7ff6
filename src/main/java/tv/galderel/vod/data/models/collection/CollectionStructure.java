package tv.galderel.vod.data.models.collection;

import java.io.Serializable;

/** Screen argument of the menu, about and search screens ("CollectionStructure"/"TreeMgr"); carries no data. */
public class CollectionStructure implements Serializable {
    private static final long serialVersionUID = 1L;
}
