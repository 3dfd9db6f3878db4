/**
 * Holds three int arrays as interface constants; both alt arrays hold {6, 18}.
 */
public interface BaseConstants {
    int[] stepSizes = {10, 9, 7, 5, 4, 2};
    int[] altSizes = {6, 18};
    int[] altSizesCopy = {6, 18};
}
