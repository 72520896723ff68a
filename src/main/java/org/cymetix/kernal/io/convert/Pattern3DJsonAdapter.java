/*
 * Encodes a Pattern3D as a JSON object holding an "elements" array with one JSON object per
 * Element3D, and decodes it back. Each element is bound by one shared Jsonb instance that knows
 * the Color and Material adapters. On read, the element's "@type" value picks the concrete class
 * in the element3d package, and a Volume's material travels as a separate "material" name that is
 * reapplied after binding.
 */
package org.cymetix.kernal.io.convert;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.json.bind.JsonbConfig;
import jakarta.json.bind.adapter.JsonbAdapter;

import java.io.StringReader;

import org.cymetix.api.data.element3d.Element3D;
import org.cymetix.api.data.element3d.Footprint;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.data.element3d.Volume;
import org.cymetix.api.data.material.Material;

public class Pattern3DJsonAdapter implements JsonbAdapter<Pattern3D, JsonObject> {

  private static final Element3DJsonAdapter e3dAdapter = new Element3DJsonAdapter();
  /**
   * Shared by every encode and decode; it registers only the Color and Material adapters, so all
   * other field types use default binding.
   */
  private static final Jsonb jsonb = JsonbBuilder.create(new JsonbConfig()
      .withAdapters(
          new ColorJsonAdapter(),
          new MaterialJsonAdapter()
      )
  );

  @Override
  public JsonObject adaptToJson(Pattern3D p3d) {
    return Json.createObjectBuilder().add("elements", encodePattern3D(p3d)).build();
  }
  @Override
  public Pattern3D adaptFromJson(JsonObject json) {
    return toPattern3D(json.getJsonArray("elements"));
  }

  public Pattern3D toPattern3D(JsonArray data) {
    Pattern3D pattern3D = new Pattern3D();
    // Every array entry must be a JSON object or the cast throws ClassCastException; an element
    // that fails to decode is added as null rather than skipped.
    for (JsonValue element : data) pattern3D.getElements().add(e3dAdapter.adaptFromJson((JsonObject)element));

    return pattern3D;
  }

  public static JsonArray encodePattern3D(Pattern3D p3d) {
    JsonArrayBuilder json_structure = Json.createArrayBuilder();
    for (Element3D e : p3d.getElements()) json_structure.add(e3dAdapter.adaptToJson(e));
    return json_structure.build();
  }

  public static class Element3DJsonAdapter implements JsonbAdapter<Element3D, JsonObject> {

    @Override
    public JsonObject adaptToJson(Element3D e) {
      if (e instanceof Footprint) ((Footprint)e).points();
      // Binds the element to text, then re-reads that text as a JsonObject so fields can be added
      // to it with a builder.
      JsonReader json = Json.createReader(new StringReader(jsonb.toJson(e)));
      JsonObject data = json.readObject();
      if (e instanceof Volume volume) {
        // JsonObjectBuilder.add replaces any "material" entry already present with the enum name;
        // a null or Unspecified material leaves the bound output unchanged.
        if (volume.material() != null && volume.material() != Material.Unspecified)
          return Json.createObjectBuilder(data).add("material", volume.material().name()).build();
      }
      return data;
    }
    @Override
    public Element3D adaptFromJson(JsonObject data) {
      try {
        // The "@type" value names the concrete element class
        String type = data.getString("@type");
        // For example, "@type": "Volume" resolves to org.cymetix.api.data.element3d.Volume.
        String clazz = "org.cymetix.api.data.element3d." + type;
        Object element = jsonb.fromJson(data.toString(), Class.forName(clazz));
        // The material is applied after binding; a name that is not a Material constant makes
        // valueOf throw, which ends in a null return.
        if (data.containsKey("material") && element instanceof Volume volume)
          volume.material(Material.valueOf(data.getString("material", "Unspecified")));
        return (Element3D)element;
      } catch (ClassNotFoundException ex) {
        return null;
      } catch (Exception ex) {
        return null;
      }
    }
  }
  public static class MaterialJsonAdapter implements JsonbAdapter<Material, JsonString> {

    @Override
    public JsonString adaptToJson(Material obj) {
      return Json.createValue(obj.toString());
    }
    @Override
    public Material adaptFromJson(JsonString s) {
      return Material.valueOf(s.getString());
    }
  }
}
