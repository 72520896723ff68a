/*
 * Describes one user submission that is still a draft, for sending to the web site. The world and
 * factoid block are fixed at construction, while the ID can be replaced later. toJSON gathers
 * these, the draft status and the local account name into one JSON object.
 */
package org.cymetix.kernal.io.file;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.cymetix.api.world.Submission;
import org.cymetix.api.world.World;
import org.cymetix.kernal.io.operation.XMLContentBlock;

/**
 * A draft of the user's MyFactoids.xml, ready to be sent to the web site as a submission. The
 * draft holds a copy of the factoid block taken when it was made; later edits to MyFactoids.xml
 * are not part of it.
 */
public class SubmissionDraft
implements Submission
{
    private final World world;
    private final XMLContentBlock factoids;
    /**
     * Not final: setID may swap it, and both accessors synchronize on this object, so a reader
     * sees either the first ID or a complete replacement.
     */
    private ID id;

    public SubmissionDraft(World world, XMLContentBlock factoids)
    {
        this.world = world;
        this.factoids = factoids;
        // Each draft starts with its own new ID until setID replaces it.
        this.id = new ID();
    }

    @Override
    public synchronized ID getID()
    {
        return id;
    }

    /**
     * The web site may issue its own ID for the draft, which then replaces this one.
     */
    public synchronized void setID(ID id)
    {
        this.id = id;
    }

    @Override
    public Status getStatus()
    {
        return Status.DRAFT;
    }

    @Override
    public World getWorld()
    {
        return world;
    }

    public XMLContentBlock getFactoids()
    {
        return factoids;
    }

    /**
     * The body of the submission: its ID, its world, the account that made it and the factoid
     * XML between the Root tags.
     */
    public JsonObject toJSON()
    {
        // The ID is read through getID so that it takes the same lock as setID. The user comes
        // from the "user.name" system property, or "User" when it is unset. The status is always
        // DRAFT.
        return Json.createObjectBuilder()
                .add("submissionid", getID().toString())
                .add("world", world.name())
                .add("user", System.getProperty("user.name", "User"))
                .add("status", getStatus().toString())
                .add("factoids", factoids.toString())
                .build();
    }
}
