/*
 * Saves and loads small game records in one MIDP record store, opening it at the start of each
 * operation and closing it at the end. Records are first created by addRecord as zero-filled
 * blocks, then overwritten by writeBooleans (one byte per flag) or writeInts (three bytes per
 * value) and read back with the matching read method and record ID. Errors are printed and
 * swallowed; reads then return arrays of false or zero.
 */
package evol;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

final class RecordStorage {
	/**
	 * Source of zero bytes for addRecord, which copies its first length bytes, so a new record can
	 * be at most 48 bytes: 48 flags or 16 ints.
	 */
	private static final byte[] blankRecord = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };
	// Record specific variables

	private static RecordStore recordStore = null;

	/**
	 * Set when the store holds fewer records than the constructor was asked for; nothing here
	 * clears it.
	 */
	public static boolean expandNeeded = false;

	public RecordStorage(int numRecords) {
		try {
			checkRecordCount(numRecords);
			System.out.println("registro instanciado");
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	private static final void checkRecordCount(int numRecords)
			throws RecordStoreException {
		// Attempts to list the current number of records allocated

		try {
			// Counts records, then closes so later calls reopen their own handle.
			if (recordStore == null) openStore(); 

			if (recordStore.getNumRecords() < numRecords) {
				expandNeeded = true;
			}

			closeStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		}

	}

	private static void openStore() {
		if (recordStore == null) {
			//	 Opens the Record Store and either creates or acquires it

			try {
				// The second argument creates the store if it does not exist.
				recordStore = RecordStore.openRecordStore( "rGa77a7", true );
				System.out.println("registro abierto");
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreNotFoundException e) {
				e.printStackTrace(); 
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}

	private static void closeStore() {
		// Closes the recordStore

		if (recordStore != null)
			try {
				recordStore.closeRecordStore();
				System.out.println("registro cerrado");
			} catch ( RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		// Cleared even when closing fails, so the next openStore makes a new handle.
		recordStore = null;
	}






	public static void addRecord(byte registro, byte tiempos) {

		if (recordStore == null) openStore(); 

		int intTimes=tiempos;
		try {
			// Type 2 records hold ints at three bytes each, so tiempos 5 yields 15 bytes; any
			// other type uses one byte per entry.
			if (registro==2) intTimes*=3; //tiempos para int=3 bytes
			recordStore.addRecord(blankRecord, 0 , intTimes);
			System.out.println("Creado registro tipo "+registro+", longitud "+intTimes);
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		closeStore();
		recordStore=null;
	}





	public static void writeBooleans (byte registro,boolean[] data){
		//		convertimos los boolean a byte, 1 o 0
		int longitud = data.length;
		byte[] dataByte = new byte[longitud];
		for (int i=0;i<longitud;i++) {
			dataByte[i]=data[i]==true?(byte)1:(byte)0;
		}
		try {
			openStore();
			// registro is used directly as the record ID, so that record must already exist.
			recordStore.setRecord(registro, dataByte, 0, longitud);
			System.out.println("escritas booleanas en ID "+registro);
			for (int i=0;i<dataByte.length;i++) System.out.print(",  "+ dataByte[i]);
			closeStore();
		} 
		catch (RecordStoreNotOpenException e) {e.printStackTrace();} 
		catch (InvalidRecordIDException e) {e.printStackTrace();}
		catch (RecordStoreFullException e) {e.printStackTrace();} 
		catch (RecordStoreException e) {e.printStackTrace();}
	}

	private static int[] intLengths = null;
	
	public static void writeInts (byte registro,int[] data){
		
		// cada int se guarda con sus 24 bits bajos
		int longitud = data.length;
		intLengths = new int[longitud]; //para cada int


		byte[] dataByte = new byte[longitud*3];//todos los int ocuparan 3 bytes


		// Copies the three bytes of each value into slots i*3 to i*3+2, most significant first;
		// e.g. 0x012345 at i=1 fills bytes 3-5 with 0x01, 0x23, 0x45.
		for (int i=0;i<longitud;i++) {
			byte[] intByte=intToBytes(data[i]);
			int ii=0;
			for (int ib=i*3;ib<(i+1)*3;ib++) {
				if (ii<intByte.length){
					dataByte[ib]=intByte[ii];
					ii++;
				}
				else {
					System.out.println();
					intLengths[i]=intByte.length;
					break;
				}
			}
		}


		try {
			openStore();
			recordStore.setRecord(registro, dataByte, 0, dataByte.length);
			System.out.println("escrito INTS en ID "+registro);
			for (int i=0;i<dataByte.length;i++) System.out.print(",  "+ dataByte[i]);
			closeStore();
		} 
		catch (RecordStoreNotOpenException e) {e.printStackTrace();} 
		catch (InvalidRecordIDException e) {e.printStackTrace();}
		catch (RecordStoreFullException e) {e.printStackTrace();} 
		catch (RecordStoreException e) {e.printStackTrace();}
	}


	/**
	 * Bits above 24 are dropped, so -1 is stored as 0xFFFFFF and read back as 16777215.
	 */
	private static byte[] intToBytes(int entero) {
//		24 bits de informacion
		//el byte mas alto vuelve a ser signed

		byte [] bytes;
		bytes = new byte[] {
				(byte)((entero& 0xff0000) >> 16),(byte)((entero& 0xff00) >> 8),(byte)((entero& 0xff) >> 0)
		};
		return bytes;
	}




	public static boolean[] readBooleans (int registro, int tamaño) {
		boolean[] data=new boolean[tamaño];
		byte[] dataByte;
		try {
			openStore();
			dataByte = recordStore.getRecord(registro);
			System.out.println("leido booleanas en ID "+registro);
			for (int i=0;i<dataByte.length;i++) System.out.print(",  "+ dataByte[i]);
			// Only byte value 1 counts as true; tamaño must be at least the record length.
			for (int i=0;i<dataByte.length;i++) data[i]=(dataByte[i]==(byte)1);
			closeStore();
			return data;

		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return data;
	}

	public static int[] readInts (int registro, int tamaño) {
		int[] data=new int[tamaño];
		byte[] dataByte;
		
		try {
			openStore();
			dataByte = recordStore.getRecord(registro);
			int b=0;
			// Reads tamaño groups of three bytes, so the record must hold at least 3*tamaño bytes.
			for (int i=0;i<tamaño;i++) {

				int a0=(dataByte[b]); 
				int a1=(dataByte[b+1]); 
				int a2=(dataByte[b+2]); 
				// los bytes vienen con signo, se pasan a 0-255
				if(a0 < 0) a0 = 256 + a0;
				if(a1 < 0) a1 = 256 + a1;
				if(a2 < 0) a2 = 256 + a2;

				// Rebuilds the value from big-endian bytes; e.g. bytes -1, 0, 2 become 255, 0, 2
				// and give 0xFF0002.
				data[i]=(int)(a0<<16 |a1<< 8 |a2);
				b+=3;
			}

			System.out.println("leido enteros en ID "+registro);
			for (int i=0;i<dataByte.length;i++) System.out.print(",  "+ dataByte[i]);
			closeStore();
			return data;

		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		// On any store error the array stays all zeros.
		return data;
	}
}
