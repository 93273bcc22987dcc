/*
 * Keeps a one-to-one pairing between integer addresses and string labels in two hash maps that
 * every method updates together, so each side can be looked up from the other.
 */
package frc.emul.util;

import frc.emul.api.IAddressBinder;

import java.util.HashMap;

public class AddressBinder implements IAddressBinder
{
	private final HashMap<Integer,String> LABELS;
	private final HashMap<String ,Integer> ADDRS;

	public AddressBinder()
	{
		LABELS = new HashMap<Integer,String>();
		ADDRS  = new HashMap<String ,Integer>();
	}

	public void bind(int address, String label)
	{
		// Clearing both old pairings first keeps the maps one-to-one: binding 0x10 to "X" drops
		// any label already on 0x10 and any address already on "X".
		unbind(label);
		unbind(address);
		Integer addr = address;
		LABELS.put(addr, label);
		ADDRS.put(label, addr);
	}

	public void unbind(int address)
	{
		Integer addr  = address;
		String  label = LABELS.remove(addr);
		if (label != null)
		{
			ADDRS.remove(label);
		}
	}

	public void unbind(String label)
	{
		Integer addr = ADDRS.remove(label);
		if (addr != null)
		{
			LABELS.remove(addr);
		}
	}

	public String getLabel(int addr)
	{
		return LABELS.get(addr);
	}

	public int getAddress(String label)
	{
		Integer addr = ADDRS.get(label);

		// -1 means the label is not bound.
		return (addr == null) ? -1 : addr.intValue();
	}
}
