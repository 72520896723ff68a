/*
 * Holds an ordered list of Item entries, each with text, link, link label and image strings, and
 * can fill it from a JSON array string. The string constructor reads one Item per array element,
 * and the other methods read or edit that same backing list in place.
 */
package org.cymetix.api.world;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A List of Items that can be optionally serialized and deserialized to JSON.
 */
public class ItemList
{
    public ItemList()
    {
    	
    }
    
	/**
	 * A null or empty string leaves the list empty; anything else must parse as an array of
	 * objects, or JSONException is thrown.
	 */
	public ItemList(String json_itemlist) throws JSONException
	{
		items.clear();
    	if (json_itemlist == null || json_itemlist.isEmpty())
    		return;
    	
    	JSONArray json_a = new JSONArray(json_itemlist);
    	for (int i=0; i < json_a.length(); i++)
    	{
    		JSONObject json_o = json_a.getJSONObject(i);
    		Item item = new Item();
    		item.setText(json_o.optString("text", ""));
    		// An absent key gives null here, replacing the Item's empty-string default; only text
    		// falls back to an empty string.
    		item.setHref(json_o.optString("href", null));
    		item.setHrefLabel(json_o.optString("hrefLabel", null));
    		item.setImage(json_o.optString("image", null));
    		items.add(item);
    	}
	}
	
    // Attributes
    private ArrayList<Item> items = new ArrayList<Item>();
    
    public int size()
    {
    	return items.size();
    }
  
    /**
     * Returns the backing list itself, so changes made through it show up in this ItemList.
     */
    public List<? extends Item> getItems()
    {
        return items;
    }

    public void setItem(int index, Item item)    
    {
    	items.set(index, item);
    }
    
    public void addItem(Item item)
    {
        items.add(item);
    }
    
    public void removeItem(int index)
    {
        getItems().remove(index);
    }

    @Override
    public String toString()
    {
    	final StringBuilder sb = new StringBuilder();
    	sb.append("[\n");
    	for (Item item : items)
    		sb.append(item.toString());
    	sb.append("\n]\n");
    	return sb.toString();
    }

    public static class Item
    {
        public String text = "";
        public String href = "";
        public String hreflabel = "";
        public String image = "";
        
        public String getText() { return text;}
        public void setText(String text) { this.text = text;}
        public String getHref() { return href;}
        public void setHref(String href) { this.href = href;}
        public String getHrefLabel() { return hreflabel;}
        public void setHrefLabel(String hreflabel) { this.hreflabel = hreflabel;}
        public String getImage() { return image;}
        public void setImage(String image) { this.image = image;}

        @Override
        public String toString()
        {
            // The image field is not written out.
            return "{\n\"text\": \"" + text + "\"\n\"href\": \"" + href + "\"\n\"hreflabel\": \"" + hreflabel + "\"\n}\n";
        }
    }
}
