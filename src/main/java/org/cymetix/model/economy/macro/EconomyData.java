package org.cymetix.model.economy.macro;

import org.cymetix.api.agent.MetaDataAnnotations.Featured;
import org.cymetix.api.agent.MetaDataAnnotations.Important;
import org.cymetix.api.agent.MetaDataAnnotations.ModelData;
import org.cymetix.api.agent.MetaDataAnnotations.Units;
import org.cymetix.api.agent.MetaDataAnnotations.WhenToUse;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * Holds the indicator values for one Economy. Every indicator except gdp starts as NaN, and NaN
 * never equals anything, so test for an unset value with Float.isNaN.
 */
public class EconomyData extends Economy implements AggregateRelationship
{
	/**
	 * The argument is linked through Economy.Area, whose allowed types are Nation, Province, City
	 * and Neighborhood.
	 */
	public EconomyData(RRObject country)
	{
		link(new Area().object(country));
	}

	/**
	 * Gross domestic product (model data).
	 */
	private float gdp = 100000F;
	
	@ModelData
	@Units("currency")
	@Featured @Important
	@WhenToUse("The total amount of all goods and services produced in the country. "
			+ "This includes consumer spending, government spending and business inventories")
	public float gdp()
	{ return gdp; }

	public void gdp(float gdp)
	{ this.gdp = gdp; }

	/**
	 * Consumeer price index (model data).
	 */
	private float cpi = Float.NaN;

	@ModelData
	@Units("currency")
	@WhenToUse("A measure of the price of a basket of goods and services")
	public float cpi()
	{ return cpi; }

	public void cpi(float cpi)
	{ this.cpi = cpi; }


	/**
	 * producer price index (model data).
	 */
	private float ppi = Float.NaN;

	@ModelData
	@Units("currency")
	@WhenToUse("A measure of the price of commercial items, such as farm products and industrial commodities")
	public float ppi()
	{ return ppi; }

	public void ppi(float ppi)
	{ this.ppi = ppi; }
	
	/**
	 * The amount of money thare was purchased internationally minus the amount that was sold internationally (model data).
	 */
	private float tradeDeficit = Float.NaN;

	/**
	 * The amount of money thare was purchased internationally minus the amount that was sold internationally..
	 */
	@ModelData
	@Units("currency")
	@WhenToUse("results when a country's imports exceed its exports")
	public float tradeDeficit()
	{ return tradeDeficit; }

	public void tradeDeficit(float tradeDeficit)
	{ this.tradeDeficit = tradeDeficit; }

	/**
	 * The amount of money thare was sold internationally minus the amount that was purchased internationally (model data).
	 */
	private float tradeSurplus = Float.NaN;

	@ModelData
	@Units("currency")
	@WhenToUse("")
	public float tradeSurplus()
	{ return this.tradeSurplus; }

	public void tradeSurplus(float tradeSurplus)
	{ this.tradeSurplus = tradeSurplus; }
	

	/**
	 * Balance of payments (model data).
	 */
	private float balanceOfPayments = Float.NaN;

	@ModelData
	@Units("currency")
	@WhenToUse("The amount of foreign currency taken in minus the amount of domestic currency paid out")
	public float balanceOfPayments()
	{ return balanceOfPayments; }

	public void balanceOfPayments(float balanceOfPayments)
	{ this.balanceOfPayments = balanceOfPayments; }

	/**
	 * The percentage of people out of work (model data).
	 */
	private float unemployment = Float.NaN;

	@ModelData
	@Units("percentage")
	@WhenToUse("")
	public float unemployment()
	{ return unemployment; }

	public void unemployment(float unemployment)
	{ this.unemployment = unemployment; }

	/*
	 * Implementation of object interface methods begin below.
	 */

	@Override
	public EconomyData clone()
	{ return cloneShallow(); }

	/**
	 * Delegates to cloneDeep. All fields are primitive floats, so both clones copy values and
	 * share only the linked object.
	 */
	@Override
	public EconomyData cloneShallow()
	{ return cloneDeep(); }

	@Override
	public EconomyData cloneDeep()
	{
		// The copy links the same object. An unresolved link makes getObject throw here, so the
		// clone fails with NullPointerException.
		EconomyData e = new EconomyData(getObject());
		e.gdp = this.gdp;
		e.cpi = this.cpi;
		e.ppi = this.ppi;
		
		e.tradeDeficit = this.tradeDeficit;
		e.tradeSurplus = this.tradeSurplus;
		e.balanceOfPayments = this.balanceOfPayments;
		
		e.unemployment = this.unemployment;
		return e;
	}
	
	@Override
	public RRObject getObject()
	{
		// The checked UnresolvedLinkException is not passed on: its trace is printed and callers
		// see a NullPointerException instead.
		try { return super.getObject1(); } catch (UnresolvedLinkException ex)
		{ ex.printStackTrace(); throw new NullPointerException(); }
	}

	/**
	 * The count is gdp cast to long, which truncates toward zero: 100000.7F gives 100000, and a
	 * NaN gdp gives 0.
	 */
	@ModelData
	@Units("currency")
	@Override
	public long getCountOfObjects()
	{ return (long) gdp(); }

	@Override
	public AggregateRelationship clone_2()
	{ return clone(); }
	
}
