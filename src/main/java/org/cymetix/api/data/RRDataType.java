/*
 * Describes a named field with units and a description, and uses reflection to find a public
 * no-argument method on dataClass whose name is dataMethodName. The Method found is cached in a
 * transient field, so a deserialized instance looks it up again on first use.
 */
package org.cymetix.api.data;

import java.lang.reflect.Method;

/**
 *
 * Definition of a named data field, with its units, description, and the no-argument method of a class that provides its value.
 */
@Deprecated
public class RRDataType {
    private String name = "";
    private String units = "";
    private String description = "";
    private Class dataClass = null;
    private String dataMethodName = null;
    private transient Method dataMethod = null;
    
    private Class[] emptyParameterList = new Class[0];
    private Object[] emptyParameterValues = new Object[0];
    
    public RRDataType(String name, String units, String description, Class dataClass, String dataMethodName){
        this.name = name;
        this.units = units;
        this.description = description;
        this.dataClass = dataClass;
        this.dataMethodName = dataMethodName;
        this.dataMethod = getDataMethod();
    }
    
    /**
     * Class.getMethod also finds inherited public methods. A failed lookup is swallowed and
     * returns null, and because the cache stays null, each later call tries the lookup again.
     */
    public Method getDataMethod(){
        if(dataMethod==null){
            try {
                dataMethod = getDataClass().getMethod(getDataMethodName(), emptyParameterList);
            } catch (NoSuchMethodException | SecurityException ex) {}
        }
        return dataMethod;
    }
    public String getName(){
        return name;
    }
    public String getUnits(){
        return units;
    }
    public String getDescription(){
        return description;
    }
    public Class getDataClass(){
        return dataClass;
    }
    public String getDataMethodName(){
        return dataMethodName;
    }
    
    
}
