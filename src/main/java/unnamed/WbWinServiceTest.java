/*
 * Sets up a dynamic-info test with twelve measures whose computeMeasures is empty and adds no
 * measures itself.
 */
package unnamed;

import java.util.Hashtable;

public class WbWinServiceTest extends  GenericTest{
	public WbWinServiceTest(String args[]){
	       super(args);   
	     	setMeasureCount(12);
	  		isDynamicInfoTest = true; 
	 }

	 public void computeMeasures(Hashtable hashtable){
			
		}
		
	   public static void main(String a[]){
		WbWinServiceTest test = new WbWinServiceTest(a);
	    test.computeMeasures(new Hashtable());
	}
}
