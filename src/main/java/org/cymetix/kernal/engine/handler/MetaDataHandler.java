/*
 * Applies a metadata factoid written as name = value to an object. The name picks a MetaData
 * constant, and the value becomes a subtype, an extra name spelling with a display rule, a color
 * or a world tag. Any failure, including an unknown name, is printed with the object's name and
 * rethrown as a ProposalException.
 */
package org.cymetix.kernal.engine.handler;

import java.util.Optional;

import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.Color;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.MetaData;
import org.cymetix.api.data.Name;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;

public class MetaDataHandler {

    public static void handle(RRObject o, Factoid fact, World world) throws ProposalException {
        try {
            int i_equals = fact.content.indexOf('=');
            // The character just before '=' is dropped before trimming, so "tag = port" gives the
            // name "tag". With no '=', the index is -1 and substring throws, which ends in the
            // catch below.
            String metadataname = fact.content.substring(0, i_equals - 1).trim();
            String metadatavalue = fact.content.substring(i_equals + 1).trim();
            // A name starting with '[' means a dated data factoid arrived here without its date,
            // so it is refused.
            if (metadataname.startsWith("["))
                throw new IllegalArgumentException("A regular data factoid is lacking a date and therefore incorrectly being treated as a metadata factoid.");
            //Factoid is handled as metadata.
            switch (MetaData.valueOf(metadataname.toUpperCase())) {
                case SUBTYPE:
                    // An unknown subtype leaves the object's subtype unchanged.
                    Optional.ofNullable(world.subtype(metadatavalue, o.type())).ifPresent(subtype -> o.subtype(subtype));
                    break;
                case ALTNAME:
                    o.name().addOtherSpelling(metadatavalue, Name.DisplayRule.SearchOnly);
                    break;
                case DISPLAYNAME:
                    // Without a date the spelling uses the Always rule; with a date it uses an
                    // AfterDate rule built from that date.
                    o.name().addOtherSpelling(metadatavalue, fact.date == null ? Name.DisplayRule.Always : new Name.DisplayRule.AfterDate(fact.date));
                    break;
                case CATALOGNAME:
                    o.name().addOtherSpelling(metadatavalue, new Name.DisplayRule.CatalogCode(fact.citation));
                    break;
                case LANGUAGENAME:
                    o.name().addOtherSpelling(metadatavalue, Name.DisplayRule.SearchOnly);
                    break;
                case COLOR:
                    o.color(Color.fromHex(metadatavalue));
                    break;
                case TAG:
                    world.addTag(metadatavalue, o);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            String message = "[" + o.name() + "] Problem processing factoid \"" + fact.content + "\" :: " + e.getMessage();
            System.out.println(message);
            throw new ProposalException(message);
        }
    }
    
}
