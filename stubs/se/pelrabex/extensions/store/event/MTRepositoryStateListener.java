/* Stand-in for the host application's API: the application cannot be had here. */
package se.pelrabex.extensions.store.event;

import java.util.EventListener;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

public interface MTRepositoryStateListener extends EventListener {

    void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    void workspaceOpened(MTWorkspaceHeader workspace);

    void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace);
}
