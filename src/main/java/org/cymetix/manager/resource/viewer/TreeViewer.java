package org.cymetix.manager.resource.viewer;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.kernal.io.IOUtilities;
import org.cymetix.manager.display.DisplayPosition;
import org.cymetix.manager.display.DisplayPositionAction;
import org.cymetix.manager.resource.DataSource;
import org.cymetix.manager.resource.DataSourceEditor;
import org.cymetix.manager.resource.layout.DataLayoutEditor;
import org.cymetix.manager.resource.layout.RecordPosition;
import org.cymetix.manager.resource.parse.tag.CrossReference;
import org.cymetix.manager.resource.parse.tag.Tag;
import org.cymetix.manager.resource.parse.tag.TaggedCellRenderer;
import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.sidebar.EditableTreeNodeCellRenderer;
import org.cymetix.manager.sidebar.EditableTreeNodeMouseAdapter;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.util.Pair;
import org.cymetix.model.world.location.relationship.MovementData;

public class TreeViewer extends DataSourceViewerComponent<DataSource.ThatHasATree>
{
	public TreeViewer(DataSource.ThatHasATree datasource, Supplier<DataSourceEditor> editor, Supplier<DisplayPosition> dp)
	{
		super();
		setDataSource(datasource);
		setLayout(new BorderLayout());

		// The single placeholder entry stays visible until the asynchronous load installs the real
		// model.
		JTree jTree = new JTree(new Object[] { "Loading file..." }) // initially
		{
			@Override
			public boolean getScrollableTracksViewportWidth()
			{
				// Tracking the viewport width keeps the tree exactly as wide as the visible area,
				// so the scroll pane never needs a horizontal bar.
				return true; // don't add horizontal scrollbar
			}
		};

		// toTree runs on the common ForkJoin pool. The IOException is wrapped in
		// CompletionException because the supplier cannot throw checked exceptions, and the
		// failure then reaches the exceptionally handler below.
		CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return datasource.toTree();
			} catch (IOException ex)
			{
				throw new CompletionException(ex);
			}
		}).thenAccept(model -> SwingUtilities.invokeLater(() -> jTree.setModel(model))).exceptionally(ex ->
		{
			// Both model swaps are posted with invokeLater because Swing components must only be
			// changed on the event dispatch thread.
			SwingUtilities.invokeLater(() -> jTree.setModel(new DefaultTreeModel(new EditableTreeNode("Can not load file."))));
			return null;
		});

		JScrollPane jScrollPane = new JScrollPane(jTree);

		// With the root hidden and root handles shown, the root's children appear as the top-level
		// expandable entries.
		jTree.setRootVisible(false); // don't show the root
		jTree.setShowsRootHandles(true);

		// editor.get() is called at each use, so the supplier is consulted afresh every time
		// rather than once.
		jTree.setCellRenderer(new EditableTreeNodeCellRenderer(new TaggedCellRenderer(), editor.get()));

		jTree.addMouseListener(new EditableTreeNodeMouseAdapter(jTree, editor.get())
		{
			@Override
			public void handleItem(Object item)
			{
				// The item's runtime type picks the action. For a Pair only its value is examined,
				// and unmatched types do nothing.
				switch (item)
				{
					case Pair pair ->
					{
						switch (pair.value())
						{
							case String value ->
							{
								// Only http and https prefixes count as web links; any other
								// string value in a pair is ignored.
								if (value.startsWith("http://") || value.startsWith("https://"))
								{
									try
									{
										// new URL throws MalformedURLException, a subtype of
										// IOException, so malformed text reaches the same dialog
										// as a failure to open the browser.
										IOUtilities.loadURLInExternalWebBrowser(new URL(value));
									} catch (IOException ex)
									{
										JOptionPane.showMessageDialog(null, "This appears to be a URL, but\nwith formatting errors.",
											"Network Error", JOptionPane.ERROR_MESSAGE);
										ex.printStackTrace();
									}
								}
							}
							case Coordinate o -> dp.get().addAction(new DisplayPositionAction(o));
							case CalendarDate o -> dp.get().addAction(new DisplayPositionAction(o));
							// Movement data supplies both its date and its location to one action.
							case MovementData o ->
								dp.get().addAction(new DisplayPositionAction(o.date(), o.location()));
							default ->
							{
							}
						}
					}
					case String s ->
					{
						/*
						 * Check if this contains a reference to an internal cross reference tag.
						 * Look up the tag and send its coordinate to the display to be located.
						 */
						if (s.contains("rrmap://"))
						{
							String url = s.substring(s.indexOf("rrmap://") + "rrmap://".length(),
								s.indexOf('\"', s.indexOf("rrmap://")));
							Tag tag = datasource.tags().get(url);

							// A missing key gives null, which fails instanceof, so unknown keys
							// and tags that are not cross references are ignored.
							if (tag instanceof CrossReference ref)
							{
								dp.get().addAction(new DisplayPositionAction(ref.coord));
							}
						}

						// This check runs independently of the reference check above, so one
						// string can trigger both.
						if (s.startsWith("http://") || s.startsWith("https://"))
						{
							try
							{
								IOUtilities.loadURLInExternalWebBrowser(new URL(s));
							} catch (IOException ex)
							{
								JOptionPane.showMessageDialog(null, "This appears to be a URL, but\nwith formatting errors.",
									"Network Error", JOptionPane.ERROR_MESSAGE);
								ex.printStackTrace();
							}
						}
					}
					case Coordinate o -> dp.get().addAction(new DisplayPositionAction(o));
					case CalendarDate o -> dp.get().addAction(new DisplayPositionAction(o));
					case MovementData o ->
						dp.get().addAction(new DisplayPositionAction(o.date(), o.location()));
					default ->
					{
					}
				}
			}

			@Override
			public void handleNodeButton(EditableTreeNode node)
			{
				// Only nodes that can be data fields open the layout editor, with a predicate
				// built from the node's label text; saving in that editor saves the editor's
				// metadata.
				if (node.canBeDataField())
				{
					RecordPosition.Predicate recordPosition = new RecordPosition.Predicate(node.getUserObject().toString());
					DataLayoutEditor.show(datasource, e -> editor.get().saveMetaData(), recordPosition);
				}
			}
		});

		/*
		 * If the editor supports editing the tree structure, configure the tree
		 * for editing with it.
		 */
		if (
			editor.get() != null &&
			editor.get() instanceof SidebarTreeEditor.WithTreeStructureEditing editorAsTreeCellEditor
		)
		{
			// The editor doubles as the tree's cell editor, so in-place edits go through it.
			jTree.setCellEditor(editorAsTreeCellEditor);
			jTree.setEditable(true);

			editorAsTreeCellEditor.addCellEditorListener(new CellEditorListener()
			{
				@Override
				public void editingStopped(ChangeEvent e)
				{
					/*
					 * Carry the expanded state over to the tree currently shown, so that
					 * expanded nodes don't collapse after the edit.
					 */
					JTree jTreeUpdated = (JTree) ((JScrollPane) getComponent(0)).getViewport().getComponent(0);
					// getComponent(0) is the scroll pane added at the end of the constructor, and
					// its viewport's first component is the tree shown now; the expansion recorded
					// in jTree is copied onto it.
					matchExpandedState(jTree, jTreeUpdated);
				}

				@Override
				public void editingCanceled(ChangeEvent e)
				{
					JTree jTreeUpdated = (JTree) ((JScrollPane) getComponent(0)).getViewport().getComponent(0);
					matchExpandedState(jTree, jTreeUpdated);
				}
			});
		}

		// Every selection change is forwarded to the editor, with no null check on this path.
		jTree.addTreeSelectionListener(e ->
		{
			editor.get().select(e);
		});

		/*
		 * Checking if an editor exists, although it should.
		 */
		if (editor.get() != null)
		{
			// State changes and data changes both reapply expansion, and other events are ignored.
			// Exceptions are printed, so a failed lookup or cast does not escape the listener.
			editor.get().addEditorListener(e ->
			{
				try
				{
					JTree jTreeUpdated = (JTree) ((JScrollPane) getComponent(0)).getViewport().getComponent(0);

					if (e instanceof SidebarTreeEditor.EditStateChangeEvent)
					{
						matchExpandedState(jTree, jTreeUpdated);
					} else if (e instanceof SidebarTreeEditor.EditDataChangeEvent)
					{
						matchExpandedState(jTree, jTreeUpdated);
					}
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			});
		}

		// This scroll pane becomes the viewer's first child, which the listeners above look up
		// through getComponent(0).
		add(jScrollPane, BorderLayout.CENTER);

		/*
		 * Converts a record number and a position within that record into a point
		 * in this viewer, expanding the tree so the matching node is visible.
		 */
		coordinateConverter = (position, recordnumber) ->
		{
			// The record number indexes the root's children directly, so record n is the n-th
			// top-level node.
			EditableTreeNode recordnode = (EditableTreeNode) ((EditableTreeNode) jTree.getModel().getRoot())
				.getChildAt(recordnumber);
			// Property positions look for a node labelled "properties" and Geometry positions for
			// one labelled "geometry". Predicates and other positions match nothing, so they fall
			// back to the record node's own path.
			TreePath recordpath = recordnode.stream()
				.filter(node -> switch (position)
				{
					case RecordPosition.Property property -> "properties".equals(node.getUserObject());
					case RecordPosition.Geometry geometry -> "geometry".equals(node.getUserObject());
					case RecordPosition.Predicate predicate -> false;
					default -> false;
				})
				.map(node ->
				{
					if (position instanceof RecordPosition.Property property)
					{
						// Within the matched node, this finds the first node whose string label or
						// pair key equals the property name; if there is none, the "properties"
						// node itself is used.
						return node.stream().filter(node1 ->
						{
							boolean match = switch (node1.getUserObject())
							{
								case String s -> property.propertyName.equals(s);
								case Pair p -> property.propertyName.equals(p.key());
								default -> false;
							};
							return match;
						}).peek(node1 -> System.out.println("node match: " + node1.getUserObject() + "==" + property.propertyName)).findFirst().orElse(node);
					} else
					{
						return node;
					}
				})
				.map(node -> new TreePath(((DefaultMutableTreeNode) node).getPath())).findFirst()
				.orElse(new TreePath(((DefaultMutableTreeNode) recordnode).getPath()));

			jTree.expandPath(recordpath.getParentPath()); // expand both nodes that will be measured in next step, so they
															// have their actual location & size in the tree (not
															// sometimes null)
			jTree.expandPath(recordpath);

			// calculate the point this node refers to in view coordinates
			Rectangle b = jTree.getPathBounds(recordpath);
			// Bounds can be null for a node that is not laid out, so the lookup falls back to the
			// parent and then the grandparent.
			if (b == null)
			{
				b = jTree.getPathBounds(recordpath.getParentPath());
			}
			if (b == null)
			{
				b = jTree.getPathBounds(recordpath.getParentPath().getParentPath());
			}

			// x sits three quarters across the node, shifted by the pane's x and clamped to [0,
			// pane width]; y is the node's centre minus the vertical scroll offset, plus the
			// pane's y, clamped at 0. For example, bounds x=20 width=100 with the pane at x=0
			// width=300 give x=95, and centreY=500 with view y=400 and pane y=10 give y=110.
			return new Point(
				Math.max(Math.min((int) (b.getX() + 0.75 * b.getWidth()) + jScrollPane.getX(), jScrollPane.getWidth()), 0),
				Math.max(
					(int) b.getCenterY() + jScrollPane.getY() - jScrollPane.getViewport().getViewPosition().y, 0)
			);
		};
	}

	/**
	 * Expands the paths in updatedTree that match the expanded paths of oldTree.
	 */
	private void matchExpandedState(JTree oldTree, JTree updatedTree)
	{
		try
		{
			Enumeration<TreePath> e =
				oldTree.getExpandedDescendants(new TreePath(oldTree.getModel().getRoot()));

			// getExpandedDescendants gives null when the root path is not expanded, leaving
			// nothing to copy.
			if (e == null)
			{
				return;
			}

			// The root-only path is skipped; each other expanded path is looked up by user objects
			// in the updated model and expanded there when found, which also expands its
			// ancestors.
			Collections
				.list(e)
				.stream()
				.filter(path -> path.getPathCount() > 1)
				.map(path -> matchPath(path, updatedTree.getModel()))
				.filter(path -> path.isPresent())
				.map(Optional::get)
				.forEach(path -> updatedTree.expandPath(path));
		} catch (Exception e)
		{
			// Errors are printed so that a mismatch cannot break the editor event that triggered
			// this.
			e.printStackTrace();
		}
	}

	/**
	 * Find the tree path in currentModel, up to four levels below the root, whose
	 * last node has the same user object as the last node of oldPath and whose
	 * parent has the same user object as the parent in oldPath.
	 * 
	 * @param oldPath
	 * @param currentModel
	 * @return
	 */
	private Optional<TreePath> matchPath(TreePath oldPath, TreeModel currentModel)
	{
		if (oldPath == null || oldPath.getPathCount() < 1)
		{
			return Optional.empty();
		}

		/*
		 * Match on the user objects rather than the DefaultMutableTreeNode objects,
		 * since the nodes of the current model are different instances.
		 */
		Object goal = ((DefaultMutableTreeNode) oldPath.getLastPathComponent()).getUserObject();
		// For a one-element path goalParent is null, and then a candidate's parent only matches if
		// its user object is also null.
		Object goalParent = oldPath.getPathCount() > 1
			? ((DefaultMutableTreeNode) oldPath.getParentPath().getLastPathComponent()).getUserObject()
			: null;

		DefaultMutableTreeNode root = (DefaultMutableTreeNode) currentModel.getRoot();

		/*
		 * Check the root first.
		 */
		if (root.getUserObject() != null && root.getUserObject().equals(goal))
		{
			return Optional.of(new TreePath(root));
		}

		// Each ...ParentsMatch flag says whether that node's user object equals goalParent, so a
		// child only matches goal beneath a parent with the right label.
		boolean rootParentsMatch = root.getUserObject() != null
			? root.getUserObject().equals(goalParent)
			: (goalParent == null);

		/*
		 * Navigate tree 1 deep to check top level
		 */
		for (int index1 = 0; index1 < currentModel.getChildCount(root); index1++)
		{
			DefaultMutableTreeNode level1 = ((DefaultMutableTreeNode) currentModel.getChild(root, index1));

			// The search is depth-first in child order and the first hit wins. For old path root >
			// "properties" > "name", the first "name" under any node labelled "properties" is
			// returned.
			if (level1.getUserObject() != null && level1.getUserObject().equals(goal) && rootParentsMatch)
			{
				return Optional.of(new TreePath(new Object[] { root, level1 }));
			}

			boolean level1ParentsMatch = level1.getUserObject() != null
				? level1.getUserObject().equals(goalParent)
				: (goalParent == null);

			/*
			 * Navigate tree 2 deep to check second level
			 */
			for (int index2 = 0; index2 < currentModel.getChildCount(level1); index2++)
			{
				DefaultMutableTreeNode level2 = ((DefaultMutableTreeNode) currentModel.getChild(level1, index2));

				if (level2.getUserObject() != null && level2.getUserObject().equals(goal) && level1ParentsMatch)
				{
					return Optional.of(new TreePath(new Object[] { root, level1, level2 }));
				}

				boolean level2ParentsMatch = level2.getUserObject() != null
					? level2.getUserObject().equals(goalParent)
					: (goalParent == null);

				/*
				 * Navigate tree 3 deep to check third level
				 */
				for (int index3 = 0; index3 < currentModel.getChildCount(level2); index3++)
				{
					DefaultMutableTreeNode level3 = ((DefaultMutableTreeNode) currentModel.getChild(level2, index3));

					if (level3.getUserObject() != null && level3.getUserObject().equals(goal) && level2ParentsMatch)
					{
						return Optional.of(new TreePath(new Object[] { root, level1, level2, level3 }));
					}

					boolean level3ParentsMatch = level3.getUserObject() != null
						? level3.getUserObject().equals(goalParent)
						: (goalParent == null);

					/*
					 * Navigate tree 4 deep to check fourth level
					 */
					for (int index4 = 0; index4 < currentModel.getChildCount(level3); index4++)
					{
						DefaultMutableTreeNode level4 = ((DefaultMutableTreeNode) currentModel.getChild(level3, index4));

						if (level4.getUserObject() != null && level4.getUserObject().equals(goal) && level3ParentsMatch)
						{
							return Optional.of(new TreePath(new Object[] { root, level1, level2, level3, level4 }));
						}
					}
				}
			}
		}

		// Goals deeper than four levels below the root are never found and return empty.
		return Optional.empty();
	}
}
