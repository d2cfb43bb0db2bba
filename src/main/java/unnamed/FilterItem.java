package unnamed;

/**
 * One entry of the filter strip: the filter's id and the name shown for it.
 */
public class FilterItem {

    public int id;
    public String name;
}
