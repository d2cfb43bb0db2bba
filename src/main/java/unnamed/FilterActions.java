package unnamed;

/**
 * Broadcast actions of the filter screen.
 */
public class FilterActions {

    public static final String ACTION = "com.rendalor.effect.FILTER_ACTION";
}
