/* Stand-in for the host application's UI library: the application cannot be had here. */
package se.pelrabex.mt.repository.session;

public interface RepositorySession {
}
