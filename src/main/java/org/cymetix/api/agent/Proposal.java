package org.cymetix.api.agent;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.cymetix.api.agent.ProposalException.CascadableProposalException;
import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Fidelity;
import org.cymetix.api.data.Name;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.api.object.State;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.handler.Becomes;
import org.cymetix.kernal.engine.handler.Exists;
import org.cymetix.kernal.engine.tools.GeographicAssistant;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.world.location.City;

public final class Proposal implements Serializable {
	/*
	 * CONSTRUCTORS; GENERAL PROPOSAL ELEMENTS
	 */
	
	public Proposal(final State atState, final Factoid factoid, final Agent agent) throws ProposalException {
		this.agent = agent;
		this.proposer = atState.object();
		this.proposalDate = atState.date();
		this.proposerState = atState;
		
		// Parsing runs before the factoid is stored; a parse failure aborts construction.
		this.parseProposalText(factoid.content);
		this.addFactoid(factoid);
		
	}
	
	public Proposal(final RRObject object, final Factoid factoid, final Agent agent) throws ProposalException {
		this.agent = agent;
		this.proposer = object;
		this.proposalDate = factoid.date;
		// stateOn may fail when the proposer doesn't exist on the factoid date; the state then
		// stays null and getProposerState retries it.
		try {
			this.proposerState = object.stateOn(factoid.date);
		} catch (Exception e) {
		}
		
		this.parseProposalText(factoid.content);
		this.addFactoid(factoid);
	}
	
	private Agent agent = null;
	public Agent getAgent() {
		return this.agent;
	}
	public void setAgent(final Agent agent) {
		this.agent = agent;
	}

	private boolean isCascaded = false;
	public boolean isCascaded() {
		return this.isCascaded;
	}
	public void setCascaded(final boolean isProposalBeingCascadedForASubsequentAttempt) {
		this.isCascaded = isProposalBeingCascadedForASubsequentAttempt;
		// Clears the cached state so the next getProposerState looks it up again on the proposal
		// date.
		this.proposerState = null;
	}

	private RRObject proposer = null;
	private State proposerState = null;
	private CalendarDate.Fixed proposalDate = null;
	private String relationship = null;
	private String relationshipLink = null;
	private Class<? extends Relationship> relationshipClass = null;
	private String virtualObjectReference = null;
	private String virtualObjectName = null;
	
	/**
	 * Names listed here make a two-part reference a virtual object reference rather than a
	 * relationship and link.
	 */
	public static final List potentialVORTypes = List.of("Government"); 
	
	public RRObject getProposer() {
		return this.proposer;
	}
	public State getProposerState() {
		if (this.proposerState == null) {
			try {
				this.proposerState = proposer.stateOn(this.proposalDate);
			} catch (Exception e) {
				// Proposer doesn't exist on the date of proposal.
			}
		}
		
		return this.proposerState;
	}
	public CalendarDate.Fixed getProposalDate() {
		return this.proposalDate;
	}
	public Class<? extends Relationship> getRelationshipClass() {
		if (this.relationshipClass == null && this.relationship != null) {
			this.relationshipClass = this.proposer.type().getRelationshipClassUsingAnExpansiveSearch(this.relationship);
		}
		return this.relationshipClass;
	}
	
	/*
	 * Returns the relationship link class as seen from the given object.
	 */
	public Class<? extends RelationshipLink> getRelationshipLinkClass(final RRObject o) {
		RRObjectType typeToUse = o.type();
		if (this.relationshipLink != null) {
			// This call fills the relationshipClass cache that the inverse lookup below reads
			// directly.
			final Class<? extends RelationshipLink> linkClass = Relationship.getRelationshipLinkClass(getRelationshipClass(), this.relationshipLink);
			
			if (o != this.proposer) {
				return linkClass;
			} else {
				// Requested the relationship link used by the proposer itself
				final Class<? extends RelationshipLink> inverseLinkClass = Relationship.getInverseRelationshipLinkClass(this.relationshipClass, linkClass);
				if (inverseLinkClass != null) {
					return inverseLinkClass;
				}
			}
		}

		// Otherwise find the link class (relative) to the type.
		return Relationship.getRelationshipLinkClass(getRelationshipClass(), typeToUse);
	}
	public Class<? extends RelationshipLink> getRelationshipLinkClass() {
		if (getRelationshipClass() == null) {
			return null;
		}
		
		if (this.relationshipLink != null) {
			return Relationship.getRelationshipLinkClass(getRelationshipClass(), this.relationshipLink);
		} else {
			try {
				if (dataAsObject() == null) {
					return null;
				}
				return getRelationshipLinkClass(dataAsObject());
			} catch (CascadableProposalException e) {
			}
		}
		return null;
	}
	/**
	 * When no state exists, the message distinguishes a date after termination, before creation,
	 * or inside the timeline.
	 */
	public AggregateRelationship getProposerRelationship() {
		final State s = getProposerState();
		if (s == null) {
			String message;
			try {
				if (getProposalDate().after(getProposer().timeline().getLatestDateOfRealData())
						&& !getProposer().timeline().isLatestDateEstimated()) {
					message = "Can't get a state for [" + getProposer() + "] after a termination event on [" + getProposer().timeline().getLatestDateOfRealData() + "]";
				} else if (getProposalDate().before(getProposer().timeline().getEarliestDateOfRealData())
						&& !getProposer().timeline().isEarliestDateEstimated()) {
					message = "Can't get a state for [" + getProposer() + "] before a creation event on [" + getProposer().timeline().getEarliestDateOfRealData() + "]";
				} else {
					message = "Can't get a state for [" + getProposer() + "] on " + getProposalDate() + " within timeline < " + getProposer().timeline().getEarliestDateOfRealData() + " - " + getProposer().timeline().getLatestDateOfRealData() + " >";
				}
			} catch (Exception e) {
				message = "Can't get a state for [" + getProposer() + "]";
			}

			throw new NullPointerException(message);
		}
		return s.getAggregateRelationship(getRelationshipClass());
	}
	
	/*
	 * EVENTS OF PROPOSAL
	 */
	
	public boolean isEventProposal() {
		return this.isEventProposal;
	}
	
	private String event = null;
	private Class<? extends RREvent> eventClass = null;
	private final ArrayList<PrepositionalPhrase> eventPrepositions = new ArrayList<PrepositionalPhrase>();
	private String eventQuote = null;

	
	public Class<? extends RREvent> eventClass() {
		if (this.eventClass == null) {
			if (this.event != null) {
				// eventClass() undefined for proposals with no core event
				switch (this.event) {
				case "EXISTS":
					this.eventClass = Exists.class;
					break;
				case "BECOMES":
					this.eventClass = Becomes.class;
					break;
				default:
					// All other events are dynamic.
					this.eventClass = getProposer().type().getEventClass(this.event, null);
					// Fallback over every type allowed in the relationship; the last type that
					// defines the event wins.
					if (this.eventClass == null && getRelationshipClass() != null) {
						// Couldn't find an eventClass for the object's type
						for (RRObjectType otype : Relationship.getAllowedObjectTypes(getRelationshipClass())) {
							if (otype.getEventClass(this.event, null) != null) {
								this.eventClass = otype.getEventClass(this.event, null);
							}
						}
					}
				}
			}
		}
		// Runs on every call while the event stays unresolved, because a null class is never
		// cached.
		if (this.eventClass == null && event != null) {
			System.out.println("Problem determining an allowed/valid event of class " + event + " for type [" + getProposer().toString() + "] where " + getFirstFactoid().content);
		}
		return this.eventClass;
	}
	public List<PrepositionalPhrase> phrases() {
		return Collections.unmodifiableList(eventPrepositions);
	}
	public Optional<PrepositionalPhrase> phrase() {
		return this.eventPrepositions.isEmpty() ? Optional.empty() : Optional.ofNullable(this.eventPrepositions.get(0));
	}
	/**
	 * Only the first phrase with this preposition is returned.
	 */
	public Optional<PrepositionalPhrase> phrase(final Preposition p) {
		for (PrepositionalPhrase phrase : this.eventPrepositions) {
			if (phrase.preposition() == p) {
				return Optional.ofNullable(phrase);
			}
		}
		return Optional.empty();
	}
	public Optional<Name> phraseAsName(final Preposition p) {
		for (PrepositionalPhrase phrase : this.eventPrepositions) {
			if (phrase.preposition() == p) {
				return Optional.ofNullable(phrase.name);
			}
		}
		return Optional.empty();
	}
	public Optional<RRObject> phraseAsObject(final Preposition p) {
		for (PrepositionalPhrase phrase : this.eventPrepositions) {
			if (phrase.preposition() == p) {
				try {
					return Optional.ofNullable(phrase.asObject());
				} catch (CascadableProposalException ex) {
					return Optional.empty();
				}
			}
		}
		return Optional.empty();
	}
	public List<RRObject> phraseAsObjects(final Preposition p) {
		final ArrayList<RRObject> list = new ArrayList<RRObject>();
		this.eventPrepositions.stream()
		.filter(phrase -> phrase.preposition() == p)
		.forEachOrdered(phrase -> {
			try {
				// Phrases whose object can't be resolved are left out of the list.
				list.add(phrase.asObject());
			} catch (CascadableProposalException e) {
			}
		});
		return list;
	}
	public Optional<Coordinate> phraseAsCoordinate(final Preposition p) {
		for (PrepositionalPhrase phrase : this.eventPrepositions) {
			if (phrase.preposition() == p) {
				try {
					return Optional.ofNullable(phrase.asCoordinate());
				} catch (CascadableProposalException ex) {
					return Optional.empty();
				}
			}
		}
		return Optional.empty();
	}
	public List<Name> allLinks() throws CascadableProposalException {
		ArrayList<Name> list = new ArrayList<Name>(1);
		for (PrepositionalPhrase phrase : this.eventPrepositions) {
			// A phrase without brackets contributes a null name.
			list.add(phrase.name);
		}
		return list;
	}
	public Optional<String> quote() {
		if (this.eventQuote == null) {
			return Optional.empty();
		} else {
			return Optional.ofNullable(this.eventQuote);
		}
	}

	/*
	 * DATA STATEMENTS OF PROPOSAL; INCLUDES ATTRIBUTES, DESCRIPTIONS, ETC
	 * (THESE ARE NOT THE SAME AS RREVENT LATER IN TIME, DATA NOT CHANGES)
	 */
	
	public boolean isDataProposal() {
		return !this.isEventProposal;
	}
	public enum Verb {IS, ARE, HAS, HAVE};
	
	private Verb dataVerb = null;
	private String dataName = null;
	private String dataValueAsString = null;
	private Number dataValueAsNumber = null;
	private RRObject dataValueAsObject = null;
	
	public String dataName() {
		return this.dataName;
	}
	public Verb dataVerb() {
		return this.dataVerb;
	}
	public String data() {
		return this.dataValueAsString;
	}
	public Number dataAsNumber() {
		return this.dataValueAsNumber;
	}
	public Coordinate dataAsCoordinate() throws CascadableProposalException {
		Coordinate location = Coordinate.NOWHERE;

		// location creation
		if (this.dataValueAsString.startsWith("(")) {
			return Coordinate.fromFactoidFormat(this.dataValueAsString);
		} else if (this.dataValueAsString.startsWith("[")) {
			// location inherited from referenced object
			final RRObject o = dataAsObject();
			if (o == null) {
				return location;
			}
			
			try {
				location = GeographicAssistant.getCoordinateNear(this.proposer, o, getProposalDate());
			} catch (CascadableProposalException e) {
				// Only a first attempt is deferred by the cascadable exception; a cascaded attempt
				// falls back to NOWHERE.
				if (location == Coordinate.NOWHERE && !this.isCascaded) {
					throw new CascadableProposalException(this,
							"Coordinate reference to " + o + " before its location factoids have been injected.");
				}
			}
		}
		
		return location;
	}
	public Optional<Name> dataAsName() {
		if (this.dataName != null) {
			switch (this.dataName.toUpperCase()) {
			case "PATTERN3D":
			case "FOOTPRINT":
			case "MASS":
			case "MODEL":
			case "ARCHITECTURE":
			case "TEMPLATE":
			case "TEMPLATES":
			case "ARRANGEMENT":
			case "LAYOUT":
				// Technically not objects ... referenced objects don't get linked
				return Optional.empty();
			}
		}
		
		if (this.dataValueAsObject != null) {
			return Optional.of(this.dataValueAsObject.name());
		} else if (this.dataValueAsString != null && this.dataValueAsString.startsWith("[")) {
			String name = this.dataValueAsString;
			if (this.dataValueAsString.startsWith("[[")) {
				// Double brackets keep one inner pair. Example: "[[A]]" gives substring(1, 4) =
				// "[A]". A single pair, as in "[A] x", gives "A".
				name = this.dataValueAsString.substring(
						this.dataValueAsString.indexOf("[[") + 1,
						this.dataValueAsString.indexOf("]]") + 1);
			} else {
				name = this.dataValueAsString.substring(
						this.dataValueAsString.indexOf('[') + 1,
						this.dataValueAsString.indexOf(']'));
			}
			// Caches the exact-name match; when nothing matches, the raw bracketed name is
			// returned.
			this.dataValueAsObject = Directory.getCurrentWorld().object(name);
			if (this.dataValueAsObject != null) {
				return Optional.of(this.dataValueAsObject.name());
			}
			return Optional.of(new Name(name));
		}
		
		return Optional.empty();
	}
	/**
	 * Lookup order: exact name (through dataAsName), then alternate names, then the closest name,
	 * which is used only on a cascaded attempt. A first attempt that finds nothing throws so the
	 * proposal can be retried after the object exists.
	 */
	public RRObject dataAsObject() throws CascadableProposalException {
		if (this.dataValueAsObject == null && this.dataValueAsString != null && this.dataValueAsString.startsWith("[")) {
			final Optional<Name> name = dataAsName();
			if (this.dataValueAsObject == null && name.isPresent()) {
				this.dataValueAsObject = Directory.getCurrentWorld().objectIncludingAltNames(name.get().toString());
			}
			if (this.dataValueAsObject == null && this.isCascaded) {
				this.dataValueAsObject = Directory.getCurrentWorld().objectClosest(name.orElse(Name.NONAME).toString());
			}
			if (this.dataValueAsObject == null && !this.isCascaded) {
				throw new CascadableProposalException(this,
						"An object for this proposal has not yet been created in the current world.");
			}
		}
		return this.dataValueAsObject;
	}
	
	/*
	 * DATA TOKENS, HELPER METHODS TO EXPOSE DATA TO THE ENGINE AND AVOID REPEATING THIS
	 * LOGIC ALL OVER THE CODEBASE. DO THE PARSING ONCE. TOKENS CAN ALSO SPAN WORDS, UNLIKE
	 * PROPOSAL CLASS EVENT PREPOSITIONAL PHRASE TOKENS. TOKENS INCLUDE EMBEDDED SPACES.
	 */
	public abstract static class DataToken {
		public final String data;
		protected DataToken(final String data) {
			this.data = data;
		}
		
		@Override
		public String toString() {
			return this.data;
		}
	}
	public static interface NameToken {
		public Optional<Name> name();
		public Optional<RRObject> object();
	}
	public static class LocationToken extends DataToken {
		LocationToken(final String data) { super(data); }
		public Coordinate coordinate(final CalendarDate currentDate) throws CascadableProposalException {
			return Coordinate.fromFactoidFormat(this.data);
		}
	}
	public static class LocationNameToken extends LocationToken implements NameToken {
		protected final RRObject proposer;
		protected final String dataAsName;
		protected RRObject potentialMatch = null;
		
		LocationNameToken(final String data, final RRObject proposer) {
			super(data);
			// Strips the first and last characters: "[Paris]" gives "Paris". A failed lookup is
			// retried on each call, since only a hit is cached.
			this.dataAsName = data.substring(1, data.length() - 1);
			this.proposer = proposer;
		}
		@Override
		public Coordinate coordinate(final CalendarDate currentDate) throws CascadableProposalException {
			if (this.potentialMatch == null){ this.potentialMatch = Directory.getCurrentWorld().objectIncludingAltNames(this.dataAsName); }
			if (proposer != null && this.potentialMatch != null) {
				return GeographicAssistant.getCoordinateNear(this.proposer, this.potentialMatch, currentDate);
			}
			// Thrown without a proposal because the token has none.
			throw new CascadableProposalException(null, "Can not resolve reference in a location token."); 
		}
		@Override
		public Optional<RRObject> object() {
			if (this.potentialMatch == null) { this.potentialMatch = Directory.getCurrentWorld().objectIncludingAltNames(this.dataAsName); }
			return Optional.ofNullable(this.potentialMatch);
		}
		@Override
		public Optional<Name> name() {
			if (this.potentialMatch == null){ this.potentialMatch = Directory.getCurrentWorld().objectIncludingAltNames(this.dataAsName); }
			return (this.potentialMatch == null) ? Optional.ofNullable(new Name(this.dataAsName)) : Optional.ofNullable(this.potentialMatch.name());
		}
		public boolean exists() {
			if (this.potentialMatch == null){ this.potentialMatch = Directory.getCurrentWorld().objectIncludingAltNames(this.dataAsName); }
			return (this.potentialMatch != null);
		}
	}
	public static class DateDifferenceToken extends DataToken {
		DateDifferenceToken(String data){ super(data); }
		public double dayDiff() {
			// Example: "+30days" parses the text between '+' and "days", giving 30.0.
			return Double.parseDouble(data.substring(1, data.indexOf("days")));
		}
	}
		
	public List<DataToken> dataAsTokens() throws CascadableProposalException {
		return dataAsTokens(-1);
	}
	public boolean hasDataTokens() {
		try {
			// Stops after the first token.
			return dataAsTokens(1).size() > 0;
		} catch (CascadableProposalException e) {
			return false;
		}
	}
	/**
	 * Returns an ArrayList of Data Tokens.
	 * @param maxTokens Limits the number of tokens returned, -1 = all tokens.
	 * @return An ArrayList of completed data tokens, possibly empty.
	 * @throws CascadableProposalException
	 */
	public List<DataToken> dataAsTokens(final int maxTokens) throws CascadableProposalException {
		// Single-pass scanner. A token opens at '(', '[' or '+' only when none is in progress, and
		// closes only on its own terminator. Other delimiters inside a token are kept, and a
		// location token still open at the end of the text is dropped. Example: "(1,2) near [Rome]"
		// gives "(1,2)" and "[Rome]".
		final ArrayList<DataToken> tokens = new ArrayList<DataToken>();
		int tokenStart = 0;
		Class<? extends DataToken> tokenInProgress = null;
		for (int i=0; i < this.dataValueAsString.length(); i++) {
			final char c = this.dataValueAsString.charAt(i);
			if (tokenInProgress == null) {
				// Are we starting a new token?
				switch (c) {
				case '(':
					tokenInProgress = LocationToken.class;
					break;
				case '[':
					tokenInProgress = LocationNameToken.class;
					break;
				case '+':
					tokenInProgress = DateDifferenceToken.class;
					break;
				}
				if (tokenInProgress != null) {
					tokenStart = i;
				}
			} else {
				// There's a current token in progress ... create or continue it ...
				DataToken completedToken = null;
				switch (c) {
				case ']':
					if (tokenInProgress == LocationNameToken.class) {
						completedToken = new LocationNameToken(this.dataValueAsString.substring(tokenStart, i+1), this.getProposer());
					}
					break;
				case ')':
					if (tokenInProgress == LocationToken.class) {
						completedToken = new LocationToken(this.dataValueAsString.substring(tokenStart, i+1));
					}
					break;
				case ' ':
					if (tokenInProgress == DateDifferenceToken.class) {
						// The date token ends before the space, so the space is excluded. Example:
						// "+30days more" gives "+30days".
						completedToken = new DateDifferenceToken(this.dataValueAsString.substring(tokenStart, i));
					}
					break;
				// characters that will just keep building the token in progress, no case for the continue
				}
				
				if (completedToken != null) {
					// if the switch generated a completed token of the class we're looking for, add it to our return value
					tokens.add(completedToken);
					tokenInProgress = null;
				}
			}
			if (maxTokens != -1 && tokens.size() >= maxTokens) {
				break;
			}
		}
		// The end of the text also ends a date token in its "+<n>days" form, as a space does.
		// Example: "(1,2) +30days" gives "(1,2)" and "+30days".
		if (tokenInProgress == DateDifferenceToken.class && this.dataValueAsString.endsWith("days")
				&& (maxTokens == -1 || tokens.size() < maxTokens)) {
			tokens.add(new DateDifferenceToken(this.dataValueAsString.substring(tokenStart)));
		}
		
		return tokens;
	}

	
	/*
	 * FACTOIDS ASSOCIATED WITH THIS PROPOSAL (INTERPOLATED PROPOSALS WILL NOT HAVE FACTOIDS)
	 */

	private ArrayList<Factoid> factoids = null;
	/**
	 * Both constructors add a factoid, so proposals built here always report FULLY_EXPLICIT.
	 */
	public Fidelity getFidelity() {
		return this.factoids == null ? Fidelity.FULLY_INTERPOLATED : Fidelity.FULLY_EXPLICIT;
	}
	public Iterable<Factoid> getFactoids() {
		return factoids;
	}
	
	private void addFactoid(final Factoid factoid) {
		if (this.factoids == null) {
			this.factoids = new ArrayList<Factoid>(1);
		}
		this.factoids.add(factoid);
	}
	public Factoid getFirstFactoid() {
		if (this.factoids == null || this.factoids.size() < 1) {
			return null;
		}
		
		return this.factoids.get(0);
	}
	
	/*
	 * INTERNAL METHODS
	 */
	
	private boolean isEventProposal = false; // whether the proposal just an event or a data statement
	private boolean isDoesNotExist = false;
	public boolean isDoesNotExist() {
		return this.isDoesNotExist;
	}
	
	/**
	 * Declaration order matters to findNextPreposition, which returns the first prefix match. INTO
	 * must stay ahead of IN, and KNOWNAS ahead of AS.
	 */
	public enum Preposition {INTO, USING, KNOWNAS, FROM, WITH, TO, IN, BY, AT, AS, NEAR, AGAINST, WHERE, FOR;
		
		@Override
		public String toString() {
			// some enums might have multiple words, so this needs to be overriden
			if (this == KNOWNAS) {
				return "KNOWN AS";
			}
			return name();
		}

	    public static Preposition findNextPreposition(final String s) {
	    	final String upper = s.toUpperCase();
	        try {
	            for (final Preposition preposition : Preposition.values()) {
	                if (upper.startsWith(preposition.toString()))
	                    return preposition;
	            }
	        } catch (Exception e) {
	            // nothing, this opportunity was validated by the caller to be satisfied ....
	        }
	        return null;
	    }
	    
	    /**
	     * Matches a preposition only with a space on each side and returns the index of the word
	     * itself, not of the space. Example: in "destroyed [X] by [Y]", " by " is at 13, so 14 is
	     * returned; -1 means none.
	     */
	    public static int findIndexOfNextPreposition(final String s, int startIndex) {
	    	final int i_knownAs = s.indexOf("known as", startIndex - 5);
	    	if (i_knownAs >= 0 && i_knownAs < startIndex) {
	    		// slide start right past "known", so its "as" is not matched on its own
	    		startIndex = startIndex + 5; 
	    	}
            int i_nextPreposition = s.length();  // s.length() means not found

            try {
	            for (final Preposition preposition : Preposition.values()) {
	                final String s_candidate = " " + preposition.toString().toLowerCase() + " ";
	                final int i_candidate = s.indexOf(s_candidate, startIndex);
	                // A hit at index 0 is ignored; the smallest hit across all prepositions wins.
	                if (i_candidate > 0 && i_candidate < i_nextPreposition) {
	                	i_nextPreposition = i_candidate + 1;
					}
	            }
            } catch (Exception e) {
            	// nope
            }
            
            if (i_nextPreposition >= s.length()) { 
            	return -1; 
            } else {
            	return i_nextPreposition;
            }
	    }
	}
	
	// One prepositional phrase is just the phrase up to the next one
	public class PrepositionalPhrase {
		private final Preposition preposition;
		
		public Preposition preposition() {
			return this.preposition;
		}
		
		private final String phrase;
		
		public String asPhrase() {
			return this.phrase;
		}

		private Name name = null;
		
		public
		Name asName() {
			return this.name;
		}
		
		private RRObject object = null;
		
		public
		RRObject asObject() throws CascadableProposalException {
			if (this.object == null && this.name != null) {
				this.object = resolveName(this.name);
				// After resolving, the phrase takes the object's own name instead of the spelling
				// written in the text.
				this.name = this.object != null ? this.object.name() : this.name;
			}
			return this.object;
		}

		public PrepositionalPhrase(final String fullPhrase) {
			this.preposition = Preposition.findNextPreposition(fullPhrase);
			// The phrase must begin with a preposition; its words are dropped, so "known as [X]"
			// leaves "[X]".
			this.phrase = fullPhrase.substring(this.preposition.toString().length()).trim();
			parseNames();
		}

		// for implicit prepositional phrases without a preposition, such as the direct object
		public PrepositionalPhrase(final Name name) {
			this.preposition = null;
			this.phrase = name.getReferenceSpelling();
			this.name = name;
		}

		public PrepositionalPhrase(final Preposition prep, final String text) {
			this.preposition = prep;
			this.phrase = text;
			parseNames();
		}
		
		public Coordinate asCoordinate() throws CascadableProposalException {
			assert (preposition == Preposition.AT
					|| preposition == Preposition.NEAR
					|| preposition == Preposition.TO
					|| preposition == Preposition.FROM);
			
			if (this.phrase == null) {
				return Coordinate.NOWHERE;
			}

			Coordinate location = Coordinate.NOWHERE;

			// location creation
			if (this.phrase.startsWith("(")) {
				return Coordinate.fromFactoidFormat(this.phrase);
			} else if (this.phrase.startsWith("[")) {
				// location inherited from referenced object
				final RRObject o = asObject();
				if (o == null) {
					return Coordinate.NOWHERE;
				}
				CalendarDate date = getProposalDate();
				// A referenced object that doesn't exist on the proposal date is placed by its
				// earliest real data instead.
				if (!o.existsOn(date)) {
					date = o.timeline().getEarliestDateOfRealData();
				}
				location = (Coordinate)o.stateOn(date).coordinate().clone();

				if (o.type() == Nation.TYPE) {
					// Random jitter around the referenced location. A nation gives 90 to 110, NEAR
					// gives 17.5 to 22.5, a city gives 3 to 5, each with an angle in [0, 360). The
					// nation test comes first, so NEAR to a nation uses the nation spread.
					return new Coordinate(location, 100 + (Math.random() * 20 - 10), Math.random() * 360);
				} else if (this.preposition == Preposition.NEAR) {
					return new Coordinate(location, 20 + (Math.random() * 5 - 2.5), Math.random() * 360);
				} else if (o.type() == City.TYPE) {
					return new Coordinate(location, 4 + (Math.random() * 2 - 1), Math.random() * 360);
				}
			}
			
			return location;
		}

		/**
		 * Only the first bracketed name in the phrase is kept.
		 */
		private void parseNames() {
			// check for a singular name .... we're assuming that multiple names are separated by prepositional phrases.
			if (this.phrase.contains("[")) {
				int bracketStart = this.phrase.indexOf('[');
				int bracketEnd = this.phrase.indexOf(']', bracketStart);
				
				final int doubleBracketStart = this.phrase.indexOf("[[");
				if (doubleBracketStart == bracketStart && doubleBracketStart >= 0) {
					// Same rule as dataAsName: for "[[A]]" the end is the index of "]]" plus 1, so
					// the name is "[A]".
					bracketEnd = this.phrase.indexOf("]]", bracketStart)+1;
					if (bracketEnd < 0) {
						bracketEnd = this.phrase.indexOf("] ", bracketStart);
					}
				}

				if (bracketStart >= 0 && bracketEnd >= bracketStart) {
					this.name = new Name(this.phrase.substring(bracketStart + 1, bracketEnd));
				}

			}
		}
		
		/**
		 * Same order as dataAsObject: an exact lookup first, a closest match only when cascaded,
		 * and a throw on a first attempt with no match.
		 */
		private RRObject resolveName(final Name n) throws CascadableProposalException {
			if (n == null || n.equals(Name.UNKNOWN)) { return null; }
			
			RRObject o = Directory.getCurrentWorld().object(n.getReferenceSpelling());
			if (o == null && Proposal.this.isCascaded) {
				// there might have been a change from a previous proposal to the object name ...
				o = Directory.getCurrentWorld().objectClosest(n.getReferenceSpelling());
			}

			if (o == null && !Proposal.this.isCascaded) {
				throw new CascadableProposalException(Proposal.this, "A linked object for this proposal has not yet been created in the current world.");
			}
			return o;
		}
		
		public boolean isConjunction(final String otherPreposition) {
			// Compares with name(), so KNOWNAS matches "knownas", not "known as".
			return otherPreposition.equalsIgnoreCase(preposition().name());
		}
		
		public boolean isConjunction(final Preposition otherPreposition) {
			return otherPreposition == preposition();
		}
		
		public boolean isConjunction(final PrepositionalPhrase otherPreposition) {
			return otherPreposition.preposition() == this.preposition;
		}
	}

	/**
	 * Shared by all proposals and uses the default locale. NumberFormat is not synchronized, so
	 * parsing must not run concurrently.
	 */
	private static NumberFormat format = NumberFormat.getInstance();
	private void parseProposalText(final String content) throws ProposalException {
		if (content == null || content.length() == 0) {
			throw new ProposalException("Proposed change has no content.");
		}
		String toParse = content.trim();
		if (toParse.length() == 0) {
			throw new ProposalException("Proposed change has no content.");
		}
		
		// removing embedded comments from WYSIWYG text
		if (toParse.contains("<!--")) {
			int comment_index1 = toParse.indexOf("<!--");
			int comment_index2 = toParse.indexOf("-->", comment_index1);
			toParse = toParse.substring(0,comment_index1) + ((comment_index2 + 3) < toParse.length() ? toParse.substring(comment_index2 + 3) : "");
		}
		
		// A "does not exist" proposal leaves everything else unparsed: it counts as a data
		// proposal with no data.
		if (toParse.equalsIgnoreCase("does not exist")) {
			this.isDoesNotExist = true;
			return;
		}
		
		try {
			// Remove the reference portion.
			if (toParse.startsWith("[")) {
				// Split on brackets; trailing empty strings are dropped. "[VOR][Rel][Link]" gives
				// 6 elements, "[Rel][Link]" gives 4, "[Rel.Link]" gives 2. The Government check
				// must precede the plain 4-element case.
				final int i_endOfReference = toParse.indexOf("] ") + 1;
				String[] elements = toParse.substring(0, i_endOfReference).split("[\\[\\]]");
				toParse = toParse.substring(i_endOfReference + 1).trim();
				if (elements.length >= 6) {
					// Relative in context of a virtual object reference
					this.virtualObjectReference = elements[1];
					this.relationship = elements[3];
					this.relationshipLink = elements[5];
				} else if (elements.length >= 4 && potentialVORTypes.contains(elements[1])) {
					// Government relationship type is omitted, so it's just a direct reference to a gov org.
					this.virtualObjectReference = elements[1];
					this.relationship = elements[3];
				} else if (elements.length >= 4) {
					// Relative in context of the object being proposed on, the proposer
					this.relationship = elements[1];
					this.relationshipLink = elements[3];
				} else if (elements.length >= 2) {
					// Relationship class is known, but not the object ref
					this.relationship = elements[1];
				}
				// We have a relationship; does it have a link? 
				final int i_dot = this.relationship.indexOf('.');
				// A dotted relationship carries its link: "Rel.Link" becomes relationship "Rel",
				// link "Link". This overrides any link taken from the elements.
				if (i_dot != -1) {
					this.relationshipLink = this.relationship.substring(i_dot + 1);
					this.relationship = this.relationship.substring(0, i_dot);
				}
			}

			// at this point, the first word is not a relationship specifier
			int endIndex = toParse.startsWith("said \"") ? toParse.indexOf(" \"") : -1;
			if (endIndex == -1) {
				endIndex = Preposition.findIndexOfNextPreposition(toParse, 0);
			}
			if (endIndex == -1) {
				endIndex = Math.max(toParse.indexOf('['), toParse.indexOf('=')); //look for objects/data
			}
			if (endIndex == -1) {
				endIndex = toParse.length();
			}
			
			final int referenceIndex = toParse.indexOf('[');
			// A '[' before the verb end cuts the verb at the bracket, except for quotes and when
			// an '=' precedes the bracket.
			if (referenceIndex >= 0 && referenceIndex < endIndex) {
				if (!toParse.startsWith("said \"")) {
					if (toParse.indexOf('=') < 0 || toParse.indexOf('=') > referenceIndex) {
						endIndex = referenceIndex;
					}
				}
			}
			final String proposalVerb = toParse.substring(0, endIndex).trim().toUpperCase();
			
			this.isEventProposal = true;
			// A verb starting with IS, ARE, HAS or HAVE makes a data proposal; any other verb text
			// becomes the event name.
			for(Verb v : Verb.values()){
				if (proposalVerb.startsWith(v.name())) {
					this.isEventProposal = false;
					this.dataVerb = v;
					// The verb is at index 0 here, so this drops the verb plus one separator.
					// Example: "has population = 5" becomes "population = 5".
					toParse = toParse.substring(proposalVerb.indexOf(v.name()) + v.name().length() + 1); //trim the verb
					break;
				}
			}
	
			if (this.isEventProposal) {
				this.event = proposalVerb;
				parseEventProposalText(toParse);
				return;
			} else {
				parseDataProposalText(toParse);
				return;
			}
		} catch (Exception ex) {
			throw new ProposalException(ex.getMessage());
		}

	}
	
	private void parseEventProposalText(String toParse) throws ProposalException {
		int i = 0;
		// Example: 'said "Hello" ...' stores Hello as the quote and continues after the closing
		// quote.
		if (toParse.startsWith("said \"")) {
			final int i_startQuote = "said \"".length();
			final int i_endQuote = toParse.indexOf('\"', i_startQuote);
			this.eventQuote = toParse.substring(i_startQuote, i_endQuote);
			toParse = toParse.substring(0, i_startQuote - 1) + toParse.substring(i_endQuote + 1).trim();
		}
		
		// Handle the first phrase as a special case; it requires no preposition. If there's a next phrase, grab until then.
		final String directObject;
		if (toParse.length() >= this.event.length()) {
			// The event text is an uppercased prefix of toParse, so skipping its length leaves the
			// rest of the sentence.
			directObject = toParse.substring(this.event.length()).trim();
		} else { directObject = ""; }
		
		// Depth count lets nested references close on the matching ']'. Example: "[[A]] into [B]"
		// gives the name "[A]" and leaves " into [B]".
		if (directObject.startsWith("[")) {
			int depth = 0;
			int end;
			
			for (end = 0; end < directObject.length(); end++) {
				final char c = directObject.charAt(end);
				
				if (c == '[') {
					depth++;
				}
				
				if (c == ']') {
					depth--;
					if (depth == 0) {
						break;
					}
				}
			}
			
			if (end == directObject.length()) {
				throw new ProposalException("Unclosed object reference.");
			}

			this.eventPrepositions.add(new PrepositionalPhrase(new Name(directObject.substring(1, end))));
			toParse = directObject.substring(end + 1);
		}
		
		// Now we're just doing prepositions according to typical event style

		while(true) {
			// The first pass searches for a preposition; later passes start where the previous
			// phrase ended.
			final int i_currentPrep = (i > 0) ? i : Preposition.findIndexOfNextPreposition(toParse, i);
			if (i_currentPrep == -1 || i_currentPrep == toParse.length()) {
				return;
			}
			int i_nextPrep = Preposition.findIndexOfNextPreposition(toParse, i_currentPrep + 4); // Don't match "in", "to", etc.
			if (i_nextPrep == -1) {
				i_nextPrep = toParse.length();
			}
			final String phrase = toParse.substring(i_currentPrep, i_nextPrep);
			
			// Example: "in [A] and [B]" yields two phrases. The first is the full text, named A
			// because parseNames takes the first bracket. The second is "in " plus the text from
			// the second '[' (indexOf("] and [") + 6), i.e. "in [B]".
			if (phrase.contains("] and [")) {
				// sub-phrases separated by and conjunctions become invisible implicit prepositional phrases, DWYPA
				// these are abstracted away for conveneience, but are introduced for phrases where the preposition is followed by an and conjunction.
				// abstraction of ../IN A and IN B/.. removes the need to repeat the preposition as follows: ../IN A AND B/..
				this.eventPrepositions.add(new PrepositionalPhrase(phrase));
				this.eventPrepositions.add(new PrepositionalPhrase(phrase.substring(0, phrase.indexOf("[")) + phrase.substring(phrase.indexOf("] and [") + 6)));
				
			} else {
				// strait forward, vanilla prepositional phrase
				this.eventPrepositions.add(new PrepositionalPhrase(phrase));
			}
			i = i_nextPrep;
		}
	}

	private void parseDataProposalText(String toParse) throws ProposalException {
		final int separatorIndex = toParse.indexOf('=');
		if (separatorIndex < 0) {
			this.dataName = "";
			this.dataValueAsString = toParse.trim();
		} else {
			// The name is the trimmed text before '='. "population = 5" gives name
			// "POPULATION" and value "5"; without '=', the name is "" and the whole text is the
			// value.
			this.dataName = toParse.substring(0, separatorIndex).toUpperCase().trim();
			this.dataValueAsString = toParse.substring(separatorIndex + 1).trim();
		}
		
		// try getting the number out of the data here ...
		String s = this.dataValueAsString;
		// A leading '~' marks an approximation and is skipped, so "~40" gives 40.
		if (s.startsWith("~")) {
			//approximate ... no biggie
			s = s.substring(1).trim();
		}
		try {
			// parse reads a leading number and ignores the rest. "12 km" gives 12, and "1,200"
			// gives 1200 where ',' groups digits. The number stays null when no number leads.
			this.dataValueAsNumber = format.parse(s);
		} catch (Exception e){
			// no problem ...
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder("Proposal by " + getProposer() + " on " + getProposalDate());
		if (this.relationship != null && !this.relationship.isEmpty()) {
			s.append(" for relationship ").append(this.relationship);
		}
		if (isDataProposal()) {
			s.append(" for data: ").append(this.dataValueAsString);
		} else if (isEventProposal()) {
			s.append(" for event ").append(this.event);
			if (this.eventPrepositions.size() > 0) {
				// Shows the first phrase text, which is the direct object when one was given.
				s.append(" linked to: ").append(this.eventPrepositions.get(0).phrase);
			}
		}
		return s.toString();
	}
}
