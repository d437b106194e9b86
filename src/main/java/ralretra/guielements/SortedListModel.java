package ralretra.guielements;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * The model of the tag list: a DefaultListModel whose labels can be put in alphabetical order.
 */
public class SortedListModel extends DefaultListModel<String> {

    /**
     * Orders the labels alphabetically, replacing the contents only when the order changes.
     */
    public void sort() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < getSize(); i++) {
            items.add(getElementAt(i));
        }
        List<String> sorted = new ArrayList<>(items);
        // A null comparator uses natural String order, so capital letters sort before small ones.
        sorted.sort(null);
        // A list already in order fires no remove or add events.
        if (!sorted.equals(items)) {
            clear();
            addAll(sorted);
        }
    }
}
