/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.tools;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** Makes URLs such as "icon:t16/name.png" for the application's art, which is not here: opening one fails. */
public final class URLS {

    private static final URLStreamHandler NO_ART = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            throw new IOException("The application's art is not here: " + url);
        }
    };

    private URLS() {
    }

    public static URL createURL(String spec) {
        try {
            return new URL(null, spec, NO_ART);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(spec, ex);
        }
    }
}
