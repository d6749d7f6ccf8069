/*
 * Declares one static Hashtable shared by every instance in the process, and adds no measures.
 */
package unnamed;

import java.util.Hashtable;

public class TopConverTest extends GenericTest {
	
	public static Hashtable htDD_networkinterface = new Hashtable();
	public TopConverTest(String [] args) { 
		super(args); 
	} 
}
