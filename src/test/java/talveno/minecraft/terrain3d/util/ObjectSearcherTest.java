package talveno.minecraft.terrain3d.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectSearcherTest {
    record Label(String text) {
    }

    static class Node {
        Node next;
        Label label;
        Label[] more;
        List<Label> others = List.of();

        Node(String text) {
            label = new Label(text);
        }
    }

    /** Two nodes pointing at each other: the search ends, and matches come back as field paths within the depth. */
    @Test
    void findsPathsThroughCycleWithinDepth() {
        Node a = new Node("alpha");
        Node b = new Node("has target");
        a.next = b;
        b.next = a;
        b.more = new Label[] {new Label("x"), new Label("target too")};

        assertEquals(List.of("next.label", "next.label.text", "next.more[1]", "next.more[1].text"),
                ObjectSearcher.findPaths(a, "target", 5));
        assertEquals(List.of("label"), ObjectSearcher.findPaths(b, "target", 1));
        assertEquals(List.of(), ObjectSearcher.findPaths(a, "target", 1));

        // String, list and map fields are searched too.
        Node c = new Node("c");
        c.others = List.of(new Label("x"), new Label("target"));
        assertEquals(List.of("others", "others[1]"), ObjectSearcher.findPaths(c, "target", 2));
    }
}
