package tv.galderel.vod.data.models.collection;

import java.io.Serializable;

public class CollectionStructure implements Serializable {
    private static final long serialVersionUID = 1L;

}
