package gateway.question.random;

import com.tallezo.velrenor.contentmanager.assignment.struts.action.DisplayQuestionAction;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import server.Base64;

public class RandomizationVariables implements Cloneable, Serializable{
    private static final long serialVersionUID = 1L;
    private LinkedHashMap<String,Object> variables;
	
    /**
     * Creates a new <code>RandomizationVariables</code> object and copies the variables from
     * the given <code>RandomizationVariables</code> object into the new object.
     * @param vars the variables to copy, <code>null</code> will initialize the new object with
     * no variables.
     */
    public RandomizationVariables(RandomizationVariables vars)
    {
    	if (vars != null)
    		this.variables =  (LinkedHashMap<String,Object>) vars.variables.clone();
    	else
    		this.variables = new LinkedHashMap<String,Object>();
    }
    
    /**
     * Creates a new object containing no variables.
     */
    public RandomizationVariables()
    {
        this.variables = new LinkedHashMap<String,Object>();
    }
    
    /**
     * Create a new <code>RandomizationVariables</code> object from a string representation created
     * with the <code>encode</code> method.
     * @param serialized the serialized text created by a call to <code>encode</code>.
     * @throws RandomizationException if an error occured while parsing the input.
     */
    public RandomizationVariables(String serialized) throws RandomizationException
    {
    	try {
    		//convert from Base64 encoded format.
    		byte bytes[] = Base64.decode(serialized);
    		try
    		{
    			//try reading a LinkedHashMap
    			this.variables = (LinkedHashMap<String,Object>)DisplayQuestionAction.deserializeFromArray(bytes);
    		}
    		catch (Exception ex)
    		{
    			//ok, now try reading the older arrangement
    			this.variables = new LinkedHashMap<String,Object>();
    			Hashtable<String,Object> table = (Hashtable<String,Object>)DisplayQuestionAction.deserializeFromArray(bytes);
    			this.variables.putAll(table);
    		}
    	} catch (Exception ex) {
    		throw new RandomizationException(ex.getMessage());
    	}    	
    }
    
    
    /**
     * Implementation of standard clone method
     * @return clone of the current object
     */
    public Object clone() throws CloneNotSupportedException{
    	RandomizationVariables rv = (RandomizationVariables)super.clone();
    	rv.variables = (LinkedHashMap<String,Object>) this.variables.clone();
    	return rv;
    }
    
    /**
     * Returns the value of the given randomization variable.
     * @param varName the name of the randomization variable to retrieve.
     * @return the randomization variable value or null if it has not been set.
     */
    public Object getValue(String varName) {
    	return variables.get(varName);
    }
    
    /**
     * Sets the value of the given randomization variable.
     * @param varName the randomization variable to set.
     * @param varValue the value of the variable.
     */
    public void setValue(String varName, Object varValue)
    {
    	this.variables.put(varName, varValue);
    }
    
    /**
     * @return true if there are no variables present.
     */
    public boolean isEmpty()
    {
    	return this.variables.isEmpty();
    }
    
    /**
     * @return the names of the variables present.
     */
    public Set<String> getNames()
    {
    	return this.variables.keySet();
    }
    
    /**
     * Adds all the variables present in the given RandomizationVariables object.
     * If there are any duplicate names, the old value will be overwritten with
     * the values from the given object.
     * @param rv the <code>RandomizationVariables</code> object containing the
     * variables to add.
     */
    public void addVariables(RandomizationVariables rv)
    {
    	if (rv != null) {
    			this.variables.putAll(rv.variables);
    	}
    }
    
    /**
     * Returns the contents of this <code>RandomizationVariables</code> object
     * encoded as an ASCII string.
     * @return an ASCII string containing the serialized contents of this object.
     */
    public String encode()
    {
    	try
    	{
    		ByteArrayOutputStream bout = new ByteArrayOutputStream();
    		ObjectOutputStream out = new ObjectOutputStream(bout);
    		out.writeObject(this.variables);
    		out.flush();
    		out.close();
    		return Base64.encode(bout.toByteArray());
    	} catch (Exception ex)
    	{
    		throw new IllegalStateException("Unable to encode randomization variables", ex);
    	}
    }
    
    /**
     * Returns a string representation containing the contents of this <code>
     * RandomizationVariables</code> object.
     * @return a string representation containing the contents of this object.
     */
    public String toString()
    {
    	StringBuffer b = new StringBuffer();
    	for (Map.Entry<String,Object> curEntry : this.variables.entrySet()) 
    	{
    		b.append("$").append(curEntry.getKey()).append("=").append(curEntry.getValue()).append(";");
    	}
    	return b.toString();
    }
    
    /**
     * @return the underlying map of variable names to values.
     */
    public LinkedHashMap<String,Object> getVariables()
    {
    	return this.variables;
    }
    
    
    /**
     * Returns a <code>LinkedHashMap</code> with the contents of this <code>RandomizationVariables</code>
     * object where the <code>Object</code> values have been transformed into <code>String</code>
     * values. This text values corresponding to each variable are created by substituting 
     * the actual name of the value into the expression literally (similar to how the 
     * quiz generator would do it).
     * @return a <code>LinkedHashMap</code> with the contents of this <code>RandomizationVariables</code>
     * object where the <code>Object</code> values have been transformed into <code>String</code>
     * values.
     */
    public LinkedHashMap<String, String> getStringVariables()
    {
    	LinkedHashMap<String,String> output = new LinkedHashMap<String,String>();
    	for (Map.Entry<String,Object> curEntry : this.variables.entrySet())
    	{
    		String val = "";
    		try
    		{
    			val = Randomizer.randomize("$" + curEntry.getKey(), this, 0);
    		} catch (RandomizationException ex)
    		{
    			val = ex.getMessage();
    		}
    		
    		output.put(curEntry.getKey(), val);
    	}
    	return output;
    }
}
