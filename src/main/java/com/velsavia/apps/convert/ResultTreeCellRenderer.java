package com.velsavia.apps.convert;

import com.velsavia.dicomdir.AcquisitionRecord;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.dicomdir.SliceInfo;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * A <code>TreeCellRenderer</code> (as opposed to a <code>DefaultTreeCellRenderer</code>)
 * is used to display rich information in each of the tree cells of an image tree.
 * <p>
 * <code>ImageCellPanel</code>, <code>AcquisitionPanel</code>, <code>SeriesRowPanel</code>
 * and <code>PatientDetailsPanel</code> objects are used for slices, acquisitions, series and studies
 * respectively.
 */
public class ResultTreeCellRenderer
        implements TreeCellRenderer {

  /**
   * This is the fallback for nodes with none of the record types below, such as the root labelled
   * "All studies".
   */
  private DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();

  /**
   * Returns a Component object for this tree node,
   * which will then be displayed in the tree.
   *
   * @param tree     the JTree containing the node.
   * @param value    the DefaultMutableTreeNode containing the object to be displayed.
   * @param selected whether the node is selected
   * @param expanded whether the node is expanded
   * @param leaf     whether the node is a leaf node
   * @param row      the row that this node is being drawn in the tree
   * @param hasFocus whether the tree has focus
   * @return a component for the tree node
   */
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                boolean leaf, int row, boolean hasFocus) {

    // Values that are not DefaultMutableTreeNode fall through to the default renderer.
    if (value != null && (value instanceof DefaultMutableTreeNode)) {
      Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
      // The first matching type wins, and a new panel is built on every call, so each repaint
      // creates fresh components.
      if (userObject instanceof SliceInfo)
        return new ImageCellPanel((SliceInfo) userObject, selected, expanded);
      else if (userObject instanceof AcquisitionRecord)
        return new AcquisitionPanel((AcquisitionRecord) userObject, selected, expanded);
      else if (userObject instanceof SeriesInfo)
        return new SeriesRowPanel((SeriesInfo) userObject, selected, expanded);
      else if (userObject instanceof PatientRecord)
        return new PatientDetailsPanel((PatientRecord) userObject, selected, expanded);
    }
    return this.defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
  } // getTreeCellRendererComponent()

} // public class ResultTreeCellRenderer
