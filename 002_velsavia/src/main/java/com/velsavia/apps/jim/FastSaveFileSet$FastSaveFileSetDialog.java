package com.velsavia.apps.jim;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.WritableImage;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

/**
 * A dialog that enables a user to create and edit a fast save file set.
 */
class FastSaveFileSet$FastSaveFileSetDialog extends JDialog {

	/**
	 * Receives the finished set through addSet when this dialog is hidden.
	 */
	private final FastSaveFileSet$ManageFastSavesDialog owner;
	final DefaultListModel<FastSaveFileSet$FastSaveFile> listModel = new DefaultListModel<FastSaveFileSet$FastSaveFile>();
	final JList<FastSaveFileSet$FastSaveFile> fileList = new JList<FastSaveFileSet$FastSaveFile>(this.listModel);
	final JButton moveUpButton = new JButton("Move Up");
	final JButton moveDownButton = new JButton("Move Down");
	final JButton deleteButton = new JButton("Delete Selected");
	private final JTextField nameField = new JTextField(10);
	private final JToggleButton[] formatButtons;
	private final JButton addButton = new JButton("Add to List");
	private final JLabel heading;

	private final JTextField statusField = new JTextField();

	private final String listName;

	/**
	 * Construct a dialog to manage the set of saved fast-save file names.
	 * <p>
	 * If proposedSetName is null, then a tiny dialog will pop up to ask for the name of
	 * the file list.  The dialog may be cancelled.
	 *
	 * @param owner           the dialog that owns this dialog.
	 * @param logFileName     not used.
	 * @param proposedSetName a proposed set name for this fast save set.
	 * @throws InvalidArgumentException if the name dialog is cancelled or no name is given.
	 */
	FastSaveFileSet$FastSaveFileSetDialog(FastSaveFileSet$ManageFastSavesDialog owner, String logFileName,
			String proposedSetName)
			throws InvalidArgumentException {
		// The dialog is modal, so setVisible(true) blocks until it is dismissed.
		super(owner,
				"Create Fast-Save File Names List",
				true);
		this.moveUpButton.setToolTipText("Click to move the selected file name up the list.");
		this.moveDownButton.setToolTipText("Click to move the selected file name down the list.");
		this.deleteButton.setToolTipText("Click to delete the selected file name from the list.");
		this.nameField.setToolTipText("Enter a new fast-save file name here.");
		this.addButton.setToolTipText("Click to add the file name to the list.");

		this.owner = owner;
		// A null name means a new set that needs a name. A non-null name means editing, and the
		// list is prefilled from the stored set with that name.
		String name = proposedSetName;
		if (name == null) {
			name = JOptionPane.showInputDialog(owner,
					"Enter the name of this new file names list:");
			if (name == null)
				throw new InvalidArgumentException("cancelled");
			// Whitespace-only names are rejected. The kept name is trimmed.
			if (name.trim().isEmpty())
				throw new InvalidArgumentException("no name given for this file names list");
			name = name.trim();
		} else { // we have a proposed set name
			// If no stored set has this name, the list starts empty.
			List<FastSaveFileSet> fileSetList = FastSaveFileSet.loadAll();
			for (FastSaveFileSet set : fileSetList) {
				if (set.getName().equals(name)) {
					List<FastSaveFileSet$FastSaveFile> files = set.getFiles();
					for (FastSaveFileSet$FastSaveFile file : files)
						this.listModel.add(this.listModel.getSize(), file);
				}
			}
		}
		this.listName = name;
		this.heading = new JLabel("<html>File list for: \"" + name + "\"");

		JScrollPane listPane = new JScrollPane(this.fileList);
		this.fileList.setVisibleRowCount(8);
		// Single selection, so the move and delete actions work on the one index from
		// getSelectedIndex.
		this.fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.fileList.addListSelectionListener(new FastSaveFileSet$FastSaveFileSetDialog$1(this));

		this.moveUpButton.setMargin(ComponentUtils.NULL_INSETS);

		// The button stays disabled until the selection listener enables it.
		this.moveUpButton.setEnabled(false);
		this.moveUpButton.addActionListener(new FastSaveFileSet$FastSaveFileSetDialog$2(this));

		this.moveDownButton.setMargin(ComponentUtils.NULL_INSETS);

		this.moveDownButton.setEnabled(false);
		this.moveDownButton.addActionListener(new FastSaveFileSet$FastSaveFileSetDialog$3(this));

		this.deleteButton.setMargin(ComponentUtils.NULL_INSETS);

		this.deleteButton.setEnabled(false);
		this.deleteButton.addActionListener(new FastSaveFileSet$FastSaveFileSetDialog$4(this));

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());


		// Empty panels with weight 1.0 sit between the three buttons and take up the spare width,
		// spreading the buttons across the row.
		GridBagConstrainer.constrain(buttonPanel,
				new JPanel(),
				0, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,  // relative x, y
				0, 0, 0, 0 // insets
		);
		GridBagConstrainer.constrain(buttonPanel,
				this.moveUpButton,
				-1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0,  // relative x, y
				0, 0, 0, 4 // insets
		);
		GridBagConstrainer.constrain(buttonPanel,
				new JPanel(),
				-1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,  // relative x, y
				0, 0, 0, 0 // insets
		);
		GridBagConstrainer.constrain(buttonPanel,
				this.moveDownButton,
				-1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0,  // relative x, y
				0, 0, 0, 4 // insets
		);
		GridBagConstrainer.constrain(buttonPanel,
				new JPanel(),
				-1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,  // relative x, y
				0, 0, 0, 0 // insets
		);
		GridBagConstrainer.constrain(buttonPanel,
				this.deleteButton,
				-1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0,  // relative x, y
				0, 0, 0, 4 // insets
		);
		GridBagConstrainer.constrain(buttonPanel,
				new JPanel(),
				-1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,  // relative x, y
				0, 0, 0, 0 // insets
		);


		this.addButton.setMargin(ComponentUtils.NULL_INSETS);

		this.addButton.addActionListener(new FastSaveFileSet$FastSaveFileSetDialog$5(this));

		// One toggle button per writable format. The action command holds the class name so
		// addEntry can look the class up again.
		List<Class<? extends WritableImage>> allWIClasses = ImageUtils.getWritableImageClasses();
		this.formatButtons = new JToggleButton[allWIClasses.size()];
		// The group makes the format buttons mutually exclusive.
		ButtonGroup formatButtonGroup = new ButtonGroup();
		for (int i = 0; i < allWIClasses.size(); i++) {
			String wiCommonName = ImageUtils.getWritableImageCommonName(allWIClasses.get(i));
			this.formatButtons[i] = new JToggleButton(wiCommonName);
			this.formatButtons[i].setActionCommand(allWIClasses.get(i).getName());
			this.formatButtons[i].setMargin(ComponentUtils.NULL_INSETS);
			this.formatButtons[i].setToolTipText("Save image in " + wiCommonName + " format");
			formatButtonGroup.add(this.formatButtons[i]);
		}
		// A format is preselected so addEntry always finds one. This needs at least one writable
		// image class.
		this.formatButtons[0].setSelected(true);

		JPanel entryPanel = new JPanel();
		entryPanel.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(entryPanel,
				new JLabel("File name:"),
				0, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,  // relative x, y
				0, 4, 0, 4 // insets
		);

		GridBagConstrainer.constrain(entryPanel,
				this.nameField,
				-1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,  // relative x, y
				0, 0, 0, 0 // insets
		);

		// add a button for each writable image format:
		GridBagConstrainer.constrain(entryPanel,
				new JLabel("Format:"),
				-1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0,  // relative x, y
				0, 2, 0, 2 // insets
		);
		for (int i = 0; i < allWIClasses.size(); i++) {
			GridBagConstrainer.constrain(entryPanel,
					this.formatButtons[i],
					-1, 0,   // x, y
					1, 1,    // cols, rows
					GridBagConstraints.NONE,
					GridBagConstraints.WEST,
					0.0, 0.0,  // relative x, y
					0, 0, 0, 4 // insets
			);
		}
		GridBagConstrainer.constrain(entryPanel,
				this.addButton,
				-1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,  // relative x, y
				0, 5, 0, 4 // insets
		);

		// done buttons
		DoneButton doneButton = new DoneButton(this);
		doneButton.setToolTipText("Click to complete changes for list " + name + ".");

		// Output only. Messages are set through setStatus.
		this.statusField.setEditable(false);

		// bottom level panel, including status line and done button
		JPanel statusDonePanel = new JPanel();
		statusDonePanel.setLayout(new GridBagLayout());

		// constrain the status field
		GridBagConstrainer.constrain(statusDonePanel,
				this.statusField,
				0, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,  // relative x, y
				0, 0, 0, 0 // insets
		);

		// constrain the done button: 
		GridBagConstrainer.constrain(statusDonePanel,
				doneButton,
				1, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0,  // relative x, y
				0, 0, 0, 0 // insets
		);

		final Container c1 = this.getContentPane();
		c1.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(c1,
				this.heading,
				0, 0,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				0.0, 0.0,  // relative x, y
				0, 0, 0, 0 // insets
		);

		// Only the list pane takes extra height (weight y 1.0), so resizing grows the list. The
		// other rows stretch only horizontally.
		GridBagConstrainer.constrain(c1,
				listPane,
				0, -1,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0, 1.0,  // relative x, y
				0, 0, 0, 0 // insets
		);

		GridBagConstrainer.constrain(c1,
				buttonPanel,
				0, -1,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1.0, 0.0,  // relative x, y
				4, 0, 4, 0 // insets
		);

		GridBagConstrainer.constrain(c1,
				entryPanel,
				0, -1,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1.0, 0.0,  // relative x, y
				4, 0, 4, 0 // insets
		);

		GridBagConstrainer.constrain(c1,
				statusDonePanel,
				0, -1,   // x, y
				1, 1,    // cols, rows
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1.0, 0.0,  // relative x, y
				0, 0, 0, 0 // insets
		);

		// Pack before centring so the dialog's size is known.
		this.pack();
		FrameUtils.centreComponent(this, owner);
	}

	/**
	 * Add a file name to the list.
	 */
	final void addEntry() {
		// The name is trimmed before it is checked and stored.
		String fileName = this.nameField.getText().trim();
		if (fileName.isEmpty()) {
			Beep.boop();
			JOptionPane.showMessageDialog(this,
					"Error: enter a fast-save file name.",
					"Error!",
					JOptionPane.ERROR_MESSAGE);
			this.setStatus("ERROR: enter a file name.");
			return;
		}
		// check there are no bad characters in the filename
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			// Rejects the characters that Windows forbids in file names, plus control characters
			// below space. The '"' check also keeps the quoted serialized name parseable.
			if (c == '<' || c == '>' ||
					c == ':' || c == '"' ||
					c == '/' || c == '\\' ||
					c == '|' || c == '?' ||
					c == '*' || c < ' ') {
				Beep.boop();
				JOptionPane.showMessageDialog(this,
						"Error: fast-save file name contains an invalid character " + c,
						"Error!",
						JOptionPane.ERROR_MESSAGE);
				this.setStatus("ERROR: invalid character");
				return;
			}
		}

		// Windows does not allow a file name to end with a dot.
		if (fileName.endsWith(".")) {
			Beep.boop();
			JOptionPane.showMessageDialog(this,
					"Error: fast-save file name may not end with a \".\"",
					"Error!",
					JOptionPane.ERROR_MESSAGE);
			this.setStatus("ERROR: invalid character");
			return;
		}
		Class<? extends WritableImage> writableImageClass = null;
		// The group plus the preselection leave exactly one button selected, so the class is set
		// once.
		for (int i = 0; i < this.formatButtons.length; i++) {
			if (this.formatButtons[i].isSelected()) {
				try {
					writableImageClass = ImageUtils.getWritableImageClass(this.formatButtons[i].getActionCommand());
				} catch (ClassNotFoundException cnfe) {
					throw new InternalError("couldn't getWritableImageClass() for " +
							writableImageClass.getName() + ": class not found");
				}
			}
		}

		// Appended at the end. Duplicate names are not checked.
		this.listModel.add(this.listModel.getSize(), new FastSaveFileSet$FastSaveFile(fileName, writableImageClass));
	}

	/**
	 * Move a file name up the list.
	 */
	final void moveUp() {
		// Does nothing at index 0 or with no selection (-1).
		int modifyIndex = this.fileList.getSelectedIndex();
		if (modifyIndex > 0) {
			// swap fileNames with name above
			FastSaveFileSet$FastSaveFile file = this.listModel.get(modifyIndex);
			this.listModel.remove(modifyIndex);
			this.listModel.add(modifyIndex - 1, file);
			// Reselects the moved entry so repeated clicks keep moving it.
			this.fileList.setSelectedIndex(modifyIndex - 1);
		}
	}

	/**
	 * Move a file name down the list.
	 */
	final void moveDown() {
		int modifyIndex = this.fileList.getSelectedIndex();
		// Does nothing for the last entry.
		if (modifyIndex < this.listModel.size() - 1) {
			// swap fileNames with name below
			FastSaveFileSet$FastSaveFile file = this.listModel.get(modifyIndex);
			this.listModel.remove(modifyIndex);
			this.listModel.add(modifyIndex + 1, file);
			// Reselects the moved entry so repeated clicks keep moving it.
			this.fileList.setSelectedIndex(modifyIndex + 1);
		}

	}

	/**
	 * Removes the currently selected file name.
	 */
	final void deleteSelected() {
		int selectedIndex = this.fileList.getSelectedIndex();
		// Nothing is removed when no entry is selected.
		if (selectedIndex >= 0) {
			this.listModel.remove(selectedIndex);
		}
	}

	/**
	 * Passes the edited fast-save file set to the owner when the dialog is dismissed.
	 */
	@Override
	public void setVisible(boolean b) {
		// Every hide passes through here, so the owner receives the set however the dialog is
		// dismissed.
		if (!b) { // if making this dialog invisible
			if (this.listModel.size() < 1) {
				final String okMsg = "Continue";
				final String cancelMsg = "Cancel";

				int answer = JOptionPane.showOptionDialog(this,
						"Warning: fast-save file list is empty.\nIf you continue, this list will not be saved.",
						"Warning!",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null,
						new String[]{okMsg, cancelMsg},
						cancelMsg);
				// Cancel returns before super.setVisible, so the dialog stays open for more
				// entries.
				if (answer == JOptionPane.NO_OPTION) { // cancelled
					return;
				}
			}
			// hand the file set to the owner
			List<FastSaveFileSet$FastSaveFile> fileList = new LinkedList<FastSaveFileSet$FastSaveFile>();
			for (int i = 0; i < this.listModel.size(); i++)
				fileList.add(this.listModel.get(i));

			FastSaveFileSet fillListName = new FastSaveFileSet(this.listName, fileList);
			this.owner.addSet(fillListName);
		}
		super.setVisible(b);
	}

	// set the status field
	private synchronized void setStatus(String msg) {
		this.statusField.setText(msg);
	}

}
