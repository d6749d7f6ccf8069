/*
 * Reports one row of eight "##NA##" markers, and only when the test is not agentless; an agentless
 * run emits nothing, and main just prints a greeting.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class IPCSemaphores_cf extends GenericTest
{

    public IPCSemaphores_cf(String[] abc)
    {
        super(abc);
        setMeasureCount(8);
        setConfigInfoTestFlag(false);
    }

    public void computeMeasures(Hashtable ht)
    {
    	if(!this.meAgentless)
    	{
	        ArrayList al_values = new ArrayList();
	        for(int i=1;i<=8;i++)
	            al_values.add("##NA##");
	            
	        this.addNewMeasure( al_values);
    	}
    }

    public static void main(String[] args)
    {
        System.out.println("Hello World!");
    }
}
