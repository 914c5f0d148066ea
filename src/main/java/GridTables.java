/**
 * Holds two constant short tables: frameTable has six rows of nine entries, with rows 0 and 2
 * identical, and indexTable has two single-entry rows.
 */
public interface GridTables
{
    
    static final short[][] frameTable = {
        {
            0, 1, 2, 3, 4, 5, 6, 7, 8
        }, {
            27, 27, 27, 27, 27, 27, 27, 27, 27
        }, {
            0, 1, 2, 3, 4, 5, 6, 7, 8
        }, {
            9, 10, 11, 12, 13, 14, 15, 16, 17
        }, {
            18, 19, 20, 21, 22, 23, 24, 25, 26
        }, {
            28, 28, 28, 28, 28, 28, 28, 28, 28
        }
    };
    
    static final short indexTable[][] = {
        {
            0
        }, {
            1
        }
    };
}
