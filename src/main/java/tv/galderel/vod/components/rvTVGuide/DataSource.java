/*
 * Wraps a 2D data provider and maps between a flat item index and a (row, column) position, so
 * row-based data can be served by single index. setProvider must be called before any lookup,
 * because it builds the two index arrays that getItem and getItemAt rely on.
 */
package tv.galderel.vod.components.rvTVGuide;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

public class DataSource<I extends Item> implements DataProvider1D<I>, DataProvider2D<I> {

    private DataProvider provider;
    private DataProvider2D<I> provider2D;
    private DataProvider1D<I> provider1D;

    private int[] itemRows;
    private int[] rowOffsets;
    /**
     * Shared scratch array that every getItem call reuses.
     */
    private int[] rowColumn = new int[2];

    /**
     * For row lengths 3 and 2, rowOffsets becomes [0, 3] and itemRows becomes [0, 0, 0, 1, 1].
     */
    private void buildIndex() {
        itemRows = new int[provider.getCount()];
        final int rows = provider.getRowCount();
        rowOffsets = new int[rows];
        int offset = 0;
        for (int row=0; row<rows; row++) {
            rowOffsets[row] = offset;
            final int columns = provider.getRowLength(row);
            for (int column=0; column<columns; column++) {
                itemRows[offset+column] = row;
            }//for
            offset += columns;
        }//for
    }//buildIndex()

    @Override
    public I getItemAt(int row, int column) {
        if (provider2D != null) return provider2D.getItemAt(row, column);
        return provider1D.getItem(toFlatIndex(row, column));
    }

    @Override
    public int getRowLength(int row) {
        return provider.getRowLength(row);
    }

    @Override
    public int getRowCount() {
        return provider.getRowCount();
    }

    @Override
    public int getCount() {
        return provider.getCount();
    }

    /**
     * Writes the row into slot 1 and the column into slot 0. For example, index 4 with the arrays
     * above gives row 1 and column 4 - 3 = 1.
     */
    int[] toRowColumn(int index, @NonNull @Size(2) int[] rowColumn) {
        rowColumn[1] = itemRows[index];
        rowColumn[0] = index - rowOffsets[rowColumn[1]];
        return rowColumn;
    }//toRowColumn(int,int[])

    int toFlatIndex(int row, int column) {
        return rowOffsets[row] + column;
    }

    @Override
    public I getItem(int index) {
        if (provider1D != null) return provider1D.getItem(index);
        toRowColumn(index, rowColumn);
        return provider2D.getItemAt(rowColumn[1], rowColumn[0]);
    }//getItem(int)

    public void setProvider(DataProvider2D<I> provider) {
        this.provider2D = provider;
        this.provider = provider;
        this.provider1D = null;
        buildIndex();
    }//setProvider(DataProvider2D<I>)

}
