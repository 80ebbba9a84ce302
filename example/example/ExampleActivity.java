// The example app's one screen: an ExpandableListView built in code.
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.List;
import java.util.Map;

public class ExampleActivity extends Activity {
    /**
     * Package-private so that ExampleTest can click it directly.
     */
    ExpandableListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Fruit");
        String[] from = { "name" };
        int[] to = { android.R.id.text1 };
        list = new ExpandableListView(this);
        // One group with two children. With the group open, flat position 0 is the group, 1 is
        // Apple and 2 is Pear.
        list.setAdapter(new SimpleExpandableListAdapter(this,
                List.of(Map.of("name", "Fruit")), android.R.layout.simple_expandable_list_item_1, from, to,
                List.of(List.of(Map.of("name", "Apple"), Map.of("name", "Pear"))), android.R.layout.simple_list_item_1, from, to));
        list.setOnGroupClickListener((parent, view, group, id) -> {
            // Runs before the list toggles, so a closed group sets "Fruit, open" and an open one
            // sets "Fruit".
            setTitle(list.isGroupExpanded(group) ? "Fruit" : "Fruit, open");
            // Returning false leaves expanding and collapsing to the list.
            return false;
        });
        setContentView(list);
    }
}
