/*
 * Shows a scrollable list of suggestion items and builds those items for an object off the Swing
 * thread. The static generateSuggestions pair runs generateSuggestionsInBackground on a virtual
 * thread and completes a separate future on the Swing thread. A caller would typically pass that
 * list to setSuggestions. generateSuggestionsInBackground anchors its checks on a state chosen by
 * findSuggestionState, then asks TemporalAssistant and ParentSuggestor for findings and turns each
 * one into a SuggestionListItem. Clicking a row runs that item's action through
 * performSelectedSuggestion.
 */
package org.cymetix.manager.object.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.Location;
import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.ParentSuggestor;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.TemporalAssistant;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.object.action.AddEventFactoidAction;
import org.cymetix.manager.object.action.AddFactoidAction;
import org.cymetix.manager.object.action.AddLinkFactoidAction;
import org.cymetix.manager.object.view.list.SuggestionListItem;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.relationship.Combatants;
import org.cymetix.model.organization.military.relationship.Units;
import org.cymetix.model.world.structure.BlockOfBuildings;

/**
 * Sidebar used to show generated object suggestions.
 */
public class SuggestionSidebar extends JPanel
{
	/**
	 * Backs suggestionList, so every change here shows in the list; like any Swing model, it
	 * should only be changed on the Swing thread.
	 */
	private final DefaultListModel<SuggestionListItem>	suggestionModel;
	private final JList<SuggestionListItem>			suggestionList;

	/**
	 * The model and list must exist before initComponents, which configures and wires them.
	 */
	public SuggestionSidebar()
	{
		suggestionModel = new DefaultListModel<>();
		suggestionList = new JList<>(suggestionModel);
		initComponents();
	}

	/**
	 * The panel, list, scroll pane and viewport are all non-opaque, so the parent's background
	 * shows through. A 24-pixel fixed cell height with four visible rows gives a viewport about 96
	 * pixels tall.
	 */
	private void initComponents()
	{
		setLayout(new BorderLayout());
		setBorder(null);
		setOpaque(false);
		setMinimumSize(new Dimension(200, 30));
		setPreferredSize(new Dimension(250, 120));

		suggestionList.setCellRenderer(new SuggestionListItem.Renderer());
		suggestionList.setBorder(null);
		suggestionList.setOpaque(false);
		suggestionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		suggestionList.setVisibleRowCount(4);
		suggestionList.setFixedCellHeight(24);
		suggestionList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Any click runs the selected row's action. The list updates its selection on
				// mouse press, which comes before mouseClicked, so the clicked row is already
				// selected.
				if (e.getClickCount() >= 1)
					performSelectedSuggestion();
			}
		});

		JScrollPane suggestionScrollPane = new JScrollPane(suggestionList);
		suggestionScrollPane.setBorder(null);
		suggestionScrollPane.setOpaque(false);
		suggestionScrollPane.getViewport().setOpaque(false);
		add(suggestionScrollPane, BorderLayout.CENTER);
	}

	/**
	 * Replaces the whole list; a null collection just leaves it empty.
	 */
	public void setSuggestions(Collection<SuggestionListItem> suggestions)
	{
		suggestionModel.clear();
		if (suggestions != null)
			suggestions.forEach(suggestionModel::addElement);
	}

	/**
	 * Null items are ignored rather than added as blank rows.
	 */
	public void addSuggestion(SuggestionListItem suggestion)
	{
		if (suggestion != null)
			suggestionModel.addElement(suggestion);
	}

	public void clearSuggestions()
	{
		suggestionModel.clear();
	}

	public JList<SuggestionListItem> getSuggestionList()
	{
		return suggestionList;
	}

	/**
	 * Generates suggestions without a preferred date.
	 *
	 * @param object Object to generate suggestions for.
	 * @return Future completed on the Swing thread with the generated suggestions.
	 */
	public static CompletableFuture<List<SuggestionListItem>> generateSuggestions(RRObject object)
	{
		// With a null date, findSuggestionState skips the preferred-date step and uses its
		// fallbacks.
		return generateSuggestions(object, null);
	}

	/**
	 * Generates suggestions for the given object.
	 *
	 * @param object Object to generate suggestions for.
	 * @param preferredSuggestionDate Preferred date for anchoring the suggestions.
	 * @return Future completed on the Swing thread with the generated suggestions.
	 */
	public static CompletableFuture<List<SuggestionListItem>> generateSuggestions(
		RRObject object,
		CalendarDate preferredSuggestionDate)
	{
		// Separate future that is only completed inside invokeLater, so dependent stages that are
		// attached without an executor run on the Swing thread.
		CompletableFuture<List<SuggestionListItem>> swingThreadFuture = new CompletableFuture<>();
		// The executor starts a new named virtual thread for each command, so each call gets its
		// own generator thread.
		CompletableFuture.supplyAsync(
			() -> generateSuggestionsInBackground(object, preferredSuggestionDate),
			command -> Thread.ofVirtual().name("Suggestion Sidebar Generator").start(command))
			.whenComplete((suggestions, error) -> SwingUtilities.invokeLater(() ->
			{
				// Failures are passed on as exceptional completion, typically wrapped in a
				// CompletionException by supplyAsync.
				if (error != null)
					swingThreadFuture.completeExceptionally(error);
				else
					swingThreadFuture.complete(suggestions);
			}));
		return swingThreadFuture;
	}

	/**
	 * Items are added in a fixed order: timeline-end warnings, army and battle links, present-day
	 * matches, geographic overlaps, then block polygon changes. Every check after the timeline-end
	 * warnings runs only when the anchor state has a Location.
	 */
	private static List<SuggestionListItem> generateSuggestionsInBackground(
		RRObject object,
		CalendarDate preferredSuggestionDate)
	{
		List<SuggestionListItem> suggestions = new ArrayList<>();
		// A null object yields an empty, modifiable list instead of an error.
		if (object == null)
			return suggestions;
		// Only blocks of buildings are anchored on the preferred date
		State suggestionState =
			object.type() == BlockOfBuildings.TYPE ?
				findSuggestionState(object, preferredSuggestionDate) :
				findSuggestionState(object, null);
		// With no anchor state, the current date is used, and suggestionLocation below becomes
		// null.
		CalendarDate suggestionDate =
			suggestionState != null ?
				suggestionState.date() :
				CalendarDate.NOW;
		// Only a Location counts; any other kind of location leaves this null, so all
		// location-based checks are skipped.
		Location suggestionLocation =
			suggestionState != null &&
			suggestionState.location() instanceof Location location ?
				location :
				null;
		// Excludes the object itself by identity and collects the rest into a list, because three
		// separate TemporalAssistant calls below each walk the candidates.
		Iterable<RRObject> candidates =
			Directory.getCurrentWorld().objects()
				.filter(candidate -> candidate != object)
				.toList();

		// An exception here is printed and swallowed so later checks still run; warnings added
		// before the failure stay in the list.
		try
		{
			for (TemporalAssistant.TimelineEndFactoidSuggestion suggestion
				: TemporalAssistant.findFactoidsAfterTimelineEnd(object))
			{
				int factoidCount = suggestion.factoids().size();
				// For example, one factoid gives "1 other factoid", and three give "3 factoids".
				String factoidNoun = factoidCount == 1 ? "factoid" : "factoids";
				// The midnight case links to the timeline end date itself; every other case links
				// to the date of the first factoid in the suggestion.
				if (suggestion.type() ==
					TemporalAssistant.TimelineEndFactoidSuggestionType.SAME_DAY_MIDNIGHT_END)
				{
					suggestions.add(new SuggestionListItem(
						"Review midnight timeline end",
						"The timeline ends at midnight on " + suggestion.timelineEndDate() +
							", but " + factoidCount + " other " + factoidNoun +
							" occur on that calendar day. If those facts happened later that day, " +
							"add the actual time to the timeline-ending factoid.",
						SuggestionListItem.Kind.WARNING,
						goToDateAction(suggestion.timelineEndDate())));
				}
				else
				{
					suggestions.add(new SuggestionListItem(
						"Review " + factoidCount + " " + factoidNoun +
							" after timeline end",
						factoidCount + " " + factoidNoun + " occur after the explicit timeline end on " +
							suggestion.timelineEndDate() +
							". Review their dates or the timeline-ending factoid.",
						SuggestionListItem.Kind.WARNING,
						goToDateAction(suggestion.factoids().getFirst().date)));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (suggestionLocation != null)
		{
			Coordinate suggestionCenter = suggestionLocation.getCenter();
			// NOWHERE is compared by identity, so a distinct coordinate with the same values would
			// not be filtered.
			if (suggestionCenter != null && suggestionCenter != Coordinate.NOWHERE)
			{
				List<RRObject> parentCandidates =
					ParentSuggestor.suggestNearbyArmiesAndBattles(object, suggestionCenter, suggestionDate, 10000d);
				for (RRObject parentCandidate : parentCandidates)
				{
					// Only Army and Battle candidates produce items: an army gives a Units link
					// and a battle gives a Combatants link, and any other type is skipped.
					if (parentCandidate.type() == Army.TYPE)
					{
						suggestions.add(new SuggestionListItem(
							"Suggest: is unit of " + parentCandidate.name().getDisplaySpelling(),
							parentCandidate.name().getDisplaySpelling() +
								" is a nearby army on " + suggestionDate +
								". A military unit can be part of only one army at a time.",
							SuggestionListItem.Kind.ACTION,
							new AddLinkFactoidAction(object, Units.class, parentCandidate)));
					}
					else if (parentCandidate.type() == Battle.TYPE)
					{
						suggestions.add(new SuggestionListItem(
							"Suggest: participated in " + parentCandidate.name().getDisplaySpelling(),
							parentCandidate.name().getDisplaySpelling() +
								" is a nearby battle on " + suggestionDate +
								". A military unit can be part of multiple battles, but not the same battle twice.",
							SuggestionListItem.Kind.ACTION,
							new AddLinkFactoidAction(object, Combatants.class, parentCandidate)));
					}
				}
			}

			// This call has no try block, so an exception here fails the whole future and no
			// suggestions are delivered.
			List<TemporalAssistant.PresentDayVersionSuggestion> presentDayVersions =
				TemporalAssistant.findPossiblePresentDayVersions(object, suggestionLocation, suggestionDate, candidates);
			for (TemporalAssistant.PresentDayVersionSuggestion suggestion : presentDayVersions)
			{
				RRObject existingObject = suggestion.existingObject();
				// No action is passed for this item, unlike the others; the kind becomes ACTION
				// only when the name or catalog matches.
				suggestions.add(new SuggestionListItem(
					"Suggest: may be " + existingObject.name().getDisplaySpelling(),
					"A present-day " + existingObject.type().shortName() +
						" overlaps this location. Consider adding an exists factoid on " +
						suggestionDate + " to " + existingObject.name().getDisplaySpelling() +
						" instead of creating a separate historical object.",
					suggestion.nameOrCatalogMatches() ?
						SuggestionListItem.Kind.ACTION :
						SuggestionListItem.Kind.SUGGESTION));
			}

			// Overlap failures are printed and skipped, so block polygon checks still run.
			try
			{
				List<TemporalAssistant.GeographicOverlapSuggestion> overlapSuggestions =
					TemporalAssistant.findGeographicOverlaps(object, suggestionLocation, suggestionDate, candidates);
				for (TemporalAssistant.GeographicOverlapSuggestion suggestion : overlapSuggestions)
				{
					RRObject overlappingObject = suggestion.overlappingObject();
					// A FUTURE overlap suggests ending this object with a Termination event. Any
					// other relative date suggests a later start with a Creation event.
					if (suggestion.relativeDate() == TemporalAssistant.RelativeDate.FUTURE)
					{
						suggestions.add(new SuggestionListItem(
							"Suggest: end before " + suggestion.overlapDate().year(),
							overlappingObject.name().getDisplaySpelling() +
								" overlaps this location on " + suggestion.overlapDate() +
								". Consider ending this object's timeline on " + suggestion.suggestedEndDate() + ".",
							SuggestionListItem.Kind.WARNING,
							new AddEventFactoidAction(object, RREvent.Termination.class)));
					}
					else
					{
						suggestions.add(new SuggestionListItem(
							"Suggest: start after " + suggestion.overlapDate().year(),
							overlappingObject.name().getDisplaySpelling() +
								" overlaps this location on " + suggestion.overlapDate() +
								". Consider starting this object's timeline on " + suggestion.suggestedStartDate() + ".",
							SuggestionListItem.Kind.WARNING,
							new AddEventFactoidAction(object, RREvent.Creation.class)));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// This call is not guarded either, so an exception here also fails the whole future.
			List<TemporalAssistant.BlockPolygonChangeSuggestion> blockSuggestions =
				TemporalAssistant.findBlockPolygonChanges(object, suggestionLocation, suggestionDate, candidates);
			for (TemporalAssistant.BlockPolygonChangeSuggestion suggestion : blockSuggestions)
			{
				RRObject relatedObject = suggestion.relatedObject();
				// Only PAST reads as "earlier"; every other value is worded as "later".
				String relativeDate =
					suggestion.relativeDate() == TemporalAssistant.RelativeDate.PAST ?
						"earlier" :
						"later";
				// Bounding-road changes get their own wording; any other reason is reported as a
				// building overlap. Both link to the change date.
				if (suggestion.reason() ==
					TemporalAssistant.BlockPolygonChangeReason.BOUNDING_ROAD_CHANGE)
				{
					suggestions.add(new SuggestionListItem(
						"Review block on " + suggestion.changeDate(),
						relatedObject.name().getDisplaySpelling() +
							" is a bounding road with a documented change on " + suggestion.changeDate() +
							". Go to that " + relativeDate +
							" date and investigate whether to generate a new polygon or end" +
							" the Block of Buildings timeline.",
						SuggestionListItem.Kind.WARNING,
						goToDateAction(suggestion.changeDate())));
				}
				else
				{
					suggestions.add(new SuggestionListItem(
						"Review building overlap on " + suggestion.changeDate(),
						relatedObject.name().getDisplaySpelling() +
							" is built or first documented inside this block on " + suggestion.changeDate() +
							". Go to that " + relativeDate +
							" date and investigate whether to generate a new polygon or end" +
							" the Block of Buildings timeline.",
						SuggestionListItem.Kind.WARNING,
						goToDateAction(suggestion.changeDate())));
				}
			}
		}

		return suggestions;
	}

	/**
	 * Finds the state used as a temporal anchor for suggestion generation.
	 *
	 * <p>
	 * The state on the preferred date is used if it has a location, then the
	 * earliest state with real data, then the first state with a location.
	 * </p>
	 *
	 * @param object Object to find the state for.
	 * @param preferredDate Preferred date, or null.
	 * @return Suggestion state, or the earliest state with real data (possibly null)
	 *         when no state has a location.
	 */
	private static State findSuggestionState(RRObject object, CalendarDate preferredDate)
	{
		// existsOn is checked first so stateOn is only asked for a date inside the timeline.
		if (preferredDate != null && object.existsOn(preferredDate))
		{
			State preferredState = object.stateOn(preferredDate);
			if (preferredState.location() instanceof Location)
				return preferredState;
		}

		// Fallback order: the earliest state with real data if it has a Location, else the first
		// state in navigator order with a Location. For example, if the earliest real state lacks
		// a Location but the third navigated state has one, the third is returned.
		State earliestRealState = object.timeline().getEarliestStateWithRealData();
		if (earliestRealState != null && earliestRealState.location() instanceof Location)
			return earliestRealState;
		for (State state : object.timeline().navigator())
		{
			if (state.location() instanceof Location)
				return state;
		}

		// Reached when no state has a Location, so the result may be null or a state whose
		// location is not a Location; the caller treats both as "no location".
		return earliestRealState;
	}

	/**
	 * The date is captured when the action is built, so clicking later always moves the display to
	 * that fixed date.
	 */
	private static AbstractAction goToDateAction(CalendarDate date)
	{
		return new AbstractAction("Go to date")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ApplicationFrame.getApplicationFrame().getDisplay()
					.getDisplayPosition().setCalendarDate(date);
			}
		};
	}

	/**
	 * Rows without an action, or with a disabled one, do nothing. AddFactoidAction goes through
	 * perform(); any other action gets a synthetic event whose source is the item.
	 */
	private void performSelectedSuggestion()
	{
		SuggestionListItem item = suggestionList.getSelectedValue();
		if (item != null && item.action() != null && item.action().isEnabled())
		{
			if (item.action() instanceof AddFactoidAction factoidAction)
				factoidAction.perform();
			else
				item.action().actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "SuggestionSelected"));
		}
	}
}
