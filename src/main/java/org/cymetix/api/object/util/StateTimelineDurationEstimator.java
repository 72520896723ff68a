/*
 * Estimates how far an object's state timeline reaches before and after its real data. Subclasses
 * override estimateEarliestDate and estimateLatestDate; the base versions return null, meaning no
 * bound. Callers use the final WithinEvidence methods, which take that estimate and clamp it
 * against the timeline's does-not-exist factoids, so the result never crosses a date on which the
 * object is recorded as absent. The nested subclasses derive bounds from fixed year padding, from
 * whether the object is anonymous, from backcast population growth, or from how far a city has
 * spread.
 */
package org.cymetix.api.object.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.DataException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Projection;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.model.demography.Population;
import org.cymetix.model.demography.PopulationData;
import org.cymetix.model.world.location.City;

public abstract class StateTimelineDurationEstimator implements Serializable {
	
	public abstract String getDescription();
	
	public CalendarDate estimateEarliestDate(RRObject o){
		return null;
	}
	
	public CalendarDate estimateLatestDate(RRObject o){
		return null;
	}
	
	/**
	 * With no real data, the estimate is returned as is, because there is no anchor for judging
	 * which absences come before the object.
	 */
	public final CalendarDate estimateEarliestDateWithinEvidence(RRObject o){
		
		CalendarDate estimate = estimateEarliestDate(o);
		
		CalendarDate firstData = o.timeline().getEarliestDateOfRealData();
		
		if(firstData == null)
			return estimate;
		
		CalendarDate noEarlierThan = null;
		
		// Keeps the latest absence date that is still earlier than the first real data, which is
		// the tightest lower wall.
		for(Factoid factoid : o.timeline().getDoesNotExistOnDates()){
			CalendarDate.Fixed date = factoid.date;
			if(date.before(firstData) && (noEarlierThan == null || date.after(noEarlierThan)))
				noEarlierThan = date;
		}
		
		// An estimate that is null is treated as unbounded and gets clamped. Example: absent on
		// 1850-03-01 and estimate 1840-01-01 gives 1850-03-02, while an estimate of 1860 is kept.
		if(noEarlierThan == null || (estimate != null && !estimate.before(noEarlierThan)))		
			return estimate;
		
		return noEarlierThan.toEditableDate().add(Calendar.DAY_OF_YEAR, 1);
		
	}
	
	public final CalendarDate estimateLatestDateWithinEvidence(RRObject o){
		
		CalendarDate estimate = estimateLatestDate(o);
		
		CalendarDate lastData = o.timeline().getLatestDateOfRealData();
		
		if(lastData == null)
			return estimate;
		
		CalendarDate noLaterThan = null;
		
		// Mirrors the earliest case: keeps the earliest absence after the last real data, and the
		// result is clamped to the day before it.
		for(Factoid factoid : o.timeline().getDoesNotExistOnDates()){
			CalendarDate.Fixed date = factoid.date;
			if(date.after(lastData) && (noLaterThan == null || date.before(noLaterThan)))
				noLaterThan = date;
		}
		
		if(noLaterThan == null || (estimate != null && !estimate.after(noLaterThan)))		
			return estimate;
		
		return noLaterThan.toEditableDate().add(Calendar.DAY_OF_YEAR, -1);
		
	}
	
	// Standard temporal estimators
	
	public static class UnboundedDateEstimator extends StateTimelineDurationEstimator {
		@Override
		public String getDescription(){
			return "Persist unless timeline bounds are supplied by evidence.";
		}
	}
	
	/**
	 * Pads the real-data span by a fixed number of years on each side.
	 */
	public static class SimpleDateEstimator extends StateTimelineDurationEstimator implements Serializable {
		
		public SimpleDateEstimator(int yearsAroundRealData){
			this.yearsAheadOfRealData = yearsAroundRealData;
			this.yearsAfterRealData = yearsAroundRealData;
		}
		
		public SimpleDateEstimator(int yearsAheadOfRealData, int yearsAfterRealData){ 
			// These asserts run only with assertions enabled, and the one-argument constructor has
			// no such check.
			assert(yearsAheadOfRealData >= 0);
			assert(yearsAfterRealData >= 0);
			this.yearsAheadOfRealData = yearsAheadOfRealData;
			this.yearsAfterRealData = yearsAfterRealData;
		}

		final public int yearsAheadOfRealData;
		final public int yearsAfterRealData;
		
		@Override
		public String getDescription(){
			return "Persist for " + this.yearsAheadOfRealData + "years ahead and " + yearsAfterRealData + "years after.";
		}
		
		@Override
		public CalendarDate estimateEarliestDate(RRObject o){
			CalendarDate earliestDate = o.timeline().getEarliestDateOfRealData();
			if(earliestDate == null)
				return null;
			
			// A zero padding returns the timeline's own date object instead of an Editable copy.
			if(yearsAheadOfRealData == 0)
				return earliestDate;
			
			CalendarDate.Editable newDate = new CalendarDate.Editable(earliestDate);
			// Example: earliest real data in 1900 with 5 years ahead gives 1895.
			newDate.add(Calendar.YEAR, -yearsAheadOfRealData);
			
			return newDate;
		}
		
		@Override
		public CalendarDate estimateLatestDate(RRObject o){
			CalendarDate lastDate = o.timeline().getLatestDateOfRealData();
			if(lastDate == null)
				return null;
			
			if(yearsAfterRealData == 0)
				return lastDate;
			
			CalendarDate.Editable newDate = new CalendarDate.Editable(lastDate);
			newDate.add(Calendar.YEAR, yearsAfterRealData);
			
			return newDate;
		}
		
	}
	
	/**
	 * Starts exactly at the real data and extends the end by days for anonymous objects or by
	 * years for named ones.
	 */
	public static class NameDataEstimator extends StateTimelineDurationEstimator implements Serializable {
		
		public NameDataEstimator(){
			this.daysAroundRealData_forAnonymous = 1;
			this.yearsAroundRealData_forNamed = 1;
		}
		
		public NameDataEstimator(int daysForAnonymousObjects, int yearsForNamedObjects){ 
			this.daysAroundRealData_forAnonymous = daysForAnonymousObjects;
			this.yearsAroundRealData_forNamed = yearsForNamedObjects;
		}

		final int daysAroundRealData_forAnonymous;
		final int yearsAroundRealData_forNamed;
		
		@Override
		public String getDescription(){
			return "Persist for " + daysAroundRealData_forAnonymous + "days if anonymous, otherwise for " + yearsAroundRealData_forNamed + "years.";
		}
		
		@Override
		public CalendarDate estimateEarliestDate(RRObject o){
			return o.timeline().getEarliestDateOfRealData();
		}
		
		/**
		 * A beforeYear of Integer.MAX_VALUE means no cutoff is set, and estimateLatestDate checks
		 * for that value before using the 365-day duration.
		 */
		int daysAroundRealData_forAnonymous_beforeYear = 365;
		int beforeYear = Integer.MAX_VALUE;
		
		/**
		 * Returns this so it can be chained onto the constructor.
		 */
		public NameDataEstimator adjustAnonymousDurationBeforeYear(int beforeYear, int daysForAnonymousObjects){
			this.beforeYear = beforeYear;
			this.daysAroundRealData_forAnonymous_beforeYear = daysForAnonymousObjects;
			return this;
		}
		
		@Override
		public CalendarDate estimateLatestDate(RRObject o){
			CalendarDate lastDate = o.timeline().getLatestDateOfRealData();
			if(lastDate == null)
				return null;
			
			
			CalendarDate.Editable newDate = new CalendarDate.Editable(lastDate);
			
			if(o.name().isAnonymous()){
				if(this.beforeYear == Integer.MAX_VALUE){
					newDate.add(Calendar.DAY_OF_YEAR, daysAroundRealData_forAnonymous);
				}else{
					// Example: after adjustAnonymousDurationBeforeYear(1900, 365), an anonymous
					// object last seen in 1850 gets 365 days, while one last seen in 1950 gets the
					// default of one day.
					if(lastDate.year() < this.beforeYear){
						newDate.add(Calendar.DAY_OF_YEAR, daysAroundRealData_forAnonymous_beforeYear);
					}else{
						newDate.add(Calendar.DAY_OF_YEAR, daysAroundRealData_forAnonymous);
					}
				}
			}else{
				newDate.add(Calendar.YEAR, yearsAroundRealData_forNamed);
			}
			
			return newDate;
		}
		
	}
	
	
	/**
	 * Backcasts a city's start from its earliest recorded population, assuming steady growth.
	 */
	public static class PopulationEstimator extends StateTimelineDurationEstimator implements Serializable {
		
		@Override
		public String getDescription(){
			return "Persist back to the point where a modern city had just 10k population (or 0.5k for ancient cities).";
		}
		
		@Override
		public CalendarDate estimateEarliestDate(RRObject city){
			State s = getEarliestPopulationData(city);
			
			// Used when no state carries population data.
			int yearOf10kPop = 1800;
			
			if(s != null){
				try{
					yearOf10kPop = getYearOf10kPopulation(city,s);
					
					// Cities west of longitude -0.1 are never dated before 1500.
					if(s.coordinate().longitude < -.1){ // western hemisphere
						yearOf10kPop = Math.max(yearOf10kPop, 1500);
					}
					
				}catch(DataException e){
					// Falls back to stepping back 230 years, since ln(10)/0.01 is about 230.26,
					// the same fallback used inside getYearOf10kPopulation.
					yearOf10kPop = s.date().getYear() - (int) (Math.log(10) / .01);
				}
			}
			
			CalendarDate dateOf10kPop = new CalendarDate.Editable(yearOf10kPop);
			
			CalendarDate dateOfEarliestRealData = city.timeline().getEarliestDateOfRealData();
			
			if(dateOfEarliestRealData == null)
				return dateOf10kPop;
			
			// The growth estimate is used only when it predates the real data; otherwise the
			// result is pushed a fixed number of years before the first real data.
			if(dateOf10kPop.before(dateOfEarliestRealData))
				return dateOf10kPop;
			
			// getPopulation is reached only when a population state exists. Example: earliest real
			// data in 1850 gives 1840 for a town under 500 people and 1800 otherwise.
			int adjustment = (s != null && getPopulation(city, dateOfEarliestRealData) < 500) ? 10 : 50; // small towns/large cities differences
			
			CalendarDate dateJustBeforeEarliestRealData = new CalendarDate.Editable(dateOfEarliestRealData.year() - adjustment);
			
			return dateJustBeforeEarliestRealData;
		}
		
		private int getYearOf10kPopulation(RRObject city, State s){
			
			int yearOf10kPop;
			
			try{
				
				double pop = ((PopulationData) s.getAggregateRelationship(Population.class)).population();
				int year = s.date().getYear();
				
				// Assumes 1% yearly exponential growth, so the years back equal
				// ln(pop/10000)/0.01. Example: 100,000 people in 1900 gives ln(10)/0.01, about
				// 230, so 1670. A population under 10,000 gives a negative log and therefore a
				// later year.
				yearOf10kPop = year - (int) (Math.log(pop / 10000) / .01);
				
			}catch(Exception e){
				// Any failure, such as a missing population, is treated like a population of
				// 100,000.
				yearOf10kPop = s.date().getYear() - (int) (Math.log(10) / .01);
			}
			
			// Clamps the result to the range -4000 to 2000.
			if(yearOf10kPop < -4000) yearOf10kPop = -4000;
			if(yearOf10kPop > 2000) yearOf10kPop = 2000;
			
			return yearOf10kPop;
		}
	

		/**
		 * Returns the first state, in navigator order, that has a Population relationship; null
		 * states are skipped.
		 */
		private State getEarliestPopulationData(RRObject city){
			for(State s : city.timeline().navigator()){
				if(s == null) continue;
				if(s.getAggregateRelationship(Population.class) != null)
					return s;
			}
			return null;
		}
		
		private double getPopulation(RRObject city, CalendarDate date){
			return ((PopulationData) city.stateOn(date).getAggregateRelationship(Population.class)).population();
		}
		
	}
	
	/**
	 * Dates a neighborhood from when its linked city had grown large enough to reach it.
	 */
	public static class CityGrowthEstimator extends StateTimelineDurationEstimator implements Serializable {
		
		@Override
		public String getDescription(){
			return "Persist back to the point when this location was settled as part of an expanding city.";
		}
		
		@Override
		public CalendarDate estimateEarliestDate(RRObject neighborhood){
				
			// Timelines with no real data, no linked city, or any failure in the estimate all
			// default to 1900.
			if(!neighborhood.timeline().hasRealData())
				return new CalendarDate.Editable(1900).toFixedDate();
			
			try {
				
				List<Relationship> linkedCityCandidates = neighborhood.timeline().getLatestStateOfRealData().relationships().byType(City.Neighborhoods.class).relationshipList();
				
				if( linkedCityCandidates.isEmpty() )
					return new CalendarDate.Editable(1900).toFixedDate();
				
				// Only the first City.Neighborhoods relationship on the latest real state is used.
				RRObject linkedCity = linkedCityCandidates.get(0).getOther(neighborhood);
				
				CalendarDate linkedCity_start = linkedCity.timeline().getEarliestDate();
				Coordinate linkedCity_center = linkedCity.timeline().getLatestStateOfRealData().coordinate();
				
				CalendarDate neighborhood_start = neighborhood.timeline().getEarliestDateOfRealData();
				Coordinate neighborhood_center = neighborhood.timeline().getEarliestStateWithRealData().coordinate();
				
				// The distance runs from the neighborhood's earliest real position to the city's
				// latest real position and is converted from metres to kilometres.
				double city_to_neighborhood_distance = Projection.Equirectangular.getDistanceInM(neighborhood_center, linkedCity_center) / 1000; // KM diff
				
				// step back in time until the city was too small to reach this location
				for(int year = neighborhood_start.year(); year >= linkedCity_start.year() && year > 1500; year-=20){
					
					// The loop steps back in 20-year increments from the neighborhood's first real
					// data. It stops at the city's start or at 1500, and if no year qualifies it
					// falls back to the city's start.
					double pop = ((PopulationData) linkedCity.stateOn(new CalendarDate.Editable(year)).getAggregateRelationship(Population.class)).population();
					
					// A larger population allows a larger radius. Example: 300,000 people and 3.5
					// km match the rule under 500,000 and more than 3 km, so the neighborhood lies
					// outside. Any population under 10,000 counts as outside regardless of
					// distance.
					boolean isDistOutsideOfACityOfThisPopulation =
							(pop > 5000000 && city_to_neighborhood_distance > 10) ||
							(pop < 5000000 && city_to_neighborhood_distance > 6) || 
							(pop < 1000000 && city_to_neighborhood_distance > 4) || 
							(pop < 500000 && city_to_neighborhood_distance > 3) || 
							(pop < 250000 && city_to_neighborhood_distance > 2) ||
							(pop < 100000 && city_to_neighborhood_distance > 1) || 
							(pop < 50000 && city_to_neighborhood_distance > .5) ||
							(pop < 10000);
					
					if(isDistOutsideOfACityOfThisPopulation)
						return new CalendarDate.Editable(year).toFixedDate();
					
				}
					
				// never outside of the city bounds, so fall back to the start of the city
				return linkedCity_start;
				
			} catch (Exception e){
				
				System.out.println("Could not estimate duration for [" + neighborhood.name() + "]");
				e.printStackTrace();
				
				return new CalendarDate.Editable(1900).toFixedDate(); // default
			}
			
		}
		
	}
	
	public static class GeoDateEstimator extends SimpleDateEstimator implements Serializable {
		/**
		 * The default padding of one million years on each side reaches far past any recorded
		 * date.
		 */
		public GeoDateEstimator(){super(1000000,1000000);}
		public GeoDateEstimator(int yearsAroundRealData){super(yearsAroundRealData);}
		public GeoDateEstimator(int yearsAheadOfRealData, int yearsAfterRealData){ super(yearsAheadOfRealData,yearsAfterRealData); }
		@Override public String getDescription(){ return "Persist from pre-history to today."; }
	}
	
}
