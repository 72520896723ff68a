/*
 * Applies data proposals to a TextData relationship and carries TextData into interpolated states.
 * For the text field it rereads the raw factoid content with outside comments removed, so that
 * envelope markup survives intact; FORMAT sets the format enum, and every data proposal attaches
 * its factoids. interpolateState clones the aggregate TextData of the extrapolation state, or
 * starts an empty one.
 */
package org.cymetix.model.technology.knowledge.relationship;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cymetix.api.agent.Proposal;
import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.agent.ProposalHandler;
import org.cymetix.api.agent.ProposalListener;
import org.cymetix.api.data.DataException;
import org.cymetix.api.object.State;
import org.cymetix.api.object.util.StateTimelineNavigator;
import org.cymetix.api.relationship.InterpolationHandler;
import org.cymetix.api.relationship.Relationship;

/**
 * Handles proposals for text data and carries text data into interpolated
 * states.
 */
public class TextHandler implements ProposalHandler, InterpolationHandler
{
	/**
	 * Group 1 is everything after '=', such as "<text format=\"tei\">…</text>" in "[Text] has text
	 * = <text format=\"tei\">…</text>".
	 */
	private static final Pattern TEXT_VALUE = Pattern.compile
		(
			"\\A\\s*\\[Text\\]\\s+(?:has|have|is|are)\\s+text\\s*=\\s*(.*)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL
		);

	@Override
	public void handleProposal(Proposal proposal,
		ProposalListener cascadingAccumulator) throws ProposalException
	{
		if (!proposal.isDataProposal())
			throw new IllegalArgumentException();

		TextData textData = (TextData) proposal.getProposerRelationship();

		if (TextFactoid.isTextField(proposal.dataName()))
		{
			// Read the raw value from the factoid, without comments outside
			// the text elements; fall back to the parsed data.
			Matcher matcher = TEXT_VALUE.matcher(TextFactoid.withoutOutsideComments(
				proposal.getFirstFactoid().content));
			// Leading whitespace is consumed by the pattern and trailing whitespace is stripped;
			// when the content does not fit, proposal.data() is used.
			textData.text(matcher.matches()
				? matcher.group(1).stripTrailing() : proposal.data());
		}
		else switch (proposal.dataName())
		{
			// Unlike TextFactoid, this does not accept "plain text"; other field names change
			// nothing here.
			case "FORMAT":
				try
				{
					textData.format(TextData.Format.valueOf(
						proposal.data().trim().toUpperCase(Locale.ROOT)));
				}
				catch (IllegalArgumentException e)
				{
					throw new ProposalException(proposal,
						"Text format must be PLAIN, MARKDOWN, LEIDEN, EPIDOC, or TEI.");
				}
				break;
		}

		// Factoids are attached for every data field, including ones the switch ignores.
		textData.addFactoids(proposal.getFactoids());
	}

	@Override
	public void interpolateState(State stateToInterpolate,
		Class<? extends Relationship> relationshipTypeWithinState,
		StateTimelineNavigator navigator) throws DataException
	{
		TextData textData;

		try
		{
			// Copy of prior relationship
			textData = (TextData) navigator.getStateToUseForExtrapolation()
				.getAggregateRelationship(relationshipTypeWithinState).clone_2();
		}
		catch (Exception e)
		{
			// Any failure, whether no extrapolation state, no aggregate or a failed clone, gives
			// an empty TextData for the state's object.
			textData = new TextData(stateToInterpolate.object());
		}

		// Store copy into new state
		stateToInterpolate.add(textData);
	}
}
