/*
 * Shows a TreeController's model tree in a Swing panel and reports the chosen MTModelHeader values
 * through a ChooserCallback. In single mode the JTree's own selection decides the result: a
 * replaced row-selection model refuses rows whose node is not an accepted MTModelHeader, and a
 * double click or findChosenValue reports the selected header synchronously. In multi mode
 * checkboxes from TreeRenderer and TreeEditor record picks in the controller's TreeSelectionModel,
 * and findChosenValues runs a SwingWorker that expands picked model types into their headers
 * through the store. That worker filters the result and delivers it on the event dispatch thread.
 */
package se.pelrabex.tree.chooser;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.widgets.ChooserCallback;
import se.pelrabex.extensions.ui.widgets.ChooserFilter;
import se.pelrabex.extensions.ui.widgets.MultiChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.ui.tree.UIGroupedTree;
import se.pelrabex.tree.TreeEditor;
import se.pelrabex.tree.TreeIconFactory;
import se.pelrabex.tree.TreeRenderer;
import se.pelrabex.tree.model.LoadingTreeNode;
import se.pelrabex.tree.model.TreeController;
import se.pelrabex.tree.model.TreeSelectionModel;

public class ModelChooserPanel extends JPanel implements MultiChooserWidget< MTModelHeader >
{

   private final TreeRenderer renderer;
   private final TreeController controller;
   /**
    * Read by the background Finder and replaced by setStore; both hold storeLock, so the store
    * cannot change between Finder's null check and its lookups.
    */
   private final AtomicReference< MTStore > store = new AtomicReference< MTStore >();
   private final boolean isMultiChooser;
   private final Object storeLock = new Object();
   /**
    * Null means every header is acceptable; set by setFilter, cleared by reset, and read again by
    * Finder.done when a search completes.
    */
   private ChooserFilter< MTModelHeader > selectionFilter;
   private final FilteredSingleTreeSelection selectionModel;
   private TreeEditor editor;
   private final ResourceBundle langBundle;
   private final JPanel wrapper;
   private ChooserCallback< MTModelHeader > callback;
   private final TreeSelectionModel treeSelectionModel;
   /**
    * Expands a parent once ModelType children appear under it; the expansion is queued with
    * invokeLater so it runs after the tree has handled the insertion event.
    */
   private TreeModelListener expansionDelay = new TreeModelListener()
   {

      public void treeNodesChanged( TreeModelEvent e )
      {

      }

      public void treeNodesInserted( TreeModelEvent e )
      {
         // Expand the parent path once model type nodes have been inserted
         for( Object child : e.getChildren() )
         {
            // One expansion is queued for each ModelType child in the event, all for the same
            // parent path.
            if( child instanceof LoadingTreeNode && ( (LoadingTreeNode) child ).getUserObject() instanceof ModelType )
            {
               final TreePath path = e.getTreePath();
               SwingUtilities.invokeLater( new Runnable()
               {

                  public void run()
                  {
                     tree.expandPath( path );
                  }
               } );

            }
         }

      }

      public void treeNodesRemoved( TreeModelEvent e )
      {

      }

      public void treeStructureChanged( TreeModelEvent e )
      {

      }
   };
   private javax.swing.JScrollPane scrollPane;
   private javax.swing.JTree tree;

   /**
    * Filters selection by row: the JTree's path selection itself is not filtered, only the row
    * marks that DefaultTreeSelectionModel keeps in its listSelectionModel.
    */
   private static class FilteredSingleTreeSelection extends
         DefaultTreeSelectionModel
   {

      private JTree jtree;
      private ChooserFilter< MTModelHeader > filter;

      /**
       * Clears first so rows accepted under the previous filter do not stay selected.
       */
      public void setFilter( ChooserFilter< MTModelHeader > filter )
      {
         clearSelection();
         this.filter = filter;
      }

      public FilteredSingleTreeSelection( JTree jtree, ChooserFilter< MTModelHeader > filter )
      {
         this.jtree = jtree;
         this.filter = filter;

         // Replaces the inherited row-selection model; only index0 is examined, so a whole
         // interval is kept or refused by its first row.
         listSelectionModel = new DefaultListSelectionModel()
         {

            @Override
            public void addSelectionInterval( int index0, int index1 )
            {
               // Without a filter every row is accepted, group rows included.
               if( FilteredSingleTreeSelection.this.filter == null )
               {
                  super.addSelectionInterval( index0, index1 );
               }
               else
               {
                  // A row index with no visible path selects nothing.
                  TreePath path = FilteredSingleTreeSelection.this.jtree.getPathForRow( index0 );
                  if( path == null )
                  {
                     return;
                  }
                  if( path.getLastPathComponent() instanceof DefaultMutableTreeNode )
                  {
                     DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                     // While a filter is set, rows whose node is not a DefaultMutableTreeNode
                     // holding an MTModelHeader, such as type group rows, are never marked.
                     if( node.getUserObject() instanceof MTModelHeader )
                     {
                        if( FilteredSingleTreeSelection.this.filter.accept( (MTModelHeader) node.getUserObject() ) )
                        {
                           super.addSelectionInterval( index0, index1 );
                        }
                     }
                  }
               }
            }

            @Override
            public void setSelectionInterval( int index0, int index1 )
            {
               // A refused call returns without touching the current marks, so the previous row
               // selection remains.
               if( FilteredSingleTreeSelection.this.filter == null )
               {
                  super.setSelectionInterval( index0, index1 );
               }
               else
               {
                  TreePath path = FilteredSingleTreeSelection.this.jtree.getPathForRow( index0 );
                  if( path == null )
                  {
                     return;
                  }
                  if( path.getLastPathComponent() instanceof DefaultMutableTreeNode )
                  {
                     DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                     if( node.getUserObject() instanceof MTModelHeader )
                     {
                        if( FilteredSingleTreeSelection.this.filter.accept( (MTModelHeader) node.getUserObject() ) )
                        {
                           super.setSelectionInterval( index0, index1 );
                        }
                     }
                  }
               }
            }

         };
      }
   }

   public ModelChooserPanel( TreeController controller, boolean isMulti )
   {
      super();

      // getBundle throws MissingResourceException if no "LangBundle" can be found, which aborts
      // construction.
      langBundle = ResourceBundle.getBundle( "LangBundle", Locale.getDefault() );
      this.controller = controller;
      this.treeSelectionModel = controller.getTreeSelectionModel();
      this.isMultiChooser = isMulti;
      initComponents();

      ( (UIGroupedTree) this.tree ).setShowGroups( false );
      this.scrollPane.setBorder( BorderFactory.createEmptyBorder() );
      // The controller hears this tree's expansions; dispose removes it again.
      this.tree.addTreeWillExpandListener( this.controller );
      renderer = new TreeRenderer();
      renderer.setCheckBox( isMulti );
      renderer.setTreeSelectionModel( this.treeSelectionModel );
      // selectionFilter is still null here, so the selection model and, in multi mode, the editor
      // start unfiltered until setFilter is called.
      this.selectionModel = new FilteredSingleTreeSelection( this.tree, this.selectionFilter );
      this.tree.setSelectionModel( selectionModel );

      this.tree.setModel( controller.getTreeModel() );
      this.tree.setCellRenderer( renderer );
      // A toggle count of zero keeps a double click from expanding or collapsing nodes, leaving it
      // free to act as a choice in the mouse listener.
      this.tree.setToggleClickCount( 0 );

      if( isMulti )
      {
         this.editor = new TreeEditor( renderer, tree, treeSelectionModel );
         this.editor.setUneditableFilter( this.selectionFilter );
         this.tree.getSelectionModel().setSelectionMode( javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
         this.tree.setCellEditor( editor );
         this.tree.setEditable( true );
      }
      else
      {
         this.tree.setEditable( false );
         this.tree.getSelectionModel().setSelectionMode( javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION );
      }

      // Added before the possible reload below, so type nodes inserted by that reload are expanded
      // too.
      this.tree.getModel().addTreeModelListener( this.expansionDelay );
      TreeModel model = this.tree.getModel();
      // A root without children is taken as not yet loaded; only then is the controller reloaded
      // here.
      if( model.isLeaf( model.getRoot() ) )
      {
         this.controller.reload();
      }
      this.tree.expandRow( 0 );

      this.tree.addMouseListener( new MouseAdapter()
      {

         @Override
         public void mouseClicked( MouseEvent e )
         {
            // A double click reports only the header from getCurrentlySelected, in both modes;
            // nothing happens without a selected header or a callback.
            if( e.getClickCount() == 2 )
            {
               MTModelHeader selected = getCurrentlySelected();
               if( selected != null && callback != null )
               {
                  callback.done( Arrays.asList( selected ) );
               }
            }
         }

      } );

      this.wrapper = new JPanel();
      this.wrapper.setBorder( BorderFactory.createEmptyBorder( 5, 0, 0, 0 ) );
      this.wrapper.setLayout( new BorderLayout() );
      // The controller's search filter component is placed under the tree, 5 pixels below it.
      JComponent filterComponent = this.controller.getTreeSearchModel().getContentFilter().getFilterComponent();
      this.wrapper.add( filterComponent, BorderLayout.CENTER );
      add( this.wrapper, BorderLayout.SOUTH );

   }

   public void setStore( final MTStore store )
   {
      // Waits while a Finder is still reading the store under the same lock.
      synchronized( this.storeLock )
      {
         this.store.set( store );
      }
   }

   public void setPreselectedValue( MTModelHeader preselected )
   {

   }

   /**
    * The new filter reaches the renderer, editor and selection model, in that order; the selection
    * is cleared and the tree repainted so every row is redrawn under the new rule.
    */
   public void setFilter( ChooserFilter< MTModelHeader > filter )
   {
      this.selectionFilter = filter;
      this.renderer.setRenderFilter( selectionFilter );
      if( this.editor != null )
      {
         this.editor.setUneditableFilter( selectionFilter );
      }
      this.selectionModel.setFilter( selectionFilter );
      this.tree.clearSelection();
      this.tree.repaint();
   }

   private MTModelHeader getCurrentlySelected()
   {
      // getSelectionPath gives the first selected path only, so with several selected rows just
      // one header is reported.
      TreePath path = this.tree.getSelectionPath();
      // The filter refuses rows, not paths: a refused path stays in the selection without its row.
      if( path == null || !this.tree.isRowSelected( this.tree.getRowForPath( path ) ) )
      {
         return null;
      }
      Object selected = path.getLastPathComponent();
      // Only a LoadingTreeNode holding an MTModelHeader counts; type and group nodes give null.
      if( selected instanceof LoadingTreeNode )
      {
         Object userObject = ( (LoadingTreeNode) selected ).getUserObject();
         if( userObject instanceof MTModelHeader )
         {
            return (MTModelHeader) userObject;
         }
      }
      return null;
   }

   /**
    * Undoes the listener registrations made by the constructor; the controller itself is left for
    * its owner to dispose.
    */
   public void dispose()
   {
      renderer.dispose();
      this.tree.getModel().removeTreeModelListener( this.expansionDelay );
      this.tree.removeTreeWillExpandListener( this.controller );
   }

   public void setWidgetFactory( WidgetFactory factory )
   {
      this.renderer.setWidgetFactory( factory );
   }

   public void setTreeIconFactory( TreeIconFactory factory )
   {
      this.renderer.setTreeIconFactory( factory );
   }

   private void initComponents()
   {
      scrollPane = new JScrollPane();
      tree = new UIGroupedTree();

      setLayout( new BorderLayout() );

      scrollPane.setViewportView( tree );

      add( scrollPane, BorderLayout.CENTER );

   }

   /**
    * Calls back synchronously with an empty list or a list of one header, never null.
    */
   public void findChosenValue( ChooserCallback< MTModelHeader > callback )
   {

      MTModelHeader model = getCurrentlySelected();

      List< MTModelHeader > result = new ArrayList<>();
      if( model != null )
      {
         result.add( model );
      }
      callback.done( result );

   }

   public void setCallback( ChooserCallback< MTModelHeader > callback )
   {
      this.callback = callback;
   }

   /**
    * In multi mode the picks come from the TreeSelectionModel, not the JTree selection; values
    * that are neither headers nor model types are ignored, and the sets drop duplicates.
    */
   public void findChosenValues( ChooserCallback< MTModelHeader > callback )
   {
      if( !this.isMultiChooser )
      {
         this.findChosenValue( callback );
      }
      else
      {

         Set< ModelType > selectedTypes = new HashSet<>();
         Set< MTModelHeader > selectedModels = new HashSet<>();
         this.treeSelectionModel.getSelected().forEach( ( value ) ->
         {
            if( value instanceof MTModelHeader )
            {
               selectedModels.add( (MTModelHeader) value );
            }
            if( value instanceof ModelType )
            {
               selectedTypes.add( (ModelType) value );
            }
         } );

         // Unlike single mode, the callback runs later on the event dispatch thread, once the
         // worker has finished.
         Finder finder = new Finder( selectedTypes, selectedModels, callback );
         finder.execute();

      }
   }

   /**
    * Replaces the checkbox picks only; the JTree selection used in single mode is left as it is.
    */
   public void setPreselectedValues( Collection< MTModelHeader > preselected )
   {
      this.treeSelectionModel.clear();
      this.treeSelectionModel.selectAll( preselected );
   }

   public JComponent getChooserComponent()
   {
      return this;
   }

   /**
    * Removes every filter, reloads the tree and restores the constructor's borders.
    */
   public void reset()
   {
      this.tree.clearSelection();
      this.renderer.setRenderFilter( null );
      this.selectionFilter = null;
      this.selectionModel.setFilter( null );
      if( this.editor != null )
      {
         this.editor.setUneditableFilter( null );
      }
      this.controller.reload();
      this.scrollPane.setBorder( BorderFactory.createEmptyBorder() );
      this.wrapper.setBorder( BorderFactory.createEmptyBorder( 5, 0, 0, 0 ) );
   }

   /**
    * Looks up headers on a worker thread and delivers the filtered list on the event dispatch
    * thread in done.
    */
   private class Finder extends SwingWorker< List< MTModelHeader >, Void >
   {

      private volatile Set< ModelType > selectedTypes;
      private volatile Set< MTModelHeader > selectedModels;
      private ChooserCallback< MTModelHeader > callback;

      public Finder( Set< ModelType > selectedTypes, Set< MTModelHeader > selectedModels,
            ChooserCallback< MTModelHeader > callback )
      {
         this.selectedTypes = Collections.synchronizedSet( selectedTypes );
         this.selectedModels = Collections.synchronizedSet( selectedModels );
         this.callback = callback;
      }

      @Override
      protected List< MTModelHeader > doInBackground() throws Exception
      {
         // A set, so a header picked directly and also found through its type appears once: type T
         // holding A and B plus a direct pick of A gives A and B, in no fixed order.
         HashSet< MTModelHeader > tmpResult = new HashSet< MTModelHeader >();
         synchronized( storeLock )
         {
            // Without a store the callback still receives an empty list, even for direct picks.
            if( store.get() == null )
            {
               Logger.getLogger( ModelChooserPanel.class.getName() ).log( Level.WARNING,
                     "No store available, returning empty list" );
               return new ArrayList<>();
            }

            for( ModelType type : this.selectedTypes )
            {
               // Each model type is expanded through the current workspace into model IDs, and
               // those IDs into headers.
               List< Long > ids = ModelChooserPanel.this.store.get().getCurrentWorkspace().findModelIDs( type );
               tmpResult.addAll( ModelChooserPanel.this.store.get().getModelStore().findModelHeaders( ids ) );
            }
         }

         // Direct picks need no store, so they are added after the lock is released.
         tmpResult.addAll( this.selectedModels );
         return new ArrayList< MTModelHeader >( tmpResult );
      }

      @Override
      protected void done()
      {
         try
         {
            // get rethrows a failure from doInBackground as ExecutionException; the callback is
            // then never called and the error is only logged.
            List< MTModelHeader > chosen = this.get();
            List< MTModelHeader > filtered = new ArrayList< MTModelHeader >();
            // The filter in force when the search completes is used, not the one present when it
            // started.
            if( selectionFilter != null )
            {
               for( MTModelHeader model : chosen )
               {
                  if( selectionFilter.accept( model ) )
                  {
                     filtered.add( model );
                  }
               }
            }
            else
            {
               filtered.addAll( chosen );
            }
            callback.done( filtered );
         }
         catch( InterruptedException ex )
         {
            Logger.getLogger( ModelChooserPanel.class.getName() ).log( Level.SEVERE, null, ex );
         }
         catch( ExecutionException ex )
         {
            Logger.getLogger( ModelChooserPanel.class.getName() ).log( Level.SEVERE, null, ex );
         }
      }

   }
}
