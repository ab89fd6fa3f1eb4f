/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.ui;

public class ShellNotification {

    public enum Category {
        WARN
    }

    private final Category category;
    private final String title;
    private final String message;

    private ShellNotification(Category category, String title, String message) {
        this.category = category;
        this.title = title;
        this.message = message;
    }

    public static ShellNotification newShellNotification(Category category, String title, String message) {
        return new ShellNotification(category, title, message);
    }

    @Override
    public String toString() {
        return category + ": " + title + ". " + message;
    }
}
