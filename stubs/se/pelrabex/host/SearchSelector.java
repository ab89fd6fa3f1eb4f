/* Stand-in for the host application: its content selectors, a search field over the store. */
package se.pelrabex.host;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;

/** Each filter is a search field; its query finds the models whose title holds the text, ignoring case. */
public class SearchSelector implements ContentSelectorFactory {

    private final MemoryStore store;

    public SearchSelector(MemoryStore store) {
        this.store = store;
    }

    @Override
    public ContentFilter createContentFilter(Class<?> contentClass) {
        return new SearchFilter();
    }

    private class SearchFilter implements ContentFilter {

        private final JTextField field = new JTextField();
        private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

        SearchFilter() {
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    changed();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    changed();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    changed();
                }
            });
        }

        private void changed() {
            ChangeEvent event = new ChangeEvent(this);
            listeners.forEach(l -> l.stateChanged(event));
        }

        @Override
        public JComponent getFilterComponent() {
            return field;
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
            listeners.add(listener);
        }

        @Override
        public boolean isFiltering() {
            return !field.getText().isEmpty();
        }

        @Override
        public void reset() {
            field.setText("");
        }

        @Override
        public Query filterContent() {
            String text = field.getText().toLowerCase(Locale.ROOT);
            return () -> {
                List<MemoryModel> found = store.models.stream()
                    .filter(model -> model.getTitle().toLowerCase(Locale.ROOT).contains(text))
                    .collect(Collectors.toList());
                return new Result() {
                    @Override
                    public <T> Iterable<T> getHeaderIterator(Class<T> headerClass) {
                        return found.stream().filter(headerClass::isInstance).map(headerClass::cast)
                            .collect(Collectors.toList());
                    }
                };
            };
        }
    }
}
