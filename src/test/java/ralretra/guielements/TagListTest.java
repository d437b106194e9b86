/*
 * Checks that TagList keeps its label entries sorted as it is filled from source text and then
 * edited with TagEditContext replace, remove and insert.
 */
package ralretra.guielements;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

class TagListTest {

    /**
     * Copies the model into a List so its contents can be compared with equals.
     */
    private static List<Object> items(TagList list) {
        ListModel model = list.getModel();
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++) {
            out.add(model.getElementAt(i));
        }
        return out;
    }

    @Test
    void keepsTheLabelsSortedThroughInsertReplaceAndRemove() {
        TagList list = new TagList();
        // Only the labels are listed: the comment after "main:" and the code after "beta:" are
        // ignored.
        list.updateSymbolList(TagUtils.getTagsFromText("zeta:\n x = 1\nmain: ; start\nbeta: goto main\n"));
        assertEquals(List.of("beta:", "main:", "zeta:"), items(list));

        TagEditContext replace = new TagEditContext("zeta:", "alpha:");
        replace.setEditType(TagEditContext.EditType.REPLACE_TAG);
        // "alpha:" replaces "zeta:" and moves to the front, so the order stays sorted.
        list.updateSymbolList(replace);
        assertEquals(List.of("alpha:", "beta:", "main:"), items(list));

        TagEditContext remove = new TagEditContext("beta:", null);
        remove.setEditType(TagEditContext.EditType.REMOVE_TAG);
        list.updateSymbolList(remove);
        TagEditContext again = new TagEditContext(null, "main:");
        again.setEditType(TagEditContext.EditType.INSERT_TAG);
        // Inserting "main:", which is already listed, leaves a single entry.
        list.updateSymbolList(again);
        assertEquals(List.of("alpha:", "main:"), items(list));
    }
}
