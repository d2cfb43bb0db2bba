package unnamed;

import com.rendalor.effect.model.FilterInfo;
import com.rendalor.effect.model.FilterInfoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the strip's items from the filter (or texture) infos, in their order.
 */
public class FilterListProvider {

    public static List<FilterItem> getFilterItems(boolean isTexture) {
        List<FilterItem> items = new ArrayList<FilterItem>();
        for (FilterInfo info : FilterInfoManager.getInstance().getInfos(isTexture)) {
            FilterItem item = new FilterItem();
            item.id = info.id;
            item.name = info.name;
            items.add(item);
        }
        return items;
    }
}
