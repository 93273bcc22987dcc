package frc.emul.vectrex;

import frc.emul.util.AddressBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class implements the {@link frc.emul.api.IAddressBinder} for the Vectrex.
 */
public class VectrexAddrBinder extends AddressBinder {


	/**
	 * Creates a new <code>AddressBinder</code> and loads the label from the Vectrex ROM.
	 * @return the newly created <code>AddressBinder</code>, set as debug.
	 * @throws IOException if an IO error has occured.
	 */
	public static final VectrexAddrBinder newDebugBinder() throws IOException {
		VectrexAddrBinder binder = new VectrexAddrBinder();
		binder.loadVectrexBindings();
		return binder;
	}


	/**
	 * Loads the Vectrex address binding.
	 * @throws IOException if an IO error has occured.
	 */
	public void loadVectrexBindings() throws IOException {
		final InputStream in = getClass().getClassLoader().getResourceAsStream("frc/emul/vectrex/VECTREX.I");
		try {
			parse(in);
		} finally {
			in.close();
		}
	}


	private void parse(final InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while((line = reader.readLine()) != null) {
			line = line.replace('\t', ' ');
			line = line.trim();
			int len = line.length();
			if(len == 0) continue;
			char c = line.charAt(0);
			// Skip comment lines
			if(c == ';' || c == '*') continue;
			int equIdx = line.toUpperCase().indexOf("EQU");
			if(equIdx < 0) continue;
			int addrIdx = line.toUpperCase().indexOf('$', equIdx);
			if(addrIdx < 0) continue;
			String label = line.substring(0, equIdx).trim();
			String sAddr = line.substring(addrIdx + 1, Math.min(addrIdx + 5, len));

			// Try to parse address
			try {
				int addr = Integer.parseInt(sAddr, 16);
				bind(addr, label);
			} catch(NumberFormatException ex) {
				System.err.println("*** Discarding invalid address \"" + sAddr + "\" for \"" + label + "\"");
			}
		}
	}
}
