/*
 * Keeps the troop counts of one military relationship (infantry, cavalry, artillery, archers,
 * vehicles), along with a 3D deployment pattern and a list of unit templates. The constructor
 * links the relationship to an object, as a Unit or as a Superior depending on that object's type.
 * UnitTemplate parses and writes the pipe-separated factoid text that describes each template.
 * Templates that another step resolved through the package-private setter take the place of the
 * specified ones until templates(List) is called again. The clone methods copy every field, either
 * sharing references or cloning patterns and lists.
 */
package org.cymetix.model.organization.military.relationship;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Appearance;
import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.Deployment;
import org.cymetix.api.data.element3d.Model;
import org.cymetix.api.data.element3d.Pattern3D;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.UnresolvedLinkException;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.military.AirForce;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Navy;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.Infantry;

public class UnitsData extends Units implements AggregateRelationship, Appearance.HasPattern3DData, Appearance.HasArrangementData {
	private static final long serialVersionUID = 3575628222564902450L;

	/**
	 * A new instance starts with 1,000 infantry and nothing else, so getCountOfObjects() returns
	 * 1,000 until a setter changes a count.
	 */
	private long infantry=1_000;
	private long cavalry=0;
	private long artillery=0;
	private long archers=0;
	private long vehicles=0;

	private Pattern3D deployment=null;
	/**
	 * Holds the templates as specified; resolvedTemplates holds the list given to
	 * resolvedTemplates(List), which templates() prefers when it is non-null.
	 */
	private List<UnitTemplate> templates=null;
	private List<UnitTemplate> resolvedTemplates=null;

	/**
	 * These codes are what getTypeForString returns; nothing in this class uses them to index the
	 * count fields.
	 */
	public static final int INFANTRY=0;
	public static final int CAVALRY=1;
	public static final int ARTILLERY=2;
	public static final int ARCHERS=3;
	public static final int VEHICLES=4;

	public UnitsData(RRObject o) {
		// The null test comes first so that type() is never called on null. A null object, or any
		// type other than Army, Navy or AirForce, links as a Unit, while those three link as a
		// Superior.
		if(o==null || (o.type()!=Army.TYPE && o.type()!=Navy.TYPE && o.type()!=AirForce.TYPE))
			link(new Unit().object(o));
		else
			link(new Superior().object(o));
	}

	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("people")
	@MetaDataAnnotations.WhenToUse("")
	public long infantry() {
		return infantry;
	}

	public void infantry(long soldiers) {
		// Every count setter accepts 0 through 99,999,999. For example, 100_000_000 or -1 throws,
		// and the field keeps its old value.
		if(soldiers<0 || soldiers>=100_000_000) 
			throw new IllegalArgumentException("Invalid soldiers value: "+soldiers);
		infantry=soldiers;
	}

	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("horses")
	@MetaDataAnnotations.WhenToUse("")
	public long cavalry() {
		return cavalry;
	}

	public void cavalry(long mounted) {
		if(mounted<0 || mounted>=100_000_000) 
			throw new IllegalArgumentException("Invalid mounted units value: "+mounted);
		cavalry=mounted;
	}

	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("people")
	@MetaDataAnnotations.WhenToUse("")
	public long artillery() {
		return artillery;
	}

	public void artillery(long artillery) {
		if(artillery<0 || artillery>=100_000_000) 
			throw new IllegalArgumentException("Invalid artillery units value: "+artillery);
		this.artillery=artillery;
	}

	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("people")
	@MetaDataAnnotations.WhenToUse("")
	public long archers() {
		return archers;
	}

	public void archers(long archers) {
		if(archers<0 || archers>=100_000_000) 
			throw new IllegalArgumentException("Invalid archer units value: "+archers);
		this.archers=archers;
	}

	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("people")
	@MetaDataAnnotations.WhenToUse("")
	public long vehicles() {
		return vehicles;
	}

	public void vehicles(long vehicles) {
		if(vehicles<0 || vehicles>=100_000_000) 
			throw new IllegalArgumentException("Invalid vehicles value: "+vehicles);
		this.vehicles=vehicles;
	}

	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Featured
	@MetaDataAnnotations.Units("pattern")
	@MetaDataAnnotations.DedicatedEditing
	@MetaDataAnnotations.ValueShouldBePreComputed
	@MetaDataAnnotations.WhenToUse("")
	@Relationship.Pattern3DConstraints(rootClass=Deployment.class)
	public Pattern3D deployment() {
		return deployment;
	}

	public UnitsData deployment(Pattern3D deployment) {
		// Null clears the deployment. A non-null pattern must pass
		// hasOneElement3DOfClass(Deployment.class), or it is rejected before anything is assigned.
		if(deployment!=null && !deployment.hasOneElement3DOfClass(Deployment.class))
			throw new IllegalArgumentException("Invalid deployment value: "+deployment.toFactoidFormat());

		this.deployment=deployment;
		return this;
	}

	@Override
	public Pattern3D layout() {
		return deployment;
	}

	@Override
	public UnitsData layout(Pattern3D layout) {
		return deployment(layout);
	}

	@Override
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.AdditiveFactoidCollection
	@MetaDataAnnotations.ValueShouldBePreComputed
	@MetaDataAnnotations.WhenToUse("Each factoid adds one unit template: member [asset] | mount [asset] | equipment [asset] | category Cavalry | weight 1. Mount and equipment are optional; repeat equipment for weapons, shields or other held items. Omit the member model to infer it from the category or unit type.")
	@Relationship.Pattern3DConstraints(rootClass=Model.class,modelFilter={Person.class,Infantry.class,Cavalry.class,Archer.class,Artillery.class})
	public List<UnitTemplate> templates() {
		return resolvedTemplates==null ? templates : resolvedTemplates;
	}

	public UnitsData templates(List<UnitTemplate> templates) {
		this.templates=templates;
		// Dropping the resolved list matters here: otherwise templates() would keep returning the
		// stale resolved list and hide the new one.
		resolvedTemplates=null;
		return this;
	}

	/**
	 * Package-private reads go straight to the specified list, skipping the resolved one that
	 * templates() would prefer.
	 */
	List<UnitTemplate> specifiedTemplates() {
		return templates;
	}

	void resolvedTemplates(List<UnitTemplate> templates) {
		resolvedTemplates=templates;
	}

	@Override
	@Deprecated
	public Pattern3D pattern3D() {
		return deployment;
	}

	@Override
	public UnitsData clone() {
		return cloneShallow();
	}

	@Override
	public UnitsData cloneShallow() {
		// The constructor links the copy again through getObject(), so an unresolved link throws
		// here. The pattern and both lists are shared with the original, not copied.
		UnitsData d=new UnitsData(getObject());
		d.infantry=infantry;
		d.cavalry=cavalry;
		d.artillery=artillery;
		d.archers=archers;
		d.vehicles=vehicles;
		d.deployment=deployment;
		d.templates=templates;
		d.resolvedTemplates=resolvedTemplates;
		return d;
	}

	@Override
	public UnitsData cloneDeep() {
		UnitsData d=cloneShallow();
		// Starts from the shallow copy and then swaps each shared reference for a copy. Both
		// template lists are rebuilt entry by entry, and null entries stay null.
		d.deployment=d.deployment==null ? null : (Pattern3D)d.deployment.clone();
		if(templates!=null) {
			d.templates=new ArrayList<>(templates.size());
			for(UnitTemplate template : templates)
				d.templates.add(cloneTemplate(template));
		}
		if(resolvedTemplates!=null) {
			d.resolvedTemplates=new ArrayList<>(resolvedTemplates.size());
			for(UnitTemplate template : resolvedTemplates)
				d.resolvedTemplates.add(cloneTemplate(template));
		}
		return d;
	}

	/**
	 * Copies each template field by hand. The Pattern3D components and each equipment entry are
	 * cloned, while category keeps the same type reference.
	 */
	private static UnitTemplate cloneTemplate(UnitTemplate template) {
		if(template==null) return null;
		UnitTemplate clone=new UnitTemplate();
		clone.template=template.template==null ? null : (Pattern3D)template.template.clone();
		clone.relativeWeight=template.relativeWeight;
		clone.category=template.category;
		clone.mountOrVehicle=template.mountOrVehicle==null ? null : (Pattern3D)template.mountOrVehicle.clone();
		if(template.equipment!=null) {
			clone.equipment=new ArrayList<>(template.equipment.size());
			for(Pattern3D equipment : template.equipment)
				clone.equipment.add(equipment==null ? null : (Pattern3D)equipment.clone());
		}
		return clone;
	}

	@Override
	public RRObject getObject() {
		try {
			return getObject1();
		} catch (UnresolvedLinkException ex) {
			ex.printStackTrace();
			throw new NullPointerException();
		}
	}

	@Override
	public long getCountOfObjects() {
		// Each count is kept below 100,000,000, so the sum stays under 500,000,000 and cannot
		// overflow a long.
		return infantry+cavalry+artillery+archers+vehicles;
	}

	// Later keyword groups take precedence over earlier ones
	public static int getTypeForString(String s) {
		// Matching uses case-sensitive contains and starts from INFANTRY. For "mounted archer",
		// "archer" first gives INFANTRY, then "mount" gives CAVALRY, then "archer" gives ARCHERS.
		// "Cavalry" with a capital C matches nothing and stays INFANTRY. A null string throws
		// NullPointerException.
		String[] keywordsInfantry={"infantry","soldier","hoplite","legion","archer","men"};
		String[] keywordsCavalry={"cavalry","mount","horse","chariot","knight"};
		String[] keywordsArtillery={"artillery","catapult","trebuchet","howitzer"};
		String[] keywordsArcher={"archer","longbowmen"};
		String[] keywordsVehicles={"vehicle","ship","tank","plane","aircraft"};
		int unitsType = INFANTRY;

		for(String kw : keywordsInfantry) {
			if(s.contains(kw)) unitsType=INFANTRY;
		}

		for(String kw : keywordsCavalry) {
			if(s.contains(kw)) unitsType=CAVALRY;
		}

		for(String kw : keywordsArtillery) {
			if(s.contains(kw)) unitsType=ARTILLERY;
		}

		for(String kw : keywordsArcher) {
			if(s.contains(kw)) unitsType=ARCHERS;
		}

		for(String kw : keywordsVehicles) {
			if(s.contains(kw)) unitsType=VEHICLES;
		}		
		return unitsType;
	}

	@Override
	public AggregateRelationship clone_2() {
		return clone();
	}

	public static class UnitTemplate extends MemberTemplate {
		private static final long serialVersionUID = 1L;

		public RRObjectType category;
		public Pattern3D mountOrVehicle;
		public List<Pattern3D> equipment;

		public UnitTemplate() {}

		public UnitTemplate(Pattern3D template,Pattern3D mountOrVehicle,List<Pattern3D> equipment,int relativeWeight) {
			super(template,relativeWeight);
			this.mountOrVehicle=mountOrVehicle;
			this.equipment=equipment;
		}

		public static UnitTemplate fromFactoidFormat(String value) {
			UnitTemplate result=new UnitTemplate();
			// Splits on pipes and absorbs the spaces around them, so "member [a] | weight 2" gives
			// two clauses. Null or blank input gives a single empty clause, which then fails the
			// component check.
			String[] clauses=(value==null ? "" : value.trim()).split("\\s*\\|\\s*");
			for(int i=0;i<clauses.length;i++) {
				String clause=clauses[i].trim();
				// Keywords are matched in lower case, but the substring is taken from the original
				// clause, so asset text keeps its case.
				String lower=clause.toLowerCase(Locale.ROOT);
				if(lower.startsWith("member "))
					result.template=pattern(clause.substring("member ".length()));
				else if(lower.startsWith("mount "))
					result.mountOrVehicle=pattern(clause.substring("mount ".length()));
				else if(lower.startsWith("equipment ")) {
					// Each equipment clause adds to the list in order, so repeating the clause
					// collects several held items.
					if(result.equipment==null)
						result.equipment=new ArrayList<>();
					result.equipment.add(pattern(clause.substring("equipment ".length())));
				}
				else if(lower.startsWith("category "))
					result.category=category(clause.substring("category ".length()).trim());
				else if(lower.startsWith("weight ")) {
					// A non-numeric weight throws NumberFormatException from parseInt, and a
					// weight below 1 is rejected.
					result.relativeWeight=Integer.parseInt(clause.substring("weight ".length()).trim());
					if(result.relativeWeight<1)
						throw new IllegalArgumentException("Template weight must be at least one.");
				}
				else if(i==0 && !clause.isEmpty())
					result.template=pattern(clause);
				else if(!clause.isEmpty())
					throw new IllegalArgumentException("Unknown unit template clause: "+clause);
			}
			// A weight clause on its own is not enough; at least one of member, mount, equipment
			// or category must be present.
			if(result.template==null && result.mountOrVehicle==null
					&& result.equipment==null && result.category==null)
				throw new IllegalArgumentException("A unit template must specify a model or category.");
			return result;
		}

		@Override
		public String toFactoidFormat() {
			// An empty member pattern cannot be written, since the member should either be left
			// out (null) or name a model. An empty equipment list does not count as a component
			// here.
			if(template!=null && template.isEmpty())
				throw new IllegalStateException("Omit the member to infer it, or specify a member model.");
			if(template==null && mountOrVehicle==null && (equipment==null || equipment.isEmpty()) && category==null)
				throw new IllegalStateException("A unit template must specify a model or category.");
			if(relativeWeight<1)
				throw new IllegalStateException("Template weight must be at least one.");

			// Clauses are written in a fixed order: member, mount, equipment in list order with
			// null items skipped, then category, and weight always last. They are joined with " |
			// ".
			List<String> clauses=new ArrayList<>();
			if(template!=null) clauses.add("member "+patternToFactoidFormat(template));
			if(mountOrVehicle!=null) clauses.add("mount "+patternToFactoidFormat(mountOrVehicle));
			if(equipment!=null) for(Pattern3D item : equipment)
				if(item!=null) clauses.add("equipment "+patternToFactoidFormat(item));
			if(category!=null) clauses.add("category "+category.shortName());
			clauses.add("weight "+relativeWeight);
			return String.join(" | ",clauses);
		}

		private static Pattern3D pattern(String value) {
			String normalized=value.trim();
			// A bare "[asset]" gets the prefix "model " so that Pattern3D.fromFactoidFormat reads
			// it as a model element.
			if(normalized.startsWith("["))
				normalized="model "+normalized;
			Pattern3D pattern=Pattern3D.fromFactoidFormat(normalized);
			// Rejects a pattern with no elements, and one where any element is not a Model or has
			// a null or blank gltfModelSource.
			if(pattern.getElements().isEmpty()
					|| pattern.getElements().stream().anyMatch(element -> !(element instanceof Model) || ((Model)element).gltfModelSource==null || ((Model)element).gltfModelSource.isBlank()))
				throw new IllegalArgumentException("A unit template component must contain model assets: "+value);
			return pattern;
		}

		private static RRObjectType category(String value) {
			RRObjectType type;
			// Five names are matched case-insensitively. Anything else goes to RRObjectType.lookup
			// with its original case, and a null result is rejected below.
			switch(value.toLowerCase(Locale.ROOT)) {
			case "person": type=Person.TYPE; break;
			case "infantry": type=Infantry.TYPE; break;
			case "cavalry": type=Cavalry.TYPE; break;
			case "artillery": type=Artillery.TYPE; break;
			case "archer": type=Archer.TYPE; break;
			default: type=RRObjectType.lookup(value);
			}
			if(type==null) throw new IllegalArgumentException("Unknown unit template category: "+value);
			return type;
		}
	}
}
