package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.Uid;
import com.velsavia.platform.Platform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The User Information item holds the Max PDU length item and a list of
 * further user items, such as SCU/SCP role selections.
 *
 */
public class UserInformation extends PduItem
{
    final MaxLengthItem header;
    
	final List<UserItem> subItems = new LinkedList<UserItem>();
	
    // constructor
    //------------------------------------------------------------------
	
	UserInformation()
	{
		this.header = new MaxLengthItem();
		this.length = header.getEncodedSize();
		
		for (int i = 0; i < this.subItems.size(); i++)
			this.length += (this.subItems.get(i)).getItemLength();
	} // constructor
	
	UserInformation(DataInputStream input, int pduRemains)
	throws DicomDataException
	{
	    super(pduRemains);
	    int tempLength = pduRemains;
		this.header = new MaxLengthItem(input);
	    tempLength -= this.header.getEncodedSize();
	    while (tempLength > 0)
	    {
	        this.subItems.add(UserItem.read(input));
	        tempLength -= this.subItems.get(this.subItems.size() - 1).getItemLength();
	    }
	}
	
	// add one user item to the list
    //-------------------------------

	void addSubItem(UserItem item)
	{
		this.subItems.add(item);
		this.length += item.getItemLength();
	} 
	
	/**
	 * Adds all the SCU / SCP sub-items.
	 */
	void addSubItems(Association a)
      {
		// add SCU/SCP for all presentation contexts proposed
		if (a.isRequestor())
		{
         for (PresentationContext presentationContext : a.presentationContexts)
         {
				AbstractSyntax abstractSyntax = presentationContext.getAbstractSyntax();
				Uid sopClassUid = abstractSyntax.getUid(); 
				ScuScpRole subItem = new ScuScpRole(sopClassUid, abstractSyntax.getScuRole(),
				                                            abstractSyntax.getScpRole());
				this.subItems.add(subItem);
				this.length += subItem.getItemLength();
			}
		}
		else // IS the acceptor: must echo back SCU/SCP selections that were requested
		{
			for (int i = 0; i < a.userInfoItems.length; i++)
			{
				ScuScpRole role = a.userInfoItems[i];
				Uid sopClassUid = role.getSopClassUid();
				// if this is a Q/R SOP class, we must check whether we have a database
				boolean canRead = role.getScu();
				if (sopClassUid.isQueryRetrieve())
					canRead = a.hasDatabase();
				ScuScpRole subItem = new ScuScpRole(sopClassUid, canRead, role.getScp());
				this.subItems.add(subItem);
				this.length += subItem.getItemLength();
			}
		}
	} // addSubItems
	
    // getter methods
    //---------------------------------------------
	
	public MaxLengthItem getHeader() { return this.header; }
	
	/**
	 * Gets the SCU/SCP role selections held in this User Information item.
	 * 
	 * @return an array of ScuScpRole items, each of which contains the SCU/SCP role selected
	 * for a particular proposed or accepted presentation context.
	 */
	public ScuScpRole[] getScuScpRoles()
	{
		int itemsFound = 0;
      for (int i = 0; i < this.subItems.size(); i++)
      {
			UserItem item = this.subItems.get(i);
			if (item instanceof ScuScpRole)
				itemsFound++;
		}
		ScuScpRole[] result = new ScuScpRole[itemsFound];
      int resi = 0;
      for (int i = 0; i < this.subItems.size(); i++)
      {
			UserItem item = this.subItems.get(i);
			if (item instanceof ScuScpRole)
				result[resi++] = (ScuScpRole)item;
      }
		return result;
	} // getScuScpRoles()
	
	// writing to output stream and debug information 
	//------------------------------------------------
	
    // write the <code>UserInformation</code> object to the output stream
	@Override
	void write(DataOutputStream output)
		throws DicomDataException
	{
		try
		{
			output.write(80);
			output.write(0x00);
			output.writeShort((short) (this.length & 0xffff)); // 2 bytes for length
			
			this.header.write(output);
			
			for (int i = 0; i < this.subItems.size(); i++)
				this.subItems.get(i).write(output);
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage() + " while writing App. Ctx.");
		}
	}
	
	// debugging information
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder("Usr Ctx: " +
                                   			          "length=" + this.length +
                                                  " " + this.header.toString());
		for (int i = 0; i < this.subItems.size(); i++)
			result.append(Platform.LINE_SEPARATOR + this.subItems.get(i).toString());
		return result.toString();
	}
}
