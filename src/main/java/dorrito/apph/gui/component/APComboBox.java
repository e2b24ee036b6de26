package dorrito.apph.gui.component;

import java.awt.Component;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Disabled items are tracked by index, so any removal or insertion that shifts items must keep
 * disabled_items in step.
 */
@SuppressWarnings("unchecked")
public class APComboBox<E> extends JComboBox<E>
{
	// *
	// * Constants
	// *
	private static final long serialVersionUID = 6435529127341740874L;

	// *
	// * Attributes
	// *
	private Set<Integer> disabled_items = new HashSet<Integer>();

	// *
	// * Constructors
	// *
	public APComboBox()
	{
		super();
		super.setRenderer(new DisabledItemsRenderer());
		super.setFocusable(false);
	}

	// *
	// * Access methods
	// *
	/**
	 * Appends the supplied item to the list. If enabledArg is false,
	 * then the corresponding item is disabled.
	 * @param item Item to add to the list.
	 * @param enabledArg Controls if the item is enabled.
	 */
	public void addItem(E item, boolean enabledArg)
	{
		super.addItem(item); // Use the superclass function
		// The index is taken after the add, so the new item sits at getItemCount() - 1.
		if(!enabledArg)
			this.disabled_items.add(this.getItemCount() - 1);
	}

	/**
	 * Enables or disables the item at the supplied index.
	 * @param index The index of the item to modify.
	 * @param enabledArg Used to enable (true) or disable (false) the item.
	 */
	public void setEnabled(int index, boolean enabledArg)
	{
		// The int index is boxed, so remove here deletes the value from the set rather than a
		// position.
		if(enabledArg)
			this.disabled_items.remove(index);
		else
			this.disabled_items.add(index);
	}

	// *
	// * Logic methods
	// *
	/**
	 * Removes all of the items in the combo box. Also clears all previously
	 * set disabled items.
	 */
	public void removeAllItems()
	{
		this.disabled_items = new HashSet<Integer>();
		super.removeAllItems();
	}

	/**
	 * Removes the item at the specified index. Also removes the item from
	 * the list of disabled items.
	 * @param index The index of the item to delete.
	 */
	public void removeItemAt(int index)
	{
		super.removeItemAt(index);
		this.disabled_items.remove(index);
		// Indices above the removed one shift down, so their disabled marks follow their items.
		Set<Integer> shifted = new HashSet<Integer>();
		for(int i : this.disabled_items)
			shifted.add(i > index ? i - 1 : i);
		this.disabled_items = shifted;
	}

	/**
	 * Removes the supplied item. Also removes the associated
	 * disabled item.
	 * @param item_name The item to be deleted.
	 */

	public void removeItem(Object item_name)
	{
		for(int i = 0; i < this.getItemCount(); i++)
		{
			// Matching uses equals, as the model does, and removes the first match by index so
			// the marks above it shift down.
			if(Objects.equals(item_name, this.getItemAt(i)))
			{
				this.removeItemAt(i);
				return;
			}
		}
		super.removeItem(item_name);
	}

	/**
	 * Sets the selected index of the combo box (i.e. which item is selected).
	 * Uses an overriding method in order to prevent a disabled item from being selected.
	 * @param index The index of the item to be selected.
	 */
	public void setSelectedIndex(int index)
	{
		// A disabled index moves on to the next index, wrapping to 0 at the end; if every item is
		// disabled the selection is left as it is.
		if(!(this.disabled_items.contains(index)))
		{
			super.setSelectedIndex(index);
		}
		else
		{
			for(int i = 0; i < this.getItemCount(); i++)
			{
				if(!this.disabled_items.contains(i))
				{
					this.setSelectedIndex((index + 1) % this.getItemCount());
					break;
				}
			}
		}
	}

	// Override the list box renderer.
	private class DisabledItemsRenderer extends BasicComboBoxRenderer
	{
		private static final long serialVersionUID = 3867027541261804394L;

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			if(isSelected)
			{
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else
			{
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// Disabled items are drawn in the look and feel's disabled label colour, and keep the
			// normal background even when highlighted.
			if(disabled_items.contains(index))
			{
				setBackground(list.getBackground());
				setForeground(UIManager.getColor("Label.disabledForeground"));
			}
			setFont(list.getFont());
			setText((value == null) ? "" : value.toString());
			return this;
		}
	}
}
