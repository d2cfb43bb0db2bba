package unnamed;

import java.util.List;

/**
 * A picture layout: its width/height ratio and the cells the photos go in.
 */
public class Template {

    public float ratio;
    public List<TemplateCell> cells;
}
