package org.cymetix.model.demography.health;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.event.RREvent;

/**
 * Event to model a person becoming well after an illness.
 */
@MetaDataAnnotations.HistoricalMeaning("Recover health from an illness.")
@MetaDataAnnotations.WhenToUse("Use when the beginning of the illness is known.")
public class BecomeWell
extends RREvent
{
}
