/*
 * Connects the store, widget factory, renderer service, content selector and model extensions to
 * two TreeControllers and the ModelChooserPanels built on them. The constructor creates both
 * controllers and one TreeIconFactory that both panels share. activate builds the panels only when
 * a widget factory is already bound, hands them the current store, icon factory and widget
 * factory, and then reloads both controllers. Bind and unbind methods store the new service in a
 * field at once and push it into the controllers or icon factory, while deactivate unregisters and
 * disposes the panels and then the controllers.
 */
package se.pelrabex.tree.chooser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.repository.session.RepositorySession;
import se.pelrabex.tree.TreeIconFactory;
import se.pelrabex.tree.model.TreeController;

/**
 * Registers two chooser panels for MTModelHeader with the widget factory: a single chooser on
 * treeController and a multi chooser on multiTreeController. Every Swing change runs on the event
 * dispatch thread, directly if already there and otherwise queued with invokeLater.
 */
public class ChooserComponent
{

   /**
    * Assigned inside activate's runnable, possibly on the event dispatch thread, and read by
    * unbindStore on the caller's thread, hence volatile; both stay null until activate has run
    * with a widget factory bound.
    */
   private volatile ModelChooserPanel chooser;
   private volatile ModelChooserPanel multiChooser;
   private TreeController treeController;
   private TreeController multiTreeController;
   private TreeIconFactory iconFactory;
   private WidgetFactory widgets;
   private Set< ModelExtension > extensions;
   /**
    * Set by bindStore and unbindStore on the calling thread and read when activate's runnable
    * executes, so the new panels get whichever store is bound at that moment rather than when
    * activate was called.
    */
   private volatile AtomicReference< MTStore > store = new AtomicReference< MTStore >();

   public ChooserComponent()
   {
      // Synchronized because binding callbacks can arrive on any thread; the set is used only to
      // skip a repeated addModelExtension and to forget removed extensions.
      this.extensions = Collections.synchronizedSet( new HashSet< ModelExtension >() );
      this.treeController = new TreeController();
      this.multiTreeController = new TreeController();
      // One icon factory is shared by both panels, so clearing its cache affects both trees.
      this.iconFactory = new TreeIconFactory();
   }

   protected void activate( ComponentContext context )
   {
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            // With no widget factory nothing is built and chooser stays null; deactivate and
            // unbindStore test for null to cover this case.
            if( widgets != null )
            {
               // Each panel is assigned inside the call that registers it, so it is registered for
               // MTModelHeader before its store, icons and widget factory are set; false and true
               // select single or multi mode.
               widgets.addChooserWidget( chooser = new ModelChooserPanel( treeController, false ), MTModelHeader.class );
               widgets.addMultiChooserWidget( multiChooser = new ModelChooserPanel( multiTreeController, true )
                     , MTModelHeader.class );
               chooser.setStore( store.get() );
               chooser.setTreeIconFactory( iconFactory );
               chooser.setWidgetFactory( widgets );
               multiChooser.setStore( store.get() );
               multiChooser.setTreeIconFactory( iconFactory );
               multiChooser.setWidgetFactory( widgets );
               // Reloading after the panels are wired fills both trees from the store they now
               // hold.
               treeController.reload();
               multiTreeController.reload();
            }
         }
      };
      // On the event dispatch thread the change applies before this method returns; from any other
      // thread it is queued and applies later, in queue order with the other queued changes.
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void deactivate( ComponentContext context )
   {
      Runnable swingRunner = () ->
      {
         // chooser and multiChooser are assigned together in activate, so a non-null chooser is
         // taken to mean both panels exist.
         if( chooser != null )
         {
            if( widgets != null )
            {
               widgets.removeChooserWidget( chooser, MTModelHeader.class );
               widgets.removeMultiChooserWidget( multiChooser, MTModelHeader.class );
            }
            chooser.dispose();
            multiChooser.dispose();
         }
         // The controllers are disposed even when no panels were built, since the constructor
         // always creates them.
         treeController.dispose();
         multiTreeController.dispose();
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void setSession( final RepositorySession session )
   {
   }

   protected void addModelExtension( final ModelExtension extension )
   {
      // A repeated extension returns here, so the controllers and the icon cache see each
      // extension once.
      if( this.extensions.contains( extension ) )
      {
         return;
      }
      this.extensions.add( extension );
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            treeController.addExtension( extension );
            multiTreeController.addExtension( extension );
            // Drops icons cached before this extension arrived, so none built without it remain.
            iconFactory.clearCache();
         }
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void removeModelExtension( final ModelExtension extension )
   {
      // No presence check here: both controllers are told to remove the extension even if it was
      // never added.
      this.extensions.remove( extension );
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            treeController.removeExtension( extension );
            multiTreeController.removeExtension( extension );
         }
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void bindStore( final MTStore store )
   {
      // The field is set at once so an activate that runs later sees it; the controllers are
      // updated on the event dispatch thread.
      this.store.set( store );
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            treeController.setStore( store );
            multiTreeController.setStore( store );
         }
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void unbindStore( MTStore store )
   {
      // The panels' stores are cleared on the calling thread; ModelChooserPanel.setStore takes the
      // panel's store lock, so this call waits while a background lookup in that panel still holds
      // the store.
      this.store.set( null );
      if( this.multiChooser != null )
      {
         this.multiChooser.setStore( null );
      }
      if( this.chooser != null )
      {
         this.chooser.setStore( null );
      }
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            treeController.setStore( null );
            multiTreeController.setStore( null );
         }
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void bindWidgetFactory( final WidgetFactory factory )
   {
      // Kept at once so activate can decide whether to build the panels; the icon factory receives
      // it on the event dispatch thread.
      this.widgets = factory;
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            iconFactory.setWidgetFactory( factory );
         }
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void unbindWidgetFactory( final WidgetFactory factory )
   {
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            iconFactory.setWidgetFactory( null );
         }
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void bindRendererService( RendererService service )
   {
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            // The renderer service itself is not stored; binding or unbinding it only discards
            // cached icons.
            iconFactory.clearCache();
         }
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void unbindRendererService( RendererService service )
   {
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            iconFactory.clearCache();
         }
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }

   protected void setContentSelector( final ContentSelectorFactory contentSelector )
   {
      Runnable swingRunner = new Runnable()
      {
         public void run()
         {
            // createContentFilter is called once per controller instead of passing one result to
            // both.
            treeController.setContentFilter( contentSelector.createContentFilter( MTModel.class ) );
            multiTreeController.setContentFilter( contentSelector.createContentFilter( MTModel.class ) );
         }
      };
      if( SwingUtilities.isEventDispatchThread() )
      {
         swingRunner.run();
      }
      else
      {
         SwingUtilities.invokeLater( swingRunner );
      }
   }
}
