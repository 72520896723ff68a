/*
 * Loads a titled sequence of tutorial steps from JSON and keeps it read-only for callers. The
 * input is either a bare array of steps with a default title, or an object carrying a title, a
 * description and an src string that itself holds JSON text whose tutorial array lists the steps.
 */
package org.cymetix.api.world;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.cymetix.manager.display.DisplayPositionAction;

/**
 * This class represents a tutorial.
 */
public class Tutorial {
    
    private final ArrayList<Step> steps = new ArrayList<>();
    private String title;
    private String description;
    
    private final World world;
    
    /**
     * In the bare-array form, title and description fall back to fixed defaults.
     */
    public Tutorial(JsonArray json_steps, World world) {
        title = "Tutorial";
        description = "";
        for(int i = 0; i < json_steps.size(); i++) {
            JsonObject json_step = json_steps.getJsonObject(i);
            steps.add(new Step(json_step));
        }
        this.world = world;
    }
            
    public Tutorial(Project p, JsonObject json, World world) {
        
        title = json.getString("title", "Tutorial");
        description = json.getString("description", "");
        
        // src is JSON text inside a string, so it is parsed a second time; getString without a
        // default throws if src is missing.
        JsonObject json_src = Json.createReader(new StringReader(json.getString("src"))).readObject();
        
        //Read each step from src
        JsonArray json_steps = json_src.getJsonArray("tutorial");
            
        for(int i = 0; i < json_steps.size(); i++) {
            JsonObject json_step = json_steps.getJsonObject(i);
            steps.add(new Step(json_step));
        }
            
        this.world = world;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getDescription() {
        return description;
    }
    
    public World world() {
        return world;
    }
    
    public List<Step> steps() {
        // Returns a read-only view, so callers cannot add or drop steps, though the public fields
        // of each Step stay writable.
        return Collections.unmodifiableList(steps);
    }
    
    /**
     * Absent optional keys become empty Optionals; as an inner class, each Step keeps a reference
     * to its Tutorial.
     */
    public class Step {
        
        public Step(JsonObject json) {
            title = json.getString("title", "Step");
            description = json.getString("description", "");
            warning = Optional.ofNullable(json.getString("warning", null));
            arrow = Optional.ofNullable(json.getString("arrow", null));
            dpa = Optional.ofNullable(DisplayPositionAction.fromURLQuery(json.getString("displayposition", null)));
        }
        
        public String title;
        public String description;
        public Optional<DisplayPositionAction> dpa;
        public Optional<String> arrow;
        public Optional<String> warning;
        
    }
    
    @Override
    public String toString() {
        return getTitle();
    }
}
