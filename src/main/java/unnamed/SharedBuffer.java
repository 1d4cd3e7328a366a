/*
 * Holds one private static 3300-byte array, allocated when the class loads.
 */
package unnamed;

public class SharedBuffer {
	  
	    private static byte[] buffer = new byte[3300];
	}
