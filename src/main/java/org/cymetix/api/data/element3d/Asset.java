package org.cymetix.api.data.element3d;

import jakarta.json.bind.annotation.JsonbCreator;
import jakarta.json.bind.annotation.JsonbProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Semantic instances of 3D objects, including a set of Conditions for
 * when to apply the use of the asset. Each one only has one asset to
 * represent it (e.g., geometry file) since assets are unique
 * representations of what the instance is.
 */
public class Asset implements Serializable {
    
    /**
     * Changing this value stops previously serialized assets from deserializing. Serializing also
     * requires conditions to be Serializable or null.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Conditions for when to apply the use of the asset.
     */
    public final Conditions conditions;
    
    /**
     * The file path of the asset.
     */
    public final String asset;
    
    /**
     * Description of this asset.
     */
    public String description;
    
    /**
     * Source for this asset, where it's derived from, etc.,
     * can be a URL or just the name of a source book/material.
     */
    public String cite;
    
    /**
     * @param conditions Conditions for when to apply the use of the asset.
     * @param asset The file path of the asset.
     * @param description Description of this asset.
     * @param cite Source for this asset, where it's derived from, etc.,
     * can be a URL or just the name of a source book/material.
     */
    @JsonbCreator
    public Asset(@JsonbProperty("conditions") Conditions conditions,
            @JsonbProperty("asset") String asset,
            @JsonbProperty("description") String description,
            @JsonbProperty("cite") String cite){
        // JSON-B builds assets through this constructor only. The annotations on the other
        // constructors have no effect on binding.
        this.conditions = conditions;
        this.asset = asset;
        this.description = description;
        this.cite = cite;
    }
    
    /**
     * @param conditions Conditions for when to apply the use of the asset.
     * @param asset The file path of the asset.
     * @param description Description of this asset.
     */
    public Asset(@JsonbProperty("conditions") Conditions conditions,
            @JsonbProperty("asset") String asset,
            @JsonbProperty("description") String description){
        this.conditions = conditions;
        this.asset = asset;
        this.description = description;
        cite = null;
    }
    
    /**
     * @param conditions Conditions for when to apply the use of the asset.
     * @param asset The file path of the asset.
     */
    public Asset(@JsonbProperty("conditions") Conditions conditions,
            @JsonbProperty("asset") String asset){
        this.conditions = conditions;
        this.asset = asset;
        description = null;
        cite = null;
    }
    
    /**
     * Returns the asset's file name, preceded by the conditions when present.
     */
    @Override
    public String toString(){
        // asset must not be null here. Only the part after the last '/' is shown, so
        // "models/a/hut.glb" shows as "hut.glb", and a path with no '/' is shown whole.
        return (conditions == null ?
                asset.substring(asset.lastIndexOf('/') + 1)
                : conditions.toString() + " " + asset.substring(asset.lastIndexOf('/') + 1));
    }

    /**
     * The hash uses only conditions and asset, the same fields equals compares. Description and
     * cite are left out, so assets that differ only in those are equal.
     */
    @Override
    public int hashCode(){
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(conditions);
        hash = 53 * hash + Objects.hashCode(asset);
        return hash;
    }

    @Override
    public boolean equals(Object obj){
        if(this == obj) return true;
        if(obj == null) return false;
        // Comparing getClass means an instance of a subclass never equals a plain Asset.
        if(getClass() != obj.getClass()) return false;
        final Asset other = (Asset) obj;
        if(!Objects.equals(asset, other.asset)) return false;
        return Objects.equals(conditions, other.conditions);
    }
}
