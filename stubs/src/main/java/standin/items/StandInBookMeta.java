// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.meta.BookMeta;

/** Meta of a writable or written book: pages, title, author. */
public class StandInBookMeta extends StandInMeta implements BookMeta {
    private List<String> pages = new ArrayList<>();
    private String title, author;

    @Override public int getPageCount() { return pages.size(); }
    @Override public List<String> getPages() { return new ArrayList<>(pages); }
    @Override public void setPages(List<String> p) { pages = new ArrayList<>(p); }
    @Override public boolean hasTitle() { return title != null; }
    @Override public String getTitle() { return title; }

    @Override
    public boolean setTitle(String t) {
        if (t != null && t.length() > 32) return false;
        title = t;
        return true;
    }

    @Override public boolean hasAuthor() { return author != null; }
    @Override public String getAuthor() { return author; }
    @Override protected String kind() { return "BOOK"; }

    @Override
    protected Map<String, Object> state() {
        Map<String, Object> m = super.state();
        if (!pages.isEmpty()) m.put("pages", new ArrayList<>(pages));
        if (title != null) m.put("title", title);
        if (author != null) m.put("author", author);
        return m;
    }

    @Override
    protected void load(Map<String, ?> m) {
        super.load(m);
        if (m.get("pages") instanceof List<?> l) pages = strings(l);
        title = (String) m.get("title");
        author = (String) m.get("author");
    }

    @Override
    public StandInBookMeta clone() {
        StandInBookMeta c = (StandInBookMeta) super.clone();
        c.pages = new ArrayList<>(pages);
        return c;
    }
}
