// Part of the stand-in for the Paper server.
package org.example.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.meta.BookMeta;

/** Meta of written and writable books: title, author and pages. */
public class StandInBookMeta extends StandInItemMeta implements BookMeta {

    private String title;
    private String author;
    private List<Component> pages = new ArrayList<>();

    /** Sets the title; a title longer than 32 characters is refused. */
    @Override
    public boolean setTitle(String newTitle) {
        if (newTitle != null && newTitle.length() > 32) {
            return false;
        }
        title = newTitle;
        return true;
    }

    @Override
    public void setAuthor(String newAuthor) {
        author = newAuthor;
    }

    @Override
    public BookMeta pages(List<Component> newPages) {
        pages = newPages == null ? new ArrayList<>() : new ArrayList<>(newPages);
        return this;
    }

    @Override
    public StandInBookMeta clone() {
        StandInBookMeta copy = (StandInBookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof StandInBookMeta book
                && Objects.equals(title, book.title) && Objects.equals(author, book.author)
                && pages.equals(book.pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), title, author, pages);
    }

    @Override
    void write(DataOutputStream out) throws IOException {
        super.write(out);
        StandInItemFactory.writeString(out, title);
        StandInItemFactory.writeString(out, author);
        StandInItemFactory.writeComponents(out, pages);
    }

    @Override
    void read(DataInputStream in) throws IOException {
        super.read(in);
        title = StandInItemFactory.readString(in);
        author = StandInItemFactory.readString(in);
        List<Component> read = StandInItemFactory.readComponents(in);
        pages = read == null ? new ArrayList<>() : read;
    }
}
