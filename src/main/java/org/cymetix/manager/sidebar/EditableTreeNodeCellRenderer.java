package org.cymetix.manager.sidebar;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * A cell renderer for treeviews whose nodes can be either selected or edited.
 * <p>
 * This class is responsible for displaying the edit UI when needed, and passing
 * thru requests for rendering to the underlying cell renderer otherwise.
 * <p>
 * When the editor is editing and an {@link EditableTreeNode} is being rendered,
 * the underlying rendered component is placed on the left of a wrapper panel,
 * followed on the right by a button for each action the node supports
 * (datafield, add element, popup menu, custom editor, select).
 * <p>
 * When the editor is not editing, an {@link EditableTreeNode} for which
 * {@link EditableTreeNode#canBeSelected()} is true is shown with the underlying
 * rendered component on the left and a select button on the right. Anything else
 * is returned as the underlying {@link TreeCellRenderer} provides it.
 *
 */
public class EditableTreeNodeCellRenderer implements TreeCellRenderer {

	
	/** The underlying cell renderer. */
	private final TreeCellRenderer renderer;
	
	/** The currently-used tree cell editor. */
	private final SidebarTreeEditor editor;
	
	/** The font used for the buttons. */
	private static final Font font = new Font("Helvetica Neue", Font.PLAIN, 11);
	
	/** The icon for marking a datafield as such. */
	private final ImageIcon icon_field = new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset2/brick.png")); 
	
	/** The total width (in px) of the left+right child indents, as given by the L&F, of editable tree nodes */
	private static final int indent = UIManager.getInt("Tree.rightChildIndent") + UIManager.getInt("Tree.leftChildIndent");
	
	/** A permanent GridBagConstraints to use when adding the underlying component to the panel. */
	private final GridBagConstraints gridBagConstraints_c = new GridBagConstraints();
	/** A permanent GridBagConstraints to use when adding the buttons to the panel. */
	private final GridBagConstraints gridBagConstraints_right = new GridBagConstraints();
	/** A permanent JPanel used as the wrapper for editable cells. **/
	private final JPanel jWrapper = new JPanel();
	/** A JButton for the edit button. */
	private final JButton jEditButton = new JButton("EDIT");
	/** A JButton for the add element button. */
	private final JButton jAddButton = new JButton("+");
	/** A JButton for the custom menu. */
	private final JButton jMenuButton = new JButton("...");
	/** A JButton for the datafield node flag. */
	private final JButton jDataButton = new JButton("");
	/** A JButton for the select button. */
	private final JButton jSelectButton = new JButton("SELECT");
	
	/** A cap on the width (in px) used by this renderer. */
	private int maxWidthOverride = 1000000;
	
	/**
	 * Constructs a new {@link EditableTreeNodeCellRenderer} with the
	 * given underlying renderer and with the given editor.
	 * 
	 * @param renderer an underlying cell renderer to use for delegation
	 * @param editor the sidebar tree editor to use for editing
	 */
	public EditableTreeNodeCellRenderer(TreeCellRenderer renderer, final SidebarTreeEditor editor) {
		this.renderer = renderer;
		this.editor = editor;
		
		// Column 0 holds the underlying component. Weight 1 with horizontal fill gives it all
		// spare width, which pushes whatever sits in the columns after it to the right edge.
		gridBagConstraints_c.gridx = 0;
		gridBagConstraints_c.gridy = 0;
		gridBagConstraints_c.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_c.weightx=1;
		
		// Every button is added with these same constraints, which places each one in row 0
		// right after the previously added component.
		gridBagConstraints_right.gridx = GridBagConstraints.RELATIVE;
		gridBagConstraints_right.gridy = 0;
		
		// The wrapper is non-opaque, so it paints no background of its own and the tree's row and
		// selection painting shows through around the underlying component.
		jWrapper.setOpaque(false);
		jWrapper.setLayout(new GridBagLayout());
		
		jEditButton.setFont(font);
		jEditButton.setMinimumSize(new Dimension(60,20));
		jEditButton.setPreferredSize(new Dimension(60,20));
		
		jAddButton.setFont(font);
		jAddButton.setMinimumSize(new Dimension(20,20));
		jAddButton.setPreferredSize(new Dimension(20,20));
		
		jMenuButton.setFont(font);
		jMenuButton.setBorderPainted(false);
		
		jDataButton.setIcon(icon_field);
		
		jSelectButton.setFont(font);
		jSelectButton.setMinimumSize(new Dimension(60,20));
		jSelectButton.setPreferredSize(new Dimension(60,20));
	}
	
	/**
	 * Constructs a new {@link EditableTreeNodeCellRenderer} with the
	 * given underlying renderer and with the given editor, and also
	 * with a max pixel width for this renderer.
	 * 
	 * @param renderer an underlying cell renderer to use for delegation
	 * @param editor the sidebar tree editor to use for editing
	 * @param maxWidthOverride an override for the maximum permitted width for this renderer
	 */
	public EditableTreeNodeCellRenderer(TreeCellRenderer renderer, final SidebarTreeEditor editor, int maxWidthOverride) {
		this(renderer, editor);
		// This caps the computed row width. The default of 1000000 leaves it effectively uncapped.
		this.maxWidthOverride = maxWidthOverride;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree jTree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// The wrapper and buttons are single instances shared by every row. JTree only stamps the
		// returned component, so these buttons are drawn but never receive clicks themselves.
		Component c = renderer.getTreeCellRendererComponent(jTree, value, isSelected, expanded, leaf, row, hasFocus);
		
		// With a null editor this branch is never taken, so editable nodes only ever get the
		// select button.
		if(editor!=null && editor.isEditing() && value instanceof EditableTreeNode valueAsEditable) {
			// The width fills the tree minus 4px and one indent per level, treating trees narrower
			// than 290px as 290. It never drops below the preferred width plus 50, and is then
			// capped by maxWidthOverride. For example, with a tree of 400, indent 20, level 2 and
			// preferred width 100: max(150, 400-4-40=356) = 356.
			int width = Math.min(maxWidthOverride, Math.max(c.getPreferredSize().width+50, Math.max(jTree.getWidth(), 290) - 4 - indent*valueAsEditable.getLevel()));
			// A row height of 0 or less means the tree uses variable row heights, so the
			// underlying component's preferred height is used.
			int height = jTree.getRowHeight()<=0 ? c.getPreferredSize().height : jTree.getRowHeight();
			Dimension dim = new Dimension(width, height);
			
			// The shared wrapper still holds the previous row's children. Without clearing it,
			// buttons would pile up from row to row.
			jWrapper.removeAll();
			jWrapper.setPreferredSize(dim);
			jWrapper.setMinimumSize(dim);
			jWrapper.add(c, gridBagConstraints_c);
			jWrapper.setBackground(c.getBackground());
			if(valueAsEditable.canBeDataField()) {
				// Buttons are added in a fixed order: datafield, add, menu, edit, select.
				jWrapper.add(jDataButton, gridBagConstraints_right);
			}
			if(valueAsEditable.canAddElement()) {
				jWrapper.add(jAddButton, gridBagConstraints_right);
			}
			if(valueAsEditable.hasPopupMenu()) {
				jWrapper.add(jMenuButton, gridBagConstraints_right);
			}
			if(valueAsEditable.hasCustomEditor()) {
				jWrapper.add(jEditButton, gridBagConstraints_right);
			}
			if(valueAsEditable.canBeSelected()) {
				jWrapper.add(jSelectButton, gridBagConstraints_right);
			}
			return jWrapper;
		} else if(value instanceof EditableTreeNode valueAsEditable && valueAsEditable.canBeSelected()) {
			int width = Math.min(maxWidthOverride, Math.max(c.getPreferredSize().width+50, Math.max(jTree.getWidth(), 290) - 4 - indent*valueAsEditable.getLevel()));
			int height = jTree.getRowHeight()<=0 ? c.getPreferredSize().height : jTree.getRowHeight();
			Dimension dim = new Dimension(width, height);
			
			jWrapper.removeAll();
			jWrapper.setPreferredSize(dim);
			jWrapper.setMinimumSize(dim);
			jWrapper.add(c, gridBagConstraints_c);
			jWrapper.setBackground(c.getBackground());
			jWrapper.add(jSelectButton, gridBagConstraints_right);
			return jWrapper;
		} else {
			return c;
		}
	}

}
