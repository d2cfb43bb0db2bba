/*
 * Parses a raw JSON array of templates on the first lookup and keeps the list for later calls.
 * Each template gets its ratio and cells. Each cell gets outline points and optional corner radii,
 * both read from flat x,y number arrays. Both the lookup by index and the lookup for the nearest
 * one-cell ratio call load first. JSON errors are rethrown unchecked.
 */
package unnamed;

import android.graphics.PointF;

import com.rendalor.effect.R;
import com.rendalor.sweetcamera.application.InstaCameraApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Gives the templates in res/raw/templates.json. A template's id is its index there.
 */
public class TemplateManager {

    private static final TemplateManager instance = new TemplateManager();

    /**
     * Null until the first lookup loads it.
     */
    private List<Template> templates;

    public static TemplateManager getInstance() {
        return instance;
    }

    public Template getTemplateById(int id) {
        load();
        // Any out-of-range id, including a negative one, gives null rather than an exception.
        return id >= 0 && id < templates.size() ? templates.get(id) : null;
    }

    // the one-cell template with the nearest ratio
    public Template getTemplateByRatio(float ratio) {
        load();
        Template best = null;
        for (Template t : templates) {
            // For ratio 1.3 with one-cell templates of 1.0 and 1.5, the differences are 0.3 and
            // 0.2, so 1.5 wins. The strict comparison keeps the earlier template on a tie, and the
            // result is null when no template has exactly one cell.
            if (t.cells.size() == 1 && (best == null || Math.abs(t.ratio - ratio) < Math.abs(best.ratio - ratio))) {
                best = t;
            }
        }
        return best;
    }

    private void load() {
        if (templates != null) {
            return;
        }
        Scanner scanner = new Scanner(InstaCameraApplication.appContext.getResources().openRawResource(R.raw.templates), "UTF-8");
        try {
            // The \A delimiter makes next return the whole stream as one token.
            JSONArray array = new JSONArray(scanner.useDelimiter("\\A").next());
            templates = new ArrayList<Template>();
            for (int i = 0; i < array.length(); i++) {
                Template template = new Template();
                template.ratio = (float) array.getJSONObject(i).getDouble("ratio");
                template.cells = new ArrayList<TemplateCell>();
                JSONArray cells = array.getJSONObject(i).getJSONArray("cells");
                for (int j = 0; j < cells.length(); j++) {
                    TemplateCell cell = new TemplateCell();
                    cell.points = toPoints(cells.getJSONObject(j).getJSONArray("points"));
                    // corners is optional; a missing key gives null and so an empty list, which
                    // means sharp corners.
                    cell.corners = toPoints(cells.getJSONObject(j).optJSONArray("corners"));
                    template.cells.add(cell);
                }
                templates.add(template);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            scanner.close();
        }
    }

    // reads [x0, y0, x1, y1, ...]; no array gives an empty list
    private static List<PointF> toPoints(JSONArray xy) throws JSONException {
        List<PointF> points = new ArrayList<PointF>();
        // Steps two numbers at a time; an odd count makes getDouble(i + 1) throw a JSONException.
        for (int i = 0; xy != null && i < xy.length(); i += 2) {
            points.add(new PointF((float) xy.getDouble(i), (float) xy.getDouble(i + 1)));
        }
        return points;
    }
}
